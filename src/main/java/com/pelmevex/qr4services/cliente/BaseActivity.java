/*
 * Base for the app's screens: it runs a fixed creation sequence that subclasses fill in, builds
 * the Retrofit client for the backend, and wraps shared preferences, navigation, toasts, dialogs
 * and a loader. The stored app-type value decides between manager and user mode, which in turn
 * picks the API interface to create and how the toolbar looks. One SharedPreferencesHelper is
 * created lazily and shared by every preference method. The saved language feeds the
 * Accept-Language header on each request, and changing it through the dialog restarts the app from
 * the splash screen.
 */
package com.pelmevex.qr4services.cliente;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelmevex.qr4services.cliente.Activities.SplashActivity;
import com.pelmevex.qr4services.cliente.Model.Constants;
import com.pelmevex.qr4services.cliente.Model.LocaleHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesHelper;
import com.pelmevex.qr4services.cliente.Model.SharedPreferencesName;
import com.pelmevex.qr4services.cliente.Model.TypeApp;
import com.pelmevex.qr4services.cliente.Utilities.QR4GestorAPI;
import com.pelmevex.qr4services.cliente.Utilities.QR4ServicesAPI;
import com.pelmevex.qr4services.cliente.widgets.CustomMessage;
import com.pelmevex.qr4services.cliente.widgets.Loader;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Pattern Gson uses to read and write Date fields: a local date and time joined by a literal
     * T, with no zone and no fractional seconds.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Only one of api and apiGestor is created, chosen by isGestor during onCreate; the other
     * stays null, so subclasses must use the one that matches the current mode.
     */
    public QR4ServicesAPI api;
    public QR4GestorAPI apiGestor;
    private SharedPreferencesHelper sharedPreferencesHelper;
    private CustomMessage customMessage;
    private Loader customLoader;

    /**
     * language, item1 and item2 stay null until the toolbar helpers below look them up, and those
     * helpers use the null checks as set-up-once flags.
     */
    public TextView language;
    public ImageView item1;
    public ImageView item2;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before widgets and customToolBar run, because both look up views;
        // extraData runs before widgets, and continueCreate comes last so subclasses find every
        // field ready.
        setContentView(layout_activity());
        initRetrofit();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        extraData();
        widgets();
        customToolBar();
        continueCreate(savedInstanceState);
    }

    private void initRetrofit() {
        // Read and connect timeouts are five minutes each. The interceptor reads the saved
        // language on every request, so a language change reaches later calls without rebuilding
        // the client. The string resource is used when nothing is stored.
        OkHttpClient client = new OkHttpClient
                .Builder()
                .readTimeout(5, TimeUnit.MINUTES)
                .connectTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder()
                                .addHeader("Accept-Language", (String) getValue(SharedPreferencesName.language, getString(R.string.language)))
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();

        Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.API)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

        // isGestor is read only here, so switching mode with changeTypeApp takes effect only for
        // activities created afterwards.
        if (isGestor()) {
            apiGestor = retrofit.create(QR4GestorAPI.class);
        } else {
            api = retrofit.create(QR4ServicesAPI.class);
        }
    }

    public abstract int layout_activity();
    public abstract void widgets();
    public abstract void extraData();
    public abstract void continueCreate(Bundle savedInstanceState);

    public void customToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Layouts without a toolbar view are skipped. In manager mode the manager title is shown
        // and the logo gets bottom padding from a dimension resource, so both views must exist in
        // any toolbar layout used in that mode.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if (isGestor()) {
                TextView gestorTitle = findViewById(R.id.textView21);
                gestorTitle.setVisibility(View.VISIBLE);

                ImageView icon1 = findViewById(R.id.imageView2);
                icon1.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.padding_image_toolbar));
            }
        }
    }

    /**
     * Left-pads with zeros up to size characters, e.g. time "7" with size 2 gives "07"; input
     * already at or above size comes back unchanged.
     */
    public String addZero(String time, int size) {
        for (int i = time.length(); i < size; i++) {
            time = "0"+time;
        }
        return time;
    }

    public void setDialogChangeLanguage() {
        // The listener and the language label are set up only on the first call; later calls do
        // nothing.
        if (item1 == null) {
            item1 = findViewById(R.id.imageView15);
            item1.setVisibility(View.VISIBLE);
            item1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                    builder.setTitle(getString(R.string.select_language));
                    builder.setCancelable(true);
                    builder.setItems(R.array.languages_app, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The tapped index is looked up in the abbreviation array, so
                            // languages_app and languages_abbr must list the languages in the same
                            // order.
                            String[] abbs = getResources().getStringArray(R.array.languages_abbr);
                            LocaleHelper.setLocale(BaseActivity.this, abbs[i]);
                            finish();
                            // Clearing the task and restarting at the splash screen recreates
                            // every screen, so each one attaches again after the new locale is
                            // set.
                            startActivity(new Intent(BaseActivity.this, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                    });

                    builder.show();
                }
            });

            if (language == null) {
                language = findViewById(R.id.textView12);
                language.setVisibility(View.VISIBLE);
                String textLanguage = (String) getValue(SharedPreferencesName.language, getString(R.string.language));
                // Capitalises the first letter, e.g. "english" becomes "English"; the stored value
                // must not be empty.
                textLanguage = String.valueOf(textLanguage.charAt(0)).toUpperCase() + textLanguage.substring(1);
                language.setText(textLanguage);
            }
        }
    }

    public String actualLanguage() {
        return (String) getValue(SharedPreferencesName.language, getString(R.string.language));
    }

    public void showToast(String msg, int duration) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_toast, findViewById(R.id.toast_layout));
        TextView textView = layout.findViewById(R.id.textView58);
        textView.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(duration);
        // Anchored at the bottom, offset 20 pixels up from the edge.
        toast.setGravity(Gravity.BOTTOM, 0, 20);
        toast.setView(layout);
        toast.show();
    }

    public void setExitToolbar(final Context context) {
        if (item2 == null) {
            item2 = findViewById(R.id.icon2);
            item2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works like setExitToolbar but also swaps in the logout drawable; only the first call has any
     * effect.
     */
    public void setExitToolbarGestor() {
        if (item2 == null) {
            item2 = findViewById(R.id.icon2);
            item2.setVisibility(View.VISIBLE);
            item2.setImageDrawable(getResources().getDrawable(R.drawable.cerrar_sesion));
        }
    }

    public void requestPermissionIO() {
        // Storage permissions are requested only below Android 10. Both are asked for if either
        // one is missing, with request code 0 reported to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    public static void hideKeyboard(Activity activity, boolean hide) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When nothing has focus, a new unattached View stands in so the calls below get a
        // non-null view.
        if (view == null) view = new View(activity);
        if (hide) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void goTo(Class<?> nextActivity, Bundle bundle) {
        Intent intent = new Intent();

        intent.setClass(BaseActivity.this, nextActivity);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Unlike goTo, this clears the task, so the new screen is the only one left and Back does not
     * return to earlier screens.
     */
    public void goToStart(Class<?> nextActivity, Bundle bundle) {
        Intent intent = new Intent();

        intent.setClass(BaseActivity.this, nextActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public boolean isGestor() {
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(this);
        }

        // A missing value defaults to "user". Any stored string other than "user" counts as
        // manager mode, and changeTypeApp writes "gestor" for that mode.
        if (((String) sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.appUser, "user")).equals("user")) {
            return false;
        } else {
            return true;
        }
    }

    public void changeTypeApp(TypeApp typeApp) {
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(this);
        }

        // Any type other than User is stored as manager mode.
        if (typeApp == TypeApp.User) {
            sharedPreferencesHelper.put(SharedPreferencesName.appUser, "user");
        } else {
            sharedPreferencesHelper.put(SharedPreferencesName.appUser, "gestor");
        }
    }

    /**
     * One dialog instance is reused across calls, and its title and text are replaced each time.
     */
    public void showCustomMessage(String title, String msg) {
        if (customMessage == null) {
            customMessage = new CustomMessage(this);
        }

        customMessage.setMessage(title, msg);
        customMessage.show();
    }

    public void showCustomLoader() {
        if (customLoader == null) {
            customLoader = new Loader(this);
        }

        customLoader.show();
    }

    /**
     * Does nothing if the loader was never shown.
     */
    public void dismissCustomLoader() {
        if (customLoader != null) {
            customLoader.dismiss();
        }
    }

    /**
     * This method and the two below act only on a dialog that showCustomMessage has already
     * created; before that they do nothing.
     */
    public void backToLoginMessageFromRegister() {
        if (customMessage != null) {
            customMessage.setActionBackFromRegisterToLogin();
        }
    }

    public void setActionLoginCustomMessage(boolean actionLogin) {
        if (customMessage != null) {
            customMessage.setActionLogin(actionLogin);
        }
    }

    public void dismissCustomMessage() {
        if (customMessage != null) {
            customMessage.dismiss();
        }
    }

    public boolean isInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline; a network that is present but not
        // connected also returns false.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public String getVersion() {
        try {
            // Prefixes the versionName with "v", e.g. 1.4 becomes v1.4; an empty string is
            // returned if the package lookup fails.
            String version = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The second argument is passed to the helper as the fallback value, and callers cast the
     * result to the type they stored.
     */
    public Object getValue(String key, Object value) {
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(this);
        }

        return sharedPreferencesHelper.getSharedPreference(key, value);
    }

    /**
     * Checks only whether the key exists, whatever value it holds.
     */
    public boolean containsValue(String key) {
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(this);
        }

        return sharedPreferencesHelper.contains(key);
    }

    public boolean removeValue(String key) {
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(this);
        }

        return sharedPreferencesHelper.remove(key);
    }

    public boolean saveValue(String key, Object value) {
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(this);
        }

        return sharedPreferencesHelper.put(key, value);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // LocaleHelper receives the activity right after the base context is attached, which
        // happens before onCreate runs.
        LocaleHelper.onAttach(this);
    }
}
