/*
 * Delete-member reply; the details dialog treats status 1 as success and shows the message to the
 * user otherwise.
 */
package com.pelmevex.qr4services.cliente.Model.Response;

import com.google.gson.annotations.SerializedName;

public class ResponseRemoveMember {
    @SerializedName(value = "mensaje",alternate = {"msg","messsage"})
    public String mensaje;
    @SerializedName("status")
    public int status;
}
