/*
 * Routes a stream info lookup's outcome for one item to the owner: a result shows that item's
 * track info, while only some errors record their text.
 */
package com.rennonor.lagudjremix.lengkap;

final class Audio620622ItemCallback implements LiveStreamInfoTask.ItemCallback
{
	
	final Audio620622 owner;
	final AudioItem item;
	
	Audio620622ItemCallback(Audio620622 audio, AudioItem item)
	{
		owner=audio;
		this.item=item;
	}
	
	@Override
	public final void onResult(ShoutcastMetadata value)
	{
		owner.showTrackInfo(item, value);
	}
	
	@Override
	public final void onError(String html, int error)
	{
		// Remember the text for error statuses -3 and -1
		if (error == -3 || error == -1)
		{
			owner.lastBadHtml = html;
		}
	}
	
}
