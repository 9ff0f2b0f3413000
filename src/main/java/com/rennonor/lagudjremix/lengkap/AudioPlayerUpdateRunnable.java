package com.rennonor.lagudjremix.lengkap;

/* Updates the GUI with the passed AudioItem. */
final class AudioPlayerUpdateRunnable implements Runnable {
	private final AudioItem item;
	private final AudioPlayerActivity activity;
	
	AudioPlayerUpdateRunnable(AudioPlayerActivity activity, AudioItem item) {
		this.item = item;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// The view is refreshed before the new fields are set, unlike in AudioPlayerInfoCallback,
		// where it follows them.
		activity.refreshTrackView();
		activity.itemTitle = item.title;
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoExtra = "";
		activity.itemSubtitle = item.subtitle;
		activity.updateTrackFields();
		activity.showTrack = true;
		activity.showDialog(2);
	}	
}
