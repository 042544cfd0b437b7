/*
 * Builds a preference screen from XML whose three entries each carry an intent, so tapping one
 * starts a screen with no click handler. The video entry plays the bundled video in
 * TutorialVideoActivity, and the manual and FAQ entries open the quick-start and FAQ PDFs in
 * TutorialPdfActivity.
 */
package com.dalrorio.tutorials;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dalrorio.airselfie2.R;
import com.dalrorio.utils.DisplayUtil;

public class TutorialPrefFragment extends PreferenceFragmentCompat
{
    private static final String PREF_VIDEO_KEY = "pref_video_key";
    private static final String PREF_MANUAL_KEY = "pref_manual_key";
    private static final String PREF_FAQ_KEY = "pref_faq_key";

    private Preference mPrefVideo;
    private Preference mPrefManual;
    private Preference mPrefFAQ;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_tutorial, rootKey);
        initPreference();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses a custom divider drawable, with its 1dp height converted to pixels for the device's
        // density.
        setDivider(getResources().getDrawable(R.drawable.pref_list_divider));
        int height = DisplayUtil.dip2px(getActivity(), 1.0f);
        setDividerHeight(height);
    }

    private void initPreference() {
        mPrefVideo = findPreference(PREF_VIDEO_KEY);
        mPrefManual = findPreference(PREF_MANUAL_KEY);
        mPrefFAQ = findPreference(PREF_FAQ_KEY);

        // A shared android.resource prefix. Appending a raw resource id gives the URI form that
        // TutorialPdfActivity parses back into a resource id.
        String pdf = ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + getActivity().getPackageName()
                + "/";

        Intent videoIntent = new Intent(getActivity(), TutorialVideoActivity.class);
        // The video intent also sets a video MIME type, while the two PDF intents carry only a
        // data URI.
        videoIntent.setDataAndType(Uri.parse(pdf + R.raw.tutiral), "video/*");
        mPrefVideo.setIntent(videoIntent);

        Intent mannual = new Intent(getActivity(), TutorialPdfActivity.class);
        mannual.setData(Uri.parse(pdf + R.raw.quick_start));
        mPrefManual.setIntent(mannual);

        Intent faq = new Intent(getActivity(), TutorialPdfActivity.class);
        faq.setData(Uri.parse(pdf + R.raw.manual_faq));
        mPrefFAQ.setIntent(faq);
    }
}
