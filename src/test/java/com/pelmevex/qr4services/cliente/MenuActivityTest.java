/*
 * Drives the client menu against the backend with a logged-in or freshly registered account,
 * moving between the bookings and tickets tabs through nav_compras and nav_entradas. Server data
 * is changed straight through the API with the session token, and then the app is made to reload,
 * so each check shows that the lists follow the server. Some tests point the app at a held server
 * from holdAnswers to control when and what it answers. The helpers read a chooser's target URL,
 * decode a QR bitmap with ZXing, rebuild the personal QR's expected cipher text, send a pull
 * gesture and register an account.
 */
package com.pelmevex.qr4services.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelmevex.qr4services.cliente.Activities.SplashActivity;
import com.pelmevex.qr4services.cliente.Activities.User.LoginActivity;
import com.pelmevex.qr4services.cliente.Activities.User.MenuActivity;
import com.pelmevex.qr4services.cliente.Model.Member;
import com.pelmevex.qr4services.cliente.Model.Request.RequestRegister;
import com.pelmevex.qr4services.cliente.Model.Reserva;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.Model.Ticket;
import com.pelmevex.qr4services.cliente.Model.User;
import com.pelmevex.qr4services.cliente.Utilities.QR4ServicesAPI;
import com.pelmevex.qr4services.cliente.widgets.CerrarSesion;
import com.pelmevex.qr4services.cliente.widgets.IdentificatorQR;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Jobs 6, 8 and 10 to 13: bookings and tickets lists, personal QR, menu links, log-out, language. */
public class MenuActivityTest extends AppTest {

    /**
     * Builds expected row dates from today's date in the same day/month/year text the rows show.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** The refresh spinner calls back when its view animation ends, which needs real drawing. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bookingsListOneRowPerSlotAndPullRefreshes() throws Exception {
        // Real animations and draw traversals are global shadow switches. They are turned off
        // again in the finally block so they do not carry into later tests.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        String token = logIn(false);
        MenuActivity menu = launch(MenuActivity.class);
        ListView list = menu.findViewById(R.id.list_reservas);
        // Waits until the list is visible with both slots. textView25, the message slot, must stay
        // invisible while there are rows.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.textView25).getVisibility());
        View row = list.getChildAt(1);
        assertEquals("Auditorio", text(row, R.id.textView28));
        assertEquals("10:00h - 12:00h", text(row, R.id.textView29));
        // The second row is tomorrow's auditorium slot. textView9 is the number of members on the
        // slot: 1 here and 2 on the first row.
        assertEquals(LocalDate.now().plusDays(1).format(DAY), text(row, R.id.textView35));
        assertEquals("1", text(row, R.id.textView9));
        assertEquals("2", text(list.getChildAt(0), R.id.textView9));

        Reserva first = (Reserva) list.getAdapter().getItem(0);
        // Removes the first slot's second member on the server, so after a pull its count must
        // drop from "2" to "1".
        Member member = api(QR4ServicesAPI.class).getMembers("Token " + token, first.id).execute().body().results.members.get(1);
        api(QR4ServicesAPI.class).removeMember("Token " + token, member.id).execute();
        try {
            pull(menu.findViewById(R.id.refreshReservas));
            waitFor(() -> "1".equals(text(list.getChildAt(0), R.id.textView9)));
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void emptyListsShowTheServerMessage() throws Exception {
        // A new account has no bookings or tickets. Each tab must show the server's empty-list
        // text in textView25 and leave its list empty or hidden.
        register("nuevo@example.com");
        MenuActivity menu = launch(MenuActivity.class);
        TextView message = menu.findViewById(R.id.textView25);
        waitFor(() -> "No tienes reservas".contentEquals(message.getText()));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(0, ((ListView) menu.findViewById(R.id.list_reservas)).getAdapter().getCount());

        menu.findViewById(R.id.nav_entradas).performClick();
        waitFor(() -> menu.findViewById(R.id.lista_entradas) != null
                && "No tienes entradas".contentEquals(((TextView) menu.findViewById(R.id.textView25)).getText()));
        assertEquals(View.GONE, menu.findViewById(R.id.lista_entradas).getVisibility());
    }

    @Test
    public void rejectedSessionShowsListErrorsAndNoBookingLink() {
        // The backend does not know this token, so each list request fails. The tabs must show the
        // app's strings RSV2 and EAF2 and hide their lists.
        preferences.put(SharedPreferencesName.tokenUser, "caducado");
        MenuActivity menu = launch(MenuActivity.class);
        waitFor(() -> menu.getString(R.string.RSV2).contentEquals(((TextView) menu.findViewById(R.id.textView25)).getText()));
        assertEquals(View.GONE, menu.findViewById(R.id.list_reservas).getVisibility());

        menu.findViewById(R.id.nav_entradas).performClick();
        waitFor(() -> menu.findViewById(R.id.lista_entradas) != null
                && menu.getString(R.string.EAF2).contentEquals(((TextView) menu.findViewById(R.id.textView25)).getText()));
        assertEquals(View.GONE, menu.findViewById(R.id.lista_entradas).getVisibility());

        // With the session refused, button4 only toasts MEN4 and starts nothing. In
        // topMenuLinksOpenChoosers the same click opens the booking URL.
        menu.findViewById(R.id.icon2).performClick();
        menu.findViewById(R.id.button4).performClick();
        assertEquals(menu.getString(R.string.MEN4), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void ticketsAnswerWithoutResultsShowsTheServerMessage() throws Exception {
        logIn(false);
        MenuActivity menu = launch(MenuActivity.class);
        waitFor(() -> ((ListView) menu.findViewById(R.id.list_reservas)).getChildCount() == 2);
        // Bookings load from the backend first. Only then is the app pointed at a held server,
        // whose latch is opened at once. An answer with status 1 and a message but no results must
        // show that message and hide the tickets list.
        holdAnswers(200, "{\"status\": 1, \"mensaje\": \"No tienes entradas\"}").countDown();
        menu.findViewById(R.id.nav_entradas).performClick();
        waitFor(() -> menu.findViewById(R.id.lista_entradas) != null && "No tienes entradas".equals(text(menu, R.id.textView25)));
        assertEquals(View.GONE, menu.findViewById(R.id.lista_entradas).getVisibility());
    }

    @Test
    public void answersArrivingAfterLeavingTheMenuAreDropped() throws Exception {
        logIn(false);
        // Every request now waits on the held server, so the bookings and tickets requests are
        // still pending when the menu is paused, stopped and destroyed.
        CountDownLatch open = holdAnswers(500, "");
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        menu.get().findViewById(R.id.nav_entradas).performClick();
        waitFor(() -> menu.get().findViewById(R.id.lista_entradas) != null);
        menu.pause().stop().destroy();

        open.countDown();
        // The late 500 answers must reach their callbacks after destroy without failing the test.
        // awaitHeldAnswers idles the looper so those callbacks really run.
        awaitHeldAnswers();
    }

    @Test
    public void ticketsListRowsAndOfflineKeepsTheLastList() throws Exception {
        String token = logIn(false);
        MenuActivity menu = launch(MenuActivity.class);
        ListView list = showTickets(menu, 3);
        View race = list.getChildAt(0);
        String yesterday = LocalDate.now().minusDays(1).format(DAY);
        assertEquals("Pista de atletismo", text(race, R.id.textView28));
        assertEquals(yesterday + " 18:00", text(race, R.id.textView79));
        assertEquals(yesterday + " 20:00", text(race, R.id.textView35));
        // The first ticket has no identification number, so its row hides that block. The second
        // row shows it in textView82.
        assertEquals(View.GONE, race.findViewById(R.id.linear_identification_number).getVisibility());
        assertEquals("12345678Z", text(list.getChildAt(1), R.id.textView82));
        // Ticket images load asynchronously through Picasso, so the third row's bitmap is awaited
        // before the recycle check.
        waitFor(() -> ((ImageView) list.getChildAt(2).findViewById(R.id.imageView11)).getDrawable() instanceof BitmapDrawable);
        ((Ticket) list.getAdapter().getItem(1)).url = null;
        // The ticket at position 1 now has no url. Rebinding row 2's recycled view to it must
        // clear the old bitmap, not keep the previous ticket's image.
        View recycled = list.getAdapter().getView(1, list.getChildAt(2), list);
        assertNull(((ImageView) recycled.findViewById(R.id.imageView11)).getDrawable());

        // Deletes the third ticket on the server and then removes the network. Going to bookings
        // and back must keep the last list of three, with no refresh spinner left running.
        api(QR4ServicesAPI.class).removeMember("Token " + token, ((Ticket) list.getAdapter().getItem(2)).id).execute();
        ConnectivityManager connectivity = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu.findViewById(R.id.nav_compras).performClick();
        waitFor(() -> menu.findViewById(R.id.list_reservas) != null);
        menu.findViewById(R.id.nav_entradas).performClick();
        waitFor(() -> menu.findViewById(R.id.lista_entradas) != null);
        // One second of looper time lets any posted refresh work run before the spinner and count
        // are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((SwipeRefreshLayout) menu.findViewById(R.id.refreshTickets)).isRefreshing());
        assertEquals(3, ((ListView) menu.findViewById(R.id.lista_entradas)).getAdapter().getCount());
    }

    @Test
    public void personalQrEncryptsUserIdAndTime() throws Exception {
        logIn(false);
        MenuActivity menu = launch(MenuActivity.class);
        // The QR text holds the time to the minute, so the expected text is formatted before and
        // after the click. Either may match if a minute boundary passes in between.
        SimpleDateFormat minute = new SimpleDateFormat("yyyyMMdd'T'HH:mm");
        String before = minute.format(new Date());
        menu.findViewById(R.id.imageView9).performClick();
        String after = minute.format(new Date());

        IdentificatorQR dialog = (IdentificatorQR) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imageView10)).getDrawable()).getBitmap();
        // The plain text is the stored user id, a plus sign and that minute, so id 7 gives "7+"
        // followed by the yyyyMMdd'T'HH:mm text.
        String id = preferences.getSharedPreference(SharedPreferencesName.idUser, -1) + "+";
        String decoded = decode(qr);
        // The expected cipher text is built with the dialog's own encryptID and generateKey and
        // Base64 without line wraps, so it matches only if the dialog used that key on that text.
        assertTrue(decoded.equals(encrypt(dialog, id + before)) || decoded.equals(encrypt(dialog, id + after)));
        dialog.findViewById(R.id.close_identificator).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void topMenuLinksOpenChoosers() throws Exception {
        String token = logIn(false);
        MenuActivity menu = launch(MenuActivity.class);
        View top = menu.findViewById(R.id.menu_top);
        // icon2 toggles the top menu: one click shows it and the next hides it.
        menu.findViewById(R.id.icon2).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
        menu.findViewById(R.id.icon2).performClick();
        assertEquals(View.INVISIBLE, top.getVisibility());

        menu.findViewById(R.id.icon2).performClick();
        // The booking link may not be ready at the first click, so the click is repeated inside
        // waitFor until an activity start is queued. peek leaves it in place for chosenUrl.
        waitFor(() -> {
            menu.findViewById(R.id.button4).performClick();
            return shadowOf(menu).peekNextStartedActivity() != null;
        });
        assertEquals(View.INVISIBLE, top.getVisibility());
        assertEquals(backend.url() + "booking/", chosenUrl(menu));

        menu.findViewById(R.id.button8).performClick();
        // The DNI link carries the session token encrypted with the menu's key and Base64 encoded,
        // then URL-encoded so that "+", "/" and "=" survive in the query.
        String encrypted = Base64.encodeToString(menu.encryptID(token, menu.generateKey("AES_KEY_16_BYTES")), Base64.NO_WRAP);
        assertEquals(menu.getString(R.string.url_dni) + URLEncoder.encode(encrypted, "UTF-8"), chosenUrl(menu));
        menu.findViewById(R.id.btnCursos).performClick();
        assertEquals(menu.getString(R.string.url_cursos), chosenUrl(menu));
        menu.findViewById(R.id.btnAbonos).performClick();
        assertEquals(menu.getString(R.string.url_abonos), chosenUrl(menu));
    }

    @Test
    public void logOutEndsSessionKeepsEmailAndOpensLogIn() throws Exception {
        String token = logIn(false);
        MenuActivity menu = launch(MenuActivity.class);
        menu.findViewById(R.id.icon2).performClick();
        // button5 opens the log-out dialog. Its button3 only closes it and keeps the session;
        // button6 logs out.
        menu.findViewById(R.id.button5).performClick();
        CerrarSesion dialog = (CerrarSesion) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button3).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(preferences.contains(SharedPreferencesName.tokenUser));

        menu.findViewById(R.id.button5).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button6).performClick();
        waitFor(menu::isFinishing);
        next(menu, LoginActivity.class);
        // Log-out removes the token and user id but keeps the email for the next log-in. The
        // server no longer accepts the old token, so it now gets 401.
        assertFalse(preferences.contains(SharedPreferencesName.tokenUser));
        assertFalse(preferences.contains(SharedPreferencesName.idUser));
        assertEquals(CLIENT, preferences.getSharedPreference(SharedPreferencesName.emailUser, ""));
        assertEquals(401, api(QR4ServicesAPI.class).getReservas("Token " + token).execute().code());
    }

    @Test
    public void pickingBasqueRestartsTheAppInBasque() throws Exception {
        register("berria@example.com");
        MenuActivity menu = launch(MenuActivity.class);
        // textView12 shows the current language: "Es" before the switch and "Eu" after.
        assertEquals("Es", text(menu, R.id.textView12));
        menu.findViewById(R.id.imageView15).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the language list is Basque, stored as "eu". Choosing it finishes the menu and
        // starts the splash in a new, cleared task.
        dialog.getListView().performItemClick(null, 1, 1);

        assertEquals("eu", preferences.getSharedPreference(SharedPreferencesName.language, ""));
        assertTrue(menu.isFinishing());
        Intent restart = shadowOf(menu).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        SplashActivity splash = next(menu, SplashActivity.class);
        // Two seconds of looper time let the splash go on to the menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MenuActivity basque = next(splash, MenuActivity.class);
        View root = basque.getWindow().getDecorView();
        assertEquals("Eu", text(root, R.id.textView12));
        assertEquals("Erreserbatu", text(root, R.id.button4));
        // The server's empty-list messages must also come back in Basque, not only the app's own
        // labels.
        waitFor(() -> "Ez daukazu erreserbarik".equals(text(root, R.id.textView25)));
        basque.findViewById(R.id.nav_entradas).performClick();
        waitFor(() -> "Ez daukazu sarrerarik".equals(text(root, R.id.textView25)));
    }

    /**
     * Takes the next started activity, which must be a chooser wrapping an ACTION_VIEW intent, and
     * returns the URL that intent opens.
     */
    private static String chosenUrl(MenuActivity menu) {
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    private static String encrypt(IdentificatorQR qr, String text) throws Exception {
        return Base64.encodeToString(qr.encryptID(text, qr.generateKey("AES_KEY_16_BYTES")), Base64.NO_WRAP);
    }

    /**
     * Copies every pixel into a ZXing luminance source, which is inverted so dark and light swap
     * before binarising.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        // The bitmap holds the code alone, so it is read module by module, without searching for it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source.invert())),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /**
     * Sends a down at y 10, then sixteen moves 40 pixels apart from y 40 to 640, then an up, all
     * at x 50 with one timestamp: a 630-pixel drag down the layout.
     */
    private static void pull(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 640, 0));
    }

    /**
     * Registers an account straight through the API and stores its token, id and email as logIn
     * does, without setting appUser. The menu then opens for an account with nothing booked.
     */
    private void register(String email) throws Exception {
        User user = api(QR4ServicesAPI.class).register(new RequestRegister("Miren", "Etxeberria", "", email, "secreto1", true, false, false))
                .execute().body().results;
        preferences.put(SharedPreferencesName.tokenUser, user.token);
        preferences.put(SharedPreferencesName.idUser, user.user_id);
        preferences.put(SharedPreferencesName.emailUser, user.email);
    }
}
