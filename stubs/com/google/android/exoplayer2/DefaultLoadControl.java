// Stand-in for ExoPlayer 2.8's load control (not served here): nothing is buffered by the stand-in player.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
