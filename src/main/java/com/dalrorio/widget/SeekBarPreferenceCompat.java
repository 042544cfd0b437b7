/*
 * Stores an integer setting chosen on a seek bar, split between a preference that holds the range,
 * default and stored value and a nested dialog fragment that shows the bar. The fragment is built
 * by newInstance with the preference key, which the base fragment uses to find the preference; it
 * then reads that preference's fields directly. All three constructors share initValues, the
 * stored value is loaded again in onSetInitialValue, and a positive close writes the chosen value
 * back through setValueInternal.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.dalrorio.airselfie2.R;

public class SeekBarPreferenceCompat extends DialogPreference {
	
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String ATTR_DEFAULT_VALUE = "defaultValue";

    // The value we assign to the seekbar.
    private int mValue;
    private int mDefaultValue;

    private int mMinValue;
    private int mMaxValue;

    // Whether we show value of progress
    private boolean isProgressVisible;

	public SeekBarPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initValues(context, attrs);
	}

	public SeekBarPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initValues(context, attrs);
	}

	public SeekBarPreferenceCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
		initValues(context, attrs);
	}

	/**
	 * Missing attributes give a range of 0..100 and a hidden label; defaultValue is read raw from
	 * the android namespace and falls back to the midpoint, e.g. min 20 and max 80 give 50.
	 */
	private void initValues(Context context, AttributeSet attrs) {
		
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_dalrorio_widget_SeekBarPreference);

        mMaxValue = a.getInteger( R.styleable.com_dalrorio_widget_SeekBarPreference_android_max, 100 );
        mMinValue = a.getInteger( R.styleable.com_dalrorio_widget_SeekBarPreference_android_min, 0 );
        isProgressVisible = a.getInteger( R.styleable.com_dalrorio_widget_SeekBarPreference_showSeekBarValue, 0 ) != 0;
        a.recycle();

        mDefaultValue = attrs.getAttributeIntValue( ANDROID_NS, ATTR_DEFAULT_VALUE, (mMaxValue + mMinValue) / 2 );
        mValue  = getPersistedInt(mDefaultValue);
		
	}

	/**
	 * The constructor runs before the preference is attached, when nothing stored can be read yet;
	 * the stored value is read here, once it is.
	 */
	@Override
	protected void onSetInitialValue(Object defaultValue) {
		mValue = getPersistedInt(mDefaultValue);
	}
	
	/**
	 * Persists and notifies listeners only when the value changes, so an unchanged choice writes
	 * nothing.
	 */
	void setValueInternal(int v) {
        if (v != mValue) {
            mValue = v;
            persistInt(v);
            notifyChanged();
        }
    }
	
    /**
     * Only stores the value; unlike SeekBarPreference.setValue, it does not move the bar of an
     * open dialog.
     */
    public void setValue(int v) {
        setValueInternal(v);
    }
    
    public int getMax() {
        return mMaxValue;
    }

    public int getMin() {
        return mMinValue;
    }
    
    public boolean isProgressVisible() {
    	return isProgressVisible;
    }
    
    /**
     * Holds only views; each value it shows comes from the preference it looks up, and a chosen
     * value goes back to it.
     */
    public static class SeekBarDialog extends PreferenceDialogFragmentCompat
        implements SeekBar.OnSeekBarChangeListener
    {

        private TextView mProgressView;
        private SeekBar mSeekBar;

        /**
         * The key goes under ARG_KEY in the arguments, where the base fragment looks for it when
         * getPreference resolves the preference.
         */
        public static SeekBarDialog newInstance(String key) {
            final SeekBarDialog fragment = new SeekBarDialog();
            final Bundle b = new Bundle(1);
            b.putString(ARG_KEY, key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected View onCreateDialogView(Context context) {
            // The base class inflates the preference's dialog layout; the message, bar and label
            // are then looked up in it.
            View v = super.onCreateDialogView(context);

            SeekBarPreferenceCompat preference = getSeekBarPreference();
            TextView messageText = v.findViewById(androidx.preference.R.id.message);
            messageText.setText(preference.getDialogMessage());

            mSeekBar = v.findViewById(R.id.seekbar);
            // The bar starts at zero: min 20 and max 80 give a bar max of 60, and a stored 50
            // becomes progress 30.
            mSeekBar.setMax(preference.mMaxValue - preference.mMinValue);
            mSeekBar.setProgress(preference.mValue - preference.mMinValue);
            mSeekBar.setOnSeekBarChangeListener(this);

            mProgressView = v.findViewById(R.id.value);
            mProgressView.setText(Integer.toString(preference.mValue));
            if (!preference.isProgressVisible) {
                mProgressView.setVisibility(View.GONE);
            }
            return v;
        }

		@Override
		public void onDialogClosed(boolean positiveResult) {
            SeekBarPreferenceCompat preference = getSeekBarPreference();
            // If no preference resolves, the close is ignored and nothing is stored.
            if (preference == null) return;

            if (positiveResult) {
                // Adds the minimum back to get the real value; a change listener returning false
                // discards it.
                int newValue = preference.mMinValue + mSeekBar.getProgress();
                if (preference.callChangeListener(newValue)) {
                    preference.setValueInternal(newValue);
                }
            }
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            SeekBarPreferenceCompat preference = getSeekBarPreference();
            if (preference == null) return;

            if (mProgressView != null) {
                // The label shows the real value, e.g. progress 30 with min 20 reads 50.
                mProgressView.setText(Integer.toString(preference.mMinValue + progress));
            }
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		/**
		 * The cast expects the dialog to be opened for a SeekBarPreferenceCompat; any other
		 * preference type throws ClassCastException here.
		 */
		SeekBarPreferenceCompat getSeekBarPreference() {
			return (SeekBarPreferenceCompat) getPreference();
		}

    }
}
