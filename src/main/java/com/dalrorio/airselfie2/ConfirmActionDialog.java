/*
 * Builds a confirmation dialog that the user accepts by sliding a SlideView, or declines with the
 * cancel button or the back key. It reports the outcome once through an optional DialogListener.
 * Title and message replace the layout text only when non-null, and a contentLayout of 0 selects
 * rc_confirm_dialog.
 */
package com.dalrorio.airselfie2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalrorio.widget.SlideView;

public class ConfirmActionDialog extends Dialog
    implements SlideView.SlideListener, View.OnClickListener, DialogInterface.OnCancelListener {
  private static final int[] COLORS_WHITE =
      { Color.argb(0xFF, 0xFF, 0xFF, 0xFF), Color.argb(0xFF, 0xE1, 0xE1, 0xE1), Color.argb(0xFF, 0xFF, 0xFF, 0xFF) };

  private DialogListener mListener;

  public ConfirmActionDialog(@NonNull Context context) {
    this(context, 0, null, null);
  }

  public ConfirmActionDialog(Context context, int contentLayout, String title, String msg) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setCancelable(true);

    if (contentLayout == 0) {
      setContentView(R.layout.rc_confirm_dialog);
    } else {
      // A custom layout must also contain confirm_slider and cancel_button, because both are
      // looked up unconditionally below.
      setContentView(contentLayout);
    }

    if (title != null) {
      TextView textView = findViewById(R.id.title);
      textView.setText(title);
    }

    if (msg != null) {
      TextView textView = findViewById(R.id.message);
      textView.setText(msg);
    }

    SlideView slideView = findViewById(R.id.confirm_slider);
    Button cancelButton = findViewById(R.id.cancel_button);
    slideView.setDisplay(null, 0, COLORS_WHITE);
    slideView.setSlideListener(this);
    cancelButton.setOnClickListener(this);
    setOnCancelListener(this);
  }

  @Override
  public void onDone() {
    if (mListener != null) {
      mListener.onResult(this, true);
    }
    // dismiss() does not fire the cancel listener, so the slide reports only true.
    dismiss();
  }

  @Override
  public void onClick(View v) {
    if (mListener != null) {
      mListener.onResult(this, false);
    }
    dismiss();
  }

  /**
   * Runs on cancel, such as the back key, since the dialog is cancelable; the framework dismisses
   * the dialog itself, so no dismiss() call is needed here.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    if (mListener != null) {
      mListener.onResult(this, false);
    }
  }

  public void setDialogListener(DialogListener listener) {
    mListener = listener;
  }

  public interface DialogListener {
    void onResult(Dialog dialog, boolean result);
  }
}
