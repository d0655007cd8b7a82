/*
 * Deprecated helpers for building queries: concat joins two string arrays, and and combines two
 * selection strings with AND.
 */
package weldatec;

import android.text.TextUtils;

@Deprecated
public final class QueryUtils {
    @Deprecated
    public static String[] concat(String[] array, String[] elements) {
        // A null or empty first array returns the second array itself rather than a copy.
        if ((array == null) || (array.length == 0)) {
            return elements;
        }
        String[] result = new String[array.length + elements.length];
        System.arraycopy(array, 0, result, 0, array.length);
        System.arraycopy(elements, 0, result, array.length, elements.length);
        return result;
    }

    @Deprecated
    public static String and(String selection, String extra) {
        if (TextUtils.isEmpty(selection)) {
            return extra;
        }

        if (TextUtils.isEmpty(extra)) {
            return selection;
        }

        // Each side is wrapped in parentheses so any OR inside keeps its grouping: "a OR b" and
        // "c" give "(a OR b) AND (c)".
        return "(" + selection + ") AND (" + extra + ")";
    }

    private QueryUtils() {
    }
}
