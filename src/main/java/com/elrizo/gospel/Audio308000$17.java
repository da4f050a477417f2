package com.elrizo.gospel;

final class Audio308000$17 implements TrackInfoListener
{
	private final Audio308000 activity;
	private final AudioItem item;
	
	Audio308000$17(Audio308000 anAudio308000, AudioItem anAudioItem)
	{
		super();
		activity = anAudio308000;
		item = anAudioItem;
	}

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
        activity.removeDialog(3);
        activity.hideRefreshAction();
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
        activity.refreshAdapter();
        // Set only after every info field is filled and the adapter is refreshed.
        activity.infoReady = true;
        activity.resetTrackState();
        activity.showDialog(2);
      }
}
