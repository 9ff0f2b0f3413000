/*
 * Fills the owner's track-info fields once metadata arrives, taking title and description from the
 * item and artist, album and year from the metadata, then updates the fields, refreshes the track
 * view and shows the track info dialog.
 */
package com.rennonor.lagudjremix.lengkap;

final class Audio620622InfoCallback implements TrackMetadataListener
{
	
	final Audio620622 owner;
	final AudioItem item;
	
	Audio620622InfoCallback(Audio620622 audio, AudioItem item)
	{
		owner=audio;
		this.item=item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata info)
	{
		// The progress dialog is removed before the track info dialog shows the new info.
		owner.removeDialog(Audio620622.DIALOG_TRACK_INFO_PROGRESS);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.getArtist();
			owner.trackInfoAlbum = info.getAlbum();
			owner.trackInfoYear = info.getYear();
		}
		else
		{
			// A null result still opens the dialog, with blank artist, album and year.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackView();
		owner.showDialog(Audio620622.DIALOG_TRACK_INFO);
	}
	
}
