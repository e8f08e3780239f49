/*
 * Shows the user's bookings in a pull-to-refresh list loaded from the backend, built in the same
 * order as the other list fragments: bind the views, hide the list, build the Retrofit interface,
 * wire the listeners, then load. loadData always sends the request, with no connectivity check. A
 * successful status-1 reply replaces the reservas field, which the click listener indexes by
 * position. A tap passes the chosen Reserva together with this fragment to the host, which must
 * implement ReservasListener. onAttach also calls LocaleHelper with the fragment's context.
 */
package com.pelmevex.qr4services.cliente.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelmevex.qr4services.cliente.Adapters.AdapterListReservas;
import com.pelmevex.qr4services.cliente.Model.Constants;
import com.pelmevex.qr4services.cliente.Model.LocaleHelper;
import com.pelmevex.qr4services.cliente.Model.Reserva;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseReservas;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.R;
import com.pelmevex.qr4services.cliente.Utilities.QR4ServicesAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ReservasFragment extends Fragment {


    /**
     * Attaches an empty argument bundle; no arguments are read afterwards.
     */
    public static ReservasFragment newInstance() {
        ReservasFragment fragment = new ReservasFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private ListView list;
    private SwipeRefreshLayout refreshLayout;
    private TextView messageEmpty;

    /**
     * Stays null until the first successful reply, and is kept while the fragment instance lives,
     * so initView can redraw it.
     */
    private ArrayList<Reserva> reservas;

    public ReservasFragment() {

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_reservas, container, false);
        widgets(view);
        // widgets runs first because every later step uses the views; retrofitInit must come
        // before loadData, which uses api.
        initView();
        retrofitInit();
        actions();
        loadData();
        return view;
    }


    private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public QR4ServicesAPI api;

    /**
     * Builds a Retrofit client with 5-minute read and connect timeouts; responses are parsed by
     * Gson using DATE_FORMAT.
     */
    private void retrofitInit() {

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.MINUTES)
                .connectTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The language preference is read on each request, so a change applies to
                        // the next call.
                        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
                        Request newRequest = chain.request().newBuilder()
                                .addHeader("Accept-Language", (String) sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.language, getString(R.string.language)))
                                .build();
                        return chain.proceed(newRequest);
                    }
                })
                .build();

        Gson gson = new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .create();

        Retrofit client_retrofit = new retrofit2.Retrofit.Builder()
                .baseUrl(Constants.API)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

        api = client_retrofit.create(QR4ServicesAPI.class);
    }



    /**
     * Null means nothing has loaded yet, so the list is hidden; otherwise the held bookings are
     * shown at once.
     */
    public void initView(){
        if (reservas == null){
            list.setVisibility(View.GONE);
        } else {
            showData();
        }
    }

    /**
     * Always makes the list visible with a new adapter, with no check for emptiness; callers
     * decide when to call it.
     */
    private void showData(){
        list.setVisibility(View.VISIBLE);
        list.setAdapter(new AdapterListReservas(getContext(),reservas));
    }

    private void widgets(View view){
        list = view.findViewById(R.id.list_reservas);
        refreshLayout = view.findViewById(R.id.refreshReservas);
        messageEmpty = view.findViewById(R.id.textView25);
    }

    private void actions(){
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes reservas directly; the fragment is passed along with the
                // booking.
                mListener.show_reserva(reservas.get(position),ReservasFragment.this);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    /**
     * The spinner starts before the request and is stopped in both callbacks.
     */
    public void loadData(){
        refreshLayout.setRefreshing(true);
        Call<ResponseReservas> call = api.getReservas("Token " + getValue(SharedPreferencesName.tokenUser,""));
        call.enqueue(new Callback<ResponseReservas>() {
            @Override
            public void onResponse(Call<ResponseReservas> call, retrofit2.Response<ResponseReservas> response) {
                // The reply may arrive after the fragment has left its activity; this check stops
                // view updates then.
                if (!isAdded()) return;
                if (response.isSuccessful()){

                    // Only status 1 replaces reservas; any other status hides the list and shows
                    // the server's mensaje.
                    if (response.body().status == 1){
                        reservas = response.body().results;

                        // Example: zero bookings shows the server's message, then showData still
                        // makes the list visible with no rows.
                        if (reservas.size() == 0){
                            messageEmpty.setVisibility(View.VISIBLE);
                            messageEmpty.setText(response.body().mensaje);
                        } else {
                            messageEmpty.setVisibility(View.INVISIBLE);
                        }

                        showData();
                    } else {
                        list.setVisibility(View.GONE);
                        messageEmpty.setVisibility(View.VISIBLE);
                        messageEmpty.setText(response.body().mensaje);
                    }

                }else {
                    list.setVisibility(View.GONE);
                    messageEmpty.setVisibility(View.VISIBLE);
                    // An HTTP error status shows the generic RSV2 text.
                    messageEmpty.setText(getString(R.string.RSV2));
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<ResponseReservas> call, Throwable t) {
                if (!isAdded()) return;
                refreshLayout.setRefreshing(false);
                list.setVisibility(View.GONE);
                messageEmpty.setVisibility(View.VISIBLE);
                messageEmpty.setText(getString(R.string.RSV2));
            }
        });
    }

    private SharedPreferencesHelper sharedPreferencesHelper;

    /**
     * Creates the helper on first use, so the fragment must be attached when this is first called.
     */
    public Object getValue(final String key, Object defaultValue){
        if (sharedPreferencesHelper == null){
            sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
        }

        return sharedPreferencesHelper.getSharedPreference(key, defaultValue);
    }

    private ReservasListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ReservasListener) {
            mListener = (ReservasListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ReservasListener");
        }
        // Runs only after the host check has passed.
        LocaleHelper.onAttach(getContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The host implements this; show_reserva receives the tapped booking and the fragment that
     * listed it.
     */
    public interface ReservasListener {
        void showMessage(String titulo, String mensaje);
        void show_reserva(Reserva reserva, Fragment fragment);
    }
}
