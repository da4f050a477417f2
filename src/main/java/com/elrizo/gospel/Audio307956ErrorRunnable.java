/*
 * When run, removes dialog 3 on the activity and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.elrizo.gospel;

import android.widget.Toast;

final class Audio307956ErrorRunnable
    implements Runnable
{
    final Audio307956 audio;

    Audio307956ErrorRunnable(Audio307956 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
