/*
 * Simulates the game side of the push-notification service and prints what the service does each
 * second, for manual runs. start installs a launcher activity for the service's own package, seeds
 * the shared counters and starts MyService. run then drives the main looper one second at a time
 * until the service stops itself. Each second it prints the saved counters and the service flag,
 * then lists and clears the posted notifications. MyServiceTest reuses start, prefs, tick and
 * KEYS.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the game's part: installs the game with a launcher activity, writes the counters of
 * -Dcounters, starts MyService and prints each second what the service saved and posted.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	/**
	 * Order matters: start writes the n-th given counter to KEYS[n], and MyServiceTest maps
	 * notification id k to KEYS[k-1].
	 */
	static final String[] KEYS = { "TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer" };

	/**
	 * The launcher activity is registered under the service's PackageName so that
	 * getLaunchIntentForPackage resolves. Counters beyond the ones given stay unwritten, and more
	 * than six throws ArrayIndexOutOfBoundsException. Called with no counters, it leaves earlier
	 * saved values in place.
	 */
	static MyService start(int... counters) {
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		String game = controller.get().PackageName;
		ComponentName launcher = new ComponentName(game, game + ".Game");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(launcher);
		packages.addIntentFilterForActivity(launcher, filter);
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < counters.length; i++)
			editor.putInt(KEYS[i], counters[i]);
		// commit writes synchronously, so the counters are stored before the service's onCreate
		// and first command read them.
		editor.commit();
		return controller.create().startCommand(0, 1).get();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	}

	static void tick() {
		// Runs every main-looper task due within the next second, which is one step of the
		// service's timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void run() {
		String[] given = System.getProperty("counters", "").split(",");
		// Splitting an empty property yields one empty string, hence the isEmpty check; "5000, 3"
		// becomes {5000, 3}, and a non-number throws NumberFormatException.
		int[] counters = new int[given[0].isEmpty() ? 0 : given.length];
		for (int i = 0; i < counters.length; i++)
			counters[i] = Integer.parseInt(given[i].trim());
		// The default of -1 never equals second - 1, which starts at 0, so without -DstopAfter the
		// stop flag is never raised.
		int stopAfter = Integer.getInteger("stopAfter", -1);
		MyService service = start(counters);
		NotificationManager manager = service.getSystemService(NotificationManager.class);
		// The loop has no other exit; if the service never stops itself, it runs forever.
		for (int second = 1; !shadowOf(service).isStoppedBySelf(); second++) {
			// With stopAfter=2 the flag is set before the third tick, so the third printed second
			// shows the stop.
			if (second - 1 == stopAfter)
				MyService.StopService = true;
			tick();
			StringBuilder line = new StringBuilder(second + "s");
			for (String key : KEYS)
				line.append(' ').append(key).append('=').append(prefs().getInt(key, 0));
			System.out.println(line + " isServiceActive=" + MyService.isServiceActive);
			for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
				Notification n = posted.getNotification();
				System.out.println("  notification " + posted.getId() + ": "
						+ n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT)
						+ ", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().flattenToShortString());
			}
			// Clearing the notifications makes each printed block show only what was posted during
			// that second.
			manager.cancelAll();
		}
	}
}
