/*
 * Shows a list of tutorial entries loaded in two network steps: a locale list from getLocaleUrl(),
 * then a comma-separated manifest under getManifestUrl() picked by matching the device language
 * against that list. onCreateView adds the default entries to mLists and requests the locale file
 * through WebCache. onLocaleLoaded builds the manifest path and requests it, and onTutorialLoaded
 * parses it into mLists and sets the adapter. When offline or when a fetch fails, each step uses
 * WebCache's cached copy, and onTutorialLoadedFailed shows the defaults or a tap-to-retry hint.
 * Subclasses supply both URLs and may handle item clicks or take over an expandable list.
 */
package com.dalrorio.tutorials;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.baidu.mobstat.StatService;
import com.dalrorio.airselfie2.BuildConfig;
import com.dalrorio.airselfie2.R;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.utils.net.WebCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

abstract public class OnlineListFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "OnlineListFragment";
    private static final String MANIFEST_TXT = "manifest.txt";
    private static final String LOCALE_TXT = "locale.txt";

    protected ExpandableListView mListView;
    private ProgressBar mProgressBar;
    private TextView mHint;

    /**
     * Installed only in non-expandable mode. Returning false keeps the list's default group
     * handling. An entry whose trimmed link is the text "null", in any case, is shown but never
     * passed to onItemClicked.
     */
    private ExpandableListView.OnGroupClickListener mListGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            OnlineListContent tabContent = (OnlineListContent) parent.getItemAtPosition(groupPosition);
            if (!"null".equalsIgnoreCase(tabContent.url_link.trim())) {
                onItemClicked(tabContent);
            }

            return false;
        }
    };
    /**
     * Locale code from the locale list that matched the device language. Only onLocaleLoaded sets
     * it, and failBacktoMainBuild reuses it to build its retry path.
     */
    private String mCurrentLocale;
    /**
     * Holds the default entries added before loading, with manifest rows appended after them, so
     * the defaults always come first in the list.
     */
    private List<OnlineListContent> mLists = new ArrayList<>();
    /**
     * One locale code per line of the locale file, kept in file order and compared without regard
     * to case.
     */
    private List<String> mLocaleLists = new ArrayList<>();

    /**
     * Chooses the list mode in onCreateView, so a subclass must set it before the view is created.
     */
    protected boolean isExpandable = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_videos, container, false);
        mListView = v.findViewById(R.id.list);
        mProgressBar = v.findViewById(R.id.progressBar);
        mHint = v.findViewById(R.id.refresh);
        mHint.setOnClickListener(this);
        // Non-expandable mode hides the group arrow and opens entries on group click. Expandable
        // mode leaves all list setup to the subclass.
        if (!isExpandable) {
            mListView.setGroupIndicator(null);
            mListView.setOnGroupClickListener(mListGroupClickListener);
        } else {
            onConfigExpandableListView(mListView);
        }
        WebCache webCache = WebCache.getInstance(getActivity());
        // Defaults are added before any loading so that onTutorialLoadedFailed still has entries
        // to show when nothing can be fetched or found in the cache.
        onLoadDefaultTutorial(mLists);
        String localeUrl = getLocaleUrl();
        // Online, the result arrives on onLocaleCacheCompleteListener. Offline, only a previously
        // cached locale file lets loading go on.
        if (CommonUtil.isInternetAvailable(getActivity())) {
            webCache.cacheConfig(localeUrl, onLocaleCacheCompleteListener);
        } else {
            File config = webCache.getCache(localeUrl);
            if (config == null) {
                onTutorialLoadedFailed();
            } else {
                onLocaleLoaded(config);
            }
        }
        return v;
    }

    protected void onConfigExpandableListView(ExpandableListView listView) {
    }

    protected void onSetExpandableListView(ExpandableListView listView, File config) {
    }

    protected void onLoadDefaultTutorial(List<OnlineListContent> lists) {
    }

    abstract protected String getLocaleUrl();

    abstract protected String getManifestUrl();

    protected void onItemClicked(OnlineListContent tabContent) {
    }

    /**
     * Retries with the unsuffixed manifest path. With language "en" in the locale list, the path
     * is url + mCurrentLocale + File.separator + "manifest.txt", for example url +
     * "en/manifest.txt". With no match, it is url + "manifest.txt".
     */
    private void failBacktoMainBuild() {
        if (getActivity() == null) {
            return;
        }
        String language = getActivity().getResources().getConfiguration().locale.getLanguage();
        // Linear search that ignores case. When no code matches, i ends equal to the list size,
        // and that case is tested below.
        int i = 0;
        for (; i < mLocaleLists.size(); i++) {
            String code = mLocaleLists.get(i);
            if (code.equalsIgnoreCase(language)) {
                break;
            }
        }
        String manifest;
        String url = getManifestUrl();
        if (i >= mLocaleLists.size()) {
            manifest = url + MANIFEST_TXT;
        } else {
            manifest = url + mCurrentLocale + File.separator + MANIFEST_TXT;
        }

        Log.i(TAG, "fail back mainfest path:" + manifest);
        WebCache webCache = WebCache.getInstance(getActivity());
        if (CommonUtil.isInternetAvailable(getActivity())) {
            webCache.cacheConfig(manifest, onManifestCacheCompleteListener);
        } else {
            File config = webCache.getCache(manifest);
            if (config == null) {
                onTutorialLoadedFailed();
            } else {
                onTutorialLoaded(config);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) {
            return;
        }
        // Only the retry hint is handled. An offline tap does nothing, so the hint stays visible.
        if (v.equals(mHint)) {
            WebCache webCache = WebCache.getInstance(getActivity());
            if (CommonUtil.isInternetAvailable(getActivity())) {
                String localeUrl = getLocaleUrl();
                // The hint is hidden and the spinner shown until the locale listener reports
                // success or failure.
                webCache.cacheConfig(localeUrl, onLocaleCacheCompleteListener);
                mHint.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private WebCache.onConfigCacheCompleteListener onLocaleCacheCompleteListener = new WebCache.onConfigCacheCompleteListener() {
        @Override
        public void onSuccess(File config) {
            onLocaleLoaded(config);
        }

        @Override
        public void onFail(String reqUrl, String reason) {
            String localeUrl = getLocaleUrl();
            WebCache webCache = WebCache.getInstance(getActivity());
            File config = webCache.getCache(localeUrl);
            if (config == null) {
                onTutorialLoadedFailed();
            } else {
                onLocaleLoaded(config);
            }
        }
    };

    private WebCache.onConfigCacheCompleteListener onManifestCacheCompleteListener = new WebCache.onConfigCacheCompleteListener() {
        @Override
        public void onSuccess(File config) {
            onTutorialLoaded(config);
        }

        @Override
        public void onFail(String reqUrl, String reason) {
            Log.i(TAG, "req url:" + reqUrl + " reason:" + reason);

            // on a 404 of the suffixed manifest, fall back to the main manifest url once
            if ("global".equals(BuildConfig.FLAVOR)) {
            } else {
                if (reason.contains("404")) {
                    // After the base URL is cut off, the paths built by onLocaleLoaded contain
                    // "_", as in "en_" + flavor + "/manifest.txt". The retry paths from
                    // failBacktoMainBuild contain none when the locale code has no underscore, so
                    // a second 404 reaches the cache lookup below rather than another retry.
                    if (reqUrl.substring(getManifestUrl().length()).contains("_")) {
                        failBacktoMainBuild();
                        return;
                    }
                }
            }
            // Any other failure falls back to the cached copy of the requested manifest.
            WebCache webCache = WebCache.getInstance(getActivity());
            File config = webCache.getCache(reqUrl);
            if (config == null) {
                onTutorialLoadedFailed();
            } else {
                onTutorialLoaded(config);
            }
        }
    };

    /**
     * Appends each line as read, with no trimming or duplicate check. A read error is logged, and
     * any lines read before it are kept.
     */
    private void parseLocale(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                mLocaleLists.add(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException io) {
                }
            }
        }
    }

    /**
     * Each line must split into exactly two comma fields, title then link. A blank line splits
     * into one field and is skipped. A link containing a comma gives three or more fields and is
     * skipped too.
     */
    private void parseManifest(File manifest) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(manifest));
            String line;
            while ((line = br.readLine()) != null) {
                String[] split = line.split(",");
                if (split.length != 2) {
                    continue;
                }
                OnlineListContent tabContent = new OnlineListContent(split[0], split[1]);
                mLists.add(tabContent);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Outside the "global" flavor, the manifest path carries a flavor suffix. With locale "en" and
     * flavor F, the path is url + "en_F/manifest.txt"; with no match it is url + "_manifest.txt".
     * In "global" these become url + "en/manifest.txt" and url + "manifest.txt".
     */
    protected void onLocaleLoaded(File config) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        parseLocale(config);
        String language = activity.getResources().getConfiguration().locale.getLanguage();

        int i = 0;
        for (; i < mLocaleLists.size(); i++) {
            String code = mLocaleLists.get(i);
            if (code.equalsIgnoreCase(language)) {
                break;
            }
        }

        String manifest;
        String url = getManifestUrl();
        if (i >= mLocaleLists.size()) {
            manifest = url + ("global".equals(BuildConfig.FLAVOR) ? MANIFEST_TXT : "_" + MANIFEST_TXT);
        } else {
            mCurrentLocale = mLocaleLists.get(i);
            manifest = url + ("global".equals(BuildConfig.FLAVOR) ? mCurrentLocale : mCurrentLocale + "_" + BuildConfig.FLAVOR) + File.separator + MANIFEST_TXT;
        }

        Log.i(TAG, "mainfest path:" + manifest);
        WebCache webCache = WebCache.getInstance(activity);
        if (CommonUtil.isInternetAvailable(activity)) {
            webCache.cacheConfig(manifest, onManifestCacheCompleteListener);
        } else {
            File config1 = webCache.getCache(manifest);
            if (config1 == null) {
                onTutorialLoadedFailed();
            } else {
                onTutorialLoaded(config1);
            }
        }
    }

    /**
     * Called with either a freshly fetched or a cached manifest. In expandable mode the subclass
     * reads the file itself, and mLists is left unchanged.
     */
    protected void onTutorialLoaded(File manifest) {
        mHint.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mListView.setVisibility(View.VISIBLE);

        if (!isExpandable) {
            parseManifest(manifest);
            mListView.setAdapter(new UnexpandableAdapter(mLists));
        } else
            onSetExpandableListView(mListView, manifest);
    }

    /**
     * Falls back to whatever mLists holds, usually the defaults, using the simple adapter even in
     * expandable mode. An empty list shows the retry hint instead.
     */
    private void onTutorialLoadedFailed() {
        mProgressBar.setVisibility(View.INVISIBLE);
        if (mLists != null && mLists.size() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mHint.setVisibility(View.INVISIBLE);
            mListView.setAdapter(new UnexpandableAdapter(mLists));
        } else {
            mListView.setVisibility(View.INVISIBLE);
            mHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing is reported under the concrete subclass name, so each tab is tracked
        // separately.
        StatService.onPageStart(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getActivity(), getClass().getSimpleName());
    }
}
