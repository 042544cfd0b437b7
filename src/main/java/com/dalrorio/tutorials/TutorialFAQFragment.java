/*
 * Supplies the FAQ tab: a bundled FAQ PDF as the default entry plus the online list from the FAQ
 * locale and manifest URLs, with every tapped entry opened in TutorialPdfActivity.
 */
package com.dalrorio.tutorials;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.dalrorio.airselfie2.R;

import java.util.List;

public class TutorialFAQFragment extends OnlineListFragment {
    public static final String FAQ_LOCALE = "";
    public static final String FAQ_MANIFEST = "";

    @Override
    protected void onLoadDefaultTutorial(List<OnlineListContent> lists) {
        // This builds an android.resource URI that ends in the raw resource id.
        // TutorialPdfActivity reads that last segment back as an id to open the PDF packaged with
        // the app.
        String pdf = ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + getActivity().getPackageName()
                + "/" + R.raw.manual_faq;
        lists.add(new OnlineListContent(getString(R.string.tutorials_title_faq),pdf));
    }

    @Override
    protected void onItemClicked(OnlineListContent tabContent) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), TutorialPdfActivity.class);
            intent.setData(Uri.parse(tabContent.url_link));
            startActivity(intent);
        }
    }

    @Override
    protected String getLocaleUrl() {
        return FAQ_LOCALE;
    }

    @Override
    protected String getManifestUrl() {
        return FAQ_MANIFEST;
    }
}
