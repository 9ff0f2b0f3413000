package com.rennonor.lagudjremix.lengkap;

import android.widget.Toast;

final class Audio620622ToastRunnable implements Runnable
{
	
	final Audio620622 owner;
	
	Audio620622ToastRunnable(Audio620622 audio)
	{
		owner=audio;
	}
	
	@Override
	public final void run()
	{
		// The progress dialog is removed before the toast, so it does not stay open after the
		// failure.
		owner.removeDialog(Audio620622.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
