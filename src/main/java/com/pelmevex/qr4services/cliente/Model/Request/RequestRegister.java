/*
 * Registration request body whose public field names match the snake_case JSON keys it sends,
 * since Gson serializes fields by name.
 */
package com.pelmevex.qr4services.cliente.Model.Request;

public class RequestRegister {
    public String first_name;
    public String last_name;
    public String email;
    public String password;
    public String dni;
    public Boolean privacy_policy;
    public Boolean advertisements;
    public Boolean is_subscribed;

    /**
     * Argument order differs from field order: the DNI comes third, ahead of email and password,
     * so callers must pass it in that position.
     */
    public RequestRegister(String name, String surname, String DNI,String UserEmail,String UserPass,Boolean privacyPolicy,Boolean Advertisements,Boolean isSubscribed){
        first_name = name;
        last_name = surname;
        email = UserEmail;
        password = UserPass;
        dni = DNI;
        privacy_policy = privacyPolicy;
        advertisements = Advertisements;
        is_subscribed = isSubscribed;
    }
}
