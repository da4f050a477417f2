/*
 * Forwards fetched metadata for a station to the outer screen's showTrackInfo, and on some errors
 * records the failing url in the outer screen's lastBadHtml.
 */
package com.elrizo.gospel;

final class Audio307955MetadataListener implements MetadataTask.PlaylistSaveListener {
    Audio307955MetadataListener(Audio307955 audio307955, AudioItem station){
        outer = audio307955;
        this.station = station;

    }
    final  Audio307955 outer;
    final AudioItem station;
    @Override
    public void onMetadata(DownloadResult result) {
        outer.showTrackInfo(station, result);
    }
    @Override
    public void onMetadataError(String url, int status) {
        // Only statuses -3 and -1 keep the url; other statuses are ignored.
        switch (status) {
            case MetadataTask.ERROR_HTTP_STATUS:
                // fall-through
            case MetadataTask.ERROR_NOT_STATISTICS: {
                // Each matching error overwrites the previous value, so the field keeps the url
                // from the latest such error.
                outer.lastBadHtml = url;
                break;
            }
        }
    }
}
