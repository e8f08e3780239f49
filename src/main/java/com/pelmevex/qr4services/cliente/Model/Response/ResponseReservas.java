/*
 * Reply to the reserved-slots request, giving a list of Reserva items under results together with
 * an extra value, a message from any of three keys, and a status.
 */
package com.pelmevex.qr4services.cliente.Model.Response;

import com.pelmevex.qr4services.cliente.Model.Reserva;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResponseReservas {

    @SerializedName("results")
    public ArrayList<Reserva> results;
    @SerializedName("extra")
    public Object extra;
    @SerializedName(value = "mensaje",alternate = {"msg","messsage"})
    public String mensaje;
    @SerializedName("status")
    public int status;
}
