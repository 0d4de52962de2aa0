/*
 * Builds IPlayer implementations from a type code: SYSTEM_PLAYER yields a new AndroidMediaPlayer,
 * and any other code returns null, so callers must check the result.
 */
package com.solletia.nscreen.adapter.music.player;

import com.solletia.nscreen.adapter.music.utils.LOG;

public class PlayerFactory {
    public static final int SYSTEM_PLAYER = 1;

    private static final String TAG = "PlayerFactory";

    public static IPlayer getInstance(int playerType) {
        LOG.D(TAG, "getInstance=========type===" + playerType);
        synchronized (PlayerFactory.class) {
            IPlayer player = null;
            switch (playerType) {
                case SYSTEM_PLAYER:
                    player = new AndroidMediaPlayer();
                    break;
            }
            return player;
        }
    }

}
