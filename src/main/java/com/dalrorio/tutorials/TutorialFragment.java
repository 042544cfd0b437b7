/*
 * Hosts the tutorial tabs in a ViewPager linked to a TabLayout. A boolean resource chooses either
 * three tabs (videos, manuals and FAQ) or a single videos tab. getFragment reuses a child fragment
 * already registered under a tag before creating a new one.
 */
package com.dalrorio.tutorials;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalrorio.airselfie2.ConnectionBaseFragment;
import com.dalrorio.airselfie2.R;
import com.dalrorio.widget.FragmentViewAdapter;
import com.google.android.material.tabs.TabLayout;

public class TutorialFragment extends ConnectionBaseFragment {
    private static final String VIDEOS_TAG = "tutorial_videos";
    private static final String MANUALS_TAG = "tutorial_manuals";
    private static final String FAQ_TAG = "tutorial_faq";
    private boolean mShowTutorial = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        TabLayout tablayout = view.findViewById(R.id.tutorial_tab);
        ViewPager viewPager = view.findViewById(R.id.tutorial_pager);

        // Read before the adapter is built, because getItem, getCount and getPageTitle all branch
        // on it.
        mShowTutorial = getResources().getBoolean(R.bool.show_tutorial);

        FragmentViewAdapter viewAdapter = new FragmentViewAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 to 2 map to videos, manuals and FAQ. Any other position gets null,
                // and getCount of 3 keeps positions within that range.
                if (mShowTutorial) {
                    if (position == 0)
                        return getFragment(VIDEOS_TAG);
                    else if (position == 1)
                        return getFragment(MANUALS_TAG);
                    else if (position == 2)
                        return getFragment(FAQ_TAG);
                    return null;
                } else {
                    // Single-tab mode returns the videos fragment for any position.
                    return getFragment(VIDEOS_TAG);
                }
            }

            @Override
            public int getCount() {
                if (mShowTutorial)
                    return 3;
                else
                    return 1;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if (mShowTutorial) {
                    if (position == 0)
                        return getString(R.string.tutorials_title_videos);
                    else if (position == 1)
                        return getString(R.string.tutorials_title_manuals);
                    else if (position == 2)
                        return getString(R.string.tutorials_title_faq);
                    return null;
                } else {
                    return getString(R.string.tutorials_title_videos);
                }
            }
        };
        viewPager.setAdapter(viewAdapter);
        tablayout.setupWithViewPager(viewPager);

        // With three tabs, fixed mode spreads them across the full width. The single videos tab
        // uses scrollable mode.
        if (viewAdapter.getCount() > 1) {
            tablayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tablayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        return view;
    }

    /**
     * Looks in the child fragment manager by tag first, so an instance already there is returned
     * as is. An unknown tag with no match returns null.
     */
    private Fragment getFragment(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if (VIDEOS_TAG.equals(tag)) {
                fragment = new TutorialVideosFragment();
            } else if (MANUALS_TAG.equals(tag)) {
                fragment = new TutorialManualFragment();
            } else if (FAQ_TAG.equals(tag)) {
                fragment = new TutorialFAQFragment();
            }
        }
        return fragment;
    }
}
