/*
 * A preference storing an int mode that, when clicked, opens a full-screen ModeSelectFragment in
 * place of the settings screen. The click passes the title, the persisted mode and this
 * preference's key in the fragment's arguments, and hands the fragment mItemSelectListener. When
 * the toggle changes, the fragment calls that listener, which runs the change listeners and then
 * persists 0 or 1. setParentFragment must be called first, or clicks open nothing.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dalrorio.airselfie2.R;

import java.lang.ref.WeakReference;

public class ModeSelectPreference extends Preference
{
	/**
	 * Held weakly so the preference does not keep the settings fragment alive. It is null until
	 * setParentFragment is called, and if the fragment has been collected a click does nothing.
	 */
	private WeakReference<PreferenceFragmentCompat>		mParentFragment;
	private ModeSelectFragment.ItemSelectListener mItemSelectListener = new ModeSelectFragment.ItemSelectListener()
	{
		@Override
		public void onSelect(int position)
		{
			// Listeners are asked first; a value that one rejects is not stored.
			if (callChangeListener(position))
			{
				setValue(position);
			}
		}
	};

	public ModeSelectPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setParentFragment(PreferenceFragmentCompat parentFragment)
	{
		mParentFragment = new WeakReference<>(parentFragment);
	}

	/**
	 * Writes straight to storage through persistInt. The change listeners are run only by
	 * onSelect, before it calls this.
	 */
	public void setValue(int value)
	{
		persistInt(value);
	}

	@Override
	protected void onClick()
	{
		super.onClick();
		if (mParentFragment == null)
		{
			return;
		}

		PreferenceFragmentCompat parent = mParentFragment.get();
		if (parent == null)
		{
			return;
		}

		// Prepare fragment
		CharSequence title = getTitle();
		// Defaults to 0 when no value is stored yet.
		int mode = getPersistedInt(0);
		ModeSelectFragment fragment =
				ModeSelectFragment.newInstance(title, mode);
		fragment.setItemSelectListener(mItemSelectListener);
		// A recreated fragment takes the listener again from this preference, found by its key
		// in the target fragment.
		fragment.getArguments().putString("key", getKey());
		fragment.setTargetFragment(parent, 0);

		// Transaction
		FragmentTransaction transaction = parent.getFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Replaces the whole activity content. The back stack entry lets back, or the toolbar's
		// navigation button, return to the settings screen.
		transaction.replace(android.R.id.content, fragment);
		transaction.addToBackStack(ModeSelectFragment.class.getSimpleName());
		transaction.commit();
	}

	/**
	 * Shows a toggle and a demo image for two modes: unchecked reports mode 0 and checked reports
	 * mode 1.
	 */
	public static class ModeSelectFragment extends Fragment
		implements CompoundButton.OnCheckedChangeListener
	{
		private ToggleButton	mToggleModeSelect;
		private ImageView		mDemoImageView;

		/**
		 * Not kept in the arguments, so it is lost when the fragment is recreated, and
		 * onCreateView then looks it up again.
		 */
		private ItemSelectListener mItemSelectListener;

		interface ItemSelectListener
		{
			void onSelect(int position);
		}

		public static ModeSelectFragment newInstance(CharSequence title, int mode)
		{

			ModeSelectFragment fragment = new ModeSelectFragment();
			Bundle bundle = new Bundle();
			bundle.putCharSequence("title", title);
			bundle.putInt("mode", mode);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
		{
			// Retrieve bundle data
			CharSequence title = null;
			int mode = 0;
			Bundle bundle = getArguments();
			if (bundle != null)
			{
				title = bundle.getCharSequence("title");
				mode = bundle.getInt("mode");
				// Runs only when no listener was set. If the target is not a
				// PreferenceFragmentCompat or the key finds nothing, toggling still swaps the
				// image but stores nothing.
				if (mItemSelectListener == null && getTargetFragment() instanceof PreferenceFragmentCompat)
				{
					ModeSelectPreference preference =
							((PreferenceFragmentCompat) getTargetFragment()).findPreference(bundle.getString("key"));
					if (preference != null)
					{
						mItemSelectListener = preference.mItemSelectListener;
					}
				}
			}

			// Prepare view
			View view = inflater.inflate(R.layout.fragment_mode_select, container, false);

			Toolbar toolbar = view.findViewById(R.id.toolbar);
			toolbar.setTitle(title);
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Pops this fragment's back stack entry, returning to the settings screen.
					getFragmentManager().popBackStackImmediate();
				}
			});

			mToggleModeSelect = view.findViewById(R.id.mode1_select_button);
			mDemoImageView = view.findViewById(R.id.mode_demo);

			// Any non-zero stored value shows the toggle checked, with the second demo image.
			if (mode == 0)
			{
				mToggleModeSelect.setChecked(false);
				mDemoImageView.setImageResource(R.drawable.mode_select_mode1);
			}
			else
			{
				mToggleModeSelect.setChecked(true);
				mDemoImageView.setImageResource(R.drawable.mode_select_mode2);
			}
			// Attached after setChecked, so setting the initial state does not call onSelect.
			mToggleModeSelect.setOnCheckedChangeListener(this);
			return view;
		}


		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
		{
			if (mToggleModeSelect.equals(compoundButton))
			{
				if (isChecked)
				{
					mDemoImageView.setImageResource(R.drawable.mode_select_mode2);

					if (mItemSelectListener != null)
					{
						mItemSelectListener.onSelect(1);
					}
				}
				else
				{
					mDemoImageView.setImageResource(R.drawable.mode_select_mode1);

					if (mItemSelectListener != null)
					{
						mItemSelectListener.onSelect(0);
					}
				}
			}
		}

		public void setItemSelectListener(ItemSelectListener listener)
		{
			mItemSelectListener = listener;
		}
	}
}
