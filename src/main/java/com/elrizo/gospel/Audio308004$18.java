package com.elrizo.gospel;

final class Audio308004$18 implements Runnable
{
	private final Audio308004 activity;
	private final AudioItem item;
	
	Audio308004$18(Audio308004 anAudio308004, AudioItem anAudioItem)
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
        activity.resetTrackState();
        activity.infoItemTitle = item.title;
        activity.infoTitle = "";
        activity.infoSubtitle = "";
        activity.infoDetails = "";
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        activity.refreshList();
        activity.infoReady = true;
        activity.showDialog(2);
      }
}
