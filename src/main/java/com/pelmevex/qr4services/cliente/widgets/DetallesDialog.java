/*
 * Dialog showing one reservation's header (date, place, time range, optional code) and the list of
 * people on it. The constructor fills the header, builds its own Retrofit client, wires the
 * buttons and starts loading members; that load and every delete run asynchronously and update the
 * shared members list and adapter in their callbacks. The hosting fragment must be a
 * ReservasFragment, which is told to reload when the dialog closes. removeSelect and openDialog
 * are public entry points that act on a position in that list.
 */
package com.pelmevex.qr4services.cliente.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelmevex.qr4services.cliente.Adapters.AdapterListPerson;
import com.pelmevex.qr4services.cliente.Fragment.ReservasFragment;
import com.pelmevex.qr4services.cliente.Model.Constants;
import com.pelmevex.qr4services.cliente.Model.LocaleHelper;
import com.pelmevex.qr4services.cliente.Model.Member;
import com.pelmevex.qr4services.cliente.Model.Reserva;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseMembers;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseRemoveMember;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.R;
import com.pelmevex.qr4services.cliente.Utilities.QR4ServicesAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DetallesDialog extends Dialog {

    private Context context;
    private ImageButton close;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView list;
    private Reserva reserva;
    private Fragment fragment;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Starts empty and is replaced wholesale by each load, or by an empty list on error.
     */
    private ArrayList<Member> members = new ArrayList<>();
    /**
     * Created in initRetrofit; it is null until then, so no call may run before the constructor
     * reaches that step.
     */
    public QR4ServicesAPI api;
    /**
     * Pattern Gson uses for Date fields in replies; it has no zone, so parsing uses the device
     * default.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private AdapterListPerson adapterListPerson;
    private SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * Guards removeSelect so only one delete request is in flight; it is cleared in both
     * callbacks.
     */
    private Boolean deleteSelected = false;
    private TextView title, place, data, code;
    private LinearLayout lnrCode;

    public DetallesDialog(Context context, int ancho, Reserva reserva, Fragment fragment) {
        super(context);
        LocaleHelper.onAttach(context);
        this.context = context;
        this.reserva = reserva;
        this.fragment = fragment;
        setContentView(R.layout.dialog_detail);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Dialog width is ninety percent of ancho, truncated: an ancho of 1080 gives 972.
        getWindow().setLayout((int) (ancho * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setCancelable(false);

        // Views must be looked up before the header fields below are filled.
        widgets();

        String date = "";
        // With the language resource set to es the date is shown as stored; otherwise a
        // day/month/year value is reordered to year/month/day, with slashes in both.
        if (context.getString(R.string.language).equals("es")) {
            date = reserva.date;
        } else {
            try {
                SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
                Date date1 = format1.parse(reserva.date);
                SimpleDateFormat format2 = new SimpleDateFormat("yyyy/MM/dd");
                date = format2.format(date1);
            } catch (Exception e) {
                e.printStackTrace();
                date = reserva.date;
            }
        }
        title.setText(context.getString(R.string.DLT4) + " " + date);
        place.setText(reserva.place);
        data.setText(reserva.fromTime + "h - " + reserva.toTime + "h");

        // A null or empty code hides the whole code row instead of showing a blank value.
        if (reserva.code == null || reserva.code.isEmpty()) {
            lnrCode.setVisibility(View.GONE);
        } else {
            code.setText(reserva.code);
            lnrCode.setVisibility(View.VISIBLE);
        }

        // Order matters: api must exist before actions can trigger a refresh and before
        // loadMembers sends its first request.
        initRetrofit();

        actions();

        loadMembers();
    }

    private void widgets() {
        close = findViewById(R.id.imageButton2);
        list = findViewById(R.id.list_detalles);
        refreshLayout = findViewById(R.id.refreshDetalles);
        title = findViewById(R.id.textView18);
        place = findViewById(R.id.textView14);
        data = findViewById(R.id.textView17);
        code = findViewById(R.id.tvCode);
        lnrCode = findViewById(R.id.lnrCode);
    }

    private void actions() {
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing dismisses first, then asks the fragment to reload; the fragment must be
                // a ReservasFragment or the cast fails.
                dismiss();
                ((ReservasFragment) fragment).loadData();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMembers();
            }
        });
    }

    /**
     * Locks the list and shows the spinner while the request runs; both are restored in either
     * callback.
     */
    private void loadMembers() {
        list.setEnabled(false);
        refreshLayout.setRefreshing(true);
        // The stored user token, default empty, is sent as Token plus the value, with the
        // reservation id as the path segment.
        Call<ResponseMembers> call = api.getMembers("Token " + getValue(SharedPreferencesName.tokenUser, ""), reserva.id);
        call.enqueue(new Callback<ResponseMembers>() {
            @Override
            public void onResponse(Call<ResponseMembers> call, Response<ResponseMembers> response) {
                list.setEnabled(true);
                refreshLayout.setRefreshing(false);
                if (response.isSuccessful()) {
                    // Reads results.members from the body without null checks, so a successful
                    // reply must include both.
                    members = response.body().results.members;
                } else {
                    // An HTTP error clears the list and shows a toast, and the empty list is still
                    // drawn below.
                    members = new ArrayList<>();
                    Toast.makeText(getContext(), context.getString(R.string.DLT5), Toast.LENGTH_SHORT).show();
                }

                displayData();
            }
            @Override
            public void onFailure(Call<ResponseMembers> call, Throwable t) {
                list.setEnabled(true);
                refreshLayout.setRefreshing(false);
                members = new ArrayList<>();
                displayData();
                Toast.makeText(getContext(), context.getString(R.string.DLT5), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void displayData() {
        // Builds a fresh layout manager and adapter on every load, so the adapter is always handed
        // the list just assigned.
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);
        adapterListPerson = new AdapterListPerson(this, members);
        list.setAdapter(adapterListPerson);
    }

    /**
     * Deletes the member at position through the server and, only on status 1, removes it locally;
     * a call while another delete is pending is ignored.
     */
    public void removeSelect(final int position) {
        if (!deleteSelected) {
            deleteSelected = true;
            refreshLayout.setRefreshing(true);
            // The member's own id, not the reservation id, goes into the DELETE path.
            Call<ResponseRemoveMember> call = api.removeMember(
                    "Token " + getValue(SharedPreferencesName.tokenUser, ""),
                    members.get(position).id
            );
            call.enqueue(new Callback<ResponseRemoveMember>() {
                @Override
                public void onResponse(Call<ResponseRemoveMember> call, Response<ResponseRemoveMember> response) {
                    refreshLayout.setRefreshing(false);
                    if (response.isSuccessful()) {
                        // A 2xx reply can still report failure through status; any value other
                        // than 1 shows the server's message.
                        if (response.body().status == 1) {
                            members.remove(position);
                            adapterListPerson.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getContext(), response.body().mensaje, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(getContext(), context.getString(R.string.DLT6), Toast.LENGTH_LONG).show();
                    }

                    // Cleared after every outcome so the next delete can proceed.
                    deleteSelected = false;
                }

                @Override
                public void onFailure(Call<ResponseRemoveMember> call, Throwable t) {
                    deleteSelected = false;
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(getContext(), context.getString(R.string.DLT6), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Marks the member at position for detail display and redraws; nothing here clears the flag
     * again.
     */
    public void openDialog(int position) {
        members.get(position).showDetail = true;
        adapterListPerson.notifyDataSetChanged();
    }

    private void initRetrofit() {
        // Reads and connects may each take up to five minutes before the call fails.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.MINUTES)
                .connectTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                        // The language preference is read on every request, falling back to the
                        // language resource, and sent as Accept-Language.
                        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
                        Request newRequest = chain.request().newBuilder()
                                .addHeader("Accept-Language", (String) sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.language, getContext().getString(R.string.language)))
                                .build();
                        return chain.proceed(newRequest);
                    }
                })
                .build();

        // Gson parses Date fields with DATE_FORMAT; Retrofit resolves relative endpoint paths
        // against Constants.API.
        Gson gson = new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.API)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
        // Create API service method.
        api = retrofit.create(QR4ServicesAPI.class);
    }

    /**
     * Returns a stored preference or defaultValue, creating the helper lazily on first use;
     * callers concatenate the result as text.
     */
    public Object getValue(String name, Object defaultValue) {
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
        }
        return sharedPreferencesHelper.getSharedPreference(name, defaultValue);
    }
}
