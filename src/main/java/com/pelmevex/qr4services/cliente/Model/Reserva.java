/*
 * Gson-mapped booking: place_title, from_time, to_time and bookings_reserved fill place, fromTime,
 * toTime and members; here members is an int count, while ModelMember maps the same key to a list.
 */
package com.pelmevex.qr4services.cliente.Model;

import com.google.gson.annotations.SerializedName;

public class Reserva {
    public int id;
    public String code;
    @SerializedName(value = "place_title")
    public String place;
    public String date;
    @SerializedName(value = "from_time")
    public String fromTime;
    @SerializedName(value = "to_time")
    public String toTime;
    @SerializedName(value = "bookings_reserved")
    public int members;
}
