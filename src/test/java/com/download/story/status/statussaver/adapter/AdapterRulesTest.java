/*
 * Tests Adapter and its SelectableAdapter base directly, without any activity: toggling, counting
 * and clearing a selection, and removing many positions at once. An observer records each change
 * or removal notification as "changed start+count" or "removed start+count" in notified, so the
 * tests check both the resulting items and the exact notifications a RecyclerView would receive.
 */
package com.download.story.status.statussaver.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules under every status grid: the selection SelectableAdapter keeps, and Adapter.removeItems. */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    /**
     * Notifications in arrival order; JUnit makes a new instance for each test, so each starts
     * with an empty list.
     */
    private final List<String> notified = new ArrayList<>();

    private Adapter adapter(int size) {
        // Items are the letters a, b, c and onward, one per position.
        Adapter adapter = new Adapter(Adapter.AdapterType.IMAGE, null, RuntimeEnvironment.getApplication());
        for (int i = 0; i < size; i++) {
            adapter.addItem(String.valueOf((char) ('a' + i)));
        }
        // Registered after the items are added, so additions are not recorded.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                notified.add("changed " + start + "+" + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notified.add("removed " + start + "+" + count);
            }
        });
        return adapter;
    }

    @Test
    public void selectionTogglesCountsClearsAndListsAFreshAscendingList() {
        Adapter adapter = adapter(6);
        // 4 is toggled twice and ends unselected, leaving 1, 3 and 5; each toggle sends one change
        // for its own position, the repeat included.
        for (int position : new int[]{5, 1, 3, 4, 4}) {
            adapter.toggleSelection(position);
        }
        assertTrue(adapter.isSelected(1));
        assertFalse(adapter.isSelected(4));
        assertEquals(3, adapter.getSelectedCount());
        // as the grids' delete does: one list for deleteFiles, another for removeItems, which empties it
        List<Integer> forDelete = adapter.getSelectedItems();
        // Clearing a second call's result must leave forDelete and the selection intact, as
        // clearSelection's three notifications below confirm.
        adapter.getSelectedItems().clear();
        assertEquals(Arrays.asList(1, 3, 5), forDelete);
        assertEquals(Arrays.asList("changed 5+1", "changed 1+1", "changed 3+1", "changed 4+1", "changed 4+1"), notified);

        notified.clear();
        // clearSelection sends one change per formerly selected position, in ascending order.
        adapter.clearSelection();
        assertEquals(0, adapter.getSelectedCount());
        assertFalse(adapter.isSelected(5));
        assertEquals(Collections.emptyList(), adapter.getSelectedItems());
        assertEquals(Arrays.asList("changed 1+1", "changed 3+1", "changed 5+1"), notified);
    }

    @Test
    public void removeItemsTakesRunsAndSinglesAndCanEmptyTheList() {
        Adapter adapter = adapter(10);
        // On a to j, positions sorted descending are 9, 8, 5, 3, 2, 1; adjacent runs become three
        // removals, 8+2, 5+1 and 1+3, made from the end so lower positions stay valid, leaving a,
        // e, g, h and an emptied list.
        List<Integer> positions = new ArrayList<>(Arrays.asList(2, 9, 5, 1, 8, 3));
        adapter.removeItems(positions);
        assertEquals(Arrays.asList("a", "e", "g", "h"), adapter.getItems());
        assertTrue(positions.isEmpty());
        assertEquals(Arrays.asList("removed 8+2", "removed 5+1", "removed 1+3"), notified);

        notified.clear();
        adapter.removeItems(new ArrayList<>(Collections.singletonList(0)));
        assertEquals(Arrays.asList("e", "g", "h"), adapter.getItems());
        // Positions 1, 0, 2 on three items form one run, removed as 0+3, which empties the list.
        adapter.removeItems(new ArrayList<>(Arrays.asList(1, 0, 2)));
        assertTrue(adapter.getItems().isEmpty());
        assertEquals(Arrays.asList("removed 0+1", "removed 0+3"), notified);
    }
}
