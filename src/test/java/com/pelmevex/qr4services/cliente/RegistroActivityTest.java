/*
 * Robolectric tests for the registration screen. One test reaches it from log-in and follows a
 * successful sign-up to the menu. Another breaks each field rule in turn and checks that the
 * register button and the matching error row follow. The others cover a server refusal for a taken
 * email and an offline attempt. The fill helper resets the form to a valid state with the policy
 * box ticked, and every test starts from it.
 */
package com.pelmevex.qr4services.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelmevex.qr4services.cliente.Activities.User.LoginActivity;
import com.pelmevex.qr4services.cliente.Activities.User.MenuActivity;
import com.pelmevex.qr4services.cliente.Activities.User.RegistroActivity;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;

import org.junit.Test;

/** Job 4: registration, its live field rules and its refusals. */
public class RegistroActivityTest extends AppTest {

    /**
     * The order here must match the values array in fill: name, surname, email, repeated email,
     * password, repeated password.
     */
    private static final int[] FIELDS = {R.id.editText, R.id.editText4, R.id.editText8, R.id.editTextRepeEmail,
            R.id.editText9, R.id.editText10};

    @Test
    public void registrationFromLogInStoresSessionAndOpensMenu() {
        LoginActivity login = launch(LoginActivity.class);
        // Takes any activity the log-in screen started on launch out of the queue, so the next
        // check sees only the one opened by button2.
        shadowOf(login).getNextStartedActivity();
        login.findViewById(R.id.button2).performClick();
        RegistroActivity registro = next(login, RegistroActivity.class);

        fill(registro, "nueva@example.com");
        registro.findViewById(R.id.btnRegistrarse).performClick();
        // The success dialog must be closed with button3 before the session is checked and the
        // menu opens.
        awaitMessage(registro.getString(R.string.REG18), "Registro completado").findViewById(R.id.button3).performClick();

        assertEquals("nueva@example.com", preferences.getSharedPreference(SharedPreferencesName.emailUser, ""));
        assertTrue(preferences.contains(SharedPreferencesName.tokenUser));
        next(registro, MenuActivity.class);
    }

    @Test
    public void registerButtonFollowsEveryFieldRuleAndThePolicyBox() {
        RegistroActivity registro = launch(RegistroActivity.class);
        View button = registro.findViewById(R.id.btnRegistrarse);
        fill(registro, "ana@example.com");
        assertTrue(button.isEnabled());

        // Each row holds a field id, a value that breaks one rule, a value that repairs it, and
        // the error row that must show. Every repair value puts the form back to valid, because
        // the next row starts from that state. The rows cover a one-letter name, a doubled space,
        // a domain without a dot, a changed email that no longer matches its repeat, a repeat
        // differing only in case, a five-character password and two password mismatches.
        Object[][] breaks = {
                {R.id.editText, "A", "Begoña María", R.id.rel_error_name},
                {R.id.editText4, "Pérez  Gómez", "Muñoz-Peña O'Neill", R.id.rel_error_surname},
                {R.id.editText8, "ana@example", "ana@example.com", R.id.rel_error_email},
                {R.id.editText8, "otra@example.com", "ana@example.com", R.id.rel_error_email_rep},
                {R.id.editTextRepeEmail, "Ana@example.com", "ana@example.com", R.id.rel_error_email_rep},
                {R.id.editText9, "12345", "secreto1", R.id.rel_error_password},
                {R.id.editText9, "secreto2", "secreto1", R.id.rel_error_repeat_password},
                {R.id.editText10, "secreto2", "secreto1", R.id.rel_error_repeat_password}};
        for (Object[] row : breaks) {
            EditText field = registro.findViewById((Integer) row[0]);
            View error = registro.findViewById((Integer) row[3]);
            field.setText((String) row[1]);
            // The failing value is the assertion message, so a failure names its row.
            assertFalse(row[1].toString(), button.isEnabled());
            assertEquals(row[1].toString(), View.VISIBLE, error.getVisibility());
            field.setText((String) row[2]);
            assertTrue(row[2].toString(), button.isEnabled());
            assertEquals(View.GONE, error.getVisibility());
        }

        ((EditText) registro.findViewById(R.id.editText8)).setText("ana@example");
        assertEquals(View.GONE, registro.findViewById(R.id.viewRepeatEmail).getVisibility());
        ((EditText) registro.findViewById(R.id.editText9)).setText("12345");
        assertEquals(View.GONE, registro.findViewById(R.id.view_repeat_password).getVisibility());
        // fill leaves the box ticked, so one click unticks it and must disable the button.
        fill(registro, "ana@example.com");
        registro.findViewById(R.id.checkBox1).performClick();
        assertFalse(button.isEnabled());
    }

    @Test
    public void takenEmailShowsServerMessageAndStaysOnForm() {
        RegistroActivity registro = launch(RegistroActivity.class);
        // CLIENT is an email the backend already holds, so the server refuses it.
        fill(registro, CLIENT);
        registro.findViewById(R.id.btnRegistrarse).performClick();

        awaitMessage(registro.getString(R.string.REG19), "Este email ya está registrado").findViewById(R.id.button3).performClick();
        // After a refusal, no session is stored, nothing is opened and the form stays open.
        assertFalse(preferences.contains(SharedPreferencesName.tokenUser));
        assertNull(shadowOf(registro).getNextStartedActivity());
        assertFalse(registro.isFinishing());
    }

    @Test
    public void noConnectionShowsRegisterErrorAndButton2GoesBack() {
        RegistroActivity registro = launch(RegistroActivity.class);
        // With no active network, the attempt fails before any request is sent.
        shadowOf((ConnectivityManager) registro.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fill(registro, "nueva@example.com");
        registro.findViewById(R.id.btnRegistrarse).performClick();

        Dialog dialog = assertMessage(registro.getString(R.string.REG22), registro.getString(R.string.REG23));
        dialog.findViewById(R.id.button3).performClick();
        // After the error dialog is closed, button2 leaves the form.
        registro.findViewById(R.id.button2).performClick();
        assertTrue(registro.isFinishing());
    }

    /** Fills a valid form with that email and ticks the policy box if it is not ticked. */
    private static void fill(RegistroActivity registro, String email) {
        // Both email fields get the same value, and both password fields get secreto1, which
        // passes the length rule the table breaks with 12345.
        String[] values = {"Ana María", "Pérez Gómez", email, email, "secreto1", "secreto1"};
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) registro.findViewById(FIELDS[i])).setText(values[i]);
        }
        CheckBox policy = registro.findViewById(R.id.checkBox1);
        // A click toggles the box, so clicking only when it is unticked keeps a second fill from
        // unticking it.
        if (!policy.isChecked()) policy.performClick();
        // Guards that these values pass every rule, since later assertions start from an enabled
        // button.
        assertTrue(registro.findViewById(R.id.btnRegistrarse).isEnabled());
    }
}
