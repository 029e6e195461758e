/*
 * Launches ActivityPlay under Robolectric for each test, after resetting the app's static state,
 * and gives the tests ways to reach into it. AsyncTasks are sent to a PausedExecutorService, so
 * their background work runs only when idle() calls runAll, and the tests choose when it happens.
 * renderer() and engine() expose the activity's private renderer and the lines of engine.log.
 * launch must come before either of them, because both read activity.
 */
package com.bririmex.atomicsneakles;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Launches ActivityPlay as Android does and reads what reached the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Holds AsyncTask background work until runAll; it is installed in resetApp and shut down in
	 * stopExecutor.
	 */
	final PausedExecutorService executor = new PausedExecutorService();
	ActivityController<ActivityPlay> controller;
	ActivityPlay activity;

	@Before
	public void resetApp() {
		// Must run before launch, so that AsyncTasks started while the activity is set up queue
		// here.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// The app's static fields outlive each test.
		ActivityPlay.m_MusicPlayer = null;
		BannerAd.m_BannerAd = null;
		BannerAd.m_Layout = null;
		BannerAd.m_Bottom = 0;
		// The render flag is static, so a test that called PauseRender would otherwise leave the
		// next test paused.
		MyRenderer.ResumeRender();
	}

	@After
	public void stopExecutor() {
		executor.shutdownNow();
	}

	void launch(boolean storageHeld) {
		// Granted before setup, so the activity already finds the permission held when it starts.
		if (storageHeld)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// setup drives the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(ActivityPlay.class).setup();
		activity = controller.get();
		idle();
	}

	/** Runs what was posted to the main thread, the AsyncTasks' background work, then what that posted. */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		executor.runAll();
		// The second pass delivers what the background work posted back, such as onPostExecute; a
		// single pass would leave it queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	MyRenderer renderer() {
		// Reads the private field by name, so renaming myRenderer breaks every test that uses
		// this.
		return ReflectionHelpers.getField(activity, "myRenderer");
	}

	List<String> engine() throws IOException {
		// Files.readAllLines throws NoSuchFileException if nothing has written the log yet.
		return Files.readAllLines(new File(activity.getFilesDir(), "engine.log").toPath());
	}

	List<String> engine(String containing) throws IOException {
		// Matches substrings, so "Key" picks both the KeyDown and the KeyUp lines.
		return engine().stream().filter(line -> line.contains(containing)).toList();
	}
}
