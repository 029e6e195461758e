/*
 * Requests and shows a rewarded video obtained from MobileAds. Init stores the activity and starts
 * the first load, and m_loading blocks overlapping loads until one fails or the video closes. The
 * native flag tells the engine whether a video is ready. Listener callbacks post integer codes to
 * ActivityPlay.PostNEventADRewardedVideo, including 7 when a reward is granted and 6 when playback
 * starts.
 */
package com.bririmex.atomicsneakles;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardAd {

	private boolean m_loading = false;

	private ActivityPlay m_MainActivity;
	private RewardedVideoAd m_RewardAd = null;
	final DGRewardAdListener m_Listener;

	public RewardAd()
	{
		m_Listener = new DGRewardAdListener();
	}


	public void Init(ActivityPlay main_activity)
	{
		m_MainActivity = main_activity;
		if (m_RewardAd == null) {
			// The instance and its listener are set up only while m_RewardAd is null, so repeated
			// Init calls only store the activity and request a load.
			m_RewardAd = MobileAds.getRewardedVideoAdInstance(main_activity);
			m_RewardAd.setRewardedVideoAdListener(m_Listener);
		}

		RequestADRewarded();
	}

	public void RequestADRewarded()
	{
		if(m_RewardAd != null)
		{
			if(!m_loading)
			{
				AdRequest adRequest = new AdRequest.Builder().build();
				m_RewardAd.loadAd("YOUR_ADMOB_REWARDED_AD_UNIT_ID", adRequest);
				m_loading = true;
				// Clears the engine's ready flag until onRewardedVideoAdLoaded sets it again.
				NSetEngineCoreFlagADRewardedLoaded(false);
			}
		}
	}

	public void Show(){
		if(m_RewardAd != null)
		{
			// If no video is ready, a load is requested instead, and it only starts if none is
			// already in progress.
			if(m_RewardAd.isLoaded())
			{
				m_RewardAd.show();
			}
			else
			{
				RequestADRewarded();
			}
		}

	}

	public native void NSetEngineCoreFlagADRewardedLoaded(boolean flag);

	public void Start() {
	}

	public void Stop() {
	}

	/**
	 * Pause, Resume and Destroy need Init to have run first, because m_RewardAd and m_MainActivity
	 * are used here without a null check.
	 */
	public void Pause()
	{
		m_RewardAd.pause(m_MainActivity);
	}

	public void Resume()
	{
		m_RewardAd.resume(m_MainActivity);
	}

	public void Destroy()
	{
		m_RewardAd.destroy(m_MainActivity);
	}

	public class DGRewardAdListener implements RewardedVideoAdListener
	{
		@Override
		public void onRewarded(RewardItem item) {
			ActivityPlay.PostNEventADRewardedVideo(7);
		}

		@Override
		public void onRewardedVideoAdLoaded() {
			NSetEngineCoreFlagADRewardedLoaded(true);
			ActivityPlay.PostNEventADRewardedVideo(1);
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(int i) {
			ActivityPlay.PostNEventADRewardedVideo(5);
			m_loading = false;
		}

		@Override
		public void onRewardedVideoStarted() {
			ActivityPlay.PostNEventADRewardedVideo(6);
		}

		@Override
		public void onRewardedVideoAdOpened() {
			ActivityPlay.PostNEventADRewardedVideo(2);
		}

		@Override
		public void onRewardedVideoAdClosed() {
			ActivityPlay.PostNEventADRewardedVideo(3);
			// m_loading must be cleared before the request, or RequestADRewarded would skip
			// starting the next load.
			m_loading = false;
			RequestADRewarded();
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
			ActivityPlay.PostNEventADRewardedVideo(4);
		}
	}
}
