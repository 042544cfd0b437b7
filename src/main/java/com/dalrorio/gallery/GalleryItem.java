/*
 * A grid cell view that inflates the gallery item layout into itself and implements Checkable, so
 * a grid in multiple-choice mode shows or hides the cell's check image as items are checked or
 * cleared.
 */
package com.dalrorio.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalrorio.airselfie2.R;

public class GalleryItem extends RelativeLayout implements Checkable
{
    private ImageView mCheckImg;
    private boolean mChecked;

    public GalleryItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public GalleryItem(Context context)
    {
        this(context, null, 0);
    }
    
    public GalleryItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        
        LayoutInflater.from(context).inflate(R.layout.gallery_item, this);

        mCheckImg = findViewById(R.id.image_check);
        mChecked = false;

    }
    
    @Override
    public void setChecked(boolean checked)
    {
        // Uses INVISIBLE rather than GONE when unchecked, so the cell's layout keeps its size.
        mChecked = checked;
        if(checked) 
            mCheckImg.setVisibility(View.VISIBLE);
        else
            mCheckImg.setVisibility(View.INVISIBLE);

    }

    @Override
    public boolean isChecked()
    {
        return mChecked;
    }

    @Override
    public void toggle()
    {
        setChecked(!mChecked);
    }
}
