package com.elrizo.gospel;

final class Audio308004$17 implements TrackInfoListener
{
	private final Audio308004 activity;
	private final AudioItem item;
	
	Audio308004$17(Audio308004 anAudio308004, AudioItem anAudioItem)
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
        activity.infoItemTitle = item.title;
        // A null trackInfo still opens the dialog, with title, subtitle and details set to empty
        // strings.
        if (trackInfo != null)
        {
          activity.infoTitle = trackInfo.title;
          activity.infoSubtitle = trackInfo.subtitle;
          activity.infoDetails = trackInfo.details;
        }
        else
        {
          activity.infoTitle = "";
          activity.infoSubtitle = "";
          activity.infoDetails = "";
        }
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        activity.refreshList();
        // Set only after every info field is filled and the list is refreshed.
        activity.infoReady = true;
        activity.resetTrackState();
        activity.showDialog(2);
      }
}
