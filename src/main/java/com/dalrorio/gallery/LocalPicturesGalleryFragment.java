package com.dalrorio.gallery;

import android.content.Intent;

import com.dalrorio.gallery.details.ImageActivity;
import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalPicturesGalleryFragment extends LocalGalleryFragment {

	@Override
	protected String[] filter(String[] files) {

		ArrayList<String> resultFiles = new ArrayList<String>();
		for (String file : files) {
			if (CommonUtil.isPhotoFile(file)) {
				resultFiles.add(file);
			}
		}
		// The reversed comparison sorts names descending, e.g. "IMG_2.jpg" before "IMG_1.jpg".
		Collections.sort(resultFiles, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {

				return rhs.compareTo(lhs);
			}
		});
		return resultFiles.toArray(new String[resultFiles.size()]);
	}

	@Override
	protected String getSavedPath() {
		return GalleryFileManager.getSaveImagePath();
	}

	@Override
	protected String getMimeType() {
		return "image/*";
	}

	@Override
	protected int whichTab() {
		return 0;
	}

	@Override
	protected void onListItemClicked(int position, String url) {
		super.onListItemClicked(position, url);

		if (getActivity() == null)
			return;

		Intent intent = new Intent(getActivity(), ImageActivity.class);
		// ImageActivity gets the whole list and the tapped index; the mode is "local" here, where
		// the remote photo tab passes "remote".
		intent.putExtra("image_address", mLists);
		intent.putExtra("position", position);
		intent.putExtra("mode", "local");
		startActivity(intent);
	}

}
