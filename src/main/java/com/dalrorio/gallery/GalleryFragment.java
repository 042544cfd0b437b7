/*
 * Hosts four gallery tabs for remote and local pictures and videos, and swaps one child fragment
 * at a time into a container by tag. Selecting a tab matches its text against the four title
 * strings, replaces the content with the matching child and records the tab position.
 * onSaveInstanceState stores that position and onCreateView reselects it on restore. The
 * application's network binding is turned off while the gallery is resumed and back on in onPause.
 * A fresh start shows remote pictures and moves to the third tab if the WiFi service reports no
 * connection.
 */
package com.dalrorio.gallery;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalrorio.airselfie2.AirSelfie2Application;
import com.dalrorio.airselfie2.ConnectionBaseFragment;
import com.dalrorio.airselfie2.R;
import com.google.android.material.tabs.TabLayout;

/**
 * A simple {@link Fragment} subclass.
 * <p/>
 * {@link RemotePicturesGalleryFragment} is first tab, {@link RemoteVideosGalleryFragment} is the second tab
 */
public class GalleryFragment extends ConnectionBaseFragment {
    /**
     * The tags also serve as child fragment manager keys, so an existing child is found and reused
     * instead of being recreated.
     */
    private static final String REMOTE_PICTURES_TAG = "remote_pictures";
    private static final String REMOTE_VIDEOS_TAG = "remote_videos";
    private static final String LOCAL_PICTURES_TAG = "local_pictures";
    private static final String LOCAL_VIDEOS_TAG = "local_videos";

    /**
     * Index of the last selected tab, saved under "current_gallery".
     */
    private int mCurrentPage;
    /**
     * True when the views were rebuilt from saved state, which stops onWiFiServiceConnected from
     * overriding the restored tab.
     */
    private boolean createFromSaveState = false;
    private TabLayout mTabLayout;

    private TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (getActivity() == null)
                return;

            // Because matching is done on the displayed text, the layout's tab titles must equal
            // these string resources. A tab with any other text changes no content but still
            // updates mCurrentPage.
            if (getActivity().getResources().getString(R.string.gallery_title_remote_pictures).equals(tab.getText())) {
                changeContent(REMOTE_PICTURES_TAG);
            } else if (getActivity().getResources().getString(R.string.gallery_title_remote_videos).equals(tab.getText())) {
                changeContent(REMOTE_VIDEOS_TAG);
            } else if (getActivity().getResources().getString(R.string.gallery_title_local_pictures).equals(tab.getText())) {
                changeContent(LOCAL_PICTURES_TAG);
            } else if (getActivity().getResources().getString(R.string.gallery_title_local_videos).equals(tab.getText())) {
                changeContent(LOCAL_VIDEOS_TAG);
            }
            mCurrentPage = tab.getPosition();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    public GalleryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View top = inflater.inflate(R.layout.fragment_gallery, container, false);
        mTabLayout = top.findViewById(R.id.gallery_tab);

        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.addOnTabSelectedListener(mTabSelectedListener);
        if (savedInstanceState != null) {
            int page = savedInstanceState.getInt("current_gallery", 0);
            // Selecting the saved tab fires the listener registered just above, which loads that
            // tab's content; for example, a saved 2 reselects the third tab.
            mTabLayout.getTabAt(page).select();
            createFromSaveState = true;
        } else {
            changeContent(REMOTE_PICTURES_TAG);
        }
        return top;
    }

    /**
     * Reuses the child already registered under the tag, or creates the matching one, and replaces
     * the container's content with it. commit is asynchronous, so the swap runs later on the main
     * thread.
     */
    private void changeContent(String tag) {

        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if (REMOTE_VIDEOS_TAG.equals(tag)) {
                fragment = new RemoteVideosGalleryFragment();
            } else if (REMOTE_PICTURES_TAG.equals(tag)) {
                fragment = new RemotePicturesGalleryFragment();
            } else if (LOCAL_VIDEOS_TAG.equals(tag)) {
                fragment = new LocalVideosGalleryFragment();
            } else if (LOCAL_PICTURES_TAG.equals(tag)) {
                fragment = new LocalPicturesGalleryFragment();
            }
        }

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The container id comes from the preference library's R class.
        fragmentTransaction.replace(androidx.preference.R.id.content, fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * Maps tab index 0 to 3 onto remote pictures, remote videos, local pictures and local videos;
     * any other index gives null.
     */
    private Fragment getFragmentByPosition(int position) {
        String tag = null;
        if (position == 0) {
            tag = REMOTE_PICTURES_TAG;
        } else if (position == 1) {
            tag = REMOTE_VIDEOS_TAG;
        } else if (position == 2) {
            tag = LOCAL_PICTURES_TAG;
        } else if (position == 3) {
            tag = LOCAL_VIDEOS_TAG;
        } else {
            return null;
        }
        return getFragment(tag);
    }


    /**
     * Does the same lookup-or-create as changeContent but commits no transaction, so a newly
     * created fragment is not attached.
     */
    private Fragment getFragment(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if (REMOTE_VIDEOS_TAG.equals(tag)) {
                fragment = new RemoteVideosGalleryFragment();
            } else if (REMOTE_PICTURES_TAG.equals(tag)) {
                fragment = new RemotePicturesGalleryFragment();
            } else if (LOCAL_VIDEOS_TAG.equals(tag)) {
                fragment = new LocalVideosGalleryFragment();
            } else if (LOCAL_PICTURES_TAG.equals(tag)) {
                fragment = new LocalPicturesGalleryFragment();
            }
        }

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        AirSelfie2Application application = (AirSelfie2Application) getActivity().getApplication();
        // Binding stays off only while the gallery is in the foreground; onPause turns it back on.
        application.enableNetworkBinding(false);
        Log.i("TEST", "Gallery onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        AirSelfie2Application application = (AirSelfie2Application) getActivity().getApplication();
        application.enableNetworkBinding(true);
        Log.i("TEST", "Gallery onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Runs when the WiFi service connects, and mIsWiFiConnected comes from the base class. Index 2
     * is local pictures in getFragmentByPosition's order.
     */
    @Override
    protected void onWiFiServiceConnected() {
        super.onWiFiServiceConnected();
        // When not restored from saved state, show local pictures if WiFi is not connected
        if (!createFromSaveState) {
            if (!mIsWiFiConnected) {
                mTabLayout.getTabAt(2).select();
            }
            createFromSaveState = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back as "current_gallery" in onCreateView, with 0 as the default.
        outState.putInt("current_gallery", mCurrentPage);
    }
}
