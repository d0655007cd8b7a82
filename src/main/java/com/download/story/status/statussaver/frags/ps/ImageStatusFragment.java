/*
 * Lists image statuses from a fixed external-storage folder in a two-column grid, loaded by a
 * StatusLoadTask into an Adapter, and opens a tapped image in ImageViewer. A long press starts a
 * contextual action mode; while the static actionMode field is non-null, taps toggle selection,
 * and the mode's menu deletes, saves, shares or selects all of the chosen items. Leaving the mode
 * through onDestroyActionMode clears the selection, restores the bar colours and nulls actionMode.
 * Swipe-to-refresh and a RESULT_OK from the viewer both call reloadStatuses, which replaces the
 * adapter and loader and rebuilds the grid.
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
import com.download.story.status.statussaver.act.viewers.ImageViewer;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.loader.StatusLoadTask;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageStatusFragment extends Fragment implements Adapter.ItemViewHolder.OnItemClickListener {

    private PsActivity activity;
    private Adapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private GridRecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Captured in onItemClick before the viewer opens and restored once the grid reloads after
     * RESULT_OK.
     */
    private Parcelable layoutState;
    /**
     * Static, so one value is shared across every instance of this fragment; null means no
     * selection mode is open.
     */
    public static ActionMode actionMode;
    private AppUtils helper;

    /**
     * Used both as the preference file name and as the boolean key read from it to decide whether
     * the delete notice appears.
     */
    private final String noticePrefKey = "ps_show_notice_image";
    private StatusLoadTask statusLoader;
    /**
     * Directory scanned by every loader this fragment creates, built from the external storage
     * root when the instance is made.
     */
    private final String statusDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/parallel_intl/0/WhatsApp/Media/.Statuses";


    @Override
    public void onItemClick(int position) {

        // While selecting, a tap toggles the item; a count of 0 finishes the mode, and any other
        // count updates the title and invalidates the mode so onPrepareActionMode runs again.
        if(actionMode != null) {

            adapter.toggleSelection(position);
            int count = adapter.getSelectedCount();

            if(count == 0) {
                actionMode.finish();
            }
            else {
                actionMode.setTitle(String.valueOf(count));
                actionMode.invalidate();
            }
        }
        else {

            // Scroll state stored so that onActivityResult can restore the position after
            // reloading.
            layoutState = recyclerView.getLayoutManager().onSaveInstanceState();

            Intent intent = new Intent(activity, ImageViewer.class);
            intent.putExtra("position", position);
            // The viewer receives the full path list and the tapped index; the request code is not
            // examined in onActivityResult.
            intent.putExtra("list", adapter.getItems());
            startActivityForResult(intent, 101);
            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }

    }

    /**
     * Toggles the pressed item, then either starts the mode with the new count as title or just
     * retitles the running mode; a null from startActionMode is tolerated. A toggle that leaves 0
     * selected, such as a long press on the only selected item, finishes the mode again. Returns
     * true to consume the press.
     */
    @Override
    public boolean onItemLongClick(int position) {

        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();

        if(actionMode == null) {
            actionMode = activity.startActionMode(actionModeCallback);
            if(actionMode != null) actionMode.setTitle(String.valueOf(count));
        }
        else actionMode.setTitle(String.valueOf(count));

        if(count == 0) {
            if(actionMode != null) actionMode.finish();
        }

        return true;
    }


    /**
     * Takes activity from PsActivity's static accessor only when it is still null, and rebuilds
     * the helper each time; onCreate, onCreateView and onResume call it before touching activity.
     */
    public void initContext() {

        if(activity == null) activity = PsActivity.getInstance();

        helper = new AppUtils(activity);

    }

    /**
     * Ends selection mode, cancels the running loader and starts a new loader with a fresh adapter
     * over the same directory, then stops the refresh spinner at once. It depends on onCreateView
     * having set statusLoader, adapter and refreshLayout.
     */
    public void reloadStatuses() {

        if(actionMode != null) actionMode.finish();

        if(adapter.getSelectedCount() == 0) adapter.clearSelection();

        statusLoader.cancel(true);
        adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
        statusLoader = new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusDirPath, true);
        statusLoader.execute();

        refreshLayout.setRefreshing(false);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK, whatever the request code, reloads the list and reapplies the saved
        // scroll state.
        if(resultCode == Activity.RESULT_OK) {
            reloadStatuses();
            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initContext runs before super.onCreate so that activity and the helper are ready for
        // later lifecycle calls.
        initContext();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        initContext();
        View v = inflater.inflate(R.layout.recyclerview, container, false);

        recyclerView = v.findViewById(R.id.recycler_view);
        refreshLayout = v.findViewById(R.id.ref);
        emptyView = v.findViewById(R.id.empty_view);

        // Colours are resolved against the inflater's context here, while the rest of the view
        // setup uses activity.
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.colorAccent),
                ContextCompat.getColor(inflater.getContext(), R.color.colorPrimary));

        refreshLayout.setOnRefreshListener(new PsRefreshListener());

        // The fragment is the adapter's click listener, so item taps and long presses come back to
        // the two handlers above.
        adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());

        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));

        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(activity, R.anim.anim));

        // The first load starts as soon as the view exists, with the grid, empty view, adapter and
        // directory path handed to the loader.
        statusLoader = new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter,
                statusDirPath, true);
        statusLoader.execute();

        return v;
    }

    @Override
    public void onPause() {

        // Finishing the mode on pause resets the selection and bar colours through
        // onDestroyActionMode.
        if(actionMode != null) actionMode.finish();

        super.onPause();
    }

    @Override
    public void onResume() {

        initContext();

        super.onResume();

        // Missing storage permission sends control to the helper's openFirstActivity on each
        // resume.
        if(!helper.hasStoragePermissions())
            helper.openFirstActivity();

    }


    class PsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            reloadStatuses();
        }

    }


    /**
     * A single callback object is reused each time selection mode starts.
     */
    ActionMode.Callback actionModeCallback = new PsActionModeCallback();

    class PsActionModeCallback implements ActionMode.Callback {

        /**
         * Filled in onPrepareActionMode; the first two are restored by onDestroyActionMode when
         * the mode ends.
         */
        int statusBarColor;
        int toolbarColor;
        int actionModeColor;
        int darkActionModeColor;

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

            int id = item.getItemId();

            if(id == R.id.delete) {

                // The notice view is inflated with the fragment's own inflater and no parent, then
                // given to the dialog.
                View v = getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                TextView noticeText = v.findViewById(R.id.notice_text);
                final AppCompatCheckBox checkBox = v.findViewById(R.id.notice_checkbox);
                checkBox.setChecked(false);
                checkBox.setTextColor(noticeText.getCurrentTextColor());

                final SharedPreferences prefs = activity.getSharedPreferences(noticePrefKey, Context.MODE_PRIVATE);

                // The dialog appears while the stored flag is true, its default; confirming with
                // the box ticked stores false, so later deletes run directly in the else branch.
                if(prefs.getBoolean(noticePrefKey, true)) {

                    new AlertDialog.Builder(activity)
                            .setView(v)
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if(checkBox.isChecked()) prefs.edit().putBoolean(noticePrefKey, false).apply();

                                    // Selected files are deleted from storage, then those
                                    // positions are removed from the list, and the empty view is
                                    // refreshed in case the list is now empty.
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

                                    // Declining only ends the mode, which clears the selection
                                    // without deleting.
                                    mode.finish();

                                }
                            })
                            .create()
                            .show();

                }

                else {

                    adapter.deleteFiles(adapter.getSelectedItems());
                    adapter.removeItems(adapter.getSelectedItems());
                    adapter.updateEmptyView(emptyView);

                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();

                    mode.finish();

                }
            }

            else if(id == R.id.save) {
                // The adapter saves the selected items, then the mode is finished, which clears
                // the selection.
                adapter.saveFiles(activity, adapter.getSelectedItems());
                Toast.makeText(activity, "Saved :)", Toast.LENGTH_SHORT).show();
                mode.finish();
            }

            else if(id == R.id.repost) {

                List<Integer> selected = adapter.getSelectedItems();
                CharSequence chooserTitle = "Share Image(s) Via";

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    ArrayList<Uri> fileURIs = new ArrayList<>();

                    for(Integer i: selected) {

                        File f = new File(adapter.getItems().get(i));
                        fileURIs.add(FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".provider", f));

                    }

                    Intent share = new Intent();
                    share.setType("image/*");

                    // One image goes out through ACTION_SEND with a single stream extra; several,
                    // for example four, go through ACTION_SEND_MULTIPLE as a URI list.
                    if(fileURIs.size() == 1) {
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, fileURIs.get(0));
                    }
                    else {
                        share.setAction(Intent.ACTION_SEND_MULTIPLE);
                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileURIs);
                    }

                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The read grant is needed for the receiver to open the content URIs. This
                    // path starts the intent without a chooser and keeps the selection mode open.
                    startActivity(share);

                }

                else {

                    ArrayList<Uri> fileURIs = new ArrayList<>();

                    for(Integer i: selected) {

                        File f = new File(adapter.getItems().get(i));
                        fileURIs.add(Uri.parse("file://" + f.getAbsolutePath()));

                    }

                    Intent share = new Intent();
                    share.setType("image/*");

                    if(fileURIs.size() == 1) {
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, fileURIs.get(0));
                    }
                    else {
                        share.setAction(Intent.ACTION_SEND_MULTIPLE);
                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileURIs);
                    }

                    startActivity(Intent.createChooser(share, chooserTitle));

                }
            }

            else if(id == R.id.chk_unchk) {

                // If everything is already selected, the selection is cleared and the mode ends;
                // with an empty list both counts are 0, so this branch runs too.
                if(adapter.getItemCount() == adapter.getSelectedCount()) {
                    adapter.clearSelection();
                    mode.finish();
                }

                else {
                    // Select all items
                    int itemCount = adapter.getItemCount();

                    // Toggling only unselected positions turns this into select-all; 6 items with
                    // 1 selected needs 5 toggles and yields the title 6.
                    for(int i = 0; i < itemCount; i++) {
                        if(!adapter.isSelected(i)) adapter.toggleSelection(i);
                    }
                    mode.setTitle(String.valueOf(adapter.getSelectedCount()));
                }
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Every way the mode ends passes through here, so this is where selection, status bar
            // and tab colours are reset; nulling actionMode makes taps open the viewer again.
            adapter.clearSelection();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                activity.getWindow().setStatusBarColor(statusBarColor);

            activity.getTabLayout().setBackgroundColor(toolbarColor);

            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The normal colours are stored before the bars switch to the action-mode colours;
            // because invalidate also calls this, they are reread on every selection change.
            statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
            toolbarColor = ContextCompat.getColor(activity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(activity, R.color.actionMode);
            darkActionModeColor = ContextCompat.getColor(activity, R.color.darkActionMode);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                activity.getWindow().setStatusBarColor(darkActionModeColor);

            activity.getTabLayout().setBackgroundColor(actionModeColor);

            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }

    }

}
