/*
 * Shows a launch screen for two seconds, then opens one of four screens based on two stored
 * settings: whether the app is in manager mode and whether a user token is saved. The manager
 * label is shown at once, and the splash finishes itself after routing.
 */
package com.pelmevex.qr4services.cliente.Activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.pelmevex.qr4services.cliente.Activities.Gestor.LoginGestorActivity;
import com.pelmevex.qr4services.cliente.Activities.Gestor.MenuGestorActivity;
import com.pelmevex.qr4services.cliente.Activities.User.LoginActivity;
import com.pelmevex.qr4services.cliente.Activities.User.MenuActivity;
import com.pelmevex.qr4services.cliente.BaseActivity;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.R;

public class SplashActivity extends BaseActivity {
    private TextView titleGestor;
    /**
     * Wait before routing, in milliseconds; 2000 is two seconds.
     */
    final int DELAY = 2000;

    @Override
    public int layout_activity() {
        return R.layout.act_splash;
    }

    @Override
    public void widgets() {
        titleGestor = findViewById(R.id.textView13);
    }

    @Override
    public void extraData() {

    }

    @Override
    public void continueCreate(Bundle savedInstanceState) {
        if (isGestor()) {
            titleGestor.setVisibility(View.VISIBLE);
        }

        // The Handler is bound to the thread running continueCreate, which is the main thread
        // here, so the navigation below runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the key's presence is checked, not its value, so a saved token of any
                // content skips the login screen.
                if (containsValue(SharedPreferencesName.tokenUser)) {
                    if (isGestor()) {
                        goTo(MenuGestorActivity.class, null);
                    } else {
                        goTo(MenuActivity.class, null);
                    }
                } else {
                    if (isGestor()) {
                        goTo(LoginGestorActivity.class, null);
                    } else {
                        goTo(LoginActivity.class, null);
                    }
                }

                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        }, DELAY);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on the splash screen
    }

}
