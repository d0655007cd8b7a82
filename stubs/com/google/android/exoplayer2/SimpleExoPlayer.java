// Stand-in for ExoPlayer 2.8's player (not served here): renders nothing; keeps the current window of the
// prepared playlist and the play state.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {
    private int currentWindowIndex;
    private boolean playWhenReady;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        mediaSource.prepareSource(this);
    }

    public void seekTo(int windowIndex, long positionMs) {
        currentWindowIndex = windowIndex;
    }

    public int getCurrentWindowIndex() {
        return currentWindowIndex;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void release() {
        playWhenReady = false;
    }
}
