/*
 * A dialog anchored at the bottom of the screen that lists activities able to handle a given
 * intent and launches the one the user picks with that intent. Only activities whose class name
 * contains one of the strings in the share_apps array are listed. create(intent) must be called
 * before showing: it stores the intent and builds the view; with no intent or no matches, an empty
 * message shows instead of the grid. Items appear in a four-column grid through IntentListAdapter.
 * A tap pins the intent to the chosen package and component, starts it and dismisses the dialog.
 */
package com.dalrorio.widget;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dalrorio.airselfie2.R;
import com.dalrorio.shareapi.IntentListAdapter;

import java.util.ArrayList;
import java.util.List;

public class IntentChooserDialog extends Dialog {
    private static final String TAG = "IntentChooserDialog";

    /**
     * The same object the caller passed to create, so the package and component set on a click
     * change the caller's intent too.
     */
    private Intent mIntent;

    public IntentChooserDialog(Context context) {
        super(context);
    }

    public IntentChooserDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected IntentChooserDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Returns this so show() can be chained.
     */
    public IntentChooserDialog create(Intent intent) {
        mIntent = intent;
        setupView();
        return this;
    }

    private void setupView() {
        List<ResolveInfo> intentList = queryShareActivity();
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share, null);
        // A null list (no intent) and an empty list both fall through to the empty message.
        if (intentList != null && intentList.size() > 0) {
            GridView gridview = layout.findViewById(R.id.share_grid);
            gridview.setNumColumns(4);
            float density = getContext().getResources().getDisplayMetrics().density;
            // Sizes scale with density. Example: density 2.0 gives 20 px padding and horizontal
            // spacing and 30 px vertical spacing.
            int commonPadding = (int) (10 * density);
            gridview.setHorizontalSpacing(commonPadding);
            gridview.setVerticalSpacing((int) (15 * density));
            gridview.setPadding(commonPadding, commonPadding, commonPadding, commonPadding);
            gridview.setAdapter(new IntentListAdapter(intentList));
            gridview.setOnItemClickListener(mShareAction);
        } else {
            TextView emptyText = layout.findViewById(R.id.share_empty);
            emptyText.setVisibility(View.VISIBLE);
        }
        Button cancel = layout.findViewById(R.id.share_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(layout);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            // 95% of the display width, e.g. 1080 px gives 1026 px; with bottom gravity, y lifts
            // the dialog 20 px above the bottom edge.
            p.width = (int) (dialogWindow.getWindowManager().getDefaultDisplay().getWidth() * 0.95);
            p.y = 20;
            dialogWindow.setAttributes(p);
        }
    }



    /**
     * Query installed share activities
     */
    private List<ResolveInfo> queryShareActivity() {
        // setupView treats this null like an empty result.
        if (mIntent == null) {
            return null;
        }
        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> intentList = pm.queryIntentActivities(mIntent, 0);

        // Results keep the package manager's order, and an activity is added once for every array
        // string its class name contains.
        String[] shareList = getContext().getResources().getStringArray(R.array.share_apps);
        List<ResolveInfo> usefulList = new ArrayList<>();
        for (ResolveInfo ri : intentList) {
            for (String app : shareList) {
                // Activities without a class name are skipped.
                if (ri.activityInfo.name == null) {
                    continue;
                }
                if (ri.activityInfo.name.contains(app)) {
                    usefulList.add(ri);
                }
            }
        }

        return usefulList;
    }

    private AdapterView.OnItemClickListener mShareAction = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mIntent == null) {
                return;
            }
            ResolveInfo chosen = (ResolveInfo) parent.getItemAtPosition(position);
            // Setting both package and component makes the intent explicit, so it opens only the
            // chosen activity.
            mIntent.setPackage(chosen.activityInfo.packageName);
            mIntent.setComponent(new ComponentName(chosen.activityInfo.packageName, chosen.activityInfo.name));
            getContext().startActivity(mIntent);
            dismiss();
        }
    };

}
