/*
 * A toggle button that can ask a listener before a click changes its checked state. Without a
 * listener, it behaves as a plain ToggleButton.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

public class PreCheckToggleButton extends ToggleButton
{
	public interface PreCheckListener
	{
		boolean shouldChecked(View v);
	}

	private PreCheckListener	mPreCheckListener;

	public PreCheckToggleButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public PreCheckToggleButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PreCheckToggleButton(Context context)
	{
		super(context);
	}

	@Override
	public boolean performClick()
	{
		if (mPreCheckListener == null)
		{
			return super.performClick();
		}

		// With a listener set, super.performClick is skipped, so the state flips only when
		// shouldChecked returns true. Click listeners are not invoked in either case, and the
		// method reports the click as handled.
		if (mPreCheckListener.shouldChecked(this))
		{
			toggle();
		}

		return true;
	}

	public void setPreCheckListener(PreCheckListener listener)
	{
		mPreCheckListener = listener;
	}
}
