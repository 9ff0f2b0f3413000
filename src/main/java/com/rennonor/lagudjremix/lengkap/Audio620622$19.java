package com.rennonor.lagudjremix.lengkap;

import android.widget.Toast;

final class Audio620622$19 implements Runnable
{
	
	final Audio620622 owner;
	
	Audio620622$19(Audio620622 audio)
	{
		owner=audio;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast so it does not stay open after the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
