/*
 * Drives the app once from launch to a settled screen and reports what that screen shows. start
 * fills storage with copyTree, builds the launcher activity, then loops at most twenty times.
 * After settle drains the main looper, each pass either answers a new permission request or builds
 * the next in-app activity that was started, and the loop stops when nothing more was started.
 * printScreen then walks the views with find and reports the toolbar, tabs, visible grids and
 * texts, plus any showing dialog; drawPng saves pictures only when graphics are native.
 */
package com.download.story.status.statussaver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.download.story.status.statussaver.adapter.Adapter;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the app with Robolectric as its host, doing a phone's part and no more: lays external
 * storage from -Dstorage=DIR, launches the launcher activity, taps Allow on the storage prompt,
 * follows the activities the app starts, runs the main looper until it settles, then prints the
 * screen (and, with native graphics, writes target/app-start.png). Run it with the README's
 * start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // There is no default folder; a missing property stops the run before anything is
        // launched.
        String storage = System.getProperty("storage");
        if (storage == null) {
            throw new IllegalArgumentException("name the phone's storage folder: -Dstorage=DIR");
        }
        // The copy goes into the external storage directory Robolectric provides, which is where
        // Environment calls in the app will look.
        copyTree(new File(storage).toPath(), Environment.getExternalStorageDirectory().toPath());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start and resume, as a real launch would.
        Activity top = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        List<Activity> stack = new ArrayList<>();
        stack.add(top);
        // This holds the last request answered, so the same request object is not granted again on
        // the next pass.
        ShadowActivity.PermissionsRequest answered = null;
        // The twenty-step cap ends the run even if the app keeps asking for permissions or
        // starting activities.
        for (int step = 0; step < 20; step++) {
            settle();
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                // the user taps Allow; as on a phone, holding WRITE_EXTERNAL_STORAGE implies READ
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                if (Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // The result goes straight to the asking activity, then the loop settles again to
                // see what the grant caused.
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                continue;
            }
            // Each call takes one started intent off the queue; null means nothing further was
            // started.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // Only explicit intents for this package are built; implicit ones, with no component,
            // fall to the else branch and are only printed.
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("(the app started " + next.getComponent().getShortClassName() + ")");
                top = Robolectric.buildActivity(activityClass(next), next).setup().get();
                stack.add(top);
            } else {
                System.out.println("(the app asked another app for: " + next + ")");
            }
        }
        settle();
        // Activities that finished are dropped. If none remain, the last built one is still
        // printed.
        stack.removeIf(Activity::isFinishing);
        top = stack.isEmpty() ? top : stack.get(stack.size() - 1);
        printScreen(top);
    }

    /**
     * The intent must name a component; asSubclass throws ClassCastException if that class is not
     * an Activity.
     */
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Runs what is queued on the main looper, letting AsyncTasks finish on their pool threads. */
    private static void settle() throws InterruptedException {
        // Ten rounds each advance the main looper clock by 4 seconds and sleep 100 ms, so pool
        // threads can post results; the final idle runs what the last sleep let them post.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void copyTree(Path from, Path to) throws Exception {
        // Files.walk yields a folder before its contents, so each directory exists before its
        // files are copied. The root itself relativizes to an empty path and maps onto the
        // destination root.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING lets a rerun overwrite earlier copies; COPY_ATTRIBUTES
                    // keeps the source file times.
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void printScreen(Activity top) throws Exception {
        System.out.println("== screen ==");
        System.out.println("activity: " + top.getClass().getSimpleName());
        if (top instanceof AppCompatActivity && ((AppCompatActivity) top).getSupportActionBar() != null) {
            System.out.println("toolbar: " + ((AppCompatActivity) top).getSupportActionBar().getTitle());
        }
        View root = top.getWindow().getDecorView();
        for (TabLayout tabs : find(root, TabLayout.class)) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TabLayout.Tab tab = tabs.getTabAt(i);
                System.out.println("tab: " + tab.getText() + (tab.isSelected() ? " (selected)" : ""));
            }
        }
        for (RecyclerView grid : find(root, RecyclerView.class)) {
            // Grids off screen, or with some other adapter, are skipped, so only the visible list
            // of the app's items is printed.
            if (!grid.getGlobalVisibleRect(new Rect()) || !(grid.getAdapter() instanceof Adapter)) {
                continue;
            }
            System.out.println("grid: " + grid.getAdapter().getItemCount() + " entries");
            for (String path : ((Adapter) grid.getAdapter()).getItems()) {
                System.out.println("  " + new File(path).getName());
            }
        }
        for (TextView text : find(root, TextView.class)) {
            // A text is printed only if it is visible and non-empty, and is neither a toolbar
            // title nor inside a tab layout, since those were reported above.
            if (text.getGlobalVisibleRect(new Rect()) && !(text.getParent() instanceof Toolbar) && text.getText().length() > 0
                    && find(root, TabLayout.class).stream().noneMatch(t -> isInside(text, t))) {
                System.out.println("text: " + text.getText());
            }
        }
        // Pictures are drawn only in native graphics mode; otherwise only the text report is
        // produced.
        boolean render = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));
        if (render) {
            drawPng(root, "app-start.png");
        }
        // A dialog has its own window, so its views are searched from its own decor view rather
        // than the activity's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            for (TextView text : find(dialog.getWindow().getDecorView(), TextView.class)) {
                // isShown also checks that every ancestor is visible, so hidden parts of the
                // dialog are left out.
                if (text.isShown() && text.getText().length() > 0) {
                    System.out.println("dialog: " + text.getText());
                }
            }
            if (render) {
                drawPng(dialog.getWindow().getDecorView(), "app-start-dialog.png");
            }
        }
    }

    private static void drawPng(View view, String name) throws Exception {
        // a settled screen: the grid's layout animation, timed by frames no one draws here, is over
        find(view, ViewGroup.class).forEach(group -> group.setLayoutAnimation(null));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The picture goes under target in the working directory; mkdirs creates that folder if it
        // is missing.
        File png = new File(System.getProperty("user.dir"), "target/" + name);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png);
    }

    private static boolean isInside(View view, View ancestor) {
        // The walk stops once a parent is not a View, such as the view root at the top of the
        // window.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pre-order and recursive: the given view itself is included if it matches, then each child
     * subtree in index order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
