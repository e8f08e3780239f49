/*
 * Drives the staff screens of the app under Robolectric against the test backend: the staff log-in
 * screen, the staff menu with its bookings list and filter, and log-out. Each test first puts
 * values in preferences (appUser "gestor", plus a token where the screen needs one). It then
 * launches an activity and waits for the network answers before checking views. Session state is
 * checked from both ends: what the app stored in preferences, and what the backend answers to that
 * token on a staff-only route. The cards and names helpers force a layout of the list so that its
 * cards exist as child views to read.
 */
package com.pelmevex.qr4services.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmevex.qr4services.cliente.Activities.Gestor.LoginGestorActivity;
import com.pelmevex.qr4services.cliente.Activities.Gestor.MenuGestorActivity;
import com.pelmevex.qr4services.cliente.Model.Request.RequestUser;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.Utilities.QR4GestorAPI;
import com.pelmevex.qr4services.cliente.Utilities.QR4ServicesAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Jobs 15, 16 and 19: staff log-in, the staff bookings list and staff log-out. */
public class StaffTest extends AppTest {

    @Test
    public void logInStoresSessionAndOpensStaffMenu() throws Exception {
        preferences.put(SharedPreferencesName.appUser, "gestor");
        // The FCM token is set before launch; it is the value the backend is later expected to
        // hold for the staff account.
        preferences.put(SharedPreferencesName.tokenFCM, "fcm-staff");
        LoginGestorActivity login = launch(LoginGestorActivity.class);
        assertEquals("v1.0", ((TextView) login.findViewById(R.id.textView)).getText().toString());
        ((EditText) login.findViewById(R.id.editText2)).setText(STAFF);
        ((EditText) login.findViewById(R.id.editText3)).setText("staff123");
        login.findViewById(R.id.button).performClick();

        // The log-in answer comes back asynchronously, so the test waits for the screen to finish
        // instead of checking at once.
        waitFor(login::isFinishing);
        next(login, MenuGestorActivity.class);
        assertEquals(STAFF, preferences.getSharedPreference(SharedPreferencesName.emailUser, ""));
        // A 200 from a staff-only route shows that the stored token is a live staff session on the
        // server.
        assertEquals(200, reportStatus((String) preferences.getSharedPreference(SharedPreferencesName.tokenUser, "")));
        // Polled rather than asserted, since the device registration may reach the backend after
        // the screen has already moved on.
        waitFor(() -> "fcm-staff".equals(backend.deviceToken(STAFF)));
    }

    @Test
    public void logInChecksFieldsInOrderAndClearsRefusedPassword() {
        preferences.put(SharedPreferencesName.appUser, "gestor");
        LoginGestorActivity login = launch(LoginGestorActivity.class);
        EditText email = login.findViewById(R.id.editText2);
        EditText password = login.findViewById(R.id.editText3);
        View enter = login.findViewById(R.id.button);

        // Each click fills one more field, so the three message pairs show the order of the
        // checks: nothing filled, then email only, then a password the server will refuse.
        enter.performClick();
        assertMessage(login.getString(R.string.LOG27), login.getString(R.string.LOG28));
        email.setText("staff@example");
        enter.performClick();
        assertMessage(login.getString(R.string.LOG25), login.getString(R.string.LOG26));
        password.setText("wrong");
        enter.performClick();
        assertMessage(login.getString(R.string.LOG23), login.getString(R.string.LOG24));

        email.setText(STAFF);
        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be put back after the offline check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        enter.performClick();
        // Checked straight after the click, while the refusal below needs awaitMessage because it
        // depends on the server's answer.
        assertMessage(login.getString(R.string.LOG16), login.getString(R.string.LOG17));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        enter.performClick();
        // The server refuses "wrong" for the staff account, so the app shows this pair, empties
        // the password field and stays open.
        awaitMessage(login.getString(R.string.LOG20), login.getString(R.string.LOG22));
        assertEquals("", password.getText().toString());
        assertFalse(login.isFinishing());
    }

    /**
     * Spinner index 0 is the coming filter, 1 is today and 2 is now. With the seeded bookings,
     * coming skips the slot that started this hour; today adds that slot's two bookings and drops
     * tomorrow's; now keeps only that slot. Cards are ordered by slot start, then by booking.
     */
    @Test
    public void filterPicksComingTodayOrNowAndCardsShowEachBooking() throws Exception {
        logIn(true);
        MenuGestorActivity menu = launch(MenuGestorActivity.class);
        waitFor(() -> names(menu).equals(List.of("Ana García", "Pablo García", "Ana García", "Ana García", "Ana García")));

        Spinner filter = menu.findViewById(R.id.spinner);
        filter.setSelection(1);
        waitFor(() -> names(menu).equals(List.of("Marta López", "Jon Etxeberria", "Ana García", "Pablo García", "Ana García")));
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        // The current slot starts at the top of this hour and lasts two hours, which gives the
        // start and end shown on Marta's card.
        LocalDateTime hour = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        View marta = cards(menu).get(0);
        assertEquals("Entrada adulto", text(marta, R.id.textView35));
        assertEquals(format.format(hour), text(marta, R.id.textView36));
        assertEquals(format.format(hour.plusHours(2)), text(marta, R.id.textView38));
        // Nº is the booking's place within its slot: Marta was booked first in the current slot
        // and Jon second.
        assertEquals("Nº 1", text(marta, R.id.textView39));
        assertEquals("12.50 €", text(marta, R.id.textView40));
        assertEquals("Paga en taquilla", text(marta, R.id.textView41));
        assertEquals(View.VISIBLE, marta.findViewById(R.id.textView41).getVisibility());
        View jon = cards(menu).get(1);
        assertEquals("Nº 2", text(jon, R.id.textView39));
        // Jon's booking has no notes, so its notes field is GONE rather than shown empty.
        assertEquals(View.GONE, jon.findViewById(R.id.textView41).getVisibility());

        filter.setSelection(2);
        waitFor(() -> names(menu).equals(List.of("Marta López", "Jon Etxeberria")));
        // textView25 carries the empty-list and error messages, so it is hidden while bookings are
        // listed.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.textView25).getVisibility());
    }

    @Test
    public void reloadBroadcastReloadsTheShownList() throws Exception {
        logIn(true);
        MenuGestorActivity menu = launch(MenuGestorActivity.class);
        // Five cards is the coming list, the spinner's default.
        waitFor(() -> names(menu).size() == 5);

        QR4ServicesAPI client = api(QR4ServicesAPI.class);
        String token = client.login(new RequestUser(CLIENT, "cliente123")).execute().body().token;
        // Booking 8 is Pablo García's seeded booking; status 1 means the client removed it through
        // the API, without the staff screen taking part.
        assertEquals(1, client.removeMember("Token " + token, 8).execute().body().status);
        // Even after all pending main-thread work has run, the list still shows five, so it does
        // not refresh on its own.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, names(menu).size());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("reload_notification"));
        // After the broadcast the list is fetched again without Pablo, leaving four entries for
        // Ana García.
        waitFor(() -> names(menu).equals(List.of("Ana García", "Ana García", "Ana García", "Ana García")));
    }

    @Test
    public void refusedTokenHidesListAndShowsRsv4() {
        preferences.put(SharedPreferencesName.appUser, "gestor");
        // The backend has no session for this token and refuses it.
        preferences.put(SharedPreferencesName.tokenUser, "expired");
        MenuGestorActivity menu = launch(MenuGestorActivity.class);
        TextView message = menu.findViewById(R.id.textView25);
        waitFor(() -> menu.getString(R.string.RSV4).equals(message.getText().toString()));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.list_reservas).getVisibility());
    }

    @Test
    public void missingResultsShowRsv3AndAnswersAfterLeavingAreDropped() throws Exception {
        preferences.put(SharedPreferencesName.appUser, "gestor");
        preferences.put(SharedPreferencesName.tokenUser, "token");
        // Answers are held on this latch, so the first menu is destroyed while its request is
        // still pending.
        CountDownLatch open = holdAnswers(200, "{}");
        Robolectric.buildActivity(MenuGestorActivity.class).setup().pause().stop().destroy();
        MenuGestorActivity menu = launch(MenuGestorActivity.class);

        open.countDown();
        // An empty object carries no results: RSV3 shows while the list stays visible, unlike the
        // refused-token case.
        waitFor(() -> menu.getString(R.string.RSV3).equals(text(menu, R.id.textView25)));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.list_reservas).getVisibility());
        awaitHeldAnswers();
    }

    @Test
    public void logOutEndsSessionAndReturnsToStaffLogIn() throws Exception {
        String token = logIn(true);
        MenuGestorActivity menu = launch(MenuGestorActivity.class);
        menu.findViewById(R.id.icon2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button6).performClick();

        waitFor(menu::isFinishing);
        LoginGestorActivity login = next(menu, LoginGestorActivity.class);
        assertFalse(preferences.contains(SharedPreferencesName.tokenUser));
        assertFalse(preferences.contains(SharedPreferencesName.idUser));
        // The email survives log-out and is put back in the field, while token and user id are
        // removed.
        assertEquals(STAFF, ((EditText) login.findViewById(R.id.editText2)).getText().toString());
        // 401 with the old token shows that log-out also ended the session on the server.
        assertEquals(401, reportStatus(token));
    }

    private int reportStatus(String token) throws Exception {
        return api(QR4GestorAPI.class).reporting("Token " + token, "2024-01-01").execute().code();
    }

    /** The bound cards, after laying the list out tall enough to hold them all. */
    private static List<View> cards(Activity menu) {
        // RecyclerView creates and binds child views only during layout, so the list is measured
        // and laid out first; only cards that fit in 5000 pixels become children.
        RecyclerView list = menu.findViewById(R.id.list_reservas);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) cards.add(list.getChildAt(i));
        return cards;
    }

    private static List<String> names(Activity menu) {
        List<String> names = new ArrayList<>();
        // Reads each card's name view in the adapter's order, so a list comparison also checks the
        // sorting.
        for (View card : cards(menu)) names.add(text(card, R.id.textView33));
        return names;
    }
}
