/*
 * Serializable user record mapped by Gson from the keys email, token, user_id and dni, each
 * matching its field name.
 */
package com.pelmevex.qr4services.cliente.Model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {
    @SerializedName(value = "email")
    public String email;
    @SerializedName(value = "token")
    public String token;
    @SerializedName(value = "user_id")
    public int user_id;
    @SerializedName(value = "dni")
    public String dni;
}
