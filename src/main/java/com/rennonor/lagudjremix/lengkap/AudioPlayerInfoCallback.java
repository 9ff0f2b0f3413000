package com.rennonor.lagudjremix.lengkap;

/* Receives a callback when the track information became available. */
final class AudioPlayerInfoCallback implements InfoCallback {
	private final AudioPlayerActivity activity;
	private final AudioItem item;
	
	AudioPlayerInfoCallback(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.itemTitle = item.title;
		// A null info is allowed; the info fields become empty strings while the item's title and
		// subtitle are still shown.
		if (info != null) {
			activity.infoTitle = info.title;
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
		} else {
			activity.infoTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";			
		}
		activity.infoExtra = "";
		activity.itemSubtitle = item.subtitle;
		activity.updateTrackFields();
		activity.showTrack = true;
		activity.refreshTrackView();
		activity.showDialog(2);
	}
}
