/*
 * Base for interstitial ad helpers that ties a caller's action to the ad's lifecycle. show stores
 * the action, and the AdActionTiming value from getState decides whether the action runs before
 * the ad, right after it is shown, on dismissal or on leaving. runPendingAction clears the action
 * after running it, so each action runs at most once even when several of these points are
 * reached. A shared static receiver is registered at most once through registerReceiver and
 * listens for playback state changes. While awaitingItem is set, it stores the item that arrives
 * with the next Paused state in currentItem.
 */
package com.elrizo.gospel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
	static boolean stateChanged;
	static boolean awaitingItem;
	static AudioItem currentItem;
	static Context appContext;
	boolean enabled = true;

	private Runnable pendingAction;
	private static AudioServiceReceiver audioReceiver;

	static void registerReceiver(Context context) {
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.elrizo.gospel.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, intentFilter);
		}
	}

	static void unregisterReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent != null && "com.elrizo.gospel.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateName = intent.getStringExtra("com.elrizo.gospel.extra.STATE");
				// valueOf needs the STATE extra to name a PlaybackState constant exactly; states
				// other than Paused are ignored.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Paused:
						if (awaitingItem) {
							currentItem = intent.getParcelableExtra("com.elrizo.gospel.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
				}
			}
		}
	};

	protected abstract void loadAd();
	protected abstract boolean isReady();
	protected abstract boolean canShow(Activity activity);
	protected abstract boolean tryShow(Activity activity);
	protected abstract int getState();

	public final boolean show(Activity activity, Runnable onStateChanged) {
		pendingAction = onStateChanged;
		int state = getState();

		if (state == AdActionTiming.IMMEDIATE) {
			runPendingAction();
			AdController.refresh();
		}

		boolean ret = tryShow(activity);

		// getState is read again instead of reusing state, so a timing that changed during tryShow
		// is followed. An action already run as IMMEDIATE is not repeated, because
		// runPendingAction cleared it.
		if (!ret || getState() == AdActionTiming.AFTER_SHOW) {
			//Run the action now if showing failed or it is due right after showing
			runPendingAction();
			AdController.refresh();
		}

		return ret;
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected final void onAdDismissed() {
		if (getState() == AdActionTiming.ON_DISMISS || getState() == AdActionTiming.ON_DISMISS_OR_LEAVE)
			runPendingAction();
		AdController.refresh();
	}

	protected final void onAdLeft() {
		if (getState() == AdActionTiming.ON_DISMISS_OR_LEAVE)
			runPendingAction();
		AdController.refresh();
	}

	protected void onAdClosed() {}
}
