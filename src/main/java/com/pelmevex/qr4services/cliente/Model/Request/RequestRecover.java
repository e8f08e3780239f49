/*
 * Request body for the password-recovery call, carrying only the user's email.
 */
package com.pelmevex.qr4services.cliente.Model.Request;

public class RequestRecover {

    public String email;

    public RequestRecover(String UserEmail) {
        email = UserEmail;
    }
}
