/*
 * Relays the metadata task's outcome for one track to the owner: a result goes to showTrackInfo
 * together with the track given at construction, and errors at most record a url.
 */
package com.elrizo.gospel;

final class TrackLoadListener implements MetadataTask.PlaylistSaveListener {
    final Audio307953 owner;
    final AudioItem track;

    TrackLoadListener(Audio307953 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadata(DownloadResult trackInfo) {
        this.owner.showTrackInfo(this.track, trackInfo);
    }

    @Override
    public final void onMetadataError(String url, int resultCode) {
        // Only result codes -3 and -1 store the url as lastErrorHtml; every other code is
        // ignored.
        switch (resultCode) {
            case MetadataTask.ERROR_HTTP_STATUS:
            case MetadataTask.ERROR_NOT_STATISTICS:
                this.owner.lastErrorHtml = url;
                return;
            default:
                return;
        }
    }
}
