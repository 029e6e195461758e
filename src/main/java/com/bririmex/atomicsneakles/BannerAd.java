/*
 * Manages one banner AdView held in static fields. Init creates it, starts a load and keeps it
 * invisible. Show makes it visible and places it at the top or bottom of ActivityPlay.layout.
 * Hide, Pause, Resume and Destroy act on it only when it exists. Ad events pass through
 * DGBannerAdListener to ActivityPlay.PostNEventADBanner as integer codes. Most methods swallow any
 * Throwable, so the caller gets no sign of a failure.
 */
package com.bririmex.atomicsneakles;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class BannerAd  {
	final DGBannerAdListener m_Listener;
	/**
	 * Non-null only after Show has added the banner to the layout. Show and onAdLoaded both use it
	 * as the current placement.
	 */
	static RelativeLayout.LayoutParams m_Layout;
	/**
	 * Last b_bottom given to Show; any nonzero value means bottom-aligned.
	 */
	static int m_Bottom = 0;
	static AdView m_BannerAd = null;
	
	BannerAd()
	{
		m_Listener = new DGBannerAdListener();
	}

	public void Init(ActivityPlay main_activity){
		if (m_BannerAd == null) {
			m_BannerAd = new AdView(main_activity);
			m_BannerAd.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
			m_BannerAd.setAdSize(AdSize.SMART_BANNER);
			AdRequest adRequest = new AdRequest.Builder().build();
			m_BannerAd.loadAd(adRequest);
			m_BannerAd.setVisibility(AdView.INVISIBLE);
			m_BannerAd.setAdListener(m_Listener);
		}
	}
	
	
	public void Show(int b_bottom){
		try
		{

			if (m_BannerAd != null)
			{
				m_BannerAd.setVisibility(AdView.VISIBLE);

				// Placement is rebuilt only on the first show or when the side changes. For
				// example, Show(1) then Show(1) only sets visibility, while a following Show(0)
				// removes the view and re-adds it aligned to the top. Removing it first keeps the
				// view from being added to the layout twice.
				if (m_Layout == null || m_Bottom != b_bottom) {
					if (m_Layout != null) {
						ActivityPlay.layout.removeView(m_BannerAd);
					}
					m_Layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					if (b_bottom != 0)
						m_Layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					else
						m_Layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

					ActivityPlay.layout.addView(m_BannerAd, m_Layout);

				}
				m_Bottom = b_bottom;
			}
		}
		catch(Throwable e)
		{

		}
	}
	
	public void Pause(){
		
		try
		{
			if(m_BannerAd!=null)m_BannerAd.pause();
		}
		catch(Throwable e)
		{

		}
	}
	
	public void Resume(){
		
		try
		{
			if(m_BannerAd!=null)m_BannerAd.resume();
		}
		catch(Throwable e)
		{

		}
	}
	
	public void Hide(){
		try
		{
			if(m_BannerAd!=null)
			{
				m_BannerAd.setVisibility(AdView.INVISIBLE);
			}
		}
		catch(Throwable e)
		{

		}
	}
	
	public void Destroy(){
		try
		{
			if(m_BannerAd!=null)m_BannerAd.destroy();
		}
		catch(Throwable e)
		{

		}
	}
	
	
	public class DGBannerAdListener extends AdListener
	{
		@Override
		public void onAdLoaded() {
			try
			{

				if (m_BannerAd != null)
				{
					// Reapplies the stored placement once a load completes, if Show has already
					// placed the view.
					if(m_Layout != null)ActivityPlay.layout.updateViewLayout(m_BannerAd,m_Layout);
				}

				ActivityPlay.PostNEventADBanner(1);
			}
			catch(Throwable e)
			{

			}
		}
		
		@Override
		public void onAdFailedToLoad( int error )
		{
			ActivityPlay.PostNEventADBanner(5);
		}
		
		@Override
		public void onAdOpened()
		{
			ActivityPlay.PostNEventADBanner(2);
		}
		
		@Override
		public void onAdClosed()
		{
			ActivityPlay.PostNEventADBanner(3);
		}
		
		@Override
		public void onAdLeftApplication()
		{
			ActivityPlay.PostNEventADBanner(4);
		}
	}
}
