/*
 * Starts an ACTION_SEND share of one image file aimed at a single package, and falls back to a
 * toast and a store page when that package cannot take it. callIntentShare builds the intent and
 * asks the PackageManager how many activities match it. It wraps the intent in a chooser when more
 * than one matches, then starts it. Only when starting throws ActivityNotFoundException does it
 * build a hint and call promptInstall.
 */
package com.dalrorio.shareapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.dalrorio.airselfie2.R;
import com.dalrorio.utils.CommonUtil;

import java.io.File;
import java.util.List;

public class IntentCallShare {
	private static final String TAG = "IntentCallShare";

	public static void callIntentShare(Activity context, String packageName, File imageFile) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setPackage(packageName);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
		sendIntent.setType("image/*");

		PackageManager packMan = context.getPackageManager();
		// setPackage limits this query to activities inside packageName, so the count covers only
		// that app's share targets; an app with a single target opens directly, without a chooser.
		List<ResolveInfo> apps = packMan.queryIntentActivities(sendIntent, 0);

		boolean canSystem = false;
		if (apps.size() > 1) {
			canSystem = true;
		}
		if (canSystem) {
			sendIntent = Intent.createChooser(sendIntent, "");
		}

		try {
			context.startActivity(sendIntent);
		} catch (ActivityNotFoundException ex) {
			Log.e(TAG, packageName + " not installed");
			// Package names containing facebook, twitter or instagram get a readable app name in
			// the hint; any other package is shown by its raw package string.
			String hint = packageName;
			if (hint.contains("facebook")) {
				hint = context.getResources().getString(R.string.hint_app_not_installed, "Facebook");
			} else if (hint.contains("twitter")) {
				hint = context.getResources().getString(R.string.hint_app_not_installed, "Twitter");
			} else if (hint.contains("instagram")) {
				hint = context.getResources().getString(R.string.hint_app_not_installed, "Instagram");
			} else {
				hint = context.getResources().getString(R.string.hint_app_not_installed, packageName);
			}
			CommonUtil.showToastDontStack(context, hint);

			promptInstall(context, packageName);
		}
	}

	private static void promptInstall(final Activity context, final String packageName) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// If no app handles market URIs, the failure is only logged, so the user sees just the
		// earlier toast.
		intent.setData(Uri.parse("market://details?id=" + packageName));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "market not found");
		}
	}
}
