/*
 * Lists the images kept in a fixed folder under external storage as a two-column grid, opens a
 * tapped one in ImageViewer, and offers delete, save, select-all and share actions on a
 * multi-selection. StatusLoadTask loads paths from that folder into an IMAGE Adapter. The
 * adapter's selection state drives a contextual action mode whose callback acts on the selected
 * files. The static actionMode is non-null while selection mode is active, and the callback's
 * onDestroyActionMode clears the selection and resets it. Swipe-to-refresh and a RESULT_OK return
 * from the viewer both rebuild the adapter and restart the loader.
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
import android.view.animation.LayoutAnimationController;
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
import com.download.story.status.statussaver.act.viewers.ImageViewer;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.loader.StatusLoadTask;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryImageFragment extends Fragment implements Adapter.ItemViewHolder.OnItemClickListener {
    /**
     * Used both as the SharedPreferences file name and as the key inside it that stores the
     * delete-notice flag.
     */
    private final String noticePrefsName = "show_notice_image";
    /**
     * Static, so it is shared by all instances of this class. It is set by startActionMode and
     * cleared only in onDestroyActionMode.
     */
    public static ActionMode actionMode;
    private GalleryActivity activity;
    private StatusLoadTask loader;

    private SwipeRefreshLayout swipeRefresh;
    private GridRecyclerView recyclerView;
    private AppUtils permissionManager;
    private TextView emptyView;

    /**
     * Evaluated when the instance is created, from the external storage root.
     */
    private final String mediaFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Status Saver/";

    /**
     * Grid scroll state, saved before ImageViewer opens and restored after the reload in
     * onActivityResult.
     */
    private Parcelable layoutState;
    private Adapter adapter;

    @Override
    public void onItemClick(int pos) {

        // While selection mode is on, a tap only changes the selection. Dropping to zero ends the
        // mode; otherwise the title shows the new count and invalidate reruns onPrepareActionMode.
        if (actionMode != null) {
            adapter.toggleSelection(pos);
            int selected = adapter.getSelectedCount();

            if (selected == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(selected));
                actionMode.invalidate();
            }
        } else {
            // Captured here because the reload on return replaces the adapter, so onActivityResult
            // can reapply it afterwards.
            layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
            Intent intent = new Intent(activity, ImageViewer.class);
            intent.putExtra("position", pos);
            // The viewer gets the full path list and the tapped index into it.
            intent.putExtra("list", adapter.getItems());
            // onActivityResult reloads on RESULT_OK, whatever the request code.
            startActivityForResult(intent, 101);
            activity.overridePendingTransition(R.anim.slide_right_enter, R.anim.slide_left_enter);
        }
    }

    @Override
    public boolean onItemLongClick(int pos) {
        // The selection is toggled before the mode exists, so the first long-press opens the mode
        // with a title of "1". Inside an open mode, long-pressing the single selected item drops
        // the count to 0, and the block below finishes the mode.
        adapter.toggleSelection(pos);
        int selected = adapter.getSelectedCount();

        if (actionMode == null) {
            // startActionMode may return null, which leaves actionMode null and skips setting the
            // title.
            actionMode = activity.startActionMode(actionModeCallback);
            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(selected));
            }
        } else {
            actionMode.setTitle(String.valueOf(selected));
        }

        if (selected == 0) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        return true;
    }

    /**
     * Takes the activity from GalleryActivity's static accessor only while the field is unset,
     * then rebuilds the permission helper on every call. It is called from onCreate, onCreateView
     * and onResume.
     */
    public void initHelpers() {
        if (activity == null) {
            activity = GalleryActivity.getInstance();
        }
        permissionManager = new AppUtils(activity);
    }

    /**
     * Ends any action mode before the adapter is swapped, so the callback clears the selection on
     * the adapter that holds it and restores the bar colours.
     */
    public void reloadMedia() {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (adapter.getSelectedCount() == 0) {
            adapter.clearSelection();
        }
        // The running load is cancelled, and a new IMAGE adapter and loader for the same folder
        // take over, again with true as the last loader argument.
        loader.cancel(true);
        adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
        loader = new StatusLoadTask(swipeRefresh, recyclerView, emptyView, adapter, mediaFolder, true);
        loader.execute();
        // Turns the refresh spinner off right after the new load is started.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled return leaves the grid as it is. RESULT_OK reloads and reapplies the saved
        // scroll state.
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
        // Colours here come from Resources.getColor, while the action-mode callback reads its
        // colours through ContextCompat.
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorPrimary));
        swipeRefresh.setOnRefreshListener(new GalleryRefreshListener());
        adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The layout animation is loaded with the grid's own context and scheduled so it plays
        // when the items are first laid out.
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.anim);
        recyclerView.setLayoutAnimation(controller);
        recyclerView.scheduleLayoutAnimation();
        loader = new StatusLoadTask(swipeRefresh, recyclerView, emptyView, adapter, mediaFolder, true);
        // Loading starts as soon as the view exists.
        loader.execute();
        return v;
    }

    @Override
    public void onPause() {
        // Leaving the foreground ends selection mode, which clears the selection and restores the
        // bar colours.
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
     * A single callback is shared by every action mode this fragment starts.
     */
    private ActionMode.Callback actionModeCallback = new GalleryActionModeCallback();

    class GalleryRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            reloadMedia();
        }
    }

    class GalleryActionModeCallback implements ActionMode.Callback {
        /**
         * Captured in onPrepareActionMode. onDestroyActionMode uses primaryDarkColor and
         * primaryColor to undo the recolouring.
         */
        int primaryDarkColor;
        int primaryColor;
        int actionModeColor;
        int darkActionModeColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // After inflating the shared menu, the second item is hidden for this image list; the
            // business video list leaves it visible.
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            (mode.getMenu().getItem(1)).setVisible(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            primaryDarkColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
            primaryColor = ContextCompat.getColor(activity, R.color.colorPrimary);
            actionModeColor = ContextCompat.getColor(activity, R.color.actionMode);
            darkActionModeColor = ContextCompat.getColor(activity, R.color.darkActionMode);

            // The status bar colour can only be set from API 21; the tab layout is recoloured on
            // every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(darkActionModeColor);
            }
            activity.getTabLayout().setBackgroundColor(actionModeColor);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete: {
                    // Inflated without a parent because the view becomes the dialog content.
                    View view = getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    TextView noticeText = view.findViewById(R.id.notice_text);
                    final AppCompatCheckBox noticeCheckBox = view.findViewById(R.id.notice_checkbox);

                    noticeCheckBox.setChecked(false);
                    noticeCheckBox.setTextColor(noticeText.getCurrentTextColor());

                    final SharedPreferences prefs = activity.getSharedPreferences(noticePrefsName, Context.MODE_PRIVATE);
                    // Defaults to true, so the notice shows until the user ticks its box and
                    // confirms with Yes.
                    boolean shouldShowNotice = prefs.getBoolean(noticePrefsName, true);

                    if (shouldShowNotice) {
                        // The dialog is not cancelable, so only Yes or Nope close it, and either
                        // one finishes the mode.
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

                                        // Files are deleted first, while the selected positions
                                        // still index the unchanged list. The same positions are
                                        // then removed from the adapter, and the empty view is
                                        // updated.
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
                        // With the notice disabled, the delete runs immediately, without
                        // confirmation.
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
                    // Works as a select-all toggle. Example: with 4 images and 1 selected, the 3
                    // others are toggled and the title reads "4". Tapping again with 4 of 4
                    // selected clears the selection and closes the mode.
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
                    // The mode is not finished after sharing, so the selection survives the share.
                    List<Integer> positions = adapter.getSelectedItems();
                    // From API 24 on, files are shared through content URIs from the FileProvider
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<Uri> uris = new ArrayList<>();
                        for (Integer pos : positions) {
                            File file = new File(adapter.getItems().get(pos));
                            // Logs the activity, the authority and the file path at error level
                            // before each URI is resolved.
                            GalleryActivity context = activity;
                            String contentProvider = activity.getPackageName() + ".fileprovider";
                            Log.e("context", context.toString());
                            Log.e("content provider", contentProvider);
                            Log.e("file", file.getAbsolutePath());
                            // The authority here is the package name plus ".fileprovider".
                            // getUriForFile throws IllegalArgumentException if the file lies
                            // outside the paths configured for that provider.
                            Uri fileUri = FileProvider.getUriForFile(context, contentProvider, file);
                            uris.add(fileUri);
                        }
                        Intent shareIntent = new Intent();
                        shareIntent.setType("image/*");
                        // Exactly one URI is sent with ACTION_SEND; any other count uses
                        // ACTION_SEND_MULTIPLE with the whole list.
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
                            // Before API 24, raw file URIs built from the absolute path are shared
                            // instead, through a chooser titled for images.
                            Uri fileUri = Uri.parse("file://" + file.getAbsolutePath());
                            uris.add(fileUri);
                        }
                        Intent shareIntent = new Intent();
                        shareIntent.setType("image/*");
                        if (uris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }
                        startActivity(Intent.createChooser(shareIntent, "Share Image(s) Via"));
                    }
                }
                break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Called however the mode ends, including the finish calls above, so clearing the
            // selection and restoring colours happen only here.
            adapter.clearSelection();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(primaryDarkColor);
            }

            activity.getTabLayout().setBackgroundColor(primaryColor);
            // With the static cleared, taps open the viewer again and the next long-press starts a
            // new mode.
            actionMode = null;
        }
    }
}
