/*
 * Drives the client log-in screen against the backend through its email and password fields and
 * its two buttons. Each test starts from login(), which launches the activity and discards the
 * intent it starts on launch, so later intent checks see only what the test triggers. Checks that
 * fail before any request are asserted at once. Those that go to the server are awaited with
 * waitFor or awaitMessage. After each switch into or out of recovery mode, idle(600) advances the
 * main looper so the switch has finished before labels and visibility are read.
 */
package com.pelmevex.qr4services.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelmevex.qr4services.cliente.Activities.Gestor.LoginGestorActivity;
import com.pelmevex.qr4services.cliente.Activities.User.LoginActivity;
import com.pelmevex.qr4services.cliente.Activities.User.MenuActivity;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 2, 3, 5 and the focus rule of job 14: client log-in, password recovery, switch to staff. */
public class LoginActivityTest extends AppTest {

    @Test
    public void logInStoresSessionAndOpensMenu() {
        // A stored email is put into the email field when the screen opens, so only the password
        // needs typing.
        preferences.put(SharedPreferencesName.emailUser, CLIENT);
        LoginActivity login = login();
        assertEquals(CLIENT, text(login, R.id.editText2));
        assertEquals("v1.0", text(login, R.id.textView));

        type(login, R.id.editText3, "cliente123");
        login.findViewById(R.id.button).performClick();
        // The log-in request is asynchronous. On success the session is stored and the screen
        // finishes, so waiting for isFinishing covers the whole round trip.
        waitFor(login::isFinishing);

        assertEquals(CLIENT, preferences.getSharedPreference(SharedPreferencesName.emailUser, ""));
        // The backend hands out 40-character tokens, so this length shows the full token was
        // stored and not the empty default.
        assertEquals(40, ((String) preferences.getSharedPreference(SharedPreferencesName.tokenUser, "")).length());
        assertTrue(preferences.contains(SharedPreferencesName.idUser));
        next(login, MenuActivity.class);
    }

    @Test
    public void checksRunInOrderBeforeAnyRequest() {
        LoginActivity login = login();
        // The active network is removed before the loop. Each case changes one field from the one
        // before and so gets one check further. Only the fourth, with a well-formed email and a
        // password, reaches the network check, so no case can send a request.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String[][] cases = {{"", ""}, {"cliente@example", ""}, {"cliente@example", "x"}, {CLIENT, "x"}};
        int[][] messages = {{R.string.LOG27, R.string.LOG28}, {R.string.LOG25, R.string.LOG26},
                {R.string.LOG23, R.string.LOG24}, {R.string.LOG16, R.string.LOG17}};
        for (int i = 0; i < cases.length; i++) {
            type(login, R.id.editText2, cases[i][0]);
            type(login, R.id.editText3, cases[i][1]);
            login.findViewById(R.id.button).performClick();
            assertMessage(login.getString(messages[i][0]), login.getString(messages[i][1]));
            // Dismissing each message with button3 closes it, so the next case's dialog is the
            // latest one read.
            ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
        }
        assertFalse(preferences.contains(SharedPreferencesName.tokenUser));
    }

    @Test
    public void refusedLogInClearsPasswordAndKeepsEmail() {
        LoginActivity login = login();
        type(login, R.id.editText2, CLIENT);
        type(login, R.id.editText3, "wrong1");
        login.findViewById(R.id.button).performClick();

        awaitMessage(login.getString(R.string.LOG20), login.getString(R.string.LOG22));
        // A refusal empties only the password field and leaves the screen open with no session
        // stored.
        assertEquals("", text(login, R.id.editText3));
        assertEquals(CLIENT, text(login, R.id.editText2));
        assertFalse(preferences.contains(SharedPreferencesName.tokenUser));
        assertFalse(login.isFinishing());
    }

    @Test
    public void logInRegistersStoredFcmToken() {
        // A push token stored before log-in must be sent to the backend for this account once
        // log-in succeeds. The wait polls the backend until it holds that token.
        preferences.put(SharedPreferencesName.tokenFCM, "fcm-device-1");
        LoginActivity login = login();
        type(login, R.id.editText2, CLIENT);
        type(login, R.id.editText3, "cliente123");
        login.findViewById(R.id.button).performClick();

        waitFor(() -> "fcm-device-1".equals(backend.deviceToken(CLIENT)));
    }

    @Test
    public void recoverySendsEmailAndOkReturnsToLogIn() {
        LoginActivity login = login();
        // textView5 switches the screen into recovery mode: both buttons and the heading are
        // relabelled and the password field is hidden.
        login.findViewById(R.id.textView5).performClick();
        idle(600);
        assertEquals(login.getString(R.string.LOG10), text(login, R.id.button));
        assertEquals(login.getString(R.string.LOG13), text(login, R.id.button2));
        assertEquals(login.getString(R.string.LOG11), text(login, R.id.textView2));
        assertEquals(View.GONE, login.findViewById(R.id.editText3).getVisibility());

        type(login, R.id.editText2, CLIENT);
        login.findViewById(R.id.button).performClick();
        // The message text comes from the server. Its OK button returns the screen to log-in mode,
        // which relabels the buttons and shows the password field again.
        awaitMessage(login.getString(R.string.LOG11), "Te hemos enviado un email para recuperar tu contraseña")
                .findViewById(R.id.button3).performClick();
        idle(600);
        assertEquals(login.getString(R.string.LOG7), text(login, R.id.button));
        assertEquals(login.getString(R.string.LOG8), text(login, R.id.button2));
        assertEquals(View.VISIBLE, login.findViewById(R.id.editText3).getVisibility());
    }

    @Test
    public void recoveryRefusalsStayInRecoveryUntilButton2() {
        LoginActivity login = login();
        login.findViewById(R.id.textView5).performClick();
        idle(600);

        type(login, R.id.editText2, "nadie@example");
        // "nadie@example" is refused before any request, so its message is checked at once without
        // waiting.
        login.findViewById(R.id.button).performClick();
        assertMessage(login.getString(R.string.LOG18), login.getString(R.string.LOG19));
        ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();

        type(login, R.id.editText2, "nadie@example.com");
        login.findViewById(R.id.button).performClick();
        // An unknown address gets the server's refusal, but unlike a successful send, the screen
        // stays in recovery mode after OK.
        awaitMessage(login.getString(R.string.LOG11), "No hay ninguna cuenta con ese email")
                .findViewById(R.id.button3).performClick();
        idle(600);
        assertEquals(login.getString(R.string.LOG10), text(login, R.id.button));

        // Only button2 leaves recovery mode, and it does so in place without starting another
        // activity.
        login.findViewById(R.id.button2).performClick();
        idle(600);
        assertEquals(login.getString(R.string.LOG7), text(login, R.id.button));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void buttonHotelierSwitchesBetweenClientAndStaffLogIn() {
        LoginActivity login = login();
        // buttonHotelier stores "gestor" as the app user kind and replaces this screen with the
        // staff log-in. The staff screen's own button stores "user" and replaces itself with the
        // client log-in.
        login.findViewById(R.id.buttonHotelier).performClick();
        assertEquals("gestor", preferences.getSharedPreference(SharedPreferencesName.appUser, "user"));
        assertTrue(login.isFinishing());

        LoginGestorActivity staff = next(login, LoginGestorActivity.class);
        // Discards the intent the staff screen started on launch, as login() does for the client
        // screen, so next() reads the one the button starts.
        shadowOf(staff).getNextStartedActivity();
        staff.findViewById(R.id.buttonHotelier).performClick();
        assertEquals("user", preferences.getSharedPreference(SharedPreferencesName.appUser, ""));
        assertTrue(staff.isFinishing());
        next(staff, LoginActivity.class);
    }

    @Test
    public void focusedFieldLosesFocusOnFirstBackAndWindowExpires() throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        LoginActivity login = login();
        View password = login.findViewById(R.id.editText3);
        assertTrue(password.requestFocus());

        // With a field focused, the first back only clears the focus. It shows no toast and opens
        // no exit window.
        login.onBackPressed();
        assertFalse(password.isFocused());
        assertEquals(0, ShadowToast.shownToastCount());

        login.onBackPressed();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textView58);
        assertEquals(login.getString(R.string.TST1), toast.getText().toString());
        // The sleep lets more than two seconds of wall-clock time pass, so the exit window has
        // expired. The next back warns again instead of finishing.
        Thread.sleep(2100);
        login.onBackPressed();
        assertFalse(login.isFinishing());
        // Two toasts in all: the warning before the sleep and this new one.
        assertEquals(2, ShadowToast.shownToastCount());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    /** LoginActivity with its notification permission request (the host's part) taken off. */
    private static LoginActivity login() {
        LoginActivity login = launch(LoginActivity.class);
        shadowOf(login).getNextStartedActivity();
        return login;
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
