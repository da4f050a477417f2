/*
 * Closes the outer screen's progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.elrizo.gospel;

import android.widget.Toast;

final class Audio307955ErrorRunnable implements Runnable {
    Audio307955ErrorRunnable(Audio307955 audio307955){
        outer = audio307955;

    }
    final  Audio307955 outer;
    @Override
    public void run(){
        // 3 is the progress dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
