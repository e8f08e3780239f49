/*
 * Exercises the client menu's two dialogs against the backend: a booking row opens the detail
 * dialog with its members, and a ticket row opens the ticket dialog. Both booking tests go through
 * openBooking. It waits for the two bookings and two members the client account starts with, then
 * lays the dialog out by hand, because a RecyclerView only creates child rows during a layout
 * pass. Each change is checked in the views and, where the server keeps the result, also by asking
 * the backend directly through the API with the session token.
 */
package com.pelmevex.qr4services.cliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmevex.qr4services.cliente.Activities.User.MenuActivity;
import com.pelmevex.qr4services.cliente.Model.Reserva;
import com.pelmevex.qr4services.cliente.Model.Ticket;
import com.pelmevex.qr4services.cliente.Utilities.QR4ServicesAPI;
import com.pelmevex.qr4services.cliente.widgets.DetallesDialog;
import com.pelmevex.qr4services.cliente.widgets.EntradaDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** Jobs 7 and 9: booking detail dialog with its members, ticket dialog with QR, share and delete. */
public class DialogsTest extends AppTest {

    @Test
    public void bookingDialogDeletesMemberAndClosingReloadsBookings() throws Exception {
        logIn(false);
        MenuActivity menu = launch(MenuActivity.class);
        ListView bookings = menu.findViewById(R.id.list_reservas);
        DetallesDialog dialog = openBooking(menu, bookings);
        Reserva reserva = (Reserva) bookings.getAdapter().getItem(0);
        // The title is DLT4, a space and the booking date. The time line joins fromTime and toTime
        // with "h - " and a trailing "h", so "10:00" and "12:00" give "10:00h - 12:00h".
        assertEquals(menu.getString(R.string.DLT4) + " " + reserva.date, text(dialog, R.id.textView18));
        assertEquals("Frontón municipal", text(dialog, R.id.textView14));
        assertEquals(reserva.fromTime + "h - " + reserva.toTime + "h", text(dialog, R.id.textView17));
        assertEquals(reserva.code, text(dialog, R.id.tvCode));

        RecyclerView members = dialog.findViewById(R.id.list_detalles);
        View row = members.getChildAt(0);
        assertEquals("12345678Z", text(row, R.id.textView22));
        assertEquals("( Adulto )", text(row, R.id.textView24));
        // Deleting takes two clicks: the bin imageButton only swaps itself for the deletePerson
        // confirm block, and button7 inside that block sends the delete.
        row.findViewById(R.id.imageButton).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.deletePerson).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageButton).getVisibility());
        row.findViewById(R.id.button7).performClick();
        // The delete is answered asynchronously, and only then does the adapter drop the row. The
        // list needs a fresh layout before the remaining member becomes child 0.
        waitFor(() -> members.getAdapter().getItemCount() == 1);
        layOut(dialog);
        assertEquals("11111111H", text(members.getChildAt(0), R.id.textView22));

        // Closing the dialog must reload the bookings list, which shows as the first booking's
        // member count falling from 2 to 1.
        dialog.findViewById(R.id.imageButton2).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> ((Reserva) bookings.getAdapter().getItem(0)).members == 1);
    }

    @Test
    public void deletingAMemberAlreadyGoneShowsServerMessageAndKeepsRow() throws Exception {
        String token = logIn(false);
        MenuActivity menu = launch(MenuActivity.class);
        ListView bookings = menu.findViewById(R.id.list_reservas);
        DetallesDialog dialog = openBooking(menu, bookings);
        RecyclerView members = dialog.findViewById(R.id.list_detalles);
        // The row view is taken before the member is removed behind the app's back, so the dialog
        // still shows a member the server no longer has.
        View row = members.getChildAt(1);
        int slot = ((Reserva) bookings.getAdapter().getItem(0)).id;
        // Looks up the booking's members with the same token and removes the second one by its id,
        // straight through the API.
        api(QR4ServicesAPI.class).removeMember("Token " + token,
                api(QR4ServicesAPI.class).getMembers("Token " + token, slot).execute().body().results.members.get(1).id).execute();
        row.findViewById(R.id.imageButton).performClick();
        row.findViewById(R.id.button7).performClick();
        // The server's refusal text must reach a toast, and the adapter must keep both rows, so a
        // failed delete never removes a row locally.
        waitFor(() -> "No se ha encontrado la reserva".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, members.getAdapter().getItemCount());
    }

    @Test
    public void ticketDialogShowsQrSharesAndDeletes() throws Exception {
        String token = logIn(false);
        MenuActivity menu = launch(MenuActivity.class);
        ListView tickets = showTickets(menu, 3);
        Ticket ticket = (Ticket) tickets.getAdapter().getItem(2);
        shadowOf(tickets).performItemClick(2);
        EntradaDialog dialog = (EntradaDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("#" + ticket.qr, text(dialog, R.id.textView64));
        assertEquals("Auditorio", text(dialog, R.id.textView66));
        assertEquals(ticket.date + " 10:00", text(dialog, R.id.textView65));
        ImageView qr = dialog.findViewById(R.id.imageView10);
        // Decoding the dialog's QR bitmap must give back the ticket's qr value. textView80 starts
        // hidden because the ticket has not been shared yet.
        assertEquals(ticket.qr, MenuActivityTest.decode(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        assertEquals(View.GONE, dialog.findViewById(R.id.textView80).getVisibility());

        // No output stream is registered for the image Uri yet, so saving the image fails. This
        // click must show error_sharing_ticket and start no chooser.
        dialog.findViewById(R.id.imageView13).performClick();
        assertEquals(menu.getString(R.string.error_sharing_ticket), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
        // Robolectric's content resolver only gives an output stream for a Uri registered
        // beforehand. The second click writes the QR image there and must wrap an ACTION_SEND of
        // that same Uri in a chooser.
        Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(menu.getContentResolver()).registerOutputStream(image, saved);
        dialog.findViewById(R.id.imageView13).performClick();
        assertTrue(saved.size() > 0);
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing also marks the ticket as shared on the server. That shows in the dialog's
        // textView80 and in is_shared from a fresh ticket load.
        waitFor(() -> dialog.findViewById(R.id.textView80).getVisibility() == View.VISIBLE);
        assertTrue(api(QR4ServicesAPI.class).loadTickets("Token " + token).execute().body().results.get(2).is_shared);

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imageView7).getVisibility());
        // The delete icon asks in an AlertDialog first. Its positive button deletes the ticket,
        // closes the dialog and reloads the list with one ticket fewer.
        dialog.findViewById(R.id.imageView7).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing() && tickets.getAdapter().getCount() == 2);
    }

    /**
     * Opens the first booking and waits until the members adapter is set with two rows, so
     * getChildAt can return real rows once the dialog is laid out.
     */
    private DetallesDialog openBooking(MenuActivity menu, ListView bookings) {
        waitFor(() -> bookings.getChildCount() == 2);
        shadowOf(bookings).performItemClick(0);
        DetallesDialog dialog = (DetallesDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView members = dialog.findViewById(R.id.list_detalles);
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 2);
        layOut(dialog);
        return dialog;
    }

    /**
     * Measures the decor view exactly 600 pixels wide and at most 1200 high, then lays it out at
     * the measured size.
     */
    private static void layOut(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }
}
