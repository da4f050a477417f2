/*
 * Fills the outer screen's track-info fields from the station and an optional TrackInfo result,
 * then opens dialog 2. It first closes the progress dialog and stops refreshing, and it resets the
 * scroll position just before the dialog is shown.
 */
package com.elrizo.gospel;

final class Audio307954TrackInfoListener implements TrackInfoListener {
    Audio307954TrackInfoListener(Audio307954 audio307954, AudioItem station){
        outer = audio307954;
        this.station = station;

    }
    final  Audio307954 outer;
    final AudioItem station;
    @Override
    public void onTrackInfo(TrackInfo result) {
        // 3 is the progress dialog, 2 the track info dialog
        outer.removeDialog(3);
        outer.stopRefreshing();
        outer.trackInfoTitle = station.title;
        // A null result is accepted; artist, album and year then become empty strings rather than
        // null.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = station.description;
        outer.refreshTrackList();
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
