/*
 * Fills the tutorial list with the bundled video as its default entry and opens a tapped entry's
 * link in TutorialVideoActivity; the two URL getters return the constants above.
 */
package com.dalrorio.tutorials;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.dalrorio.airselfie2.R;

import java.util.List;

public class TutorialVideosFragment extends OnlineListFragment {
    public static final String VIDEO_LOCALE = "";
    public static final String VIDEO_MANIFEST = "";

    @Override
    protected void onLoadDefaultTutorial(List<OnlineListContent> lists) {
        // An android.resource URI built from the package name and the raw resource id, which
        // VideoView opens like any other URI.
        String video = ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + getActivity().getPackageName()
                + "/" + R.raw.tutorial_video;
        lists.add(new OnlineListContent(getString(R.string.tutorials_title_videos), video));
    }

    @Override
    protected void onItemClicked(OnlineListContent tabContent) {
        // getActivity is null once the fragment is detached, so a late click starts nothing.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), TutorialVideoActivity.class);
            intent.setDataAndType(Uri.parse(tabContent.url_link), "video/*");
            startActivity(intent);
        }
    }

    @Override
    protected String getLocaleUrl() {
        return VIDEO_LOCALE;
    }

    @Override
    protected String getManifestUrl() {
        return VIDEO_MANIFEST;
    }
}
