/*
 * Reads the player type from the default shared preferences by parsing the stored enum name.
 */
package com.evvotia.md;

import android.content.Context;
import android.preference.PreferenceManager;

/** The saved player type, STREAM unless another was chosen. */
final class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // The default is the name of STREAM, so a missing key parses back to STREAM through
        // valueOf.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
