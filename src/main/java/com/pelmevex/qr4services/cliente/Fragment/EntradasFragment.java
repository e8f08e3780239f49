/*
 * Shows the user's tickets in a pull-to-refresh list loaded from the backend, and passes taps to
 * the host activity. onCreateView binds the views, hides the list until data exists, builds the
 * Retrofit interface, wires the listeners and then calls loadData; loadData needs both the views
 * and api, so this order matters. The request is made only when the host MenuActivity reports a
 * connection; otherwise the tickets already held are redrawn. A successful response replaces the
 * tickets field, which the click listener indexes by position. The host must implement
 * EntradasListener.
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

import com.pelmevex.qr4services.cliente.Activities.User.MenuActivity;
import com.pelmevex.qr4services.cliente.Adapters.AdapterListEntradas;
import com.pelmevex.qr4services.cliente.Model.Constants;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseTickets;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.Model.Ticket;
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

public class EntradasFragment extends Fragment {

    /**
     * Attaches an empty argument bundle; no arguments are read afterwards.
     */
    public static EntradasFragment newInstance() {
        EntradasFragment fragment = new EntradasFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private ListView list;
    private SwipeRefreshLayout refreshLayout;
    private TextView messageEmpty;

    /**
     * Stays null until the first successful response, and is kept while the fragment instance
     * lives, so initView can redraw it when the view is re-created.
     */
    private ArrayList<Ticket> tickets;

    private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public EntradasFragment() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entradas, container, false);
        // widgets must run first, since every later step uses list or refreshLayout.
        widgets(view);
        initView();
        retrofitInit();
        actions();
        loadData();
        return view;
    }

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
                        // Runs at request time, so the current language preference is sent and the
                        // context is looked up only then.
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
     * Null means nothing has loaded yet, so the list is hidden; otherwise the cached tickets are
     * shown before the network reply arrives.
     */
    public void initView(){
        if (tickets == null){
            list.setVisibility(View.GONE);
        } else {
            showData();
        }
    }

    /**
     * A null or empty list hides the ListView; otherwise a new adapter is set on each call.
     */
    private void showData(){
        if (tickets != null && tickets.size() > 0){
            list.setVisibility(View.VISIBLE);
            list.setAdapter(new AdapterListEntradas(getContext(),tickets));
        }else {
            list.setVisibility(View.GONE);
        }
    }

    private void widgets(View view){
        list = view.findViewById(R.id.lista_entradas);
        refreshLayout = view.findViewById(R.id.refreshTickets);
        // This view shows both the server's empty-list message and error texts.
        messageEmpty = view.findViewById(R.id.textView25);
    }

    private void actions(){
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes tickets directly, so the adapter must list the tickets in
                // the same order.
                mListener.show_entrada(tickets.get(position));
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    public void loadData(){

        // Offline: no request is made and the spinner is not started; the held tickets are
        // redrawn, or the list stays hidden if there are none.
        if (((MenuActivity) getContext()).isInternetConnection()){

            refreshLayout.setRefreshing(true);

            Call<ResponseTickets> call = api.loadTickets("Token " + getValue(SharedPreferencesName.tokenUser,""));
            call.enqueue(new Callback<ResponseTickets>() {
                @Override
                public void onResponse(Call<ResponseTickets> call, retrofit2.Response<ResponseTickets> response) {
                    // The reply can arrive after the fragment has left its activity; this check
                    // stops view updates and getString calls at that point.
                    if (!isAdded()) return;
                    if (response.isSuccessful()){

                        // Only status 1 replaces tickets. Any other status hides the list and
                        // shows the server's mensaje, while the old tickets stay in memory.
                        if (response.body().status == 1) {
                            tickets = response.body().results;

                            // Example: results arrive empty, so the server's message is shown, and
                            // showData then hides the list because its size is 0.
                            if (tickets == null || tickets.size() == 0){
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
                        // An HTTP error status shows the generic EAF2 text instead of a server
                        // message.
                        messageEmpty.setText(getString(R.string.EAF2));
                    }
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(Call<ResponseTickets> call, Throwable t) {
                    if (!isAdded()) return;
                    refreshLayout.setRefreshing(false);
                    list.setVisibility(View.GONE);
                    messageEmpty.setVisibility(View.VISIBLE);
                    messageEmpty.setText(getString(R.string.EAF2));
                }
            });
        } else {
            showData();
        }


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


    private EntradasListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked at attach time, so a host that does not implement the interface
        // fails before any tap.
        if (context instanceof EntradasListener) {
            mListener = (EntradasListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EntradasListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The host implements this; show_entrada receives the Ticket at the tapped position.
     */
    public interface EntradasListener {
        void showMessage(String titulo, String mensaje);
        void show_entrada(Ticket ticket);
    }
}
