package com.pelmevex.qr4services.cliente.Model;

/**
 * Base URL for every Retrofit call. It keeps its trailing slash.
 */
public class Constants {
    public static String API = "https://backend.example/";
}
