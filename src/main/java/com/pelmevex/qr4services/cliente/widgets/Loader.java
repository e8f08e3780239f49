/*
 * Shows the loader layout in a centered dialog with a transparent background. The back key and
 * outside touches can't close it, so whoever shows it must also dismiss it.
 */
package com.pelmevex.qr4services.cliente.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;

import com.pelmevex.qr4services.cliente.Model.LocaleHelper;
import com.pelmevex.qr4services.cliente.R;

public class Loader extends Dialog {

    private Context context;

    public Loader(Context context) {
        super(context);
        LocaleHelper.onAttach(context);
        this.context = context;
        setContentView(R.layout.dialog_loader);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }
}
