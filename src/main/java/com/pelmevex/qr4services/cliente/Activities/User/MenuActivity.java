/*
 * Hosts the signed-in user's main screen, with two bottom navigation bars that swap between a
 * reservations fragment and a tickets fragment inside one frame, and a top drop-down menu whose
 * buttons open web pages or log the user out. Fragments report back through listener callbacks
 * that open detail dialogs or reload the tickets list. A booking link is fetched from the API on
 * every resume and kept in a field for the booking button to read later. The identity-document
 * button turns the stored session token into an encrypted, Base64, URL-encoded query value.
 */
package com.pelmevex.qr4services.cliente.Activities.User;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelmevex.qr4services.cliente.BaseActivity;
import com.pelmevex.qr4services.cliente.Fragment.EntradasFragment;
import com.pelmevex.qr4services.cliente.Fragment.ReservasFragment;
import com.pelmevex.qr4services.cliente.Model.Reserva;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseMasterData;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.Model.Ticket;
import com.pelmevex.qr4services.cliente.R;
import com.pelmevex.qr4services.cliente.widgets.CerrarSesion;
import com.pelmevex.qr4services.cliente.widgets.DetallesDialog;
import com.pelmevex.qr4services.cliente.widgets.EntradaDialog;
import com.pelmevex.qr4services.cliente.widgets.IdentificatorQR;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the callbacks of both fragments and of the ticket dialog, so those components call
 * back into this activity rather than into each other.
 */
public class MenuActivity extends BaseActivity implements ReservasFragment.ReservasListener, EntradasFragment.EntradasListener, EntradaDialog.EntradaDialogListener {

    private FrameLayout frameLayout;
    private ImageView img_menu;
    private LinearLayout menu_top;
    private Button reservar,edit_DNI,cerrarSesion;
    private Button btnCursos, btnAbonos;

    private BottomNavigationView menuLeft, menuRight;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; it starts at zero, so
     * the first press can never be inside the window.
     */
    private long backPressedTime;
    private final long millisPressedToBack = 2000;
    /**
     * Booking link from the last finished master-data request; it stays empty until a request
     * succeeds and is reset to empty on any error.
     */
    private String url = "";

    //Cifrado
    private String key = "AES_KEY_16_BYTES";
    @Override
    public void widgets() {
        frameLayout = findViewById(R.id.main_frame);
        menuLeft = findViewById(R.id.menu_bottom_left);
        menuRight = findViewById(R.id.menu_bottom_right);
        img_menu = findViewById(R.id.imageView9);

        menu_top = findViewById(R.id.menu_top);
        reservar = findViewById(R.id.button4);
        edit_DNI = findViewById(R.id.button8);
        btnCursos = findViewById(R.id.btnCursos);
        btnAbonos = findViewById(R.id.btnAbonos);

        cerrarSesion = findViewById(R.id.button5);

    }

    /**
     * Clears the preset checked items and backgrounds of both bars, wires the listeners, then
     * whites out the left bar because the reservations fragment shown first belongs to it.
     */
    @Override
    public void continueCreate(Bundle savedInstanceState) {
        setExitToolbar(this);
        setDialogChangeLanguage();

        menuRight.getMenu().findItem(R.id.nav_entradas).setChecked(false);
        menuRight.setBackgroundColor(Color.TRANSPARENT);
        menuRight.setBackground(null);
        menuLeft.getMenu().findItem(R.id.nav_compras).setChecked(false);
        menuLeft.setBackgroundColor(Color.TRANSPARENT);
        menuLeft.setBackground(null);

        actions();
        menuLeft.setItemIconTintList(ColorStateList.valueOf(Color.WHITE));
        menuLeft.setItemTextColor(ColorStateList.valueOf(Color.WHITE));
        changeFragment(ReservasFragment.newInstance(), "reservas");

    }

    @Override
    protected void onResume() {
        super.onResume();
        getURL();
    }

    /**
     * Runs on every resume, so a link changed on the server is picked up when the user returns.
     * The call is asynchronous; a booking tap made before it finishes sees the previous value, or
     * an empty one on first launch.
     */
    private void getURL() {
        api.getURL("Token " + getValue(SharedPreferencesName.tokenUser, "")).enqueue(new Callback<ResponseMasterData>() {
            @Override
            public void onResponse(Call<ResponseMasterData> call, Response<ResponseMasterData> response) {
                if(response.isSuccessful()){
                    url = response.body().results.booking_url;
                } else {
                    url = "";
                }
            }

            @Override
            public void onFailure(Call<ResponseMasterData> call, Throwable t) {
                url = "";
            }
        });
    }

    private void actions() {
        // The header icon toggles the top menu and swaps its own image between close and menu, so
        // the image always matches the menu's visibility.
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(menu_top.getVisibility() == View.INVISIBLE) {
                    item2.setImageDrawable(getResources().getDrawable(R.drawable.cerrar));
                    menu_top.setVisibility(View.VISIBLE);
                } else {
                    item2.setImageDrawable(getResources().getDrawable(R.drawable.menu));
                    menu_top.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Each bar paints itself white and the other dark gray, so the colors show which of the
        // two fragments is on screen.
        menuRight.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                menuRight.setItemIconTintList(ColorStateList.valueOf(Color.WHITE));
                menuRight.setItemTextColor(ColorStateList.valueOf(Color.WHITE));

                menuLeft.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
                menuLeft.setItemTextColor(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));

                EntradasFragment fragment = EntradasFragment.newInstance();
                changeFragment(fragment, "entradas");
                return true;
            }
        });

        menuLeft.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                menuLeft.setItemIconTintList(ColorStateList.valueOf(Color.WHITE));
                menuLeft.setItemTextColor(ColorStateList.valueOf(Color.WHITE));

                menuRight.setItemIconTintList(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));
                menuRight.setItemTextColor(ColorStateList.valueOf(getResources().getColor(R.color.dark_gray)));

                ReservasFragment fragment = ReservasFragment.newInstance();
                changeFragment(fragment, "reservas");
                return true;
            }
        });

        // Every top-menu button first hides the menu and resets the header icon, so the menu never
        // stays open over the page or dialog it launches.
        reservar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_top.setVisibility(View.INVISIBLE);
                item2.setImageDrawable(getResources().getDrawable(R.drawable.menu));

                // An empty link means the request has not succeeded yet, so a message is shown
                // instead of a chooser.
                if(url!=null && !url.isEmpty()){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(Intent.createChooser(browserIntent, getString(R.string.MEN3)));
                } else {
                    Toast.makeText(MenuActivity.this,getString(R.string.MEN4), Toast.LENGTH_LONG).show();
                }

            }
        });

        // Any step that throws, from the cipher to the string encoding, ends in the same message
        // as a missing token.
        edit_DNI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_top.setVisibility(View.INVISIBLE);
                item2.setImageDrawable(getResources().getDrawable(R.drawable.menu));

                try{
                    String token = (String) getValue(SharedPreferencesName.tokenUser,"");
                    if(!token.isEmpty()){
                        SecretKey clave = generateKey(key);
                        //Cifrado AES, que envia a la web para autentificar usuario
                        byte[] encodedUri = encryptID(token, clave);
                        // NO_WRAP keeps the Base64 text on one line, and URL encoding then escapes
                        // its '+', '/' and '=' so the value survives as a query parameter.
                        String encoded = Base64.encodeToString(encodedUri, Base64.NO_WRAP);
                        String url_dni = getResources().getString(R.string.url_dni) + URLEncoder.encode(encoded, "UTF-8");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_dni));
                        startActivity(Intent.createChooser(browserIntent, getString(R.string.MEN3)));
                    } else {
                        Toast.makeText(MenuActivity.this, getString(R.string.MEN4), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(MenuActivity.this, getString(R.string.MEN4), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnCursos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_top.setVisibility(View.INVISIBLE);
                item2.setImageDrawable(getResources().getDrawable(R.drawable.menu));

                try{
                    String url_cursos = getString(R.string.url_cursos);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_cursos));
                    startActivity(Intent.createChooser(browserIntent, getString(R.string.MEN3)));
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(MenuActivity.this, getString(R.string.MEN4), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnAbonos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_top.setVisibility(View.INVISIBLE);
                item2.setImageDrawable(getResources().getDrawable(R.drawable.menu));

                try{
                    String url_abonos = getString(R.string.url_abonos);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_abonos));
                    startActivity(Intent.createChooser(browserIntent, getString(R.string.MEN3)));
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(MenuActivity.this, getString(R.string.MEN4), Toast.LENGTH_LONG).show();
                }
            }
        });

        cerrarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_top.setVisibility(View.INVISIBLE);
                item2.setImageDrawable(getResources().getDrawable(R.drawable.menu));

                // The logout widget is given this activity; it is expected to end in closeSesion,
                // which calls the server and then clears local data.
                new CerrarSesion(MenuActivity.this, false);
            }
        });
        // The QR dialog gets the screen width in pixels so it can size itself to the display.
        img_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                IdentificatorQR identificatorQR = new IdentificatorQR(MenuActivity.this, width);
                identificatorQR.show();
            }
        });

    }

    /**
     * Uses the passphrase's raw bytes, in the platform's default charset, as the AES key. AES
     * accepts only 16, 24 or 32 bytes, so a passphrase of another length makes cipher
     * initialisation throw InvalidKeyException.
     */
    public SecretKey generateKey(String passphrase){
        SecretKey key = new SecretKeySpec(passphrase.getBytes(), "AES");
        return key;
    }

    //Metodo, cifra la variable id usando el key a modo de contraseña
    public byte[] encryptID(String id, SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        // PKCS5 padding always grows the input to the next multiple of 16 bytes. A 40-byte token
        // becomes 48 bytes, which is 64 Base64 characters, and a 32-byte token also becomes 48
        // bytes because a full padding block is added.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(id.getBytes("UTF-8"));
        return encrypted;
    }


    /**
     * Both branches replace the frame's contents. A fragment still held by the manager under the
     * tag is shown again without a new back stack entry, and the freshly created argument is
     * thrown away. Otherwise the new fragment is added and pushed on the back stack under its
     * class name.
     */
    private void changeFragment(Fragment fragment, String tag) {
        String backStateName = fragment.getClass().getName();

        FragmentManager manager = getSupportFragmentManager();

        // The same tag string must be used here and in reloadTickets, or tickets can no longer be
        // found and reloaded.
        if (manager.findFragmentByTag(tag) != null) {
            //if the fragment exists, show it.
            Fragment fragmentShow = manager.findFragmentByTag(tag);
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(frameLayout.getId(), fragmentShow, tag);
            ft.commit();
        } else {
            //if the fragment does not exist, add it to fragment manager.
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(frameLayout.getId(), fragment, tag);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    @Override
    public int layout_activity() {
        return R.layout.act_menu;
    }

    @Override
    public void extraData() {

    }

    /**
     * Local credentials are removed whether the server accepts the logout, rejects it or can't be
     * reached, so the user always ends up on the login screen.
     */
    public void closeSesion() {
        api.logout("Token " + getValue(SharedPreferencesName.tokenUser, "")).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if(response.isSuccessful()){
                    Log.d("EXIT", "OK");
                } else {
                    Log.d("EXIT", "NOK");
                }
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
     * Removes the token and user id, opens login with a fade, and finishes this activity so back
     * cannot return to the signed-in menu.
     */
    private void deleteUser() {
        removeValue(SharedPreferencesName.tokenUser);
        removeValue(SharedPreferencesName.idUser);
        goTo(LoginActivity.class, null);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms closes the whole task. For example, a press at 10000 ms
        // stores 10000; another press at 11500 ms passes because 12000 is later than 11500. A
        // press at 12500 ms fails the test, stores 12500 and shows the hint again.
        if (backPressedTime + millisPressedToBack > System.currentTimeMillis()) {
            finishAndRemoveTask();
        } else {
            backPressedTime = System.currentTimeMillis();
            showToast(getString(R.string.TST1), Toast.LENGTH_LONG);
        }
    }

    /**
     * Called by the reservations fragment; the fragment is handed on to the detail dialog together
     * with the screen width.
     */
    @Override
    public void show_reserva(Reserva reserva, Fragment fragment) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        DetallesDialog detallesDialog = new DetallesDialog(this, width, reserva, fragment);
        detallesDialog.show();
    }

    @Override
    public void show_entrada(Ticket entrada) {
        // This activity is passed as the dialog's listener, so the dialog's messages and reload
        // requests come back to showMessage and reloadTickets.
        EntradaDialog entradaDialog = new EntradaDialog(MenuActivity.this, entrada, MenuActivity.this);
        entradaDialog.show();
    }

    @Override
    public void showMessage(String message, String message2) {
        showCustomMessage(message, message2);
    }

    /**
     * Looks up the tickets fragment by tag and does nothing if that fragment is not in the
     * manager.
     */
    @Override
    public void reloadTickets() {
        EntradasFragment fragment = (EntradasFragment) getSupportFragmentManager().findFragmentByTag("entradas");
        if(fragment != null){
            fragment.loadData();
        }
    }
}
