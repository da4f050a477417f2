/*
 * Callback tied to one Audio308004 activity and one AudioItem that hands fetched metadata to the
 * activity's showTrackInfo for that item. On error it may record the failing url in the activity's
 * lastBadHtml field, depending on the error code.
 */
package com.elrizo.gospel;

final class Audio308004MetadataListener implements MetadataTask.PlaylistSaveListener
{
	private final Audio308004 activity;
	private final AudioItem item;
	
	Audio308004MetadataListener(Audio308004 anAudio308004, AudioItem anAudioItem)
	{
		super();
		activity = anAudio308004;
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
        // Only codes -3 and -1 keep the url in lastBadHtml. Every other code is dropped
        // with no effect.
        switch (code)
        {
          case MetadataTask.ERROR_HTTP_STATUS:
          case MetadataTask.ERROR_NOT_STATISTICS:
            activity.lastBadHtml = url;
            break;
          default:
            break;
        }
      }
}
