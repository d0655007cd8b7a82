// Stand-in for ExoPlayer 2.8's track selector (not served here): the stand-in player selects no tracks.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
