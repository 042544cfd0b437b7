/*
 * A text view that starts out showing "REC". It keeps the last string given to setValue and
 * displays it.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CounterView extends TextView
{
    private String mValue= "REC";

    public CounterView( Context context)
    {
        super(context);
        init(context);
    }

    public CounterView( Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CounterView( Context context, AttributeSet attrs, int defStyleAttr)
    {
        super( context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        setText(mValue);
    }

    public void setValue( String value)
    {
        mValue= value;
        setText(mValue);
    }
}
