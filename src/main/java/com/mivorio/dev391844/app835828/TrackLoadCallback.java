package com.mivorio.dev391844.app835828;

/**
 * Passes a loaded track result to the activity. On failure, only codes -3 and -1 replace
 * lastBadHtml, with the stream's uri; other codes leave it unchanged.
 */
final class TrackLoadCallback implements StreamMetadataTask.LoadCallback
{
	final Audio377203 owner;
    final AudioItem item;
    
    TrackLoadCallback(Audio377203 owner, AudioItem item)
    {
    	this.owner = owner;
    	this.item = item;
    }
    @Override
    public final void onLoaded(DownloadResult result)
    {
    	owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String uri, int code)
    {
    	// Keep the stream for these error codes (not a stats page, a failed read), so it is not
    	// queried again.
    	if (code == -3
			|| code == -1
    			)
    	{
    		owner.lastBadHtml = uri;
    	}
    }
}
