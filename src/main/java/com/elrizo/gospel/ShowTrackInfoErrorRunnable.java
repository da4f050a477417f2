/*
 * Used when track info cannot be fetched: it removes the owner's dialog 3 and shows a long toast
 * saying so.
 */
package com.elrizo.gospel;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio307953 owner;

    ShowTrackInfoErrorRunnable(Audio307953 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
