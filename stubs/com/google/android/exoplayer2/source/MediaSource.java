// Stand-in for ExoPlayer 2.8's media source (not served here): an entry of the stand-in player's playlist.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.SimpleExoPlayer;

public interface MediaSource {
    /**
     * Called by the player this source is prepared for.
     */
    default void prepareSource(SimpleExoPlayer player) {
    }
}
