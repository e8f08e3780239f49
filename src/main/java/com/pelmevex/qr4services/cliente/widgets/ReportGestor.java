/*
 * Shows two report images for one day in a full-screen, non-cancelable dialog. A bookings image
 * and a bookings-amount image appear as thumbnails, and one of them is shown large in a zoomable
 * PhotoView. The constructor finds the views and builds the Retrofit client, then wires the clicks
 * and requests the report for the given date. When the answer arrives, the progress bars stop and
 * Glide loads each non-empty image URL; the bookings image is the first one shown large. Tapping a
 * thumbnail shows it large and dims the other.
 */
package com.pelmevex.qr4services.cliente.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelmevex.qr4services.cliente.Model.Constants;
import com.pelmevex.qr4services.cliente.Model.LocaleHelper;
import com.pelmevex.qr4services.cliente.Model.Reporting;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.R;
import com.pelmevex.qr4services.cliente.Utilities.QR4GestorAPI;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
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

public class ReportGestor extends Dialog {

    private ImageButton close;
    private PhotoView imgSelected;
    private ImageView imgReservas;
    private ImageView imgVentas;
    private TextView txtReservas;
    /**
     * Created on first use by getValue.
     */
    private SharedPreferencesHelper sharedPreferencesHelper;
    public QR4GestorAPI api;
    private TextView txtVentas;
    /**
     * The day whose report is requested; only its yyyy-MM-dd part is sent.
     */
    private Date date;
    /**
     * Set only from a successful response and null until then, so a tap before the load finishes
     * clears the large view.
     */
    private String urlImageReservas;
    private String urlImageVentas;
    private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public ReportGestor(Context context, Date date) {
        super(context);
        this.date = date;
        LocaleHelper.onAttach(context);
        setContentView(R.layout.dialog_report);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setCancelable(false);
        widgets();
        // Must run before loadData, which uses api at once.
        retrofitInit();
        actions();
        loadData();
    }

    private void widgets() {
        close = findViewById(R.id.imageButton3);
        imgSelected = findViewById(R.id.photo_view_reservas);
        imgReservas = findViewById(R.id.imageView11);
        imgVentas = findViewById(R.id.imageView12);
        txtReservas = findViewById(R.id.textView46);
        txtVentas = findViewById(R.id.textView48);
    }

    private void actions() {
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        imgReservas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no URL the large view is cleared, so it never keeps showing the other
                // image.
                if (urlImageReservas != null && !urlImageReservas.isEmpty()) {
                    Glide.with(getContext()).load(urlImageReservas).into(imgSelected);
                } else {
                    imgSelected.setImageBitmap(null);
                }
                // Full opacity marks the selected thumbnail and label; 0.6 dims the other pair.
                imgReservas.setAlpha(1f);
                txtReservas.setAlpha(1f);
                imgVentas.setAlpha(0.6f);
                txtVentas.setAlpha(0.6f);
            }
        });
        imgVentas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (urlImageVentas != null && !urlImageVentas.isEmpty()) {
                    Glide.with(getContext()).load(urlImageVentas).into(imgSelected);
                } else{
                    imgSelected.setImageBitmap(null);
                }
                imgReservas.setAlpha(0.6f);
                txtReservas.setAlpha(0.6f);
                imgVentas.setAlpha(1f);
                txtVentas.setAlpha(1f);
            }
        });
    }

    public Object getValue(String prefName, Object defaultValue){
        if (sharedPreferencesHelper == null) sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
        return sharedPreferencesHelper.getSharedPreference(prefName, defaultValue);
    }

    private void loadData() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Sends the token prefixed with "Token " and the date as yyyy-MM-dd; the callback runs
        // when the request completes.
        api.reporting("Token " + getValue(SharedPreferencesName.tokenUser, ""), format.format(date)).enqueue(new Callback<Reporting>() {
            @Override
            public void onResponse(Call<Reporting> call, Response<Reporting> response) {
                // The progress bars stop on any HTTP answer, whether it succeeded or not.
                stopLoaders();
                if (response.isSuccessful()) {
                    // Each image is handled on its own: a missing filename leaves that thumbnail
                    // and its stored URL untouched. The bookings image also fills the large view,
                    // so it is the first one shown there.
                    if (response.body().bookings_filename != null && !response.body().bookings_filename.isEmpty()) {
                        Glide.with(getContext()).load(response.body().bookings_filename).into(imgReservas);
                        Glide.with(getContext()).load(response.body().bookings_filename).into(imgSelected);
                        urlImageReservas = response.body().bookings_filename;
                    }
                    if (response.body().bookings_amount_filename != null && !response.body().bookings_amount_filename.isEmpty()) {
                        Glide.with(getContext()).load(response.body().bookings_amount_filename).into(imgVentas);
                        urlImageVentas = response.body().bookings_amount_filename;
                    }
                }
            }

            @Override
            public void onFailure(Call<Reporting> call, Throwable t) {
                // A failed request only stops the progress bars; the thumbnails stay empty and
                // taps clear the large view.
                stopLoaders();
            }
        });
    }

    /**
     * Turns off spinning and hides both bars; INVISIBLE keeps their space in the layout.
     */
    private void stopLoaders() {
        ((ProgressBar)findViewById(R.id.progressBar)).setIndeterminate(false);
        ((ProgressBar)findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
        ((ProgressBar)findViewById(R.id.progressBar2)).setIndeterminate(false);
        ((ProgressBar)findViewById(R.id.progressBar2)).setVisibility(View.INVISIBLE);
    }

    /**
     * Five-minute connect and read timeouts, an Accept-Language header read from the stored
     * preferences on each request with the app's language string as default, Gson using
     * DATE_FORMAT, and the base URL from Constants.API.
     */
    private void retrofitInit() {
        long timeout = 5;
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(timeout, TimeUnit.MINUTES)
                .connectTimeout(timeout, TimeUnit.MINUTES)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // Request customization: add request headers
                        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
                        Request.Builder requestBuilder = chain.request().newBuilder()
                                .addHeader("Accept-Language", (String) sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.language, getContext().getString(R.string.language)));

                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                })
                .build();

        Gson gson = new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.API)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();

        api = retrofit.create(QR4GestorAPI.class);
    }

}
