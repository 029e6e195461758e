// Stand-in for the ad service's rewarded video: a load completes on the main looper and show()
// opens and starts it, with no network; closing, rewarding and failing come from the user or the
// network (see README).
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private RewardedVideoAdListener listener;
	private boolean loaded;

	public void setRewardedVideoAdListener(RewardedVideoAdListener rewardedVideoAdListener) {
		listener = rewardedVideoAdListener;
	}

	/**
	 * Always loads on the main looper in this stub, unlike the real ad, which can call
	 * onRewardedVideoAdFailedToLoad.
	 */
	public void loadAd(String adUnitId, AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			loaded = true;
			if (listener != null) listener.onRewardedVideoAdLoaded();
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		if (listener == null) return;
		listener.onRewardedVideoAdOpened();
		listener.onRewardedVideoStarted();
	}

	public void pause(Context context) {
	}

	public void resume(Context context) {
	}

	public void destroy(Context context) {
	}
}
