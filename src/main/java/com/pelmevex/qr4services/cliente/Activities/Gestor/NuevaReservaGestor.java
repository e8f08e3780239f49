/*
 * Shows one staff booking in detail. The booking endpoint arrives as an intent extra under
 * NUEVA_RESERVA and is read in extraData. Each onResume fetches it through apiGestor.reserva with
 * the stored token, so the data is reloaded whenever the screen comes back to the front. A missing
 * extra, an error status, an empty body and a network failure all end in the same message dialog.
 * Back is ignored, so only the close button leaves.
 */
package com.pelmevex.qr4services.cliente.Activities.Gestor;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelmevex.qr4services.cliente.BaseActivity;
import com.pelmevex.qr4services.cliente.Model.ReservaGestor;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.R;

import java.text.SimpleDateFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NuevaReservaGestor extends BaseActivity {

    private TextView name;
    private TextView type;
    private TextView from;
    private TextView until;
    private TextView number;
    private TextView price;
    private TextView note;
    private Button close;
    private String endpoint;
    /**
     * Intent extra key; ReportGestorActivity puts the booking id, as text, under it.
     */
    public static final String NUEVA_RESERVA = "nueva_reserva";

    @Override
    public int layout_activity() {
        return R.layout.act_nueva_reserva_gestor;
    }

    @Override
    public void extraData() {
        this.endpoint = getIntent().getStringExtra(NUEVA_RESERVA);
    }

    @Override
    public void widgets() {
        this.name = findViewById(R.id.textView50);
        this.type = findViewById(R.id.textView52);
        this.from = findViewById(R.id.textView53);
        this.until = findViewById(R.id.textView54);
        this.number = findViewById(R.id.textView64);
        this.price = findViewById(R.id.textView66);
        this.note = findViewById(R.id.textView68);
        this.close = findViewById(R.id.button9);

    }

    @Override
    public void continueCreate(Bundle savedInstanceState) {
        // Acciones
        this.actions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null or empty endpoint skips the request and shows the no-data message instead.
        if (this.endpoint != null && !this.endpoint.isEmpty()) {
            this.loadReserva();
        } else {
            this.showCustomMessage(getString(R.string.nueva_reserva), getString(R.string.impossible_get_data_reserva));
        }
    }
    
    private void actions() {
        this.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadReserva() {
        // The endpoint is passed as received, with the "Token <user token>" header. Only a
        // successful response with a non-null body reaches the views.
        this.apiGestor.reserva("Token " + getValue(SharedPreferencesName.tokenUser, ""), this.endpoint).enqueue(new Callback<ReservaGestor>() {
            @Override
            public void onResponse(Call<ReservaGestor> call, Response<ReservaGestor> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        showData(response.body());
                    } else {
                        showCustomMessage(getString(R.string.nueva_reserva), getString(R.string.impossible_get_data_reserva));
                    }
                } else {
                    showCustomMessage(getString(R.string.nueva_reserva), getString(R.string.impossible_get_data_reserva));
                }
            }

            @Override
            public void onFailure(Call<ReservaGestor> call, Throwable t) {
                showCustomMessage(getString(R.string.nueva_reserva), getString(R.string.impossible_get_data_reserva));
            }
        });
    }

    private void showData(ReservaGestor reservaGestor) {
        // Dates are formatted with the pattern from the format_date string resource, so the
        // display follows the app's language resources.
        SimpleDateFormat simpleDateFormatApp = new SimpleDateFormat(this.getString(R.string.format_date));
        // Mostramos datos reserva
        if (reservaGestor.member_full_name != null) this.name.setText(reservaGestor.member_full_name);
        else this.name.setText("");
        // Every field is written on each call, so a reload never leaves an old value. Null text
        // becomes an empty string, null dates "-", a null number "Nº -" and a null price "- €".
        if (reservaGestor.booking_type_title != null) this.type.setText(reservaGestor.booking_type_title);
        else this.type.setText("");
        if (reservaGestor.from_datetime != null) this.from.setText(simpleDateFormatApp.format(reservaGestor.from_datetime));
        else this.from.setText("-");
        if (reservaGestor.to_datetime != null) this.until.setText(simpleDateFormatApp.format(reservaGestor.to_datetime));
        else this.until.setText("-");
        if (reservaGestor.enumeration_title != null) this.number.setText(reservaGestor.enumeration_title);
        else this.number.setText("Nº -");
        // The price is shown as received with " €" appended and is not reformatted here.
        if (reservaGestor.booking_type_price != null) this.price.setText(reservaGestor.booking_type_price + " €");
        else this.price.setText("- €");
        // Empty notes are treated like null and blank the field.
        if (reservaGestor.notes != null && !reservaGestor.notes.isEmpty()) this.note.setText(reservaGestor.notes);
        else this.note.setText("");
    }

    @Override
    public void onBackPressed() {
        // No back action
        
    }
}
