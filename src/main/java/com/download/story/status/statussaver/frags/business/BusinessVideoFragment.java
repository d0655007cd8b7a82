/*
 * Shows the video statuses found in a fixed folder under external storage as a two-column grid,
 * and lets the user open, select, delete, save or share them. StatusLoadTask fills an Adapter from
 * that folder. A tap either opens VideoPlayer or, while a contextual action mode is active,
 * toggles the item's selection in the adapter. The static actionMode doubles as the selection-mode
 * flag: a long-press starts it, and the callback's onDestroyActionMode clears the selection,
 * restores the bar colours and sets it back to null. A RESULT_OK return from the player, or a
 * swipe-to-refresh, rebuilds the adapter and restarts the loader.
 */
package com.download.story.status.statussaver.frags.business;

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
import com.download.story.status.statussaver.act.activity.BusinessActivity;
import com.download.story.status.statussaver.act.viewers.VideoPlayer;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.loader.StatusLoadTask;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.AppUtils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BusinessVideoFragment extends Fragment implements Adapter.ItemViewHolder.OnItemClickListener {
    private final String noticePrefsName = "business_show_notice_video";
    /**
     * Static, so one value is shared by every instance of this class. A non-null value means
     * selection mode is on, and onDestroyActionMode is the one place that resets it to null.
     */
    public static ActionMode actionMode;
    private BusinessActivity activity;
    private Snackbar snackbar;
    private StatusLoadTask loader;
    private SwipeRefreshLayout swipeRefresh;
    private GridRecyclerView recyclerView;
    private AppUtils permissionManager;
    private TextView emptyView;
    private Adapter adapter;
    /**
     * Scroll state of the grid, captured just before the player opens and reapplied in
     * onActivityResult after the reload.
     */
    private Parcelable layoutState;
    /**
     * Built once per instance from the external storage root; both loaders created below read this
     * folder.
     */
    private final String mediaFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business/Media/.Statuses/";

    @Override
    public void onItemClick(int position) {
        // In selection mode a tap only changes the selection. If that leaves zero selected, the
        // mode is finished, which clears the selection and nulls actionMode; otherwise invalidate
        // reruns onPrepareActionMode.
        if (actionMode != null) {
            adapter.toggleSelection(position);

            int itemSelectedCount = adapter.getSelectedCount();
            if (itemSelectedCount == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(itemSelectedCount));
                actionMode.invalidate();
            }
        } else {

            // Saved before leaving, because the reload on return replaces the adapter and
            // onActivityResult reapplies this state.
            layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            Intent intent = new Intent(activity, VideoPlayer.class);
            intent.putExtra("position", position);
            // The player receives the whole path list plus the tapped index into it.
            intent.putExtra("list", adapter.getItems());
            // onActivityResult checks only the result code, so any RESULT_OK return triggers a
            // reload, whatever the request code.
            startActivityForResult(intent, 101);
            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }

    }

    @Override
    public boolean onItemLongClick(int position) {
        // The toggle runs before the mode check, so a long-press inside an active mode can
        // deselect an item. Example: with one item selected, long-pressing it drops the count to
        // 0, the title becomes "0", and the block below then finishes the mode.
        adapter.toggleSelection(position);
        int itemSelectedCount = adapter.getSelectedCount();

        if (actionMode == null) {
            // startActionMode can return null, hence the guard; the callback inflates the menu and
            // recolours the bars.
            actionMode = activity.startActionMode(actionModeCallback);
            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(itemSelectedCount));
            }
        } else {
            actionMode.setTitle(String.valueOf(itemSelectedCount));
        }

        if (itemSelectedCount == 0) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        return true;
    }

    /**
     * Takes activity and the snackbar from BusinessActivity's static accessors only while they are
     * unset, but builds a new AppUtils on every call. It is called from onCreate, onCreateView and
     * onResume, so the fields are ready in whichever runs first.
     */
    public void initHelpers() {
        if (activity == null) {
            activity = BusinessActivity.getInstance();
        }

        if (snackbar == null) {
            snackbar = BusinessActivity.getSnackbar();
        }

        permissionManager = new AppUtils(activity);
    }

    /**
     * Ending the mode first clears the selection on the current adapter and restores the colours
     * before that adapter is replaced.
     */
    public void reloadMedia() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (adapter.getSelectedCount() == 0) {
            adapter.clearSelection();
        }
        // The running load is cancelled; a fresh adapter and loader are then built, because
        // StatusLoadTask is given its adapter at construction.
        loader.cancel(true);
        adapter = new Adapter(Adapter.AdapterType.VIDEO, this, getActivity());
        loader = new StatusLoadTask(swipeRefresh, recyclerView, emptyView, adapter, mediaFolder, false);
        loader.execute();
        // Stops the swipe spinner right after the new load is started.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled return leaves the grid as it is. On RESULT_OK the media is reloaded and the
        // saved scroll state is applied to the grid.
        if (resultCode == Activity.RESULT_OK) {
            reloadMedia();
            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initHelpers();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initHelpers();
        View v = inflater.inflate(R.layout.recyclerview, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        swipeRefresh = v.findViewById(R.id.ref);
        emptyView = v.findViewById(R.id.empty_view);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorAccent), ContextCompat.getColor(activity, R.color.colorPrimary));
        swipeRefresh.setOnRefreshListener(new BusinessRefreshListener());
        adapter = new Adapter(Adapter.AdapterType.VIDEO, this, getActivity());
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(activity, R.anim.anim));
        // The first load starts as soon as the view exists; the video fragment passes false as the
        // last loader argument, where the gallery image fragment passes true.
        loader = new StatusLoadTask(swipeRefresh, recyclerView, emptyView, adapter, mediaFolder, false);
        loader.execute();
        return v;
    }

    @Override
    public void onPause() {
        // Leaving the foreground ends selection mode, which clears the selection and restores the
        // tab and status bar colours.
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        initHelpers();
        super.onResume();
        // Without storage permission, every resume hands off to the helper's openFirstActivity.
        if (!permissionManager.hasStoragePermissions()) {
            permissionManager.openFirstActivity();
        }
    }

    /**
     * A single callback instance is reused for every action mode this fragment starts.
     */
    ActionMode.Callback actionModeCallback = new BusinessVideoFragment.BusinessActionModeCallback();

    class BusinessRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            reloadMedia();
        }
    }

    class BusinessActionModeCallback implements ActionMode.Callback {
        /**
         * Filled by onPrepareActionMode, which runs when the mode starts and again on each
         * invalidate. onDestroyActionMode then uses primaryDarkColor and primaryColor to undo the
         * recolouring.
         */
        int primaryDarkColor;
        int primaryColor;
        int actionModeColor;
        int darkActionModeColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            primaryDarkColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
            primaryColor = ContextCompat.getColor(activity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(activity, R.color.actionMode);
            darkActionModeColor = ContextCompat.getColor(activity, R.color.darkActionMode);

            // setStatusBarColor exists only from API 21, hence the check; the tab layout is
            // recoloured on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(darkActionModeColor);
            }
            activity.getTabLayout().setBackgroundColor(actionModeColor);

            // Any visible snackbar is dismissed each time the mode is prepared, including after
            // every invalidate from onItemClick.
            if (snackbar != null) {
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete: {
                    // Inflated with no parent because it becomes the dialog's custom view.
                    View view = activity.getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    TextView noticeText = view.findViewById(R.id.notice_text);
                    final AppCompatCheckBox noticeCheckBox = view.findViewById(R.id.notice_checkbox);

                    noticeCheckBox.setChecked(false);
                    noticeCheckBox.setTextColor(noticeText.getCurrentTextColor());

                    // The preference file and the key inside it share one name. The default of
                    // true shows the notice until the user ticks the box and confirms with Yes.
                    final SharedPreferences prefs = activity.getSharedPreferences(noticePrefsName, Context.MODE_PRIVATE);
                    boolean shouldShowNotice = prefs.getBoolean(noticePrefsName, true);

                    if (shouldShowNotice) {
                        // The dialog is not cancelable, so only Yes or Nope close it, and both
                        // finish the action mode.
                        new AlertDialog.Builder(activity)
                                .setView(view)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The checkbox state is saved only on Yes, so ticking it
                                        // and pressing Nope keeps the notice.
                                        if (noticeCheckBox.isChecked()) {
                                            prefs.edit().putBoolean(noticePrefsName, false).apply();
                                        }

                                        // deleteFiles runs before removeItems while the selected
                                        // positions still index the unchanged list; both calls
                                        // take the same positions.
                                        adapter.deleteFiles(adapter.getSelectedItems());
                                        adapter.removeItems(adapter.getSelectedItems());
                                        adapter.updateEmptyView(emptyView);
                                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                                        // Finishing the mode clears the selection and restores the
                                        // bar colours through onDestroyActionMode.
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
                        // With the notice turned off, the same delete sequence runs at once,
                        // without confirmation.
                        adapter.deleteFiles(adapter.getSelectedItems());
                        adapter.removeItems(adapter.getSelectedItems());
                        adapter.updateEmptyView(emptyView);
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                }
                break;
                case R.id.save: {
                    adapter.saveFiles(activity, adapter.getSelectedItems());
                    Toast.makeText(activity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                }
                break;
                case R.id.chk_unchk: {
                    // Works as a select-all toggle. Example: with 6 items and 2 selected, the loop
                    // toggles the 4 unselected ones and the title becomes "6". Pressing again with
                    // 6 of 6 selected clears everything and ends the mode.
                    if (adapter.getItemCount() == adapter.getSelectedCount()) {
                        adapter.clearSelection();
                        mode.finish();
                    } else {
                        int length = adapter.getItemCount();
                        for (int i = 0; i < length; i++) {
                            // Already-selected items are skipped, because toggling them would
                            // deselect them.
                            if (!adapter.isSelected(i)) {
                                adapter.toggleSelection(i);
                            }
                        }
                        mode.setTitle(String.valueOf(adapter.getSelectedCount()));
                    }
                }
                break;
                case R.id.repost: {
                    // Positions index into adapter.getItems(), the list of file paths. Sharing
                    // does not finish the mode, so the selection stays afterwards.
                    List<Integer> positions = adapter.getSelectedItems();
                    // From API 24 on, files are shared through content URIs from the FileProvider
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<Uri> uris = new ArrayList<>();
                        for (Integer pos : positions) {
                            File file = new File(adapter.getItems().get(pos));
                            // The authority is the package name plus ".provider". getUriForFile
                            // throws IllegalArgumentException if the file is outside the paths
                            // configured for that provider.
                            Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                            uris.add(fileUri);
                        }
                        Intent shareIntent = new Intent();
                        shareIntent.setType("video/*");
                        // Exactly one URI is sent as a single EXTRA_STREAM with ACTION_SEND; any
                        // other count is sent as a list with ACTION_SEND_MULTIPLE.
                        if (uris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }
                        // The read grant lets the receiving app open the content URIs; the intent
                        // is started directly, without a chooser.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);
                    } else {
                        ArrayList<Uri> uris = new ArrayList<>();
                        for (Integer pos : positions) {
                            File file = new File(adapter.getItems().get(pos));
                            // Before API 24, plain file URIs built from the absolute path are
                            // shared instead, through a chooser.
                            Uri fileUri = Uri.parse("file://" + file.getAbsolutePath());
                            uris.add(fileUri);
                        }
                        Intent shareIntent = new Intent();
                        shareIntent.setType("video/*");
                        if (uris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }
                        startActivity(Intent.createChooser(shareIntent, "Share Video(s) Via"));
                    }
                }
                break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether by the finish calls above or by the user closing
            // the bar. Clearing the selection and restoring colours therefore happens only here.
            adapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(primaryDarkColor);
            }
            activity.getTabLayout().setBackgroundColor(primaryColor);
            // Clearing the static makes taps open the player again and lets the next long-press
            // start a new mode.
            actionMode = null;
        }
    }
}
