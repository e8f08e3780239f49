/*
 * Single-button message dialog that, unlike the logout dialog, is not shown by its constructor:
 * callers set the texts with setMessage, optionally choose a follow-up action, then call show().
 * Tapping the button always dismisses it and then runs at most one action, each of which casts the
 * context to a specific activity.
 */
package com.pelmevex.qr4services.cliente.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelmevex.qr4services.cliente.Activities.User.LoginActivity;
import com.pelmevex.qr4services.cliente.Activities.User.RegistroActivity;
import com.pelmevex.qr4services.cliente.Model.LocaleHelper;
import com.pelmevex.qr4services.cliente.R;

public class CustomMessage extends Dialog {

    private TextView title, message;
    private Button aceptar;
    private Context context;
    /**
     * When true, the button calls configViewRecuperar(false) on the host, which must then be a
     * LoginActivity.
     */
    private boolean actionLogin = false;
    /**
     * Set once by setActionBackFromRegisterToLogin and never cleared; the host must then be a
     * RegistroActivity.
     */
    private boolean registerBack = false;

    public CustomMessage(Context context) {
        super(context);
        LocaleHelper.onAttach(context);
        this.context = context;
        setContentView(R.layout.dialog_message);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setCancelable(false);

        title = findViewById(R.id.textView10);
        message = findViewById(R.id.textView3);
        aceptar = findViewById(R.id.button3);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // actionLogin is checked first, so if both flags are set only the login action
                // runs.
                if (actionLogin) {
                    ((LoginActivity) context).configViewRecuperar(false);
                } else if (registerBack) {
                    ((RegistroActivity) context).goToLogin();
                }
            }
        });


    }

    public void setMessage(String title, String message) {
        this.title.setText(title);
        this.message.setText(message);
    }

    public void setActionLogin(boolean b) {
        actionLogin = b;
    }

    public void setActionBackFromRegisterToLogin() {
        registerBack = true;
    }
}
