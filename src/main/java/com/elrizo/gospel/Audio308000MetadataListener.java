/*
 * Callback tied to one Audio308000 activity and one AudioItem that hands fetched metadata to the
 * activity's showTrackInfo for that item. On error it may record the failing url in the activity's
 * lastInfoHtml field, depending on the error code.
 */
package com.elrizo.gospel;

final class Audio308000MetadataListener implements MetadataTask.PlaylistSaveListener
{
	private final Audio308000 activity;
	private final AudioItem item;
	
	Audio308000MetadataListener(Audio308000 anAudio308000, AudioItem anAudioItem)
	{
		super();
		activity = anAudio308000;
		item = anAudioItem;
	}

      @Override
      public final void onMetadata(DownloadResult metadata)
      {
    	  activity.showTrackInfo(item, metadata);
      }

      @Override
      public final void onMetadataError(String url, int code)
      {
        // Only codes -3 and -1 keep the url in lastInfoHtml. Every other code is dropped
        // with no effect.
        switch (code)
        {
          case MetadataTask.ERROR_HTTP_STATUS:
          case MetadataTask.ERROR_NOT_STATISTICS:
            activity.lastInfoHtml = url;
            break;
          default:
            break;
        }
      }
}
