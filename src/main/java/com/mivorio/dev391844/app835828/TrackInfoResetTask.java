/*
 * Closes dialog 3, clears the pending request and opens dialog 2 with only the item's title and
 * description, leaving the other fields empty.
 */
package com.mivorio.dev391844.app835828;

final class TrackInfoResetTask implements Runnable
{
	final Audio377203 owner;
    final AudioItem item;
    
    TrackInfoResetTask(Audio377203 owner, AudioItem item)
    {
    	this.owner = owner;
    	this.item = item;
    }
    
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		// Unlike TrackInfoCallbackImpl, this prepares the dialog before the fields are set.
		owner.prepareTrackInfoDialog();
		
		final AudioItem item = this.item;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
