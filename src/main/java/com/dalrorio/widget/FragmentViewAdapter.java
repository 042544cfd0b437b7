package com.dalrorio.widget;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter whose pages are fragments kept in the given fragment manager; subclasses give
 * the pages, their count and their titles.
 */
public abstract class FragmentViewAdapter extends FragmentPagerAdapter {

    public FragmentViewAdapter(FragmentManager fm) {
        super(fm);
    }
}
