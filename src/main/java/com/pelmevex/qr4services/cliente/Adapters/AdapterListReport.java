/*
 * Shows each ReservaGestor in the given list as a row with its id and its booking price. The list
 * is kept by reference, and getItemId returns the record's id. A recycled convertView is reused,
 * and both of its texts are overwritten on every call.
 */
package com.pelmevex.qr4services.cliente.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmevex.qr4services.cliente.Model.ReservaGestor;
import com.pelmevex.qr4services.cliente.R;

import java.util.ArrayList;

public class AdapterListReport extends BaseAdapter {
    private Context context;
    private ArrayList<ReservaGestor> reservas;

    public AdapterListReport(Context context, ArrayList<ReservaGestor> data) {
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
        // A new row is inflated only when none is recycled.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_report_selected_date, null);
        }


        TextView idView = convertView.findViewById(R.id.textView72);
        // Concatenating with an empty string turns the id into its decimal text, e.g. 42 becomes
        // "42".
        idView.setText("" + reservas.get(position).id);




        TextView priceView = convertView.findViewById(R.id.textView78);
        // The euro sign follows the price with no space, e.g. 12.5 becomes "12.5€"; no price shows "-€".
        priceView.setText((reservas.get(position).booking_type_price != null ? reservas.get(position).booking_type_price : "-") + "€");

        return convertView;
    }



}
