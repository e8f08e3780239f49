/*
 * Robolectric tests for the launcher. Without a stored token, it waits two seconds on the main
 * looper and then opens client log-in and finishes. With a staff session, it shows the staff title
 * and then opens the staff menu. The looper clock is advanced by hand to check both the delay and
 * the destination.
 */
package com.pelmevex.qr4services.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pelmevex.qr4services.cliente.Activities.Gestor.MenuGestorActivity;
import com.pelmevex.qr4services.cliente.Activities.SplashActivity;
import com.pelmevex.qr4services.cliente.Activities.User.LoginActivity;

import org.junit.Test;

import java.time.Duration;

/** Job 1: the launcher routes by the stored token and app type after its delay. */
public class SplashActivityTest extends AppTest {

    @Test
    public void withoutTokenOpensClientLogInAfterTwoSeconds() {
        SplashActivity splash = launch(SplashActivity.class);
        // The staff title stays hidden when there is no staff session.
        assertEquals(View.GONE, splash.findViewById(R.id.textView13).getVisibility());
        // At 1900 ms nothing has started yet; the next 100 ms reach the two-second mark, when
        // log-in opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        next(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void staffWithTokenShowsStaffTitleAndOpensStaffMenu() throws Exception {
        logIn(true);
        SplashActivity splash = launch(SplashActivity.class);
        // A staff session shows textView13 from the start.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.textView13).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        next(splash, MenuGestorActivity.class);
    }
}
