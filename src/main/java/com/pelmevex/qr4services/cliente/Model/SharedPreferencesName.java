/*
 * Key strings for SharedPreferencesHelper; the bookings fragment reads tokenUser for auth and
 * language for the Accept-Language header.
 */
package com.pelmevex.qr4services.cliente.Model;

public class SharedPreferencesName {
    public static String appUser = "appUser";

    public static String tokenUser = "tokenUser";

    public static String emailUser = "emailUser";

    public static String idUser = "idUser";

    public static String language = "language";

    public static String tokenFCM = "tokenFCM";
}
