/*
 * Runs the client login screen. It checks the email and password, logs in through the Retrofit
 * `api`, saves the returned token, id and email in preferences, and opens `MenuActivity`. The same
 * screen can switch into a password-recovery mode. In that mode the password field is hidden and
 * the main button sends a recovery request instead of logging in. The current mode is carried only
 * by the button labels that `configViewRecuperar` sets, and `onClick` reads those labels back.
 * `continueCreate` relies on the view fields bound in `widgets`.
 */
package com.pelmevex.qr4services.cliente.Activities.User;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.pelmevex.qr4services.cliente.Activities.Gestor.LoginGestorActivity;
import com.pelmevex.qr4services.cliente.BaseActivity;
import com.pelmevex.qr4services.cliente.Model.Request.RequestRecover;
import com.pelmevex.qr4services.cliente.Model.Request.RequestRegisterToken;
import com.pelmevex.qr4services.cliente.Model.Request.RequestUser;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseRecovery;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.Model.TypeApp;
import com.pelmevex.qr4services.cliente.Model.User;
import com.pelmevex.qr4services.cliente.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView title;
    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnEntrar;
    private TextView txtRecuperarContraseña;
    private TextView txtInfoRecuperar;
    private TextView btnRegistrarse;
    private TextView txtVersion;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first
     * qualifying press always toasts instead of exiting.
     */
    private long backPressedTime;
    /**
     * Window for the double back press: a second press less than 2000 ms after the first closes
     * the task.
     */
    private final long millisPressedToBack = 2000;
    /**
     * Request code passed to `requestPermissions` for the notification permission.
     */
    private final int REQUEST_PERMISSION_NOTIFICATIONS = 5;

    @Override
    public void widgets() {
        // The layout uses generic ids, so this mapping is the only link between ids and roles.
        // `button2` is the register button, and in recovery mode it doubles as the way back to
        // login.
        title = findViewById(R.id.textView2);
        txtRecuperarContraseña = findViewById(R.id.textView5);
        txtInfoRecuperar = findViewById(R.id.textView6);

        txtEmail = findViewById(R.id.editText2);
        txtPassword = findViewById(R.id.editText3);

        btnEntrar = findViewById(R.id.button);
        btnRegistrarse = findViewById(R.id.button2);
        txtVersion = findViewById(R.id.textView);
    }

    @Override
    public int layout_activity() {
        return R.layout.act_login;
    }

    @Override
    public void extraData() {

    }

    @Override
    public void continueCreate(Bundle savedInstanceState) {
        // Puts the result of `getVersion()` in the footer text view.
        txtVersion.setText(getVersion());

        btnEntrar.setOnClickListener(this);
        btnRegistrarse.setOnClickListener(this);
        txtRecuperarContraseña.setOnClickListener(this);
        findViewById(R.id.buttonHotelier).setOnClickListener(this);

        // Pre-fills the email saved by the last successful login, so the user usually only types
        // the password.
        checkSavedCredentials();

        txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // In recovery mode the password field is GONE. There, any editor action closes the
                // keyboard rather than moving focus to a hidden field.
                if(actionId == EditorInfo.IME_ACTION_DONE || (txtPassword.getVisibility() == View.GONE)){
                    txtEmail.clearFocus();
                    hideKeyboard(LoginActivity.this, true);

                    return true;
                } else if(actionId == EditorInfo.IME_ACTION_NEXT){
                    txtPassword.requestFocus();
                    return true;
                }

                // Returning false leaves any other editor actions to the default handling.
                return false;
            }
        });
    }

    private void checkSavedCredentials() {
        // The default "" leaves the field empty when no login has been saved yet.
        String email = (String) getValue(SharedPreferencesName.emailUser, "");

        txtEmail.setText(email);
    }

    @Override
    public void onClick(View view) {
        // The buttons change meaning by mode. The mode is detected by comparing their current text
        // with `LOG10` and `LOG13`, which `configViewRecuperar` sets only when its animation ends.
        switch (view.getId()){
            case R.id.button:
                if(btnEntrar.getText().equals(getString(R.string.LOG10))){
                    actionRecoverPassword();
                } else {
                    actionLogIn();
                }
                break;

            case R.id.button2:
                if(btnRegistrarse.getText().equals(getString(R.string.LOG13))){
                    configViewRecuperar(false);
                } else {
                    actionRegistrarse();
                }
                break;

            case R.id.textView5:
                configViewRecuperar(true);
                break;
            // Switches the stored app type to Gestor before opening the manager login. This screen
            // is then finished, so Back from there does not return here.
            case R.id.buttonHotelier:
                changeTypeApp(TypeApp.Gestor);
                goTo(LoginGestorActivity.class, null);
                this.overridePendingTransition(R.anim.push_bottom, R.anim.push_up);
                finish();

                break;
        }
    }

    /**
     * Fades the password field, the info text and the recovery link in or out over 500 ms;
     * `translationY(0)` keeps them in place. Only the recovery link's animation has an end
     * listener. Labels, visibilities and IME action are therefore swapped once, after the fades
     * finish.
     */
    public void configViewRecuperar(boolean activar_recuperar){
        if(activar_recuperar){
            txtPassword.animate()
                    .translationY(0F)
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(null);

            txtInfoRecuperar.animate()
                    .translationY(0F)
                    .alpha(1F)
                    .setDuration(500)
                    .setListener(null);

            txtRecuperarContraseña.animate()
                    .translationY(0F)
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            btnRegistrarse.setText(getString(R.string.LOG13));

                            title.setText(getString(R.string.LOG11));
                            txtInfoRecuperar.setVisibility(View.VISIBLE);
                            txtPassword.setVisibility(View.GONE);
                            txtRecuperarContraseña.setVisibility(View.GONE);
                            btnEntrar.setText(getString(R.string.LOG10));

                            // With DONE the keyboard action closes the keyboard instead of
                            // targeting the hidden password field.
                            txtEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        }
                    });


        } else {
            txtPassword.animate()
                    .translationY(0F)
                    .alpha(1F)
                    .setDuration(500)
                    .setListener(null);

            txtInfoRecuperar.animate()
                    .translationY(0F)
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(null);

            txtRecuperarContraseña.animate()
                    .translationY(0F)
                    .alpha(1F)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            btnRegistrarse.setText(getString(R.string.LOG8));

                            title.setText(getString(R.string.LOG3));
                            txtInfoRecuperar.setVisibility(View.GONE);
                            txtPassword.setVisibility(View.VISIBLE);
                            txtRecuperarContraseña.setVisibility(View.VISIBLE);
                            btnEntrar.setText(getString(R.string.LOG7));
                            // Clears any view `Animation` still attached, so the restored login
                            // views show in their plain state.
                            txtRecuperarContraseña.setAnimation(null);
                            txtPassword.setAnimation(null);
                            txtInfoRecuperar.setAnimation(null);
                            // Restores NEXT so the email field's keyboard action moves focus on to
                            // the password again.
                            txtEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        }
                    });
        }
    }

    private void actionRecoverPassword() {
        String regex = "^[^ ]+@[^ ]+\\.[a-z]{2,6}$";

        if (txtEmail.getText().toString().matches(regex)) {
            if (isInternetConnection()) {
                showCustomLoader();

                Call<ResponseRecovery> call = api.recover_password(new RequestRecover(txtEmail.getText().toString()));

                call.enqueue(new Callback<ResponseRecovery>() {
                    @Override
                    public void onResponse(Call<ResponseRecovery> call, Response<ResponseRecovery> response) {
                        // The loader is dismissed first, so it closes on every response path.
                        dismissCustomLoader();

                        if (response.isSuccessful()) {
                            // Both branches show the server's `mensaje`; only status 1 also calls
                            // `setActionLoginCustomMessage(true)`.
                            if(response.body().status == 1){
                                showCustomMessage(getString(R.string.LOG11), response.body().mensaje);
                                setActionLoginCustomMessage(true);
                            } else {
                                showCustomMessage(getString(R.string.LOG11), response.body().mensaje);
                            }

                        } else {
                            // An HTTP error and a network failure (see `onFailure`) show the same
                            // `LOG14`/`LOG15` message.
                            showCustomMessage(getString(R.string.LOG14), getString(R.string.LOG15));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseRecovery> call, Throwable t) {
                        dismissCustomLoader();
                        showCustomMessage(getString(R.string.LOG14), getString(R.string.LOG15));
                    }
                });
            } else {
                showCustomMessage(getString(R.string.LOG16), getString(R.string.LOG17));
            }
        } else {
            showCustomMessage(getString(R.string.LOG18), getString(R.string.LOG19));
        }
    }

    private void actionRegistrarse() {
        // Opens the registration screen without finishing this one, so Back returns to login.
        goTo(RegistroActivity.class, null);
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void actionLogIn() {
        // Checks run in a fixed order: email present, password present, email format, then
        // connectivity. The first failure shows its own message and stops. Emptiness is tested on
        // trimmed text, but the untrimmed values are sent.
        if (!txtEmail.getText().toString().trim().isEmpty()) {
            if (!txtPassword.getText().toString().trim().isEmpty()) {
                String regex = "^[^ ]+@[^ ]+\\.[a-z]{2,6}$";

                if (txtEmail.getText().toString().matches(regex)) {
                    if (isInternetConnection()) {
                        showCustomLoader();

                        RequestUser user = new RequestUser(txtEmail.getText().toString(), txtPassword.getText().toString());

                        Call<User> call = api.login(user);

                        call.enqueue(new Callback<User>() {
                            @Override
                            public void onResponse(Call<User> call, Response<User> response) {
                                if (response.isSuccessful()) {
                                    // Any exception here, such as from a null body, removes the
                                    // saved token and shows the `LOG20`/`LOG21` error instead of
                                    // opening the menu.
                                    try {
                                        User user = response.body();

                                        // The token saved here is what `sendTokenFCM` reads back
                                        // to build its authorization header.
                                        saveValue(SharedPreferencesName.tokenUser, user.token);
                                        saveValue(SharedPreferencesName.idUser, user.user_id);
                                        saveValue(SharedPreferencesName.emailUser, user.email);

                                        // The push token is registered only if one was stored
                                        // earlier. The call is fire-and-forget, so navigation does
                                        // not wait for it.
                                        if(containsValue(SharedPreferencesName.tokenFCM)){
                                            sendTokenFCM();
                                        }

                                        goTo(MenuActivity.class, null);
                                        // Finishing keeps Back in the menu from returning to the
                                        // login screen.
                                        finish();

                                        dismissCustomLoader();
                                    } catch (Exception e) {
                                        removeValue(SharedPreferencesName.tokenUser);

                                        dismissCustomLoader();
                                        showCustomMessage(getString(R.string.LOG20), getString(R.string.LOG21));
                                    }
                                } else {
                                    dismissCustomLoader();
                                    showCustomMessage(getString(R.string.LOG20), getString(R.string.LOG22));
                                    // On a non-successful HTTP response the password is cleared
                                    // and the email is kept for a retry.
                                    txtPassword.setText("");
                                }
                            }

                            @Override
                            public void onFailure(Call<User> call, Throwable t) {
                                dismissCustomLoader();
                                showCustomMessage(getString(R.string.LOG20), getString(R.string.LOG21));
                            }
                        });
                    } else {
                        showCustomMessage(getString(R.string.LOG16), getString(R.string.LOG17));
                    }
                } else {
                    showCustomMessage(getString(R.string.LOG23), getString(R.string.LOG24));
                }
            } else {
                showCustomMessage(getString(R.string.LOG25), getString(R.string.LOG26));
            }
        } else {
            showCustomMessage(getString(R.string.LOG27), getString(R.string.LOG28));
        }
    }

    private void sendTokenFCM() {
        String tokenFCM = (String) getValue(SharedPreferencesName.tokenFCM, "");

        RequestRegisterToken token = new RequestRegisterToken(tokenFCM);

        // The header value is the literal prefix "Token " followed by the saved user token, read
        // with "" as the default.
        Call<Object> call = api.registerTokenFCM("Token " + getValue(SharedPreferencesName.tokenUser, ""), token);

        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if(response.isSuccessful()){
                    // Outcomes are only logged; no branch here changes the UI.
                    Log.d("TokenFCM",  "OK");
                } else {
                    Log.d("TokenFCM",  "Not send");
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.d("TokenFCM",  "Error send");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // From API 33 (TIRAMISU) notifications need a runtime permission. The request is made on
        // every `onStart`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION_NOTIFICATIONS);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first removes focus from a focused field, then applies the double-press exit. For
        // example, a press at t=10000 toasts and stores 10000. A press at 11500 exits, since
        // 10000+2000 > 11500. A press at 12500 instead toasts again and resets the timer.
        if (txtEmail.isFocused()) {
            txtEmail.clearFocus();
        } else if (txtPassword.isFocused()) {
            txtPassword.clearFocus();
        } else if (backPressedTime + millisPressedToBack > System.currentTimeMillis()) {
            finishAndRemoveTask();
        } else {
            backPressedTime = System.currentTimeMillis();
            showToast(getString(R.string.TST1), Toast.LENGTH_LONG);
        }
    }
}
