// Stand-in for ExoPlayer 2.8's playlist (not served here): keeps its sources; a removal moves the player's
// window as the real one does, on the main thread after the call rather than at once.
package com.google.android.exoplayer2.source;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;
import java.util.List;

public class DynamicConcatenatingMediaSource implements MediaSource {
    private final List<MediaSource> mediaSources = new ArrayList<>();
    private SimpleExoPlayer player;

    public void addMediaSource(MediaSource mediaSource) {
        mediaSources.add(mediaSource);
    }

    /**
     * A window after the removed one moves down by one; removing the current last window moves to
     * the new last one, and removing any other current window plays the one that took its place.
     */
    public void removeMediaSource(final int index) {
        mediaSources.remove(index);
        final int size = mediaSources.size();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    int window = player.getCurrentWindowIndex();
                    if (index < window || window >= size) {
                        player.seekTo(Math.max(window - 1, 0), 0);
                    }
                }
            }
        });
    }

    @Override
    public void prepareSource(SimpleExoPlayer player) {
        this.player = player;
    }
}
