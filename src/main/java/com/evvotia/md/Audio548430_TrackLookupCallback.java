/*
 * Routes one lookup's outcome to Audio548430. A result goes to showTrackInfo with the item
 * captured at creation, and an error can record the failing URL in lastBadUrl.
 */
package com.evvotia.md;

final class Audio548430_TrackLookupCallback
  implements MetadataTask.Callback
{
  final Audio548430 activity;
  final AudioItem item;

  Audio548430_TrackLookupCallback(Audio548430 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LookupResult result)
  {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes -3 and -1 store the URL; all other errors are ignored.
    if (errorCode != -3 && errorCode != -1)
    {
      return;
    }
    activity.lastBadUrl = url;
  }
}
