package com.rennonor.lagudjremix.lengkap;

/* Receives a callback when the track information became available. */
final class AudioPlayerInfoCallback implements TrackMetadataListener {
	private final Audio620622 activity;
	private final AudioItem item;
	
	AudioPlayerInfoCallback(Audio620622 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata info) {
		activity.removeDialog(Audio620622.DIALOG_TRACK_INFO_PROGRESS);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null info is allowed; the info fields become empty strings while the item's title and
		// description are still shown.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";			
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackFields();
		activity.showingTrackInfo = true;
		activity.refreshTrackView();
		activity.showDialog(Audio620622.DIALOG_TRACK_INFO);
	}
}
