/*
 * Confirmation dialog for ending the session, built and shown by its own constructor. The yes
 * button dismisses it and hands logout to the hosting activity, which must be MenuGestorActivity
 * when isHotelier is true and MenuActivity otherwise, or the cast fails with ClassCastException. A
 * null isHotelier throws on unboxing once yes is tapped. The no button only dismisses.
 */
package com.pelmevex.qr4services.cliente.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.pelmevex.qr4services.cliente.Activities.Gestor.MenuGestorActivity;
import com.pelmevex.qr4services.cliente.Activities.User.MenuActivity;
import com.pelmevex.qr4services.cliente.Model.LocaleHelper;
import com.pelmevex.qr4services.cliente.R;

public class CerrarSesion extends Dialog {

    private Button si,no;
    private Context context;

    public CerrarSesion(final Context context,final Boolean isHotelier) {
        super(context);
        LocaleHelper.onAttach(context);
        this.context = context;
        setContentView(R.layout.dialog_close_session);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so back presses and outside taps do nothing; the two buttons are the
        // only way out.
        this.setCancelable(false);

        no = findViewById(R.id.button3);
        si = findViewById(R.id.button6);
        si.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before closeSesion runs, so the dialog is already gone when the
                // activity acts.
                dismiss();
                if (isHotelier) {
                    ((MenuGestorActivity) context).closeSesion();
                } else {
                    ((MenuActivity) context).closeSesion();
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        show();
    }
}
