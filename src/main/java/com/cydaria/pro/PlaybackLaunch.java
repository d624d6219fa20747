/*
 * Allows a manual link only for non-external video; a null overlay counts as allowed, and only an
 * explicit false blocks it.
 */
package com.cydaria.pro;

import androidx.annotation.Nullable;

final class PlaybackLaunch{
    private PlaybackLaunch(){
    }

    static boolean allowManualLink(boolean externalVideo,@Nullable Boolean overlay){
        return !externalVideo&&!Boolean.FALSE.equals(overlay);
    }
}
