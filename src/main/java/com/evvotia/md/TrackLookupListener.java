package com.evvotia.md;

import com.evvotia.md.TrackLookup.DownloadListener;

/**
 * Binds one AudioItem to a lookup. Only response codes -3 and -1 record the feed URL in
 * owner.lastBadUrl.
 */
final class TrackLookupListener implements DownloadListener
{

	final Audio548431 owner;
	final AudioItem item;
	
	TrackLookupListener( Audio548431 owner, AudioItem item )
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadPreview( String feedUrl, int responseCode )
	{
        if ( ( responseCode == -3 || responseCode == -1 ) )
        {
            owner.lastBadUrl = feedUrl;
        }
	}
	
	@Override
	public final void onDownload( TrackResult result )
	{
		owner.handleTrackResult( item, result );
	}
	
}
