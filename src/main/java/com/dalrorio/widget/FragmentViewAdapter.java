package com.dalrorio.widget;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager adapter whose pages are fragments in the given fragment manager; subclasses give the
 * pages, their count and their titles. A page that leaves the pager's reach is removed, and
 * getItem builds it anew when it comes back.
 */
public abstract class FragmentViewAdapter extends FragmentStatePagerAdapter {

    public FragmentViewAdapter(FragmentManager fm) {
        super(fm);
    }
}
