/*
 * Shows image statuses from a fixed business status folder under external storage in a two-column
 * grid, filled by a StatusLoadTask working on an Adapter of type IMAGE. A plain tap opens
 * ImageViewer with the whole item list. While the contextual action mode is active, taps and long
 * presses toggle selection instead, and the mode title shows the count. The mode's callback
 * handles save, share, select-all/clear and delete on the selection. Starting the mode also
 * dismisses BusinessActivity's notice snackbar if it is showing. Swipe-to-refresh, a RESULT_OK
 * return from the viewer and reloadStatuses rebuild the adapter and the loader.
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
import com.download.story.status.statussaver.act.viewers.ImageViewer;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.loader.StatusLoadTask;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.AppUtils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives item taps and long presses from the adapter's view holders and routes them to selection
 * handling or to the image viewer.
 */
public class ImagesFragment extends Fragment implements Adapter.ItemViewHolder.OnItemClickListener
{
    /**
     * Recreated on each initHelper call and used by onResume to check storage permissions.
     */
    private AppUtils helper;
    /**
     * Filled lazily from BusinessActivity.getInstance(). It is the Context for intents, colors and
     * preferences, and owns the window and the tab layout.
     */
    private BusinessActivity activity;
    /**
     * The active load. reloadStatuses cancels it before starting a replacement.
     */
    private StatusLoadTask statusLoader;
    private Adapter adapter;
    private TextView emptyView;
    private GridRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Fetched once from BusinessActivity.getSnackbar(); onPrepareActionMode hides it while
     * selecting.
     */
    private Snackbar noticeSnackbar;

    /**
     * Layout manager state saved when the viewer opens and reapplied after a RESULT_OK return.
     */
    private Parcelable recyclerState;
    /**
     * Serves as both the preferences file name and the boolean key inside it. It defaults to true,
     * so the delete notice shows until the user opts out.
     */
    private final String noticePrefKey = "business_show_notice_image";
    /**
     * Folder handed to each StatusLoadTask; computed once per fragment instance.
     */
    private final String statusPath =
            Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/WhatsApp Business/Media/.Statuses/";

    /**
     * Static field shared by every instance of this class. It is non-null only between
     * onItemLongClick starting a mode and onDestroyActionMode clearing it.
     */
    public static ActionMode activeActionMode;
    @Override
    public void onItemClick(int position)
    {
        // With a mode open, a tap toggles selection. A count of 0 finishes the mode, whose destroy
        // step clears the selection and nulls this field.
        if (activeActionMode != null) {
            adapter.toggleSelection(position);
            int selectedCount = adapter.getSelectedCount();

            if (selectedCount == 0) {
                activeActionMode.finish();
            }
            else {
                activeActionMode.setTitle(String.valueOf(selectedCount));
                // Makes the mode run onPrepareActionMode again.
                activeActionMode.invalidate();
            }
        }
        else {
            // Captured here so onActivityResult can put the grid back at this scroll position.
            recyclerState = recyclerView.getLayoutManager().onSaveInstanceState();
            Intent intent = new Intent(activity, ImageViewer.class);
            intent.putExtra("position", position);
            // Sends the whole item list and the tapped index, so the viewer receives every item
            // and the index to start at.
            intent.putExtra("list",adapter.getItems());
            // Uses request code 101; onActivityResult does not check it and acts on RESULT_OK
            // alone.
            startActivityForResult(intent, 101);
            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    @Override
    public boolean onItemLongClick(int position)
    {
        // Toggling before counting means the title reflects this press. Example: first long press
        // on an unselected item gives a count of 1 and starts the mode titled "1".
        adapter.toggleSelection(position);
        int selectedCount = adapter.getSelectedCount();

        if (activeActionMode == null) {
            activeActionMode = activity.startActionMode(callback);
            activeActionMode.setTitle(String.valueOf(selectedCount));
        }
        else {
            activeActionMode.setTitle(String.valueOf(selectedCount));
        }

        // A long press that deselects the last selected item brings the count to 0 and ends the
        // mode.
        if (selectedCount == 0) {
            activeActionMode.finish();
        }
        // Consumes the long press.
        return true;
    }

    /**
     * Runs from onCreate, onCreateView and onResume. The activity and snackbar are fetched only
     * while still null; the AppUtils is rebuilt every time.
     */
    public void initHelper()
    {
        if (activity == null) {
            activity = BusinessActivity.getInstance();
        }
        if (noticeSnackbar == null) {
            noticeSnackbar = BusinessActivity.getSnackbar();
        }

        helper = new AppUtils(activity);
    }

    /**
     * Finishes any action mode first, since the selection belongs to the adapter about to be
     * discarded.
     */
    public void reloadStatuses()
    {
        if (activeActionMode != null) {
            activeActionMode.finish();
        }

        if (adapter.getSelectedCount() == 0) {
            adapter.clearSelection();
        }

        // Cancels the old task, then creates a fresh adapter and a fresh task that receives it.
        statusLoader.cancel(true);
        adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
        statusLoader =
                new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusPath, true);
        statusLoader.execute();
        // Hides the swipe spinner right after the new task is started rather than when loading
        // ends.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Only RESULT_OK triggers a reload and the reapplying of the saved layout state.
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
        // Sets up the activity and helper before the superclass runs.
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
        // Colors are resolved through the inflater's context here rather than through the activity
        // field.
        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(inflater.getContext(), R.color.colorAccent),
                ContextCompat.getColor(inflater.getContext(), R.color.colorPrimary)
        );

        refreshLayout.setOnRefreshListener(new ImageRefreshListener());
        // Created before the loader, which takes this adapter as an argument.
        adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(activity, R.anim.anim));
        // The last argument is true here, while BusinessVideoFragment passes false.
        statusLoader =
                new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusPath, true);
        // Each view creation starts a new load.
        statusLoader.execute();
        return rootView;
    }

    /**
     * Finishing the mode on pause clears the selection and resets the bar colors.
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
     * initHelper ensures helper is bound to an activity before the permission check; missing
     * storage permissions lead to openFirstActivity.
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
     * Routes the swipe gesture to reloadStatuses.
     */
    class ImageRefreshListener implements SwipeRefreshLayout.OnRefreshListener
    {
        @Override
        public void onRefresh()
        {
            reloadStatuses();
        }
    }

    /**
     * A single callback object is reused for every mode, so its color fields carry over between
     * modes.
     */
    ActionMode.Callback callback = new ImageActionModeCallback();
    class ImageActionModeCallback implements ActionMode.Callback
    {
        /**
         * Read in onPrepareActionMode; the first two are the normal colors that
         * onDestroyActionMode restores.
         */
        int statusBarColor, toolbarColor, actionModeColor, darkActionModeColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // The cab menu provides the save, repost, chk_unchk and delete ids.
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }

        /**
         * Called on mode start and after each invalidate. It re-reads the four colors, applies the
         * action-mode colors, and hides the notice snackbar if it is visible.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
            toolbarColor = ContextCompat.getColor(activity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(activity, R.color.actionMode);
            darkActionModeColor = ContextCompat.getColor(activity, R.color.darkActionMode);

            // setStatusBarColor is available only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(darkActionModeColor);
            }
            activity.getTabLayout().setBackgroundColor(actionModeColor);
            if (noticeSnackbar != null) {
                if (noticeSnackbar.isShown()) {
                    noticeSnackbar.dismiss();
                }
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            int itemId = item.getItemId();
            if (itemId == R.id.save) {
                // Saves the selected positions and finishes the mode; the toast does not depend on
                // the outcome.
                adapter.saveFiles(activity, adapter.getSelectedItems());
                Toast.makeText(activity, "Saved :)", Toast.LENGTH_SHORT).show();
                mode.finish();
            }
            else if (itemId == R.id.repost) {
                // Selected positions are turned into file paths through adapter.getItems().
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
                    shareIntent.setType("image/*");
                    // A single image uses ACTION_SEND; two or more use ACTION_SEND_MULTIPLE with
                    // the URI list. Example: 2 selected give ACTION_SEND_MULTIPLE with 2 URIs.
                    if (uris.size() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    // Grants the receiver read access to the content URIs.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Launched without a chooser, unlike the branch below.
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
                    shareIntent.setType("image/*");

                    if (uris.size() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    // Shows a chooser titled "Share Image(s) Via".
                    startActivity(Intent.createChooser(shareIntent, "Share Image(s) Via"));
                }
            }
            else if (itemId == R.id.chk_unchk) {
                // Toggles between all and none. When every item is selected, it clears and ends
                // the mode; otherwise only unselected items are toggled on. Example: 4 items with
                // 1 selected, the loop toggles 3 and the title becomes "4".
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
                // Uses the fragment's layout inflater to build the notice view; the checkbox
                // starts unchecked and takes the notice text color.
                final LayoutInflater layoutInflater = getLayoutInflater();
                final View view = layoutInflater.inflate(R.layout.multi_delete_notice, null);
                TextView noticeText = view.findViewById(R.id.notice_text);
                final AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
                checkBox.setChecked(false);
                checkBox.setTextColor(noticeText.getCurrentTextColor());
                final SharedPreferences noticePrefs =
                        activity.getSharedPreferences(noticePrefKey, Context.MODE_PRIVATE);
                // Shows the dialog while the stored flag is true. "Nope" only closes the mode,
                // keeping the files and ignoring the checkbox.
                boolean showNotice = noticePrefs.getBoolean(noticePrefKey, true);

                if (showNotice) {
                    // setCancelable(false) forces the user to pick "Yes" or "Nope".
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
                                                    // The opt-out is stored only when the user confirms
                                                    // with the box checked.
                                                    if (checkBox.isChecked()) {
                                                        noticePrefs
                                                                .edit()
                                                                .putBoolean(noticePrefKey, false)
                                                                .apply();
                                                    }
                                                    // Deletes the files first, while the list still
                                                    // holds the entries at the selected positions. It
                                                    // then drops those entries from the list, refreshes
                                                    // the empty view, and finishes the mode, which
                                                    // clears the selection.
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
                    // Runs the same delete sequence directly once the notice has been turned off.
                    adapter.deleteFiles(adapter.getSelectedItems());
                    adapter.removeItems(adapter.getSelectedItems());
                    adapter.updateEmptyView(emptyView);
                    Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                }
            }

            // Every item id, handled or not, returns true.
            return true;
        }

       /**
        * Clears the selection, puts back the colors saved in onPrepareActionMode, and resets the
        * static field so taps open the viewer again.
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
