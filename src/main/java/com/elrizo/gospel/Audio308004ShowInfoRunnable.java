/*
 * Runnable that opens dialog 2 for one item using only the item's own title and description. It
 * blanks the artist, album, year and shoutcast fields and resets the scroll position.
 */
package com.elrizo.gospel;

final class Audio308004ShowInfoRunnable implements Runnable
{
	private final Audio308004 activity;
	private final AudioItem item;
	
	Audio308004ShowInfoRunnable(Audio308004 anAudio308004, AudioItem anAudioItem)
	{
		super();
		activity = anAudio308004;
		item = anAudioItem;
	}

      @Override
      public final void run()
      {
        activity.removeDialog(3);
        activity.stopRefreshSpin();
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Every trackInfo field is set before refreshList and showDialog run.
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
      }
}
