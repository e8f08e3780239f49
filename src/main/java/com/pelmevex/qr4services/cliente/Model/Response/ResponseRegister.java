/*
 * Registration reply carrying the User returned under results, an untyped extra value, a message
 * taken from mensaje, msg or messsage, and a status.
 */
package com.pelmevex.qr4services.cliente.Model.Response;

import com.pelmevex.qr4services.cliente.Model.User;
import com.google.gson.annotations.SerializedName;

public class ResponseRegister {

    @SerializedName("results")
    public User results;
    @SerializedName("extra")
    public Object extra;
    @SerializedName(value = "mensaje",alternate = {"msg","messsage"})
    public String mensaje;
    @SerializedName("status")
    public int status;
}
