/*
 * Checks the game list screen end to end against the server. It covers syncing the feed into the
 * gamelist table, retrying after a failed fetch, downloading and retrying thumbnails, ratings
 * fetched into both tables, the category filter, the tabs, leaving by the back key while a
 * download runs, and upgrading a version 1 database. Each test starts the app with startApp, acts
 * as a player would, and reads the outcome from the database, the views and the last toast.
 */
package com.draralor.maqiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.draralor.maqiu.activity.GameListView;
import com.draralor.maqiu.util.MLog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CatalogueTest extends AppTestBase {

	private static int rows(String table) {
		// Counts rows through the app's own getCursor and closes the cursor afterwards, so no
		// query stays open.
		Cursor c = AppContent.sqlhelp.getCursor(table);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Leaves the app by the back key's dialog, as a player does. */
	private static void exit(GameListView list) {
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the confirm tap posted, so that a following startApp acts as a fresh launch.
		idle();
	}

	@Test
	public void syncStoresTheFeedOnceAndShowsIt() throws Exception {
		String feed = new String(Files.readAllBytes(data.resolve("mstatic/feed/m_feed_cn.json")));
		// The feed is edited on disk before the start: every "Driving" category becomes "Racing".
		// The assertion below then expects street_racer to be stored under Others.
		serve("feed/m_feed_cn.json", feed.replace("\"Driving\"", "\"Racing\"").getBytes());
		GameListView list = startApp();
		assertEquals(4, rows("gamelist"));
		assertEquals(4, list.gamelist.getAdapter().getCount());
		assertEquals(3, app.getSharedPreferences("slc", 0).getInt("version", 0));
		assertEquals("Others", column("gamelist", "street_racer", "category"));

		// An empty feed is served before the second start, so still having four rows afterwards
		// shows the empty list was never taken in.
		serve("feed/m_feed_cn.json", "{\"games\":[]}".getBytes());
		exit(list);
		startApp();
		assertEquals("an up-to-date list is not fetched again", 4, rows("gamelist"));
	}

	@Test
	public void unreachableServerOffersRetryWhichLoadsTheList() throws Exception {
		cutNetwork();
		GameListView list = startApp();
		assertEquals(list.getString(R.string.network_warning), toast());
		// The failed first fetch leaves a warning toast, the retry button and no rows.
		assertTrue(shown(list, R.id.retry));
		assertEquals(0, rows("gamelist"));

		restoreNetwork();
		list.findViewById(R.id.retry).performClick();
		// The retry's load runs in the background, so the test waits for the rows instead of
		// asserting at once.
		until(() -> rows("gamelist") == 4);
		assertFalse(shown(list, R.id.retry));
	}

	@Test
	public void thumbnailsAreDownloadedAndShownAndAFailedOneIsAskedForAgain() throws Exception {
		byte[] png = Files.readAllBytes(data.resolve("mstatic/thumbs/block_drop.png"));
		// block_drop's image is removed from the server, so its thumbnail fails to download while
		// space_raid's succeeds.
		Files.delete(data.resolve("mstatic/thumbs/block_drop.png"));
		GameListView list = startApp();
		assertTrue(gameFile("space_raid").isFile());
		// A thumbnail_url starting with done marks a thumbnail already saved, while block_drop's
		// keeps its URL so that it can be requested again.
		assertTrue(column("gamelist", "space_raid", "thumbnail_url").startsWith("done"));
		ImageView thumb = list.gamelist.getChildAt(0).findViewById(R.id.game_thumbnailurl);
		assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
		assertFalse(column("gamelist", "block_drop", "thumbnail_url").startsWith("done"));

		// The image is put back before the next start, which must request it again and save it.
		serve("thumbs/block_drop.png", png);
		exit(list);
		startApp();
		until(() -> column("gamelist", "block_drop", "thumbnail_url").startsWith("done"));
		assertTrue(gameFile("block_drop").isFile());
	}

	@Test
	public void ratingsAreStoredInBothTablesAndShownInTheRows() throws Exception {
		GameListView list = startApp();
		AppContent.sqlhelp.addGameList("Space Raid", "x", "y", "t", "new", "space_raid", "Shooting", "c", "d",
				0, 1, 0, 0, 1, 2, "20004", "0", "0", 0, 100, "favoritelist");
		Files.write(gameFile("space_raid.swf").toPath(), new byte[] { 'F', 'W', 'S', 9 });
		postRemark("space_raid", 4, "fun game");
		postRemark("space_raid", 3, "good");
		exit(list);

		// a device whose numbers take a decimal comma
		java.util.Locale before = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			list = startApp();
			// Remarks of 4 and 3 average 3.5. Under the German locale a formatted number would
			// read 3,5, so seeing "3.5" shows the value is stored without the locale's decimal
			// comma.
			until(() -> "3.5".equals(column("favoritelist", "space_raid", "rating")));
		} finally {
			// Restored in finally, so that a timeout cannot leave the German locale in place for
			// later code.
			java.util.Locale.setDefault(before);
		}
		assertEquals("3.5", column("gamelist", "space_raid", "rating"));
		// The comments column holds the number of remarks, here 2.
		assertEquals("2", column("favoritelist", "space_raid", "comments"));

		// with no favourite the start shows the list; the ratings are held until the list and its
		// category filter have loaded, and the rows must then take them without a tap
		AppContent.sqlhelp.deleteGame("space_raid", "favoritelist");
		// A third remark of 5 makes the average (4+3+5)/3 = 4, which the first row must reach.
		postRemark("space_raid", 5, "great");
		exit(list);
		holdBackgroundTasks();
		GameListView again = startApp();
		releaseBackgroundTasks();
		// The first release lets the start's list and filter load. Holding again keeps the rating
		// fetch queued, so after a second of running the first row still shows the stored 3.5.
		holdBackgroundTasks();
		stubs.AppStart.run(1000);
		assertEquals(3.5f, ((RatingBar) again.gamelist.getChildAt(0).findViewById(R.id.remark_list_rating)).getRating(), 0.01f);
		releaseBackgroundTasks();
		// Once released, the fetched 4 must reach the row without any tap.
		until(() -> ((RatingBar) again.gamelist.getChildAt(0).findViewById(R.id.remark_list_rating)).getRating() == 4f);
	}

	@Test
	public void categoryFilterShowsEachSetWithItsCount() throws Exception {
		GameListView list = startApp();
		Spinner spinner = list.findViewById(R.id.chose_category);
		// Five entries; position 4 is Shooting, 1 is Favourites and 0 is all games, as the toasts
		// below show.
		assertEquals(5, spinner.getCount());
		assertEquals("Shooting", spinner.getItemAtPosition(4));

		spinner.setSelection(4);
		idle();
		assertEquals(2, list.gamelist.getAdapter().getCount());
		// Each selection also toasts the set's name and its count: two of the four games are
		// Shooting.
		assertEquals("Shooting games: 2", toast());

		spinner.setSelection(1);
		idle();
		assertEquals(0, list.gamelist.getAdapter().getCount());
		assertEquals("Favourites: 0", toast());
		// An empty favourites set shows the tip that asks the player to add a favourite.
		assertTrue(shown(list, R.id.addfavotip));

		spinner.setSelection(0);
		idle();
		assertEquals(4, list.gamelist.getAdapter().getCount());
		assertEquals("All games: 4", toast());
	}

	@Test
	public void tabsSwitchPagesAndTheAboutPageShowsTheUid() throws Exception {
		GameListView list = startApp();
		FrameLayout pages = list.findViewById(R.id.viewgroup);
		list.findViewById(R.id.btn_fvt).performClick();
		assertTrue(shown(pages.getChildAt(1), R.id.favotip));
		// The pages are children of one FrameLayout: 0 is the list, 1 the favourites and 2 the
		// about page. A visibility of 0 is View.VISIBLE.
		assertNotEquals(0, pages.getChildAt(0).getVisibility());
		list.findViewById(R.id.btn_abo).performClick();
		assertEquals(0, pages.getChildAt(2).getVisibility());
		// The about page shows the user id from MLog after "UID:".
		assertEquals("UID:" + MLog.getUserId(), text(list, R.id.uid));
		list.findViewById(R.id.btn_lst).performClick();
		assertEquals(0, pages.getChildAt(0).getVisibility());
	}

	@Test
	public void backAsksBeforeLeavingAndYesStopsTheDownloads() throws Exception {
		GameListView list = startApp();
		assertFalse("other keys go on to the system", list.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(list.getString(R.string.exit_tip), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button keeps the app open, so the same list screen is used below.
		idle();

		// a large game whose first tenth comes at once and the rest when the player has left
		byte[] whole = new byte[1000000];
		// The data begins with F, W, S, like the game files that the other tests write.
		whole[0] = 'F';
		whole[1] = 'W';
		whole[2] = 'S';
		CountDownLatch left = new CountDownLatch(1);
		File part = gameFile("space_raid.swf.tmp");
		android.app.Activity info = open(list, "space_raid");
		// Set after the details screen is open, so only the game download goes to this server, and
		// every other path gets a 404.
		answerWith("/mstatic/swf/", ex -> {
			ex.sendResponseHeaders(200, whole.length);
			ex.getResponseBody().write(whole, 0, whole.length / 10);
			ex.getResponseBody().flush();
			try {
				left.await();
				ex.getResponseBody().write(whole, whole.length / 10, whole.length - whole.length / 10);
				ex.close();
			} catch (InterruptedException | java.io.IOException e) {
			}
		});
		info.findViewById(R.id.play_bt).performClick();
		// Kept here because once the player has left, AppContent no longer lists the task.
		SwfHttpTask task = AppContent.getSwfHttpTask("space_raid");
		until(() -> part.length() == whole.length / 10);
		info.finish();

		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With a download running, the back dialog shows exit_down_tip instead of exit_tip.
		assertEquals(list.getString(R.string.exit_down_tip), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		exit(list);
		// The rest of the file is released only after the player has left.
		left.countDown();
		until(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertTrue(list.isFinishing());
		// The task ends, none is listed, no finished game file exists and the part stays short.
		// The progress kept is 10, that is, 100000 of 1000000 bytes.
		assertEquals(0, AppContent.getSwfHttpTaskNum());
		assertFalse(gameFile("space_raid.swf").exists());
		assertTrue(part.length() < whole.length);
		assertEquals("10", column("gamelist", "space_raid", "loadedprogress"));

		// The next start goes back to ArcadeServer and must show the row as paused.
		restoreNetwork();
		list = startApp();
		assertEquals(list.getString(R.string.down_status_pause), text(list.gamelist.getChildAt(0), R.id.down_status));
		assertTrue(shown(list.gamelist.getChildAt(0), R.id.down_status));
	}

	@Test
	public void versionOneDatabaseIsUpgradedKeepingRowsAndGamesWithoutTheirFileAreDropped() throws Exception {
		// The version 1 column layout, used for both tables.
		String old = "(_id integer primary key autoincrement,name text,thumbnail_url text,swf_url text,tips text,"
				+ "tags text,game_tag text,category text,description text,recommendation integer,feature_type integer,"
				+ "play_count integer,created text,favorite integer,rotation integer,loaded integer)";
		// Created at the path the app opens as mochibox, before the app starts, so that the app
		// finds a version 1 database.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mochibox"), null);
		db.execSQL("create table gamelist" + old);
		db.execSQL("create table favoritelist" + old);
		for (String tag : new String[] { "block_drop", "space_raid" }) {
			ContentValues v = new ContentValues();
			v.put("name", tag);
			v.put("thumbnail_url", "x");
			v.put("game_tag", tag);
			v.put("category", "Puzzles");
			v.put("favorite", 1);
			v.put("loaded", 2);
			db.insert("favoritelist", null, v);
		}
		// The version is stored in the database itself, and the app's helper compares it with its
		// own.
		db.setVersion(1);
		db.close();
		File folder = new File(((MochiApplication) app).getFilePath());
		folder.mkdirs();
		// Only block_drop gets a game file, so space_raid is expected to be dropped.
		Files.write(new File(folder, "block_drop.swf").toPath(), new byte[] { 'F', 'W', 'S', 9 });

		startApp();
		assertEquals(1, rows("favoritelist"));
		assertEquals("2", column("favoritelist", "block_drop", "loaded"));
		// The surviving favourite keeps its loaded value of 2 and its _id of 1, and is also added
		// to gamelist.
		assertEquals("1", column("favoritelist", "block_drop", "_id"));
		assertEquals("2", column("gamelist", "block_drop", "loaded"));
		assertEquals(null, column("favoritelist", "space_raid", "name"));
	}
}
