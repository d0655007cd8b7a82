// Stand-in for ExoPlayer 2.8's controller (not served here): only the listener told when it shows or hides.
package com.google.android.exoplayer2.ui;

public final class PlayerControlView {
    private PlayerControlView() {
    }

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
