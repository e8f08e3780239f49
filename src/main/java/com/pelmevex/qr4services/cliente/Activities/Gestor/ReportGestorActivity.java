/*
 * Shows the staff bookings for one day. MenuGestorActivity passes the day as dd-MM-yyyy text under
 * selected_Data. continueCreate displays it, converts it to yyyy-MM-dd, and loadData fetches the
 * bookings for that day. The response replaces the reservas list, which feeds the count, the price
 * total and the list adapter. A tapped row opens NuevaReservaGestor with that booking's id. A
 * parse failure or a failed request leaves "-" placeholders.
 */
package com.pelmevex.qr4services.cliente.Activities.Gestor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmevex.qr4services.cliente.Adapters.AdapterListReport;
import com.pelmevex.qr4services.cliente.BaseActivity;
import com.pelmevex.qr4services.cliente.Model.ReservaGestor;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseReservasGestor;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportGestorActivity extends BaseActivity {

    private TextView dateSelected;
    private TextView transactions;
    private TextView totalPrice;
    private ListView listView;
    private Button volver;
    /**
     * Parses the day text in the form MenuGestorActivity builds it.
     */
    private SimpleDateFormat simpleDateFormatApp = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Format used for the bookings query, and for the date label in "eu".
     */
    private SimpleDateFormat simpleDateFormatApi = new SimpleDateFormat("yyyy-MM-dd");
    private String selected = "";
    /**
     * The click handler reads rows from this list, the same object that is handed to the adapter
     * after loading.
     */
    private ArrayList<ReservaGestor> reservas = new ArrayList<>();
    /**
     * Intent extra key, also used by MenuGestorActivity when it opens this screen.
     */
    static final String selected_Data = "selectedData";

    @Override
    public int layout_activity() {
        return R.layout.act_report_selected_date;
    }

    @Override
    public void extraData() {
        Intent intent = getIntent();
        this.selected = intent.getStringExtra(selected_Data);
    }

    @Override
    public void widgets() {
        this.dateSelected = findViewById(R.id.textView75);
        this.transactions = findViewById(R.id.textView73);
        this.totalPrice = findViewById(R.id.textView74);
        this.listView = findViewById(R.id.listReport);
        this.volver = findViewById(R.id.button9);
    }

    @Override
    public void continueCreate(Bundle savedInstanceState) {
        this.actions();
        // In "es" the text is shown as received, and in "eu" it is reordered to yyyy-MM-dd. Other
        // languages leave the label unchanged. The query always uses yyyy-MM-dd.
        if (!this.selected.isEmpty()) {
            try {
                // Mostramos fecha seleccionada
                if (this.actualLanguage().equals("es")) {
                    this.dateSelected.setText(this.selected);
                } else if (this.actualLanguage().equals("eu")) {
                    this.dateSelected.setText(simpleDateFormatApi.format(simpleDateFormatApp.parse(this.selected)));
                }
                // Recuperamos datos
                this.loadData(this.simpleDateFormatApi.format(simpleDateFormatApp.parse(this.selected)));
            } catch (Exception e) {
                // A parse error skips the request and shows the same placeholders as an empty
                // selection.
                e.printStackTrace();
                this.dateSelected.setText("-");
                this.transactions.setText("-");
                this.totalPrice.setText("- €");
            }
        } else {
            this.dateSelected.setText("-");
            this.transactions.setText("-");
            this.totalPrice.setText("- €");
        }
    }


    private void actions() {
        this.volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transition is set before finish. This button is the only way back, since
                // onBackPressed does nothing.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                try {
                    // The row position is used as an index into reservas, and any failure is only
                    // logged.
                    showDetails(reservas.get(i));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void loadData(String formatDate) {
        // The day goes in the slot__from_datetime__date query parameter of the bookings path.
        String url = "api/staff/bookings?slot__from_datetime__date=" + formatDate;
        this.apiGestor.reservas("Token " + getValue(SharedPreferencesName.tokenUser, ""), url).enqueue(new Callback<ResponseReservasGestor>() {
            @Override
            public void onResponse(Call<ResponseReservasGestor> call, Response<ResponseReservasGestor> response) {
                if (response.isSuccessful()) {
                    reservas = response.body().results;
                    Double totalPrices = 0.0;
                    // Prices are summed one at a time. A null or non-numeric price throws inside
                    // the loop and is skipped, so prices "10", "5.5" and null total 15.5.
                    for (int i = 0; i < reservas.size(); i++) {
                        try {
                            totalPrices = totalPrices + Double.valueOf(reservas.get(i).booking_type_price);
                        }
                        catch (Exception e){ e.printStackTrace(); }
                    }
                    // Informamos
                    transactions.setText("" + reservas.size());
                    // %.2f follows the device locale, which may use a comma. Replacing commas
                    // gives "15.50 €" either way, and since no grouping separator is produced,
                    // only the decimal mark changes.
                    totalPrice.setText((String.format("%.2f", totalPrices) + " €").replace(",", "."));
                    listView.setAdapter(new AdapterListReport(ReportGestorActivity.this, reservas));
                } else {
                    transactions.setText("-");
                    totalPrice.setText("- €");
                    showToast(getString(R.string.error_getting_info_date_reporting), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Call<ResponseReservasGestor> call, Throwable t) {
                transactions.setText("-");
                totalPrice.setText("- €");
                showToast(getString(R.string.error_getting_info_date_reporting), Toast.LENGTH_LONG);
            }
        });
    }

    private void showDetails(ReservaGestor reservaGestor) {
        Bundle extras = new Bundle();
        // The booking id is sent as text, and NuevaReservaGestor uses it as its request endpoint.
        extras.putString(NuevaReservaGestor.NUEVA_RESERVA, reservaGestor.id + "");
        goTo(NuevaReservaGestor.class, extras);
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
