/*
 * Drives the game details and play screens. It covers the details and their remark count, the
 * favourite box, downloads with pause, resume, cancel and refused data, writing the play page and
 * running it in PlayView, offering the player when it is missing, and deleting a game from the
 * favourites grid. Games come from the server's mstatic/swf files unless a test points the app at
 * an HttpServer that answers in its own way.
 */
package com.draralor.maqiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.draralor.maqiu.activity.GameListView;
import com.draralor.maqiu.activity.InfoView;
import com.draralor.maqiu.activity.PlayView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class GameTest extends AppTestBase {

	private static void download(InfoView info) throws Exception {
		info.findViewById(R.id.play_bt).performClick();
		// The button showing play_now again marks a finished download.
		until(() -> text(info, R.id.play_bt).equals(info.getString(R.string.play_now)) && shown(info, R.id.play_bt));
	}

	private byte[] served(String name) throws Exception {
		// The bytes the server sends for a game, which the saved file is compared with.
		return Files.readAllBytes(data.resolve("mstatic/swf/" + name));
	}

	@Test
	public void detailsShowTheGameAndTheServiceCommentCount() throws Exception {
		GameListView list = startApp();
		// Posted before the details open, so the count fetched afterwards must read 2 remarks.
		postRemark("space_raid", 5, "great");
		postRemark("space_raid", 4, "fine");
		InfoView info = open(list, "space_raid");
		assertEquals("Space Raid", text(info, R.id.game_name));
		assertEquals("Shooting", text(info, R.id.game_type));
		assertEquals("Size: 0.02M", text(info, R.id.game_size));
		assertTrue(text(info, R.id.game_des).contains("Space Raid is a small shooting game."));
		assertTrue(text(info, R.id.game_des).contains("Use the arrow keys."));
		assertTrue(((ImageView) info.findViewById(R.id.game_icon)).getDrawable() instanceof BitmapDrawable);
		// The count comes from the service after the screen opens, so the test waits for it.
		until(() -> text(info, R.id.game_mark_avg).equals("2 remarks"));
	}

	@Test
	public void favouriteBoxMarksTheGameAndItShowsUnderFavourites() throws Exception {
		GameListView list = startApp();
		InfoView info = open(list, "block_drop");
		info.findViewById(R.id.game_fav).performClick();
		// Ticking the box sets favorite to 1 in gamelist at once.
		assertEquals("1", column("gamelist", "block_drop", "favorite"));
		assertEquals("Block Drop is in your favourites", toast());
		// The server log must get a request containing %107%block_drop%; it is sent in the
		// background, so the test waits.
		until(() -> server.logs.stream().anyMatch(l -> l.contains("%107%block_drop%")));

		info.finish();
		list.findViewById(R.id.btn_lst).performClick();
		((android.widget.Spinner) list.findViewById(R.id.chose_category)).setSelection(1);
		idle();
		assertEquals(1, list.gamelist.getAdapter().getCount());

		info = open(list, "block_drop");
		// A second tap on the box removes the favourite again.
		info.findViewById(R.id.game_fav).performClick();
		assertEquals("0", column("gamelist", "block_drop", "favorite"));
		assertEquals("Removed from favourites: Block Drop", toast());
	}

	@Test
	public void downloadCompletesIntoTheGameFileAndOffersPlayNow() throws Exception {
		InfoView info = open(startApp(), "space_raid");
		info.findViewById(R.id.play_bt).performClick();
		// While the file comes down, the download area is shown in place of the play button.
		assertTrue(shown(info, R.id.download_layout));
		// Ticking favourite during the download still stores the game in favoritelist with
		// favorite 1.
		info.findViewById(R.id.game_fav).performClick();
		until(() -> shown(info, R.id.play_bt));
		assertEquals("1", column("favoritelist", "space_raid", "favorite"));
		assertEquals("Play now", text(info, R.id.play_bt));
		assertEquals("Space Raid is downloaded", toast());
		// The saved file equals the served bytes; progress 100 and loaded 2 mark a finished game,
		// while a paused game keeps loaded 1.
		assertArrayEquals(served("space_raid.swf"), Files.readAllBytes(gameFile("space_raid.swf").toPath()));
		assertEquals("100", column("favoritelist", "space_raid", "loadedprogress"));
		assertEquals("2", column("gamelist", "space_raid", "loaded"));
	}

	@Test
	public void pauseKeepsThePartAndResumeFetchesTheRestFromThatByte() throws Exception {
		byte[] whole = served("space_raid.swf");
		CountDownLatch cut = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every other path gets 404 with no body, which is what -1 means.
		slow.createContext("/", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		// Sends the first 10000 bytes, waits on cut, then stops its own server, so the connection
		// breaks partway through the file.
		slow.createContext("/mstatic/swf/", ex -> {
			ex.sendResponseHeaders(200, whole.length);
			ex.getResponseBody().write(whole, 0, 10000);
			ex.getResponseBody().flush();
			try {
				cut.await();
			} catch (InterruptedException e) {
			}
			ex.getHttpContext().getServer().stop(0);
		});
		slow.start();
		try {
			pauseAndResume(whole, slow, cut);
		} finally {
			// Counted down in finally, so the handler thread never waits on after a failure.
			cut.countDown();
		}
	}

	private void pauseAndResume(byte[] whole, HttpServer slow, CountDownLatch cut) throws Exception {
		InfoView info = open(startApp(), "space_raid");
		// The details open through ArcadeServer first, and only then is the app sent to the slow
		// server.
		System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
		info.findViewById(R.id.play_bt).performClick();
		File part = gameFile("space_raid.swf.tmp");
		until(() -> part.length() == 10000);

		// The pause tap comes before the connection breaks, so the download stops because of the
		// pause and not because of an error.
		info.findViewById(R.id.btn_pause).performClick();
		cut.countDown();
		until(() -> "Space Raid download paused".equals(toast()));
		// The part keeps its 10000 bytes, and loaded 1 marks a paused game.
		assertEquals(10000, part.length());
		assertEquals("1", column("gamelist", "space_raid", "loaded"));

		restoreNetwork();
		// The same button resumes. With the network restored, the rest is fetched from byte 10000
		// on, and the finished file must equal whole.
		info.findViewById(R.id.btn_pause).performClick();
		until(() -> gameFile("space_raid.swf").exists() && shown(info, R.id.play_bt));
		assertArrayEquals(whole, Files.readAllBytes(gameFile("space_raid.swf").toPath()));
	}

	@Test
	public void resumeFromAServerThatSendsTheWholeFileStartsOver() throws Exception {
		byte[] whole = served("space_raid.swf");
		InfoView info = open(startApp(), "space_raid");
		// A 5000-byte part already exists, and answerAll replies 200 with the whole file to any
		// request. The result must equal whole, not the 5000 bytes with the whole file appended.
		Files.write(gameFile("space_raid.swf.tmp").toPath(), java.util.Arrays.copyOf(whole, 5000));
		answerAll(200, whole);
		info.findViewById(R.id.play_bt).performClick();
		until(() -> gameFile("space_raid.swf").exists() && shown(info, R.id.play_bt));
		assertArrayEquals(whole, Files.readAllBytes(gameFile("space_raid.swf").toPath()));
	}

	@Test
	public void cancelRemovesThePartAndResetsTheGame() throws Exception {
		InfoView info = open(startApp(), "space_raid");
		// Holding tasks keeps the download from starting, so the pause and the cancel act on a
		// queued task and the part written by hand is the only one.
		holdBackgroundTasks();
		info.findViewById(R.id.play_bt).performClick();
		info.findViewById(R.id.btn_pause).performClick();
		File part = gameFile("space_raid.swf.tmp");
		// A three-byte part, so that the cancel has a file to remove.
		Files.write(part.toPath(), new byte[] { 'F', 'W', 'S' });
		info.findViewById(R.id.btn_cancel).performClick();
		releaseBackgroundTasks();
		assertFalse(part.exists());
		assertEquals("0", column("gamelist", "space_raid", "loaded"));
		assertEquals("0", column("gamelist", "space_raid", "loadedprogress"));
		assertEquals("Download", text(info, R.id.play_bt));
		assertEquals(0, AppContent.getSwfHttpTaskNum());

		// a download started again after the cancel pauses at the next tap
		info.findViewById(R.id.play_bt).performClick();
		info.findViewById(R.id.btn_pause).performClick();
		// A paused task is no longer counted.
		assertEquals(0, AppContent.getSwfHttpTaskNum());
	}

	@Test
	public void dataThatIsNotAGameIsRefused() throws Exception {
		// An HTML page is served where the game should be, and it must be refused: no game file is
		// kept and the button goes back to Download.
		serve("swf/space_raid.swf", "<html>moved</html>".getBytes());
		InfoView info = open(startApp(), "space_raid");
		info.findViewById(R.id.play_bt).performClick();
		until(() -> "Space Raid could not be downloaded".equals(toast()));
		assertFalse(gameFile("space_raid.swf").exists());
		assertEquals("Download", text(info, R.id.play_bt));
	}

	@Test
	public void fileServerErrorIsReportedAsANetworkWarning() throws Exception {
		Files.delete(data.resolve("mstatic/swf/space_raid.swf"));
		InfoView info = open(startApp(), "space_raid");
		info.findViewById(R.id.play_bt).performClick();
		// The missing file is reported as the game name followed by the network warning, and no
		// task stays listed.
		until(() -> ("Space Raid" + info.getString(R.string.network_warning)).equals(toast()));
		assertEquals(0, AppContent.getSwfHttpTaskNum());
	}

	@Test
	public void playWritesThePageForTheRotatedScreenAndPlayViewRunsIt() throws Exception {
		// With the player installed, the play tap opens PlayView instead of the player dialog.
		installPlayer();
		InfoView info = open(startApp(), "space_raid");
		download(info);
		info.findViewById(R.id.play_bt).performClick();
		Activity play = next(info);
		assertTrue(play instanceof PlayView);
		String page = new String(Files.readAllBytes(gameFile("swf_view.html").toPath()));
		assertTrue(page.contains("src=\"space_raid.swf\""));
		// For space_raid the page takes heightPixels as its width and widthPixels as its height,
		// while block_drop in the next test keeps them in screen order.
		assertTrue(page.contains("width=\"" + AppContent.heightPixels + "\" height=\"" + AppContent.widthPixels + "\""));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
		WebView web = play.findViewById(R.id.swf_view);
		// PlayView loads the written page from the game folder through a file URL.
		assertEquals("file://" + gameFile("swf_view.html"), shadowOf(web).getLastLoadedUrl());

		AudioManager audio = play.getSystemService(AudioManager.class);
		// Volume 7 is set first; pausing PlayView must mute music to 0, and resuming must give
		// back 7.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		ActivityController<PlayView> controller = Robolectric.buildActivity(PlayView.class, play.getIntent()).setup();
		controller.pause();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		controller.resume();
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A second PlayView that is paused and destroyed without resuming must leave the volume at
		// 7.
		Robolectric.buildActivity(PlayView.class, play.getIntent()).setup().pause().stop().destroy();
		assertEquals("left without coming back", 7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		controller.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back on key up loads about:blank into the web view.
		assertEquals("about:blank", shadowOf((WebView) controller.get().findViewById(R.id.swf_view)).getLastLoadedUrl());
		// The server log must get a request containing %106%space_raid%, sent in the background.
		until(() -> server.logs.stream().anyMatch(l -> l.contains("%106%space_raid%")));
	}

	@Test
	public void pageKeepsTheScreenSizeForAGameThatDoesNotRotate() throws Exception {
		GameListView list = startApp();
		// A one-slot array, so the handler can hand the message's what back to the test.
		final int[] result = { -1 };
		HTMLWriter writer = new HTMLWriter();
		writer.setContext(list);
		writer.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message m) {
				result[0] = m.what;
			}
		});
		// Run with block_drop.swf and "0"; the page written must keep widthPixels as its width and
		// heightPixels as its height.
		writer.execute("block_drop.swf", "0");
		until(() -> result[0] == HTMLWriter.SUCCESS);
		String page = new String(Files.readAllBytes(gameFile("swf_view.html").toPath()));
		assertTrue(page.contains("width=\"" + AppContent.widthPixels + "\" height=\"" + AppContent.heightPixels + "\""));
	}

	@Test
	public void withoutThePlayerPlayOffersThePlayer() throws Exception {
		InfoView info = open(startApp(), "block_drop");
		download(info);
		info.findViewById(R.id.play_bt).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.flash_install_market));
		// Without the player, the play tap shows the player dialog and starts no activity until a
		// link is chosen.
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
		directPlayerLink(dialog);
	}

	@Test
	public void gridEditModeDeletesADownloadedGameAfterAsking() throws Exception {
		GameListView list = startApp();
		InfoView info = open(list, "space_raid");
		download(info);
		info.finish();
		list.findViewById(R.id.btn_fvt).performClick();
		idle();
		GridView grid = list.findViewById(R.id.favoritelist);
		assertEquals(1, grid.getAdapter().getCount());
		list.findViewById(R.id.edit_fav).performClick();
		idle();
		// The downloaded game is the grid's only favourite, and edit mode shows the delete mark on
		// each item.
		assertTrue(shown(grid.getChildAt(0), R.id.del_favo));

		// In edit mode a tap on an item asks with del_tip before deleting.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.del_tip), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Yes deletes the game file and the favourite row and resets loaded to 0; with no
		// favourites left, favotip is shown.
		assertFalse(gameFile("space_raid.swf").exists());
		assertEquals(null, column("favoritelist", "space_raid", "_id"));
		assertEquals("0", column("gamelist", "space_raid", "loaded"));
		assertEquals("Deleted: Space Raid", toast());
		assertTrue(shown(list, R.id.favotip));
	}
}
