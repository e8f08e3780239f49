/*
 * One-field holder for a booking URL string named booking_url.
 */
package com.pelmevex.qr4services.cliente.Model;

public class Booking_URL {
    public String booking_url;
}
