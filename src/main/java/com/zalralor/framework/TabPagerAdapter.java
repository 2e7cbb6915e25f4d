/*
 * Keeps fragments and titles in two parallel lists that are added to together, so one position
 * indexes both. Lookups by title use the first match.
 */
package com.zalralor.framework;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments, each under a tab title.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Add all pages before the adapter is handed to the pager, which reads its count and titles
     * from these lists.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /** -1 when no tab has this title. */
    public int getPositionByTitle(String title) {
        // indexOf compares with equals, so a title must match exactly, case included; when titles
        // repeat, the first one wins.
        return titles.indexOf(title);
    }

    public Fragment getFragmentByTitle(String title) {
        int position = getPositionByTitle(title);
        // Returns null instead of throwing when no tab has the title.
        return position == -1 ? null : fragments.get(position);
    }
}
