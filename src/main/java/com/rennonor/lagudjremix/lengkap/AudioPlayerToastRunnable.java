package com.rennonor.lagudjremix.lengkap;

import android.widget.Toast;

/* Shows a Toast message with an error that occured while getting the track info. */
final class AudioPlayerToastRunnable implements Runnable {
	private final Audio620622 activity;
	
	AudioPlayerToastRunnable(Audio620622 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio620622.DIALOG_TRACK_INFO_PROGRESS);
		// Toast.makeText needs a thread with a Looper, so this runs on the UI thread.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
