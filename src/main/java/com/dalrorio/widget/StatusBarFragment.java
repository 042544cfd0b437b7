/*
 * Base fragment for a status bar that shows signal, battery and SD card free-space indicators.
 * Subclasses inflate a layout in onInflateViews and must assign all nine protected view fields
 * there. onCreateView throws if any of them is null, so once the view exists the public setters
 * can use the views without null checks. Each indicator has a level image, driven through
 * setImageLevel, and a text label whose visibility can be switched.
 */
package com.dalrorio.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrorio.utils.CommonUtil;

public abstract class StatusBarFragment extends Fragment {
    private static final String HTML_COLOR_GREEN_HEADER = "<font color=\"green\">";
    private static final String HTML_COLOR_WHITE_HEADER = "<font color=\"white\">";
    private static final String HTML_COLOR_TAIL = "</font>";
    protected ViewGroup mSignalGroup;
    protected TextView mSignalLevel;
    protected ImageView mSignalImg;
    protected ViewGroup mBatteryGroup;
    protected TextView mBatteryLevel;
    protected ImageView mBatteryImg;

    protected TextView mSDCardSpaceLevel;
    protected ImageView mSDCardSpaceImg;
    protected ViewGroup mSDCardSpaceGroup;

    /**
     * Calls the subclass hook first, then checks the fields it had to fill, so a layout missing
     * any id fails here rather than in a later setter.
     */
    @Nullable @Override public View onCreateView(LayoutInflater inflater,
                                                 @Nullable ViewGroup container,
                                                 Bundle savedInstanceState) {
        View ret = onInflateViews(inflater, container);
        if (mSignalGroup== null || mSignalLevel == null || mSignalImg == null || mBatteryGroup == null
                || mBatteryLevel == null || mBatteryImg == null || mSDCardSpaceGroup == null
                || mSDCardSpaceLevel == null || mSDCardSpaceImg == null) {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }
        return ret;
    }

    protected abstract View onInflateViews(LayoutInflater inflater,
                                           @Nullable ViewGroup container);

    /**
     * INVISIBLE rather than GONE keeps the label's space, so hiding the label does not shift the
     * layout.
     */
    public void showBatteryPercentage(boolean on) {
        if (on) {
            mBatteryLevel.setVisibility(View.VISIBLE);
        } else {
            mBatteryLevel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The level is passed to the image's drawable, so a level-aware drawable such as a level-list
     * can choose its look from it.
     */
    public void setBatteryLevel(int level) {
        mBatteryImg.setImageLevel(level);
    }

    /**
     * The fraction is truncated, not rounded: 87.9 shows as 87%.
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    public void setBatteryPercentage(float percentage) {
        mBatteryLevel.setText(String.valueOf((int) percentage) + "%");
    }

    public void showSignalDBM(boolean on) {
        if (on) {
            mSignalLevel.setVisibility(View.VISIBLE);
        } else {
            mSignalLevel.setVisibility(View.INVISIBLE);
        }
    }

    public void setSignalLevel(int level) {
        mSignalImg.setImageLevel(level);
    }

    public void setSignalDBM(int dbm) {
        mSignalLevel.setText(String.valueOf(dbm));
    }


    public void showSDCardFreeSpace(boolean on) {
        if (on) {
            mSDCardSpaceLevel.setVisibility(View.VISIBLE);
        } else {
            mSDCardSpaceLevel.setVisibility(View.INVISIBLE);
        }
    }

    public void setSDCardSpaceLevel(int level) {
        mSDCardSpaceImg.setImageLevel(level);
    }


    /**
     * A negative size shows N/A; any other value is formatted by CommonUtil.storageMBFormatter.
     */
    public void setSDCardFreeSpace(long availableSpaceInMB) {
        if(availableSpaceInMB < 0){
            mSDCardSpaceLevel.setText("N/A");
        }else{
            mSDCardSpaceLevel.setText(CommonUtil.storageMBFormatter(availableSpaceInMB));
        }

    }

    @SuppressLint("DefaultLocale")
    private String generateHtmlString(float value) {
        StringBuilder sb = new StringBuilder();
        sb.append(HTML_COLOR_GREEN_HEADER)
            .append(String.format("%.1f", value))
            .append(HTML_COLOR_TAIL)
            .append(HTML_COLOR_WHITE_HEADER)
            .append(" m")
            .append(HTML_COLOR_TAIL);
        return sb.toString();
    }
}
