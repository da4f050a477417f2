/*
 * Receives fetched track info and fills the owner's track-info fields, then shows them the way
 * ShowTrackInfoRunnable does: dialog 3 removed, refresh animation stopped, playlist view
 * refreshed, flag set, scroll reset and dialog 2 opened. Title and description come from the track
 * itself; artist, album and year come from the result.
 */
package com.elrizo.gospel;

final class TrackInfoLoadedCallback implements TrackInfoListener {
    final Audio307953 owner;
    final AudioItem track;

    TrackInfoLoadedCallback(Audio307953 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        // A null result falls back to the same empty fields as ShowTrackInfoRunnable.
        if (trackInfo != null) {
            this.owner.trackInfoTitle = this.track.title;
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
            this.owner.trackInfoDescription = this.track.description;
        } else {
            this.owner.trackInfoTitle = this.track.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoDescription = this.track.description;
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.refreshPlaylistView();
        // The flag is set before the scroll offset is reset.
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
