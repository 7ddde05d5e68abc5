/*
 * A home-screen widget that steps the phone's ringer mode silent → vibrate → normal → silent on
 * each tap. Whenever the new mode differs from the configured default, it schedules a wake-up
 * alarm that restores the default after a configurable number of hours. Shared state lives in the
 * default shared preferences: "alarmTime" (0 means no revert pending), "timeAtWhichAlarmWasSet",
 * and "currentRingerMode", the mode the widget last chose. onReceive dispatches taps, revert
 * alarms, ringer-change broadcasts and deletions, while onUpdate redraws every instance and
 * re-arms the stored alarm. Scheduling, cancelling and firing the revert all build the same
 * broadcast PendingIntent (request code 0, revert action), so a new one replaces the old.
 */
package com.alvevel.ringerModeTimerWidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Date;

public class RingerModeTimerWidget extends AppWidgetProvider {
	
	static final String TAG = "ti";
	
	/**
	 * Kept as a string because the preference is read with getString and parsed as a double in
	 * createAlarm, so "8" means eight hours.
	 */
	static final String durationInHours_default = "8";
	
	// Grace period after the alarm time before the alarm is treated as missed.
    final static  long jitter = 1000 * 10;  // 10 seconds

    static final String PROVIDER = "com.alvevel.ringerModeTimerWidget";
    
    static final String URI_SCHEME = "com.alvevel.TimedSilentButton";
    /**
     * Actions are built from PROVIDER, so this one is
     * "com.alvevel.ringerModeTimerWidget.WIDGET_CONTROL"; each must match between the
     * PendingIntent that sends it and the check in onReceive.
     */
    static final String ACTION_WIDGET_CONTROL = PROVIDER + ".WIDGET_CONTROL";
    static final String ACTION_RINGER_MODE_REVERT = PROVIDER + ".RINGER_MODE_REVERT";
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
    		int[] appWidgetIds) {
    	 Log.d(TAG, "onUpdate");
    	 Log.d(TAG, String.valueOf(appWidgetIds.length));

 		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored 0 means no revert is scheduled.
		long alarmTime = sharedPreferences.getLong("alarmTime", 0);

		// Built once and shared by all instances, since every instance shows the same ringer mode
		// and revert time.
		RemoteViews remoteView = updateRemoteView(context, alarmTime);

    	for (int i=0; i<appWidgetIds.length; i++) {
	       	 int appWidgetId = appWidgetIds[i];
	       	 Log.d(TAG, "appWidgetId = " + String.valueOf(appWidgetId));
	       	 appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    	}
		
		// Within the 10 s grace the scheduled alarm is left to fire on its own; for example, an
		// alarm at 12:00:00 checked at 12:00:15 gives 12:00:10 < now, so the revert is sent here
		// instead.
		if(alarmTime > 0 && (alarmTime + jitter) < System.currentTimeMillis()) {
			// The alarm went off late or not at all, so revert the ringer mode now.
			Log.d(TAG, "Missed alarm at " + String.valueOf(alarmTime) +
					" (now it's " + String.valueOf(System.currentTimeMillis()) + ")");
			Intent alarmIntent = new Intent();
			alarmIntent.setAction(ACTION_RINGER_MODE_REVERT);
			context.sendBroadcast(alarmIntent);
			// The PendingIntent matches the one setAlarm registered, which lets this cancel the
			// scheduled revert after the immediate broadcast.
			PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(
					context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntentAlarm);
		}
		
		if (alarmTime > 0) {
			// setAlarm cancels the matching alarm before setting it, so repeated updates never
			// stack revert alarms.
			setAlarm(context, alarmTime);
		}	    	
	} 
 
	/**
	 * Unknown values fall through to silent, the same result as stepping from normal.
	 */
	private int ringerModeSuccessor(int old) {
		int ret = 0;
		switch(old) {
		case AudioManager.RINGER_MODE_SILENT:
			ret = AudioManager.RINGER_MODE_VIBRATE;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			ret = AudioManager.RINGER_MODE_NORMAL;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			ret = AudioManager.RINGER_MODE_SILENT;
			break;
		default:
			ret = AudioManager.RINGER_MODE_SILENT;
			break;
		}
		return ret;		
	}

	/*
	 *  Handles widget touches, revert alarms and ringer mode changes
	 */
	@Override
	public void onReceive (Context context, Intent intent) {
    	final String action = intent.getAction();
    	Log.d(TAG, "OnReceive:Action: " + action);

 		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// One editor is shared by every branch, and each branch commits its own writes before
		// anything reads the preferences back.
		Editor sharedPreferencesEditor = sharedPreferences.edit();
                
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // The id defaults to the invalid marker, so a deletion broadcast without an id is
            // ignored.
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
            
        } else if (ACTION_WIDGET_CONTROL.equals(action)) {
        	Log.d(TAG, "dbg1");
            //User touches the widget: change ringer mode and set alarm if needed
        	AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        	int defaultRingerMode = getDefaultRingerMode(sharedPreferences);
        	Log.d(TAG, "defaultRingerMode:" + defaultRingerMode);
        	Log.d(TAG, "audio.getRingerMode():" + audio.getRingerMode());
        	// Example with a vibrate default: tapping in silent gives vibrate, which equals the
        	// default, so no alarm is set; tapping in vibrate gives normal, so an alarm is
        	// created.
        	int nextRingerMode = ringerModeSuccessor(audio.getRingerMode());
        	
        	// Create an alarm
        	if (nextRingerMode != defaultRingerMode) {
        		Log.d(TAG, "creating alarm");
                createAlarm(context, sharedPreferences, sharedPreferencesEditor);
        	}
        	
        	// Update the ringer mode
    		sharedPreferencesEditor.putInt("currentRingerMode", nextRingerMode);
    		sharedPreferencesEditor.commit();
            audio.setRingerMode(nextRingerMode);
        	
        	// Back at the default mode: drop any pending revert alarm
        	if(audio.getRingerMode() == defaultRingerMode && 
        			sharedPreferences.getLong("alarmTime", 0) > 0) {
        		Log.d(TAG, "Alarm set, removing it: " + sharedPreferences.getLong("alarmTime", 0));
                cancelAlarms(context, sharedPreferences, sharedPreferencesEditor);
        	}
        	// Redrawn after all commits so the revert time shown reflects a newly set or
        	// just-cancelled alarm.
        	updateAppWidgetFromOnReceive(context, sharedPreferences);
        	super.onReceive(context, intent);        	
        } else if (ACTION_RINGER_MODE_REVERT.equals(action)) {
            //Time to revert the ringer mode
        	int defaultRingerMode = getDefaultRingerMode(sharedPreferences);
        	// Storing the default first keeps the lock branch from undoing this revert.
        	sharedPreferencesEditor.putInt("currentRingerMode", defaultRingerMode);
    		sharedPreferencesEditor.commit();
        	AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            audio.setRingerMode(defaultRingerMode);
    		Log.d(TAG, "alarm rang; was set to: " + String.valueOf(sharedPreferences.getLong("alarmTime", 0)) +
				" (now it's " + String.valueOf(System.currentTimeMillis()) + ")");
        	// Clearing both fields marks that no revert is pending, so the next redraw leaves the
        	// date line empty.
        	sharedPreferencesEditor.putLong("alarmTime", 0);
        	sharedPreferencesEditor.putLong("timeAtWhichAlarmWasSet", 0);
    		sharedPreferencesEditor.commit();
        } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) { 
        	Log.d(TAG, "received android.media.RINGER_MODE_CHANGED");
        	AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        	int newRingerMode = audio.getRingerMode();
        	// Falls back to vibrate when the widget has never stored a mode.
        	int ringerModeShouldBe = sharedPreferences.getInt("currentRingerMode", AudioManager.RINGER_MODE_VIBRATE);
        	Log.d(TAG, "ringer mode is " + String.valueOf(newRingerMode));        	
        	Log.d(TAG, "ringer mode should be " + String.valueOf(ringerModeShouldBe));
        	Log.d(TAG, "lockRingerMode (default true) = " + String.valueOf(sharedPreferences.getBoolean("lockRingerMode", true)));
            Log.d(TAG, "lockRingerMode (default false) = " + String.valueOf(sharedPreferences.getBoolean("lockRingerMode", false)));
            // Locking is off unless the preference is true (the two log lines above only show both
            // defaults). Example: with silent stored and lock on, another app switching to normal
            // is set back to silent.
            if (newRingerMode != ringerModeShouldBe && sharedPreferences.getBoolean("lockRingerMode", false)) {
        		Log.d(TAG, "override attempted change to ringer mode");
                audio.setRingerMode(ringerModeShouldBe);
            }
        	// Redraws even when nothing was overridden, so the label follows changes made outside
        	// the widget.
        	updateAppWidgetFromOnReceive(context, sharedPreferences);        	
        } else {
        	// Other actions, such as the standard widget update, go to the base class, which
        	// dispatches them to onUpdate and the other callbacks.
        	super.onReceive(context, intent);
        }
	}

	/**
	 * A missing or unrecognised preference value yields vibrate, the same as the
	 * "RINGER_MODE_VIBRATE" string.
	 */
	private int getDefaultRingerMode(SharedPreferences sharedPreferences) {
		String defaultRingerModeStr = sharedPreferences.
			getString("defaultRingerMode", "RINGER_MODE_VIBRATE");
		return "RINGER_MODE_VIBRATE".equals(defaultRingerModeStr) ?
				AudioManager.RINGER_MODE_VIBRATE : 
				"RINGER_MODE_NORMAL".equals(defaultRingerModeStr) ? 
						AudioManager.RINGER_MODE_NORMAL : 
							"RINGER_MODE_SILENT".equals(defaultRingerModeStr) ? 
									AudioManager.RINGER_MODE_SILENT : 
										AudioManager.RINGER_MODE_VIBRATE;
	}

	private void updateAppWidgetFromOnReceive(Context context, SharedPreferences sharedPreferences) {
        // A ComponentName for this provider updates every placed instance at once.
        ComponentName thisComponentName = new ComponentName(context, this.getClass());
        AppWidgetManager.getInstance(context).updateAppWidget(thisComponentName, 
        		updateRemoteView(context, sharedPreferences.getLong("alarmTime", 0)));
	}

	private String ringerModeName(int audioRingerMode) {
		switch(audioRingerMode) {
		case AudioManager.RINGER_MODE_NORMAL:
			return "Ring";
		case AudioManager.RINGER_MODE_VIBRATE:
				return "Vibrate";
		case AudioManager.RINGER_MODE_SILENT:
			return "Silent";
		default:
			return "unknown";
		}
	}

	/**
	 * The button label comes from the live AudioManager mode, not from "currentRingerMode", so it
	 * shows the actual state.
	 */
	private RemoteViews updateRemoteView(Context context, long alarmTime) {
		Intent active = new Intent();
		active.setAction(ACTION_WIDGET_CONTROL);
		// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for the tap action
		// across redraws.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 
				PendingIntent.FLAG_UPDATE_CURRENT);		
		
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.main);
		remoteView.setTextViewText(R.id.Button, ringerModeName(
				((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode()));
		if (alarmTime == 0) {
			remoteView.setTextViewText(R.id.Date, "");
		} else {
			// Formatted with the device's 12/24-hour time setting.
			remoteView.setTextViewText(R.id.Date, "Revert at " + 
					DateFormat.getTimeFormat(context).format(new Date(alarmTime)));
		}
		remoteView.setOnClickPendingIntent(R.id.Button, actionPendingIntent);		
		return remoteView;
	}

	private void createAlarm(Context context,
			SharedPreferences sharedPreferences,
			Editor sharedPreferencesEditor) {
	        // Fractional hours are allowed; a non-numeric string makes parseDouble throw
	        // NumberFormatException.
	        double durationInHours = Double.parseDouble(sharedPreferences.
	        		getString("durationInHours", durationInHours_default));
			if (durationInHours>0) {
	            // Set the alarm 			
				long duration = (long) Math.floor(durationInHours*60*60*1000);
				long alarmTime = System.currentTimeMillis() + duration;
        		sharedPreferencesEditor.putLong("alarmTime", alarmTime);
        		sharedPreferencesEditor.putLong("timeAtWhichAlarmWasSet", System.currentTimeMillis());
	    		// alarmTime is committed before the alarm is registered, so onUpdate and the
	    		// widget's date line can read it.
	    		sharedPreferencesEditor.commit();
				setAlarm(context, alarmTime);
			}
		}
		
	/**
	 * Leaves the preferences untouched; callers store alarmTime themselves. RTC_WAKEUP takes a
	 * wall-clock time and wakes the device to deliver the revert.
	 */
	private void setAlarm(Context context, long alarmTime) {
		// Cancel any pending alarm first so only one is set
		Intent active = new Intent();
		active.setAction(ACTION_RINGER_MODE_REVERT);
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 
				PendingIntent.FLAG_UPDATE_CURRENT);		
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(actionPendingIntent);
		// set
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).
   	 		set(AlarmManager.RTC_WAKEUP, alarmTime, actionPendingIntent);			
		Log.d(TAG, "set alarm at: " + String.valueOf(alarmTime) +
				" (now it's " + String.valueOf(System.currentTimeMillis()) + ")");
	}

	/**
	 * Cancels the scheduled revert and zeroes both preference fields in one commit, which leaves
	 * alarmTime at 0, the value that means no revert is pending.
	 */
	private void cancelAlarms(Context context, 
			SharedPreferences sharedPreferences, Editor sharedPreferencesEditor) {
		Intent active = new Intent();
		active.setAction(ACTION_RINGER_MODE_REVERT);
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(actionPendingIntent);
		Log.d(TAG, "canceled alarms");
        sharedPreferencesEditor.putLong("alarmTime", 0);
		sharedPreferencesEditor.putLong("timeAtWhichAlarmWasSet", 0);
		sharedPreferencesEditor.commit();
		Log.d(TAG, "set alarmTime to 0");
	}
}
