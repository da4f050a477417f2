/*
 * Shows track info for a track using only its own title and description. It removes dialog 3,
 * stops the refresh animation, clears artist, album, year and shoutcast to empty strings,
 * refreshes the playlist view, marks info as showing and opens dialog 2.
 */
package com.elrizo.gospel;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio307953 owner;
    final AudioItem track;

    ShowTrackInfoRunnable(Audio307953 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        // The scroll offset is reset before the fields are filled and before showingTrackInfo is set.
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.refreshPlaylistView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
