/*
 * Gson-mapped record whose bookings_reserved JSON array fills members, a list of Member entries.
 */
package com.pelmevex.qr4services.cliente.Model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ModelMember {
    public int id;
    @SerializedName(value = "bookings_reserved")
    public ArrayList<Member> members;
}
