/*
 * Turns Firebase Cloud Messaging data messages into one system notification, and sends refreshed
 * device tokens to the backend. onMessageReceived passes a non-empty data map to
 * showNotification(Map), which reads the title, body and an optional url. It then calls
 * showNotification(String, String, String), which creates the channel, picks what a tap opens, and
 * posts under one fixed ID; booking messages also broadcast a reload. onNewToken stores the token
 * and, when a user token is saved, calls initRetrofit before sendTokenFCM, because sendTokenFCM
 * sends only through whichever API field initRetrofit has set.
 */
package com.pelmevex.qr4services.cliente.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelmevex.qr4services.cliente.Activities.Gestor.NuevaReservaGestor;
import com.pelmevex.qr4services.cliente.Activities.SplashActivity;
import com.pelmevex.qr4services.cliente.Fragment.ReservasGestorFragment;
import com.pelmevex.qr4services.cliente.Model.Constants;
import com.pelmevex.qr4services.cliente.Model.Request.RequestRegisterToken;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.R;
import com.pelmevex.qr4services.cliente.Utilities.QR4GestorAPI;
import com.pelmevex.qr4services.cliente.Utilities.QR4ServicesAPI;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The same ID is used to create the channel and to build each notification, so on Android 8+
     * the notification is posted to the channel created just before it.
     */
    String CHANNEL_ID = "com.pelmevex.qr4services.cliente.msg";
    String GROUP_KEY = "com.pelmevex.qr4services.cliente.group";
    /**
     * Every notify call reuses this ID, so a new message replaces the notification on screen
     * instead of adding a second one.
     */
    int notificationID = 1;

    public QR4ServicesAPI api;
    public QR4GestorAPI gestorAPI;

    /**
     * Gson reads and writes Date fields as year-month-day, a literal 'T', then 24-hour
     * hours:minutes:seconds, with no time zone part.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only messages with at least one data key are handled; a message whose data map is empty
        // posts nothing here.
        if (remoteMessage.getData().size() > 0) {
            try {
                showNotification(remoteMessage.getData());
            } catch (NullPointerException ex) {
                // The error is logged and the service keeps running, so one malformed message
                // cannot stop later ones.
                ex.printStackTrace();
            }
        }
    }


    /**
     * The "tit" and "bod" keys give the title and body. The url stays "" unless the value
     * "booking-detail" appears under any key, and the empty string later chooses the splash screen
     * as the tap target. If the title or body is missing or empty, nothing is posted.
     */
    private void showNotification(Map<String, String> data) {

        try {

            String title = data.get("tit");
            String body = data.get("bod");
            String url = "";

            // containsValue scans the values of every key, so "booking-detail" under any key turns
            // on the url branch.
            if (data.containsValue("booking-detail")){
                url = data.get("url");
            }

            if (title != null && !title.isEmpty() && body != null && !body.isEmpty()) {
                showNotification(title, body, url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The url decides both the tap target and whether a reload broadcast is sent; the title and
     * body are shown as given.
     */
    private void showNotification(String title, String body, String url) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0; older versions rely on the builder
        // priority set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("QR4Services Client Channel");
            notificationChannel.enableLights(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        PendingIntent pIntent;

        // A non-empty url marks a booking message. A tap opens NuevaReservaGestor with the url as
        // an extra, and CLEAR_TOP brings an existing instance of it to the top. An empty url
        // instead restarts the app at the splash screen in a fresh task.
        if (!url.isEmpty()){
            Intent intent = new Intent(this, NuevaReservaGestor.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(NuevaReservaGestor.NUEVA_RESERVA,url);
            // Request codes 0 and 1 keep the two PendingIntents distinct, so neither overwrites
            // the other's extras. A newer booking's url replaces the one of an unused earlier tap.
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            // The broadcast goes out when the notification is posted, not when it is tapped, so
            // any listening booking list reloads at once.
            sendMessageReload();
        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // CANCEL_CURRENT drops any earlier PendingIntent with request code 1 and creates a new
            // one.
            pIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        }


        // DEFAULT_ALL applies the default sound, vibration and lights; auto-cancel removes the
        // notification on tap; PRIORITY_HIGH covers versions that have no channel importance.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("msg")
                .setGroup(GROUP_KEY)
                .setChannelId(CHANNEL_ID)
                .setContentIntent(pIntent);

        notificationManager.notify(notificationID, notificationBuilder.build());
    }

    /**
     * The action string comes from ReservasGestorFragment; the intent carries no extras, only the
     * signal to reload.
     */
    private void sendMessageReload(){
        Intent intent = new Intent(ReservasGestorFragment.NOTIFICATION_RELOAD);
        sendBroadcast(intent);
    }

    /**
     * The token is always saved locally. It is sent right away only when a user token is also
     * stored; otherwise only the saved copy remains.
     */
    @Override
    public void onNewToken(String token) {

        Log.d("ContentValues", "Refreshed token");
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this);
        sharedPreferencesHelper.put(SharedPreferencesName.tokenFCM,token);

        if (sharedPreferencesHelper.contains(SharedPreferencesName.tokenUser)){
            initRetrofit();
            sendTokenFCM(sharedPreferencesHelper,token);
        }
    }

    /**
     * Targets Constants.API with 5-minute read and connect timeouts and a language-header
     * interceptor. Each call fills exactly one field: gestorAPI when isGestor is true, api
     * otherwise.
     */
    private void initRetrofit(){

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(5, TimeUnit.MINUTES)
                .connectTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // The preference is read on every request, so a change of language applies
                        // to the next call; R.string.language is the fallback.
                        SharedPreferencesHelper  sharedPreferencesHelper = new SharedPreferencesHelper(MyFirebaseMessagingService.this);
                        Request newRequest = chain.request().newBuilder()
                                .addHeader("Accept-Language", (String) sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.language, getString(R.string.language)))
                                .build();
                        return chain.proceed(newRequest);
                    }
                })
                .build();

        Gson gson = new GsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .create();

        Retrofit client_retrofit = new retrofit2.Retrofit.Builder()
                .baseUrl(Constants.API)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

        if (isGestor()){
            gestorAPI = client_retrofit.create(QR4GestorAPI.class);
        } else {
            api = client_retrofit.create(QR4ServicesAPI.class);
        }
    }

    /**
     * A missing appUser defaults to "user" and counts as not a manager; any other stored value
     * counts as one.
     */
    private boolean isGestor(){
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(this);
        String appUser = (String) sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.appUser,"user");
        return !appUser.equals("user");
    }

    /**
     * Each non-null interface sends the request. If an earlier call on the same instance set the
     * other field, both requests go out.
     */
    private void sendTokenFCM(SharedPreferencesHelper sharedPreferencesHelper, String token){

        RequestRegisterToken requestRegisterToken = new RequestRegisterToken(token);

        if (gestorAPI != null){
            // The header value is "Token " followed by the stored user token.
            Call<Object> call = gestorAPI.registerTokenFCM("Token " + sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.tokenUser,""), requestRegisterToken);
            call.enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, retrofit2.Response<Object> response) {
                    // The outcome is only logged; there is no retry, and the token stays saved
                    // locally.
                    if (response.isSuccessful()){
                        Log.d("TokenFCM","OK");
                    } else {
                        Log.d("TokenFCM","Not send");
                    }
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    Log.d("TokenFCM","Error send");
                }
            });
        }

        if (api != null){
            Call<Object> call = api.registerTokenFCM("Token " + sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.tokenUser,""), requestRegisterToken);
            call.enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, retrofit2.Response<Object> response) {
                    if (response.isSuccessful()){
                        Log.d("TokenFCM","OK");
                    } else {
                        Log.d("TokenFCM","Not send");
                    }
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    Log.d("TokenFCM","Error send");
                }
            });
        }
    }



}
