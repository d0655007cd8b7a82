/*
 * Lists the video files under statusesPath in a two-column grid and lets the user play, share or
 * delete them. onCreateView builds the adapter and starts a StatusLoadTask that fills it.
 * reloadContent runs on pull-to-refresh or when a started activity returns RESULT_OK, and it
 * replaces both the adapter and the loader. Taps and long presses come back through the adapter's
 * item listener, which toggles the selection and drives the static activeActionMode;
 * VideoActionCallback runs the menu and, when the mode ends, clears the selection and restores the
 * bar colors. The reload path uses adapter, currentLoader and the views, so onCreateView must have
 * run before it.
 */
package com.download.story.status.statussaver.frags.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.act.activity.GalleryActivity;
import com.download.story.status.statussaver.act.viewers.VideoPlayer;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.loader.StatusLoadTask;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of saved videos from the folder in statusesPath. A tap opens the player, and a long press
 * starts a multi-select action mode for select-all, share and delete. Save is hidden here.
 */
public class VideoGalleryFragment extends Fragment implements
        Adapter.ItemViewHolder.OnItemClickListener {

    /**
     * Set when onItemLongClick starts a selection mode and reset to null in onDestroyActionMode.
     * Being static, one value is shared by every instance of this class.
     */
    public static ActionMode activeActionMode;
    /**
     * Used both as the SharedPreferences file name and as the boolean key inside that file, which
     * decides whether the delete confirmation is shown.
     */
    private final String noticePrefKey = "show_notice_video";
    /**
     * The folder the loader scans, built once per fragment instance from the external storage
     * root.
     */
    private final String statusesPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/Status Saver/";
    ActionMode.Callback actionModeCallback = new VideoActionCallback();
    /**
     * Grid layout state captured just before the player opens, so onActivityResult can return the
     * list to the same scroll spot after reloading.
     */
    private Parcelable scrollState;
    private TextView emptyView;
    private GridRecyclerView recyclerView;
    private Adapter adapter;
    private AppUtils statusHelper;
    private SwipeRefreshLayout swipeRefresh;
    private GalleryActivity activity;
    /**
     * The load last started. reloadContent cancels it before starting a replacement, so it must
     * already be set by then.
     */
    private StatusLoadTask currentLoader;

    /**
     * While a selection mode is open, a tap toggles the item instead of opening it. Reaching zero
     * selected ends the mode; otherwise the count becomes the title, and invalidate runs
     * onPrepareActionMode again. With no mode open, the tap opens the player at that position and
     * passes the whole item list.
     */
    @Override
    public void onItemClick(int pos) {
        if (activeActionMode != null) {
            adapter.toggleSelection(pos);
            int count = adapter.getSelectedCount();
            if (count == 0)
                activeActionMode.finish();
            else {
                activeActionMode.setTitle(String.valueOf(count));
                activeActionMode.invalidate();
            }
        } else {
            scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
            Intent intent = new Intent(activity, VideoPlayer.class);
            intent.putExtra("position", pos);
            Log.e("position",String.valueOf(pos));
            intent.putExtra("list", adapter.getItems());
            // Request code 101 is not read back in onActivityResult; only the result code decides
            // whether to reload.
            startActivityForResult(intent,101);
            activity.overridePendingTransition(R.anim.slide_right_enter,R.anim.slide_left_enter);
        }
    }

    /**
     * The item is toggled first, so a long press on an already selected item deselects it.
     * Example: a first long press on item 3 gives count 1 and starts a mode titled 1. A second
     * long press on item 3 gives count 0, sets the title to 0, then finishes the mode. If
     * startActionMode returns null, the toggle still stands but no mode is tracked.
     */
    @Override
    public boolean onItemLongClick(int pos) {
        adapter.toggleSelection(pos);
        int count = adapter.getSelectedCount();
            if (activeActionMode == null) {
                activeActionMode = activity.startActionMode(actionModeCallback);
                if (activeActionMode != null) activeActionMode.setTitle(String.valueOf(count));
            } else activeActionMode.setTitle(String.valueOf(count));

        if (count == 0 && activeActionMode != null)
            activeActionMode.finish();
        return true;
    }

    /**
     * The host comes from GalleryActivity.getInstance only when none is set yet, but a new
     * AppUtils is built on every call. onCreate, onCreateView and onResume each call this, so
     * activity and statusHelper are ready before they are used.
     */
    public void initHelpers() {
        if (activity == null) activity = GalleryActivity.getInstance();
        statusHelper = new AppUtils(activity);
    }

    /**
     * Finishing the mode first runs onDestroyActionMode, which clears the selection on the old
     * adapter and restores the bar colors. A new adapter and loader are then built with the same
     * path and flag as in onCreateView, so a refresh lists the folder the same way as the first
     * load.
     */
    public void reloadContent() {
        if (activeActionMode != null) activeActionMode.finish();
        if (adapter.getSelectedCount() == 0) adapter.clearSelection();
        // The earlier load is cancelled before the adapter it was filling is dropped.
        currentLoader.cancel(true);
        adapter = new Adapter(Adapter.AdapterType.VIDEO, this, getActivity());
        currentLoader = new StatusLoadTask(swipeRefresh, recyclerView, emptyView, adapter,
                statusesPath, false);
        currentLoader.execute();
        // Stops the pull-to-refresh spinner right after the new load is started, not when that
        // load ends.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Any RESULT_OK reloads the folder and then hands the scroll state saved in onItemClick back
     * to the layout manager. Other result codes leave the list as it is.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        if(resultCode==Activity.RESULT_OK)
        {
            reloadContent();

            recyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
        }

    }

    /**
     * initHelpers runs even before super.onCreate, so activity and statusHelper are set from the
     * first lifecycle call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initHelpers();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initHelpers();
        // The views are looked up before the adapter and the first load are created, because the
        // loader is handed the refresh layout, the grid and the empty view to update.
        View rootView = inflater.inflate(R.layout.recyclerview, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        swipeRefresh = rootView.findViewById(R.id.ref);
        emptyView = rootView.findViewById(R.id.empty_view);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorAccent),
                ContextCompat.getColor(activity, R.color.colorPrimary));
        swipeRefresh.setOnRefreshListener(new ReloadListener());

        adapter = new Adapter(Adapter.AdapterType.VIDEO, this, getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));

        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(activity, R.anim.anim));
        // The last argument is false here and in reloadContent; the two calls must stay in step so
        // a refresh loads the same way.
        currentLoader = new StatusLoadTask(swipeRefresh, recyclerView, emptyView, adapter,
                statusesPath, false);
        currentLoader.execute();

        return rootView;
    }

    /**
     * Ending the mode on pause resets the static activeActionMode and the bar colors, so the
     * selection UI is not left on when the fragment leaves the screen.
     */
    @Override
    public void onPause() {
        if (activeActionMode != null)
            activeActionMode.finish();
        super.onPause();
    }

    /**
     * Checked on every resume, after super.onResume. Without storage permissions, statusHelper
     * sends the user to the first screen.
     */
    @Override
    public void onResume() {
        initHelpers();
        super.onResume();
        if (!statusHelper.hasStoragePermissions())
            statusHelper.openFirstActivity();
    }

    /**
     * Pull-to-refresh takes the same reloadContent path as a RESULT_OK return.
     */
    class ReloadListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            reloadContent();
        }
    }

    /**
     * The colors are read in onPrepareActionMode and kept in fields, so onDestroyActionMode can
     * put the status bar and tab layout back to their normal colors.
     */
    class VideoActionCallback implements ActionMode.Callback {

        int statusBarColor;
        int toolbarColor;
        int actionModeColor;
        int darkActionModeColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The second item of the inflated menu is hidden right after inflating; which item
            // that is depends on the order in the cab menu resource.
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            (mode.getMenu().getItem(1)).setVisible(false);
            return true;
        }

        /**
         * Runs when the mode starts and again on each invalidate from onItemClick, reading the
         * colors afresh each time. setStatusBarColor exists only from Lollipop on, hence the
         * version check.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
            toolbarColor = ContextCompat.getColor(activity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(activity, R.color.actionMode);
            darkActionModeColor = ContextCompat.getColor(activity, R.color.darkActionMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                activity.getWindow().setStatusBarColor(darkActionModeColor);
            activity.getTabLayout().setBackgroundColor(actionModeColor);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
          switch (item.getItemId()) {

                // Acts as a toggle. With every item already selected, it clears the selection and
                // closes the mode. Otherwise it toggles only the unselected positions, since
                // toggling a selected one would deselect it. Example: 5 items with 2 selected
                // means 3 are toggled and the title becomes 5.
                case R.id.chk_unchk:
                    if (adapter.getItemCount() == adapter.getSelectedCount()) {
                        adapter.clearSelection();
                        mode.finish();
                    } else {
                        int itemCount = adapter.getItemCount();
                        for (int i = 0; i < itemCount; ++i)
                            if (!adapter.isSelected(i)) adapter.toggleSelection(i);

                        mode.setTitle(String.valueOf(adapter.getSelectedCount()));
                    }
                    break;

                case R.id.repost:
                    // The positions index into adapter.getItems(), whose entries are turned into
                    // File objects as paths.
                    List<Integer> selectedItems = adapter.getSelectedItems();

                    // From Android N on, files are shared through content URIs
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<Uri> fileUris = new ArrayList<>();
                        for (Integer i : selectedItems) {
                            File f = new File(adapter.getItems().get(i));
                            // getUriForFile needs a FileProvider declared with the authority
                            // package name plus .provider, with paths that cover this folder;
                            // otherwise it throws IllegalArgumentException.
                            fileUris.add(FileProvider.getUriForFile(
                                    activity,
                                    activity.getPackageName() + ".provider",f));
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setType("video/*");
                        // One URI goes out with ACTION_SEND as a single stream extra; zero or
                        // several go out with ACTION_SEND_MULTIPLE as a list. The selection mode
                        // stays open after sharing.
                        if (fileUris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

                        }
                        // Lets the receiving app read the content URIs without holding storage
                        // permission itself.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);


                    }
                    else {
                        ArrayList<Uri> fileUris = new ArrayList<>();
                        for (Integer i : selectedItems) {
                            File f = new File(adapter.getItems().get(i));
                            // Plain file URIs are built only on this pre-N branch; from N on,
                            // passing a file URI to another app throws FileUriExposedException.
                            fileUris.add(Uri.parse("file://" + f.getAbsolutePath()));
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setType("video/*");
                        if (fileUris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                        }
                        startActivity(Intent.createChooser(shareIntent, "Share Video(s) Via"));
                    }

                    break;

                // Copies the selected files through the adapter, then finishes the mode, which
                // also clears the selection.
                case R.id.save: {
                    adapter.saveFiles(activity, adapter.getSelectedItems());
                    Toast.makeText(activity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                }
                    break;

                case R.id.delete: {
                    // Inflated without a parent, since setView on the dialog attaches it. The
                    // checkbox takes the notice text's color so the two match.
                    View notice = activity.getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    TextView text = notice.findViewById(R.id.notice_text);
                    AppCompatCheckBox checkBox = notice.findViewById(R.id.notice_checkbox);
                    checkBox.setChecked(false);
                    checkBox.setTextColor(text.getCurrentTextColor());
                    final SharedPreferences prefs = activity.getSharedPreferences(noticePrefKey, Context.MODE_PRIVATE);
                    // Defaults to true, so the confirmation appears until the user ticks the box
                    // and presses Yes once. After that, deletes run at once through the else
                    // branch.
                    if (prefs.getBoolean(noticePrefKey, true)) {
                        // Not cancelable, so the dialog closes only through Yes or Nope, and both
                        // of them finish the mode.
                        new AlertDialog.Builder(activity)
                                .setView(notice)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The choice to stop showing the notice is saved only on
                                        // Yes; ticking the box and then pressing Nope leaves the
                                        // dialog on.
                                        if (checkBox.isChecked())
                                            prefs.edit().putBoolean(noticePrefKey, false).apply();
                                        // Files are deleted before removeItems trims the list,
                                        // while the selected positions still match the adapter's
                                        // entries. The empty view is updated last, after the
                                        // removal.
                                        adapter.deleteFiles(adapter.getSelectedItems());
                                        adapter.removeItems(adapter.getSelectedItems());
                                        adapter.updateEmptyView(emptyView);
                                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                                        mode.finish();
                                    }
                                })
                                .setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mode.finish();
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        adapter.deleteFiles(adapter.getSelectedItems());
                        adapter.removeItems(adapter.getSelectedItems());
                        adapter.updateEmptyView(emptyView);
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                }
                break;
            }
            return true;
        }

        /**
         * Runs on every finish: it clears the selection, restores the colors stored by
         * onPrepareActionMode, and nulls activeActionMode so that the next long press starts a
         * fresh mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                activity.getWindow().setStatusBarColor(statusBarColor);
            activity.getTabLayout().setBackgroundColor(toolbarColor);
            activeActionMode = null;
        }
    }
}
