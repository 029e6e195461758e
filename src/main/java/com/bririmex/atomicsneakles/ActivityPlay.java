/*
 * Hosts a native game engine in an Android activity and bridges it to the platform for touch,
 * keys, lifecycle, music, ads, URLs and fullscreen. onCreate fills the static references, builds
 * the GL view, music player and ad objects, sets the engine's data and save roots, and asks for
 * storage permission. Once permission is held, a background task unpacks a bundled zip into the
 * data folder, and only then is the GL view attached to the layout. Numbered messages posted to
 * the static handler are dispatched to static ap_ helpers. Results and lifecycle changes go back
 * to the engine through BackFromJava, and touch and key events go back through the other native
 * entry points.
 */
package com.bririmex.atomicsneakles;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.MobileAds;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Uses static fields for the context, view, player and ad objects, so the static ap_ helpers can
 * only reach a live activity after onCreate has stored them.
 */
public class ActivityPlay extends Activity implements SensorEventListener
{
	// *******************************************
	//             Native Functions
	// *******************************************
	public native void NEngineCoreInitialize();
	/**
	 * onCreate passes pathToDatas + "/data/" as the data root and the app's internal files
	 * directory, with a trailing separator, as the save root.
	 */
	public native void NEngineSetupRootRelativePath(String DataRoot, String SaveRoot);
	public native void NGameAndEngineQuit();
	public static native void AndroidLButtonDown(float x, float y, int id);
	public static native void AndroidLButtonUp(float x, float y, int id);
	public static native void AndroidMove(float orgx, float orgy, float x, float y, int id);
	/**
	 * Receives the integer read by ap_StartURL, or -404 when that request fails, and the fixed
	 * codes sent from onPause, onResume and onStop.
	 */
	public static native int BackFromJava(int ValTrigger);
	public static native void PostNEventADBanner(int status);
	public static native void PostNEventADInterstitial(int status);
	public static native void PostNEventADRewardedVideo(int status);
	public static native void PostNEventKeyDown(int code);
	public static native void PostNEventKeyUp(int code);
    public static native void NMuteAudio(boolean bMute);


    // *******************************************
	//             DEFINE
	// *******************************************
	public static final int MSG_SHOWSIMPLEDIALOG = 2;
	public static final int MSG_SHOWDIALOGFROMURL = 3;
	public static final int MSG_OPENURL = 4;
	public static final int MSG_STARTURL = 5;

	public static final int MSG_MINIMIZEAPP = 19;
	public static final int MSG_INAPPPRODUCTDATA = 20;
	public static final int MSG_INAPPPAYMENT = 21;
	public static final int MSG_INITDIALOG_END = 22;

	public static final int MSG_SHOWADBANNER = 101;
	public static final int MSG_HIDEADBANNER = 102;
	public static final int MSG_REQUESTADINTERSTITIAL = 110;
	public static final int MSG_SHOWADINTERSTITIAL = 111;
	public static final int MSG_REQUESTADREWARDED = 120;
	public static final int MSG_SHOWADREWARDED = 121;

	// Music
	public static final int MSG_PLAYMUSIC = 200;
	public static final int MSG_STOPMUSIC = 201;
	public static final int MSG_PAUSEMUSIC = 202;
	public static final int MSG_STARTMUSIC = 203;
	public static final int MSG_SETMUSICVOLUME = 204;

	// video
	public static final int MSG_STARTVIDEO = 300;
	public static final int MSG_STOPVIDEO = 301;

    /**
     * Request code passed to askForPermission and matched again in onRequestPermissionsResult.
     */
    static final int PERMISSION_STORAGE = 3;


	// *******************************************
    //             LIBRARY
    // *******************************************
    static
	{
		// Runs once when the class is initialized, so every native method above is bound before
		// onCreate calls any of them.
		System.loadLibrary("SN");
	}

	// *******************************************
	//             Static
	// *******************************************
	public static Context stContext;
	public static MyGLSurfaceView mGLView;
	public static ActivityPlay m_MainActivityRef= null;
    /**
     * UnpackTask.onPostExecute adds the GL view to this layout.
     */
    static RelativeLayout layout;
    static RelativeLayout.LayoutParams adsParams;

	// *******************************************
	//             Private
	// *******************************************
	private static final float TWO_INV_PI = (float)(2.0f / Math.PI);

	// *******************************************
	//             PUBLIC
	// *******************************************
	public String pathToDatas;

	// *******************************************
	//             STATIC
	// *******************************************
	private static ProgressBar m_ProgressBar = null;
	private static ImageView m_ProgressSplash = null;
	static MediaPlayer m_MusicPlayer = null;
	static DGMusicPlayerListener m_MusicPlayerListener = null;
	/**
	 * Set only when onPause pauses playing music, so that onResume restarts that music and nothing
	 * else.
	 */
	static boolean m_MusicPausedOnPause = false;
	static BannerAd m_BannerAd = null;
	static InterAd m_InterAd = null;
	static RewardAd m_RewardAd = null;

	/**
	 * Each case reads its arguments from the message's Bundle under fixed keys and calls one
	 * static helper; the keys written by the sender must match these strings exactly.
	 */
	public static final Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_SHOWSIMPLEDIALOG:
				{
					Bundle b = msg.getData();
					String title = b.getString("title");
					String message = b.getString("message");
					MessageDlg(title, message);
					break;
				}

				// Handled the same way as a simple dialog: both end in MessageDlg, which only logs
				// the message.
				case MSG_SHOWDIALOGFROMURL:
				{
					// UI handling
					Bundle b = msg.getData();
					String title = b.getString("title");
					String message = b.getString("message");
					MessageDlg(title, message);
					break;
				}

				case MSG_OPENURL:
				{
					Bundle bopenurl = msg.getData();
					String urlToOpen = bopenurl.getString("URLToOpen");
					ap_OpenURL(urlToOpen);
					break;
				}

				case MSG_STARTURL:
				{
					Bundle bcallurl = msg.getData();
					String urlToStart = bcallurl.getString("URLToStart");
					float fTimeOutInSec = bcallurl.getFloat("timeout");
					// The timeout arrives in seconds and is converted to milliseconds, so 2.5
					// becomes 2500 ms for both the connect and the read limit.
					ap_StartURL(urlToStart, fTimeOutInSec*1000.0f);
					break;
				}

				case MSG_MINIMIZEAPP:
				{
					ap_MinimizeApp();
					break;
				}

				case MSG_INITDIALOG_END:
				{
					ap_InitDialogEnd();
					break;
				}

				case MSG_SHOWADBANNER:
				{
					Bundle b = msg.getData();
					int bBottom = b.getInt("bBottom");
					ap_ShowADBanner(bBottom);
					break;
				}

				case MSG_HIDEADBANNER:
				{
					ap_HideADBanner();
					break;
				}

				case MSG_REQUESTADINTERSTITIAL:
				{
					ap_RequestADInterstitial();
					break;
				}

				case MSG_SHOWADINTERSTITIAL:
				{
					ap_ShowADInterstitial();
					break;
				}

				case MSG_REQUESTADREWARDED:
				{
					ap_RequestADRewarded();
					break;
				}

				case MSG_SHOWADREWARDED:
				{
					ap_ShowADRewarded();
					break;
				}

				// *******************************************
				//     M U S I C
				// *******************************************
				case MSG_PLAYMUSIC:
				{
					Bundle bmusic = msg.getData();
					String music_to_load = bmusic.getString("music");
					ap_PlayMusic(music_to_load);
					break;
				}

				case MSG_STOPMUSIC:
				{
					ap_StopMusic();
					break;
				}

				case MSG_PAUSEMUSIC:
				{
					ap_PauseMusic();
					break;
				}

				case MSG_STARTMUSIC:
				{
					ap_StartMusic();
					break;
				}

				case MSG_SETMUSICVOLUME:
				{
					Bundle bvolume = msg.getData();
					float fVolume = bvolume.getFloat("vol");
					ap_SetMusicVolume(fVolume);
					break;
				}
			}
		}
	};

	// *******************************************
	//             Interface
	// *******************************************
	class MyGLSurfaceView extends GLSurfaceView
	{
		/**
		 * Red channel size of the last config picked by better(); it keeps 8 until the chooser
		 * runs.
		 */
		public int valred = 8;

		// *******************************************
		//             Public Overrides
		// *******************************************
		public MyGLSurfaceView(Activity p_context)
		{
			super(p_context);

			myRenderer = new MyRenderer(p_context);

			// The chooser lists every config in two calls: the first gets only the count, and the
			// second fills an array of that size.
			setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser()
			{

				public EGLConfig chooseConfig(EGL10 mEgl, EGLDisplay mDisplay) {
					EGLConfig[] config = null;

					int[] num_conf = new int[1];
					mEgl.eglGetConfigs(mDisplay, null, 0, num_conf);
					int configurations = num_conf[0];

					config = new EGLConfig[configurations];
					mEgl.eglGetConfigs(mDisplay, config, configurations, num_conf);
					EGLConfig best = null;
					for (int i = 0; i < configurations; i++) {
						// Folds the configs pairwise; best starts as null, so the first config is
						// taken as it is.
						best = better(best, config[i], mEgl, mDisplay);
					}
					return best;

				}

				// Prefers the larger depth buffer, then the larger red size, and remembers the red size of the winner.
				private EGLConfig better(EGLConfig candidate, EGLConfig proposedconfig, EGL10 mEgl, EGLDisplay mDisplay) {
					if (candidate != null) {
						int[] value = new int[1];
						mEgl.eglGetConfigAttrib(mDisplay, candidate, EGL10.EGL_DEPTH_SIZE, value);
						int depthCandidate = value[0];
						mEgl.eglGetConfigAttrib(mDisplay, proposedconfig, EGL10.EGL_DEPTH_SIZE, value);
						int depthProposed = value[0];
						EGLConfig result;
						if (depthCandidate > depthProposed) {
							result = candidate;
						} else if (depthCandidate < depthProposed) {
							result = proposedconfig;
						} else {
							mEgl.eglGetConfigAttrib(mDisplay, candidate, EGL10.EGL_RED_SIZE, value);
							int redCandidate = value[0];
							mEgl.eglGetConfigAttrib(mDisplay, proposedconfig, EGL10.EGL_RED_SIZE, value);
							int redProposed = value[0];
							if (redCandidate > redProposed) {
								result = candidate;
							} else if (redCandidate < redProposed) {
								result = proposedconfig;
							} else {
								result = candidate;
							}
						}
						mEgl.eglGetConfigAttrib(mDisplay, result, EGL10.EGL_RED_SIZE, value);
						valred = value[0];
						proposedconfig = result;
					}
					// When candidate is null, the proposed config is returned unchanged and valred
					// is left alone.
					return proposedconfig;
				}
			});
			// A red size of 5 selects the RGB_565 surface format; any other value selects
			// RGBA_8888.
			switch (valred) {
				case 5:
					getHolder().setFormat(PixelFormat.RGB_565);
					break;
				default:
					getHolder().setFormat(PixelFormat.RGBA_8888);
			}

			setRenderer(myRenderer);
			// Frames are drawn only when a render is requested, not in a continuous loop.
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			setPreserveEGLContextOnPause(true);

		}

		/**
		 * These override GLSurfaceView's methods without calling super, so the activity's calls to
		 * them do not pause or resume the GL thread.
		 */
		public void onPause()
		{
		}

		public void onResume()
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			super.surfaceDestroyed(holder);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// getAction packs the pointer index into the high bits next to the action, so the
			// action is compared after masking.
			int nMotionState = event.getAction();
			int nCurrentID;
			switch (nMotionState & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
					try {
						// A first finger down calls MyRenderer.ResumeRender before the press is
						// forwarded to the engine.
						MyRenderer.ResumeRender();
						AndroidLButtonDown(event.getX(0), event.getY(0), event.getPointerId(0));
					} catch (Throwable ex) {
					}
					break;
				case MotionEvent.ACTION_MOVE:
					try {
						// Every active pointer is reported on each move event, keyed by its
						// pointer id rather than its index.
						for (int i = 0; i < event.getPointerCount(); i++) {
							nCurrentID = event.getPointerId(i);

							// A move without batched history has no earlier sample, so the current
							// position stands in for it.
							boolean bHistory = event.getHistorySize() > 0;
							// The current position goes in the first pair and the oldest batched
							// sample in the second pair.
							AndroidMove(event.getX(i),
									event.getY(i),
									bHistory ? event.getHistoricalX(i, 0) : event.getX(i),
									bHistory ? event.getHistoricalY(i, 0) : event.getY(i),
									nCurrentID);
						}
					} catch (Throwable ex) {
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					try {
						// Up and cancel report pointer 0, so a cancel reaches the engine as a
						// normal release.
						AndroidLButtonUp(event.getX(0), event.getY(0), event.getPointerId(0));
					} catch (Throwable ex) {
					}
					break;

				case MotionEvent.ACTION_POINTER_DOWN:

					// Gets the pointer index from the action bits: action 0x0105 masks to 0x0100
					// and shifts by 8 to give index 1, which is then used for getX, getY and
					// getPointerId.
					nCurrentID = (nMotionState & MotionEvent.ACTION_POINTER_ID_MASK)
							>> MotionEvent.ACTION_POINTER_ID_SHIFT;
					try {
						AndroidLButtonDown(
								event.getX(nCurrentID),
								event.getY(nCurrentID),
								event.getPointerId(nCurrentID));
					} catch (Throwable ex) {
					}
					break;

				case MotionEvent.ACTION_POINTER_UP:
					nCurrentID = (nMotionState & MotionEvent.ACTION_POINTER_ID_MASK)
							>> MotionEvent.ACTION_POINTER_ID_SHIFT;
					try {
						AndroidLButtonUp(
								event.getX(nCurrentID),
								event.getY(nCurrentID),
								event.getPointerId(nCurrentID));
					} catch (Throwable ex) {
					}
					break;

				default:
					break;

			}

			// Returns true for every action, so the view keeps receiving the rest of each gesture.
			return true;
		}
	}

	// *******************************************
	//             Override Interface
	// *******************************************
	private MyRenderer myRenderer = null;

	/**
	 * Hides the splash image and the spinner and sets both fields to null, so any later call does
	 * nothing.
	 */
	public static void ap_InitDialogEnd()
	{
		try
		{
			if (m_ProgressBar != null)
			{
				m_ProgressBar.setVisibility(View.GONE);
				m_ProgressBar = null;
			}
			if (m_ProgressSplash != null)
			{
				m_ProgressSplash.setVisibility(View.GONE);
				m_ProgressSplash.setImageBitmap(null); // free memory
				m_ProgressSplash = null;
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Opens the URL in a VIEW intent through stContext; a failure, such as no app being able to
	 * handle it, is swallowed.
	 */
	public static void ap_OpenURL(String p_szURLToOpen)
	{
		try
		{
			Uri uriUrl = Uri.parse(p_szURLToOpen);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			stContext.startActivity(launchBrowser);
		}
		catch (Throwable ex)
		{
		}
	}

   	/**
   	 * Runs the request on an AsyncTask worker and calls BackFromJava on that worker thread once
   	 * per call, whether the request succeeds or fails.
   	 */
   	public static void ap_StartURL(String szURL, final float time_out)
   	{
		new AsyncTask<String, Void, Void>()
		{
			@Override
			protected Void doInBackground(String... params)
			{
				String szURL = params[0];

				// Any failure, and an empty reply for which readLine returns null, leaves -404.
				int ValTrigger = -404;
				try
				{
					URL url = new URL(szURL);
					URLConnection urlc = url.openConnection();
					urlc.setConnectTimeout((int)time_out);
					urlc.setReadTimeout((int)time_out);

					// Only the first line is read; text that is not a plain integer throws
					// NumberFormatException, caught below after the reader is closed.
					try (BufferedReader ret = new BufferedReader(new InputStreamReader(urlc.getInputStream())))
					{
						String ret_str = ret.readLine();
						if (ret_str != null)
							ValTrigger = Integer.valueOf(ret_str);
					}
				}
				catch (IOException|ParseException ignored)
				{
					ValTrigger = -404;
				}
				catch (RuntimeException ignored)
				{
					ValTrigger = -404;
				}
				catch (Exception ignored)
				{
					ValTrigger = -404;
				}
				catch (Throwable ex)
				{
					ValTrigger = -404;
				}

				BackFromJava(ValTrigger);
				return null;
			}
		}.execute(szURL);
	}

	/**
	 * Each ad helper checks its object for null and swallows any Throwable, so a call made before
	 * onCreate, or after an ad error, does nothing.
	 */
	public static void ap_ShowADBanner(int bBottom)
	{
		try
		{
			if (m_BannerAd != null)
			{
				m_BannerAd.Show(bBottom);
			}
		}
		catch (Throwable ex)
		{

		}
	}

	public static void ap_HideADBanner()
	{
		try
		{
			if (m_BannerAd != null)
			{
				m_BannerAd.Hide();
			}
		}
		catch (Throwable ex)
		{

		}
	}

	public static void ap_RequestADInterstitial()
	{
		try
		{
			if (m_InterAd != null)
			{
				m_InterAd.RequestADInterstitial();
			}
		}
		catch (Throwable ex)
		{

		}
	}

	public static void ap_ShowADInterstitial()
	{
		try
		{
			if (m_InterAd != null)
			{
				m_InterAd.Show();
			}
		}
		catch (Throwable ex)
		{
		}
	}

	public static void ap_ShowADRewarded()
	{
		try
		{
			if (m_RewardAd != null)
			{
				m_RewardAd.Show();
			}
		}
		catch (Throwable ignored)
		{
		}
	}

	public static void ap_RequestADRewarded()
	{
		try
		{
			if (m_RewardAd != null)
			{
				m_RewardAd.RequestADRewarded();
			}
		}
		catch (Throwable ignored)
		{
		}
	}

	// *******************************************
	//             Music Interface
	// *******************************************
	public static void ap_PlayMusic(String music)
	{
		// reset followed by setDataSource moves the player into a state where prepareAsync is
		// allowed; playback then begins in DGMusicPlayerListener.onPrepared, not here.
		try
		{
			if (m_MusicPlayer != null)
			{
				m_MusicPlayer.reset();
				m_MusicPlayer.setDataSource(music);
			}
		}
		catch (IllegalArgumentException|IllegalStateException|IOException ignored)
		{
		}
		catch (Throwable ex)
		{
		}

		try
		{
			// This still runs when setDataSource failed; the IllegalStateException it then throws
			// is swallowed.
			m_MusicPlayer.prepareAsync();
		}
		catch (IllegalStateException ignored)
		{
		}
		catch (Throwable ex)
		{
		}
	}

	public static void ap_SetMusicVolume(float vol)
	{
		try
		{
			if (m_MusicPlayer != null)
			{
				m_MusicPlayer.setVolume(vol, vol);
			}
		}
		catch (Exception ignored)
		{
		}
		catch (Throwable ex)
		{
		}
	}

	/**
	 * After stop, the MediaPlayer must be prepared again before it can play, so ap_StartMusic
	 * alone cannot restart it; ap_PlayMusic goes through reset and prepare.
	 */
	public static void ap_StopMusic()
	{
		try
		{
			if (m_MusicPlayer != null)
			{
				m_MusicPlayer.stop();
			}
		}
		catch (Exception ignored)
		{
		}
		catch (Throwable ex)
		{
		}
	}

	public static void ap_PauseMusic()
	{
		try
		{
			// The isPlaying checks here and in ap_StartMusic make repeated pause or start requests
			// no-ops.
			if (m_MusicPlayer != null && m_MusicPlayer.isPlaying() == true)
			{
				m_MusicPlayer.pause();
			}
		}
		catch (Exception ignored)
		{
		}
		catch (Throwable ex)
		{
		}
	}

	public static void ap_StartMusic()
	{
		try
		{
			if (m_MusicPlayer != null && m_MusicPlayer.isPlaying() == false)
			{
				m_MusicPlayer.start();
			}
		}
		catch (Exception ignored)
		{
		}
		catch (Throwable ex)
		{
		}
	}

	/**
	 * Moves the whole task to the background without finishing the activity.
	 */
	public static void ap_MinimizeApp()
	{
		m_MainActivityRef.moveTaskToBack(true);
	}

	@Override
	public void onConfigurationChanged(Configuration p_newConfig)
	{
		super.onConfigurationChanged(p_newConfig);
	}


	/**
	 * Only the message is written to the verbose log; the title is not shown or logged.
	 */
	public static void MessageDlg(String title, String message)
	{
		try
		{
			Log.v("ActivityPlay", message);
		}
		catch (Throwable ex)
		{
		}
	}

	// *******************************************
	//             Activity Override
	// *******************************************
	@Override
	protected void onCreate(Bundle p_savedInstanceState)
	{
		// The static fields are set before anything else, because the handler helpers and the ad
		// objects created below depend on them.
		super.onCreate(p_savedInstanceState);
		setContentView(R.layout.play);
		stContext = this;
		m_MainActivityRef = this;
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Window flags and fullscreen are applied before the splash and spinner are shown.
        layout = findViewById(R.id.mainLayout);
		layout.setBackgroundColor(Color.WHITE);
		// let the window extend beyond the screen
		getWindow().setFlags(
					   WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					   WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// Hide both the navigation bar and the status bar.
		SetFullscreen();

		try
		{
			m_ProgressSplash = this.findViewById(R.id.splashscreen);
			m_ProgressSplash.setVisibility(View.VISIBLE);
			m_ProgressBar = this.findViewById(R.id.progressRound);
			m_ProgressBar.setVisibility(View.VISIBLE);
		}
		catch (Throwable ex){}

		String strPackageName = getPackageName();
		// Builds <external storage>/Android/data/<package>/<app name>/files, for example
		// .../Android/data/com.bririmex.atomicsneakles/<app name>/files.
		File FullPathToDatas = new File(
				Environment.getExternalStorageDirectory() + File.separator +
				"Android" + File.separator +
				"data" + File.separator +
				strPackageName + File.separator +
				getString(R.string.app_name) + File.separator +
				"files");

		pathToDatas = FullPathToDatas.getAbsolutePath();

        // The view is created here but attached only after the unpack finishes, so the engine does
        // not render before its data exists.
        mGLView = new MyGLSurfaceView(this);

		// If permission is already held, UnpackTask starts here on a worker thread while the
		// engine initialization below goes on; its onPostExecute can only run after onCreate
		// returns.
		askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_STORAGE);

		try
		{
			// Our music player
			if (m_MusicPlayer == null)
			{
				m_MusicPlayer = new MediaPlayer();
				if (m_MusicPlayerListener == null)
					m_MusicPlayerListener = new DGMusicPlayerListener();
				m_MusicPlayer.setOnCompletionListener(m_MusicPlayerListener);
				m_MusicPlayer.setOnPreparedListener(m_MusicPlayerListener);
				m_MusicPlayer.setOnErrorListener(m_MusicPlayerListener);
			}
		}
		catch (IllegalArgumentException|IllegalStateException ignored)
		{
		}
		catch (Throwable ex)
		{
		}

		// The core is initialized before the data and save roots are handed to it.
		NEngineCoreInitialize();
		NEngineSetupRootRelativePath(pathToDatas + File.separator + "data" + File.separator, getFilesDir() + File.separator);

		// m_BannerAd
		m_BannerAd = new BannerAd();
		m_BannerAd.Init(this);

		// InterAd
		m_InterAd = new InterAd();
		m_InterAd.Init(this);

		// RewardAd
		m_RewardAd = new RewardAd();
		m_RewardAd.Init(this);

    }

	/**
	 * Both branches make the same request; when permission is already held and the code is
	 * PERMISSION_STORAGE, the unpack starts at once.
	 */
	private void askForPermission(String permission, int requestCode)
	{
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			}
		}
		else if (requestCode == PERMISSION_STORAGE)
		{
			//Do the stuff that requires permission...
			PermissionStorageDone();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_STORAGE:
			{
				// An empty result array, as when the request is interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					PermissionStorageDone();
				}
				else
				{
					// A denial runs the full teardown in onDestroy, which ends by killing the
					// process.
					onDestroy();
				}
			}
		}
	}

	public void PermissionStorageDone()
	{
		// The path argument is ignored: doInBackground reads the pathToDatas field itself.
		new UnpackTask().execute(pathToDatas);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (m_RewardAd != null)
			m_RewardAd.Start();
	}

	protected void onStop()
	{
		// app is suspended
		BackFromJava(-600000);
		// The engine is notified first, and then the rewarded ad object is stopped.
		if (m_RewardAd != null)
			m_RewardAd.Stop();
		super.onStop();
	}
	/**
	 * Releases the music player, destroys the banner and rewarded ad objects and shuts down the
	 * engine, then kills the process, which discards every static field as well.
	 */
	protected void onDestroy()
	{
		try
		{
			if (m_MusicPlayer != null)
			{
				m_MusicPlayer.stop();
				m_MusicPlayer.release();
				m_MusicPlayer = null;
				m_MusicPlayerListener = null;
			}
        }
        catch (Throwable ignored)
        {
			// If stop or release throws, only the reference is dropped, so a later onCreate builds
			// a new player.
			m_MusicPlayer = null;
        }
		if (m_BannerAd != null)
			m_BannerAd.Destroy();
		if (m_RewardAd != null)
			m_RewardAd.Destroy();
        NGameAndEngineQuit();
        super.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Fullscreen is applied again when focus returns, because the system bars can reappear
		// while the window lacks focus.
		if (hasFocus)
			SetFullscreen();
	}

	@SuppressLint("NewApi")
	@TargetApi(19)
	private void SetFullscreen()
	{
		// The immersive flags exist only from API 19 onward; older devices keep their normal
		// system bars.
		if (Build.VERSION.SDK_INT >= 19)
		{
			getWindow().getDecorView().setSystemUiVisibility(
							 View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
							 | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							 | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
			);
		}
	}

	protected void onPause()
	{
		// The engine is told about the pause first; then native audio is muted and playing Java
		// music is paused and remembered.
		BackFromJava(-500000);
		try
		{
			if (mGLView != null)
			{
				mGLView.onPause();
			}

            NMuteAudio(true);

			if (m_MusicPlayer != null)
			{
				if (m_MusicPlayer.isPlaying() == true)
				{
					m_MusicPlayer.pause();
					m_MusicPausedOnPause = true;
				}
			}
		}
		catch (Throwable ex)
		{
		}
		if (m_BannerAd != null)
			m_BannerAd.Pause();
		if (m_RewardAd != null)
			m_RewardAd.Pause();
		super.onPause();
	}

	protected void onResume()
	{
		// Fullscreen is applied after super.onResume; audio is unmuted before the engine receives
		// the resume code at the end.
		super.onResume();
		SetFullscreen();

		try
		{
			if (mGLView != null)
			{
				mGLView.onResume();
			}

			// Only music that onPause paused is restarted; music the game paused, stopped or let
			// finish stays as it is.
			if (m_MusicPlayer != null)
			{
				if (m_MusicPausedOnPause && m_MusicPlayer.isPlaying() == false)
				{
					m_MusicPlayer.start();
				}
				m_MusicPausedOnPause = false;
			}
            NMuteAudio(false);
		}
		catch (Throwable ex)
		{
		}

		if (m_BannerAd != null)
			m_BannerAd.Resume();
		if (m_RewardAd != null)
			m_RewardAd.Resume();

		// app is not suspended
		BackFromJava(-550000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Both key handlers return false after forwarding, so the system still handles keys such
		// as back and volume.
		PostNEventKeyDown(keyCode);
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		PostNEventKeyUp(keyCode);
		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	// *******************************************
	//             Music player
	// *******************************************
	public static class DGMusicPlayerListener implements
				   MediaPlayer.OnPreparedListener,
				   MediaPlayer.OnErrorListener,
				   MediaPlayer.OnCompletionListener
	{

		/**
		 * Playback is started as soon as preparation ends, with looping off, so a track plays
		 * once.
		 */
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			try
			{
				mp.setLooping(false);
				mp.start();
			}
			catch (Throwable ex) {}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
			// afterward.
			if (mp != null)
			{
				try
				{
					mp.stop();
				}
				catch (Throwable ex) {}
			}
			return true;
		}

		@Override
		public void onCompletion(MediaPlayer mp) { }
	}

	private class UnpackTask extends AsyncTask<String, Integer, Integer>
	{
		@Override
		protected void onPreExecute() {}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Integer result)
		{
			// Runs on the main thread after unpacking; index 0 puts the GL view below the splash
			// and progress views that are already in the layout.
			layout.addView(mGLView, 0);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		@Override
		protected Integer doInBackground(String... path)
		{
			try
			{
				Resources res = getResources();
				// Streams the raw zip resource through a 2048-byte buffer and writes each entry
				// under pathToDatas, replacing any file that is already there.
				InputStream zipfile = res.openRawResource(R.raw.datas_zip);

				ZipInputStream zin = new ZipInputStream(zipfile);
				ZipEntry ze;
				byte[] buffer = new byte[2048];
				while ((ze = zin.getNextEntry()) != null)
				{
					// The entry name is appended to the data path, so "data/a.bin" becomes
					// pathToDatas/data/a.bin.
					String szFullFileName = pathToDatas + File.separator + ze.getName();
					File futureFile = new File(szFullFileName);

					// always replace datas
					if (futureFile.exists())
						futureFile.delete();

					// A file's parent folder must already exist, from an earlier directory entry;
					// otherwise FileOutputStream throws, and the IOException ends the whole
					// unpack.
					if (!ze.isDirectory())
					{

						FileOutputStream fout = new FileOutputStream(szFullFileName);
						BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length);
						int size = 0;
						while ((size = zin.read(buffer, 0, buffer.length)) != -1)
							bufferOut.write(buffer, 0, size);
						bufferOut.flush();
						bufferOut.close();
					}
					else
					{
						futureFile.mkdirs();
					}
					zin.closeEntry();
				}
				zin.close();

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Returns 1 even after an IOException, so the GL view is attached whether or not the
			// unpack completed.
			return 1;
		}
	}
}
