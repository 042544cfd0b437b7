/*
 * Lists ResolveInfo entries, such as share targets from a PackageManager query, as small centred
 * labels with the app icon above the text. The list is kept by reference, and every getView call
 * reloads the label and icon through the parent's PackageManager.
 */
package com.dalrorio.shareapi;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class IntentListAdapter extends BaseAdapter {

	private List<ResolveInfo> mInfos;

	public IntentListAdapter(List<ResolveInfo> infos) {
		super();

		mInfos = infos;
	}

	@Override
	public int getCount() {
		return mInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must tell rows apart by position or by getItem.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final PackageManager packageManager = parent.getContext().getPackageManager();
		final ResolveInfo info = mInfos.get(position);

		// A recycled view is assumed to be a TextView made in this branch; the 10sp size and the
		// gravity are set only here and carry over when the view is reused.
		if (convertView == null) {
			TextView text = new TextView(parent.getContext());
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setText(info.loadLabel(packageManager));
			text.setTextSize(10f);
			text.setCompoundDrawablesWithIntrinsicBounds(null,
					info.loadIcon(packageManager), null, null);
			convertView = text;
		} else{
			((TextView)convertView).setText(info.loadLabel(packageManager));
			((TextView)convertView).setCompoundDrawablesWithIntrinsicBounds(null,
					info.loadIcon(packageManager), null, null);
		}

		return convertView;
	}

}
