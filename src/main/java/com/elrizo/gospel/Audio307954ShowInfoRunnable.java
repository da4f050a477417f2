package com.elrizo.gospel;

/**
 * Shows the track info dialog for a station without lookup data: only title and description are
 * filled.
 */
final class Audio307954ShowInfoRunnable implements Runnable {
    Audio307954ShowInfoRunnable(Audio307954 audio307954, AudioItem station){
        outer = audio307954;
        this.station = station;

    }
    final  Audio307954 outer;
    final AudioItem station;
    @Override
    public void run(){
        // 3 is the progress dialog, 2 the track info dialog
        outer.removeDialog(3);
        outer.stopRefreshing();
        // Reset before the fields change, the reverse of the listener's order.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = station.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = station.description;
        outer.refreshTrackList();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
