package com.pelmevex.qr4services.cliente.Model;

/**
 * Base URL for every Retrofit call. It keeps its trailing slash. The system property api.url, when
 * given, replaces it.
 */
public class Constants {
    public static String API = System.getProperty("api.url", "https://backend.example/");
}
