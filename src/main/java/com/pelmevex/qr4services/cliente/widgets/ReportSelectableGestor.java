/*
 * A full-screen dialog fetches a report for one day and shows two report images as thumbnails,
 * letting the user pick which one fills a zoomable view. The constructor sets the order: inflate
 * the layout, bind the views, build the Retrofit client into api, attach the click handlers, then
 * start the request. The request sends the stored user token and the date as yyyy-MM-dd. Its
 * callback hides both progress bars and, on success, loads the returned image URLs and keeps them
 * in fields that the thumbnail click handlers read later.
 */
package com.pelmevex.qr4services.cliente.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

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

public class ReportSelectableGestor extends Dialog {

    private ImageButton close;
    private PhotoView imgSelected;
    private ImageView imgReservas, imgVentas;
    private TextView txtReservas, txtVentas;
    /**
     * Both URLs stay null until a successful response supplies a non-empty value, so the click
     * handlers must handle the null case.
     */
    private String urlImageReservas, urlImageVentas;

    public QR4GestorAPI api;
    private SharedPreferencesHelper sharedPreferencesHelper;
    private Date date;
    /**
     * Used only by Gson to parse date fields in response JSON; the query date uses the shorter
     * yyyy-MM-dd pattern instead.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public ReportSelectableGestor(Context context, Date date) {
        super(context);
        this.date = date;
        LocaleHelper.onAttach(context);
        setContentView(R.layout.dialog_report);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Back presses and outside taps do not dismiss the dialog, so the close button is the only
        // way out.
        setCancelable(false);
        widgets();
        // Must run before loadData, which calls api directly; reversing the order would throw a
        // NullPointerException.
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
            public void onClick(View v) {
                // If no URL has arrived yet, the zoomable view is cleared rather than keeping
                // whatever image it showed before.
                if (urlImageReservas != null && !urlImageReservas.isEmpty()) {
                    Glide.with(getContext()).load(urlImageReservas).into(imgSelected);
                } else {
                    imgSelected.setImageBitmap(null);
                }
                // The tapped thumbnail and its label get full opacity and the other pair is dimmed
                // to 0.6, marking which report is shown.
                imgReservas.setAlpha(1f);
                txtReservas.setAlpha(1f);
                imgVentas.setAlpha(0.6f);
                txtVentas.setAlpha(0.6f);
            }
        });
        imgVentas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (urlImageVentas != null && !urlImageVentas.isEmpty()) {
                    Glide.with(getContext()).load(urlImageVentas).into(imgSelected);
                } else {
                    imgSelected.setImageBitmap(null);
                }
                // Mirror of the reservations handler: the sales pair goes to full opacity and the
                // reservations pair is dimmed.
                imgReservas.setAlpha(0.6f);
                txtReservas.setAlpha(0.6f);
                imgVentas.setAlpha(1f);
                txtVentas.setAlpha(1f);
            }
        });
    }

    /**
     * Retrieves a value from the shared preferences with the given key.
     *
     * @param key          the key to retrieve the value for
     * @param defaultValue the default value to return if the key does not exist in the shared preferences
     * @return the value associated with the given key, or the default value if the key does not exist
     */
    public Object getValue(String key, Object defaultValue) {
        // The helper is created on first use and reused by later calls.
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
        }

        return sharedPreferencesHelper.getSharedPreference(key, defaultValue);
    }

    private void loadData() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The authorization value is "Token " followed by the stored token, or just "Token " when
        // none is stored. The date is formatted in the device's default time zone.
        api.reporting("Token " + getValue(SharedPreferencesName.tokenUser, ""), simpleDateFormat.format(date)).enqueue(new Callback<Reporting>() {
            @Override
            public void onResponse(Call<Reporting> call, Response<Reporting> response) {
                // Called before checking success, so the spinners stop on every outcome, including
                // error status codes.
                stopLoaders();
                if (response.isSuccessful()) {
                    // The bookings image is loaded into both its thumbnail and the zoomable view,
                    // so it appears selected at first; the amount image goes only to its own
                    // thumbnail.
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
                // On a network failure the URL fields stay null, so tapping either thumbnail only
                // clears the zoomable view.
                stopLoaders();
            }
        });
    }

    /**
     * INVISIBLE hides both spinners but keeps their space in the layout, so the surrounding views
     * do not shift.
     */
    private void stopLoaders() {
        ((ProgressBar) findViewById(R.id.progressBar)).setIndeterminate(false);
        ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
        ((ProgressBar) findViewById(R.id.progressBar2)).setIndeterminate(false);
        ((ProgressBar) findViewById(R.id.progressBar2)).setVisibility(View.INVISIBLE);
    }

    /**
     * Initializes Retrofit.
     */
    private void retrofitInit() {
        // Read and connect timeouts are five minutes each.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.MINUTES)
                .connectTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(new Interceptor() {
                    @NonNull
                    @Override
                    public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
                        // The language is read from preferences on every request, so a language
                        // change applies to later calls without rebuilding the client. When no
                        // language is stored, it falls back to the language string resource.
                        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getContext());

                        Request requestOriginal = chain.request();

                        Request request = requestOriginal.newBuilder()
                                .addHeader("Accept-Language", (String) sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.language, getContext().getString(R.string.language)))
                                .build();

                        return chain.proceed(request);
                    }
                })
                .build();

        Gson gson = new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .create();

        // The resulting proxy is stored in the public api field, which loadData uses for the
        // reporting call.
        api = new Retrofit.Builder()
                .baseUrl(Constants.API)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build()
                .create(QR4GestorAPI.class);
    }
}
