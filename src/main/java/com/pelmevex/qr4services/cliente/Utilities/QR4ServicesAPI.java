/*
 * Retrofit declaration of the client endpoints. Login, register and password recovery take no
 * token; every other method takes the Authorization header, which the details dialog fills as
 * Token followed by the stored user token. The id paths take an int, and the details dialog passes
 * a reservation id to the members call and a member id to the delete call. Each method only
 * describes the request; nothing is sent until the returned Call is executed or enqueued.
 */
package com.pelmevex.qr4services.cliente.Utilities;

import com.pelmevex.qr4services.cliente.Model.Request.RequestRecover;
import com.pelmevex.qr4services.cliente.Model.Request.RequestRegister;
import com.pelmevex.qr4services.cliente.Model.Request.RequestRegisterToken;
import com.pelmevex.qr4services.cliente.Model.Request.RequestUser;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseMasterData;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseMembers;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseRecovery;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseRegister;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseRemoveMember;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseReservas;
import com.pelmevex.qr4services.cliente.Model.Response.ResponseTickets;
import com.pelmevex.qr4services.cliente.Model.User;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface QR4ServicesAPI {

    /**
     * Master data comes back as a Booking_URL wrapped in ResponseMasterData.
     */
    @GET("api/clients/master-data/")
    Call<ResponseMasterData> getURL(@Header("Authorization") String token);

    @POST("api/clients/login/")
    Call<User> login(@Body RequestUser requestUser);

    @POST("api/clients/logout/")
    Call<Object> logout(@Header("Authorization") String token);

    @POST("api/clients/device/register/")
    Call<Object> registerTokenFCM(@Header("Authorization") String token,
                               @Body RequestRegisterToken device);

    /**
     * Returns a ResponseRegister wrapper, unlike login, which maps the reply straight to a User.
     */
    @POST("api/clients/register/")
    Call<ResponseRegister> register(@Body RequestRegister requestUser);

    @POST("api/clients/recover-password/")
    Call<ResponseRecovery> recover_password(@Body RequestRecover requestUser);

    @GET("api/clients/slots-reserved/")
    Call<ResponseReservas> getReservas(@Header("Authorization") String token);

    @GET("api/clients/slots-ticketing-reserved/")
    Call<ResponseTickets> loadTickets(@Header("Authorization") String token);

    @GET("api/clients/slots-reserved/{id}/")
    Call<ResponseMembers> getMembers(@Header("Authorization") String token,
                                     @Path("id") int id);

    /**
     * Returns the raw ResponseBody, so Gson does not parse the reply and the caller must read and
     * close it itself; the set-shared action is issued as a GET.
     */
    @GET("api/clients/slots-ticketing-reserved/{id}/set-shared/")
    Call<ResponseBody> shareTicket(@Header("Authorization") String token,
                                   @Path("id") int id);

    /**
     * Removes a member by sending DELETE on that member's booking id; the details dialog passes
     * Member.id here.
     */
    @DELETE("api/clients/bookings/{id}/")
    Call<ResponseRemoveMember> removeMember(@Header("Authorization") String token,
                                     @Path("id") int id);
}
