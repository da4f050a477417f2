/*
 * Passes metadata task results to the activity along with the item captured at construction: a
 * result goes to showTrackInfo, while an error records its url in lastBadHtml only for
 * ERROR_HTTP_STATUS and ERROR_NOT_STATISTICS.
 */
package com.elrizo.gospel;

final class Audio307956MetadataListener implements MetadataTask.PlaylistSaveListener
{
    final Audio307956 audio;
    final AudioItem item;

    Audio307956MetadataListener(Audio307956 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(DownloadResult result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onMetadataError(String url, int code)
    {
        // Codes -3 and -1 keep the url on the activity; other codes are ignored.
        switch (code)
        {
        case MetadataTask.ERROR_HTTP_STATUS:
        case MetadataTask.ERROR_NOT_STATISTICS:
            audio.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
