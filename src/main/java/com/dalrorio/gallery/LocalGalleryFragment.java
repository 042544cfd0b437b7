/*
 * Shows media files saved on the device as a gallery and lets the user delete or share a selection
 * of them. onLoadContent starts LoadTask, which lists the save directory off the main thread and
 * keeps photo and video names. It narrows them with the subclass filter, then hands a PVMediaInfo
 * to setGalleryContent, or shows the hint when nothing is left. Delete runs DeleteTask, which
 * removes the files, reports failures, leaves action mode and reloads through onLoadContent.
 * Subclasses supply the filter, save path and MIME type that loading and sharing rely on.
 */
package com.dalrorio.gallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalrorio.airselfie2.R;
import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.widget.IntentChooserDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class LocalGalleryFragment extends GalleryAbstractFragment {

	private static final String TAG = "LocalGalleryFragment";

	private boolean mToggleSelectAll = false;

	/**
	 * Static, holding only a weak reference, so a running task does not keep a closed fragment
	 * alive; every step rechecks ref.get() and stops when it is null.
	 */
	private static class LoadTask extends AsyncTask<Void, Void, PVMediaInfo> {

		private WeakReference<LocalGalleryFragment> ref;

		LoadTask(LocalGalleryFragment f) {
			ref = new WeakReference<>(f);
		}

		@Override
		protected PVMediaInfo doInBackground(Void... params) {
			// File.list returns null when the directory is missing or unreadable; the filter keeps
			// photo and video names only, and the subclass filter narrows them further.
			String[] files = new File(GalleryFileManager.getSaveImagePath())
					.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename != null
									&& (CommonUtil.isPhotoFile(filename) || CommonUtil
											.isVideoFile(filename));
						}
					});

			if (files == null || files.length == 0)
				return null;

			LocalGalleryFragment f = ref.get();
			if (f == null)
				return null;
			String[] resultFiles = f.filter(files);

			PVMediaInfo info = new PVMediaInfo(resultFiles.length,
					resultFiles.length);

			// Index i holds the bare name in names and the same name prefixed with the save
			// directory in thumbnail_paths.
			for (int i = 0; i < resultFiles.length; i++) {
				info.thumbnail_paths[i] = GalleryFileManager.getSaveImagePath()
						+ resultFiles[i];
				info.names[i] = resultFiles[i];
			}

			return info;
		}

		@Override
		protected void onPostExecute(PVMediaInfo result) {

			long start = System.currentTimeMillis();
			LocalGalleryFragment f = ref.get();
			if (f == null)
				return;

			// The subclass filter may drop every name, so an empty result also counts as no
			// content.
			if (result == null || result.names.length == 0) {
				f.showHint();
			} else {
				f.setGalleryContent(result, true);
				Log.i(TAG, "using :" + (System.currentTimeMillis() - start));
			}

		}
	}

	/**
	 * Deletes the given names relative to the image save directory and returns how many deletions
	 * failed.
	 */
	private static class DeleteTask extends AsyncTask<String, Integer, Integer> {

		private WeakReference<LocalGalleryFragment> ref;

		private ProgressDialog mProgressDialog;

		private int mTotalCount;

		DeleteTask(LocalGalleryFragment f) {
			ref = new WeakReference<>(f);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LocalGalleryFragment f = ref.get();
			if (f == null)
				return;

			// The dialog cannot be cancelled and stays open until onPostExecute.
			mProgressDialog = ProgressDialog
					.show(f.getActivity(), "", "Deleteing", true, false);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Dismissed before the fragment check, so the dialog closes even when the fragment is
			// gone.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			LocalGalleryFragment f = ref.get();
			if (f == null)
				return;

			Log.w(TAG, "delete file fail count:" + result);

			// Zero failures shows a plain completed toast; otherwise the message gets the total
			// and the failure count, e.g. 5 selected with 2 failed formats with "5" and "2".
			if (result == 0) {
				CommonUtil.showToastDontStack(f.getActivity(),
						R.string.gallery_operate_completed);
			} else {
				CommonUtil.showToastDontStack(f.getActivity(), f.getResources()
						.getString(R.string.gallery_delete_result,
								String.valueOf(mTotalCount),
								String.valueOf(result)));
			}

			// Leaving action mode and reloading makes the list match what is left on disk.
			f.exitActionMode();
			f.onLoadContent();
		}

		@Override
		protected Integer doInBackground(String... params) {

			// Set here and read in onPostExecute, which AsyncTask runs after this method returns.
			mTotalCount = params.length;

			int failCount = 0;
			for (String fileName : params) {
				if (!new File(GalleryFileManager.getSaveImagePath() + fileName)
						.delete()) {
					failCount++;
				}
			}

			return failCount;
		}
	}

	/**
	 * Receives names already limited to photos and videos and returns the ones to show, in display
	 * order.
	 */
	protected abstract String[] filter(String[] files);

	/**
	 * Directory put before each name when building share URIs.
	 */
	protected abstract String getSavedPath();

	/**
	 * Used as the share intent type and to refuse sharing several videos at once.
	 */
	protected abstract String getMimeType();

	/**
	 * The local picture tab returns 0 and the local video tab 1.
	 */
	protected abstract int whichTab();

	@Override
	protected void onLoadContent() {
		new LoadTask(this).execute();
	}

	@Override
	protected void onCustomHint(TextView emptyTextview) {
		emptyTextview.setText(R.string.hint_download_file);
	}

	@Override
	protected int onPrepareActionMenu() {
		return R.menu.local_gallery_action;
	}

	@Override
	protected void onActionBarItemClicked(MenuItem item) {

		if (getActivity() == null)
			return;

		switch (item.getItemId()) {

		case R.id.action_delete:

			ArrayList<String> startDeleting = collectSelection();
			if (startDeleting.size() == 0) {
				CommonUtil.showToastDontStack(getActivity(),
						R.string.hint_no_selection);
				return;
			}

			String[] needToDelete = startDeleting
					.toArray(new String[startDeleting.size()]);

			new DeleteTask(this).execute(needToDelete);
			break;

		case R.id.action_select_all:

			// The first press selects all and the next clears all, alternating with each press.
			if (mToggleSelectAll) {
				toggleSelectAll(false);
			} else {
				toggleSelectAll(true);
			}

			mToggleSelectAll = !mToggleSelectAll;

			break;

		case R.id.action_share:

			ArrayList<String> startSharing = collectSelection();
			if (startSharing.size() == 0) {
				CommonUtil.showToastDontStack(getActivity(),
						R.string.hint_no_selection);
				return;
			}

			// Sharing is refused without an internet connection.
			if (!CommonUtil.isInternetAvailable(getActivity())) {
				CommonUtil.showToastDontStack(getActivity(),
						R.string.hint_no_internet);
				return;
			}

			String[] needToShare = startSharing.toArray(new String[startSharing
					.size()]);

			showShareList(needToShare);

			break;
		}

	}

	private void showShareList(String[] shares) {

		if (getActivity() == null)
			return;

		Intent intent;
		// One file goes out with ACTION_SEND and a single stream; several use ACTION_SEND_MULTIPLE
		// with a list of file URIs.
		if (shares.length == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType(getMimeType());
			intent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + getSavedPath() + shares[0]));
		} else {
			// Several videos are refused with a toast, and action mode stays open because this
			// returns before exitActionMode.
			if (getMimeType().equals("video/*")) {
				CommonUtil.showToastDontStack(getActivity(),
						R.string.gallery_share_video_limit);
				return;
			}

			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType(getMimeType());
			ArrayList<Parcelable> files = new ArrayList<Parcelable>();
			for (int i = 0; i < shares.length; i++) {
				files.add(Uri.parse("file://" + getSavedPath() + shares[i]));
			}

			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		}

		new IntentChooserDialog(getActivity(), R.style.BottomDialogStyle)
				.create(intent).show();

		exitActionMode();
	}
}
