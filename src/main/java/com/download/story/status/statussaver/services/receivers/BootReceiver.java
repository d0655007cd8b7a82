/*
 * Starts NotificationService as a foreground service for any broadcast it receives, provided
 * "notify" (default on) or "auto_save" (default off) is enabled. It never checks the action, so
 * every broadcast, including the service's own onDestroyed one, is treated the same way.
 */
package com.download.story.status.statussaver.services.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.download.story.status.statussaver.services.NotificationService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        boolean isStatusDeliveryAllowed = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("notify", true);
        boolean isAutoSaveAllowed = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("auto_save", false);
        if (isStatusDeliveryAllowed || isAutoSaveAllowed) {
            Intent serviceIntent = new Intent(context, NotificationService.class);
            // On Android O and later, startForegroundService requires the service to call
            // startForeground shortly afterwards, and NotificationService does this in
            // onStartCommand.
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }
}
