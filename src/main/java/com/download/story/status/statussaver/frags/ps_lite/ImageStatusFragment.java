/*
 * Lists the image files from a fixed status media folder on external storage in a two-column grid.
 * A tap opens the image viewer. A long press enters a contextual selection mode whose menu shares,
 * deletes, saves or selects every item. A StatusLoadTask fills an IMAGE Adapter when the view is
 * built, and again on swipe refresh and when the viewer returns RESULT_OK; every reload swaps in a
 * new adapter and loader. The static actionMode decides what a tap does. The nested callback tints
 * the status bar and tab layout for the length of the selection and undoes the tint when the mode
 * is destroyed.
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
import com.download.story.status.statussaver.act.viewers.ImageViewer;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.loader.StatusLoadTask;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageStatusFragment extends Fragment implements Adapter.ItemViewHolder.OnItemClickListener {
    /**
     * Static field shared by all instances of this class. It is non-null while selection mode is
     * active and reset to null by onDestroyActionMode.
     */
    public static ActionMode actionMode;
    private PsLiteActivity activity;
    private TextView emptyView;
    private Adapter adapter;
    private AppUtils helper;
    /**
     * The current loader. reloadStatuses cancels this instance before storing a new one tied to
     * the new adapter.
     */
    private StatusLoadTask mediaLoader;
    private GridRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Scroll state of the grid captured as the viewer opens and applied again after a RESULT_OK
     * reload.
     */
    private Parcelable savedLayoutState;
    /**
     * When the stored value is true, which is its default, deleting asks for confirmation.
     * Confirming with the checkbox ticked stores false.
     */
    private final String noticeKey = "psLite_show_notice_image";
    ActionMode.Callback actionModeCallback = new ImageActionModeCallback();
    /**
     * Folder handed to the loader: the external storage root joined with a fixed relative path,
     * computed once per instance.
     */
    private final String statusesPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/parallel_lite/0/WhatsApp/Media/.Statuses";

    /**
     * With a mode active, a tap toggles the item. If the selection count is then 0 the mode ends;
     * otherwise the count becomes the title. For example, with 1 selected, tapping another item
     * gives 2. Without a mode, the tap opens the image viewer at that position, passes the whole
     * item list, and uses request code 101.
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
                // Invalidating makes the framework call onPrepareActionMode again, so the mode
                // colors are reapplied.
                actionMode.invalidate();
            }
        } else {
            // Captured here because onActivityResult reloads the grid and then scrolls it back to
            // this state.
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            Intent intent = new Intent(activity, ImageViewer.class);
            intent.putExtra("position", position);
            intent.putExtra("list", adapter.getItems());
            startActivityForResult(intent, 101);
            this.activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    /**
     * The item is toggled before the mode is started, so the first title is already the count
     * including this item. If the toggle drops the count to 0, the mode ends right away.
     */
    @Override
    public boolean onItemLongClick(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedCount();
        if (actionMode == null) {
            // startActionMode returns null when no mode is started; the null check guards the
            // title call.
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
     * Safe to call repeatedly: the activity is fetched only when missing, while helper is
     * created fresh each time.
     */
    public void initHelpers() {
        if (activity == null) {
            activity = PsLiteActivity.getInstance();
        }
        helper = new AppUtils(activity);
    }

    /**
     * Finishes any selection mode and cancels the running loader. It then creates a new IMAGE
     * adapter and loader for the same folder and executes it. The refresh listener and a RESULT_OK
     * from the viewer are what call it.
     */
    public void reloadStatuses() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (adapter.getSelectedCount() == 0) {
            adapter.clearSelection();
        }
        // Must come before mediaLoader is reassigned, because the old loader cannot be reached
        // once the field holds the new one.
        mediaLoader.cancel(true);
        adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
        // The loader is given the new adapter along with the shared views and folder path, and
        // true as its last argument.
        mediaLoader = new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusesPath, true);
        mediaLoader.execute();
        // Hides the swipe spinner once the new load has been started.
        refreshLayout.setRefreshing(false);
    }

    /**
     * requestCode is ignored, so any RESULT_OK returned to this fragment reloads the grid and
     * restores the scroll state.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            reloadStatuses();
            // The reload keeps the same layout manager, so the state saved before the viewer
            // opened can be restored onto it.
            recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Placed ahead of super.onCreate so activity and helper are assigned from the start.
        initHelpers();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initHelpers();
        View v = inflater.inflate(R.layout.recyclerview, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        refreshLayout = v.findViewById(R.id.ref);
        emptyView = v.findViewById(R.id.empty_view);
        // These colors come from the inflater's context. The grid setup below uses the activity
        // field instead, which initHelpers has just filled.
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.colorAccent),
                ContextCompat.getColor(inflater.getContext(), R.color.colorPrimary));
        refreshLayout.setOnRefreshListener(new ImageRefreshListener());
        adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(activity, R.anim.anim));
        mediaLoader = new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, statusesPath, true);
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
     * onPrepareActionMode saves the normal colors and onDestroyActionMode puts them back. Before
     * the first prepare, all four fields are 0.
     */
    class ImageActionModeCallback implements ActionMode.Callback {
        int actionModeColor;
        int statusBarColor;
        int toolbarColor;
        int darkActionModeColor;

        ImageActionModeCallback() {
        }

        /**
         * Handles the cab items by id. repost shares the selected images, delete removes them
         * after an optional notice, save passes them to adapter.saveFiles, and chk_unchk toggles
         * between all selected and none. It returns true for every id, matched or not.
         */
        public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.repost) {
                List<Integer> selected = adapter.getSelectedItems();
                // On Android N and later, file URIs are not allowed in shared intents, so each
                // file gets a content URI from the FileProvider at packageName + ".provider", and
                // read access is granted on the intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ArrayList<Uri> fileUris = new ArrayList<>();
                    for (Integer position : selected) {
                        // A selected position indexes the adapter's list of file paths.
                        File file = new File(adapter.getItems().get(position));
                        fileUris.add(FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".provider", file));
                    }
                    Intent imageIntent = new Intent();
                    imageIntent.setType("image/*");
                    // Exactly one URI goes out through ACTION_SEND as a single stream; more than
                    // one goes out through ACTION_SEND_MULTIPLE as a list.
                    if (fileUris.size() == 1) {
                        imageIntent.setAction(Intent.ACTION_SEND);
                        imageIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                    } else {
                        imageIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        imageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                    }
                    imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(imageIntent);
                } else {
                    // Earlier versions share file URIs built from absolute paths, through a
                    // chooser titled for images.
                    ArrayList<Uri> fileUris = new ArrayList<>();
                    for (Integer position : selected) {
                        File file = new File(adapter.getItems().get(position));
                        fileUris.add(Uri.parse("file://" + file.getAbsolutePath()));
                    }
                    Intent imageIntent = new Intent();
                    imageIntent.setType("image/*");
                    if (fileUris.size() == 1) {
                        imageIntent.setAction(Intent.ACTION_SEND);
                        imageIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                    } else {
                        imageIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        imageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                    }
                    startActivity(Intent.createChooser(imageIntent, "Share Image(s) Via"));
                }
            } else if (menuItem.getItemId() == R.id.delete) {
                // Uses the fragment's own inflater and inflates the view for each delete, so the
                // checkbox is unchecked every time.
                View dialogView = getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                TextView infoTv = dialogView.findViewById(R.id.notice_text);
                AppCompatCheckBox chkBox = dialogView.findViewById(R.id.notice_checkbox);
                chkBox.setChecked(false);
                // Matches the checkbox text color to the notice text.
                chkBox.setTextColor(infoTv.getCurrentTextColor());

                // The preference file and key share the name noticeKey.
                final SharedPreferences prefs = activity.getSharedPreferences(noticeKey, Context.MODE_PRIVATE);
                // Defaults to true, so the notice stays on until the user ticks the checkbox and
                // presses Yes.
                boolean shouldShowNotice = prefs.getBoolean(noticeKey, true);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (shouldShowNotice) {
                    builder.setView(dialogView);
                    // Set as not cancellable, so only Yes or Nope closes the dialog, and either
                    // one ends the mode.
                    builder.setCancelable(false);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (chkBox.isChecked()) {
                                prefs.edit().putBoolean(noticeKey, false).apply();
                            }
                            // Both calls use the current selection, deleting the files first and
                            // then removing the items. updateEmptyView then shows the empty view
                            // if nothing remains.
                            adapter.deleteFiles(adapter.getSelectedItems());
                            adapter.removeItems(adapter.getSelectedItems());
                            adapter.updateEmptyView(emptyView);
                            Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
                            // Ending the mode clears the selection in onDestroyActionMode.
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
                    // When the notice has been turned off, the delete runs straight away with the
                    // same steps.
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
                // When every item is selected, this clears the selection and closes the mode.
                // Otherwise it selects only the items still unselected. For example, 2 of 6
                // selected leads to 4 toggles and a title of 6.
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
         * Puts back the normal colors and clears the static actionMode, so the next long press
         * opens a new mode.
         */
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(statusBarColor);
            }
            activity.getTabLayout().setBackgroundColor(toolbarColor);
            ImageStatusFragment.actionMode = null;
        }

        /**
         * Called when the mode starts and on each invalidate. It stores the normal colors before
         * applying the action-mode colors. The status bar is tinted only on Lollipop or later; the
         * tab layout is tinted on every version.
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
            // Loads the cab menu into the contextual bar; returning true lets the mode start.
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }
    }

    class ImageRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        ImageRefreshListener() {
        }

        /**
         * Pull-to-refresh reloads the folder through reloadStatuses, which also stops the spinner.
         */
        public void onRefresh() {
            reloadStatuses();
        }
    }
}
