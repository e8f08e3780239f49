/*
 * Reply to the ticket request, listing Ticket items with a message and status; it alone among
 * these responses implements Serializable, and it carries no extra field.
 */
package com.pelmevex.qr4services.cliente.Model.Response;

import com.pelmevex.qr4services.cliente.Model.Ticket;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseTickets implements Serializable {

    @SerializedName("results")
    public ArrayList<Ticket> results;
    @SerializedName(value = "mensaje",alternate = {"msg","messsage"})
    public String mensaje;
    @SerializedName("status")
    public int status;
}
