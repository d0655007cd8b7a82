// Stand-in for ExoPlayer 2.8's data source factory (not served here): nothing is read by the stand-in player.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory {
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
