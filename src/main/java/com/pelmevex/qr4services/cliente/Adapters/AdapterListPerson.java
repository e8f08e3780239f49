/*
 * Binds each Member to a RecyclerView row that shows its dni and type, plus a detail button and a
 * removal panel whose visibility follows the member's showDetail flag. On bind, each row stores
 * its adapter position as the view tag. The click listener, set once in the holder, reads that
 * tag, so each click reaches the dialog with the row's current position. The Dialog given to the
 * constructor must be a DetallesDialog, because both click cases cast it to that type.
 */
package com.pelmevex.qr4services.cliente.Adapters;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmevex.qr4services.cliente.Model.Member;
import com.pelmevex.qr4services.cliente.R;
import com.pelmevex.qr4services.cliente.widgets.DetallesDialog;

import java.util.ArrayList;

public class AdapterListPerson extends RecyclerView.Adapter<AdapterListPerson.ViewHolder> {
    public Dialog context;

    private ArrayList<Member> list;

    public AdapterListPerson(Dialog context, ArrayList<Member> data) {

        this.context = context;
        this.list = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_personal, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The tag is refreshed on every bind because holders are reused for other positions, and
        // the listener learns which member it shows only through the tag.
        holder.view.setTag(position);
        holder.dni.setText(list.get(position).dni);
        // The type is wrapped as "( type )", with spaces inside the parentheses.
        holder.type.setText("( " + list.get(position).type + " )");

        // When showDetail is true, the removal panel is shown and the button is hidden with
        // INVISIBLE, which keeps its space. When it is false, the button shows and the panel is
        // GONE.
        holder.linearLayout.setVisibility(list.get(position).showDetail ? View.VISIBLE : View.GONE);
        holder.showDialog.setVisibility(list.get(position).showDetail ? View.INVISIBLE : View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View view;

        TextView dni;
        TextView type;
        ImageButton showDialog;
        Button delete;
        LinearLayout linearLayout;

        ViewHolder(View view) {
            super(view);
            this.view = view;

            showDialog = view.findViewById(R.id.imageButton);
            linearLayout = view.findViewById(R.id.deletePerson);

            this.dni = view.findViewById(R.id.textView22);
            this.type = view.findViewById(R.id.textView24);
            delete = view.findViewById(R.id.button7);

            // One listener handles both buttons and tells them apart by view id in onClick.
            delete.setOnClickListener(this);
            showDialog.setOnClickListener(this);

        }

        public void onClick(View v) {
            switch (v.getId()) {
                // Asks the dialog to open the member at this row's position, then switches this
                // row's views directly. This code does not set showDetail, so a later rebind shows
                // whatever that flag holds then.
                case R.id.imageButton:
                    ((DetallesDialog) context).openDialog((int) view.getTag());
                    showDialog.setVisibility(View.INVISIBLE);
                    linearLayout.setVisibility(View.VISIBLE);
                    break;
                // Removal is handed to the dialog along with the position read from the tag.
                case R.id.button7:
                    ((DetallesDialog) context).removeSelect((int) view.getTag());
                    break;
            }


        }
    }
}
