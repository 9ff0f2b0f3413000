/*
 * Reads the chosen player type from the default shared preferences, or STREAM when none is stored.
 */
package com.rennonor.lagudjremix.lengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, in the app's default preferences.
 */
public class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
