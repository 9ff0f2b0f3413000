/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and the Shoutcast field blanked. The progress dialog is removed first, and
 * showingTrackInfo is set before DIALOG_TRACK_INFO is shown.
 */
package com.rennonor.lagudjremix.lengkap;

/* Updates the GUI with the passed AudioItem. */
final class AudioPlayerUpdateRunnable implements Runnable {
	private final AudioItem item;
	private final Audio620622 activity;
	
	AudioPlayerUpdateRunnable(Audio620622 activity, AudioItem item) {
		this.item = item;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio620622.DIALOG_TRACK_INFO_PROGRESS);
		activity.clearTrackInfo();
		activity.refreshTrackView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackFields();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio620622.DIALOG_TRACK_INFO);
	}	
}
