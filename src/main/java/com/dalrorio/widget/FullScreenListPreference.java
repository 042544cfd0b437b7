/*
 * A list preference that, when clicked, shows its entries as a full-screen list fragment instead
 * of a dialog. It swaps a chooser fragment into a container of the parent fragment and adds it to
 * the back stack. setParentFragment must be called first; without it, or once the parent fragment
 * has been collected, a click does nothing. The chooser makes one plain preference per entry
 * title. A tap hands that preference to a listener owned by this preference, which maps the title
 * back to its entry value, stores it, and then the chooser pops itself.
 */
package com.dalrorio.widget;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.dalrorio.airselfie2.R;
import com.dalrorio.utils.DisplayUtil;

import java.lang.ref.WeakReference;

public class FullScreenListPreference extends ListPreference {
    /**
     * Held weakly so this preference does not keep the parent fragment alive; onClick checks both
     * the reference and its referent.
     */
    private WeakReference<PreferenceFragment> mParentFragment;

    /**
     * ID of the view container that ft.replace fills with the chooser.
     */
    private int mContainerID;


    public FullScreenListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenListPreference(Context context) {
        super(context);
    }

    /**
     * Must run before a click can open the chooser; containerId must name a container reachable by
     * parent's fragment manager.
     */
    public void setParentFragment(PreferenceFragment parent,int containerId) {
        mParentFragment = new WeakReference<>(parent);
        mContainerID = containerId;
    }

    @Override
    protected void onClick() {
        if (mParentFragment == null) {
            return;
        }
        PreferenceFragment parentFragment = mParentFragment.get();
        if (parentFragment == null) {
            return;
        }
        // If this preference has no entries, the chooser's onCreate throws.
        FullScreenListChooserFragment chooser = FullScreenListChooserFragment.newInstance(getEntries());
        chooser.setItemClickListener(mItemClickListener);
        // A recreated chooser takes the listener again from this preference, found by its key in
        // the target fragment.
        chooser.getArguments().putString("key", getKey());
        // The target fragment is what the chooser searches, by key, for this preference after
        // being recreated.
        chooser.setTargetFragment(parentFragment, 0);
        FragmentTransaction ft = parentFragment.getFragmentManager().beginTransaction();
        // The four animators are, in order, for enter, exit, pop-enter and pop-exit.
        ft.setCustomAnimations(R.animator.animator_pop_in,R.animator.animator_fade_out,
                R.animator.animator_push_in,R.animator.animator_fade_out);
        ft.replace(mContainerID, chooser);
        // On the back stack, both the back key and the chooser's popBackStackImmediate restore the
        // parent fragment.
        ft.addToBackStack("Chooser");
        ft.commit();

    }

    /**
     * Shared with each chooser this preference opens, directly or through the key lookup in
     * onCreateView.
     */
    private FullScreenListChooserFragment.ItemClickListener mItemClickListener = new FullScreenListChooserFragment.ItemClickListener() {
        @Override
        public void onClick(Preference preference) {
            // Matching is by title, so with duplicate titles the first entry wins. An unmatched
            // title, or one the change listener rejects, leaves the value unchanged.
            CharSequence value = findValue(preference.getTitle());
            if (value != null && callChangeListener(value)) {
                setValue(value.toString());
                notifyChanged();
            }
        }

        // Linear scan for the title's index, then the same index in the entry values. Example:
        // entries {"Low","High"}, values {"0","1"}, title "High" gives pos 1, so the result is
        // "1".
        private CharSequence findValue(CharSequence key) {
            CharSequence[] titles = getEntries();
            int pos = 0;
            while (pos < titles.length && !titles[pos].equals(key)) {
                pos++;
            }
            return pos < titles.length ? getEntryValues()[pos] : null;
        }
    };

    static public class FullScreenListChooserFragment extends PreferenceFragment
            implements Preference.OnPreferenceClickListener {
        /**
         * Null after recreation until onCreateView fetches it again.
         */
        private ItemClickListener mItemClickListener;

        public static FullScreenListChooserFragment newInstance(CharSequence[] entries) {
            FullScreenListChooserFragment chooser = new FullScreenListChooserFragment();
            Bundle b = new Bundle();
            b.putCharSequenceArray("entries", entries);
            chooser.setArguments(b);
            return chooser;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // pref_empty supplies the empty preference screen that the entries are appended to.
            addPreferencesFromResource(R.xml.pref_empty);
            // Entries travel in the arguments bundle, so they survive fragment recreation. The
            // click listener does not; onCreateView takes it again from the preference.
            CharSequence[] entries = getArguments().getCharSequenceArray("entries");
            if (entries == null) {
                throw new NullPointerException("entries must be assigned");
            }
            PreferenceScreen screen = getPreferenceScreen();
            for (CharSequence entry : entries) {
                Preference preference = new Preference(getActivity());
                preference.setTitle(entry);
                preference.setLayoutResource(R.layout.pref_item_camera_tone_chooser_layout);
                screen.addPreference(preference);
                // Each item reports to this fragment, which forwards it to the listener.
                preference.setOnPreferenceClickListener(this);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // After recreation the target fragment has its preferences again by now.
            if (mItemClickListener == null && getTargetFragment() instanceof PreferenceFragment) {
                Preference preference = ((PreferenceFragment) getTargetFragment())
                        .findPreference(getArguments().getString("key"));
                if (preference instanceof FullScreenListPreference) {
                    mItemClickListener = ((FullScreenListPreference) preference).mItemClickListener;
                }
            }
            // onViewCreated expects this layout to contain a ListView with id android.R.id.list.
            return inflater.inflate(R.layout.fragment_camera_tone,container,false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ListView listView = view.findViewById(android.R.id.list);
            listView.setDivider(getResources().getDrawable(R.drawable.pref_camera_tone_list_divider));
            // The divider height is 1 dp converted to pixels.
            listView.setDividerHeight(DisplayUtil.dip2px(getActivity(),1));
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (mItemClickListener != null) {
                mItemClickListener.onClick(preference);
            }
            getFragmentManager().popBackStackImmediate();
            return true;
        }

        public void setItemClickListener(ItemClickListener listener) {
            mItemClickListener = listener;
        }

        /**
         * The listener receives the clicked item preference, whose title identifies the entry.
         */
        interface ItemClickListener {
            void onClick(Preference preference);
        }
    }
}
