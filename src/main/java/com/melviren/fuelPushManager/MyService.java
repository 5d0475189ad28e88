/*
 * Runs six countdowns kept in the "TimeToNotify" preferences and posts a notification as each one
 * crosses zero. The first tick after creation loads the six stored values into fields. Each later
 * tick lowers them, writes them back and checks whether any has just gone below zero. Ticks chain
 * through the Handler about once a second until every counter is past its notify window. Outside
 * code can set the static StopService flag, which makes the next tick zero all stored values and
 * stop the service.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	public final String PackageName = "com.gs.fire.escapestory";
	/**
	 * Working copies of the stored counters; the energy counter loses 1000 per tick and the other
	 * five lose 1.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weeklyTimeLeft;
	int monthlyTimeLeft;
	private final Handler mHandler = new Handler();
	/**
	 * False means the next tick must reload the counters from preferences; onCreate clears it so
	 * each new instance reloads.
	 */
	public static boolean isServiceActive = false;
	public static boolean StopService = false;
	public static String EnergyText;
	public static String ReminderText;

	/**
	 * Any exception during a tick stops the service instead of scheduling another tick.
	 */
	Runnable mUpdateTime = new Runnable() {
		public void run() {
			try {
				updateTime();
			} catch (Exception e) {
				stopSelf();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// Removes any pending tick before posting the first one, so only one chain runs on this
		// handler.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after it is killed; onCreate then
		// resumes from the values the last tick saved.
		return START_STICKY;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	void updateTime() {
		Log.e("", " timer started ");
		if (StopService) {

			// Removes the pending tick so nothing runs after the stored values are cleared.
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();
			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();
			isServiceActive = false;
			stopSelf();
		} else {
			if (!isServiceActive) {
				isServiceActive = true;

				SharedPreferences settings = getSharedPreferences(
						"TimeToNotify", MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTime);
				int timeReminder = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + timeReminder);
				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;

				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weeklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);
			}

			// Each tick commits the new values, so a restart resumes from where this instance
			// stopped.
			energyPushTimeLeft -= 1000;
			Log.e("", "" + energyPushTimeLeft);
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft -= 1;
			Log.e("", "" + reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			healthTimeLeft -= 1;
			Log.e("Health Time Left", "" + healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			dailyTimeLeft -= 1;
			Log.e("Daily Time Left", "" + dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();

			weeklyTimeLeft -= 1;
			Log.e("Weekly Time Left", "" + weeklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weeklyTimeLeft);
			prefEditor.commit();

			monthlyTimeLeft -= 1;
			Log.e("Monthly Time Left", "" + monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			// The window is one tick wide. For example, 3500 becomes 2500, 1500, 500 and then
			// -500, which fires; the next value, -1500, is outside the window, so it fires only
			// once. A stored 0 fires on the first tick.
			if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000)
				showPush("Energy is Full", "Your energy is full. Its time to rescue people.", 1);
			// Counters that lose 1 per tick fire only on the tick that takes them from 0 to -1.
			if (reminderTimeLeft < 0 && reminderTimeLeft >= -1)
				showPush("Come Back!", "People need your help to get escape from fire.",
						2);
			if (healthTimeLeft < 0 && healthTimeLeft >= -1)
				showPush("Your purchase is complete", "Your purchase is complete", 3);
			if (dailyTimeLeft < 0 && dailyTimeLeft >= -1)
				showPush("Your upgrade is complete", "Your upgrade is complete", 4);
			if (weeklyTimeLeft < 0 && weeklyTimeLeft >= -1)
				showPush("Weekly competition has ended", "Click to Claim Your Rewards",
						5);
			if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1)
				showPush("Monthly competition has ended",
						"Click to Claim Your Rewards", 6);

			// Stops only once every counter is below its window, so no pending notification can be
			// skipped.
			if (monthlyTimeLeft < -1 && weeklyTimeLeft < -1
					&& dailyTimeLeft < -1 && healthTimeLeft < -1
					&& reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
				Log.e("", " Stopping Service ");
				stopSelf();
			} else {
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}

	}

	@SuppressWarnings("deprecation")
	void showPush(CharSequence title,CharSequence text, int id) {
		Log.e("showPush", title.toString());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Resources res = getResources();
		int icon = 0;
		try {
			// Uses the launcher icon of the named package. If that package is not found, it looks
			// for a drawable called "app_icon" in it instead.
			icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e1) {
			icon = res.getIdentifier("app_icon", "drawable", PackageName);
			e1.printStackTrace();
		}

		Notification notification = new Notification(icon, title.toString(),
				System.currentTimeMillis());
		Intent intent = getPackageManager().getLaunchIntentForPackage(
				PackageName);
		// Using id as the request code keeps a separate PendingIntent for each notification kind.
		// FLAG_CANCEL_CURRENT replaces an older one with the same id.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(this, title, text,
				contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (mNotificationManager != null)
			mNotificationManager.notify(id, notification);
	}

	/**
	 * Cancels any pending tick; any exception is ignored.
	 */
	public void stopTimer() {
		try {
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception e) {
		}
	}

}
