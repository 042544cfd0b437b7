/*
 * Remote gallery tab for photos: it keeps photo names in reverse lexicographic order, reports the
 * photo media type, and opens a tapped item in ImageActivity.
 */
package com.dalrorio.gallery;

import android.content.Intent;

import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.gallery.details.ImageActivity;
import com.dalrorio.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RemotePicturesGalleryFragment extends RemoteGalleryFragment {

	@Override
	protected String[] filter(String[] files) {

		ArrayList<String> resultFiles = new ArrayList<String>();
		for (String file : files) {
			if (CommonUtil.isPhotoFile(file)) {
				resultFiles.add(file);
			}
		}
		// Descending order, e.g. "b.jpg" before "a.jpg".
		Collections.sort(resultFiles, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {

				return rhs.compareTo(lhs);
			}
		});
		return resultFiles.toArray(new String[resultFiles.size()]);
	}

	@Override
	protected int getMediaType() {
		return IPCameraManager.MEDIA_TYPE_PHOTO;
	}

	@Override
	protected void onListItemClicked(int position, String url) {
		super.onListItemClicked(position, url);

		if (getActivity() == null)
			return;

		Intent intent = new Intent(getActivity(), ImageActivity.class);
		// Same extras as the local photo tab except the mode, which is "remote" here.
		intent.putExtra("image_address", mLists);
		intent.putExtra("position", position);
		intent.putExtra("mode", "remote");
		startActivity(intent);
	}

}
