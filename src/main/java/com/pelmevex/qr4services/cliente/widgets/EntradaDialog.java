/*
 * Shows one ticket in a centered dialog: its number, event title, start and end date lines, an
 * optional identification number, and a QR image drawn from the ticket's qr text. The constructor
 * fills the views, wires the buttons and then builds the Retrofit client, so api is set before any
 * click can use it. Sharing saves the QR bitmap to the media store and opens a send chooser,
 * telling the server the ticket is shared the first time. Deleting asks for confirmation and calls
 * the server. On success the dialog closes and the listener reloads its tickets.
 */
package com.pelmevex.qr4services.cliente.widgets;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.core.content.ContextCompat;

import com.pelmevex.qr4services.cliente.Activities.User.MenuActivity;
import com.pelmevex.qr4services.cliente.Model.Constants;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseRemoveMember;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.Model.Ticket;
import com.pelmevex.qr4services.cliente.R;
import com.pelmevex.qr4services.cliente.Utilities.QR4ServicesAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EntradaDialog extends Dialog {

    private ImageButton close;
    private Ticket ticket;
    private Context context;
    private ImageView qr;
    private ImageView share;
    private ImageView btnDelete;
    private TextView txtShare;
    public QR4ServicesAPI api;
    private TextView documentNumber;
    private LinearLayout identificationNumber;
    /**
     * Receives reloadTickets after a successful delete; it is called without a null check, so the
     * caller must pass a listener.
     */
    private EntradaDialogListener mListener;
    /**
     * Gson reads and writes Date fields with this pattern: a date and a time joined by a literal
     * T, with no time zone.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Implemented by whoever opens the dialog, so its ticket list can be refreshed once this
     * ticket is removed.
     */
    public interface EntradaDialogListener {
        void reloadTickets();
    }

    /**
     * Guards the close button. It is set false while a delete request is in flight and back to
     * true when the request answers or fails, so the dialog can't be closed mid-delete. This is
     * separate from Dialog.setCancelable, which handles the back key and outside touches.
     */
    private boolean cancelable = true;

    public EntradaDialog(Context context, Ticket ticket, EntradaDialogListener mListener) {
        super(context);
        this.context = context;
        this.ticket = ticket;
        this.mListener = mListener;
        setContentView(R.layout.dialog_entrada);
        // A centered, transparent, wrap-content window, so only the layout's own card is visible.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The back key and outside touches don't close it; only the close button or a successful
        // delete does.
        setCancelable(false);
        widgets();
        actions();
        // The client is built last, but it is only used from click handlers, and those can't fire
        // during construction.
        retrofitInit();
    }

    private void widgets() {
        close = findViewById(R.id.close_entrada);
        qr = findViewById(R.id.imageView10);
        share = findViewById(R.id.imageView13);
        txtShare = findViewById(R.id.textView80);
        btnDelete = findViewById(R.id.imageView7);
        documentNumber = findViewById(R.id.textView81);
        identificationNumber = findViewById(R.id.linear_identification_number);

        // The identification row appears only when the ticket has a non-empty document number;
        // otherwise the label and value are both removed from the layout.
        if (ticket.document_number != null && !ticket.document_number.isEmpty()) {
            documentNumber.setText(ticket.document_number);
            documentNumber.setVisibility(View.VISIBLE);
            identificationNumber.setVisibility(View.VISIBLE);
        } else{
            identificationNumber.setVisibility(View.GONE);
            documentNumber .setVisibility(View.GONE);
        }
        // The delete button is shown only for cancellable tickets; otherwise it keeps the
        // visibility set in the layout.
        if (ticket.is_cancellable){
            btnDelete.setVisibility(View.VISIBLE);
        }
        // The tint and label mark a ticket that is already shared; share_ticket applies the same
        // look once the server confirms.
        if (ticket.is_shared){
            share.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));
            txtShare.setVisibility(View.VISIBLE);
        }
        TextView num = findViewById(R.id.textView64);
        num.setText("#" + ticket.qr);
        // The start line needs both a day and a start time. For Spanish the day is shown as the
        // API sends it. Otherwise a day/month/year string is reordered to year/month/day, and the
        // start time is appended after a space.
        if (ticket.date_start != null && !ticket.date_start.isEmpty() && ticket.date != null && !ticket.date.isEmpty()) {
            String d = "";
            if (context.getString(R.string.language).equals("es")) {
                d = ticket.date;
            } else {
                try {
                    SimpleDateFormat apiFormat = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    d = dateFormat.format(apiFormat.parse(ticket.date));
                } catch (Exception e) {
                    e.printStackTrace();
                    d = ticket.date;
                }
            }
            TextView date = findViewById(R.id.textView65);
            date.setText(d + " " + ticket.date_start);
        }
        // The end line uses the same day conversion and needs both the day and an end time.
        if (ticket.date_end != null && !ticket.date_end.isEmpty() && ticket.date != null && !ticket.date.isEmpty()) {
            String d = "";
            if (context.getString(R.string.language).equals("es")) {
                d = ticket.date;
            } else {
                try {
                    SimpleDateFormat apiFormat = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    d = dateFormat.format(apiFormat.parse(ticket.date));
                } catch (Exception e) {
                    e.printStackTrace();
                    d = ticket.date;
                }
            }
            TextView date = findViewById(R.id.textView69);
            date.setText(d + " " + ticket.date_end);
        }
        TextView event = findViewById(R.id.textView66);
        // A null or empty title leaves the label empty.
        event.setText(ticket.title_event != null && !ticket.title_event.isEmpty() ? ticket.title_event : "");
    }

    private void actions() {
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button calls delete_ticket; the negative button just closes
                // the alert.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(getContext().getString(R.string.delete_ticket));
                alertDialog.setMessage(getContext().getString(R.string.wish_delete_ticket));
                alertDialog.setPositiveButton(getContext().getString(R.string.LPL2), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        delete_ticket();
                    }
                });
                alertDialog.setNegativeButton(getContext().getString(R.string.cancel), null);
                alertDialog.create().show();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a delete is pending.
                if (cancelable)
                    dismiss();
            }
        });

        // Encodes ticket.qr as plain text into a 250-pixel QR bitmap once, at construction. The
        // share handler later reads this same bitmap back from the ImageView.
        QRGEncoder qrgEncoder = new QRGEncoder(
                ticket.qr, null,
                QRGContents.Type.TEXT,
                250);
        // white modules on a black background
        qrgEncoder.setColorBlack(Color.WHITE);
        qrgEncoder.setColorWhite(Color.BLACK);
        // If encoding fails, the error is logged and the image view is left without a QR.
        try {
            // the bitmap is set inside our image
            // view using .setimagebitmap method.
            Bitmap bitmap = qrgEncoder.getBitmap();
            qr.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android 10, writing to the media store needs the storage permission.
                // Without it, the host activity is asked to request it and the user must tap share
                // again. The cast requires that the dialog was opened from a MenuActivity.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) &&
                        (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ((MenuActivity) context).requestPermissionIO();
                    Toast.makeText(context, getContext().getString(R.string.need_accept_permission_write_for_continue), Toast.LENGTH_LONG).show();
                } else {
                    // Saves the displayed QR bitmap to the gallery, titled with the ticket id.
                    // insertImage returns a content URI string, or null on failure, and null stops
                    // sharing here.
                    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), ((BitmapDrawable) qr.getDrawable()).getBitmap(), "" + ticket.id, null);
                    if (path == null) {
                        Toast.makeText(context, getContext().getString(R.string.error_sharing_ticket), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The server is told only while the local flag is false. The request runs in
                    // the background, and the chooser opens whatever its result.
                    if (!ticket.is_shared){
                        share_ticket();
                    }
                    Uri screenshotUri = Uri.parse(path);

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

                    sharingIntent.setType("image/*");
                    // Lets the receiving app read the stored image. The event title and the ticket
                    // qr go along as text and subject.
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, ticket.title_event);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, ticket.qr);

                    Intent chooser = Intent.createChooser(sharingIntent, null);
                    context.startActivity(chooser);
                }
            }
        });

    }

    /**
     * Builds a client with five-minute connect and read timeouts. Its interceptor adds an
     * Accept-Language header to every request, read from the stored preferences at request time,
     * with the app's language string as the default. The base URL comes from Constants.API.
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
                                .addHeader("Accept-Language", (String) sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.language, context.getString(R.string.language)));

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

        api = retrofit.create(QR4ServicesAPI.class);
    }

    private void share_ticket() {
        // get user token from sharedPreferences
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
        // The token is read on each call, prefixed with "Token " and passed along with the ticket
        // id.
        Object user_token = sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.tokenUser, "");

        api.shareTicket("Token " + user_token, ticket.id).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Only a successful response sets the local flag and the shared look. A failed
                // call is just logged, so the flag stays false and the next share sends the
                // request again.
                if (response.isSuccessful()){
                    ticket.is_shared = true;
                    share.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorAccent)));
                    txtShare.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("Share_ticket", "NOK");
            }
        });


    }

    private void delete_ticket(){
        // Locks the close button until the request ends, in either callback.
        cancelable = false;
        Toast.makeText(getContext(), getContext().getString(R.string.deleting_ticket), Toast.LENGTH_LONG).show();
        // get user token from sharedPreferences
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(getContext());
        Object user_token = sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.tokenUser, "");
        api.removeMember("Token " + user_token, ticket.id).enqueue(new Callback<ResponseRemoveMember>() {
            @Override
            public void onResponse(Call<ResponseRemoveMember> call, retrofit2.Response<ResponseRemoveMember> response) {
                cancelable = true;
                // Success needs both an HTTP success and status 1 in the body. Any other result
                // shows an error and keeps the dialog open. On success the dialog is dismissed
                // before the listener reloads.
                if (response.isSuccessful() && response.body().status == 1){
                    dismiss();
                    mListener.reloadTickets();
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.error_deleting_ticket), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseRemoveMember> call, Throwable t) {
                cancelable = true;
                Toast.makeText(getContext(), getContext().getString(R.string.error_deleting_ticket), Toast.LENGTH_LONG).show();
            }
        });
    }

}
