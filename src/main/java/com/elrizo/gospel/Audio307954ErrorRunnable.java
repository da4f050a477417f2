/*
 * Closes the outer screen's progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.elrizo.gospel;

import android.widget.Toast;

final class Audio307954ErrorRunnable implements Runnable {
    Audio307954ErrorRunnable(Audio307954 audio307954){
        outer = audio307954;

    }
    final  Audio307954 outer;
    @Override
    public void run(){
        // 3 is the progress dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
