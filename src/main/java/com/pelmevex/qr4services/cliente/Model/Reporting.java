/*
 * Holds two file names, bookings_filename and bookings_amount_filename, as plain strings.
 */
package com.pelmevex.qr4services.cliente.Model;

public class Reporting {
    public String bookings_filename;
    public String bookings_amount_filename;
}
