/*
 * Email-and-password body posted by both the client and the staff login calls.
 */
package com.pelmevex.qr4services.cliente.Model.Request;

public class RequestUser {

    public String email;
    public String password;

    public RequestUser(String userEmail, String userPass){
        email = userEmail;
        password = userPass;
    }
}
