/*
 * Lazily created singleton around a private SharedPreferences file named "PortalAppPrefs". init
 * must run with a Context before getInstance, which throws until then. Repeated init calls keep
 * the first instance.
 */
package jp.co.renvivia.c6develop.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PortalPreferences {

    public final static String TAG = "d";

    private static PortalPreferences instance;

    private final String prefsName = "PortalAppPrefs";
    private SharedPreferences prefs;

    private PortalPreferences(Context context){
        // プリファレンス
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static PortalPreferences getInstance(){
        if (instance == null) {
            throw new IllegalStateException(TAG + " is not initialized, call Initialize(..) method first.");
        }
        return instance;
    }

    public static synchronized void init(Context context){
        if (instance == null) {
            instance = new PortalPreferences(context);
        }
    }

    /**
     * Callers read and edit the file directly; AppUtils keeps its "isRegistrationSent" flag here.
     */
    public SharedPreferences getPrefs() {
        return prefs;
    }
}
