/*
 * Keeps a static queue of scheduled local notifications and turns it into alarms, a saved file and
 * shown notifications. AddNotification turns a seconds offset into an absolute time and queues the
 * entry. FlushNotifications cancels the alarms it registered before, registers one broadcast alarm
 * per queued entry, then writes the queue to a private file. LoadNotifications empties the queue
 * and rebuilds it from that file through AddNotification, and OnRebooted runs load then flush.
 * OnReceive builds and posts a notification from the extras each alarm's intent carries, and all
 * these calls share the two static lists.
 */
package com.elravo.cloudraiders;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class StatusBarNotifications {
	
	/**
	 * Written as the first two characters of the saved file and compared on load, so changing
	 * either makes older files be rejected.
	 */
	public static int MAGIC = 123;
	public static int VERSION = 2;
	public static String TAG = "notifbuf";
	
	public static AlarmManager GetManager(Context theContext) {
		return (AlarmManager)theContext.getSystemService(Context.ALARM_SERVICE);
	}
		
	public static void ClearAlarmManager(Context theContext)
	{
		AlarmManager aManager = GetManager(theContext);
		// Only alarms tracked in this process are cancelled; a failure on one intent is ignored so
		// the rest still get cancelled.
		for(PendingIntent aIntent : mCurrentAlarms) {
			try {
				aManager.cancel(aIntent);
				aIntent.cancel();
			} catch (Exception ex) {				
			}
		}
		mCurrentAlarms.clear();
		IntLog.d(TAG, "Cleared alarms");		
	}
	
	public static void ClearNotifications(Context theContext)
	{
		ClearAlarmManager(theContext);
		mCurrentNotifs.clear();
		IntLog.d(TAG, "Cleared notifs");
	}
	
	public static void FlushNotifications(Context theContext) {
		// Cancels whatever the previous flush registered before the whole queue is registered
		// again.
		if(mCurrentAlarms.size() > 0)
			ClearAlarmManager(theContext);
		
		IntLog.d(TAG, "Flushing notifs: " + mCurrentNotifs.size());
		
		AlarmManager aManager = GetManager(theContext);
		// PendingIntent identity ignores extras, so the request code keeps entries apart: with the
		// setting at its default of 1 the entries get 102, 103 and so on, otherwise every entry
		// uses 101.
		int aRequest = 101;
		for(StatusNotif aNotif : mCurrentNotifs) {
			Intent i = new  Intent(theContext,  BillingReceiver.class);
			if (SDLMain.GetSetting_Int("sas_fix_notifs", "", 1) == 1) {
				aRequest += 1;
			}
			
        	i.setAction("com.elravo.cloudraiders.SEND_NOTIFICATION");
        	i.putExtra("notif", true);
        	i.putExtra("notif_text", aNotif.mText);
        	i.putExtra("notif_type", aNotif.mType);
        	i.putExtra("notif_sound", aNotif.mSound);
        	
        	i.putExtra("cr_intent", aNotif.mIntent);
        	
        	// FLAG_CANCEL_CURRENT replaces any existing PendingIntent with the same request code;
        	// the one-shot flag is added only for repeat code 0.
        	PendingIntent pi = PendingIntent.getBroadcast(theContext, aRequest, i, PendingIntent.FLAG_CANCEL_CURRENT | (aNotif.mRepeat == 0 ? PendingIntent.FLAG_ONE_SHOT : 0));
        	long aTimeMillis = aNotif.mTime;
        	
        	// Repeat codes: 0 fires once, 1 daily, 2 weekly, 3 every 30 days; any other value
        	// builds the intent but sets no alarm, though it is still tracked and saved.
        	if(aNotif.mRepeat == 0) {
        		aManager.set(AlarmManager.RTC_WAKEUP, aNotif.mTime, pi);
        	}
        	
        	if(aNotif.mRepeat == 1) {            		
        		aManager.setRepeating(AlarmManager.RTC_WAKEUP , aTimeMillis, 24 * 60 * 60 * 1000, pi);
        	}
        	
        	if(aNotif.mRepeat == 2) {            		
        		aManager.setRepeating(AlarmManager.RTC_WAKEUP , aTimeMillis, 24 * 60 * 60 * 1000 * 7, pi);
        	}
        	     	
        	if(aNotif.mRepeat == 3) {            		
        		// The 30-day period needs a long: 24*60*60*1000*30 is 2,592,000,000, above the int
        		// limit, while the weekly 604,800,000 still fits in an int.
        		aManager.setRepeating(AlarmManager.RTC_WAKEUP , aTimeMillis, 24L * 60 * 60 * 1000 * 30, pi);
        	}
        	
    		IntLog.d(TAG, "Added exact notif at: " + aNotif.mRepeat + " / " + aNotif.mTime + " / " + System.currentTimeMillis() + " / " + (aNotif.mTime - System.currentTimeMillis()));
        	
        	mCurrentAlarms.add(pi);        	
		}
		
		// Saving after scheduling lets OnRebooted restore the same queue after a restart.
		SaveNotifications(theContext);
	}
	
	
	/**
	 * PendingIntents from the last flush, kept so ClearAlarmManager can cancel them; being static
	 * and in memory, the list starts empty in a new process.
	 */
	public static List<PendingIntent> mCurrentAlarms = new LinkedList<PendingIntent>();
	/**
	 * Entries to schedule, filled by AddNotification and replaced wholesale by LoadNotifications.
	 */
	public static LinkedList<StatusNotif> mCurrentNotifs = new LinkedList<StatusNotif>();
	
	/**
	 * Takes seconds: 90061 passes both thresholds and gives "1d 1h 1m", while values of an hour or
	 * less print only minutes, so 125 gives "2m".
	 */
	public static String FormatTime(long theTime) {
		String aRes = "";
		if(theTime > 24 * 60 * 60)
			aRes += theTime / (60 * 60 * 24) + "d ";
		
		if(theTime > 60 * 60)
			aRes += (theTime % (60 * 60 * 24)) / (60 * 60) + "h ";
		
		aRes += (theTime % (60 * 60)) / 60 + "m";
		
		return aRes;
	}
	
	public static void DebugAlert() {
		// Sorting a clone by time leaves the live queue in insertion order.
		List<StatusNotif> aList = (List<StatusNotif>)mCurrentNotifs.clone();
		Collections.sort(aList, new Comparator<StatusNotif>() {
			public int compare(StatusNotif lhs,StatusNotif rhs) {
				return (lhs.mTime < rhs.mTime) ? -1 : (lhs.mTime > rhs.mTime) ? 1 : 0;
			}
		});
		
		String aAlertString = "";
		for(StatusNotif aNotif : aList) {
			// Remaining time is converted from milliseconds to seconds before formatting.
			aAlertString += FormatTime((aNotif.mTime - System.currentTimeMillis()) / 1000);
			aAlertString += " - ";
			aAlertString += aNotif.mText;
			aAlertString += "\n";
			aAlertString += "\n";
		}
		
		IntLog.d(TAG, aAlertString);
		
		final String aShow = aAlertString;
		
		// The dialog appears 5 seconds later, posted from a background thread to the UI thread;
		// any exception, including a null SDLActivity.mSingleton, is swallowed.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					IntLog.d(TAG, "Waiting 5 seconds");
					Thread.sleep(5000);
					IntLog.d(TAG, "Showing notif");
					SDLActivity.mSingleton.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							IntLog.d(TAG, "Showing notif right thread");
							AlertDialog aDialog = new AlertDialog.Builder(SDLActivity.mSingleton.getApplicationContext()).setTitle("Notifications").setMessage(aShow).create();
				        	// The dialog is built from the application context rather than an
				        	// activity, so it is given a system alert window type in order to be
				        	// shown.
				        	aDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				        	aDialog.show();
				        	IntLog.d(TAG, "Showed");
						}
					});
					
				}
				catch(Exception ex) {					
				}				
			}
		}).start();
	}
	
	public static void OnReceive(Context theContext, Intent theIntent) {
		// A "local_notif" setting of 0 drops every incoming notification; the default of 1 lets it
		// through.
		if(SDLMain.GetSetting_Int("local_notif", "", 1) == 0) {
			IntLog.d(TAG, "Ignoring notif - notifications disabled");
			return;
		}
		
        String aTitle = theContext.getApplicationInfo().loadLabel(theContext.getPackageManager()).toString();
        String aMessage = theIntent.getStringExtra("notif_text");
        IntLog.d(TAG, "Showing text: " + System.currentTimeMillis() + " / " + aMessage);
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClass(theContext.getApplicationContext(), SDLActivity.class);
        
        // "cr_intent" is passed on to the launch intent only when it is present and non-empty.
        if(theIntent.hasExtra("cr_intent")) {
        	String aCRIntent = theIntent.getStringExtra("cr_intent");
        	if(aCRIntent.length() > 0)
        		launchIntent.putExtra("cr_intent", theIntent.getStringExtra("cr_intent"));
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // and overwrites its extras with the latest ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(theContext,
        		0 /* Request code */, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager aNotificationManager =
                (NotificationManager) theContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        int iconId = R.drawable.notif_icon;

        Notification.Builder aBuilder =
                new Notification.Builder(theContext).setSmallIcon(iconId)
                        .setContentText(aMessage);
        
        aBuilder.setContentTitle(aTitle);
        
        // If the large icon fails to decode, the notification is simply posted without one.
        try {
        	Bitmap bitmapIcon = BitmapFactory.decodeResource(theContext.getResources(), R.drawable.icon);
	        aBuilder.setLargeIcon(bitmapIcon);
        } catch (Exception e) {
        }
        
        // Vibrate only when the vibrate permission can be looked up
        try
        {
            theContext.getPackageManager().getPermissionInfo(android.Manifest.permission.VIBRATE, PackageManager.GET_PERMISSIONS);
            aBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }
        catch (Exception e)
        {
        	aBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
                
        aBuilder.setContentIntent(pendingIntent);
        aBuilder.setAutoCancel(true);
        
        // A constant id means each posted notification replaces the previous one rather than
        // stacking.
        int id = "local".hashCode();

        // build() exists from API 16 (Jelly Bean); older versions use getNotification().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            aNotificationManager.notify(id, aBuilder.getNotification());             
        } else {
            aNotificationManager.notify(id, aBuilder.build());
        } 
        
    }
	
	/**
	 * theTime is an offset in seconds from now; multiplying by 1000L keeps the product in long so
	 * large offsets don't overflow int.
	 */
	public static void AddNotification(String theText, int theType, int theTime, int theRepeat, int theSound, String intent) {
		StatusNotif aNotif = new StatusNotif();
		aNotif.mText = theText;
		aNotif.mType = theType;
		aNotif.mTime = System.currentTimeMillis() + theTime * 1000L;
		aNotif.mRepeat = theRepeat;		
		aNotif.mSound = theSound;
		aNotif.mIntent = intent;
		// A past time drops a one-shot entry and rolls a repeating one forward by whole periods: a
		// daily entry 90,000 s in the past moves by 86,400,000 ms twice and ends 82,800 s ahead.
		if(aNotif.mTime < System.currentTimeMillis()) {
			IntLog.d(TAG, "Correcting time for notif");
	    	
	    	if(aNotif.mRepeat == 0) {
				IntLog.d(TAG, "Ignoring");
				return;
	    	}
	    	
			long aTimeRepeat = 0;
        	if(aNotif.mRepeat == 1)
        		aTimeRepeat = 24 * 60 * 60 * 1000;
        	
        	if(aNotif.mRepeat == 2)
        		aTimeRepeat = 24 * 60 * 60 * 1000 * 7;
        	     	
        	if(aNotif.mRepeat == 3)
        		aTimeRepeat = 24L * 60 * 60 * 1000 * 30;
        	
    		// Move the time forward by whole repeat periods, at most 100 times
    		int aMax = 0;
			// Any repeat code outside 1–3 leaves the step at 0, so the loop reaches 100 and the
			// entry is dropped.
			while(aNotif.mTime < System.currentTimeMillis()) {
				aNotif.mTime += aTimeRepeat;
				aMax++;
				if(aMax >= 100) {
					IntLog.d(TAG, "Ignoring - too far");
					return;
				}
			}
			
			IntLog.d(TAG, "Corrected!");
		}
		
		mCurrentNotifs.add(aNotif);
		
		IntLog.d(TAG, "Add notif: " + (aNotif.mTime - System.currentTimeMillis()) + " / " + theType + " / " + theRepeat + " / " + theSound + " / " + theText);
	}
	
	public static void OnRebooted(Context theContext) {
		IntLog.d(TAG, "Boot completed, loading notifs");
		LoadNotifications(theContext);
		FlushNotifications(theContext);
	}

	public static void SaveNotifications(Context theContext) {
		IntLog.d(TAG, "Saving notifs");
		BufferedWriter aWriter = null;
		try {
			// Layout: three single characters (magic, version, entry count) with no separator,
			// then six lines per entry; write(int) stores one char, so the count round-trips
			// through read() on load.
			aWriter = new BufferedWriter(new OutputStreamWriter(theContext.openFileOutput("notifications.bin", Context.MODE_PRIVATE), Charset.forName("UTF-8").newEncoder()));
			aWriter.write(MAGIC);
			aWriter.write(VERSION);
			aWriter.write(mCurrentNotifs.size());
						
			int aSavedCount = 0;
			for(StatusNotif aNotif : mCurrentNotifs) {
				aWriter.write(aNotif.mText);
				aWriter.newLine();

				aWriter.write(Integer.toString(aNotif.mType));
				aWriter.newLine();
				
				aWriter.write(Integer.toString(aNotif.mRepeat));
				aWriter.newLine();
				
				aWriter.write(Integer.toString(aNotif.mSound));
				aWriter.newLine();
				
				aWriter.write(Long.toString(aNotif.mTime));
				aWriter.newLine();
				
				aWriter.write(aNotif.mIntent);
				aWriter.newLine();
				
				aSavedCount++;
			}
			
			IntLog.d(TAG, "Saved notifs: " + aSavedCount);
			
			aWriter.close();
			
		} catch (Exception ex) {
			IntLog.d(TAG, "Can't save notification queue: " + ex.toString());			
			if(aWriter != null) try { aWriter.close(); } catch (Exception ex2) {}
		}
				
    }
	
	public static void LoadNotifications(Context theContext) {
		IntLog.d(TAG, "Loading notifs");
		
		// Clearing first cancels this process's alarms and empties the queue, so loading replaces
		// it instead of appending.
		ClearNotifications(theContext);
				
		BufferedReader aReader = null;
		try {
			FileInputStream aFile = theContext.openFileInput("notifications.bin");
			if(aFile == null) {
				IntLog.d(TAG, "Can't read notifications - can't open file");			
				return;
			}
			
			aReader = new BufferedReader(new InputStreamReader(aFile, Charset.forName("UTF-8").newDecoder()));
			// read() returns -1 at end of stream, so an empty file also fails the magic check.
			if(aReader.read() != MAGIC) {
				IntLog.d(TAG, "Can't read notification queue - wrong magic");
				aReader.close();
				return;
			}
			if(aReader.read() != VERSION) {
				IntLog.d(TAG, "Can't read notification queue - wrong version");				
				aReader.close();
				return;
			}
			
			int aCount = aReader.read();
			IntLog.d(TAG, "Reading queue with " + aCount + " entities");
			
			// Each entry is six lines in the order SaveNotifications wrote them; a malformed
			// number throws, and the catch keeps only the entries added so far.
			for(int i = 0; i < aCount; i++) {
				String aText = aReader.readLine();
				int aType = Integer.parseInt(aReader.readLine());
				int aRepeat = Integer.parseInt(aReader.readLine());
				int aSound = Integer.parseInt(aReader.readLine());
				long aTime = Long.parseLong(aReader.readLine());
				String aIntent = aReader.readLine();
												
				// The stored absolute time is turned back into a seconds offset so AddNotification
				// recomputes it, dropping or rolling forward entries that passed in the meantime.
				AddNotification(aText, aType, (int)((aTime - System.currentTimeMillis()) / 1000), aRepeat, aSound, aIntent);				
			}
			
			IntLog.d(TAG, "Readed queue with " + mCurrentNotifs.size() + " entities");
			
			aReader.close();
									
		} catch (Exception ex) {
			IntLog.d(TAG, "Can't load notifs");			
			if(aReader != null) try { aReader.close(); } catch (Exception ex2) {}
		}
				
    }	
}
