/*
 * Runs when track info arrives: it closes dialog 3, clears the pending request and copies the
 * item's title and description into the activity. It also copies the info's artist, album and
 * year, then shows dialog 2.
 */
package com.mivorio.dev391844.app835828;

/**
 * Fills the track info fields of the activity from the received info and shows the
 * track info dialog.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback
{
    final Audio377203 owner;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Audio377203 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		// A null info still opens the dialog, with the artist, album and year left empty.
		if (null != info)
		{
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
