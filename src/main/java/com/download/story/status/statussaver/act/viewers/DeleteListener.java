/*
 * Confirms and carries out deletion of the image currently shown in an ImageViewer. A click opens
 * an alert dialog. The negative button only dismisses it. The positive button deletes the file on
 * disk, drops its path from the pager adapter and, once no image is left, reports the deletion
 * back and closes the viewer. Both buttons close the floating action menu when the showHideFabMenu
 * flag given at construction is set.
 */
package com.download.story.status.statussaver.act.viewers;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

class DeleteListener implements View.OnClickListener {
    final ImageViewer imageViewer;
    final boolean showHideFabMenu;

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(imageViewer);
        builder.setTitle("Sure to Delete this Image?")
                .setNegativeButton("Nope", new CancelDeleteListener())
                .setPositiveButton("Delete", new ConfirmDeleteListener());
        builder.create().show();
    }

    DeleteListener(ImageViewer imageViewer, boolean showHideFabMenu) {
        this.imageViewer = imageViewer;
        this.showHideFabMenu = showHideFabMenu;
    }

    class CancelDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (showHideFabMenu) {
                imageViewer.fabMenu.close(true);
            }
        }
    }

    class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Set before any branch so that setResultIfDeleted returns RESULT_OK whenever the
            // viewer closes after a confirmed delete.
            ImageViewer.deleted = true;
            // An empty adapter leaves nothing to delete, so the viewer only reports the result and
            // closes.
            if (imageViewer.pagerAdapter.getCount() == 0) {
                imageViewer.setResultIfDeleted();
                imageViewer.finish();
                imageViewer.showInterstitial();
                imageViewer.overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);

            } else if (imageViewer.pagerAdapter.getCount() == 1 && imageViewer.viewPager.getCurrentItem() == imageViewer.pagerAdapter.getCount() - 1) {
                // Only one image remains and it is the one shown, so after removing it there is
                // nothing left to page through and the viewer closes.
                imageViewer.getImageFile(imageViewer.viewPager.getCurrentItem()).delete();
                imageViewer.pagerAdapter.removeItem(imageViewer.viewPager.getCurrentItem());
                imageViewer.pagerAdapter.refresh();
                Toast.makeText(imageViewer, "Image Deleted", Toast.LENGTH_SHORT).show();

                imageViewer.setResultIfDeleted();
                imageViewer.finish();
                imageViewer.showInterstitial();
                imageViewer.overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
            } else {
                // The file is deleted before removeItem because getImageFile and the adapter read
                // the same list; removing first would shift the next path into the current index
                // and delete the wrong file.
                imageViewer.getImageFile(imageViewer.viewPager.getCurrentItem()).delete();
                imageViewer.pagerAdapter.removeItem(imageViewer.viewPager.getCurrentItem());
                imageViewer.pagerAdapter.refresh();
                Toast.makeText(imageViewer, "Image Deleted", Toast.LENGTH_SHORT).show();

            }
            if (showHideFabMenu) {
                imageViewer.fabMenu.close(true);
            }
        }
    }

}
