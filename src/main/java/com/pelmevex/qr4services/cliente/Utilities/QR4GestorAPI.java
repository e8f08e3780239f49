/*
 * Retrofit declaration of the staff endpoints: login posts credentials and returns a User, and
 * every later call sends the session token in the Authorization header. Each method yields a Call
 * that the caller executes or enqueues, with bodies converted by whatever converter the Retrofit
 * instance was built with. The bookings list takes its whole address at call time through @Url, so
 * Retrofit resolves a relative value against the base URL and lets an absolute one replace it.
 */
package com.pelmevex.qr4services.cliente.Utilities;

import com.pelmevex.qr4services.cliente.Model.Reporting;
import com.pelmevex.qr4services.cliente.Model.Request.RequestRegisterToken;
import com.pelmevex.qr4services.cliente.Model.Request.RequestUser;
import com.pelmevex.qr4services.cliente.Model.ReservaGestor;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseReservasGestor;
import com.pelmevex.qr4services.cliente.Model.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface QR4GestorAPI {

    @POST("api/staff/login/")
    Call<User> login(@Body RequestUser requestUser);

    @POST("api/staff/logout/")
    Call<Object> logout(@Header("Authorization") String token);

    @POST("api/staff/device/register/")
    Call<Object> registerTokenFCM(@Header("Authorization") String token,
                               @Body RequestRegisterToken device);




    //Url unica url

    //Path tiene variables de ruta es decir donde hay unos {} con texto en el medio
    @GET
    Call<ResponseReservasGestor> reservas(@Header("Authorization") String token,
                                          @Url String URL_reservas);

    /**
     * Fetches one booking by id, given as a string and substituted into the {id} path segment.
     */
    @GET("api/staff/bookings/{id}/")
    Call<ReservaGestor> reserva(@Header("Authorization") String token,
                                @Path("id") String id);


    /**
     * Ticketing report for one day, sent as the date query parameter, which Retrofit appends as
     * ?date=value.
     */
    @GET("api/staff/bookings/ticketing-report")
    Call<Reporting> reporting(@Header("Authorization") String token,
                              @Query("date") String fecha);

}
