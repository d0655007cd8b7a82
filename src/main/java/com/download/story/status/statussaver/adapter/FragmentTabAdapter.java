/*
 * Holds the pages of a tabbed pager as two parallel lists, so the fragment for page i and its tab
 * title share index i. getItem hands back the stored instance and never creates a new one.
 */
package com.download.story.status.statussaver.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public FragmentTabAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Both lists are appended together, which keeps them the same length.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    // Number of pages
    @Override
    public int getCount()
    {
        return fragments.size();
    }

    // Tab title of the page at the given position
    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles.get(position);
    }

    // Fragment shown at the given position
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
