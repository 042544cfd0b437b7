/*
 * Shows a long, centered toast holding an image that tells the user which way the drone camera
 * faces. A boolean resource decides whether that direction comes from the saved setting or from
 * the press mode passed in. A static toast reference lets each call cancel the previous hint, so
 * hints never stack.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrorio.airselfie2.R;
import com.dalrorio.settings.AppSettings;

public class CameraOrientationHint
{
    private static Toast mHint= null;

    public static void showHint( Context context,boolean isLongPressMode)
    {
        final AppSettings settings= AppSettings.getInstance(context);
        int droneFace;
        // When the switch is off, a long press means front facing and any other press means back
        // facing.
        boolean faceWithMode= context.getResources().getBoolean(R.bool.drone_face_switch);
        if(faceWithMode)
            droneFace= settings.getDroneFace();
        else
            droneFace= isLongPressMode ? AppSettings.DRONE_FACE_FRONT : AppSettings.DRONE_FACE_BACK;

        // make sure only one toast is shown at the same time
        if( mHint!=null )
        {
            mHint.cancel();
        }
        mHint= new Toast(context);
        mHint.setGravity(Gravity.CENTER, 0, 0);
        mHint.setDuration(Toast.LENGTH_LONG);
        LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view= inflater.inflate(R.layout.camera_orientation_hint, null);
        ImageView imageView= view.findViewById(R.id.camera_orientation_hint);
        switch (droneFace)
        {
            case AppSettings.DRONE_FACE_FRONT: // face forward, default
                imageView.setImageResource(R.drawable.hint_face_forwards);
                break;
            // Unknown face values fall through into the back case, so they get the face-me image.
            default:// face forward with me
            case AppSettings.DRONE_FACE_BACK:
                imageView.setImageResource(R.drawable.hint_face_me);
                break;
        }
        mHint.setView(imageView);
        mHint.show();
    }
}
