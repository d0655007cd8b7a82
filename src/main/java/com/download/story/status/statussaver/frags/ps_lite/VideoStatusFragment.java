/*
 * Shows the video files found in one fixed status folder as a two-column grid, where a tap opens a
 * player and a long press starts a multi-select action mode for saving, deleting, sharing or
 * selecting all. onCreateView builds an Adapter and starts a StatusLoadTask that fills it from
 * statusDirPath. reloadStatuses swaps in a fresh adapter and task on pull-to-refresh or when the
 * player returns RESULT_OK. The static activeActionMode decides whether a tap toggles selection or
 * opens the player, and only onDestroyActionMode resets it to null. initActivityAndHelper runs in
 * onCreate, onCreateView and onResume so that activity and permissionHelper are set before use.
 */
package com.download.story.status.statussaver.frags.ps_lite;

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
import com.download.story.status.statussaver.act.activity.PsLiteActivity;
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
     * Serves as both the SharedPreferences file name and the key inside it; a missing value reads
     * as true, so the delete notice keeps appearing until the user ticks its checkbox and
     * confirms.
     */
    private final String noticePrefName = "psLite_show_notice_video";
    /**
     * Folder scanned by every StatusLoadTask this fragment starts.
     */
    private final String statusDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/parallel_lite/0/WhatsApp/Media/.Statuses";
    private GridRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private Adapter adapter;
    private AppUtils permissionHelper;
    private StatusLoadTask loadTask;
    private PsLiteActivity activity;
    private TextView emptyView;
    /**
     * Scroll position saved just before the player opens and restored in onActivityResult after
     * the reload.
     */
    private Parcelable listState;
    /**
     * Static, so every instance of this class sees the same mode; non-null means selection mode is
     * active.
     */
    public static ActionMode activeActionMode = null;
    ActionMode.Callback actionModeCallback = new MultiSelectCallback();

    public VideoStatusFragment() {

    }

    /**
     * In action mode a tap toggles that item, and deselecting the last one (count 0) ends the
     * mode. Outside it, the full path list and the tapped index go to VideoPlayer;
     * onActivityResult does not check request code 101.
     */
    @Override
    public void onItemClick(int position) {
        if (activeActionMode != null) {
            adapter.toggleSelection(position);
            int selectedCount = adapter.getSelectedCount();
            if (selectedCount == 0) {
                activeActionMode.finish();
                return;
            }
            activeActionMode.setTitle(String.valueOf(selectedCount));
            // invalidate makes the mode call onPrepareActionMode again, which reapplies the action
            // colours.
            activeActionMode.invalidate();
        } else {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            Intent intent = new Intent(activity, VideoPlayer.class);
            intent.putExtra("position", position);
            intent.putExtra("list", adapter.getItems());
            startActivityForResult(intent, 101);
            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    /**
     * The toggle happens first, so a long press on an unselected item gives a count of 1 and
     * starts a mode titled "1". A long press on the only selected item gives 0 and ends the mode.
     * Returning true consumes the event.
     */
    @Override
    public boolean onItemLongClick(int position) {
        adapter.toggleSelection(position);
        int selectedCount = adapter.getSelectedCount();
        if (activeActionMode == null) {
            activeActionMode = activity.startActionMode(actionModeCallback);
            activeActionMode.setTitle(String.valueOf(selectedCount));
        } else {
            activeActionMode.setTitle(String.valueOf(selectedCount));
        }
        if (selectedCount == 0) {
            activeActionMode.finish();
        }
        return true;
    }

    /**
     * The activity comes from PsLiteActivity.getInstance only while still unset, but a new
     * AppUtils is built on every call.
     */
    public void initActivityAndHelper() {
        if (activity == null) {
            activity = PsLiteActivity.getInstance();
        }
        permissionHelper = new AppUtils(activity);
    }

    /**
     * Finishing the mode clears the selection through onDestroyActionMode. The old task is
     * cancelled so it stops adding to the old adapter, which it checks after each file. execute
     * runs onPreExecute at once, which shows the spinner, so the setRefreshing(false) at the end
     * hides it again straight away.
     */
    public void reloadStatuses() {
        if (activeActionMode != null) {
            activeActionMode.finish();
        }
        if (adapter.getSelectedCount() == 0) {
            adapter.clearSelection();
        }
        loadTask.cancel(true);
        adapter = new Adapter(Adapter.AdapterType.VIDEO, this, getActivity());
        loadTask = new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusDirPath, false);
        loadTask.execute();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Only RESULT_OK from the player triggers a reload and restores the saved scroll position.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            reloadStatuses();
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    /**
     * Runs before super.onCreate so that activity is available to anything that runs during
     * creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivityAndHelper();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        initActivityAndHelper();
        View view = inflater.inflate(R.layout.recyclerview, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        refreshLayout = view.findViewById(R.id.ref);
        emptyView = view.findViewById(R.id.empty_view);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorAccent), ContextCompat.getColor(activity, R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(new PullRefreshListener());
        adapter = new Adapter(Adapter.AdapterType.VIDEO, this, getActivity());
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(activity, R.anim.anim));
        loadTask = new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusDirPath, false);
        loadTask.execute();
        return view;
    }

    /**
     * Ending the mode here drops the selection whenever the fragment is left.
     */
    @Override
    public void onPause() {
        if(activeActionMode != null){
            activeActionMode.finish();
        }
        super.onPause();
    }

    /**
     * Each return to the fragment checks storage permission and hands off to
     * AppUtils.openFirstActivity when it is missing.
     */
    @Override
    public void onResume() {
        initActivityAndHelper();
        super.onResume();
        if (!permissionHelper.hasStoragePermissions()) {
            permissionHelper.openFirstActivity();
        }
    }

    /**
     * Drives the contextual bar. onPrepareActionMode loads the normal and action colours into
     * these fields and paints the status bar and tabs. onDestroyActionMode paints the saved normal
     * colours back, which relies on prepare having run first.
     */
    class MultiSelectCallback implements ActionMode.Callback {

        int primaryDarkColor;
        int primaryColor;
        int actionColor;
        int darkActionColor;

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Copies the selected files through the adapter, then ends the mode, which clears
                // the selection.
                case R.id.save:
                    adapter.saveFiles(activity, adapter.getSelectedItems());
                    Toast.makeText(activity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                    break;
                // When the notice preference is still true, a dialog that cannot be dismissed
                // forces a choice between Yes and Nope. Ticking the checkbox and pressing Yes
                // stores false, so later deletes skip the dialog. Both paths delete the files
                // first, then remove the same selected positions from the list, refresh the empty
                // view and end the mode.
                case R.id.delete:
                    View view = activity.getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    TextView notice = view.findViewById(R.id.notice_text);
                    final AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
                    checkBox.setChecked(false);
                    checkBox.setTextColor(notice.getCurrentTextColor());
                    final SharedPreferences prefs = activity.getSharedPreferences(noticePrefName, Context.MODE_PRIVATE);
                    boolean shouldShowNotice = prefs.getBoolean(noticePrefName, true);

                    if (shouldShowNotice) {
                        new AlertDialog.Builder(activity)
                                .setView(view)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (checkBox.isChecked()) {
                                            prefs.edit().putBoolean(noticePrefName, false).apply();
                                        }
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
                                .create().show();
                    } else {
                        adapter.deleteFiles(adapter.getSelectedItems());
                        adapter.removeItems(adapter.getSelectedItems());
                        adapter.updateEmptyView(emptyView);
                        Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    break;
                case R.id.repost:
                    List<Integer> selectedItems = adapter.getSelectedItems();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Content URIs via FileProvider are required from Android N on
                        ArrayList<Uri> videoUris = new ArrayList<>();
                        for (Integer selected : selectedItems) {
                            // Selected values are positions into adapter.getItems(), which holds
                            // absolute file paths.
                            File file = new File(adapter.getItems().get(selected));
                            videoUris.add(FileProvider.getUriForFile(activity,
                                    activity.getPackageName() + ".provider",
                                    file));
                        }

                        Intent share;

                        if (videoUris.size() == 1) {
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("video/*");
                            share.putExtra(Intent.EXTRA_STREAM, videoUris.get(0));
                        } else {
                            share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            share.setType("video/*");
                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
                        }
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(share);
                    } else {
                        ArrayList<Uri> videoUris = new ArrayList<>();
                        for (int i = 0; i < selectedItems.size(); i++) {
                            File file = new File(adapter.getItems().get(selectedItems.get(i)));
                            videoUris.add(Uri.parse("file://" + file.getAbsolutePath()));
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setType("video/*");

                        if (videoUris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
                        }
                        startActivity(Intent.createChooser(shareIntent, "Share Video(s) Via"));
                    }
                    break;
                // If every item is already selected, the selection is cleared and the mode ends.
                // Otherwise only unselected items are toggled, because toggling a selected one
                // would unselect it. For example, with 5 items and 2 selected, the other 3 are
                // toggled and the title becomes "5".
                case R.id.chk_unchk:
                    if (adapter.getItemCount() == adapter.getSelectedCount()) {
                        adapter.clearSelection();
                        mode.finish();
                    } else {
                        int count = adapter.getItemCount();
                        for (int i = 0; i < count; i++) {
                            if (!adapter.isSelected(i)) {
                                adapter.toggleSelection(i);
                            }
                        }
                        mode.setTitle(String.valueOf(adapter.getSelectedCount()));
                    }
                    break;
            }
            return true;
        }

        /**
         * Setting activeActionMode to null here is what makes the next tap open the player again.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(primaryDarkColor);
            }
            activity.getTabLayout().setBackgroundColor(primaryColor);
            activeActionMode = null;
        }

        /**
         * Called when the mode starts and again after each invalidate, so the action colours are
         * reapplied each time.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu cab) {
            primaryDarkColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
            primaryColor = ContextCompat.getColor(activity, R.color.colorPrimary);
            actionColor = ContextCompat.getColor(activity, R.color.actionMode);
            darkActionColor = ContextCompat.getColor(activity, R.color.darkActionMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(darkActionColor);
            }
            activity.getTabLayout().setBackgroundColor(actionColor);
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu cab) {
            mode.getMenuInflater().inflate(R.menu.cab, cab);
            return true;
        }

    }


    /**
     * A pull gesture goes straight to reloadStatuses.
     */
    class PullRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            reloadStatuses();
        }
    }

}
