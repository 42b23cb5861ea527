/*
 * Gives every test a fresh server and a fresh app. Before each test the stubs/data tree is copied
 * into a temporary folder, ArcadeServer serves that copy, and the static state in AppContent is
 * reset; after each test every server is stopped. The app's HTTP is rerouted through the
 * http.proxyPort system property, which cutNetwork, restoreNetwork and answerWith rewrite. The
 * other helpers drive the app through AppStart, read its database, views and toasts, and hold or
 * release its background tasks.
 */
package com.draralor.maqiu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.draralor.maqiu.activity.GameListView;
import com.draralor.maqiu.service.ServiceHelper;
import com.draralor.maqiu.service.ServiceHost;
import com.draralor.maqiu.util.MLog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.AppStart;
import stubs.ArcadeServer;

/** Starts the stand-in servers on a copy of stubs/data and runs the app as its launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * A new empty folder for each test, deleted after it, so files served or written in one test
	 * never carry over to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected ArcadeServer server;
	/**
	 * The http.proxyPort value read just after ArcadeServer starts, kept so that restoreNetwork
	 * can undo both cutNetwork and answerWith.
	 */
	private String serverPort;
	/**
	 * Every server made by answerWith, kept so that stopServers can stop them and no handler
	 * outlives its test.
	 */
	private final java.util.List<HttpServer> fakes = new java.util.ArrayList<>();
	protected Path data;
	protected Application app;

	@Before
	public void startServers() throws Exception {
		data = tmp.newFolder("data").toPath();
		Path from = Paths.get("stubs/data");
		// Files.walk lists each folder before what it holds, so copying a folder first creates the
		// empty folder that its files then go into. The root itself maps to data, which
		// REPLACE_EXISTING lets it replace while it is still empty.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, data.resolve(from.relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = new ArcadeServer(data).start();
		serverPort = System.getProperty("http.proxyPort");
		app = RuntimeEnvironment.getApplication();
		AppStart.preload();
		// the app's static state lives as long as its process: a new test is a new process
		AppContent.tab = 1;
		AppContent.mloaderList = null;
		AppContent.mNeedReLoadThumbnail = true;
		AppContent.mIsUpdateNow = false;
	}

	@After
	public void stopServers() {
		server.stop();
		for (HttpServer fake : fakes) {
			// A delay of 0 seconds closes each server at once, even while a handler is still
			// waiting on a latch.
			fake.stop(0);
		}
	}

	protected GameListView startApp() throws Exception {
		// The result is cast to GameListView, so a launch that ends on another screen fails here
		// with a ClassCastException.
		return (GameListView) AppStart.toGameList(false);
	}

	/** Replaces a file that the file server serves, under mstatic/. */
	protected void serve(String name, byte[] body) throws Exception {
		// The write goes into this test's copy, so the change lasts only for this test and the
		// next request sees it. The subfolder must already exist, or Files.write throws.
		Files.write(data.resolve("mstatic").resolve(name), body);
	}

	protected File gameFile(String name) {
		// The tests pass names such as space_raid.swf and space_raid.swf.tmp, the latter being the
		// part of a download that is still coming.
		return new File(AppContent.mFilePath, name);
	}

	/** Points the app's HTTP at a port where nothing listens. */
	protected void cutNetwork() {
		// The port stays cut until restoreNetwork runs or answerWith sets it again.
		System.setProperty("http.proxyPort", "1");
	}

	protected void restoreNetwork() {
		System.setProperty("http.proxyPort", serverPort);
	}

	/** A server that answers every request with one status and body, in place of the stand-in. */
	protected HttpServer answerAll(int status, String body) throws Exception {
		// The text is sent as UTF-8 bytes, so the declared length counts bytes, not characters.
		return answerAll(status, body.getBytes(StandardCharsets.UTF_8));
	}

	protected HttpServer answerAll(int status, byte[] b) throws Exception {
		return answerWith("/", ex -> {
			// The exact length is declared before the body. For an empty body this passes 0, which
			// HttpServer takes to mean a chunked reply.
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	/** A server that answers the requests under a path with the handler, in place of the stand-in. */
	protected HttpServer answerWith(String path, com.sun.net.httpserver.HttpHandler handler) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below, and a backlog of 0
		// takes the default.
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// each request on a thread of its own: a reply that is held back holds up no other
		fake.setExecutor(r -> {
			Thread t = new Thread(r);
			// Daemon threads, so a handler still waiting on a latch cannot keep the test JVM
			// alive.
			t.setDaemon(true);
			t.start();
		});
		// Contexts match by path prefix: "/" catches every request, while a narrower path leaves
		// all other paths to HttpServer's own 404.
		fake.createContext(path, handler);
		fake.start();
		fakes.add(fake);
		// The newest server takes the proxy port, so the last one created is the one the app talks
		// to until restoreNetwork points it back at ArcadeServer.
		System.setProperty("http.proxyPort", String.valueOf(fake.getAddress().getPort()));
		return fake;
	}

	/** Posts a remark through the app's own service client. */
	protected void postRemark(String gameId, int star, String comment) throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("game_id", gameId);
		p.put("rank_user_id", MLog.getUserId());
		p.put("comment", comment);
		p.put("star", String.valueOf(star));
		// The parameters are URL-encoded by the app's ServiceHost and posted with its
		// ServiceHelper, so the remark takes the same path as one made in the app. The reply is
		// parsed as ResultInfo, and the star goes as text, so 4 is sent as "4".
		ServiceHelper.getInstance().postData(ServiceHost.getInstance().addRemarkURL(),
				ServiceHost.getInstance().encodeUrl(p), com.draralor.maqiu.model.ResultInfo.class);
	}

	protected void installPlayer() {
		PackageInfo player = new PackageInfo();
		player.packageName = "com.adobe.flashplayer";
		player.versionName = "11.1";
		// Only a package name and a version name are set; that is enough for a package manager
		// lookup of the player to find it.
		shadowOf(app.getPackageManager()).installPackage(player);
	}

	/**
	 * Picks the player's direct link in its dialog on a device whose only browser is not the
	 * stock one; that browser is asked to open the player's file.
	 */
	protected void directPlayerLink(android.app.AlertDialog dialog) {
		android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
		// The browser activity and its filter are registered on Robolectric's package manager, so
		// a view intent for http or https resolves to it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		android.content.IntentFilter web = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
		web.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		// With checkActivities on, starting an intent that nothing resolves fails, so the link has
		// to reach the browser to pass.
		shadowOf(app).checkActivities(true);
		((android.widget.RadioButton) dialog.findViewById(R.id.flash_install_maqiu)).setChecked(true);
		// The direct-link choice is checked before the positive button, which then acts on that
		// choice.
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Only the path of the started intent's URI is checked, so the host it points at is free
		// to change.
		org.junit.Assert.assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith("/apk/Adobe_Flash_Player.apk"));
	}

	/** Runs the app until the condition holds; fails after ten seconds. */
	protected static void until(java.util.function.BooleanSupplier condition) throws Exception {
		// 200 rounds of 50 ms make the ten seconds; the condition is checked before each round, so
		// one that already holds costs no running at all.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			AppStart.run(50);
		}
		// Checked once more, so a condition that became true during the last round still passes.
		org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Copy-on-write, so that tasks added from other threads cannot break the loop in
	 * releaseBackgroundTasks.
	 */
	private final java.util.List<Runnable> held = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Background tasks wait until released, so that what shows while they run can be seen. */
	protected void holdBackgroundTasks() {
		// ShadowPausedAsyncTask.overrideExecutor replaces the executor that AsyncTask work runs
		// on; adding the work to held means it does not start until released.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	protected void releaseBackgroundTasks() {
		// The executor is switched first, so tasks that the released work queues are not held
		// again. Each task gets its own thread, so one that blocks does not stall the rest.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
		for (Runnable r : held) {
			new Thread(r).start();
		}
		// Cleared so that a later hold and release does not run the same tasks twice.
		held.clear();
	}

	protected static void idle() {
		// Runs everything already posted to the main looper, without moving the clock forward for
		// delayed posts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps the game's row in the list, as a player does, and returns its details screen. */
	protected com.draralor.maqiu.activity.InfoView open(GameListView list, String tag) throws Exception {
		// Every adapter row is scanned, since the game may sit at any position; the cursor's
		// column 6 is compared with the tag.
		for (int i = 0; i < list.gamelist.getAdapter().getCount(); i++) {
			android.database.Cursor row = (android.database.Cursor) list.gamelist.getAdapter().getItem(i);
			if (row.getString(6).equals(tag)) {
				// With a null view, performItemClick still calls the list's item click listener
				// with the row's position and id, as a tap would.
				list.gamelist.performItemClick(null, i, list.gamelist.getAdapter().getItemId(i));
				return (com.draralor.maqiu.activity.InfoView) next(list);
			}
		}
		// No row with that tag fails the test, with the tag as the message.
		throw new AssertionError(tag);
	}

	protected Activity next(Activity current) throws Exception {
		Activity next = AppStart.follow(current);
		// AppStart.follow is asked up to 101 times in all. If the screen never changes, current
		// itself is returned, and a caller's cast, such as the one in open, then fails.
		for (int i = 0; i < 100 && next == current; i++) {
			next = AppStart.follow(current);
		}
		return next;
	}

	/** A column of a game's row in one of the app's two tables. */
	protected static String column(String table, String tag, String column) {
		android.database.Cursor c = AppContent.sqlhelp.getReadableDatabase().rawQuery(
				"select " + column + " from " + table + " where game_tag = ?", new String[] { tag });
		// No matching row gives null, which the tests use to assert that a row is gone; only the
		// first match is read.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	protected static String text(Activity a, int id) {
		// Searching the window's decor view finds ids anywhere in the activity's own window, but
		// not in dialogs.
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View v, int id) {
		// A missing id gives a NullPointerException, and a view that is not a TextView gives a
		// ClassCastException.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity a, int id) {
		return shown(a.getWindow().getDecorView(), id);
	}

	protected static boolean shown(View a, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both give false; the visibility of parent
		// views is not checked.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static String toast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			// No toast has been shown in this test.
			return null;
		}
		// A toast with a custom TextView gives that view's text; otherwise Robolectric's record of
		// the text set on the toast is used.
		return t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
	}
}
