package com.draralor.maqiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;

import com.draralor.maqiu.activity.GameListView;
import com.draralor.maqiu.httphelper.DownloadAsynTask;
import com.draralor.maqiu.service.ServiceHelper;
import com.draralor.maqiu.util.MLog;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppStart;

public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsTheGuideAddsTheShortcutAndGoesOnToTheGameList() throws Exception {
		ActivityController<MochiArcade> splash = Robolectric.buildActivity(MochiArcade.class).setup();
		AppStart.run(600);
		AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		assertTrue(shown(guide.findViewById(R.id.dialog).getRootView(), R.id.shortcutly));
		guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertEquals("GameListView", next(splash.get()).getClass().getSimpleName());
		assertTrue(splash.get().isFinishing());
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("hasacti", app.getSharedPreferences("acti_info", 0).getString("acti", null));

		ShadowDialog.reset();
		Robolectric.buildActivity(MochiArcade.class).setup();
		AppStart.run(600);
		assertNull("a second launch shows no guide", ShadowDialog.getLatestDialog());
	}

	@Test
	public void pendingGuideWithoutThePlayerOffersThePlayerAndCancelClosesTheSplash() throws Exception {
		ActivityController<MochiArcade> splash = Robolectric.buildActivity(MochiArcade.class).setup();
		AppStart.run(600);
		splash.pause().resume();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shown(dialog.findViewById(R.id.dialog).getRootView(), R.id.flashtip));
		assertFalse(shown(dialog.findViewById(R.id.dialog).getRootView(), R.id.shortcutly));

		directPlayerLink(dialog);

		splash.pause().resume();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void newerApkIsOfferedSavedAndInstalled() throws Exception {
		serve("feed/version_control.json", "{\"apk\":10100,\"game_list\":3}".getBytes());
		byte[] apk = { 0x50, 0x4b, 0x03, 0x04, 1, 2, 3, 4, 5, 6 };
		new java.io.File(data.toFile(), "mstatic/apk").mkdirs();
		serve("apk/mochi_android_v1_01_00_001.apk", apk);
		GameListView list = startApp();

		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.new_tip), shadowOf(offer).getMessage().toString());
		holdBackgroundTasks();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		android.app.NotificationManager nm = list.getSystemService(android.app.NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		releaseBackgroundTasks();
		until(() -> shadowOf(app).peekNextStartedActivity() != null);

		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(10, gameFile("mochi_android_v1_01_00_001.apk").length());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void updateSentWithoutALengthIsSavedWhole() throws Exception {
		serve("feed/version_control.json", "{\"apk\":10100,\"game_list\":3}".getBytes());
		startApp();
		byte[] apk = new byte[3000];
		apk[0] = 0x50;
		apk[1] = 0x4b;
		apk[2] = 0x03;
		apk[3] = 0x04;
		// a length of 0 sends the reply chunked
		answerWith("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(apk);
			ex.close();
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(java.util.Arrays.equals(apk, java.nio.file.Files.readAllBytes(gameFile("mochi_android_v1_01_00_001.apk").toPath())));
	}

	@Test
	public void updateThatIsNotAnApkIsRefused() throws Exception {
		serve("feed/version_control.json", "{\"apk\":10100,\"game_list\":3}".getBytes());
		new java.io.File(data.toFile(), "mstatic/apk").mkdirs();
		serve("apk/mochi_android_v1_01_00_001.apk", "<html>not found</html>".getBytes());
		GameListView list = startApp();
		holdBackgroundTasks();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		android.app.NotificationManager nm = list.getSystemService(android.app.NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		releaseBackgroundTasks();
		until(() -> shadowOf(nm).size() == 0);

		AppStart.run(200);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void eventsReachTheLogSinkAndThoseThatFailAreSentWithTheNextSuccess() throws Exception {
		startApp();
		assertEquals(1, count(server.logs, "%300%"));
		assertEquals(1, count(server.logs, "%100%"));
		assertEquals(1, count(server.logs, "%101%"));

		cutNetwork();
		MLog.a(MLog.ACTIONCODE.FAVOGAME, "block_drop");
		AppStart.run(500);
		java.io.File saved = new java.io.File(app.getFilesDir(), "mlogin.log");
		assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath())).contains("%107%block_drop%"));

		restoreNetwork();
		MLog.a(MLog.ACTIONCODE.EXITAPP);
		AppStart.run(500);
		assertEquals(1, count(server.logs, "%107%block_drop%"));
		assertEquals(1, count(server.logs, "%111%"));
		assertFalse(saved.exists());

		startApp();
		assertEquals("the install record goes once", 1, count(server.logs, "%300%"));
	}

	private static int count(List<String> logs, String part) {
		int n = 0;
		for (String l : logs) {
			n += l.contains(part) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void startUpChainsTheCrashHandlerAndRegistersTheApplication() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] seen = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
		try {
			// a three-part version name falls back to the oldest version
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.2";
			startApp();
			assertTrue(app instanceof MochiApplication);
			assertNotNull(((MochiApplication) app).getSqlhelp());
			assertSame(app, MochiApplication.getInstance());
			assertEquals(app.getFilesDir(), AppContent.getInstance().getFilesDir());
			assertEquals(9000, MLog.getCurVersion());
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			assertTrue(handler instanceof com.draralor.maqiu.exception.DefaultExceptionHandler);
			RuntimeException crash = new RuntimeException("crash");
			handler.uncaughtException(Thread.currentThread(), crash);
			assertEquals(crash, seen[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void resumableDownloadAndJsonStreamReaderWork() throws Exception {
		startApp();
		byte[] whole = java.nio.file.Files.readAllBytes(data.resolve("mstatic/swf/block_drop.swf"));
		java.nio.file.Files.write(gameFile("block_drop.swf.tmp").toPath(), java.util.Arrays.copyOf(whole, 5000));
		DownloadAsynTask task = blockDrop();
		android.widget.TextView percent = new android.widget.TextView(app);
		task.setProgressBar(null, percent);
		assertEquals("0%", percent.getText().toString());
		Message done = download(task);
		assertTrue(task.isFinished());
		assertEquals(DownloadAsynTask.STATUS_FINISHED, done.what);
		assertEquals("block_drop.swf", done.obj);
		assertTrue(java.util.Arrays.equals(whole, java.nio.file.Files.readAllBytes(gameFile("block_drop.swf.tmp").toPath())));

		serve("feed/messages.json", "[{\"what\":5,\"arg1\":7},{\"what\":6}]".getBytes());
		List<Message> messages = ServiceHelper.getInstance().readJsonStream("http://cdn.arcade.example/mstatic/feed/messages.json");
		assertEquals(2, messages.size());
		assertEquals(7, messages.get(0).arg1);
		assertEquals(6, messages.get(1).what);
	}

	@Test
	public void downloadTaskStopsWhenAskedAndFailsOnACutOrRefusedRange() throws Exception {
		startApp();
		DownloadAsynTask stopped = blockDrop();
		stopped.setStop(true);
		assertEquals(DownloadAsynTask.STATUS_STOPED, download(stopped).what);
		assertEquals(0, gameFile("block_drop.swf.tmp").length());

		// the file's length comes whole; its range is cut short, then refused
		byte[] whole = java.nio.file.Files.readAllBytes(data.resolve("mstatic/swf/block_drop.swf"));
		boolean[] refuse = { false };
		answerWith("/", ex -> {
			if (ex.getRequestHeaders().getFirst("Range") == null) {
				ex.sendResponseHeaders(200, whole.length);
				ex.getResponseBody().write(whole);
			} else if (refuse[0]) {
				ex.sendResponseHeaders(503, -1);
			} else {
				ex.sendResponseHeaders(206, whole.length);
				ex.getResponseBody().write(whole, 0, 1000);
			}
			ex.close();
		});
		DownloadAsynTask cut = blockDrop();
		assertEquals(DownloadAsynTask.STATUS_FAILED, download(cut).what);
		assertFalse(cut.isFinished());
		assertEquals(1000, gameFile("block_drop.swf.tmp").length());
		refuse[0] = true;
		assertEquals(DownloadAsynTask.STATUS_FAILED, download(blockDrop()).what);
		assertEquals(1000, gameFile("block_drop.swf.tmp").length());
	}

	private static DownloadAsynTask blockDrop() {
		return new DownloadAsynTask("block_drop.swf", "http://cdn.arcade.example/mstatic/swf/block_drop.swf");
	}

	/** Runs the task and returns the message it sends when it ends. */
	private static Message download(DownloadAsynTask task) throws Exception {
		final Message[] done = new Message[1];
		task.setHandler(new android.os.Handler(android.os.Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				done[0] = Message.obtain(m);
			}
		});
		task.execute();
		until(() -> done[0] != null);
		return done[0];
	}
}
