/*
 * One staff booking row; Gson parses the two datetime fields into Date with the fragment's
 * pattern, and showNota starts false.
 */
package com.pelmevex.qr4services.cliente.Model;

import java.util.Date;

public class ReservaGestor {
    public int id;
    public Date from_datetime;
    public Date to_datetime;
    public String enumeration_title;
    public String booking_type_title;
    public String booking_type_price;
    public String member_full_name;
    public String notes;

    public boolean showNota = false;
}
