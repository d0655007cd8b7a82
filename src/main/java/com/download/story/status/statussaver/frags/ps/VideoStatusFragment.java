/*
 * Shows the video files from a fixed status media folder on external storage as a two-column grid.
 * A tap opens a video in the player. A long press starts a contextual action mode that can share,
 * delete, save or select every item. A StatusLoadTask fills the Adapter from that folder when the
 * view is created, on swipe refresh, and after the player returns RESULT_OK; each reload replaces
 * both the adapter and the loader. Whether the static actionMode is set decides whether a tap
 * toggles selection or opens the player. The action-mode callback recolors the status bar and tab
 * layout while selection is active, and restores them when it ends.
 */
package com.download.story.status.statussaver.frags.ps;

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
import com.download.story.status.statussaver.act.activity.PsActivity;
import com.download.story.status.statussaver.act.viewers.VideoPlayer;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.loader.StatusLoadTask;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoStatusFragment extends Fragment implements Adapter.ItemViewHolder.OnItemClickListener {
    /**
     * Static, so one action mode is shared by every instance of this fragment class. A non-null
     * value means selection mode is on, and onDestroyActionMode sets it back to null.
     */
    public static ActionMode actionMode;
    private PsActivity activity;
    private TextView emptyView;
    private Adapter adapter;
    private AppUtils helper;
    /**
     * Loader bound to the current adapter. reloadStatuses cancels it before pointing this field at
     * a new loader built for a new adapter.
     */
    private StatusLoadTask mediaLoader;
    private GridRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Grid scroll state taken just before the player opens. It is restored in onActivityResult
     * after the reload.
     */
    private Parcelable savedLayoutState;
    /**
     * The stored value defaults to true, which means the delete confirmation dialog is shown.
     * Ticking the dialog's checkbox and pressing Yes stores false.
     */
    private final String noticeKey = "ps_show_notice_video";
    ActionMode.Callback actionModeCallback = new VideoActionModeCallback();
    /**
     * Folder the loader scans: the external storage root plus a fixed relative path, built once
     * per fragment instance.
     */
    private final String statusesPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/parallel_intl/0/WhatsApp/Media/.Statuses";

    /**
     * In selection mode a tap toggles the item and updates the count. For example, with two items
     * selected, tapping one leaves a title of 1, and tapping the last one leaves 0 and ends the
     * mode. Outside selection mode the tap opens the player at that position, passes the adapter's
     * whole item list, and uses request code 101.
     */
    @Override
    public void onItemClick(int position) {
        if (actionMode != null) {
            adapter.toggleSelection(position);
            int count = adapter.getSelectedCount();
            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count));
                // invalidate makes the framework call onPrepareActionMode again, which reapplies
                // the action-mode colors.
                actionMode.invalidate();
            }
        } else {
            // Saved before leaving so the grid can go back to the same scroll position once
            // onActivityResult reloads it.
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            Intent intent = new Intent(activity, VideoPlayer.class);
            intent.putExtra("position", position);
            intent.putExtra("list", adapter.getItems());
            startActivityForResult(intent, 101);
            this.activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    /**
     * Toggles the item first, then starts the action mode or updates its title with the new count.
     * If the toggle leaves nothing selected, the mode is finished at once. An example is a long
     * press on the only selected item while selection mode is on.
     */
    @Override
    public boolean onItemLongClick(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();
        if (actionMode == null) {
            // startActivity can start nothing here; startActionMode returns null when the mode is
            // not started, so the title is set only after a null check.
            actionMode = activity.startActionMode(actionModeCallback);
            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(count));
            }
        } else {
            actionMode.setTitle(String.valueOf(count));
        }
        if (count == 0 && actionMode != null) {
            actionMode.finish();
        }
        return true;
    }

    /**
     * Called from onCreate, onCreateView and onResume. The activity is looked up only when not yet
     * set, but helper is rebuilt on every call.
     */
    public void initHelpers() {
        if (activity == null) {
            activity = PsActivity.getInstance();
        }
        helper = new AppUtils(activity);
    }

    /**
     * Ends any selection mode and stops the running load. It then builds a fresh VIDEO adapter and
     * loader for the same folder and starts the load. Swipe refresh and a RESULT_OK from the
     * player both come here.
     */
    public void reloadStatuses() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (adapter.getSelectedCount() == 0) {
            adapter.clearSelection();
        }
        // The old loader is cancelled before the field is overwritten, because afterwards there is
        // no reference left to cancel it through.
        mediaLoader.cancel(true);
        // A new adapter is created rather than the old one being cleared; the loader receives the
        // new one.
        adapter = new Adapter(Adapter.AdapterType.VIDEO, this, getActivity());
        mediaLoader = new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusesPath, false);
        mediaLoader.execute();
        // Turns the swipe spinner off as soon as the new load has been started.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Only resultCode is checked; requestCode is not, so a RESULT_OK from any activity this
     * fragment started triggers the reload and the scroll restore.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            reloadStatuses();
            // The reload keeps the grid's layout manager, so the state saved in onItemClick still
            // applies to it.
            recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so activity and helper are set for the rest of the
        // lifecycle.
        initHelpers();
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the grid layout, sets the refresh colors and listener, and applies a two-column
     * grid with a layout animation. It then starts the first load of the folder into a new VIDEO
     * adapter. The loader gets the refresh layout, the grid, the empty view, the adapter, the
     * folder path and false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initHelpers();
        View v = inflater.inflate(R.layout.recyclerview, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        refreshLayout = v.findViewById(R.id.ref);
        emptyView = v.findViewById(R.id.empty_view);
        // Colors come from the activity fetched in initHelpers, so initHelpers must have run
        // before this line.
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorAccent),
                ContextCompat.getColor(activity, R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(new VideoRefreshListener());
        adapter = new Adapter(Adapter.AdapterType.VIDEO, this, getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(activity, R.anim.anim));
        mediaLoader = new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusesPath, false);
        mediaLoader.execute();
        return v;
    }

    @Override
    public void onPause() {
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        initHelpers();
        super.onResume();
        if (!helper.hasStoragePermissions()) {
            helper.openFirstActivity();
        }
    }

    /**
     * onPrepareActionMode stores the normal colors and onDestroyActionMode writes them back. Until
     * prepare has run, these fields hold 0.
     */
    class VideoActionModeCallback implements ActionMode.Callback {
        int actionModeColor;
        int statusBarColor;
        int toolbarColor;
        int darkActionModeColor;

        VideoActionModeCallback() {
        }

        /**
         * Branches on the menu item id. repost shares the selected files, delete removes them
         * (with an optional confirmation), save hands them to adapter.saveFiles, and chk_unchk
         * selects every item or clears the selection. It returns true for every id, including ids
         * that match no branch.
         */
        public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.repost) {
                List<Integer> selected = adapter.getSelectedItems();
                // From Android N onward, file URIs may not be exposed in intents. Content URIs
                // therefore come from the FileProvider with authority packageName + ".provider",
                // and the intent grants read permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ArrayList<Uri> fileUris = new ArrayList<>();
                    for (Integer position : selected) {
                        // Each selected position is looked up in the adapter's item list, which
                        // holds the file paths.
                        File file = new File(adapter.getItems().get(position));
                        fileUris.add(FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".provider", file));
                    }
                    Intent videoIntent = new Intent();
                    videoIntent.setType("video/*");
                    // One selection is sent as a single EXTRA_STREAM with ACTION_SEND; two or more
                    // are sent as a list with ACTION_SEND_MULTIPLE.
                    if (fileUris.size() == 1) {
                        videoIntent.setAction(Intent.ACTION_SEND);
                        videoIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                    } else {
                        videoIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        videoIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                    }
                    videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(videoIntent);
                } else {
                    // Below N, plain file URIs are built from absolute paths and offered through a
                    // chooser titled for videos.
                    ArrayList<Uri> fileUris = new ArrayList<>();
                    for (Integer position : selected) {
                        File file = new File(adapter.getItems().get(position));
                        fileUris.add(Uri.parse("file://" + file.getAbsolutePath()));
                    }
                    Intent videoIntent = new Intent();
                    videoIntent.setType("video/*");
                    if (fileUris.size() == 1) {
                        videoIntent.setAction(Intent.ACTION_SEND);
                        videoIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                    } else {
                        videoIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        videoIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                    }
                    startActivity(Intent.createChooser(videoIntent, "Share Video(s) Via"));
                }
            } else if (menuItem.getItemId() == R.id.delete) {
                // Inflated again for each delete, so the checkbox always starts unchecked.
                View dialogView = activity.getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                TextView infoTv = dialogView.findViewById(R.id.notice_text);
                AppCompatCheckBox chkBox = dialogView.findViewById(R.id.notice_checkbox);
                chkBox.setChecked(false);
                // The checkbox text takes the notice text's color so the two match.
                chkBox.setTextColor(infoTv.getCurrentTextColor());

                // The preference file name and the key are both noticeKey.
                final SharedPreferences prefs = activity.getSharedPreferences(noticeKey, Context.MODE_PRIVATE);
                // With the default of true, the dialog keeps appearing until the user ticks the
                // checkbox and presses Yes.
                boolean shouldShowNotice = prefs.getBoolean(noticeKey, true);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (shouldShowNotice) {
                    builder.setView(dialogView);
                    // The dialog cannot be cancelled, so the user must press Yes or Nope, and
                    // either one finishes the mode.
                    builder.setCancelable(false);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (chkBox.isChecked()) {
                                prefs.edit().putBoolean(noticeKey, false).apply();
                            }
                            // Deleting the files and removing the items both read the same
                            // selection. updateEmptyView runs last so that a grid emptied by the
                            // delete shows the empty view.
                            adapter.deleteFiles(adapter.getSelectedItems());
                            adapter.removeItems(adapter.getSelectedItems());
                            adapter.updateEmptyView(emptyView);
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            // Finishing the mode reaches onDestroyActionMode, which clears the
                            // selection.
                            mode.finish();
                        }
                    });
                    builder.setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mode.finish();
                        }
                    });
                    builder.create().show();
                } else {
                    // With the notice turned off, the same delete steps run at once without a
                    // dialog.
                    adapter.deleteFiles(adapter.getSelectedItems());
                    adapter.removeItems(adapter.getSelectedItems());
                    adapter.updateEmptyView(emptyView);
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                }
            } else if (menuItem.getItemId() == R.id.save) {
                adapter.saveFiles(activity, adapter.getSelectedItems());
                Toast.makeText(activity, "Saved :)", Toast.LENGTH_SHORT).show();
                mode.finish();
            } else if (menuItem.getItemId() == R.id.chk_unchk) {
                // If every item is already selected, this clears the selection and ends the mode.
                // Otherwise only the unselected items are toggled. For example, with 3 of 5
                // selected, the other 2 are toggled and the title becomes 5.
                if (adapter.getItemCount() == adapter.getSelectedCount()) {
                    adapter.clearSelection();
                    mode.finish();
                } else {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (!adapter.isSelected(i)) {
                            adapter.toggleSelection(i);
                        }
                    }
                    mode.setTitle(String.valueOf(adapter.getSelectedCount()));
                }
            }
            return true;
        }

        /**
         * Writes back the colors saved in onPrepareActionMode and nulls the static actionMode, so
         * the next long press starts a new mode.
         */
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(statusBarColor);
            }
            activity.getTabLayout().setBackgroundColor(toolbarColor);
            VideoStatusFragment.actionMode = null;
        }

        /**
         * Runs when the mode starts and again on each invalidate from onItemClick. It stores the
         * normal colors, then applies the action-mode ones. The status bar color needs Lollipop or
         * later; the tab layout is recolored on every version.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
            toolbarColor = ContextCompat.getColor(activity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(activity, R.color.actionMode);
            darkActionModeColor = ContextCompat.getColor(activity, R.color.darkActionMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(darkActionModeColor);
            }
            activity.getTabLayout().setBackgroundColor(actionModeColor);
            return true;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Fills the contextual bar from the cab menu; returning true lets the mode start.
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }
    }

    class VideoRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        VideoRefreshListener() {
        }

        /**
         * A swipe reloads the folder through reloadStatuses, which also stops the spinner.
         */
        public void onRefresh() {
            reloadStatuses();
        }
    }
}
