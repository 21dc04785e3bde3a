package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Local notifications as the native game drives them: queue, schedule, save and load, show when
 * the alarm fires, reload after a reboot, clear and the debug list.
 */
public class NotificationsTest extends GameTest
{
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Context mApp;

	@Before
	public void emptyQueue()
	{
		mApp = RuntimeEnvironment.getApplication();
		StatusBarNotifications.mCurrentNotifs.clear();
		StatusBarNotifications.mCurrentAlarms.clear();
	}

	private ShadowAlarmManager Alarms()
	{
		return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
	}

	private static void AssertTime(long theExpected, StatusNotif theNotif)
	{
		assertTrue(theNotif.mText, Math.abs(theNotif.mTime - theExpected) < 2000);
	}

	@Test
	public void queueRollsPastTimesForwardByWholePeriods()
	{
		long aNow = System.currentTimeMillis();
		StatusBarNotifications.AddNotification("soon", 1, 60, 0, 1, "a");
		StatusBarNotifications.AddNotification("daily", 1, -(2 * 86400 + 60), 1, 0, "");
		StatusBarNotifications.AddNotification("weekly", 1, -8 * 86400, 2, 0, "");
		StatusBarNotifications.AddNotification("monthly", 1, -31 * 86400, 3, 0, "");
		StatusBarNotifications.AddNotification("past once", 1, -60, 0, 0, "");
		StatusBarNotifications.AddNotification("too late", 1, -150 * 86400, 1, 0, "");

		List<StatusNotif> aQueue = StatusBarNotifications.mCurrentNotifs;
		assertEquals(4, aQueue.size());
		AssertTime(aNow + 60000, aQueue.get(0));
		AssertTime(aNow + DAY - 60000, aQueue.get(1));
		AssertTime(aNow + 6 * DAY, aQueue.get(2));
		AssertTime(aNow + 29 * DAY, aQueue.get(3));
	}

	@Test
	public void flushSetsOneAlarmPerNotificationAndSavesTheQueue()
	{
		SDLActivity aActivity = startGame();
		SDLMain.SetSetting_Int("sas_fix_notifs", "", 1);
		for (int i = 0; i < 5; i++)
			StatusBarNotifications.AddNotification("old", 0, 50 + i, 0, 0, "");
		StatusBarNotifications.FlushNotifications(aActivity);
		PendingIntent aOld = Alarms().getScheduledAlarms().get(4).operation;

		StatusBarNotifications.mCurrentNotifs.clear();
		for (int i = 0; i < 4; i++)
			StatusBarNotifications.AddNotification("text" + i, 10 + i, 100 * (i + 1), i, i, "go" + i);
		StatusBarNotifications.FlushNotifications(aActivity);

		assertTrue(shadowOf(aOld).isCanceled());
		List<ScheduledAlarm> aAlarms = Alarms().getScheduledAlarms();
		assertEquals(4, aAlarms.size());
		long[] aPeriods = { 0, DAY, 7 * DAY, 30 * DAY };
		Set<Integer> aCodes = new HashSet<>();
		for (int i = 0; i < 4; i++)
		{
			ScheduledAlarm aAlarm = aAlarms.get(i);
			assertEquals(AlarmManager.RTC_WAKEUP, aAlarm.type);
			assertEquals(StatusBarNotifications.mCurrentNotifs.get(i).mTime, aAlarm.triggerAtTime);
			assertEquals(aPeriods[i], aAlarm.interval);
			aCodes.add(shadowOf(aAlarm.operation).getRequestCode());
			Intent aIntent = shadowOf(aAlarm.operation).getSavedIntent();
			assertEquals(BillingReceiver.class.getName(), aIntent.getComponent().getClassName());
			assertEquals("com.elravo.cloudraiders.SEND_NOTIFICATION", aIntent.getAction());
			assertEquals("text" + i, aIntent.getStringExtra("notif_text"));
			assertEquals(10 + i, aIntent.getIntExtra("notif_type", -1));
			assertEquals(i, aIntent.getIntExtra("notif_sound", -1));
			assertEquals("go" + i, aIntent.getStringExtra("cr_intent"));
		}
		assertEquals(4, aCodes.size());

		StatusBarNotifications.LoadNotifications(aActivity);
		assertEquals(4, StatusBarNotifications.mCurrentNotifs.size());
	}

	@Test
	public void loadRebuildsTheSavedQueueAndRefusesAWrongHeader() throws Exception
	{
		StatusBarNotifications.AddNotification("one", 3, 3600, 1, 2, "x=1");
		StatusBarNotifications.AddNotification("two", 4, 60, 0, 0, "");
		StatusBarNotifications.SaveNotifications(mApp);
		long aTime = StatusBarNotifications.mCurrentNotifs.get(0).mTime;
		StatusBarNotifications.AddNotification("unsaved", 0, 60, 0, 0, "");

		StatusBarNotifications.LoadNotifications(mApp);
		assertEquals(2, StatusBarNotifications.mCurrentNotifs.size());
		StatusNotif aFirst = StatusBarNotifications.mCurrentNotifs.get(0);
		assertEquals("one 3 1 2 x=1", aFirst.mText + " " + aFirst.mType + " " + aFirst.mRepeat + " " + aFirst.mSound + " " + aFirst.mIntent);
		AssertTime(aTime, aFirst);

		// a wrong version, then a wrong magic: nothing is loaded
		for (String aHead : new String[] { "{\u0003\u0001", "|\u0002\u0001" })
		{
			OutputStreamWriter aOut = new OutputStreamWriter(mApp.openFileOutput("notifications.bin", 0), "UTF-8");
			aOut.write(aHead + "bad\n0\n0\n0\n" + aTime + "\n\n");
			aOut.close();
			StatusBarNotifications.LoadNotifications(mApp);
			assertEquals(aHead, 0, StatusBarNotifications.mCurrentNotifs.size());
		}
	}

	@Test
	public void firedAlarmShowsTheNotificationThatOpensTheGame()
	{
		// the game is not running
		SDLActivity.mSingleton = null;
		StatusBarNotifications.AddNotification("Come back", 1, 60, 0, 1, "open=castle");
		StatusBarNotifications.FlushNotifications(mApp);
		ScheduledAlarm aAlarm = Alarms().getScheduledAlarms().get(0);
		Alarms().fireAlarm(aAlarm);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager aManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(aManager).size());
		Notification aShown = shadowOf(aManager).getAllNotifications().get(0);
		assertEquals(mApp.getString(R.string.app_name), aShown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", aShown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.notif_icon, aShown.getSmallIcon().getResId());
		assertNotNull(aShown.getLargeIcon());
		Intent aOpen = shadowOf(aShown.contentIntent).getSavedIntent();
		assertEquals(SDLActivity.class.getName(), aOpen.getComponent().getClassName());
		assertEquals("open=castle", aOpen.getStringExtra("cr_intent"));

		// the player turned local notifications off, then closed the game
		aManager.cancelAll();
		startGame();
		SDLMain.SetSetting_Int("local_notif", "", 0);
		SDLActivity.mSingleton = null;
		SDLMain.mAppContext = null;
		mApp.sendBroadcast(shadowOf(aAlarm.operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		SDLMain.SetSetting_Int("local_notif", "", 1);
		assertEquals(0, shadowOf(aManager).size());
	}

	@Test
	public void repeatingAlarmShowsEachTimeItFires()
	{
		SDLActivity.mSingleton = null;
		StatusBarNotifications.AddNotification("Daily gift", 1, 60, 1, 0, "");
		StatusBarNotifications.FlushNotifications(mApp);
		NotificationManager aManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 2; i++)
		{
			aManager.cancelAll();
			Alarms().fireAlarm(Alarms().getScheduledAlarms().get(0));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("firing " + i, 1, shadowOf(aManager).size());
		}
	}

	@Test
	public void bootReloadsTheSavedQueueAndSetsItsAlarms()
	{
		SDLActivity.mSingleton = null;
		StatusBarNotifications.AddNotification("kept", 0, 600, 0, 0, "");
		StatusBarNotifications.AddNotification("daily", 0, 900, 1, 0, "");
		StatusBarNotifications.SaveNotifications(mApp);
		StatusBarNotifications.mCurrentNotifs.clear();
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("kept", StatusBarNotifications.mCurrentNotifs.get(0).mText);
		assertEquals(2, Alarms().getScheduledAlarms().size());
	}

	@Test
	public void clearCancelsAllAndDebugAlertListsByTime()
	{
		SDLActivity aActivity = startGame();
		StatusBarNotifications.AddNotification("later", 0, 7230, 0, 0, "");
		StatusBarNotifications.AddNotification("first", 0, 3630, 1, 0, "");
		ShadowLog.clear();
		StatusBarNotifications.DebugAlert();
		String aList = "1h 0m - first\n\n2h 0m - later\n\n";
		assertEquals(aList, ShadowLog.getLogsForTag("notifbuf").get(0).msg);
		assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
		AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(aDialog.isShowing());
		assertEquals(aList, shadowOf(aDialog).getMessage().toString());

		StatusBarNotifications.FlushNotifications(aActivity);
		assertEquals(2, Alarms().getScheduledAlarms().size());
		StatusBarNotifications.ClearNotifications(aActivity);
		assertEquals(0, Alarms().getScheduledAlarms().size());
		assertEquals(0, StatusBarNotifications.mCurrentNotifs.size());
	}
}
