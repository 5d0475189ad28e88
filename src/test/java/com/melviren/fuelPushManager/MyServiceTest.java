/*
 * Checks MyService against the same setup GameExample uses, advancing time with tick and reading
 * results from the shared preferences. The tests expect the energy counter to fall by 1000 per
 * tick and the others by 1. Each notification is posted once, when its counter first goes below
 * zero. Setting StopService zeroes every counter and ends the service. The service also stops
 * itself once all counters are past their windows.
 */
package com.melviren.fuelPushManager;

import static com.melviren.fuelPushManager.GameExample.KEYS;
import static com.melviren.fuelPushManager.GameExample.prefs;
import static com.melviren.fuelPushManager.GameExample.start;
import static com.melviren.fuelPushManager.GameExample.tick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's jobs, with the game's part done as GameExample does it. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	/**
	 * Row id - 1 holds the title and text expected for notification id, in KEYS order.
	 */
	static final String[][] TEXTS = {
			{ "Energy is Full", "Your energy is full. Its time to rescue people." },
			{ "Come Back!", "People need your help to get escape from fire." },
			{ "Your purchase is complete", "Your purchase is complete" },
			{ "Your upgrade is complete", "Your upgrade is complete" },
			{ "Weekly competition has ended", "Click to Claim Your Rewards" },
			{ "Monthly competition has ended", "Click to Claim Your Rewards" } };

	static int[] saved() {
		// The default of 99 makes an unwritten key distinguishable from one the service saved as
		// zero.
		return Arrays.stream(KEYS).mapToInt(key -> prefs().getInt(key, 99)).toArray();
	}

	@Test
	public void countsDownEachSecondAndGoesOnFromTheSavedValues() {
		MyService first = start(5000, 5, 5, 5, 5, 5);
		tick();
		assertArrayEquals(new int[] { 4000, 4, 4, 4, 4, 4 }, saved());
		// Stopping the timer and calling start() with no counters checks that a new service
		// continues from the saved 4000, not from fresh values.
		first.stopTimer();
		start();
		tick();
		assertArrayEquals(new int[] { 3000, 3, 3, 3, 3, 3 }, saved());
	}

	@Test
	public void postsEachNotificationOnceOnTheTickItsCounterPassesZero() {
		MyService service = start(1500, 1, 0, 2, 1); // the monthly counter is never written
		NotificationManager manager = service.getSystemService(NotificationManager.class);
		int appIcon = service.getResources().getIdentifier("app_icon", "drawable", service.PackageName);
		Intent launch = service.getPackageManager().getLaunchIntentForPackage(service.PackageName);
		// Trace: tick 1 takes health 0 and unwritten monthly to -1 (ids 3, 6); tick 2 takes energy
		// 500 to -500, reminder 0 to -1 and weekly 1 to -1 (1, 2, 5); tick 3 takes daily 2 to -1
		// (4); tick 4 posts nothing again.
		for (int[] ids : new int[][] { { 3, 6 }, { 1, 2, 5 }, { 4 }, {} }) {
			tick();
			StatusBarNotification[] posted = shadowOf(manager).getActiveNotifications();
			assertArrayEquals(ids, Arrays.stream(posted).mapToInt(StatusBarNotification::getId).sorted().toArray());
			for (StatusBarNotification each : posted) {
				Notification n = each.getNotification();
				assertEquals(TEXTS[each.getId() - 1][0], n.extras.getCharSequence(Notification.EXTRA_TITLE));
				assertEquals(TEXTS[each.getId() - 1][1], n.extras.getCharSequence(Notification.EXTRA_TEXT));
				assertEquals(appIcon, n.icon);
				assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
				assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
				assertTrue(launch.filterEquals(shadowOf(n.contentIntent).getSavedIntent()));
			}
			// Cancelling between ticks proves that a later tick does not repost a notification
			// whose counter stays negative.
			manager.cancelAll();
		}
	}

	@Test
	public void stopServiceZeroesTheCountersOnTheNextTickAndEnds() {
		MyService service = start(5000, 5, 5, 5, 5, 5);
		tick();
		MyService.StopService = true;
		tick();
		assertArrayEquals(new int[6], saved());
		assertFalse(MyService.isServiceActive);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Clearing the flag and ticking again shows that no timer is left running to resume
		// counting.
		MyService.StopService = false;
		tick();
		assertArrayEquals(new int[6], saved());
	}

	@Test
	public void stopsItselfOnceEveryCounterHasLeftItsWindow() {
		MyService service = start(0, -1, -1, -1, -1, -1);
		tick(); // the energy counter is at -1000, still inside its window
		assertFalse(shadowOf(service).isStoppedBySelf());
		// On the second tick energy reaches -2000; the test expects the service to stop itself
		// then.
		tick();
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick();
		// The value stays at -2000 after a further tick, so no tick ran after the stop.
		assertEquals(-2000, prefs().getInt("TimeInMilis", 0));
	}

	@Test
	public void stopTimerCancelsTheNextTick() {
		MyService service = start(5000);
		tick();
		service.stopTimer();
		tick();
		assertEquals(4000, prefs().getInt("TimeInMilis", 0));
	}
}
