/*
 * Shares back-key handling between an activity and its fragments. Fragments register through Host,
 * and the static helpers keep the host's listener list and decide whether the back key counts as
 * handled.
 */
package com.dalrorio.airselfie2;

import java.util.List;

public class FragementBackKeyHandler {

	public interface onFragmentBackHandler {
		boolean isBackHandled();
	}

	public interface Host {
		void setListener(onFragmentBackHandler listener);

		void removeListener(onFragmentBackHandler listener);
	}

	/**
	 * Matching uses equals, so registering the same listener twice adds only one entry.
	 */
	public static void HostHelperSetListener(onFragmentBackHandler listener,
			List<onFragmentBackHandler> mListeners) {
		for (onFragmentBackHandler only : mListeners) {
			if (only.equals(listener)) {
				return;
			}
		}
		mListeners.add(listener);
	}

	public static void HostHelperRemoveListener(onFragmentBackHandler listener,
			List<onFragmentBackHandler> mListeners) {
		mListeners.remove(listener);
	}

	public static boolean HostHelperHandleBackPress(
			List<onFragmentBackHandler> mListeners) {
		// An empty list means the back key is not handled; otherwise the result is true only when
		// every registered listener reports handled.
		if (mListeners.size() == 0) {
			return false;
		}

		for (onFragmentBackHandler listener : mListeners) {
			if (!listener.isBackHandled()) {
				return false;
			}
		}

		return true;
	}

}
