/*
 * Lists the image files under statusesPath in a two-column grid and lets the user view, share,
 * save or delete them. onCreateView creates the adapter and a StatusLoadTask that fills it.
 * reloadContent runs on pull-to-refresh or when a started activity returns RESULT_OK, and it
 * replaces both. Taps and long presses come back through the adapter listener, which toggles the
 * selection and the static activeActionMode. ImageActionCallback handles the menu, dismisses the
 * host's snackbar while selecting, and resets the colors when the mode ends. The reload path uses
 * adapter, currentLoader and the views, so onCreateView must have run first.
 */
package com.download.story.status.statussaver.frags.gb;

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
import com.download.story.status.statussaver.act.activity.GBActivity;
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
 * Grid of image statuses from the folder in statusesPath. A tap opens the viewer; a long press
 * starts a selection mode whose menu selects all, shares, saves or deletes.
 */
public class ImageGalleryFragment extends Fragment implements
        Adapter.ItemViewHolder.OnItemClickListener {

    /**
     * Serves both as the SharedPreferences file name and as the key inside it that gates the
     * delete confirmation. It differs from the video grid's key, so each grid keeps its own
     * choice.
     */
    private final String noticePrefKey = "gb_show_notice_image";
    /**
     * The folder the loader scans, fixed per instance from the external storage root.
     */
    private final String statusesPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
            "/GBWhatsApp/Media/.Statuses/";
    ActionMode.Callback actionModeCallback = new ImageActionCallback();
    /**
     * Static, so every instance of this class shares it. onItemLongClick sets it and
     * onDestroyActionMode clears it.
     */
    public static ActionMode activeActionMode;
    /**
     * Layout state saved before the viewer opens and restored after a RESULT_OK reload.
     */
    private Parcelable scrollState;
    private TextView emptyView;
    private GBActivity activity;
    private Adapter adapter;
    private GridRecyclerView recyclerView;
    private AppUtils statusHelper;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The load last started. reloadContent cancels it before starting another, so it must be set
     * by then.
     */
    private StatusLoadTask currentLoader;
    /**
     * Fetched from GBActivity in initHelpers, and fetched again on each call while still null. It
     * may stay null, which onPrepareActionMode allows for.
     */
    private Snackbar snackbar ;
    /**
     * With a mode open, a tap toggles selection; zero selected finishes the mode, and otherwise
     * the count is shown and invalidate runs onPrepareActionMode again. With no mode, the tap
     * opens the viewer at this position with the whole item list.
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
            Intent intent = new Intent(activity, ImageViewer.class);
            intent.putExtra("position", pos);
            intent.putExtra("list", adapter.getItems());
            startActivityForResult(intent,101);
            activity.overridePendingTransition(R.anim.slide_right_enter,R.anim.slide_left_enter);
        }
    }
    /**
     * The toggle comes first, so long-pressing a selected item deselects it. Example: nothing
     * selected, a long press on item 0 gives count 1 and starts a mode titled 1. Long-pressing
     * item 0 again gives count 0, and the mode is finished. A null from startActionMode leaves the
     * toggle in place with no mode tracked.
     */
    @Override
    public boolean onItemLongClick(int pos) {
        adapter.toggleSelection(pos);
        int count = adapter.getSelectedCount();
        if (activeActionMode == null) {
            activeActionMode = activity.startActionMode(actionModeCallback);
            if (activeActionMode != null) activeActionMode.setTitle(String.valueOf(count));
        } else activeActionMode.setTitle(String.valueOf(count));

        if (count == 0 && activeActionMode != null) activeActionMode.finish();
        return true;
    }
    /**
     * Only the result code is checked, not the request code 101. On RESULT_OK the folder is
     * reloaded and the scroll state saved in onItemClick is restored.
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
     * Reuses activity and snackbar once they are set, but makes a new AppUtils on every call. It
     * is called from onCreate, onCreateView and onResume.
     */
    public void initHelpers() {
        if(activity==null)
            activity = GBActivity.getInstance();
        if(snackbar==null)
            snackbar = GBActivity.getSnackbar();
        statusHelper = new AppUtils(activity);
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears the selection and resets the
     * colors. The old load is then cancelled, and a new adapter and loader are made with the same
     * path and flag as in onCreateView.
     */
    public void reloadContent() {
        if (activeActionMode != null) activeActionMode.finish();
        if (adapter.getSelectedCount() == 0) adapter.clearSelection();

        currentLoader.cancel(true);
        adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
        currentLoader = new StatusLoadTask(swipeRefresh, recyclerView, emptyView, adapter,
                statusesPath, true);
        currentLoader.execute();
        // The spinner is turned off as soon as the new load starts, not when it finishes.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * initHelpers runs before super.onCreate, so activity and the snackbar are looked up at the
     * earliest lifecycle call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        initHelpers();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initHelpers();
        View rootView = inflater.inflate(R.layout.recyclerview, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        swipeRefresh = rootView.findViewById(R.id.ref);
        emptyView = rootView.findViewById(R.id.empty_view);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.colorAccent),
                ContextCompat.getColor(inflater.getContext(), R.color.colorPrimary));
        swipeRefresh.setOnRefreshListener(new ImageReloadListener());

        adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));

        recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(activity, R.anim.anim));
        // The last argument is true here and in reloadContent; keep both calls in step so a
        // refresh loads the same way as the first load.
        currentLoader = new StatusLoadTask(swipeRefresh, recyclerView, emptyView, adapter,
                statusesPath, true);
        currentLoader.execute();


        return rootView;
    }

    /**
     * Ending the mode on pause nulls the static activeActionMode and restores the bar colors
     * before the fragment leaves the screen.
     */
    @Override
    public void onPause() {
        if (activeActionMode != null)
            activeActionMode.finish();
        super.onPause();
    }

    /**
     * After super.onResume, a missing storage permission sends the user to the first screen
     * through statusHelper.
     */
    @Override
    public void onResume() {
        initHelpers();
        super.onResume();
        if (!statusHelper.hasStoragePermissions())
            statusHelper.openFirstActivity();
    }

    /**
     * Pull-to-refresh runs the same reloadContent used after a RESULT_OK return.
     */
    class ImageReloadListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            reloadContent();
        }
    }

    class ImageActionCallback implements ActionMode.Callback {

        /**
         * Normal colors are stored here by onPrepareActionMode and put back by
         * onDestroyActionMode.
         */
        int statusBarColor;
        int toolbarColor;
        int actionModeColor;
        int darkActionModeColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // No item of the cab menu is hidden here, so every entry in that resource is shown.
            mode.getMenuInflater().inflate(R.menu.cab, menu);
            return true;
        }

        /**
         * Runs at mode start and on each invalidate. setStatusBarColor needs Lollipop or later.
         * Any snackbar showing is dismissed while selection is active.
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
            if (snackbar != null && snackbar.isShown())
                snackbar.dismiss();
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                // Acts as a toggle. If every item is selected, it clears the selection and ends
                // the mode; otherwise it toggles only the unselected positions. Example: 4 items
                // with 1 selected means 3 are toggled and the title becomes 4.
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
                    // The positions index into adapter.getItems(), whose entries are used as file
                    // paths.
                    List<Integer> selectedItems = adapter.getSelectedItems();
                    // From Android N on, files are shared through content URIs
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ArrayList<Uri> fileUris = new ArrayList<>();
                        for (Integer i : selectedItems) {
                            File f = new File(adapter.getItems().get(i));
                            // Requires a FileProvider with authority package name plus .provider
                            // whose paths cover this folder; otherwise getUriForFile throws
                            // IllegalArgumentException.
                            fileUris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", f));
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setType("image/*");
                        // A single URI is sent with ACTION_SEND; any other count is sent with
                        // ACTION_SEND_MULTIPLE as a list. Sharing does not end the selection mode.
                        if (fileUris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                        }
                        // Grants the receiving app read access to the content URIs.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);
                    } else {
                        ArrayList<Uri> fileUris = new ArrayList<>();
                        for (Integer i : selectedItems) {
                            File f = new File(adapter.getItems().get(i));
                            // File URIs are built only before N; from N on, sending one to another
                            // app throws FileUriExposedException.
                            fileUris.add(Uri.parse("file://" + f.getAbsolutePath()));
                        }

                        Intent shareIntent = new Intent();
                        shareIntent.setType("image/*");
                        if (fileUris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
                        } else {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                        }
                        startActivity(Intent.createChooser(shareIntent, "Share Image(s) Via"));
                    }
                    break;

                // Saves the selected files through the adapter, then finishes the mode, which
                // clears the selection.
                case R.id.save: {
                    adapter.saveFiles(activity, adapter.getSelectedItems());
                    Toast.makeText(activity, "Saved :)", Toast.LENGTH_SHORT).show();
                    mode.finish();
                }
                    break;

                case R.id.delete: {
                    // Inflated with no parent, because setView on the dialog attaches it. The
                    // checkbox color is matched to the notice text.
                    View notice = getLayoutInflater().inflate(R.layout.multi_delete_notice, null);
                    final TextView text = notice.findViewById(R.id.notice_text);
                    final AppCompatCheckBox checkBox = notice.findViewById(R.id.notice_checkbox);
                    checkBox.setChecked(false);
                    checkBox.setTextColor(text.getCurrentTextColor());
                    final SharedPreferences prefs = activity.getSharedPreferences(noticePrefKey, Context.MODE_PRIVATE);
                    // The default of true means the dialog shows until the user ticks the box and
                    // confirms once; after that, the else branch deletes immediately.
                    if (prefs.getBoolean(noticePrefKey, true)) {
                        // Not cancelable, so only Yes or Nope close it, and each of them finishes
                        // the mode.
                        new AlertDialog.Builder(activity)
                                .setView(notice)
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The choice to skip the notice is stored only on Yes;
                                        // Nope ignores the checkbox.
                                        if (checkBox.isChecked())
                                            prefs.edit().putBoolean(noticePrefKey, false).apply();
                                        // Files are deleted before removeItems shrinks the list,
                                        // while the selected positions still line up with the
                                        // adapter's entries. The empty view is updated after the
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
         * Called on every finish. It clears the selection, restores the stored colors, and nulls
         * activeActionMode so the next long press opens a new mode.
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
