/*
 * Runs the double-back exit through one helper on each entry screen in turn. A client session is
 * stored before the client menu launches, and a staff session before the two staff screens, as a
 * real log-in would leave them. The helper reads the toast count first, so its check holds however
 * many toasts earlier launches already showed.
 */
package com.pelmevex.qr4services.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.pelmevex.qr4services.cliente.Activities.Gestor.LoginGestorActivity;
import com.pelmevex.qr4services.cliente.Activities.Gestor.MenuGestorActivity;
import com.pelmevex.qr4services.cliente.Activities.User.LoginActivity;
import com.pelmevex.qr4services.cliente.Activities.User.MenuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 14: on both log-in screens and both menus, a first back warns and a second closes the task. */
public class BackTwiceTest extends AppTest {

    @Test
    public void secondBackWithinTwoSecondsClosesTheTask() throws Exception {
        backTwice(launch(LoginActivity.class));
        logIn(false);
        backTwice(launch(MenuActivity.class));
        logIn(true);
        backTwice(launch(LoginGestorActivity.class));
        backTwice(launch(MenuGestorActivity.class));
    }

    /**
     * The first back must leave the activity running and add exactly one toast, whose custom view
     * shows TST1. The second back, sent at once inside the two-second window, must finish it.
     */
    private static void backTwice(Activity activity) {
        int shown = ShadowToast.shownToastCount();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.textView58);
        assertEquals(activity.getString(R.string.TST1), text.getText().toString());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
