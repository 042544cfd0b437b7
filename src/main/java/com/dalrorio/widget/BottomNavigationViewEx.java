package com.dalrorio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Bottom navigation with label text sizes in sp and selection by item index.
 */
public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size of the labels of the items that are not selected.
     */
    public void setSmallTextSize(float sp) {
        setLabelTextSize(com.google.android.material.R.id.smallLabel, sp);
    }

    /**
     * Size of the label of the selected item.
     */
    public void setLargeTextSize(float sp) {
        setLabelTextSize(com.google.android.material.R.id.largeLabel, sp);
    }

    /**
     * Selects the item at the index in the menu, which also calls the item selected listener.
     */
    public void setCurrentItem(int index) {
        setSelectedItemId(getMenu().getItem(index).getItemId());
    }

    private void setLabelTextSize(int labelId, float sp) {
        // The first child is the menu view holding one item view per menu item.
        ViewGroup menuView = (ViewGroup) getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            TextView label = menuView.getChildAt(i).findViewById(labelId);
            label.setTextSize(sp);
        }
    }
}
