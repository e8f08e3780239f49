/*
 * Gson-mapped booking member: member_dni and member_type fill dni and type; showDetail starts
 * false.
 */
package com.pelmevex.qr4services.cliente.Model;

import com.google.gson.annotations.SerializedName;

public class Member {
    public boolean showDetail = false;
    public int id;
    @SerializedName(value = "member_dni")
    public String dni;
    @SerializedName(value = "member_type")
    public String type;
}
