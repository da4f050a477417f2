/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast left empty and the scroll reset to the top, then shows dialog 2 in place of dialog 3.
 */
package com.elrizo.gospel;

final class Audio307956ShowInfoRunnable
    implements Runnable
{
    final Audio307956 audio;
    final AudioItem item;

    Audio307956ShowInfoRunnable(Audio307956 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
