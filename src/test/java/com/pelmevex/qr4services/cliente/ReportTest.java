/*
 * Robolectric tests for the staff screens: the day report, the booking detail and the two chart
 * dialogs. The report is reached either from the menu's date picker or by launching it directly
 * with a dd-MM-yyyy date extra. The tests check the count, total and rows the backend returns and
 * that a row opens its detail. They also check the dashes and toast shown when the stored token is
 * refused. The chart tests read the centre pixel of each loaded bitmap to tell which chart an
 * image view holds. Glide is torn down after each test.
 */
package com.pelmevex.qr4services.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.pelmevex.qr4services.cliente.Activities.Gestor.MenuGestorActivity;
import com.pelmevex.qr4services.cliente.Activities.Gestor.NuevaReservaGestor;
import com.pelmevex.qr4services.cliente.Activities.Gestor.ReportGestorActivity;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.widgets.ReportGestor;
import com.pelmevex.qr4services.cliente.widgets.ReportSelectableGestor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/** Jobs 17, 18 and 20: the day report, the staff booking detail and the report charts dialogs. */
public class ReportTest extends AppTest {

    /**
     * The same format is used both for the date extra passed to the report and for the date label
     * it shows.
     */
    private static final DateTimeFormatter PICKED = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * The centre-pixel colours of the bookings and sales chart images, as read by colour().
     */
    private static final int BOOKINGS_CHART = 0xFF2C6FE0;
    private static final int SALES_CHART = 0xFF2CA05A;

    /**
     * Glide keeps a process-wide singleton, so it is torn down after each test to keep its
     * requests and caches out of the next one.
     */
    @After
    public void stopGlide() {
        Glide.tearDown();
    }

    @Test
    public void pickedDayShowsCountTotalAndRowsThatOpenTheirDetail() throws Exception {
        logIn(true);
        MenuGestorActivity menu = launch(MenuGestorActivity.class);
        menu.findViewById(R.id.imageView9).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // DatePicker months count from zero while LocalDate months count from one: January is 1 in
        // LocalDate and must be passed as 0.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // peek leaves the intent queued so that next() can still take it.
        assertEquals(PICKED.format(yesterday), shadowOf(menu).peekNextStartedActivity().getStringExtra("selectedData"));
        ReportGestorActivity report = next(menu, ReportGestorActivity.class);
        // For yesterday, the backend holds three bookings totalling 12.00 €.
        waitFor(() -> "3".equals(text(report, R.id.textView73)));
        assertEquals("12.00 €", text(report, R.id.textView74));
        assertEquals(PICKED.format(yesterday), text(report, R.id.textView75));

        ListView rows = report.findViewById(R.id.listReport);
        // The row view is built directly from the adapter so its texts can be read and then passed
        // to the item click. The third row is a free booking.
        View free = rows.getAdapter().getView(2, null, rows);
        assertEquals("gratis€", text(free, R.id.textView78));
        rows.performItemClick(free, 2, rows.getItemIdAtPosition(2));
        Intent detail = shadowOf(report).getNextStartedActivity();
        assertEquals(NuevaReservaGestor.class.getName(), detail.getComponent().getClassName());
        // The detail opens with the booking id shown in textView72 of that row.
        assertEquals(text(free, R.id.textView72), detail.getStringExtra("nueva_reserva"));
    }

    @Test
    public void emptyDayTotalsZeroAndRefusedReportShowsDashes() throws Exception {
        logIn(true);
        // A day three ahead has no bookings, so the list is empty and the total reads 0.00 €.
        ReportGestorActivity empty = report(LocalDate.now().plusDays(3));
        waitFor(() -> "0".equals(text(empty, R.id.textView73)));
        assertEquals("0.00 €", text(empty, R.id.textView74));
        assertEquals(0, ((ListView) empty.findViewById(R.id.listReport)).getCount());

        // The backend refuses this token, so the report shows dashes and a custom toast whose text
        // is in textView58.
        preferences.put(SharedPreferencesName.tokenUser, "expired");
        ReportGestorActivity refused = report(LocalDate.now());
        waitFor(() -> "-".equals(text(refused, R.id.textView73)));
        assertEquals("- €", text(refused, R.id.textView74));
        assertEquals(refused.getString(R.string.error_getting_info_date_reporting),
                text(ShadowToast.getLatestToast().getView(), R.id.textView58));
    }

    @Test
    public void detailShowsTheBookingAndCloses() throws Exception {
        logIn(true);
        NuevaReservaGestor detail = detail("13");
        waitFor(() -> "Marta López".equals(text(detail, R.id.textView50)));
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        // The booking starts at the current hour and ends two hours later, shown in dd/MM/yyyy
        // HH:mm.
        LocalDateTime hour = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        assertEquals("Entrada adulto", text(detail, R.id.textView52));
        assertEquals(format.format(hour), text(detail, R.id.textView53));
        assertEquals(format.format(hour.plusHours(2)), text(detail, R.id.textView54));
        assertEquals("1", text(detail, R.id.textView64));
        assertEquals("12.50 €", text(detail, R.id.textView66));
        assertEquals("Paga en taquilla", text(detail, R.id.textView68));

        // button9 closes the detail.
        detail.findViewById(R.id.button9).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void missingOrUnknownBookingShowsCannotLoadMessage() throws Exception {
        logIn(true);
        // With no extra at all, the cannot-load dialog appears at once.
        NuevaReservaGestor missing = detail(null);
        Dialog first = assertMessage(missing.getString(R.string.nueva_reserva), missing.getString(R.string.impossible_get_data_reserva));

        NuevaReservaGestor unknown = detail("999");
        // An unknown id only fails after the backend replies, so the test waits for a dialog other
        // than the first, and the name stays empty.
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        assertMessage(unknown.getString(R.string.nueva_reserva), unknown.getString(R.string.impossible_get_data_reserva));
        assertEquals("", text(unknown, R.id.textView50));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reportDialogsLoadBothChartsAndTappedThumbnailShowsLarge() throws Exception {
        logIn(true);
        MenuGestorActivity host = launch(MenuGestorActivity.class);
        Date day = new Date();
        // Both dialog classes must pass the same checks.
        for (Dialog dialog : new Dialog[]{new ReportGestor(host, day), new ReportSelectableGestor(host, day)}) {
            dialog.show();
            ImageView large = dialog.findViewById(R.id.photo_view_reservas);
            ImageView bookings = dialog.findViewById(R.id.imageView11);
            ImageView sales = dialog.findViewById(R.id.imageView12);
            // The large view starts on the bookings chart while each thumbnail loads its own
            // chart.
            waitFor(() -> colour(large) == BOOKINGS_CHART && colour(bookings) == BOOKINGS_CHART
                    && colour(sales) == SALES_CHART);
            // The request Glide keeps on the large view must name today's bookings chart file.
            assertTrue(large.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()
                    .contains("report-bookings-" + LocalDate.now() + ".png"));

            // The tapped thumbnail and its label stay at full alpha, and the other pair drops to
            // 0.6.
            sales.performClick();
            waitFor(() -> colour(large) == SALES_CHART);
            assertAlphas(dialog, 0.6f, 1f);
            bookings.performClick();
            waitFor(() -> colour(large) == BOOKINGS_CHART);
            assertAlphas(dialog, 1f, 0.6f);
            dialog.dismiss();
        }
    }

    @Test
    public void refusedChartsStopLoadersAndThumbnailTapClearsLargeView() {
        // A staff session with a token the backend refuses is set up directly in preferences.
        preferences.put(SharedPreferencesName.appUser, "gestor");
        preferences.put(SharedPreferencesName.tokenUser, "expired");
        MenuGestorActivity host = launch(MenuGestorActivity.class);
        for (Dialog dialog : new Dialog[]{new ReportGestor(host, new Date()), new ReportSelectableGestor(host, new Date())}) {
            dialog.show();
            // After the refusal, both loaders are hidden.
            waitFor(() -> dialog.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
            assertEquals(View.INVISIBLE, dialog.findViewById(R.id.progressBar2).getVisibility());
            // A tap still moves the selection, but it leaves the large view with no bitmap.
            dialog.findViewById(R.id.imageView12).performClick();
            Drawable large = ((ImageView) dialog.findViewById(R.id.photo_view_reservas)).getDrawable();
            assertNull(((BitmapDrawable) large).getBitmap());
            assertAlphas(dialog, 0.6f, 1f);
            dialog.dismiss();
        }
    }

    private static ReportGestorActivity report(LocalDate day) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportGestorActivity.class);
        return launch(ReportGestorActivity.class, intent.putExtra("selectedData", PICKED.format(day)));
    }

    private static NuevaReservaGestor detail(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NuevaReservaGestor.class);
        // A null id launches without the extra, for the missing-booking case.
        return launch(NuevaReservaGestor.class, id == null ? intent : intent.putExtra("nueva_reserva", id));
    }

    /**
     * Returns 0 while no bitmap is loaded, so waitFor keeps polling. For a 100x60 bitmap it reads
     * pixel (50, 30).
     */
    private static int colour(ImageView view) {
        Drawable drawable = view.getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Each thumbnail and its label share one alpha, checked within 0.001.
     */
    private static void assertAlphas(Dialog dialog, float bookings, float sales) {
        assertEquals(bookings, dialog.findViewById(R.id.imageView11).getAlpha(), 0.001);
        assertEquals(bookings, dialog.findViewById(R.id.textView46).getAlpha(), 0.001);
        assertEquals(sales, dialog.findViewById(R.id.imageView12).getAlpha(), 0.001);
        assertEquals(sales, dialog.findViewById(R.id.textView48).getAlpha(), 0.001);
    }
}
