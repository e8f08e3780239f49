/*
 * Hosts the staff main screen: it shows ReservasGestorFragment in the main frame and opens a date
 * picker whose chosen day is handed to ReportGestorActivity. closeSesion asks the server to log
 * out and, whatever the answer, clears the stored session and returns to LoginGestorActivity.
 * Messages from the fragment arrive through the ReservasGestorListener callback and are shown with
 * this activity's dialog.
 */
package com.pelmevex.qr4services.cliente.Activities.Gestor;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelmevex.qr4services.cliente.BaseActivity;
import com.pelmevex.qr4services.cliente.Fragment.ReservasGestorFragment;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.R;
import com.pelmevex.qr4services.cliente.widgets.CerrarSesion;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MenuGestorActivity extends BaseActivity implements ReservasGestorFragment.ReservasGestorListener{

    private ReservasGestorFragment reservas;
    private ImageView img_menu;
    private FrameLayout frameLayout;
    private long backPressedTime;
    private final long millisPressedToBack = 2000;

    @Override
    public int layout_activity() {
        return R.layout.act_menu_gestor;
    }

    @Override
    public void extraData() {

    }

    @Override
    public void widgets() {
        this.frameLayout = findViewById(R.id.main_frame);
        this.img_menu = findViewById(R.id.imageView9);
    }

    @Override
    public void continueCreate(Bundle savedInstanceState) {
        this.setExitToolbarGestor();
        this.setDialogChangeLanguage();
        this.reservas = ReservasGestorFragment.newInstance();
        // The fragment is placed into main_frame by the frame's id, and replace drops any fragment
        // already there.
        this.getSupportFragmentManager().beginTransaction().replace(this.frameLayout.getId(), this.reservas).commit();
        // Acciones
        this.actions();
    }

    private void actions() {
        //  Listener cerrar sesión
        this.item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CerrarSesion(MenuGestorActivity.this, true);
            }
        });
        //  Listener para seleccionar Informes
        this.img_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDate();
            }
        });
    }

    private void getDate() {
        // The picker opens on today's date. Calendar.MONTH is zero-based, matching the month the
        // picker takes and returns.
        Calendar myCalendar = Calendar.getInstance();
        int month = myCalendar.get(Calendar.MONTH);
        int day = myCalendar.get(Calendar.DAY_OF_MONTH);
        int year = myCalendar.get(Calendar.YEAR);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Turns the zero-based month into a calendar month before formatting. Day 5 with
                // month index 2 becomes "05-03-" followed by the year, the dd-MM-yyyy text
                // ReportGestorActivity parses.
                month = month + 1;
                try {
                    String selected_date = addZero(2, day) + "-" + addZero(2, month) + "-" + year;
                    Bundle extras = new Bundle();
                    extras.putString(ReportGestorActivity.selected_Data, selected_date);
                    goTo(ReportGestorActivity.class, extras);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Left-pads numero with zeros up to digitos characters: addZero(2, 7) gives "07", and
     * addZero(2, 12) returns "12" unchanged. Longer values are never cut.
     */
    private String addZero(int digitos, int numero){
        String resultado = String.valueOf(numero);
        for(int i = resultado.length(); i < digitos ; i++)
            resultado = "0" + resultado;
        return resultado;
    }

    public void closeSesion() {
        this.apiGestor.logout("Token " + getValue(SharedPreferencesName.tokenUser, "")).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()) {
                    Log.d("EXIT", "OK");
                } else {
                    Log.d("EXIT", "NOK");
                }
                // The local session is cleared on success, on an error status and on a network
                // failure alike, so the user is logged out locally even when the server call
                // fails.
                deleteUser();
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.d("EXIT", "ERROR");
                deleteUser();
            }
        });
    }

    /**
     * Removes the token and user id but keeps the saved email, which LoginGestorActivity uses to
     * prefill its field. Finishing keeps the menu off the back stack.
     */
    private void deleteUser() {
        this.removeValue(SharedPreferencesName.tokenUser);
        this.removeValue(SharedPreferencesName.idUser);
        this.goTo(LoginGestorActivity.class, null);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

   @Override
   public void onBackPressed() {
       // This is the same two-second double press as on the login screen: the first press stores
       // its time and shows a toast, and a second press within 2000 ms finishes and removes the
       // task.
       if (backPressedTime + millisPressedToBack > System.currentTimeMillis()) {
           finishAndRemoveTask();
       } else {
           backPressedTime = System.currentTimeMillis();
           showToast(getString(R.string.TST1), Toast.LENGTH_LONG);
       }
   }

    @Override
    public void showMessage(String title, String message) {
        this.showCustomMessage(title, message);
    }
}
