/*
 * Confirmation dialog on the default layout, with the emergency-stop title and message filled from
 * string resources.
 */
package com.dalrorio.airselfie2;

import android.content.Context;

import androidx.annotation.NonNull;

public class ConfirmEmergencyStopDialog extends ConfirmActionDialog {

  public ConfirmEmergencyStopDialog(@NonNull Context context) {
    super(context, 0, context.getString(R.string.rc_confirm_emergency_stop_title),
        context.getString(R.string.rc_confirm_emergency_stop_msg));
  }

}
