/*
 * Password-recovery reply holding just a message, read from any of three keys, and a status code.
 */
package com.pelmevex.qr4services.cliente.Model.Response;

import com.google.gson.annotations.SerializedName;

public class ResponseRecovery {

    @SerializedName(value = "mensaje",alternate = {"msg","messsage"})
    public String mensaje;
    @SerializedName("status")
    public int status;
}
