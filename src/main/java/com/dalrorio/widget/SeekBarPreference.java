/*
 * Stores an integer setting chosen on a seek bar inside a dialog. The constructor reads the range,
 * message, label visibility and default from the XML attributes and loads the stored value.
 * onCreateDialogView builds the bar, onProgressChanged keeps the label in step, and onDialogClosed
 * saves the chosen value after a positive close. The bar itself counts from zero, so each
 * conversion adds or subtracts mMinValue.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrorio.airselfie2.R;

public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

    private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res/com.dalrorio.widget";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String ATTR_DEFAULT_VALUE = "defaultValue";

    private static final String ATTR_MAX_VALUE = "maxValue";
    private static final String ATTR_MIN_VALUE = "minValue";

    private SeekBar mSeekBar;
    private TextView mValueText;
    private TextView mMessageText;
    private String mMessage;

    // The value we assign to the seekbar.
    private int mValue;
    private int mDefaultValue;

    private int mMinValue;
    private int mMaxValue;

    // Whether we show value of progress
    private boolean isProgressVisible;

    private static final String TAG = "SeekBarPreference";

    public SeekBarPreference( Context context, AttributeSet  attr ){
        super( context, attr );

        TypedArray  a = context.obtainStyledAttributes(attr, R.styleable.com_dalrorio_widget_SeekBarPreference );

        // Missing attributes give a range of 0..100 and a hidden label; showSeekBarValue is read
        // as an integer, so any non-zero value shows the label.
        mMaxValue = a.getInteger( R.styleable.com_dalrorio_widget_SeekBarPreference_android_max, 100 );
        mMinValue = a.getInteger( R.styleable.com_dalrorio_widget_SeekBarPreference_android_min, 0 );
        mMessage = a.getString( R.styleable.com_dalrorio_widget_SeekBarPreference_android_dialogMessage );
        isProgressVisible = a.getInteger( R.styleable.com_dalrorio_widget_SeekBarPreference_showSeekBarValue, 0 ) != 0;
        a.recycle();

        // defaultValue is read raw from the android namespace, not through the styled array;
        // without it the midpoint is used, e.g. min 0 and max 100 give 50, min 5 and max 10 give 7
        // by integer division.
        mDefaultValue = attr.getAttributeIntValue( ANDROID_NS, ATTR_DEFAULT_VALUE, (mMaxValue + mMinValue) / 2 );
        mValue  = getPersistedInt(mDefaultValue);
    }

    @Override
    protected View onCreateDialogView() {
        // Re-read so the dialog opens on the value stored now, not the one captured when the
        // object was built.
        mValue = getPersistedInt(mDefaultValue);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.seekbar_dialog_layout, null);
        
        mMessageText = v.findViewById(androidx.preference.R.id.message);
        mMessageText.setText(mMessage);

        mSeekBar = v.findViewById(R.id.seekbar);
        // Offsets the range so the bar starts at 0: min 10 and max 60 give a bar max of 50, and a
        // stored 35 becomes progress 25.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(mValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);

        mValueText = v.findViewById(R.id.value);
        mValueText.setText(Integer.toString(mValue));
        if (!isProgressVisible) {
            mValueText.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Adds the minimum back to get the real value; a change listener returning false
            // discards it and nothing is stored.
            int newValue = mMinValue + getProgress();
            if (callChangeListener(newValue)) {
                setValueInternal(newValue);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
        if (mValueText != null) {
            mValueText.setText(Integer.toString(mMinValue + newValue));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    public int getMax() {
        return mMaxValue;
    }

    public int getMin() {
        return mMinValue;
    }

    /**
     * Stores and notifies only on an actual change, so saving an unchanged value writes nothing.
     */
    private void setValueInternal(int v) {
        if (v != mValue) {
            mValue = v;
            persistInt(v);
            notifyChanged();
        }
    }

    /**
     * Takes a real value and moves the bar to its offset; before any bar is built, only the stored
     * value changes.
     */
    public void setValue(int v) {
        setValueInternal(v);
        setProgress(v - mMinValue);
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Takes raw bar progress, already offset by mMinValue, not a real value.
     */
    public void setProgress(int v) {
        if (mSeekBar != null) {
            mSeekBar.setProgress(v);
        }
    }

    /**
     * Without a bar, progress is derived from the stored value, e.g. value 35 with min 10 gives
     * 25.
     */
    public int getProgress() {
        return  (mSeekBar != null) ?
                mSeekBar.getProgress() : (mValue - mMinValue);
    }
}
