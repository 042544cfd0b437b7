/*
 * Hosts a swipeable pager of BigImageFragment pages built from the "image_address" names in the
 * launching intent, opening at "position" and in local mode only when "mode" equals "local". Each
 * page change broadcasts CLOSE_ACTION_MODE so an open view-origin mode ends; dragging hides the
 * action bar and idle shows it again. In remote mode the application's network binding is switched
 * off on resume and back on at pause.
 */
package com.dalrorio.gallery.details;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalrorio.airselfie2.AirSelfie2Application;
import com.dalrorio.airselfie2.R;

public class ImageActivity extends FragmentActivity{

    private static final String TAG = "ImageActivity";
    /**
     * Entry names in pager order; the adapter indexes into this array.
     */
    private String[] mImageAddr;
    private boolean mLocalMode;
    /**
     * Package-private so BigImageFragment can register its receiver for this action.
     */
    static final String CLOSE_ACTION_MODE =
            "com.dalrorio.broadcast.close_actionmode";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle("");
            getActionBar().setIcon(R.drawable.none);
        }
        // A missing or other mode value selects remote mode.
        mLocalMode = "local".equals(getIntent().getStringExtra("mode"));
        setupImageView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (!mLocalMode)
        {
            ((AirSelfie2Application)getApplication()).enableNetworkBinding(false);
            Log.i("TEST","ImageActivity onResume");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (!mLocalMode)
        {
            ((AirSelfie2Application)getApplication()).enableNetworkBinding(true);
            Log.i("TEST","ImageActivity onPause");
        }
    }


    private void setupImageView() {
        ViewPager imagePager = findViewById(R.id.image_pager);
        mImageAddr = getIntent().getStringArrayExtra("image_address");
        int position = getIntent().getIntExtra("position", 0);
        // With no names the adapter is never set and the pager stays empty.
        if (mImageAddr == null) {
            Log.e(TAG, "no image input");
            return;
        }
        imagePager.setAdapter(mPageAdapter);
        imagePager.setCurrentItem(position);
        imagePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                sendBroadcast(new Intent(CLOSE_ACTION_MODE));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE)
                {
                    if (getActionBar() != null
                            && !getActionBar().isShowing())
                        getActionBar().show();
                }
                else if (state == ViewPager.SCROLL_STATE_DRAGGING)
                {
                    if (getActionBar() != null
                            && getActionBar().isShowing())
                        getActionBar().hide();
                }
            }
        });
    }

    /**
     * A state adapter, so pages are rebuilt from arguments; each page gets its name and the
     * activity's mode, and getCount reads mImageAddr, which is non-null once the adapter is
     * attached.
     */
    private FragmentStatePagerAdapter mPageAdapter = new FragmentStatePagerAdapter
            (getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            String photoName = mImageAddr[position];
            BigImageFragment f = new BigImageFragment();
            Bundle args = new Bundle();
            args.putString("photoname", photoName);
            args.putBoolean("local", mLocalMode);
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            return mImageAddr.length;
        }
    };

}
