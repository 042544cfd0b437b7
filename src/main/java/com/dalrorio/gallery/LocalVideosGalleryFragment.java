package com.dalrorio.gallery;

import android.content.Intent;
import android.net.Uri;

import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.widget.LocalVideoPlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalVideosGalleryFragment extends LocalGalleryFragment {

	@Override
	protected String[] filter(String[] files) {

		ArrayList<String> resultFiles = new ArrayList<String>();
		for (String file : files) {
			if (CommonUtil.isVideoFile(file)) {
				resultFiles.add(file);
			}
		}
		// The reversed comparison sorts names descending, e.g. "VID_9.mp4" before "VID_1.mp4".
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
		return GalleryFileManager.getSaveVideoPath();
	}

	@Override
	protected String getMimeType() {
		return "video/*";
	}

	@Override
	protected int whichTab() {
		return 1;
	}

	@Override
	protected void onListItemClicked(int position, String url) {
		super.onListItemClicked(position, url);

		if (getActivity() == null)
			return;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The URI is the plain save path plus the file name, with no scheme; setClass below makes
		// the ACTION_VIEW intent go straight to the app's own player.
		Uri uri = Uri.parse(GalleryFileManager.getSaveVideoPath() + url);
		intent.setDataAndType(uri, "video/*");
		intent.putExtra("useProxy", false);
		intent.setClass(getActivity(), LocalVideoPlayerActivity.class);
		startActivity(intent);
	}

}
