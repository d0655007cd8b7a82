package com.download.story.status.statussaver.utils;

import android.content.DialogInterface;

/**
 * Callbacks for the app's dialog buttons.
 */
public class DialogUtils {

    public interface DialogActionListener {
        void onAction(DialogInterface dialog);
    }
}
