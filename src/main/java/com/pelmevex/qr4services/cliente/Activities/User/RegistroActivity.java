/*
 * Runs the sign-up screen. It checks each form field as the user types, shows or hides error
 * panels and the repeat-email and repeat-password fields, and enables the register button only
 * when every required field passes and the policy box is ticked. Tapping the button sends a
 * RequestRegister through api. On success it stores the user's token, id and email, sends any
 * stored FCM token, and returns to login. widgets() must have bound the views before
 * continueCreate runs, because every listener set there uses those fields.
 */
package com.pelmevex.qr4services.cliente.Activities.User;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmevex.qr4services.cliente.BaseActivity;
import com.pelmevex.qr4services.cliente.Model.Request.RequestRegister;
import com.pelmevex.qr4services.cliente.Model.Request.RequestRegisterToken;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseRegister;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.Model.User;
import com.pelmevex.qr4services.cliente.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One TextWatcher instance serves all seven EditTexts, so afterTextChanged must work out which
 * field changed before validating it.
 */
public class RegistroActivity extends BaseActivity implements TextWatcher {
    private Button btnRegistrarse;
    private TextView btnVolver;
    private EditText name;
    private EditText surnames;
    private EditText email;
    private EditText repeatEmail;
    private EditText password;
    private EditText repeatPassword;
    private EditText dni;
    private CheckBox politicas;
    /**
     * The visibility of these error panels is the validation state itself: checkFields reads it
     * back instead of re-running the field rules.
     */
    private RelativeLayout errorName;
    private RelativeLayout errorSurname;
    private RelativeLayout errorEmail;
    private RelativeLayout errorRepeatEmail;
    private RelativeLayout errorPassword;
    private RelativeLayout errorRepeatPassword;
    private RelativeLayout errorDNI;
    private TextView txtErrorName;
    private TextView txtErrorSurname;
    private TextView txtErrorEmail;
    private TextView txtErrorRepeatEmail;
    private TextView txtErrorPassword;
    private TextView txtErrorRepeatPassword;
    /**
     * These wrappers stay GONE until the main email or password is valid, and checkFields treats a
     * hidden repeat field as a failure.
     */
    private LinearLayout viewRepeatPassword;
    private LinearLayout viewRepeatEmail;
    private TextView txtPoliticas;
    private TextView txtUpv;
    private TextView txtErrorDNI;


    @Override
    public int layout_activity() {
        return R.layout.act_registro;
    }

    @Override
    public void widgets() {
        // The layout IDs are generic, so the field each view fills is known only from the variable
        // it is stored in here.
        btnRegistrarse = findViewById(R.id.btnRegistrarse);
        btnVolver = findViewById(R.id.button2);
        name = findViewById(R.id.editText);
        surnames = findViewById(R.id.editText4);
        email = findViewById(R.id.editText8);
        password = findViewById(R.id.editText9);
        repeatPassword = findViewById(R.id.editText10);
        dni = findViewById(R.id.dniEditText);
        repeatEmail = findViewById(R.id.editTextRepeEmail);
        politicas = findViewById(R.id.checkBox1);
        errorName = findViewById(R.id.rel_error_name);
        errorSurname = findViewById(R.id.rel_error_surname);
        errorEmail = findViewById(R.id.rel_error_email);
        errorPassword = findViewById(R.id.rel_error_password);
        errorRepeatPassword = findViewById(R.id.rel_error_repeat_password);
        errorDNI = findViewById(R.id.rel_error_dni);
        errorRepeatEmail = findViewById(R.id.rel_error_email_rep);
        txtErrorName = findViewById(R.id.textView44);
        txtErrorSurname = findViewById(R.id.textView47);
        txtErrorEmail = findViewById(R.id.textView62);
        txtErrorPassword = findViewById(R.id.textView61);
        txtErrorRepeatPassword = findViewById(R.id.textView60);
        txtErrorDNI = findViewById(R.id.textErrorDNI);
        txtErrorRepeatEmail = findViewById(R.id.textViewErrorRep);
        viewRepeatPassword = findViewById(R.id.view_repeat_password);
        viewRepeatEmail = findViewById(R.id.viewRepeatEmail);
        txtPoliticas = findViewById(R.id.textView57);
        txtUpv = findViewById(R.id.reg_enlace_upv);
    }

    @Override
    public void continueCreate(Bundle savedInstanceState) {
        // The initial hidden and disabled state is set before the watchers are attached, so the
        // first edit starts from a known state.
        configView();
        name.addTextChangedListener(this);
        surnames.addTextChangedListener(this);
        email.addTextChangedListener(this);
        repeatEmail.addTextChangedListener(this);
        password.addTextChangedListener(this);
        repeatPassword.addTextChangedListener(this);
        dni.addTextChangedListener(this);
        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Handles the keyboard's Next action on the password field. When the repeat field is
        // hidden (password under 6 characters), focus would have nowhere visible to go, so the
        // keyboard is closed instead.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                if(actionID == EditorInfo.IME_ACTION_NEXT){
                    //Pulsa enter en password
                    if (viewRepeatPassword.getVisibility() == View.GONE){
                        //No se muestra el campo
                        password.clearFocus();
                        hideKeyboard(RegistroActivity.this,true);
                    }else {
                        repeatPassword.requestFocus();
                    }

                    // Returning true consumes the action so the system does not also move focus on
                    // its own; any other action returns false and keeps the default behaviour.
                    return true;
                }
                return false;
            }
        });
        // Toggling the box changes no text and so fires no watcher, which means the button state
        // has to be recomputed here.
        politicas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkFields();
            }
        });
        btnRegistrarse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection no request is built and only a message is shown.
                if(isInternetConnection()){
                    //Realizar solicitud de registro
                    RequestRegister bodyReq;
                    String documentoID;

                    // Both branches build the same request. A DNI that is blank or only whitespace
                    // is sent as "", while any other DNI is sent untrimmed. Only the email is
                    // trimmed; names and password go as typed, and the last two flags are always
                    // false.
                    if (dni.getText().toString().trim().isEmpty()){
                        documentoID = "";
                        bodyReq = new RequestRegister(name.getText().toString(),surnames.getText().toString(),
                                documentoID, email.getText().toString().trim(),password.getText().toString(), politicas.isChecked(),false,false);
                    }else {
                        documentoID = dni.getText().toString();
                        bodyReq = new RequestRegister(name.getText().toString(),surnames.getText().toString(),
                                documentoID, email.getText().toString().trim(),password.getText().toString(), politicas.isChecked(),false,false);

                    }
                    // The loader is shown before the asynchronous call, and both callbacks dismiss
                    // it as their first step.
                    showCustomLoader();
                    api.register(bodyReq).enqueue(new Callback<ResponseRegister>() {
                        @Override
                        public void onResponse(Call<ResponseRegister> call, Response<ResponseRegister> response) {
                            dismissCustomLoader();
                            if (response.isSuccessful()){
                                // A successful HTTP reply can still be a rejection: a status of 1
                                // means the account was created, and any other value shows the
                                // server's mensaje under the error title.
                                if (response.body().status == 1){
                                    //Registro correcto
                                    User usuario = response.body().results;
                                    // The user token must be saved before sendTokenFCM runs,
                                    // because that method reads it back from preferences to build
                                    // its authorization header.
                                    saveValue(SharedPreferencesName.tokenUser,usuario.token);
                                    saveValue(SharedPreferencesName.idUser,usuario.user_id);
                                    saveValue(SharedPreferencesName.emailUser,usuario.email);
                                    if (containsValue(SharedPreferencesName.tokenFCM)){
                                        //Si existe token fcm, lo enviamos
                                        sendTokenFCM();
                                    }
                                    showCustomMessage(getString(R.string.REG18), response.body().mensaje);
                                    // The success dialog is requested before leaving this screen
                                    // for the login flow.
                                    backToLoginMessageFromRegister();
                                }else {
                                    //Registro rechazado por el servidor
                                    showCustomMessage(getString(R.string.REG19), response.body().mensaje);

                                }
                            }else {
                                //Error desde el servidor
                                showCustomMessage(getString(R.string.REG19), getString(R.string.REG20));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseRegister> call, Throwable t) {
                            // Network or parsing failures end here and show a connection-error
                            // text, not the server's message.
                            dismissCustomLoader();
                            //Error de conexion
                            showCustomMessage(getString(R.string.REG19), getString(R.string.REG21));
                        }
                    });
                }else{
                    //Mostrar error
                    dismissCustomLoader();
                    showCustomMessage(getString(R.string.REG22), getString(R.string.REG23));
                }
            }
        });
    }

    /**
     * Sends the stored FCM token with the header "Token <user token>". Both values are read from
     * preferences, with "" when missing. The outcome is only logged; there is no retry and nothing
     * is shown to the user.
     */
    private void sendTokenFCM(){
        RequestRegisterToken bodyReq = new RequestRegisterToken((String) getValue(SharedPreferencesName.tokenFCM,""));
        api.registerTokenFCM("Token " + getValue(SharedPreferencesName.tokenUser, ""), bodyReq).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.isSuccessful()){
                    Log.d("TokenFCM", "OK");
                }else {
                    Log.d("TokenFCM", "Not send");
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.d("TokenFCM", "Error send");
            }
        });
    }

    /**
     * Every error panel and both repeat fields start hidden, and the button starts disabled at
     * half opacity, matching what checkFields produces for an empty form.
     */
    private void configView() {
        errorName.setVisibility(View.GONE);
        errorSurname.setVisibility(View.GONE);
        errorEmail.setVisibility(View.GONE);
        errorRepeatEmail.setVisibility(View.GONE);
        errorPassword.setVisibility(View.GONE);
        errorRepeatPassword.setVisibility(View.GONE);
        errorDNI.setVisibility(View.GONE);
        viewRepeatPassword.setVisibility(View.GONE);
        viewRepeatEmail.setVisibility(View.GONE);

        btnRegistrarse.setEnabled(false);
        btnRegistrarse.setAlpha(0.5f);

        //Habilitamos enlaces
        txtPoliticas.setClickable(true);
        // LinkMovementMethod makes the links inside the text views respond to taps; clickable
        // alone would not open them.
        txtPoliticas.setMovementMethod(LinkMovementMethod.getInstance());

        txtUpv.setClickable(true);
        txtUpv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // Finishing before overriding the transition applies the fade to this activity's exit.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /*
    Ir al activity de menu
     */
    public void goToLogin(){
        // Despite its name, this opens MenuActivity through goToStart, with no extra data.
        goToStart(MenuActivity.class,null);
    }

    /**
     * Only afterTextChanged is used; these two callbacks exist only because TextWatcher requires
     * them.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String texto = editable.toString();

        // The Editable passed to the watcher is the field's own text buffer, so comparing
        // references tells which EditText changed.
        if (editable == name.getText()){
            // Accepts one or more words of at least two letters, hyphens or apostrophes from this
            // set, separated by single whitespace. "Ana María" and "Muñoz-Peña" pass; "A",
            // "Ana  Luz" (two spaces) or a trailing space fail, as does any letter outside the set.
            if(texto.matches("^[A-Za-zÁÉÍÓÚáéíóúÑñÜü'-]{2,}(\\s[A-Za-zÁÉÍÓÚáéíóúÑñÜü'-]{2,})*$")){
                errorName.setVisibility(View.GONE);
            }else {
                errorName.setVisibility(View.VISIBLE);
            }
        }else if (editable == surnames.getText()){
            // Surnames follow the same rule as the name field above.
            if(texto.matches("^[A-Za-zÁÉÍÓÚáéíóúÑñÜü'-]{2,}(\\s[A-Za-zÁÉÍÓÚáéíóúÑñÜü'-]{2,})*$")){
                errorSurname.setVisibility(View.GONE);
            }else {
                errorSurname.setVisibility(View.VISIBLE);
            }
        }else if (editable == dni.getText()){
            //El documento no se valida
        }else if (editable == email.getText()){
            if(texto.matches("^[^ ]+@[^ ]+\\.[a-z]{2,6}$")){
                errorEmail.setVisibility(View.GONE);
                //Se muestra campo repite email
                viewRepeatEmail.setVisibility(View.VISIBLE);
                // When the email changes, an already-typed repeat has to be compared again. An
                // empty repeat shows no error, so the panel does not appear before the user gets
                // to that field.
                if (repeatEmail.getText().toString().isEmpty()){
                    //Campo vacio
                    errorRepeatEmail.setVisibility(View.GONE);
                }else {
                    if (repeatEmail.getText().toString().equals(texto)){
                        //Correcto
                        errorRepeatEmail.setVisibility(View.GONE);
                    }else {
                        //Error igualdad
                        errorRepeatEmail.setVisibility(View.VISIBLE);
                    }
                }
            }else {
                // The repeat text is kept when its field is hidden. checkFields still fails the
                // form through the GONE check until the email is valid again.
                errorEmail.setVisibility(View.VISIBLE);
                //Se oculta campo repite email
                viewRepeatEmail.setVisibility(View.GONE);
            }
        }else if (editable == repeatEmail.getText()){
            if (texto.equals(email.getText().toString())){
                errorRepeatEmail.setVisibility(View.GONE);
            }else {
                errorRepeatEmail.setVisibility(View.VISIBLE);
            }
        }else if (editable == password.getText()){
            // Length is the only password rule: "abc12" (5 characters) shows the error and hides
            // the repeat field, while "abc123" reveals it.
            if (texto.length() >= 6){
                //Mostramos el campo repetir password
                viewRepeatPassword.setVisibility(View.VISIBLE);
                errorPassword.setVisibility(View.GONE);
                //Comprobamos repetir, si no esta vacio
                if (repeatPassword.getText().toString().isEmpty()){
                    //Está vacio
                    errorRepeatPassword.setVisibility(View.GONE);
                }else {
                    if (repeatPassword.getText().toString().equals(texto)){
                        //Esta bien, quitamos mensaje
                        errorRepeatPassword.setVisibility(View.GONE);
                    }else {
                        // A repeat that was typed earlier and no longer matches the changed
                        // password is flagged right away.
                        errorRepeatPassword.setVisibility(View.VISIBLE);
                    }
                }
            }else {
                //Quitamos el campo repetir password
                viewRepeatPassword.setVisibility(View.GONE);
                errorPassword.setVisibility(View.VISIBLE);
            }
        }else if (editable == repeatPassword.getText()){
            // An exact, untrimmed match against the current password.
            if (texto.equals(password.getText().toString())){
                errorRepeatPassword.setVisibility(View.GONE);
            }else {
                errorRepeatPassword.setVisibility(View.VISIBLE);
            }
        }
        // Runs after every edit, whatever the field, so the button always reflects the latest
        // panel states.
        checkFields();
    }

    /**
     * Starts from true, and each failed rule forces false. Name, surnames, email, repeat email,
     * password and repeat password must all be non-empty with their error panels hidden. Both
     * repeat fields must also be visible and equal to their original after trimming, and the
     * policy box must be checked.
     */
    private void checkFields() {
        boolean estado = true;
        // This first block may set true again, which only works because it runs before any other
        // rule can clear the flag.
        if (!name.getText().toString().isEmpty()){
            if (errorName.getVisibility() != View.VISIBLE){
                estado = true;
            }else {
                estado = false;
            }
        }else {
            estado = false;
        }
        if (!surnames.getText().toString().isEmpty()){
            if (errorSurname.getVisibility() == View.VISIBLE){
                estado = false;
            }
        }else {
            estado = false;
        }
        // The email is trimmed here, so a field holding only spaces counts as empty and disables
        // the button.
        if (!email.getText().toString().trim().isEmpty()){
            if (errorEmail.getVisibility() == View.VISIBLE){
                estado = false;
            }
        }else {
            estado = false;
        }
        if (!repeatEmail.getText().toString().trim().isEmpty()){
            if (errorRepeatEmail.getVisibility() == View.VISIBLE){
                estado = false;
            }else {
                if (viewRepeatEmail.getVisibility() == View.GONE){
                    estado = false;
                }else {
                    if (!repeatEmail.getText().toString().trim().equals(email.getText().toString().trim())){
                        estado = false;
                    }
                }
            }
        }else {
            estado = false;
        }
        // A password that is not empty but shorter than 6 characters fails through its visible
        // error panel.
        if (!password.getText().toString().isEmpty()){
            if (errorPassword.getVisibility() == View.VISIBLE){
                estado = false;
            }
        }else {
            estado = false;
        }
        if (!repeatPassword.getText().toString().isEmpty()){
            if (errorRepeatPassword.getVisibility() == View.VISIBLE){
                estado = false;
            }else {
                if (viewRepeatPassword.getVisibility() == View.GONE){
                    estado = false;
                }else {
                    // The passwords are compared after trimming here, while the request sends the
                    // password untrimmed.
                    if (!repeatPassword.getText().toString().trim().equals(password.getText().toString().trim())){
                        estado = false;
                    }
                }
            }
        }else {
            estado = false;
        }

        // Ticking the policy box is required even when every text field is valid.
        if (!politicas.isChecked()){
            estado = false;
        }

        //Se activa o desactiva el boton de registrar segun estado
        if (estado){
            //Activar boton
            btnRegistrarse.setEnabled(true);
            // Full opacity marks the enabled button, and the 0.5 alpha below restores the same
            // disabled look that configView sets.
            btnRegistrarse.setAlpha(1);
        }else{
            //Desactivar boton
            btnRegistrarse.setEnabled(false);
            btnRegistrarse.setAlpha(0.5f);
        }
    }

    /**
     * This screen reads no extra data, so the hook is left empty.
     */
    @Override
    public void extraData() {

    }

}
