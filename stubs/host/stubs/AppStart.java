/*
 * Stand-in for the device and its launcher, the host program that runs the app here: Robolectric
 * with the stand-in servers. It loads the framework's classes once, as a device has them loaded,
 * launches the manifest's launcher activity, runs the loopers on the real clock and the background
 * tasks, answers a dialog that waits for the player as a player would (its first button),
 * follows each activity that the app starts by itself, and prints every screen it reaches as text.
 * Run: mvn -q test -Dtest=AppStart
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ArcadeServer server = new ArcadeServer(Paths.get("stubs/data")).start();
		System.out.println(screen(toGameList(true)));
		server.stop();
	}

	/**
	 * Launches the app from its launcher intent and runs it until it has gone on to the game list
	 * and loaded it, answering the guide dialog; prints each screen on the way when asked.
	 */
	public static Activity toGameList(boolean print) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		if (print) {
			System.out.println(screen(activity));
		}
		Dialog answered = null;
		for (int i = 0; i < 100 && !(activity = follow(activity)).getClass().getSimpleName().equals("GameListView"); i++) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog != answered) {
				if (print) {
					System.out.println(screen(dialog.getWindow().getDecorView(), "Dialog"));
				}
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				answered = dialog;
			}
		}
		run(2000);
		return activity;
	}

	/** Builds and shows the activity that an intent names, as the system would. */
	public static Activity launch(Intent intent) throws ReflectiveOperationException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		preload();
		long start = System.nanoTime();
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// the main thread was busy that long: what it had posted for meanwhile is due now, as on a device
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - start));
		return activity;
	}

	private static boolean preloaded;

	/**
	 * Loads the framework's classes that an activity and the app's views use, as a device has
	 * them loaded before any app starts, so that the first screen comes up as fast as on a device:
	 * the splash's own thread gives it two seconds on the real clock.
	 */
	public static void preload() throws ReflectiveOperationException {
		if (preloaded) {
			return;
		}
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		for (java.lang.reflect.Field layout : Class.forName(host.getPackageName() + ".R$layout").getFields()) {
			try {
				host.getLayoutInflater().inflate(layout.getInt(null), null);
			} catch (android.content.res.Resources.NotFoundException e) {
				// R.java names layouts that the app never shows
			}
		}
		host.finish();
		shadowOf(Looper.getMainLooper()).idle();
		preloaded = true;
	}

	/** Runs the app for a while; returns the activity it started meanwhile, else the current one. */
	public static Activity follow(Activity current) throws Exception {
		run(100);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null || next.getComponent() == null ? current : launch(next);
	}

	/**
	 * Lets the background threads run for about ms milliseconds, and the main looper's clock keep
	 * pace with them: the app's threads wait on the real clock for what its handlers do.
	 */
	public static void run(long ms) throws InterruptedException {
		long start = System.nanoTime();
		for (long t = start, now; (t - start) / 1000000 < ms; t = now) {
			Thread.sleep(20);
			now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - t));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String screen(Activity activity) {
		return screen(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
	}

	/** The visible texts of a window, one line each; a list row's texts share a line. */
	public static String screen(View root, String title) {
		StringBuilder out = new StringBuilder("=== " + title + " ===\n");
		texts(root, out, "\n");
		return out.toString();
	}

	private static void texts(View v, StringBuilder out, String sep) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof RatingBar) {
			out.append("[rating ").append(((RatingBar) v).getRating()).append("]").append(sep);
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			if (v instanceof CompoundButton) {
				out.append(((CompoundButton) v).isChecked() ? "(x) " : "( ) ");
			}
			out.append(((TextView) v).getText()).append(sep);
		} else if (v instanceof AdapterView && !(v instanceof android.widget.Spinner)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.append("  - ");
				texts(((ViewGroup) v).getChildAt(i), out, " | ");
				out.append("\n");
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out, sep);
			}
		}
	}
}
