/*
 * Routes a launcher-shortcut tap to a tab of MainActivity. It reads the "whichTab" extra and sends
 * the user to FirstActivity if either storage permission is missing. For "image" or "video" it
 * opens MainActivity with the shortcut action and the same tab name, then finishes.
 */
package com.download.story.status.statussaver.act.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ShortcutsReceiver extends AppCompatActivity {
    public static final String FROM_NOTIF_EXTRA = "com.download.story.status.statussaver.FromNotif";
    /**
     * Set as the action on both intents sent to MainActivity.
     */
    public static final String SHORTCUT_ACTION = "com.download.story.status.statussaver.SHORTCUT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras with a non-null "whichTab"; without them this
        // line or the comparisons below throw.
        String whichTab = getIntent().getExtras().getString("whichTab");
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both read and write storage must be granted to continue; if either does not, the user is
        // sent to FirstActivity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || permissionCheck != PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, FirstActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            finish();
            return;
        }
        // A value other than "image" or "video" starts nothing and leaves this activity open.
        if (whichTab.equals("image")) {
            Intent imageIntent = new Intent(this, MainActivity.class);
            imageIntent.setAction(SHORTCUT_ACTION);
            imageIntent.putExtra("whichTab", "image");
            imageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(imageIntent);
            finish();
        }
        if (whichTab.equals("video")) {
            Intent videoIntent = new Intent(this, MainActivity.class);
            videoIntent.setAction(SHORTCUT_ACTION);
            videoIntent.putExtra("whichTab", "video");
            // Unlike the image route, the video intent is kept out of history and recents.
            videoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            videoIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(videoIntent);
            finish();
        }
    }
}
