/*
 * Push-token registration body that always reports the device name as Android alongside the given
 * token id.
 */
package com.pelmevex.qr4services.cliente.Model.Request;

public class RequestRegisterToken {

    public String registration_id;
    public String name;

    public RequestRegisterToken(String TokenId){
        name = "Android";
        registration_id = TokenId;
    }
}
