/*
 * Wraps one private preferences file named after the app_name string plus "_App", so all instances
 * in the app share one store. put and getSharedPreference choose a typed call from the runtime
 * type of the value or default: String, Integer, Boolean, Float and Long each have their own, and
 * anything else goes through strings. Writes use commit, so they finish synchronously and report
 * success.
 */
package com.pelmevex.qr4services.cliente.Model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmevex.qr4services.cliente.R;

public class SharedPreferencesHelper {

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private Context context;

    public SharedPreferencesHelper(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name) + "_App", Context.MODE_PRIVATE);
        // One editor is created here and reused by put, remove and clear.
        editor = sharedPreferences.edit();
    }

    public boolean put(String var, Object dato) {
        if (dato instanceof String) {
            editor.putString(var, (String) dato);
        } else if (dato instanceof Integer) {
            editor.putInt(var, (Integer) dato);
        } else if (dato instanceof Boolean) {
            editor.putBoolean(var, (Boolean) dato);
        } else if (dato instanceof Float) {
            editor.putFloat(var, (Float) dato);
        } else if (dato instanceof Long) {
            editor.putLong(var, (Long) dato);
        } else {
            // Other types are stored as their toString text; a null dato fails every instanceof
            // test and reaches this call, which throws NullPointerException.
            editor.putString(var, dato.toString());
        }

        // commit writes synchronously and returns true when the write succeeds.
        return editor.commit();
    }

    public Object getSharedPreference(String var, Object defaultValue) {
        if (defaultValue instanceof String) {
            return sharedPreferences.getString(var, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sharedPreferences.getInt(var, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sharedPreferences.getBoolean(var, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sharedPreferences.getFloat(var, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sharedPreferences.getLong(var, (Long) defaultValue);
        } else {
            // For any other default, including null, the default is ignored and the stored string
            // or null is returned.
            return sharedPreferences.getString(var, null);
        }
    }

    public boolean remove(String var) {
        editor.remove(var);
        return editor.commit();
    }

    public void clear() {
        editor.clear();
        editor.commit();
    }

    /**
     * Returns a boxed Boolean.
     */
    public Boolean contains(String var) {
        return sharedPreferences.contains(var);
    }
}
