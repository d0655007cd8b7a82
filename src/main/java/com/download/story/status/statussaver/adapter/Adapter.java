/*
 * Backs a grid of status media with a list of file paths. onBindViewHolder loads each path into
 * its cell's image with Glide and shows the selection overlay from the inherited selection state,
 * and clicks and long clicks are passed on to the listener by position. Bulk actions take a list
 * of positions: saveFiles and deleteFiles work on the files on disk at those positions.
 * removeItems then drops the same positions from the list, using as few change notifications as it
 * can. Because deleteFiles reads paths by position, it has to run before removeItems shifts the
 * list.
 */
package com.download.story.status.statussaver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.download.story.status.statussaver.R;
import com.download.story.status.statussaver.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import selection.SelectableAdapter;

public class Adapter extends SelectableAdapter<Adapter.ItemViewHolder> {
  private Context context;
  private ItemViewHolder.OnItemClickListener listener;
  private AdapterType type;
  /**
   * Absolute file paths, one per cell; addItem appends and clear empties the list without calling
   * any notify method.
   */
  private ArrayList<String> items = new ArrayList<>();

  public Adapter(AdapterType type, ItemViewHolder.OnItemClickListener listener, Context context)
  {
    this.context = context;
    this.listener = listener;
    this.type = type;
  }

  private void removeItem(int position)
  {
    items.remove(position);
    notifyItemRemoved(position);
  }

  /**
   * count is the number of items to remove, not an end index. Each remove shifts later items down
   * by one, so the same index posStart is removed count times.
   */
  private void removeRange(int posStart, int count)
  {
    for (int i = 0; i < count; i++)
      items.remove(posStart);

    notifyItemRangeRemoved(posStart, count);
  }

  public void deleteFiles(List<Integer> positions)
  {
    for (Integer position : positions)
    {
      // Only the file on disk is touched here; the list and the view stay as they are until
      // removeItems runs.
      new File(items.get(position)).delete();
    }
  }

  @Override
  public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
    Glide.with(context)
            .asBitmap()
            .transition(BitmapTransitionOptions.withCrossFade())
            .load(items.get(position))
            .into(itemViewHolder.image);
    // parentLayout serves as the selection overlay: visible for selected positions, and INVISIBLE
    // (still taking its space) otherwise.
    itemViewHolder.parentLayout.setVisibility(isSelected(position)?View.VISIBLE:View.INVISIBLE);
  }

  @Override
  public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    // The layout comes from the adapter's type and viewType is ignored, so every cell of one
    // adapter shares a layout.
    int id = 0;

    if (type == AdapterType.IMAGE)
      id = R.layout.item;

    if (type == AdapterType.VIDEO)
      id = R.layout.item_video;

    return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(id, viewGroup, false), listener);
  }

  /* This method removes continuous items to boost performance
     It is used in multi delete
     Example: With indexes 8, 7, 6, 5, 4, 3, 2, 1 instead of multiple notify
     items removed, notifyItemRangeRemoved(1, 8) will be used @ the end.
   */
  public void removeItems(List<Integer> positions)
  {
    // Sort the list in a descending order
    Collections.sort(positions, new DescendingIntegerComparator());
    // Sorting in descending order means removing a high index never shifts a lower one still
    // waiting to be removed. Each round takes the run of consecutive values at the head: for
    // [9,5,4], 5 is not 9-1, so count stays 1 and 9 is removed alone; then [5,4] gives count 2 and
    // removeRange(4,2). The list passed in is sorted in place and ends up empty.
    while (!positions.isEmpty())
    {
      if (positions.size() == 1)
      {
        removeItem(positions.get(0));
        positions.remove(0);
      } else
      {
        int count = 1;
        // The run ends at the first gap between neighbours or at the end of the list.
        while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1))
          ++count;

        // The last value of a descending run is its lowest index, so removeRange starts there.
        if (count == 1)
          removeItem(positions.get(0));
        else
          removeRange(positions.get(count - 1), count);

        // Drops the handled run from the head of the list, so the loop ends once every position
        // has been consumed.
        for (int i = 0; i < count; ++i)
          positions.remove(0);
      }
    }
  }

  public void saveFiles(Context context, List<Integer> positions)
  {
    // Each selected file is copied through saveStatusToGallery; the item list and the view are
    // left unchanged.
    AppUtils helperUtils = new AppUtils(context);
    for (Integer position : positions)
    {
      File file = new File(items.get(position));
      helperUtils.saveStatusToGallery(file);
    }
  }

  public void updateEmptyView(View emptyView)
  {
    // The empty view is shown only when there are no paths and is GONE otherwise.
    if (items.size() == 0)
      emptyView.setVisibility(View.VISIBLE);
    else
      emptyView.setVisibility(View.GONE);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  public void addItem(String item)
  {
    items.add(item);
  }

  public void clear()
  {
    items.clear();
  }

  public ArrayList<String> getItems()
  {
    // Returns the live list, not a copy, so the caller sees later additions and removals.
    return items;
  }

  class DescendingIntegerComparator implements Comparator<Integer>
  {
    @Override
    public int compare(Integer integer1, Integer integer2)
    {
      // A positive result when integer2 is larger puts the larger value first, giving descending
      // order.
      return integer2 - integer1;
    }
  }

  public enum AdapterType
  { IMAGE, VIDEO }

  /**
   * Caches the image and overlay views and registers itself for both kinds of click on the whole
   * cell, reporting getLayoutPosition to the listener.
   */
  public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    ImageView image;
    RelativeLayout parentLayout;

    private OnItemClickListener listener;

    ItemViewHolder(View itemView, OnItemClickListener listener) {
      super(itemView);
      image = itemView.findViewById(R.id.img);
      parentLayout = itemView.findViewById(R.id.parent);

      this.listener = listener;
      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
      if (listener !=null)
        listener.onItemClick(getLayoutPosition());
    }

    @Override
    public boolean onLongClick(View view) {
      // The long click counts as handled only when a listener exists and returns true.
      return (listener != null && listener.onItemLongClick(getLayoutPosition()));
    }

    public interface OnItemClickListener
    {
      void onItemClick(int position);
      boolean onItemLongClick(int position);
    }
  }
}
