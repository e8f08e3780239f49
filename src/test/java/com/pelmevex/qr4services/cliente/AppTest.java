package com.pelmevex.qr4services.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmevex.qr4services.cliente.Model.Constants;
import com.pelmevex.qr4services.cliente.Model.Request.RequestUser;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.Model.User;
import com.pelmevex.qr4services.cliente.Utilities.QR4GestorAPI;
import com.pelmevex.qr4services.cliente.Utilities.QR4ServicesAPI;
import com.pelmevex.qr4services.cliente.widgets.CustomMessage;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BookingBackend;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Runs each test against a fresh backend stand-in on a free port, as the host would: the app's
 * Constants.API points at it, Picasso's provider is set up, and callbacks arrive on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String CLIENT = "cliente@example.com";
    protected static final String STAFF = "staff@example.com";

    protected BookingBackend backend;
    protected SharedPreferencesHelper preferences;
    private final AtomicInteger received = new AtomicInteger();
    private final AtomicInteger answered = new AtomicInteger();
    private final CountDownLatch open = new CountDownLatch(1);
    private HttpServer held;

    @Before
    public void startBackend() {
        backend = BookingBackend.start(0);
        Constants.API = backend.url();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.pelmevex.qr4services.cliente.com.squareup.picasso");
        preferences = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() {
        backend.stop();
        open.countDown();
        if (held != null) held.stop(0);
    }

    /**
     * Points the app at a server that holds every request until the returned latch opens, then
     * answers it with that status and body.
     */
    protected CountDownLatch holdAnswers(int status, String body) throws IOException {
        held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.setExecutor(Executors.newCachedThreadPool());
        held.createContext("/", exchange -> {
            received.incrementAndGet();
            try {
                open.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            answered.incrementAndGet();
        });
        held.start();
        Constants.API = "http://127.0.0.1:" + held.getAddress().getPort() + "/";
        return open;
    }

    /** Waits until the held server has answered every request it got and their callbacks have run. */
    protected void awaitHeldAnswers() throws InterruptedException {
        waitFor(() -> received.get() > 0 && answered.get() == received.get());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app's API interface of that type, straight to the backend. */
    protected <T> T api(Class<T> type) {
        return new Retrofit.Builder().baseUrl(backend.url()).addConverterFactory(GsonConverterFactory.create())
                .build().create(type);
    }

    /** Stores a session as a log-in of that kind would, with the token the backend handed out. */
    protected String logIn(boolean staff) throws Exception {
        User user = staff
                ? api(QR4GestorAPI.class).login(new RequestUser(STAFF, "staff123")).execute().body()
                : api(QR4ServicesAPI.class).login(new RequestUser(CLIENT, "cliente123")).execute().body();
        preferences.put(SharedPreferencesName.appUser, staff ? "gestor" : "user");
        preferences.put(SharedPreferencesName.tokenUser, user.token);
        preferences.put(SharedPreferencesName.idUser, user.user_id);
        preferences.put(SharedPreferencesName.emailUser, user.email);
        return user.token;
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the given one started last, started in its turn. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return launch(type, intent);
    }

    /** Opens the client menu's tickets tab and waits for that many rows. */
    protected static ListView showTickets(Activity menu, int rows) {
        menu.findViewById(R.id.nav_entradas).performClick();
        waitFor(() -> menu.findViewById(R.id.lista_entradas) != null
                && ((ListView) menu.findViewById(R.id.lista_entradas)).getChildCount() == rows);
        return menu.findViewById(R.id.lista_entradas);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The latest dialog is the app's message dialog, showing that title and text. */
    protected static Dialog assertMessage(String title, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomMessage && dialog.isShowing());
        assertEquals(title, text(dialog, R.id.textView10));
        assertEquals(text, text(dialog, R.id.textView3));
        return dialog;
    }

    /** Waits for the app's message dialog to show, then checks its title and text. */
    protected static Dialog awaitMessage(String title, String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomMessage && ShadowDialog.getLatestDialog().isShowing());
        return assertMessage(title, text);
    }
}
