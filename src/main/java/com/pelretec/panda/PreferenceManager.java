package com.pelretec.panda;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own stored settings.
 */
public class PreferenceManager {
    private final SharedPreferences preferences;

    public PreferenceManager(Context ctx) {
        preferences = ctx.getSharedPreferences("panda_prefs", Context.MODE_PRIVATE);
    }

    /**
     * The note stored for the Instagram module, or null.
     */
    public String getInstagramNote(String moduleId) {
        return preferences.getString("instagramNote_" + moduleId, null);
    }
}
