/*
 * Shows a hint dialog about switching Wi-Fi unless the user has turned the hint off in
 * AppSettings. show checks the stored flag and builds the dialog from the wifi_access_hint layout.
 * Its positive button is the only path that clears the flag, so closing the dialog any other way
 * shows it again on the next call.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalrorio.airselfie2.R;
import com.dalrorio.settings.AppSettings;

public class WiFiSwitchHintDialog {
    public static final String TAG = "WiFiSwitchHintDialog";

    public static void show(Context context) {
        final AppSettings settings = AppSettings.getInstance(context);
        if (!settings.shouldWiFiHintShow()) {
            Log.i(TAG, "don't show wifi hint again");
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflated without a parent, so layout parameters on the layout's root are ignored and
            // the dialog supplies its own.
            final View contentView = inflater.inflate(R.layout.wifi_access_hint, null);
            // Below Android 6.0 (API 23) the hint text is replaced with the HTML-rendered string
            // resource; newer versions keep the layout's own text.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                TextView hintText = contentView.findViewById(R.id.text_hint);
                hintText.setText(Html.fromHtml(context.getResources().getString(R.string.hint_android_wifi_switch)));
            }

            new AlertDialog.Builder(context, R.style.DalrorioDialog)
                    .setTitle(R.string.title_hint)
                    .setView(contentView)
                    .setPositiveButton(R.string.hint_wifi_dont_show_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // settings is final so that this anonymous listener can use it after
                            // show returns.
                            settings.setWiFiHintShow(false);
                        }
                    })
                    .create()
                    .show();
        } else {
            Log.e(TAG, "can't get contentView");
        }
    }
}
