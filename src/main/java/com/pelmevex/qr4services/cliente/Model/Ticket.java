/*
 * Gson-mapped ticket that is Serializable, so Java serialization can carry it; qr_code, from_time,
 * to_time, place_image and place_title fill qr, date_start, date_end, url and title_event.
 */
package com.pelmevex.qr4services.cliente.Model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Ticket implements Serializable {
    public int id;
    public boolean is_cancellable;
    public String document_number;
    public boolean is_shared;
    @SerializedName(value = "qr_code")
    public String qr;
    @SerializedName(value = "from_time")
    public String date_start;
    @SerializedName(value = "to_time")
    public String date_end;
    @SerializedName(value = "date")
    public String date;
    @SerializedName(value = "place_image")
    public String url;
    @SerializedName(value = "place_title")
    public String title_event;
}
