/*
 * Forwards a LiveStreamInfoTask result to the activity. Metadata goes to showTrackInfo together
 * with the stored item. On error, only statuses -3 and -1 keep the error text in lastBadHtml; any
 * other status is ignored.
 */
package com.rennonor.lagudjremix.lengkap;

/* Receives info about the AudioItem that is playing now. */
final class AudioPlayerItemCallback
implements com.rennonor.lagudjremix.lengkap.LiveStreamInfoTask.ItemCallback {
	private final AudioItem item;
	private final Audio620622 activity;
	
	AudioPlayerItemCallback(Audio620622 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastMetadata data) {
		activity.showTrackInfo(item, data);
	}

	@Override
	public final void onError(String error, int status) {
		if (status == -3 || status == -1) {
			activity.lastBadHtml = error;
		}
	}
}
