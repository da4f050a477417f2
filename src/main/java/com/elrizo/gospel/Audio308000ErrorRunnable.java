/*
 * Runnable that reports a failed track-info fetch with a long toast on the given Audio308000
 * activity, after clearing its dialog.
 */
package com.elrizo.gospel;

import android.widget.Toast;

final class Audio308000ErrorRunnable implements Runnable
{
	private final Audio308000 activity;
	
	Audio308000ErrorRunnable(Audio308000 anAudio308000)
	{
		super();
		activity = anAudio308000;
	}

      @Override
      public final void run()
      {
        activity.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}
