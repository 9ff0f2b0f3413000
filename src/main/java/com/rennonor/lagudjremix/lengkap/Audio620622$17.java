package com.rennonor.lagudjremix.lengkap;

final class Audio620622$17 implements InfoCallback
{
	
	final Audio620622 owner;
	final AudioItem item;
	
	Audio620622$17(Audio620622 audio, AudioItem item)
	{
		owner=audio;
		this.item=item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new track info.
		owner.removeDialog(3);
		Audio620622.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from a previously shown track never
		// carry over.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio620622.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio620622.access$5500(owner);
		owner.showDialog(2);
	}
	
}
