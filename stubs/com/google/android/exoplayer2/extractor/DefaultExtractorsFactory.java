// Stand-in for ExoPlayer 2.8's extractors factory (not served here): nothing is extracted by the stand-in player.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
