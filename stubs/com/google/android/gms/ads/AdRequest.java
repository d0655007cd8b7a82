// Stand-in for Google Mobile Ads (not served here): the request the code builds and passes to each load.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
