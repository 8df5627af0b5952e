package com.mivorio.dev391844.app835828;

/**
 * Passes a loaded track result to the activity. On failure, only codes -3 and -1 replace
 * lastBadHtml; other codes leave it unchanged.
 */
final class TrackLoadCallback implements Downloader.LoadCallback
{
	final Audio377203 owner;
    final AudioItem item;
    
    TrackLoadCallback(Audio377203 owner, AudioItem item)
    {
    	this.owner = owner;
    	this.item = item;
    }
    @Override
    public final void onLoaded(AudioResult result)
    {
    	owner.showTrackInfo(item, result);
    }
    @Override
    public final void onFailed(String bad, int httpStatus)
    {
    	// Keep the failed response for these error codes.
    	if (httpStatus == -3
			|| httpStatus == -1
    			)
    	{
    		owner.lastBadHtml = bad;
    	}
    }
}
