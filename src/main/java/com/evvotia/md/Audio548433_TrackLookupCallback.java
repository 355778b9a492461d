/*
 * Receives the outcome of one item's metadata lookup. A result goes to the owner's showTrackInfo
 * together with the stored item. An error writes its URL into the owner's lastBadUrl only when the
 * code is -3 or -1.
 */
package com.evvotia.md;

/**
 * Passes lookup results for one item back to its owner.
 */
final class Audio548433_TrackLookupCallback implements MetadataTask.Callback
{
  final Audio548433 owner;

  final AudioItem item;

  Audio548433_TrackLookupCallback(final Audio548433 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(final LookupResult trackResult)
  {
    owner.showTrackInfo(this.item, trackResult);
  }

  /**
   * Any other code returns early, so the URL from an earlier error stays in lastBadUrl.
   */
  @Override
  public final void onError(final String url, final int error)
  {
    // Only errors -3 and -1 keep the URL
    switch (error)
    {
      case -3:
      case -1:
        break;
      default:
        return;
    }
    owner.lastBadUrl = url;
  }
}
