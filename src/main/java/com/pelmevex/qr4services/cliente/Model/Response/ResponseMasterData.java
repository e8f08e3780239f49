/*
 * Gson target for the master-data reply: a Booking_URL result, an untyped extra value, a status
 * code, and a message accepted under mensaje, msg or messsage.
 */
package com.pelmevex.qr4services.cliente.Model.Response;

import com.pelmevex.qr4services.cliente.Model.Booking_URL;
import com.google.gson.annotations.SerializedName;

public class ResponseMasterData {
    @SerializedName("results")
    public Booking_URL results;
    @SerializedName("extra")
    public Object extra;
    @SerializedName(value = "mensaje",alternate = {"msg","messsage"})
    public String mensaje;
    @SerializedName("status")
    public int status;
}
