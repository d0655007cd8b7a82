/*
 * Checks the launcher shortcuts end to end. It reads the shortcuts XML named by FirstActivity's
 * android.app.shortcuts meta-data, rebuilds each intent and its extras from the parsed tags, and
 * launches ShortcutsReceiver with each one. Without storage granted, a shortcut leads to
 * FirstActivity. With it, each leads to MainActivity with SHORTCUT_ACTION and its whichTab extra,
 * and MainActivity selects the matching tab.
 */
package com.download.story.status.statussaver.act.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/** The launcher shortcuts: declared on FirstActivity, opened through ShortcutsReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsReceiverTest {

    /**
     * Attribute lookups need this namespace; with any other namespace, getAttributeValue gives
     * null.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intents of the shortcuts xml that the launcher activity's meta-data names. */
    private List<Intent> launcherShortcuts() throws Exception {
        // The meta-data value is the resource id of the shortcuts XML, which must be
        // R.xml.shortcuts.
        int xml = app.getPackageManager().getActivityInfo(new ComponentName(app, FirstActivity.class),
                PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts");
        assertEquals(R.xml.shortcuts, xml);
        List<Intent> intents = new ArrayList<>();
        XmlResourceParser parser = app.getResources().getXml(xml);
        // Walks the parser events until END_DOCUMENT, acting only on start tags.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("intent")) {
                intents.add(new Intent(parser.getAttributeValue(ANDROID, "action")).setClassName(
                        parser.getAttributeValue(ANDROID, "targetPackage"), parser.getAttributeValue(ANDROID, "targetClass")));
            } else if (event == XmlPullParser.START_TAG && parser.getName().equals("extra")) {
                // Each extra tag goes onto the most recently read intent; an extra that came
                // before any intent would throw an index error here.
                intents.get(intents.size() - 1).putExtra(parser.getAttributeValue(ANDROID, "name"),
                        parser.getAttributeValue(ANDROID, "value"));
            }
        }
        return intents;
    }

    private Intent open(Intent shortcut) {
        ShortcutsReceiver receiver = Robolectric.buildActivity(ShortcutsReceiver.class, shortcut).setup().get();
        // The receiver forwards its intent and finishes at once, so the only trace it leaves is
        // the activity it started.
        assertTrue(receiver.isFinishing());
        return shadowOf(receiver).getNextStartedActivity();
    }

    @Test
    public void shortcutsOpenTheirTabOrFirstAskForStorage() throws Exception {
        List<Intent> shortcuts = launcherShortcuts();
        assertEquals(2, shortcuts.size());
        assertEquals(ShortcutsReceiver.class.getName(), shortcuts.get(0).getComponent().getClassName());
        // Before storage is granted, the first shortcut leads to FirstActivity instead of
        // MainActivity.
        assertEquals(FirstActivity.class.getName(), open(shortcuts.get(0)).getComponent().getClassName());

        TestSupport.grantStorage();
        TestSupport.noUpdateServer();
        // Listed in shortcut order: shortcut 0 carries "image" and should select tab 0, and
        // shortcut 1 carries "video" and should select tab 1.
        String[] tabs = {"image", "video"};
        for (int tab = 0; tab < tabs.length; tab++) {
            assertEquals(tabs[tab], shortcuts.get(tab).getStringExtra("whichTab"));
            Intent main = open(shortcuts.get(tab));
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(ShortcutsReceiver.SHORTCUT_ACTION, main.getAction());
            assertEquals(tabs[tab], main.getStringExtra("whichTab"));
            MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            // The selected tab position equals the shortcut's index.
            assertEquals(tab, screen.getTabLayout().getSelectedTabPosition());
        }
    }
}
