/*
 * Builds one list row per Ticket with its event title, start and end date-time texts, a remote
 * picture and an optional document number. The adapter keeps the list by reference, so getCount,
 * getItem and getItemId read its current contents, and getItemId returns the ticket's id field.
 * getView reuses convertView when one is passed in. For that reason each field below is set
 * explicitly in both its filled and its empty case, so a recycled row does not show an earlier
 * ticket's data.
 */
package com.pelmevex.qr4services.cliente.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmevex.qr4services.cliente.Model.Ticket;
import com.pelmevex.qr4services.cliente.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

public class AdapterListEntradas extends BaseAdapter {
    private Context context;
    private List<Ticket> tickets;

    public AdapterListEntradas(Context context, List<Ticket> data) {
        this.context = context;
        this.tickets = data;
    }

    @Override
    public int getCount() {
        return this.tickets.size();
    }

    @Override
    public Object getItem(int position) {
        return this.tickets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.tickets.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated only when there is no recycled view. Because the root is null, the
        // layout's own root layout params are not resolved against a parent.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_tickets, null);

        }
        TextView titleView = convertView.findViewById(R.id.textView28);
        // A null title and an empty title both show as an empty string, so the text is still reset
        // on a recycled row.
        String titleText = tickets.get(position).title_event != null && !tickets.get(position).title_event.isEmpty() ? tickets.get(position).title_event : "";
        titleView.setText(titleText);

        TextView startView = convertView.findViewById(R.id.textView79);

        // The start text needs both the day in date and the time in date_start. If either one is
        // null or empty, the field is cleared.
        if (tickets.get(position).date_start != null && !tickets.get(position).date_start.isEmpty() && tickets.get(position).date != null && !tickets.get(position).date.isEmpty()) {
            String dateText;
            // When the language resource is "es", the day is shown as received. Otherwise it is
            // read as dd/MM/yyyy and written as yyyy/MM/dd: the same day, with the year first.
            if (context.getString(R.string.language).equals("es")) {
                dateText = tickets.get(position).date;
            } else {
                try {
                    SimpleDateFormat formatoDelTexto = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy/MM/dd");
                    dateText = formatoFecha.format(formatoDelTexto.parse(tickets.get(position).date));
                } catch (Exception e) {
                    e.printStackTrace();
                    dateText = tickets.get(position).date;
                }
            }
            // The day and the time are joined by a single space.
            startView.setText(dateText + " " + tickets.get(position).date_start);
        } else {
            startView.setText("");
        }

        TextView endView = convertView.findViewById(R.id.textView35);

        // This follows the same rule and date conversion as the start field, but pairs the shared
        // date field with date_end.
        if (tickets.get(position).date_end != null && !tickets.get(position).date_end.isEmpty() && tickets.get(position).date != null && !tickets.get(position).date.isEmpty()) {
            String dateText;
            if (context.getString(R.string.language).equals("es")) {
                dateText = tickets.get(position).date;
            } else {
                try {
                    SimpleDateFormat formatoDelTexto = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy/MM/dd");
                    dateText = formatoFecha.format(formatoDelTexto.parse(tickets.get(position).date));
                } catch (Exception e) {
                    e.printStackTrace();
                    dateText = tickets.get(position).date;
                }
            }

            String dateAndHourText = dateText + " " + tickets.get(position).date_end;
            endView.setText(dateAndHourText);
        } else {
            endView.setText("");
        }

        ImageView image = convertView.findViewById(R.id.imageView11);
        // A Picasso load into the image starts only when url is non-null and non-empty.
        if (tickets.get(position).url != null && !tickets.get(position).url.isEmpty()) {


            Picasso.get()
                    .load(tickets.get(position).url)
                    .into(image);
        } else {
            // A recycled row must not keep or receive the previous ticket's picture.
            Picasso.get().cancelRequest(image);
            image.setImageDrawable(null);
        }

        LinearLayout linearLayout = convertView.findViewById(R.id.linear_identification_number);
        TextView documentNumberView = convertView.findViewById(R.id.textView82);


        // The number text and its surrounding layout are shown or hidden together. GONE also
        // removes them from the row's height.
        if (tickets.get(position).document_number != null && !tickets.get(position).document_number.isEmpty()) {
            documentNumberView.setVisibility(View.VISIBLE);
            documentNumberView.setText(tickets.get(position).document_number);
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            documentNumberView.setVisibility(View.GONE);
            linearLayout.setVisibility(View.GONE);
        }


        return convertView;
    }
}
