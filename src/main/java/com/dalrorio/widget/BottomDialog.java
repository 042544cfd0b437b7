/*
 * Shows a dialog pinned to the bottom of the window, with three tappable views: a title and two
 * choices. Each tap is routed through onClick to the matching method of the listener, which gets
 * the dialog so it can close it. Taps never dismiss the dialog by themselves.
 */
package com.dalrorio.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.dalrorio.airselfie2.R;

/**
 * Dialog at the bottom of the screen with a title and two choices; each tap goes to the listener.
 */
public class BottomDialog extends Dialog implements View.OnClickListener {

    public interface ClickListenerInterface {
        void onTitleClick(BottomDialog dialog);

        void onOneClick(BottomDialog dialog);

        void onTwoClick(BottomDialog dialog);
    }

    private ClickListenerInterface mClickListener;

    public BottomDialog(Context context) {
        super(context);
        // The no-title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shell_bottom_dialog);
        getWindow().setGravity(Gravity.BOTTOM);
        findViewById(R.id.bottom_dialog_title).setOnClickListener(this);
        findViewById(R.id.bottom_dialog_one).setOnClickListener(this);
        findViewById(R.id.bottom_dialog_two).setOnClickListener(this);
    }

    /**
     * Until a listener is set, or after it is set to null, taps do nothing.
     */
    public void setClicklistener(ClickListenerInterface listener) {
        mClickListener = listener;
    }

    public void dismissDialog() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (mClickListener == null) {
            return;
        }
        // Views are told apart by id, so each of the three layout ids must stay unique within
        // shell_bottom_dialog.
        if (v.getId() == R.id.bottom_dialog_title) {
            mClickListener.onTitleClick(this);
        } else if (v.getId() == R.id.bottom_dialog_one) {
            mClickListener.onOneClick(this);
        } else if (v.getId() == R.id.bottom_dialog_two) {
            mClickListener.onTwoClick(this);
        }
    }
}
