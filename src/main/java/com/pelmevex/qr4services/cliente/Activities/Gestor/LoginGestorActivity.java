/*
 * Drives the staff login screen: it prefills the last saved email, validates the typed credentials
 * and posts them through apiGestor.login. On success the returned token, user id and email are
 * saved to preferences. If an FCM token is stored, it is registered with the server using the new
 * user token, and the user is sent to MenuGestorActivity. A second button switches the app type to
 * User and opens LoginActivity instead. Back presses first clear focus from the fields; otherwise
 * the app exits only on a double press within two seconds.
 */
package com.pelmevex.qr4services.cliente.Activities.Gestor;

import android.Manifest;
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

import com.pelmevex.qr4services.cliente.Activities.User.LoginActivity;
import com.pelmevex.qr4services.cliente.BaseActivity;
import com.pelmevex.qr4services.cliente.Model.Request.RequestRegisterToken;
import com.pelmevex.qr4services.cliente.Model.Request.RequestUser;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.Model.TypeApp;
import com.pelmevex.qr4services.cliente.Model.User;
import com.pelmevex.qr4services.cliente.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginGestorActivity extends BaseActivity {
    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnEntrar;
    private TextView txtVersion;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first such
     * press always shows the toast.
     */
    private long backPressedTime;
    /**
     * Window for the double press: a press at 10000 ms followed by one at 11500 ms exits, since
     * 10000 + 2000 > 11500, while one at 12500 ms only shows the toast again.
     */
    private final long millisPressedToBack = 2000;
    /**
     * Request code sent with the notification permission request in onStart.
     */
    private final int REQUEST_PERMISSION_NOTIFICATIONS = 5;
    private Button btnUserLogin;

    @Override
    public int layout_activity() {
        return R.layout.act_login_gestor;
    }

    @Override
    public void extraData() {

    }

    @Override
    public void widgets() {
        this.txtEmail = findViewById(R.id.editText2);
        this.txtPassword = findViewById(R.id.editText3);
        this.btnEntrar = findViewById(R.id.button);
        this.txtVersion = findViewById(R.id.textView);
        this.btnUserLogin = findViewById(R.id.buttonHotelier);
    }

    @Override
    public void continueCreate(Bundle savedInstanceState) {
        this.txtVersion.setText(getVersion());

        //  Check si tenemos credenciales guardadas para rellenar campos
        checkSavedCredentials();

        //  Listener edit text para emuular acción pulsar boton
        txtEmail.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // DONE, or any action while the password field is hidden, ends input by dropping
                // focus and closing the keyboard. NEXT moves focus to the password, and returning
                // false leaves every other action to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || txtPassword.getVisibility() == View.GONE) {
                    txtEmail.clearFocus();
                    BaseActivity.hideKeyboard(LoginGestorActivity.this, true);
                    return true;
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    txtPassword.requestFocus();
                    return true;
                }
                return false;
            }
        });

        this.btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionLogIn();
            }
        });

        this.btnUserLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The app type is switched before the user login opens, and this screen is
                // finished so it is not left on the back stack.
                changeTypeApp(TypeApp.User);
                goTo(LoginActivity.class, null);
                overridePendingTransition(R.anim.push_in,R.anim.push_leave);
                finish();
            }
        });
    }

    private void checkSavedCredentials() {
        // Only the email is prefilled, from the value saved on the last successful login; with
        // nothing saved the field gets an empty string.
        this.txtEmail.setText((String) getValue(SharedPreferencesName.emailUser, ""));
    }

    private void actionLogIn() {
        // Checks run in a fixed order, each with its own message pair: email not blank, password
        // not blank, email format, then connectivity. The loader and the request happen only when
        // all of them pass.
        if (!this.txtEmail.getText().toString().trim().isEmpty()) {
            if (!this.txtPassword.getText().toString().trim().isEmpty()) {
                if (this.txtEmail.getText().toString().matches("^[^ ]+@[^ ]+\\.[a-z]{2,6}$")) {
                    if (isInternetConnection()) {
                        this.showCustomLoader();
                        RequestUser request = new RequestUser(this.txtEmail.getText().toString(), this.txtPassword.getText().toString());
                        this.apiGestor.login(request).enqueue(new Callback<User>() {
                            @Override
                            public void onResponse(Call<User> call, Response<User> response) {
                                if (response.isSuccessful()) {
                                    try {
                                        User user = response.body();
                                        // The token must be saved before sendTokenFCM runs,
                                        // because that method reads tokenUser from preferences to
                                        // build its header.
                                        saveValue(SharedPreferencesName.tokenUser, user.token);
                                        saveValue(SharedPreferencesName.idUser, user.user_id);
                                        saveValue(SharedPreferencesName.emailUser, user.email);
                                        // Check & enviamos token FCM
                                        if (containsValue(SharedPreferencesName.tokenFCM))
                                            sendTokenFCM();
                                        goTo(MenuGestorActivity.class, null);
                                        finish();
                                        dismissCustomLoader();
                                    } catch (Exception e) {
                                        // If reading the body or saving throws, the token just
                                        // written is removed so a failed login leaves no stored
                                        // token behind.
                                        removeValue(SharedPreferencesName.tokenUser);
                                        dismissCustomLoader();
                                        showCustomMessage(getString(R.string.LOG20), getString(R.string.LOG21));
                                    }
                                } else {
                                    dismissCustomLoader();
                                    showCustomMessage(getString(R.string.LOG20), getString(R.string.LOG22));
                                    // A rejected login clears only the password and keeps the
                                    // typed email.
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
                        this.showCustomMessage(getString(R.string.LOG16), getString(R.string.LOG17));
                    }
                } else {
                    this.showCustomMessage(getString(R.string.LOG23), getString(R.string.LOG24));
                }
            } else {
                this.showCustomMessage(getString(R.string.LOG25), getString(R.string.LOG26));
            }
        } else {
            this.showCustomMessage(getString(R.string.LOG27), getString(R.string.LOG28));
        }
    }

    private void sendTokenFCM() {
        RequestRegisterToken requestRegisterToken = new RequestRegisterToken((String) getValue(SharedPreferencesName.tokenFCM, ""));
        // The outcome of the registration is only logged, never shown to the user or retried.
        apiGestor.registerTokenFCM("Token " + getValue(SharedPreferencesName.tokenUser, ""), requestRegisterToken).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()) {
                    Log.d("TokenFCM", "OK");
                } else {
                    Log.d("TokenFCM", "Not send");
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.d("TokenFCM", "Error send");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On Android 13 (TIRAMISU) and later, the notification permission is requested every time
        // the activity starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]
                    {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION_NOTIFICATIONS);
        }
    }

   @Override
   public void onBackPressed() {
       // Back first only clears focus from whichever field has it. The double-press exit applies
       // only when neither field is focused, and finishAndRemoveTask also drops the task from the
       // recent tasks list.
       if (txtEmail.isFocused()) {
           txtEmail.clearFocus();
       } else if (txtPassword.isFocused()) {
           txtPassword.clearFocus();
       } else {
           if (backPressedTime + millisPressedToBack > System.currentTimeMillis()) {
               finishAndRemoveTask();
           } else {
               backPressedTime = System.currentTimeMillis();
               showToast(getString(R.string.TST1), Toast.LENGTH_LONG);
           }
       }
   }

}
