/*
 * Shows a non-cancelable dialog with the current remote-control settings from AppSettings: drone
 * face, joystick mode and sensitivity percentage. It also has a checkbox that writes the
 * don't-show flag to settings. Each stored index is looked up in a string array resource. An index
 * at or past the array's end is logged, and that value's text keeps its layout default.
 */
package com.dalrorio.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalrorio.airselfie2.R;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.utils.DisplayUtil;

public class RCCheckDialogHelper
{
    private static final String TAG = "RCCheckDialogHelper";
    public static void showDialog(Context context, boolean showOperateType)
    {
        final AppSettings settings = AppSettings.getInstance(context);
        View view = LayoutInflater.from(context).inflate(R.layout.app_rc_status_check, null);
        TextView droneFaceV = view.findViewById(R.id.drone_face_value);
        TextView operateTypeV = view.findViewById(R.id.operate_type_value);
        TextView sensitivityV = view.findViewById(R.id.sensitivity_value);
        CheckBox checkBox = view.findViewById(R.id.dont_show_again);
        // The flag is saved as soon as the box is toggled, not when OK is pressed.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                settings.setRCCheckDontShow(isChecked);
            }
        });
        // Hides both the label and the value of the operate-type row.
        if (!showOperateType)
        {
            view.findViewById(R.id.operate_type).setVisibility(View.GONE);
            operateTypeV.setVisibility(View.GONE);
        }
        String[] droneFaceEntries = context.getResources().getStringArray(R.array.pref_drone_face_entries);
        boolean droneFaceEnable = context.getResources().getBoolean(R.bool.drone_face_switch);
        // When the drone_face_switch resource is false, the stored setting is ignored:
        // showOperateType true gives DRONE_FACE_FRONT, and false gives DRONE_FACE_BACK.
        int droneFace = droneFaceEnable ? settings.getDroneFace() : showOperateType ? AppSettings.DRONE_FACE_FRONT : AppSettings.DRONE_FACE_BACK;
        // For example, a value of 3 with a three-entry array is logged, and droneFaceV is left
        // unset.
        if (droneFace >= droneFaceEntries.length)
        {
            Log.e(TAG, "droneFace index out of boundary :" + droneFace);
        }
        else
        {
            droneFaceV.setText(droneFaceEntries[droneFace]);
        }

        // The mode is looked up even when its row was hidden above.
        String[] modeEntries = context.getResources().getStringArray(R.array.pref_joystick_mode_entries);
        int mode = settings.getJoystickMode();
        if (mode >= modeEntries.length)
        {
            Log.e(TAG, "mode index out of boundary :" + mode);
        }
        else
        {
            operateTypeV.setText(modeEntries[mode]);
        }

        // For example, a sensitivity of 75 is shown as "75%".
        sensitivityV.setText(settings.getSensitivityPercent() + "%");
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.rc_check_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();
        // Sized after show() to 350 by 370 dp, converted to pixels with DisplayUtil.dip2px.
        dialog.getWindow().setLayout(DisplayUtil.dip2px(context, 350), DisplayUtil.dip2px(context, 370));
    }
}
