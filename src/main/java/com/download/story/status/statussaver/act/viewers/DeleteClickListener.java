/*
 * Handles the video player's delete button. A tap opens a confirmation dialog. Cancelling only
 * dismisses it, while confirming removes the current video from the player's playlist, from disk
 * and from the activity's path list. It reads and changes the hosting VideoPlayer's player,
 * playlist, videoPaths and fabMenu directly. It also sets the static deletion flag that
 * setDeletedResult later reports to the calling activity.
 */
package com.download.story.status.statussaver.act.viewers;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

class DeleteClickListener implements View.OnClickListener {
    final VideoPlayer activity;
    /**
     * When true, both dialog outcomes also close the floating action menu, as the other menu
     * buttons do.
     */
    final boolean showFabMenu;

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Sure to Delete this Video?").setNegativeButton("Nope", new CancelDeleteListener())
                .setPositiveButton("Delete", new ConfirmDeleteListener());
        builder.create().show();

    }

    class CancelDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (showFabMenu)
                activity.fabMenu.close(true);
        }
    }

    class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Set before any branch, so setDeletedResult returns RESULT_OK even in the branch that
            // finishes without removing anything.
            VideoPlayer.videoDeleted = true;
            int wdwIndex = activity.player.getCurrentWindowIndex();
            if (activity.videoPaths.size() == 0) {
                activity.setDeletedResult();
                activity.finish();
                activity.showInterstitialOrPending();

            } else if (activity.videoPaths.size() == 1
                    && wdwIndex == activity.videoPaths.size() - 1) {
                // Reached when the only video is the one showing (size 1, index 0). After removal
                // the list is empty, so the activity reports its result, finishes and may show an
                // interstitial.
                activity.playlist.removeMediaSource(activity.player.getCurrentWindowIndex());
                activity.getVideoFile(activity.player.getCurrentWindowIndex()).delete();
                activity.videoPaths.remove(activity.player.getCurrentWindowIndex());
                Toast.makeText(activity, "Video Deleted", Toast.LENGTH_SHORT).show();
                activity.setDeletedResult();
                activity.finish();
                activity.showInterstitialOrPending();
            } else {
                // Other videos remain, so the player stays open. The path is removed at the same
                // window index as the playlist entry because getVideoFile maps window indices
                // straight to videoPaths.
                activity.playlist.removeMediaSource(activity.player.getCurrentWindowIndex());
                activity.getVideoFile(activity.player.getCurrentWindowIndex()).delete();
                activity.videoPaths.remove(activity.player.getCurrentWindowIndex());
                Toast.makeText(activity, "Video Deleted", Toast.LENGTH_SHORT).show();
            }
            if (showFabMenu)
                activity.fabMenu.close(true);
        }
    }

    DeleteClickListener(VideoPlayer activity, boolean showFabMenu) {
        this.activity = activity;
        this.showFabMenu = showFabMenu;
    }
}
