/*
 * Hosts one settings sub-page, chosen by a string tag in the launching intent, and passes back
 * presses to fragments that ask to intercept them. setupView reads the KEY_SUB_FRAGMENT extra and
 * sets the toolbar title from it. It then maps the tag to an index and the index to a fragment
 * instance, passes any KEY_SUB_EXTRAS bundle to the fragment as its arguments, and places the
 * fragment in the sub_fragment container under that tag. Fragments register and unregister through
 * setListener and removeListener on a shared handler list, which onBackPressed checks before
 * default back handling. The lifecycle and connection overrides only call the base class.
 */
package com.dalrorio.airselfie2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class SubSettingsActivity extends ConnectionBaseActivity implements FragementBackKeyHandler.Host
{
    /**
     * Intent extra key holding one of the *_FRAGMENT tags below; the tag picks both the title and
     * the fragment shown.
     */
    public static final String KEY_SUB_FRAGMENT = "sub_fragment";
    /**
     * Intent extra key for an optional Bundle that is passed to the fragment as its arguments.
     */
    public static final String KEY_SUB_EXTRAS = "sub_extras";
    public static final String MAG_CALIBRATION_FRAGMENT = "mag_calibration_fragment";
    public static final String GYRO_CALIBRATION_FRAGMENT = "gyro_calibration_fragment";
    public static final String FIRMWARE_UPDATE_FRAGMENT = "firmware_update_fragment";
    public static final String ABOUT_DRONE_FRAGMENT = "about_drone_fragment";
    public static final String CAMERA_TONE_FRAGMENT = "camera_tone_fragment";
    public static final String FLYING_SPEED_FRAGMENT = "flying_speed_fragment";
    public static final String FORMAT_SDCARD_FRAGMENT = "format_sdcard_fragment";

    private static final String TAG = "SubSettingsActivity";
    /**
     * Back handlers registered by the hosted fragments; the FragementBackKeyHandler helper methods
     * read and change this list.
     */
    private ArrayList<FragementBackKeyHandler.onFragmentBackHandler> mBackHandlers = new ArrayList<>();

    @Override
    public void setListener(FragementBackKeyHandler.onFragmentBackHandler handler)
    {
        FragementBackKeyHandler.HostHelperSetListener(handler,mBackHandlers);
    }

    @Override
    public void removeListener(FragementBackKeyHandler.onFragmentBackHandler handler)
    {
        FragementBackKeyHandler.HostHelperRemoveListener(handler,mBackHandlers);
    }
    @Override
    public void onBackPressed()
    {
        // Default back handling runs only when the helper reports that no registered handler
        // consumed the press.
        if(!FragementBackKeyHandler.HostHelperHandleBackPress(mBackHandlers))
        {
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_settings_layout);
        setupView();
    }

    private void setupView()
    {
        Intent intent = getIntent();
        String fragmentTag = intent.getStringExtra(KEY_SUB_FRAGMENT);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title_tv = findViewById(R.id.title);

        // Each known tag gets its own title string, and an unrecognised tag falls back to the
        // general settings title.
        switch (fragmentTag)
        {
            case MAG_CALIBRATION_FRAGMENT:
                title_tv.setText(R.string.pref_mag_calibration);
                break;
            case GYRO_CALIBRATION_FRAGMENT:
                title_tv.setText(R.string.pref_gyro_calibration);
                break;
            case FIRMWARE_UPDATE_FRAGMENT:
                title_tv.setText(R.string.upd_version_title);
                break;
            case ABOUT_DRONE_FRAGMENT:
                title_tv.setText(R.string.pref_about_drone);
                break;
            case CAMERA_TONE_FRAGMENT:
                title_tv.setText(R.string.pref_camera_tone);
                break;
            case FLYING_SPEED_FRAGMENT:
                title_tv.setText(R.string.pref_flying_speed);
                break;
            case FORMAT_SDCARD_FRAGMENT:
                title_tv.setText(R.string.pref_format_sdcard);
                break;
            default:
                title_tv.setText(R.string.title_settings);
                break;
        }

        setSupportActionBar(toolbar);
        // The navigation arrow calls onBackPressed, so the fragment back handlers get the same
        // chance to intercept it as with the system back key.
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SubSettingsActivity.this.onBackPressed();
            }
        });

        // The tag becomes an index from 0 to 6, and the index picks the fragment class; for
        // example, FIRMWARE_UPDATE_FRAGMENT gives 2 and so a FirmwareUpdateFragment. An
        // unrecognised tag leaves the index at -1 and the fragment null, so nothing is added.
        int index = -1;
        switch (fragmentTag)
        {
            case MAG_CALIBRATION_FRAGMENT:
                index = 0;
                break;
            case GYRO_CALIBRATION_FRAGMENT:
                index = 1;
                break;
            case FIRMWARE_UPDATE_FRAGMENT:
                index = 2;
                break;
            case ABOUT_DRONE_FRAGMENT:
                index = 3;
                break;
            case CAMERA_TONE_FRAGMENT:
                index = 4;
                break;
            case FLYING_SPEED_FRAGMENT:
                index = 5;
                break;
            case FORMAT_SDCARD_FRAGMENT:
                index = 6;
                break;
        }

        Fragment fragment = null;

        switch (index)
        {
            case 0:
                fragment = new MagCalibrationFragment();
                break;
            case 1:
                fragment = new GyroCalibrationFragment();
                break;
            case 2:
                fragment = new FirmwareUpdateFragment();
                break;
            case 3:
                fragment = new AboutDroneFragment();
                break;
            case 4:
                fragment = new CameraTone2Fragment();
                break;
            case 5:
                fragment = new FlyingSpeedFragment();
                break;
            case 6:
                fragment = new FormatSDCardFragment();
                break;
            default:
                break;
        }

        if (fragment != null)
        {
            // The extras are attached before the transaction is committed, so the fragment has its
            // arguments when it is created.
            if (intent.hasExtra(KEY_SUB_EXTRAS))
                fragment.setArguments(intent.getBundleExtra(KEY_SUB_EXTRAS));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Using replace leaves only this fragment in the container, and the tag lets the
            // fragment manager find it later.
            transaction.replace(R.id.sub_fragment, fragment, fragmentTag);
            transaction.commit();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onConnectionEstablished()
    {
        super.onConnectionEstablished();
    }

    @Override
    public void onConnectionLost()
    {
        super.onConnectionLost();
    }

    @Override
    protected void onConnectionChanged()
    {
        super.onConnectionChanged();
    }
}
