package com.pelmevex.qr4services.cliente.Model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the language picked in the app under SharedPreferencesName.language and applies it to a
 * context's resources. With none stored, the context keeps the device's language.
 */
public class LocaleHelper {

    public static void onAttach(Context context) {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        if (sharedPreferencesHelper.contains(SharedPreferencesName.language)) {
            apply(context, (String) sharedPreferencesHelper.getSharedPreference(SharedPreferencesName.language, ""));
        }
    }

    public static void setLocale(Context context, String language) {
        new SharedPreferencesHelper(context).put(SharedPreferencesName.language, language);
        apply(context, language);
    }

    private static void apply(Context context, String language) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(new Locale(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
