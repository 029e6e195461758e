/*
 * Checks ActivityPlay right after launch. With storage not held, the splash and progress views
 * show, the engine is initialized with its data and files roots, every ad reports a load, and a
 * storage request is pending while the GL view has no parent. With storage held, the data is
 * unpacked under pathToDatas, and the GL view sits first in the layout with the screen kept on.
 */
package com.bririmex.atomicsneakles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class LaunchTest extends AppTest {
	@Test
	public void launchShowsSplashInitializesEngineAndAsksForStorage() throws Exception {
		launch(false);

		assertSame(activity.findViewById(R.id.mainLayout), ActivityPlay.layout);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressRound).getVisibility());
		// Both roots end in a slash, dataRoot by its literal and the files dir by the appended
		// "/", so the engine receives directory paths.
		String dataRoot = Environment.getExternalStorageDirectory()
				+ "/Android/data/com.bririmex.atomicsneakles/atomicsneakles/files/data/";
		List<String> engine = engine();
		// The engine is initialized before anything else is logged, and the roots are set up right
		// after.
		assertEquals("NEngineCoreInitialize", engine.get(0));
		assertEquals("NEngineSetupRootRelativePath " + dataRoot + " " + activity.getFilesDir() + "/", engine.get(1));
		assertNotNull(ActivityPlay.m_MusicPlayer);
		assertTrue(engine.containsAll(List.of("PostNEventADBanner 1",
				"NSetEngineCoreFlagADInterstitialLoaded true", "PostNEventADInterstitial 1",
				"NSetEngineCoreFlagADRewardedLoaded true", "PostNEventADRewardedVideo 1")));
		assertEquals(ActivityPlay.PERMISSION_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(ActivityPlay.mGLView.getParent());
	}

	/** What the README's start command runs: launch to the unpacked data, then the engine's record. */
	@Test
	public void heldPermissionUnpacksDataThenShowsGlView() throws Exception {
		launch(true);

		File unpacked = new File(activity.pathToDatas, "data/level1.txt");
		assertEquals("level 1", Files.readString(unpacked.toPath()).trim());
		assertSame(ActivityPlay.mGLView, ActivityPlay.layout.getChildAt(0));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Prints the unpacked path and the whole engine.log to standard output, to be read by
		// hand.
		System.out.println("Unpacked " + unpacked + "\nengine.log:\n" + String.join("\n", engine()));
	}
}
