/*
 * Forwards a lookup result to the owner's showTrackInfo for the stored item. On errors it only
 * records the feed URL, and only when the response code is -3 or -1.
 */
package com.evvotia.md;

final class TrackLookupListener implements MetadataTask.Callback
{

	final Audio548431 owner;
	final AudioItem item;
	
	TrackLookupListener( Audio548431 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError( String feedUrl, int responseCode )
	{
        if ( responseCode == -3 || responseCode == -1 )
        {
            owner.lastBadUrl = feedUrl;
        }
	}
	
	@Override
	public final void onResult( LookupResult result )
	{
		owner.showTrackInfo( item, result );
	}
	
}
