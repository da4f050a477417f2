/*
 * Runnable that reports a failed track-info fetch with a long toast on the given Audio308004
 * activity, after clearing its dialog.
 */
package com.elrizo.gospel;

import android.widget.Toast;

final class Audio308004ErrorRunnable implements Runnable
{
	private final Audio308004 activity;
	
	Audio308004ErrorRunnable(Audio308004 anAudio308004)
	{
		super();
		activity = anAudio308004;
	}

      @Override
      public final void run()
      {
        activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}
