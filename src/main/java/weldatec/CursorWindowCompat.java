/*
 * Creates a CursorWindow with a chosen size in bytes on Android P and later; older versions have
 * no size parameter, so there windowSizeBytes is ignored and the platform's default size is used.
 */
package weldatec;

import android.database.CursorWindow;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CursorWindowCompat {
    @NonNull
    public static CursorWindow newCursorWindow(@Nullable String name, long windowSizeBytes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new CursorWindow(name, windowSizeBytes);
        } else {
            return new CursorWindow(name);
        }
    }

    private CursorWindowCompat() {
    }
}
