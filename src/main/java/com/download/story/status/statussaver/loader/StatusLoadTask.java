/*
 * Fills an adapter on a background thread with the image or video files of one directory, newest
 * first, then attaches it to the grid. onPreExecute empties the adapter and shows the spinner on
 * the UI thread. doInBackground lists, sorts, filters and adds the paths. onPostExecute sets the
 * adapter on the view, runs the layout animation, updates the empty view and stops the spinner.
 */
package com.download.story.status.statussaver.loader;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

@SuppressLint("StaticFieldLeak")
public class StatusLoadTask extends AsyncTask<Void, String, Void> {

    private GridRecyclerView recyclerView;
    private TextView emptyView;
    private Adapter adapter;
    private String directory;
    /**
     * True keeps only AppUtils.isImageFile matches; false keeps only AppUtils.isVideoFile matches.
     */
    private boolean imageMode;
    private SwipeRefreshLayout refreshLayout;

    public StatusLoadTask(SwipeRefreshLayout refreshLayout,
                          GridRecyclerView recyclerView,
                          TextView emptyView,
                          Adapter adapter,
                          String directory,
                          boolean imageMode) {
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        this.adapter = adapter;
        this.directory = directory;
        this.imageMode = imageMode;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // listFiles returns null when the folder is missing or unreadable; the task then adds
        // nothing and onPostExecute shows the empty view.
        File[] allFiles = new File(directory).listFiles();
        if (allFiles != null && allFiles.length >= 1) {
            try {
                // Reverse last-modified order puts the newest file first; a failed sort is caught,
                // so the files still load unsorted.
                Arrays.sort(allFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (voids == null || allFiles == null) {
            return null;
        }
        // Items are added before the adapter is attached, since setAdapter only runs in
        // onPostExecute.
        for (File file : allFiles) {
            if (imageMode){
                if (AppUtils.isImageFile(file)) {
                    adapter.addItem(file.getAbsolutePath());
                }
            } else {
                if (AppUtils.isVideoFile(file)) {
                    adapter.addItem(file.getAbsolutePath());
                }
            }
            // Checked after each file; once cancelled, AsyncTask skips onPostExecute, so a
            // cancelled task never attaches its adapter.
            if (isCancelled()) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        recyclerView.setAdapter(adapter);
        recyclerView.scheduleLayoutAnimation();
        adapter.updateEmptyView(emptyView);
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Clearing first keeps a reused adapter from holding duplicate paths.
     */
    @Override
    protected void onPreExecute() {
        adapter.clear();
        refreshLayout.setRefreshing(true);
        super.onPreExecute();
    }
}
