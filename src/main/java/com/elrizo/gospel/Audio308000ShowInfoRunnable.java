/*
 * Runnable that opens dialog 2 for one item using only the item's own title and description. It
 * blanks the artist, album, year and shoutcast fields and resets the scroll position.
 */
package com.elrizo.gospel;

final class Audio308000ShowInfoRunnable implements Runnable
{
	private final Audio308000 activity;
	private final AudioItem item;
	
	Audio308000ShowInfoRunnable(Audio308000 anAudio308000, AudioItem anAudioItem)
	{
		super();
		activity = anAudio308000;
		item = anAudioItem;
	}

      @Override
      public final void run()
      {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Every trackInfo field is set before refreshAdapter and showDialog run.
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
      }
}
