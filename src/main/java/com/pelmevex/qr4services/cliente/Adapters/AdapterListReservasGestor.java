/*
 * Shows one reservation card per ReservaGestor, with member name, booking type, start and end
 * date-times, enumeration, price and notes. Each holder builds its own date formatter from the
 * format_date resource when it is created. onBind writes every field on each bind and uses "" or
 * "-" for null values, so a reused card keeps nothing from its last item. updateItems refills the
 * adapter's own list in place and then notifies the RecyclerView.
 */
package com.pelmevex.qr4services.cliente.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmevex.qr4services.cliente.Model.LocaleHelper;
import com.pelmevex.qr4services.cliente.Model.ReservaGestor;
import com.pelmevex.qr4services.cliente.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AdapterListReservasGestor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class reservaView extends RecyclerView.ViewHolder {

        public View itemView;
        public ReservaGestor item;
        public SimpleDateFormat simpleDateFormat;

        public reservaView(View itemView, Context context) {
            super(itemView);
            // LocaleHelper.onAttach runs before the pattern is read from resources. The formatter
            // is then kept for the life of the holder.
            LocaleHelper.onAttach(context);
            this.itemView = itemView;
            simpleDateFormat = new SimpleDateFormat(context.getString(R.string.format_date));
        }

        public void onBind(ReservaGestor item){

            this.item = item;

            if(item.member_full_name!=null)
                ((TextView)itemView.findViewById(R.id.textView33)).setText(item.member_full_name);
            else
                ((TextView)itemView.findViewById(R.id.textView33)).setText("");


            if(item.booking_type_title!=null)
                ((TextView)itemView.findViewById(R.id.textView35)).setText(item.booking_type_title);
            else
                ((TextView)itemView.findViewById(R.id.textView35)).setText("");


            if(item.from_datetime!=null)
                ((TextView)itemView.findViewById(R.id.textView36)).setText(simpleDateFormat.format(item.from_datetime));
            else
                ( (TextView)itemView.findViewById(R.id.textView36)).setText("-");


            if(item.to_datetime!=null)
                ((TextView)itemView.findViewById(R.id.textView38)).setText(simpleDateFormat.format(item.to_datetime));
            else
                ((TextView)itemView.findViewById(R.id.textView38)).setText("-");


            // The enumeration gets a "Nº " prefix, e.g. title 7 shows "Nº 7", and a null title
            // shows "Nº -".
            if(item.enumeration_title!=null)
                ((TextView)itemView.findViewById(R.id.textView39)).setText("Nº " + item.enumeration_title);
            else
                ((TextView)itemView.findViewById(R.id.textView39)).setText("Nº " + "-");


            // Here the euro sign follows a space, e.g. "12.5 €". In the report list it follows
            // with no space.
            if(item.booking_type_price!=null) {
                ((TextView) itemView.findViewById(R.id.textView40)).setText(item.booking_type_price + " €");
            }else{
                ((TextView) itemView.findViewById(R.id.textView40)).setText( "- €");
            }

            // Null or empty notes are cleared and set GONE so they take no space. Otherwise the
            // view is made VISIBLE again, which a reused card needs.
            if(item.notes==null || item.notes.isEmpty()){
                ((TextView) itemView.findViewById(R.id.textView41)).setText("");
                ((TextView) itemView.findViewById(R.id.textView41)).setVisibility(View.GONE);
            } else {
                ((TextView) itemView.findViewById(R.id.textView41)).setText(item.notes);
                ((TextView) itemView.findViewById(R.id.textView41)).setVisibility(View.VISIBLE);
            }

        }

    }

    private ArrayList<ReservaGestor> items;



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the card its layout params from the
        // RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_reserva, parent , false);
        return new reservaView(itemView, parent.getContext());
    }

    public AdapterListReservasGestor(ArrayList<ReservaGestor> items) {
        this.items = items;
    }

    /**
     * onCreateViewHolder only ever creates reservaView holders, so this cast holds.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((reservaView)holder).onBind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the given items into the list the adapter already holds and does not keep the
     * argument. The argument must be a different list object, because clear runs before addAll.
     * notifyDataSetChanged then rebinds every card.
     */
    public void updateItems(ArrayList<ReservaGestor> items){
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
