/*
 * Shows staff bookings fetched from the backend, filtered by the spinner choice, in a list with
 * pull-to-refresh. onViewCreated looks up the views, builds the Retrofit API, installs an empty
 * list adapter and then hooks the spinner and swipe gesture to loadData. loadData also runs on
 * every resume and on any NOTIFICATION_RELOAD broadcast received between onStart and onStop. Each
 * request carries the stored user token and an Accept-Language header read from preferences. A
 * successful response fills the adapter, while an error code or a failed call hides the list and
 * shows an error text.
 */
package com.pelmevex.qr4services.cliente.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelmevex.qr4services.cliente.Adapters.AdapterListReservasGestor;
import com.pelmevex.qr4services.cliente.Model.Constants;
import com.pelmevex.qr4services.cliente.Model.LocaleHelper;
import com.pelmevex.qr4services.cliente.Model.ReservaGestor;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseReservasGestor;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.R;
import com.pelmevex.qr4services.cliente.Utilities.QR4GestorAPI;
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

public class ReservasGestorFragment extends Fragment {

    /**
     * Gson pattern for Date fields: year-month-day, a literal T, then hours:minutes:seconds, with
     * no zone part.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private SwipeRefreshLayout refreshLayout;
    private TextView messageEmpty;
    private RecyclerView list;
    private Spinner selector;

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private ReservasGestorListener mListener;

    /**
     * Null until retrofitInit runs in onViewCreated; loadData dereferences it.
     */
    public QR4GestorAPI api;
    /**
     * Intent action that makes a started fragment refetch its bookings.
     */
    public static final String NOTIFICATION_RELOAD = "reload_notification";

    /**
     * Created lazily by getValue on first use.
     */
    private SharedPreferencesHelper sharedPreferencesHelper;

    public ReservasGestorFragment() {
        // Required empty public constructor
    }

    public static ReservasGestorFragment newInstance() {
        ReservasGestorFragment fragment = new ReservasGestorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_reservas_gestor, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // widgets must run first because initView and actions use the found views; retrofitInit
        // runs before actions because the listeners set there call loadData, which needs api.
        widgets(view);
        retrofitInit();
        initView();
        actions();
    }


    /**
     * Any broadcast matching the filter built in onStart triggers a refetch.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; broadcasts sent while stopped are missed, but
        // onResume reloads anyway.
        getContext().registerReceiver(reloadReceiver, new IntentFilter(NOTIFICATION_RELOAD));
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(reloadReceiver);
    }

    private void initView() {
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts empty; showData casts getAdapter() to this class, so the adapter set here must
        // keep that type.
        AdapterListReservasGestor adapter = new AdapterListReservasGestor(new ArrayList<>());
        list.setAdapter(adapter);
    }

    private void retrofitInit() {
        // Both read and connect timeouts are five minutes.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.MINUTES)
                .connectTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The language is read on every request, so a changed preference applies
                        // to the next call without rebuilding the client; the string resource is
                        // the fallback.
                        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
                        Request originalRequest = chain.request();
                        Request newRequest = originalRequest.newBuilder()
                                .addHeader("Accept-Language", ((String) sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.language, getString(R.string.language))))
                                .build();
                        return chain.proceed(newRequest);
                    }
                })
                .build();
        Gson gson = new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.API)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient)
                .build();
        api = retrofit.create(QR4GestorAPI.class);
    }

    /**
     * Makes the list visible again after the error paths set it to GONE; a null list is replaced
     * by an empty one, so the adapter is always cleared or refilled.
     */
    private void showData(ArrayList<ReservaGestor> listItems) {
        list.setVisibility(View.VISIBLE);
        if (listItems != null)
            ((AdapterListReservasGestor) list.getAdapter()).updateItems(listItems);
        else
            ((AdapterListReservasGestor) list.getAdapter()).updateItems(new ArrayList<>());
    }

    private void widgets(View view) {
        list = view.findViewById(R.id.list_reservas);
        refreshLayout = view.findViewById(R.id.refreshReservas);
        messageEmpty = view.findViewById(R.id.textView25);
        selector = view.findViewById(R.id.spinner);

    }

    //Interaction with View
    private void actions() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.filter_date, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        selector.setAdapter(adapter);

        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    private String getType() {
        // Maps spinner position to the path passed to api.reservas: 1 gives today, 2 gives now,
        // and 0 or any other value, including no selection, gives coming. For example, position 2
        // yields "api/staff/bookings?now".
        String type = "api/staff/bookings?coming";
        switch (selector.getSelectedItemPosition()) {
            case 1:
                type = "api/staff/bookings?today";
                break;
            case 2:
                type = "api/staff/bookings?now";
                break;
            default:
                type = "api/staff/bookings?coming";
                break;
        }
        return type;
    }

    private void loadData() {
        // The spinner is cleared in both callbacks, on success, error code or failure.
        refreshLayout.setRefreshing(true);

        // Auth header is "Token " plus the stored tokenUser.
        api.reservas(
                "Token " + getValue(SharedPreferencesName.tokenUser, ""),
                getType())
                .enqueue(new Callback<ResponseReservasGestor>() {
                    @Override
                    public void onResponse(Call<ResponseReservasGestor> call, retrofit2.Response<ResponseReservasGestor> response) {
                        // The callback can arrive after the fragment is detached, and getString
                        // would then throw, so nothing is touched in that case.
                        if (!isAdded()) return;
                        if (response.isSuccessful()) {
                            // An empty or missing result keeps the list visible but empty and shows
                            // the RSV3 text. With results, the text is made INVISIBLE, so it still
                            // takes its layout space.
                            if (response.body().results == null || response.body().results.size() == 0) {
                                messageEmpty.setVisibility(View.VISIBLE);
                                messageEmpty.setText(getString(R.string.RSV3));
                            } else
                                messageEmpty.setVisibility(View.INVISIBLE);

                            showData(response.body().results);
                        } else {
                            // A non-2xx response hides the list entirely and shows the RSV4 text
                            // instead.
                            list.setVisibility(View.GONE);
                            messageEmpty.setVisibility(View.VISIBLE);
                            messageEmpty.setText(getString(R.string.RSV4));
                        }
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Call<ResponseReservasGestor> call, Throwable t) {
                        // Same detach guard as onResponse.
                        if (!isAdded()) return;
                        refreshLayout.setRefreshing(false);
                        list.setVisibility(View.GONE);
                        messageEmpty.setVisibility(View.VISIBLE);
                        messageEmpty.setText(getString(R.string.RSV4));
                    }
                });
    }

    //SharedPreferences
    public Object getValue(String var, Object defaultValue) {
        if (sharedPreferencesHelper == null)
            sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
        return sharedPreferencesHelper.getSharedPreference(var, defaultValue);
    }

    //Listener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host fails at attach time with a
        // RuntimeException.
        if (context instanceof ReservasGestorListener) {
            mListener = (ReservasGestorListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ReservasGestorListener");
        }
        LocaleHelper.onAttach(getContext());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so a detached fragment does not keep it.
        mListener = null;
    }

    /**
     * Implemented by the host activity to display a titled message.
     */
    public interface ReservasGestorListener {
        void showMessage(String title, String message);
    }
}
