/*
 * Calls MyRenderer's methods as the engine and the GL thread would, then checks what results:
 * lines in engine.log, started intents, the banner's layout, ad listener events and MediaPlayer
 * state. Each test launches without storage permission, calls a renderer method and runs idle(),
 * so that work posted to the main looper or to an AsyncTask finishes before the assertions. Many
 * assertions slice engine.log from a size taken before the action, so lines written during launch
 * don't count.
 */
package com.bririmex.atomicsneakles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The engine's calls into Java, made as the engine and the GL thread make them. */
public class EngineCallsTest extends AppTest {
	@Test
	public void renderInitializesOnceThenReloadsAndLoopsUnlessPaused() throws Exception {
		launch(false);
		List<String> glCalls = new ArrayList<>();
		// The dynamic proxy records every GL10 call as its name plus its arguments and returns
		// null, which suits GL10's void methods.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					glCalls.add(method.getName() + Arrays.toString(args));
					return null;
				});
		MyRenderer renderer = renderer();
		// Taken after launch, so the final slice holds only this test's calls.
		int before = engine().size();

		// The first creation initializes GL and then the game; the idle that follows is what lets
		// the splash and progress views be hidden.
		renderer.onSurfaceCreated(gl, null);
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressRound).getVisibility());
		// A second creation initializes GL again and reloads textures instead of initializing the
		// game a second time.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		MyRenderer.PauseRender();
		// While paused, this frame adds no NEngineLoop, so the expected list holds only the loop
		// from the frame before.
		renderer.onDrawFrame(gl);

		assertEquals(800, MyRenderer.m_Width);
		assertEquals(480, MyRenderer.m_Height);
		// The viewport spans the whole 800x480 surface from the origin, and it is the only GL call
		// made.
		assertEquals(List.of("glViewport[0, 0, 800, 480]"), glCalls);
		assertEquals(List.of("NEngineGLInitialize", "NEngineGameInitialize", "NEngineGLInitialize",
				"NEngineReLoadAllTextures", "NEngineUpdateViewPortConstants", "NEngineLoop"),
				engine().subList(before, engine().size()));
	}

	@Test
	public void openUrlStartsBrowserShowDialogLogsMinimizeMovesTaskBack() {
		launch(false);
		renderer().mr_OpenURL("https://example.org/news");
		renderer().ShowDialog("Title", "Saved the game");
		renderer().mr_MinimizeApp();
		// Renderer calls may hand work to the main looper, so idle runs it before the checks.
		idle();

		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.org/news"), browser.getData());
		// Only the message has to reach the log under the ActivityPlay tag; the title is not
		// checked.
		assertTrue(ShadowLog.getLogsForTag("ActivityPlay").stream().anyMatch(log -> log.msg.equals("Saved the game")));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void startUrlHandsFirstLineIntegerOrMinus404ToEngine() throws Exception {
		launch(false);
		// Port 0 picks a free port. The three contexts answer with a number on the first line,
		// with a non-number, and with a reply slower than the timeout.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/number", exchange -> answer(exchange, "42\n17\n"));
		server.createContext("/text", exchange -> answer(exchange, "forty-two\n"));
		server.createContext("/slow", exchange -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException ignored) {
			}
			answer(exchange, "7\n");
		});
		server.start();
		int closedPort;
		// Binding a socket and closing it at once yields a port with nothing listening, so a
		// request to that URL is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		int before = engine().size();
		try {
			// The timeout comes in seconds: 0.3 s is well under the slow answer's 1.5 s.
			for (String url : List.of(base + "/number", base + "/text", base + "/slow", "http://127.0.0.1:" + closedPort + "/")) {
				// The idle after each call runs that call's AsyncTask on the paused executor, so
				// the results arrive in URL order.
				renderer().mr_StartURL(url, 0.3f);
				idle();
			}
		} finally {
			// Stopped in finally, so a failing assertion inside the loop doesn't leave the server
			// bound.
			server.stop(0);
		}
		// Worked through: "42\n17\n" gives 42, from the first line only. "forty-two" does not
		// parse, the slow reply passes the 0.3 s limit and the closed port refuses the connection,
		// and each of these gives -404.
		assertEquals(List.of("BackFromJava 42", "BackFromJava -404", "BackFromJava -404", "BackFromJava -404"),
				engine().subList(before, engine().size()));
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		// body.length() equals the byte count only because these bodies are ASCII.
		exchange.sendResponseHeaders(200, body.length());
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body.getBytes());
		}
	}

	@Test
	public void bannerShowsAtChosenSideHidesAndReportsEvents() throws Exception {
		launch(false);
		// Created at launch and kept in a static field, so the same view is checked through
		// showing and hiding.
		AdView banner = BannerAd.m_BannerAd;

		// 1 aligns the banner to the parent's bottom.
		renderer().mr_ShowADBanner(1);
		idle();
		assertSame(ActivityPlay.layout, banner.getParent());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

		// 0 sets ALIGN_PARENT_TOP and clears ALIGN_PARENT_BOTTOM, so getRule returns 0, and the
		// view keeps the same parent.
		renderer().mr_ShowADBanner(0);
		idle();
		RelativeLayout.LayoutParams top = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, top.getRule(RelativeLayout.ALIGN_PARENT_TOP));
		assertEquals(0, top.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertSame(ActivityPlay.layout, banner.getParent());

		// INVISIBLE rather than GONE, so the banner keeps its place in the layout.
		renderer().mr_HideADBanner();
		idle();
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// The callbacks are called directly. engine("ADBanner") also holds event 1 from launch's
		// load, so the events are loaded 1, opened 2, closed 3, left 4 and failed 5; the error
		// code 3 does not appear in the line.
		BannerAd.DGBannerAdListener listener = ActivityPlay.m_BannerAd.m_Listener;
		listener.onAdOpened();
		listener.onAdClosed();
		listener.onAdLeftApplication();
		listener.onAdFailedToLoad(3);
		assertEquals(List.of("PostNEventADBanner 1", "PostNEventADBanner 2", "PostNEventADBanner 3",
				"PostNEventADBanner 4", "PostNEventADBanner 5"), engine("ADBanner"));
	}

	@Test
	public void interstitialRequestsOneAtATimeShowsWhenLoadedAndAsksForNextOnClose() throws Exception {
		launch(false);
		InterAd.DGInterAdListener listener = ActivityPlay.m_InterAd.m_Listener;

		renderer().mr_RequestADInterstitial(); // launch's request is still outstanding
		renderer().mr_ShowADInterstitial();
		idle();
		listener.onAdClosed();
		idle();
		renderer().mr_ShowADInterstitial();
		idle();
		listener.onAdFailedToLoad(3);
		renderer().mr_ShowADInterstitial(); // nothing loaded and nothing outstanding: a request
		idle();
		listener.onAdLeftApplication();

		// Traced: launch's load gives flag false, flag true and event 1, and the extra request
		// adds nothing. The show opens the ad (2). Closing it (3) makes a new request (false,
		// true, 1). The second show opens it (2). The failure (5) leaves nothing loaded or
		// outstanding, so the third show makes a request (false, true, 1). Leaving the app gives
		// 4.
		assertEquals(List.of("false", "true", "1", "2", "3", "false", "true", "1", "2", "5", "false", "true", "1", "4"),
				engine("Interstitial").stream().map(line -> line.substring(line.lastIndexOf(' ') + 1)).toList());
	}

	@Test
	public void rewardedVideoRequestsOneAtATimeShowsStartsRewardsAndAsksForNextOnClose() throws Exception {
		launch(false);
		RewardAd.DGRewardAdListener listener = ActivityPlay.m_RewardAd.m_Listener;

		renderer().mr_RequestADRewarded(); // launch's request is still outstanding
		renderer().mr_ShowADRewarded();
		idle();
		listener.onRewarded(null);
		listener.onRewardedVideoAdClosed();
		idle();
		renderer().mr_ShowADRewarded();
		idle();
		listener.onRewardedVideoAdFailedToLoad(3);
		renderer().mr_ShowADRewarded(); // nothing loaded and nothing outstanding: a request
		idle();
		listener.onRewardedVideoAdLeftApplication();

		// Traced as for the interstitial, except that the show opens the video (2) and starts it
		// (6), and the reward adds 7 before closing (3). After the failure (5), the next show
		// makes a request instead (false, true, 1), and leaving gives 4.
		assertEquals(List.of("false", "true", "1", "2", "6", "7", "3", "false", "true", "1", "2", "6", "5", "false", "true", "1", "4"),
				engine("Rewarded").stream().map(line -> line.substring(line.lastIndexOf(' ') + 1)).toList());
	}

	@Test
	public void musicPlaysOncePreparedAndObeysTheEngine() {
		launch(false);
		String track = "/sdcard/music/theme.ogg";
		// Registers a 60 s duration with no preparation delay for this path, so prepare completes
		// at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The same player object is checked after every call, so each call must act on the one
		// created at launch.
		MediaPlayer player = ActivityPlay.m_MusicPlayer;

		renderer().mr_PlayMusic(track);
		idle();
		assertEquals(DataSource.toDataSource(track), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		// The track plays once and does not loop.
		assertFalse(player.isLooping());
		renderer().mr_PauseMusic();
		idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		renderer().mr_StartMusic();
		// 0.25 is read back from the left channel; the right channel is not checked.
		renderer().mr_SetMusicVolume(0.25f);
		idle();
		assertTrue(player.isPlaying());
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0f);
		renderer().mr_StopMusic();
		idle();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());

		// As on a device, preparing a player whose data source was refused throws.
		String broken = "/sdcard/music/broken.ogg";
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		renderer().mr_PlayMusic(broken);
		idle();
		assertFalse(player.isPlaying());
		// The refused track leaves the player not playing, and the activity does not start
		// finishing.
		assertFalse(activity.isFinishing());
	}
}
