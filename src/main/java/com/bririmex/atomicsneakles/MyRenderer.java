/*
 * Implements the GLSurfaceView renderer over a native engine and hands the engine's UI-side
 * requests to ActivityPlay.mHandler as Messages. These cover dialogs, URLs, ads, video, music and
 * in-app purchases. On the render thread, onSurfaceCreated initializes GL, and only the first time
 * the game as well. onSurfaceChanged records the size and updates the viewport, and onDrawFrame
 * runs one engine step unless rendering is paused. Arguments travel in each message's Bundle under
 * fixed string keys.
 */
package com.bririmex.atomicsneakles;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

////////////////////////////////////////////////////////////////
// MyRenderer
///////////////////////////

class MyRenderer implements GLSurfaceView.Renderer {

	/**
	 * Separates the first surface creation, which initializes the game, from later ones, which
	 * only reload textures.
	 */
	private boolean bSurfaceCreatedOnce;

	Activity mActivity;
	/**
	 * Loads the native library when the class is initialized, before any native method here can
	 * run.
	 */
	static
	{
		System.loadLibrary("SN");
	}
	/**
	 * Static, so PauseRender and ResumeRender work without a renderer reference. Only onDrawFrame
	 * reads it.
	 */
	private static boolean m_PauseRender = false;
	/**
	 * Defaults that stay in place until the first onSurfaceChanged stores the real surface size.
	 */
	public static int m_Width = 320;
	public static int m_Height = 240;


	MyRenderer( Activity _activity )
	{
		mActivity = _activity;
		bSurfaceCreatedOnce = false;

	}

	public static void PauseRender()
	{
		m_PauseRender = true;
	}

	public static void ResumeRender()
	{
		m_PauseRender = false;
	}



	//msg to be processed on the mainthread
	
	
	public void mr_MinimizeApp()
	{
		// obtainMessage takes a pooled Message already targeted at the handler. sendMessage queues
		// it, so this method returns at once and the action runs later on the handler's thread.
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_MINIMIZEAPP;
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_OpenURL( String URLToOpen )
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_OPENURL;
		Bundle data = msg.getData();
		data.putString("URLToOpen", URLToOpen);
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_StartURL( String URLToStart, float timeout )
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_STARTURL;
		Bundle data = msg.getData();
		data.putString("URLToStart", URLToStart);
		data.putFloat("timeout", timeout);
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void ShowDialog(String Title, String Message)
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_SHOWSIMPLEDIALOG;

		Bundle data = msg.getData();
		data.putString("title", Title);
		data.putString("message", Message);
		
		
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_ShowADBanner(int b_bottom){
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_SHOWADBANNER;
		Bundle data = msg.getData();
		// b_bottom is passed unchanged under the key bBottom. BannerAd.Show treats any nonzero
		// value as bottom alignment.
		data.putInt("bBottom", b_bottom);
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_HideADBanner(){
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_HIDEADBANNER;
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_RequestADInterstitial(){
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_REQUESTADINTERSTITIAL;
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_ShowADInterstitial(){
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_SHOWADINTERSTITIAL;
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_RequestADRewarded(){
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_REQUESTADREWARDED;
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_ShowADRewarded(){
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_SHOWADREWARDED;
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_PlayVideo( String video )
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_STARTVIDEO;
		Bundle data = msg.getData();
		data.putString("video", video);
		
		
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_StopVideo()
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_STOPVIDEO;
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_PlayMusic( String music )
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_PLAYMUSIC;
		Bundle data = msg.getData();
		data.putString("music", music);
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_SetMusicVolume(float vol)
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_SETMUSICVOLUME;
		Bundle data = msg.getData();
		data.putFloat("vol", vol);
		ActivityPlay.mHandler.sendMessage(msg);
		
	}
	
	public void mr_StopMusic()
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_STOPMUSIC;
		ActivityPlay.mHandler.sendMessage(msg);
		
	}
	
	public void mr_PauseMusic()
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_PAUSEMUSIC;
		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void mr_StartMusic()
	{
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_STARTMUSIC;
		ActivityPlay.mHandler.sendMessage(msg);
		
	}

	public void InAppProductData( final String inApp_ID ){
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_INAPPPRODUCTDATA;

		//prepare data to be sent
		Bundle data = msg.getData();
		data.putString("inApp_ID", inApp_ID);

		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public void InAppPayment( final String inApp_ID ){		
		Message msg = ActivityPlay.mHandler.obtainMessage();
		msg.what = ActivityPlay.MSG_INAPPPAYMENT;

		//prepare data to be sent
		Bundle data = msg.getData();
		data.putString("inApp_ID", inApp_ID);

		ActivityPlay.mHandler.sendMessage(msg);
	}
	
	public String getUserName () {
		// Returns the same fixed string on every call.
		return "UserName";
	}

	
	native public void AndroidInit( int width, int height, char vendor,char mdpi,
			String cacheDir );
	
	public void onSurfaceCreated( GL10 gl, EGLConfig config ) {

		// Runs on every surface creation, since each new surface comes with a fresh GL context.
		NEngineGLInitialize();

			if ( !bSurfaceCreatedOnce )
			{
				bSurfaceCreatedOnce = true;
				NEngineGameInitialize();

				// Posted only once, right after the first game initialization.
				Message msg = ActivityPlay.mHandler.obtainMessage();
				msg.what = ActivityPlay.MSG_INITDIALOG_END;
				ActivityPlay.mHandler.sendMessage(msg);

			}
			else
			{
				// A recreated GL context loses earlier textures, so later creations reload them
				// instead of rerunning game initialization.
				NEngineReLoadAllTextures();
			}

	}

	native public void NEngineGLInitialize();

	native public void NEngineGameInitialize();

	native public void NEngineReLoadAllTextures();

	native public void NEngineUpdateViewPortConstants();

	native public int NEngineLoop();

	public void onSurfaceChanged( GL10 gl, int w, int h )
	{
		m_Width = w;
		m_Height = h;

		// Covers the whole surface; for example, a 1080x1920 surface gives glViewport(0, 0, 1080,
		// 1920) before the engine updates its constants.
		gl.glViewport( 0, 0, w, h );
		
		NEngineUpdateViewPortConstants();

		// In WHEN_DIRTY mode, frames are drawn only on request, so onDrawFrame has to ask for each
		// next frame itself.
		ActivityPlay.mGLView.setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
	}

	public void onDrawFrame( GL10 gl )
	{
		// Requesting the next render before the step keeps frames coming in a loop. While paused,
		// frames still arrive but NEngineLoop is skipped, and its int result is never used.
		ActivityPlay.mGLView.requestRender();

		if ( !m_PauseRender ) NEngineLoop();
	}

	
}
