/*
 * Shows a splash screen with the app version, then opens the next screen and closes itself one
 * second after each resume. The delayed runnable is posted in onResume and removed in onPause, so
 * leaving before the delay ends cancels the navigation and returning restarts the full one-second
 * wait. The first entry goes to the startup guide, and later entries go to the policy screen or
 * MainActivity by the same rule the guide uses.
 */
package com.dalrorio.airselfie2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.dalrorio.settings.AppSettings;
import com.dalrorio.utils.CommonUtil;

public class WelcomeActivity extends Activity
{
    private final Handler mHandler = new Handler();
    private TextView mVersionText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Fills the placeholder in the app_info_version string with the version name.
        final String versionInfo = String.format(getString(
                R.string.app_info_version),
                CommonUtil.getVersionName(this)
        );

        mVersionText = findViewById(R.id.version);
        mVersionText.setText(versionInfo);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mHandler.removeCallbacks(mEnterMainRunnable);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mHandler.postDelayed(mEnterMainRunnable, 1000);
    }

    private Runnable mEnterMainRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            AppSettings settings = AppSettings.getInstance(WelcomeActivity.this);

            // The first-entry flag is only read here; the startup guide clears it.
            if (settings.isFirstEntry())
            {
                // If this is the first entry, load the startup guide video.
                Intent intent = new Intent(WelcomeActivity.this,
                        StartupGuideActivity.class);

                startActivity(intent);
            }
            else
            {
                if (CommonUtil.isChinaVersion(WelcomeActivity.this))
                {
                    boolean showPolicy = getResources().getBoolean(R.bool.show_policy);

                    // The policy screen opens only in the China build when show_policy is true and
                    // the policy has not been read.
                    if (settings.isPolicyRead() || !showPolicy)
                    {
                        Intent intent = new Intent(WelcomeActivity.this,
                                MainActivity.class);

                        startActivity(intent);
                    }
                    else
                    {
                        // The policy has not been read yet, show it first.
                        Intent intent = new Intent(WelcomeActivity.this,
                                PolicyActivity.class);

                        startActivity(intent);
                    }
                }
                else
                {
                    Intent intent = new Intent(WelcomeActivity.this,
                            MainActivity.class);

                    startActivity(intent);
                }
            }
            // The splash is done once it has opened the next screen; back does not return to it.
            finish();
        }
    };
}
