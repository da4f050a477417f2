/*
 * Receives track info for one item and shows it in dialog 2 after removing dialog 3, combining the
 * item's title and description with the returned artist, album and year.
 */
package com.elrizo.gospel;

final class Audio307956TrackInfoListener implements TrackInfoListener
{
    final Audio307956 audio;
    final AudioItem item;

    Audio307956TrackInfoListener(Audio307956 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoTitle = item.title;
        // A null result empties artist, album and year, so no earlier track's values stay in those
        // fields.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackList();
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
