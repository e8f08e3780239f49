/*
 * Staff bookings page with a list of ReservaGestor items; count has no annotation, so Gson maps it
 * from the JSON key count.
 */
package com.pelmevex.qr4services.cliente.Model.Response;

import com.pelmevex.qr4services.cliente.Model.ReservaGestor;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResponseReservasGestor {


    public int count;
    @SerializedName("results")
    public ArrayList<ReservaGestor> results;
}
