/*
 * Checks how ActivityPlay answers input from Android rather than from the engine: the storage
 * permission result, the GLSurfaceView's EGL config chooser, touch and key events, and lifecycle
 * steps driven through the ActivityController. Results are read from engine.log, the view tree,
 * ShadowProcess and ShadowMediaPlayer. The ad objects are swapped for recording subclasses, so
 * their lifecycle calls can be checked in order. Each test begins with launch(false), so storage
 * is not held and a permission request is pending.
 */
package com.bririmex.atomicsneakles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Permission answers, the EGL config, touches, keys and the activity lifecycle. */
public class InputLifecycleTest extends AppTest {
	/**
	 * The permission names passed back with every answer; only the grant results vary.
	 */
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * The immersive flags expected on the decor view. The tests zero the visibility first, so only
	 * code that sets the flags again can restore this exact value.
	 */
	private static final int FULLSCREEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;

	@Test
	public void grantedStorageUnpacksWhileDeniedOrEmptyAnswerQuits() throws Exception {
		launch(false);
		// After the grant, idle runs the unpacking work and what it posts back, which leaves
		// level1.txt on disk and the GL view as the layout's first child, without killing the
		// process.
		activity.onRequestPermissionsResult(ActivityPlay.PERMISSION_STORAGE, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		assertTrue(new File(activity.pathToDatas, "data/level1.txt").isFile());
		assertSame(ActivityPlay.mGLView, ActivityPlay.layout.getChildAt(0));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// A denial and an empty result array, which Android sends when the request is interrupted,
		// must both count as a refusal.
		for (int[] refusal : new int[][] { { PackageManager.PERMISSION_DENIED }, {} }) {
			// Relaunches for each case, so there is a fresh player to be released.
			launch(false);
			MediaPlayer music = ActivityPlay.m_MusicPlayer;
			// No idle follows, so the refusal acts at once: it releases the player (END state),
			// clears the static field, logs NGameAndEngineQuit and kills the process.
			activity.onRequestPermissionsResult(ActivityPlay.PERMISSION_STORAGE, STORAGE, refusal);
			assertNull(ActivityPlay.m_MusicPlayer);
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
			assertTrue(engine().contains("NGameAndEngineQuit"));
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
			// Clears the recorded kill, so the next refusal is checked on its own.
			ShadowProcess.clearKilledProcesses();
		}
	}

	@Test
	public void chooserTakesDeepestConfigThenLargestRed() {
		launch(false);
		// Each pair is {depth, red}. Depth 24 beats 16, and among the three 24s red 8 beats 5 and
		// 6, so index 2 wins. The {16, 8} entries show that red alone does not decide.
		Egl egl = new Egl(new int[][] { { 16, 8 }, { 24, 5 }, { 24, 8 }, { 24, 6 }, { 16, 8 } });
		// Read from GLSurfaceView's private field, so the test runs the very chooser the activity
		// installed.
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(ActivityPlay.mGLView, "mEGLConfigChooser");

		// Egl ignores the display, so null is enough.
		assertSame(egl.configs.get(2), chooser.chooseConfig(egl, null));
	}

	/**
	 * Offers configs of the given depth and red sizes. A Proxy can't stand in: it loads EGL10's
	 * static fields, which need the device's native EGL.
	 */
	private static class Egl implements EGL10 {
		/**
		 * One blank EGLConfig per pair, which eglGetConfigAttrib maps back to its pair by list
		 * position.
		 */
		final List<EGLConfig> configs = new ArrayList<>();
		final int[][] depthAndRed;

		Egl(int[][] depthAndRed) {
			this.depthAndRed = depthAndRed;
			for (int[] ignored : depthAndRed)
				configs.add(new EGLConfig() { });
		}

		/**
		 * Answers both steps of the usual query: with a null array only the count is filled, and
		 * otherwise the first size configs are copied. size must not exceed the config count, or
		 * subList throws.
		 */
		public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] into, int size, int[] count) {
			if (into != null)
				configs.subList(0, size).toArray(into);
			count[0] = configs.size();
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
			// Depth queries read column 0, and every other attribute reads the red size from
			// column 1, so the chooser may only ask for these two.
			value[0] = depthAndRed[configs.indexOf(config)][attribute == EGL10.EGL_DEPTH_SIZE ? 0 : 1];
			return true;
		}

		/**
		 * The remaining EGL10 methods throw, so any call other than counting, listing or reading
		 * attributes fails the test.
		 */
		public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) { throw new UnsupportedOperationException(); }
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw new UnsupportedOperationException(); }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { throw new UnsupportedOperationException(); }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw new UnsupportedOperationException(); }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw new UnsupportedOperationException(); }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { throw new UnsupportedOperationException(); }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { throw new UnsupportedOperationException(); }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
		public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
		public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
		public EGLSurface eglGetCurrentSurface(int r) { throw new UnsupportedOperationException(); }
		public EGLDisplay eglGetDisplay(Object n) { throw new UnsupportedOperationException(); }
		public int eglGetError() { throw new UnsupportedOperationException(); }
		public boolean eglInitialize(EGLDisplay d, int[] v) { throw new UnsupportedOperationException(); }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { throw new UnsupportedOperationException(); }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw new UnsupportedOperationException(); }
		public String eglQueryString(EGLDisplay d, int n) { throw new UnsupportedOperationException(); }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw new UnsupportedOperationException(); }
		public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
		public boolean eglTerminate(EGLDisplay d) { throw new UnsupportedOperationException(); }
		public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
		public boolean eglWaitNative(int e, Object b) { throw new UnsupportedOperationException(); }
	}

	@Test
	public void touchesReachEngineWithPointerIdsAndDownResumesRendering() throws Exception {
		launch(false);
		// Paused before the touches, so the final frame's NEngineLoop shows that a touch resumed
		// rendering.
		MyRenderer.PauseRender();
		ActivityPlay.MyGLSurfaceView view = ActivityPlay.mGLView;
		int before = engine().size();

		// touch() gives the first pointer id 5 and the second id 7, and these ids appear last in
		// every engine line.
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// The action carries pointer index 1 in its index bits, so only the second pointer (30,
		// 40, id 7) is reported as going down.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 30, 40));
		MotionEvent move = touch(MotionEvent.ACTION_MOVE, 10, 20, 30, 40);
		// addBatch makes 11,21 and 31,41 the current sample and turns the original points into
		// history, so each move line gives the new position, then the old one, then the id.
		move.addBatch(1, coords(11, 21, 31, 41), 0);
		view.onTouchEvent(move);
		// With no batch there is no history, so the previous position reported equals the current
		// one: 12 22 12 22.
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 22));
		// Only pointer index 1 (id 7) goes up, at its current 31, 41.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 11, 21, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		// CANCEL reaches the engine as an up of the first pointer at the event's position.
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 12, 22));
		// A null GL is enough here: the expected lines show that this frame only adds NEngineLoop.
		renderer().onDrawFrame(null);

		assertEquals(List.of("AndroidLButtonDown 10 20 5", "AndroidLButtonDown 30 40 7",
				"AndroidMove 11 21 10 20 5", "AndroidMove 31 41 30 40 7", "AndroidMove 12 22 12 22 5",
				"AndroidLButtonUp 31 41 7",
				"AndroidLButtonUp 11 21 5", "AndroidLButtonUp 12 22 5", "NEngineLoop"),
				engine().subList(before, engine().size()));
	}

	/** Pointer i has id 5 + 2 * i, at xy[2 * i], xy[2 * i + 1]. */
	private static MotionEvent touch(int action, float... xy) {
		// xy holds one x, y pair per pointer; integer division drops an odd trailing value.
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
		for (int i = 0; i < pointers.length; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = 5 + 2 * i;
		}
		return MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords(xy), 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Shared by touch and by addBatch, which takes coordinates without pointer properties.
	 */
	private static MotionEvent.PointerCoords[] coords(float... xy) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return coords;
	}

	@Test
	public void keysReachEngine() throws Exception {
		launch(false);
		// KEYCODE_BACK is 4, and the engine receives it unchanged in both directions.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("PostNEventKeyDown 4", "PostNEventKeyUp 4"), engine("Key"));
	}

	@Test
	public void lifecycleTellsEngineMutesMusicRestoresFullscreenAndRelaysToAds() throws Exception {
		launch(false);
		int before = engine().size();
		// No music is playing yet. Pause gives -500000 and a mute, and resume gives an unmute and
		// -550000.
		controller.pause().resume();
		assertEquals(List.of("BackFromJava -500000", "NMuteAudio true", "NMuteAudio false", "BackFromJava -550000"),
				engine().subList(before, engine().size()));
		String track = "/sdcard/music/theme.ogg";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
		renderer().mr_PlayMusic(track);
		idle();
		List<String> adCalls = new ArrayList<>();
		// Swapped in after launch, so only the later lifecycle calls are recorded, by name and in
		// order.
		ActivityPlay.m_BannerAd = new BannerAd() {
			public void Pause() { adCalls.add("Banner.Pause"); }
			public void Resume() { adCalls.add("Banner.Resume"); }
			public void Destroy() { adCalls.add("Banner.Destroy"); }
		};
		ActivityPlay.m_RewardAd = new RewardAd() {
			public void Start() { adCalls.add("Reward.Start"); }
			public void Stop() { adCalls.add("Reward.Stop"); }
			public void Pause() { adCalls.add("Reward.Pause"); }
			public void Resume() { adCalls.add("Reward.Resume"); }
			public void Destroy() { adCalls.add("Reward.Destroy"); }
		};
		View decor = activity.getWindow().getDecorView();
		before = engine().size();

		controller.pause().stop();
		// After pause and stop, the playing track is no longer playing.
		assertFalse(ActivityPlay.m_MusicPlayer.isPlaying());
		// Zeroed, so the check after resume can only pass if the flags are set again.
		decor.setSystemUiVisibility(0);
		controller.restart().resume();
		assertTrue(ActivityPlay.m_MusicPlayer.isPlaying());
		assertEquals(FULLSCREEN, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		// Gaining window focus alone also restores them.
		controller.windowFocusChanged(true);
		assertEquals(FULLSCREEN, decor.getSystemUiVisibility());
		// A track the engine paused stays paused across a lifecycle resume, unlike the one the
		// stop interrupted before.
		renderer().mr_PauseMusic();
		idle();
		controller.pause().resume();
		assertFalse(ActivityPlay.m_MusicPlayer.isPlaying());
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// controller.get() still returns the same activity, so the controller delivers this
		// orientation change to the live instance instead of recreating it.
		controller.configurationChange(turned);
		assertSame(activity, controller.get());
		controller.pause().stop().destroy();

		// Traced: pause and stop give -500000, mute and -600000; restart and resume give unmute
		// and -550000. The second pause and resume give the same four lines as the first test
		// step. The final pause, stop and destroy give -500000, mute, -600000 and
		// NGameAndEngineQuit. Focus and configuration changes add nothing.
		assertEquals(List.of("BackFromJava -500000", "NMuteAudio true", "BackFromJava -600000",
				"NMuteAudio false", "BackFromJava -550000", "BackFromJava -500000", "NMuteAudio true",
				"NMuteAudio false", "BackFromJava -550000", "BackFromJava -500000", "NMuteAudio true",
				"BackFromJava -600000", "NGameAndEngineQuit"), engine().subList(before, engine().size()));
		// Each pause and resume reaches both ads, stop and start reach only the rewarded one, and
		// destroy reaches both, banner first.
		assertEquals(List.of("Banner.Pause", "Reward.Pause", "Reward.Stop", "Reward.Start", "Banner.Resume",
				"Reward.Resume", "Banner.Pause", "Reward.Pause", "Banner.Resume", "Reward.Resume", "Banner.Pause",
				"Reward.Pause", "Reward.Stop", "Banner.Destroy", "Reward.Destroy"), adCalls);
	}
}
