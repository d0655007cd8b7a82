/*
 * Turns forward-only window filling on or off for a SQLite cursor on Android P and later; on older
 * versions the call does nothing.
 */
package normevan;

import android.database.sqlite.SQLiteCursor;
import android.os.Build;

import androidx.annotation.NonNull;

public final class SQLiteCursorCompat {
    public static void setForwardOnly(@NonNull SQLiteCursor cursor, boolean forwardOnly) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cursor.setFillWindowForwardOnly(forwardOnly);
        }
    }

    private SQLiteCursorCompat() {
    }
}
