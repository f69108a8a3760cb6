/*
 * Keeps the last fragment built at positions 0 and 1 so refreshFragments can update them; any
 * other position yields null.
 */
package com.pritetix.freebookdiscovery.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter that creates the search and downloaded-books tabs.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Tab count supplied by the caller and returned by getCount.
     */
    int pageCount;

    public SectionsPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // The assignment keeps the new fragment for refreshFragments.
                return searchFragment = new SearchFragment();
            case 1:
                return downloadedFragment = new DownloadedBooksFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * Each fragment is refreshed only once getItem has built it; until then its field is null and
     * it is skipped.
     */
    public void refreshFragments() {
        if (downloadedFragment != null) {
            downloadedFragment.refresh();
        }

        if(searchFragment != null) {
            searchFragment.refreshAdapter();
        }
    }

    private DownloadedBooksFragment downloadedFragment;
    private SearchFragment searchFragment;
}
