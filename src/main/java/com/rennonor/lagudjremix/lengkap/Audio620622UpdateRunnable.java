package com.rennonor.lagudjremix.lengkap;

final class Audio620622UpdateRunnable implements Runnable
{
	
	final Audio620622 owner;
	final AudioItem item;
	
	Audio620622UpdateRunnable(Audio620622 audio, AudioItem item)
	{
		owner=audio;
		this.item=item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio620622.DIALOG_TRACK_INFO_PROGRESS);
		owner.clearTrackInfo();
		owner.refreshTrackView();
		// These are the same fields as the null-info path of Audio620622InfoCallback, with blank
		// artist, album and year.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackFields();
		owner.showingTrackInfo = true;
		// showingTrackInfo is set before the dialog is shown.
		owner.showDialog(Audio620622.DIALOG_TRACK_INFO);
	}
	
}
