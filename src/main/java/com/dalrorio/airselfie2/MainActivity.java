/*
 * Hosts four main screens (devices, gallery, tutorial and settings) that the bottom navigation bar
 * swaps, plus an event bar and back-key handlers registered by fragments. changeContent reuses a
 * fragment found by tag or creates one, replaces the content container with it and remembers the
 * tag. Both onSaveInstanceState overloads store that tag so onCreate can restore the same screen.
 * An intent extra under the same key moves the navigation selection instead. Back presses go to
 * the registered handlers first, and a one-time prompt is shown on the first entry.
 */
package com.dalrorio.airselfie2;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalrorio.gallery.GalleryFragment;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.tutorials.TutorialWrapFragment;
import com.dalrorio.utils.PermissionsUtil;
import com.dalrorio.widget.BottomNavigationViewEx;
import com.dalrorio.widget.EventBar;
import com.dalrorio.widget.MainFirstInPromptFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

public class MainActivity extends ConnectionBaseActivity
        implements FragementBackKeyHandler.Host {

    private static final String TAG = "MainActivity";

    /**
     * Key used both for saved state and for intent extras that choose the starting screen.
     */
    public static final String CURRENT_FRAGMENT = "current_fragment";

    private static final String DEVICES_TAG = "Devices";
    private static final String SETTINGS_TAG = "Settings";
    private static final String GALLERY_TAG = "Gallery";
    private static final String TUTORIAL_TAG = "Tutorial";

    private BottomNavigationViewEx mNavigation;
    private EventBar mEventBar;

    private String mCurrentFragment;

    /**
     * Each known menu item maps to its tag and returns true so the item shows as selected; unknown
     * ids return false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            switch (item.getItemId()) {
                case R.id.navigation_device:
                    changeContent(DEVICES_TAG);
                    return true;
                case R.id.navigation_settings:
                    changeContent(SETTINGS_TAG);
                    return true;
                case R.id.navigation_gallery:
                    changeContent(GALLERY_TAG);
                    return true;
                case R.id.navigation_tutorial:
                    changeContent(TUTORIAL_TAG);
                    return true;
            }
            return false;
        }
    };

    /**
     * Back handlers that fragments register through setListener; onBackPressed offers each press
     * to them first.
     */
    private ArrayList<FragementBackKeyHandler.onFragmentBackHandler> mBackHandlers = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigation = findViewById(R.id.navigation);
        mNavigation.setSmallTextSize(10);
        mNavigation.setLargeTextSize(10);
        mNavigation.setItemIconTintList(null);
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        mEventBar = findViewById(R.id.event_bar);
        mEventBar.setAnimation(EventBar.BOTTOM_ANIMATION);

        // Precedence is saved state, then the intent extra, then the devices screen; a null stored
        // tag also falls back to devices.
        if (savedInstanceState != null) {
            String tag = savedInstanceState.getString(CURRENT_FRAGMENT);
            if (tag == null) {
                changeContent(DEVICES_TAG);
            } else {
                changeContent(tag);
            }
        } else if (getIntent().hasExtra(CURRENT_FRAGMENT)) {
            String tag = getIntent().getStringExtra(CURRENT_FRAGMENT);
            if (tag == null) {
                changeContent(DEVICES_TAG);
            } else {
                // Only the navigation selection is set here, not the content directly.
                setNavigationCurrentItem(tag);
            }
        } else {
            changeContent(DEVICES_TAG);
        }

        PermissionsUtil.checkAndRequestPermissions(this);
        checkIfShowFirstInPrompt();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(CURRENT_FRAGMENT)) {
            String tag = intent.getStringExtra(CURRENT_FRAGMENT);
            if (tag == null) {
                changeContent(DEVICES_TAG);
            } else {
                setNavigationCurrentItem(tag);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEventBar.removeAllEvents();
        // Releases the application-level lock when this activity is destroyed.
        AirSelfie2Application.releaseLock();
    }

    /**
     * Index order differs from the tag list: Devices 0, Gallery 1, Tutorial 2, Settings 3. Unknown
     * tags select 0.
     */
    private void setNavigationCurrentItem(String tag) {
        if (DEVICES_TAG.equals(tag)) {
            mNavigation.setCurrentItem(0);
        } else if (SETTINGS_TAG.equals(tag)) {
            mNavigation.setCurrentItem(3);
        } else if (GALLERY_TAG.equals(tag)) {
            mNavigation.setCurrentItem(1);
        } else if (TUTORIAL_TAG.equals(tag)) {
            mNavigation.setCurrentItem(2);
        } else {
            mNavigation.setCurrentItem(0);
        }
    }

    private void changeContent(String tag) {
        // A fragment already held under this tag is reused, otherwise one is created. An unknown
        // tag such as "Foo" gets a DeviceFragment but is still stored and used as its tag.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            if (DEVICES_TAG.equals(tag)) {
                fragment = new DeviceFragment();
            } else if (SETTINGS_TAG.equals(tag)) {
                fragment = new SettingsWrapFragment();
            } else if (GALLERY_TAG.equals(tag)) {
                fragment = new GalleryFragment();
            } else if (TUTORIAL_TAG.equals(tag)) {
                fragment = new TutorialWrapFragment();
            } else {
                fragment = new DeviceFragment();
            }
        }

        // Recorded before the commit so the saved instance state names this screen.
        mCurrentFragment = tag;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The replace removes whatever the content container held, so only one main screen is
        // attached at a time.
        fragmentTransaction.replace(R.id.content, fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * These connection overrides only forward to the base class.
     */
    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
    }

    @Override
    protected void onConnectionChanged() {
        super.onConnectionChanged();
    }

    @Override
    public void setListener(FragementBackKeyHandler.onFragmentBackHandler listener) {
        FragementBackKeyHandler.HostHelperSetListener(listener, mBackHandlers);
    }

    @Override
    public void removeListener(FragementBackKeyHandler.onFragmentBackHandler listener) {
        FragementBackKeyHandler.HostHelperRemoveListener(listener, mBackHandlers);
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when no registered handler consumed the press.
        if (!FragementBackKeyHandler.HostHelperHandleBackPress(mBackHandlers)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putString(CURRENT_FRAGMENT, mCurrentFragment);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_FRAGMENT, mCurrentFragment);
    }

    /**
     * The null check covers calls before onCreate has found the bar; events are added at
     * LEVEL_B_A_R.
     */
    public void showEvent(String item) {
        if (mEventBar != null) {
            mEventBar.addEvent(new EventBar.EventItem(item, EventBar.LEVEL_B_A_R));
        }
    }

    /**
     * Removal builds a new item with the same text and level as the one showEvent added.
     */
    public void dismissEvent(String item) {
        if (mEventBar != null) {
            mEventBar.removeEvent(new EventBar.EventItem(item, EventBar.LEVEL_B_A_R));
        }
    }


    private void checkIfShowFirstInPrompt() {
        AppSettings states = AppSettings.getInstance(this);
        // The flag is set before the prompt is shown, so later calls skip it even if the prompt is
        // dismissed early.
        if (states.isFirstEnter("MainActivity")) {
            states.setIsEntered("MainActivity", true);

            MainFirstInPromptFragment prompt = new MainFirstInPromptFragment();
            prompt.show(getSupportFragmentManager(), "MainFirstInPrompt");
        }
    }
}
