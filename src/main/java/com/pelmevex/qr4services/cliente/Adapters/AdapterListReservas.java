/*
 * Shows each Reserva in the given list as a row with its place, time range, day and member count.
 * The list is held by reference and read on every call, and getItemId returns the reservation's
 * id. getView reuses a recycled row and sets every text each time, so no value from an earlier
 * reservation remains.
 */
package com.pelmevex.qr4services.cliente.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmevex.qr4services.cliente.Model.Reserva;
import com.pelmevex.qr4services.cliente.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AdapterListReservas extends BaseAdapter {
    private Context context;
    private ArrayList<Reserva> reservas;

    public AdapterListReservas(Context context, ArrayList<Reserva> data) {
        this.context = context;
        reservas = data;
    }

    @Override
    public int getCount() {
        return reservas.size();
    }

    @Override
    public Object getItem(int position) {
        return reservas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return reservas.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_entradas, null);
        }


        TextView placeView = convertView.findViewById(R.id.textView28);
        placeView.setText(reservas.get(position).place);

        TextView timeView = convertView.findViewById(R.id.textView29);
        // The hours are printed as stored, each followed by "h". For example, fromTime 9 and
        // toTime 11 give "9h - 11h".
        timeView.setText(reservas.get(position).fromTime + "h - " + reservas.get(position).toTime + "h");

        TextView dateView = convertView.findViewById(R.id.textView35);
        String dateText;
        // For the "es" language resource the day is shown as stored. For any other language it is
        // parsed as dd/MM/yyyy and printed as yyyy/MM/dd.
        if(context.getString(R.string.language).equals("es")) {
            dateText = reservas.get(position).date;
        }else{
            try {
                SimpleDateFormat formatoDelTexto = new SimpleDateFormat("dd/MM/yyyy");
                SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy/MM/dd");
                Date fecha =formatoDelTexto.parse(reservas.get(position).date);
                dateText = formatoFecha.format(fecha);
            }catch(Exception e){
                e.printStackTrace();
                dateText = reservas.get(position).date;

            }
        }
        dateView.setText(dateText);

        TextView membersView = convertView.findViewById(R.id.textView9);
        // String.valueOf prints the member count as text, e.g. 3 becomes "3".
        membersView.setText(String.valueOf(reservas.get(position).members));

        return convertView;
    }

}
