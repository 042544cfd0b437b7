/*
 * Remote gallery tab for videos: it keeps video names in reverse lexicographic order and reports
 * the video media type. A tapped video plays only if a file of the same name already exists in the
 * local video save directory; otherwise a hint toast is shown.
 */
package com.dalrorio.gallery;

import android.content.Intent;
import android.net.Uri;

import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.airselfie2.R;
import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.widget.LocalVideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RemoteVideosGalleryFragment extends RemoteGalleryFragment {

	@Override
	protected String[] filter(String[] files) {

		ArrayList<String> resultFiles = new ArrayList<String>();
		for (String file : files) {
			if (CommonUtil.isVideoFile(file)) {
				resultFiles.add(file);
			}
		}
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
		return IPCameraManager.MEDIA_TYPE_VIDEO;
	}

	@Override
	protected void onListItemClicked(int position, String url) {
		super.onListItemClicked(position, url);

		if (getActivity() == null)
			return;

		String folder = GalleryFileManager.getSaveVideoPath();
		String fileName = url;
		// Only the part from the last '/' on is kept, slash included: "/DCIM/v1.mp4" becomes
		// "/v1.mp4", which File(parent, child) still resolves inside folder.
		int lastIndex = fileName.lastIndexOf('/');
		if (lastIndex != -1) {
			fileName = fileName.substring(lastIndex);
		}
		File file = new File(folder, fileName);
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A plain absolute path without a scheme, handed to the app's own player through
			// setClass.
			Uri uri = Uri.parse(file.getAbsolutePath());
			intent.setDataAndType(uri, "video/*");
			intent.putExtra("useProxy", false);
			intent.setClass(getActivity(), LocalVideoPlayerActivity.class);
			startActivity(intent);
		} else {
			CommonUtil.showToastDontStack(getActivity(),
					R.string.gallery_hint_video_download_first);
		}

	}

}
