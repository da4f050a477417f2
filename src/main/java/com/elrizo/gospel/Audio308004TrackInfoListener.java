/*
 * Receives the result of a track-info lookup for one AudioItem and shows it in dialog 2 of the
 * Audio308004 activity. It clears dialog 3 and stops the refresh spin, fills the activity's
 * trackInfo fields from the item and the lookup, and refreshes the list before the dialog opens.
 */
package com.elrizo.gospel;

final class Audio308004TrackInfoListener implements TrackInfoListener
{
	private final Audio308004 activity;
	private final AudioItem item;
	
	Audio308004TrackInfoListener(Audio308004 anAudio308004, AudioItem anAudioItem)
	{
		super();
		activity = anAudio308004;
		item = anAudioItem;
	}

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
        activity.removeDialog(3);
        activity.stopRefreshSpin();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null)
        {
          activity.trackInfoArtist = trackInfo.artist;
          activity.trackInfoAlbum = trackInfo.album;
          activity.trackInfoYear = trackInfo.year;
        }
        else
        {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        // Shoutcast text is not taken from trackInfo in this method; it is blanked in both cases.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshList();
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
      }
}
