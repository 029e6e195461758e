/*
 * Loads and shows one interstitial ad, tells the native engine whether one is ready, and reports
 * events to ActivityPlay.PostNEventADInterstitial as integer codes. m_loading keeps loads from
 * overlapping: it is set when a load starts and cleared only by a failed load or a closed ad.
 * Closing an ad also starts the next load.
 */
package com.bririmex.atomicsneakles;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterAd {

	/**
	 * While this is true, RequestADInterstitial does nothing, and that includes the time after a
	 * successful load until the ad is closed.
	 */
	private boolean m_loading = false;

	private InterstitialAd m_InterAD = null;
	final DGInterAdListener m_Listener;
	
	public InterAd()
	{
		m_Listener = new DGInterAdListener();
	}


	public void Init(ActivityPlay main_activity){
		if (m_InterAD == null) {
			m_InterAD = new InterstitialAd(main_activity);
			m_InterAD.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
			m_InterAD.setAdListener(m_Listener);
		}

		RequestADInterstitial();
	}
	
	public void RequestADInterstitial()
	{
		if(m_InterAD != null) {
			if(!m_loading)
			{
				AdRequest adRequest = new AdRequest.Builder().build();
				m_InterAD.loadAd(adRequest);
				m_loading = true;
				NSetEngineCoreFlagADInterstitialLoaded(false);
			}
		}
	}
	
	public void Show(){
		if(m_InterAD != null)
		{
			if(m_InterAD.isLoaded())
			{
				m_InterAD.show();
			}
			else
			{
				// With no ad ready, Show starts a load instead of showing, so a later call can
				// succeed.
				RequestADInterstitial();
			}
		}
		
	}

	public native void NSetEngineCoreFlagADInterstitialLoaded(boolean flag);


	public class DGInterAdListener extends AdListener
	{
		@Override
		public void onAdLoaded() {
			NSetEngineCoreFlagADInterstitialLoaded(true);
			ActivityPlay.PostNEventADInterstitial(1);
		}
		
		@Override
		public void onAdFailedToLoad( int error )
		{
			ActivityPlay.PostNEventADInterstitial(5);
			m_loading = false;
		}
		
		@Override
		public void onAdOpened()
		{
			ActivityPlay.PostNEventADInterstitial(2);
		}
		
		@Override
		public void onAdClosed()
		{
			ActivityPlay.PostNEventADInterstitial(3);
			m_loading = false;
			RequestADInterstitial();
		}
		
		@Override
		public void onAdLeftApplication()
		{
			ActivityPlay.PostNEventADInterstitial(4);
		}
	}
}
