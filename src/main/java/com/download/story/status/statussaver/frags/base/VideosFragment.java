/*
 * Shows video statuses from a fixed folder under external storage in a two-column grid, filled by
 * a StatusLoadTask working on an Adapter of type VIDEO. A plain tap opens VideoPlayer with the
 * whole item list. While a contextual action mode is active, taps and long presses toggle
 * selection instead, and the mode title shows the selected count. The mode's callback handles
 * save, share, select-all/clear and delete on the selection; its destroy step clears the selection
 * and restores the bar colors. Swipe-to-refresh, a RESULT_OK return from the player and any call
 * to reloadStatuses rebuild both the adapter and the loader.
 */
package com.download.story.status.statussaver.frags.base;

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
import com.download.story.status.statussaver.act.activity.MainActivity;
import com.download.story.status.statussaver.act.viewers.VideoPlayer;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.loader.StatusLoadTask;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives item taps and long presses from the adapter's view holders and routes them either to
 * selection handling or to the video viewer.
 */
public class VideosFragment extends Fragment
        implements Adapter.ItemViewHolder.OnItemClickListener
{
    /**
     * Set by initHelper from MainActivity.getInstance() only when still null. It serves as the
     * Context for intents, colors and preferences, and as the owner of the window and tab layout.
     */
    private MainActivity activity;
    /**
     * Rebuilt on every initHelper call; onResume uses it for the storage permission check.
     */
    private AppUtils helper;
    private GridRecyclerView recyclerView;
    private Adapter adapter;
    /**
     * The load currently running. reloadStatuses cancels it before replacing it, so only the
     * newest task works on the current adapter.
     */
    private StatusLoadTask statusLoader;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;

    /**
     * Grid layout manager state captured just before the viewer opens; onActivityResult hands it
     * back to the layout manager.
     */
    private Parcelable recyclerState;
    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it. The default
     * of true keeps the delete notice showing until the user confirms with the box checked.
     */
    private final String noticePrefKey = "show_notice_video";
    /**
     * Absolute folder passed to every StatusLoadTask; built once, when the fragment instance is
     * created.
     */
    private final String statusPath =
            Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/WhatsApp/Media/.Statuses/";

    /**
     * Static, so it is shared by every instance of this class. Non-null means selection mode is
     * on. It is set in onItemLongClick and reset to null only in onDestroyActionMode.
     */
    public static ActionMode activeActionMode;
    @Override
    public void onItemClick(int position)
    {
        // In selection mode a tap only toggles the item. If the count falls to 0, finishing the
        // mode runs onDestroyActionMode, which clears the selection and nulls this field. Example:
        // one item selected, tap it again, count 0, the mode ends.
        if (activeActionMode != null) {
            adapter.toggleSelection(position);
            int selectedCount = adapter.getSelectedCount();

            if (selectedCount == 0) {
                activeActionMode.finish();
            }
            else {
                activeActionMode.setTitle(String.valueOf(selectedCount));
                // invalidate makes the mode call onPrepareActionMode again.
                activeActionMode.invalidate();
            }
        }
        else {
            // Saved before leaving, so the scroll position can be restored when the viewer returns
            // RESULT_OK.
            recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
            Intent intent = new Intent(activity, VideoPlayer.class);
            intent.putExtra("position", position);
            Log.e("position",position+"");
            // The full item list goes along with the tapped index, so the viewer receives every
            // item and the index to start at.
            intent.putExtra("list",adapter.getItems());
            // Request code 101; onActivityResult does not check it and reacts to the result code
            // alone.
            startActivityForResult(intent, 101);
            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    @Override
    public boolean onItemLongClick(int position)
    {
        // The toggle happens first, so the count already includes this press.
        adapter.toggleSelection(position);
        int selectedCount = adapter.getSelectedCount();

        if (activeActionMode == null) {
            // startActionMode can return null, so the title is set only on a real mode; the check
            // below guards the same case.
            activeActionMode = activity.startActionMode(callback);
            if (activeActionMode != null) {
                activeActionMode.setTitle(String.valueOf(selectedCount));
            }
        }
        else {
            activeActionMode.setTitle(String.valueOf(selectedCount));
        }

        // Example: mode active with one item selected, long-press that item, the count drops to 0
        // and the mode finishes.
        if (selectedCount == 0 && activeActionMode != null) {
            activeActionMode.finish();
        }
        // Returning true consumes the long press.
        return true;
    }

    /**
     * Called from onCreate, onCreateView and onResume. It keeps an existing activity reference but
     * always creates a fresh AppUtils.
     */
    public void initHelper()
    {
        if (activity == null) {
            activity = MainActivity.getInstance();
        }

        helper = new AppUtils(activity);
    }

    /**
     * Ends selection mode first, because the selection lives in the adapter that is about to be
     * replaced.
     */
    public void reloadStatuses()
    {
        if (activeActionMode != null) {
            activeActionMode.finish();
        }

        if (adapter.getSelectedCount() == 0) {
            adapter.clearSelection();
        }

        // The old task is cancelled before a new adapter and a new task take its place.
        statusLoader.cancel(true);
        // Each reload builds a new adapter; the new loader below receives this adapter along with
        // the recycler view.
        adapter = new Adapter(Adapter.AdapterType.VIDEO, this, getActivity());
        statusLoader =
                new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusPath, false);
        statusLoader.execute();
        // Stops the swipe spinner as soon as the new task has been started, not when loading
        // finishes.
        refreshLayout.setRefreshing(false);
    }

    /**
     * On RESULT_OK the list is reloaded and the grid's saved layout state is reapplied; any other
     * result leaves the grid untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            reloadStatuses();
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerState);
        }
    }
    @Override
    public void onCreate(Bundle savedInstance)
    {
        // initHelper runs before super.onCreate, so the activity and helper are set from the
        // start.
        initHelper();
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        initHelper();
        View rootView = inflater.inflate(R.layout.recyclerview, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        refreshLayout = rootView.findViewById(R.id.ref);
        emptyView = rootView.findViewById(R.id.empty_view);
        // The swipe spinner cycles between the accent and primary colors.
        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.colorAccent),
                ContextCompat.getColor(activity, R.color.colorPrimary)
        );

        refreshLayout.setOnRefreshListener(new RefreshListener());
        // The adapter is created before the loader, which takes it as an argument.
        adapter = new Adapter(Adapter.AdapterType.VIDEO, this, getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(activity, R.anim.anim));
        // The last argument is false here, while StatusListFragment passes true with otherwise
        // matching arguments.
        statusLoader =
                new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusPath, false);
        // A load starts every time the view is created.
        statusLoader.execute();
        return rootView;
    }

    /**
     * Finishing the mode here clears the selection and restores the bar colors, so selection mode
     * never survives a pause.
     */
    @Override
    public void onPause()
    {
        if (activeActionMode != null) {
            activeActionMode.finish();
        }
        super.onPause();
    }

    /**
     * initHelper runs first so helper is bound to an activity; when storage permissions are
     * missing the user is sent to openFirstActivity.
     */
    @Override
    public void onResume()
    {
        initHelper();
        super.onResume();
        if (!helper.hasStoragePermissions()) {
            helper.openFirstActivity();
        }
    }

    /**
     * Maps the swipe gesture to a full reload.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
    {
        @Override
        public void onRefresh()
        {
            reloadStatuses();
        }
    }

    /**
     * One callback instance serves every action mode this fragment starts, so the color fields
     * below persist between modes.
     */
    ActionMode.Callback callback = new VideoActionModeCallback();
    class VideoActionModeCallback implements ActionMode.Callback
    {
        /**
         * Captured in onPrepareActionMode. statusBarColor and toolbarColor are the normal colors
         * that onDestroyActionMode puts back.
         */
        int statusBarColor, toolbarColor, actionModeColor, darkActionModeColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // The cab menu supplies the save, repost, chk_unchk and delete ids handled in
            // onActionItemClicked.
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }

        /**
         * Runs when the mode starts and after every invalidate. It re-reads all four colors, then
         * paints the status bar and the tab layout in action-mode colors.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
            toolbarColor = ContextCompat.getColor(activity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(activity, R.color.actionMode);
            darkActionModeColor = ContextCompat.getColor(activity, R.color.darkActionMode);

            // Window.setStatusBarColor exists only from Lollipop (API 21), so older devices keep
            // their status bar color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(darkActionModeColor);
            }
            activity.getTabLayout().setBackgroundColor(actionModeColor);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            int itemId = item.getItemId();
            if (itemId == R.id.save) {
                // The selected positions are saved and the mode is finished; the toast is shown
                // without checking the outcome.
                adapter.saveFiles(activity, adapter.getSelectedItems());
                Toast.makeText(activity, "Saved :)", Toast.LENGTH_SHORT).show();
                mode.finish();
            }
            else if (itemId == R.id.repost) {
                // Each selected position is mapped to a path through adapter.getItems().
                List<Integer> positions = adapter.getSelectedItems();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ArrayList<Uri> uris = new ArrayList<>();

                    for (Integer position : positions) {
                        File file = new File(adapter.getItems().get(position));
                        Uri uri =
                                FileProvider.getUriForFile(
                                        activity,
                                        activity.getPackageName() + ".provider",
                                        file
                                );
                        uris.add(uri);
                    }

                    Intent shareIntent = new Intent();
                    shareIntent.setType("video/*");
                    // One URI is sent with ACTION_SEND and a single EXTRA_STREAM; more are sent
                    // with ACTION_SEND_MULTIPLE and a list. Example: 3 selected videos give
                    // ACTION_SEND_MULTIPLE with 3 URIs.
                    if (uris.size() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    // Lets the receiving app read the content URIs.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Started directly, without a chooser, unlike the branch below.
                    startActivity(shareIntent);
                }
                else {
                    // Older versions share plain file:// URIs
                    ArrayList<Uri> uris = new ArrayList<>();

                    for (Integer position : positions) {
                        Uri uri =
                                Uri.parse(
                                        "file://" +
                                                new File(adapter.getItems().get(position))
                                                .getAbsolutePath()
                                );
                        uris.add(uri);
                    }

                    Intent shareIntent = new Intent();
                    shareIntent.setType("video/*");

                    if (uris.size() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    // Wraps the intent in a chooser titled "Share Video(s) Via".
                    startActivity(Intent.createChooser(shareIntent, "Share Video(s) Via"));
                }
            }
            else if (itemId == R.id.chk_unchk) {
                // Acts as a toggle. If every item is already selected, it clears the selection and
                // ends the mode; otherwise it selects only the unselected items. Example: 5 items
                // with 2 selected, the loop toggles the other 3 and the title becomes "5".
                int totalItemsCount = adapter.getItemCount();
                if (totalItemsCount == adapter.getSelectedCount()) {
                    adapter.clearSelection();
                    mode.finish();
                }
                else {
                    for (int position = 0; position < totalItemsCount; position++) {
                        if (!adapter.isSelected(position)) {
                            adapter.toggleSelection(position);
                        }
                    }
                    mode.setTitle(String.valueOf(adapter.getSelectedCount()));
                }
            }
            else if (itemId == R.id.delete) {
                // Builds the notice view. The checkbox starts unchecked and copies the notice text
                // color.
                final LayoutInflater layoutInflater = activity.getLayoutInflater();
                final View view = layoutInflater.inflate(R.layout.multi_delete_notice, null);
                TextView noticeText = view.findViewById(R.id.notice_text);
                final AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
                checkBox.setChecked(false);
                checkBox.setTextColor(noticeText.getCurrentTextColor());
                final SharedPreferences noticePrefs =
                        activity.getSharedPreferences(noticePrefKey, Context.MODE_PRIVATE);
                // The dialog appears while the stored flag is true. "Nope" only finishes the mode:
                // the files are kept and the checkbox state is not stored.
                boolean showNotice = noticePrefs.getBoolean(noticePrefKey, true);

                if (showNotice) {
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    new AlertDialog.Builder(activity)
                                    .setView(view)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            "Yes",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which
                                                )
                                                {
                                                    // The notice is turned off only when the user
                                                    // confirms with the box checked.
                                                    if (checkBox.isChecked()) {
                                                        noticePrefs
                                                                .edit()
                                                                .putBoolean(noticePrefKey, false)
                                                                .apply();
                                                    }
                                                    // Files are deleted first, while the list still
                                                    // holds the entries at the selected positions. The
                                                    // entries are then removed from the list, the empty
                                                    // view is updated, and finishing the mode clears the
                                                    // selection.
                                                    adapter.deleteFiles(
                                                            adapter.getSelectedItems()
                                                    );
                                                    adapter.removeItems(
                                                            adapter.getSelectedItems()
                                                    );
                                                    adapter.updateEmptyView(emptyView);
                                                    Toast.makeText(
                                                            activity,
                                                            "Done! :)",
                                                            Toast.LENGTH_SHORT
                                                    )
                                                            .show();
                                                    mode.finish();
                                                }
                                            }
                                    )
                                    .setNegativeButton(
                                            "Nope",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which
                                                )
                                                {
                                                    mode.finish();
                                                }
                                            }
                                    )
                                    .create()
                                    .show();
                }
                else {
                    // The same sequence runs without asking once the notice has been turned off.
                    adapter.deleteFiles(adapter.getSelectedItems());
                    adapter.removeItems(adapter.getSelectedItems());
                    adapter.updateEmptyView(emptyView);
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                }
            }

            // Returns true for every item id, including ones not handled above.
            return true;
        }

        /**
         * Clears the selection, restores the colors captured in onPrepareActionMode, and nulls the
         * static field so the next tap opens the viewer and the next long press starts a new mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            adapter.clearSelection();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(statusBarColor);
            }
            activity.getTabLayout().setBackgroundColor(toolbarColor);
            activeActionMode = null;
        }
    }
}
