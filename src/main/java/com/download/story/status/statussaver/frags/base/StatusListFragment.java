/*
 * Shows the status images found in the media directory as a two-column grid, reloading on
 * swipe-to-refresh and whenever the viewer returns RESULT_OK. Each reload cancels the running
 * StatusLoadTask and replaces it, together with a fresh Adapter; the task is given the views, the
 * adapter and the directory. A tap opens ImageViewer with the full path list, unless a contextual
 * action mode is running. In that mode, taps and long clicks toggle selection, and the mode's
 * title shows the selected count. The mode's menu can select or clear all, delete, share or save
 * the selected files. Its callback recolours the status bar and tab layout while the mode is open
 * and restores them when it ends.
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
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.act.activity.MainActivity;
import com.download.story.status.statussaver.act.viewers.ImageViewer;
import com.download.story.status.statussaver.adapter.Adapter;
import com.download.story.status.statussaver.loader.StatusLoadTask;
import com.download.story.status.statussaver.ui.GridRecyclerView;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatusListFragment extends Fragment
        implements Adapter.ItemViewHolder.OnItemClickListener
{
  /**
   * Static, so it is shared by every instance of this fragment; null means no selection mode is
   * open, and onDestroyActionMode sets it back to null.
   */
  public static ActionMode actionMode;

  private MainActivity activity;
  private AppUtils helper;
  private Adapter adapter;
  private GridRecyclerView recyclerView;
  private SwipeRefreshLayout refreshLayout;
  private TextView emptyView;
  private StatusLoadTask loader;
  /**
   * Grid scroll state, saved before the viewer opens and restored after a RESULT_OK reload.
   */
  private Parcelable layoutState;

  /**
   * Serves both as the SharedPreferences file name and as the boolean key inside it; the default
   * of true means the delete notice keeps showing until the user ticks its checkbox.
   */
  private final String noticeKey = "show_notice_image";
  /**
   * Statuses folder under the external storage root, with a trailing slash; both adapters built
   * here read it as AdapterType.IMAGE.
   */
  private final String mediaDirectory =
          Environment.getExternalStorageDirectory().getAbsolutePath() +
          "/WhatsApp/Media/.Statuses/";

  @Override
  public void onItemClick(int position)
  {
    // While selecting, a tap toggles the cell. When the selection drops to zero the mode ends;
    // otherwise the title shows the new count, and invalidate runs onPrepareActionMode again.
    if (actionMode != null)
    {
      adapter.toggleSelection(position);
      int count = adapter.getSelectedCount();
      if (count == 0)
        actionMode.finish();
      else
      {
        actionMode.setTitle(String.valueOf(count));
        actionMode.invalidate();
      }
    } else
    {
      // Saved here so that onActivityResult can restore the scroll position after the reload.
      layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
      Intent intent = new Intent(activity, ImageViewer.class);

      intent.putExtra("position", position);
      intent.putExtra("list", adapter.getItems());

      // onActivityResult reloads on RESULT_OK whatever the request code.
      startActivityForResult(intent, 101);
      activity.overridePendingTransition
              (R.anim.slide_right_enter, R.anim.slide_left_enter);
    }
  }

  @Override
  public boolean onItemLongClick(int position) {
    // A long click toggles the cell as well as opening selection mode, so a long click on an
    // already selected cell deselects it.
    adapter.toggleSelection(position);
    int count = adapter.getSelectedCount();
    if (actionMode == null)
    {
      // startActionMode can return null, so the title is set only when a mode was created.
      actionMode = activity.startActionMode(actionCallback);
      if (actionMode != null)
        actionMode.setTitle( String.valueOf(count));
    } else
      actionMode.setTitle(String.valueOf(count));

    // If the toggle left nothing selected, the mode is ended, which clears the selection through
    // onDestroyActionMode.
    if (count == 0)
    {
      if (actionMode != null)
        actionMode.finish();
    }
    return true;
  }

  public void initHelper()
  {
    // activity is only ever filled from MainActivity.getInstance, which is why onCreate,
    // onCreateView and onResume all call this before using activity or helper.
    if (activity == null)
      activity = MainActivity.getInstance();

    helper = new AppUtils(activity);
  }

  public void reloadStatuses()
  {
    // Finishing the mode runs onDestroyActionMode, which clears the selection and restores the
    // colours.
    if (actionMode != null)
      actionMode.finish();
    if (adapter.getSelectedCount() == 0)
      adapter.clearSelection();
    // The running loader is cancelled before both fields are replaced with a new Adapter and a new
    // StatusLoadTask built the same way as in onCreateView.
    loader.cancel(true);
    adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
    loader = new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, mediaDirectory, true);
    loader.execute();
    // Clears the pull-to-refresh spinner right after the load starts.
    refreshLayout.setRefreshing(false);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK)
    {
      reloadStatuses();
      // Restores the scroll position saved when the viewer opened, right after the reload has
      // started.
      recyclerView.getLayoutManager()
              .onRestoreInstanceState(layoutState);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    initHelper();
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Called again here because onCreateView can run with activity still unset.
    initHelper();
    View view = inflater.inflate(R.layout.recyclerview, container, false);

    recyclerView = view.findViewById(R.id.recycler_view);

    refreshLayout = view.findViewById(R.id.ref);
    emptyView = view.findViewById(R.id.empty_view);

    refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent), getResources().getColor(R.color.colorPrimary));
    refreshLayout.setOnRefreshListener(new RefreshListener());

    adapter = new Adapter(Adapter.AdapterType.IMAGE, this, getActivity());
    // Two columns per row.
    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

    // The layout animation is scheduled for the grid's first layout.
    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recyclerView.getContext(), R.anim.anim);
    recyclerView.setLayoutAnimation(controller);
    recyclerView.scheduleLayoutAnimation();

    // The loader gets the refresh layout, grid, empty view and adapter along with the directory;
    // the same true is passed again in reloadStatuses.
    loader = new StatusLoadTask(refreshLayout, recyclerView, emptyView, adapter, mediaDirectory, true);
    loader.execute();

    return view;
  }

  @Override
  public void onPause() {
    // Ends selection mode when the fragment pauses, so the selection and the recoloured bars are
    // reset before leaving the screen.
    if (actionMode != null)
      actionMode.finish();

    super.onPause();
  }

  @Override
  public void onResume() {
    initHelper();
    super.onResume();
    // Without storage permission, the user is sent to the first activity on every resume.
    if (!helper.hasStoragePermissions())
      helper.openFirstActivity();
  }

  class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
  {
    @Override
    public void onRefresh()
    {
      reloadStatuses();
    }
  }

  class ActionModeCallback implements ActionMode.Callback
  {
    /**
     * Filled in onPrepareActionMode and read back in onDestroyActionMode to put the normal colours
     * back.
     */
    int statusBarColor, toolbarColor, actionModeColor, darkActionModeColor;

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getMenuInflater().inflate(R.menu.cab, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      // Saving colors...
      statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
      toolbarColor = ContextCompat.getColor(activity, R.color.colorPrimary);
      actionModeColor = ContextCompat.getColor(activity, R.color.actionMode);
      darkActionModeColor = ContextCompat.getColor(activity, R.color.darkActionMode);

      // setStatusBarColor exists only from Lollipop on, so older versions keep their status bar
      // colour.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        activity.getWindow().setStatusBarColor(darkActionModeColor);

      activity.getTabLayout().setBackgroundColor(actionModeColor);
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      switch (item.getItemId())
      {
        case R.id.chk_unchk:
          {
            // If everything is selected, the button clears all and ends the mode. Otherwise it
            // toggles only the unselected cells, since toggling a selected one would deselect it.
            if (adapter.getItemCount() == adapter.getSelectedCount())
            {
              adapter.clearSelection();
              mode.finish();
            }
            else
            {
              int itemCount = adapter.getItemCount();
              for (int i = 0; i < itemCount; ++i)
                if (!adapter.isSelected(i))
                  adapter.toggleSelection(i);
              mode.setTitle(String.valueOf(adapter.getSelectedCount()));
            }
            break;
          }
        case R.id.delete:
          {
            View view = getLayoutInflater().inflate(R.layout.multi_delete_notice, null);

            TextView alertMsg = view.findViewById(R.id.notice_text);
            AppCompatCheckBox checkBox = view.findViewById(R.id.notice_checkbox);
            checkBox.setChecked(false);
            // Gives the checkbox text the same colour as the notice message.
            checkBox.setTextColor(alertMsg.getCurrentTextColor());

            final SharedPreferences preferences = activity.getSharedPreferences(noticeKey, Context.MODE_PRIVATE);

            // The confirmation dialog appears only while the stored flag is still true.
            if (preferences.getBoolean(noticeKey, true))
            {
              AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                      .setView(view)
                      .setCancelable(false)
                      .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // Ticking the box stores false, so later deletes skip this dialog.
                          if (checkBox.isChecked())
                            preferences.edit().putBoolean(noticeKey, false).apply();

                          // Files are deleted before removeItems because removeItems shifts the
                          // list, while deleteFiles looks up paths by position.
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
                      });
              alert.create().show();
            } else
            {
              // Same steps as the Yes button, without asking first.
              adapter.deleteFiles(adapter.getSelectedItems());
              adapter.removeItems(adapter.getSelectedItems());
              adapter.updateEmptyView(emptyView);
              Toast.makeText(activity, "Done! :)", Toast.LENGTH_SHORT).show();
              mode.finish();
            }
            break;
          }
        case R.id.repost:
          {
            List<Integer> selectedItemsPositions = adapter.getSelectedItems();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
              ArrayList<Uri> files = new ArrayList<>();
              for (Integer position : selectedItemsPositions)
              {
                File image = new File(adapter.getItems().get(position));
                Context context = activity;
                String contentProvider = activity.getPackageName() + ".fileprovider";
                Log.e("context", context.toString());
                Log.e("content provider", contentProvider);
                Log.e("file", image.getAbsolutePath());

                Uri uri = FileProvider.getUriForFile(context, contentProvider, image);
                files.add(uri);
              }
              Intent intent = new Intent();
              intent.setType("image/*");
              // A single file is sent with ACTION_SEND and one stream extra; several go with
              // ACTION_SEND_MULTIPLE and the whole list.
              if (files.size() == 1)
              {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
              } else
              {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
              }
              // Lets the receiving app read the content URIs.
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              startActivity(intent);
            } else
            {
              ArrayList<Uri> files = new ArrayList<>();
              for (Integer position : selectedItemsPositions)
              {
                File file = new File(adapter.getItems().get(position));
                files.add(Uri.parse("file://" + file.getAbsolutePath()));
              }
              Intent intent = new Intent();
              intent.setType("image/*");
              if (files.size() == 1)
              {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
              } else
              {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
              }
              startActivity(Intent.createChooser(intent, "Share Image(s) Via"));
            }
            break;
          }
        case R.id.save:
          {
            // Saving leaves the grid unchanged and then ends the mode.
            adapter.saveFiles(activity, adapter.getSelectedItems());
            Toast.makeText(activity, "Saved :)", Toast.LENGTH_SHORT).show();
            mode.finish();
            break;
          }
      }
      // Every menu item is reported as handled, including ids that the switch does not match.
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Runs however the mode ends (menu action, selection dropping to zero, back, pause or
      // reload), so this is where the selection is cleared, the saved colours are restored and the
      // static field is reset.
      adapter.clearSelection();

      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        activity.getWindow().setStatusBarColor(statusBarColor);

      activity.getTabLayout().setBackgroundColor(toolbarColor);

      actionMode = null;
    }
  }

  /**
   * A single callback instance is reused for every action mode this fragment starts.
   */
  ActionMode.Callback actionCallback = new ActionModeCallback();
}
