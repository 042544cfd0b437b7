/*
 * Builds Toasts from a custom layout whose text background shows a level, placed above the center
 * depending on screen orientation. The overloads without a level use LEVEL_INFO. The resource-id
 * overloads first resolve the text and then end in the four-argument CharSequence version. The
 * factories return plain Toast objects, not MyToast.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrorio.R;

public class MyToast extends Toast
{
	public static final int LEVEL_INFO = 0;
	public static final int LEVEL_WARN = 1;
    public static final int LEVEL_ERRO = 2;
	public MyToast(Context context)
	{
		super(context);
	}

	public static Toast makeText(Context context, CharSequence text, int duration)
	{
		return makeText(context, text, duration, LEVEL_INFO);
	}
	public static Toast makeText(Context context, CharSequence text, int duration, int level)
	{
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.my_toast_default, null);
		TextView textView = view.findViewById(R.id.my_toast_text);
		textView.setText(text);
		// LEVEL_INFO, and any other value, keeps the layout's own background.
		if (level == LEVEL_ERRO)
        {
            textView.setBackgroundResource(R.drawable.toast_erro_bg);
        }
        else if (level == LEVEL_WARN)
        {
            textView.setBackgroundResource(R.drawable.toast_warn_bg);
        }
		
        // Offsets of -220 in landscape and -260 in portrait are applied with center gravity. Other
        // orientation values leave the Toast's default position.
        switch (context.getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                toast.setGravity(Gravity.CENTER, 0, -220);
                break;
                
            case Configuration.ORIENTATION_PORTRAIT:
                toast.setGravity(Gravity.CENTER, 0, -260);
                break;
                
        }
        
		toast.setView(view);
		toast.setDuration(duration);

		return toast;
	}

	public static Toast makeText(Context context, int resId, int duration)
		throws Resources.NotFoundException
	{
		// getText throws Resources.NotFoundException for an unknown resId.
		return makeText(context, context.getResources().getText(resId), duration);
	}
    public static Toast makeText(Context context, int resId, int duration, int level)
            throws Resources.NotFoundException
    {
        return makeText(context, context.getResources().getText(resId), duration, level);
    }
}
