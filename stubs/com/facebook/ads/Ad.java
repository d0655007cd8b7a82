// Stand-in for the Audience Network SDK (not served here): what every ad object is to its listener.
package com.facebook.ads;

public interface Ad {
}
