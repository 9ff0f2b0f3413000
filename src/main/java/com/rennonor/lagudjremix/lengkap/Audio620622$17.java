package com.rennonor.lagudjremix.lengkap;

final class Audio620622$17 implements TrackMetadataListener
{
	
	final Audio620622 owner;
	final AudioItem item;
	
	Audio620622$17(Audio620622 audio, AudioItem item)
	{
		owner=audio;
		this.item=item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata info)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new track info.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so values from a previously shown track never
		// carry over.
		if (info != null)
		{
			owner.trackInfoArtist = info.getArtist();
			owner.trackInfoAlbum = info.getAlbum();
			owner.trackInfoYear = info.getYear();
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackView();
		owner.showDialog(2);
	}
	
}
