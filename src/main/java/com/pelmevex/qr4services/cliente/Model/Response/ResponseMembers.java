/*
 * Gson target for one reserved slot's details, whose results object supplies the member list the
 * details dialog reads, plus extra, message and status.
 */
package com.pelmevex.qr4services.cliente.Model.Response;

import com.pelmevex.qr4services.cliente.Model.ModelMember;
import com.google.gson.annotations.SerializedName;

public class ResponseMembers {

    @SerializedName("results")
    public ModelMember results;
    @SerializedName("extra")
    public Object extra;
    @SerializedName(value = "mensaje",alternate = {"msg","messsage"})
    public String mensaje;
    @SerializedName("status")
    public int status;
}
