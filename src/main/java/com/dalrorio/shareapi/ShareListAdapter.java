/*
 * Shows the items of a Menu as centred labels with each item's icon above its title. The menu is
 * read directly on every call, so the list follows the menu's current contents.
 */
package com.dalrorio.shareapi;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ShareListAdapter extends BaseAdapter {
	private Menu mMenu;
	private Context mContext;

	public ShareListAdapter(Context context, Menu menu) {
		super();

		mMenu = menu;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mMenu.size();
	}

	@Override
	public Object getItem(int position) {
		return mMenu.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the menu item's own id, so click handlers can switch on the same ids that were
		// used to build the menu.
		return mMenu.getItem(position).getItemId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MenuItem item = mMenu.getItem(position);
		// A recycled view is assumed to be a TextView from this branch, so only its title and icon
		// are refreshed.
		if (convertView == null) {
			TextView text = new TextView(mContext);
			text.setGravity(Gravity.CENTER_HORIZONTAL);
			text.setText(item.getTitle());
			text.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
			convertView = text;
		} else{
			((TextView)convertView).setText(item.getTitle());
			((TextView)convertView).setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
		}

		return convertView;
	}

}
