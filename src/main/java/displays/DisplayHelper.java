package displays;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class DisplayHelper {
    public static final String PRESENTATION_CATEGORY =
            "android.hardware.display.category.PRESENTATION";

    /**
     * Holds one helper per Context. Every access synchronizes on this map because WeakHashMap is
     * not thread-safe. Each helper holds its Context, so the map holds the helper only weakly and
     * the Context can still be collected.
     */
    private static final WeakHashMap<Context, WeakReference<DisplayHelper>> instances = new WeakHashMap<>();

    private final Context context;

    private DisplayHelper(Context context) {
        this.context = context;
    }

    @NonNull
    public static DisplayHelper getInstance(@NonNull Context context) {
        synchronized (instances) {
            // The lookup goes by the Context's equals and hashCode, so the same Context returns the
            // same helper for as long as that helper is still held.
            WeakReference<DisplayHelper> cached = instances.get(context);
            DisplayHelper instance = cached != null ? cached.get() : null;

            if (instance == null) {
                instance = new DisplayHelper(context);
                instances.put(context, new WeakReference<>(instance));
            }

            return instance;
        }
    }

    /**
     * Returns null when no display has the given id.
     */
    @Nullable
    public Display getDisplay(int id) {
        return ((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(id);
    }

    @NonNull
    public Display[] getDisplays() {
        return ((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplays();
    }

    /**
     * A null category returns all displays, while PRESENTATION_CATEGORY limits the result to
     * displays suited for presentations.
     */
    @NonNull
    public Display[] getDisplaysByCategory(@Nullable String category) {
        return ((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplays(category);
    }
}
