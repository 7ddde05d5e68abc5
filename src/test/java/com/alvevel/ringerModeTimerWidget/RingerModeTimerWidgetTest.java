/*
 * Checks the widget provider through broadcasts, clicks and fired alarms under Robolectric,
 * reading results from the shadow audio manager, the shadow alarm manager, the default shared
 * preferences and the widget's rendered views. The place, send and touch helpers each idle the
 * main looper so broadcasts are handled before any assertion. Together the tests fix the expected
 * cycle normal to silent to vibrate to normal, an eight-hour revert time stored under alarmTime
 * with 0 meaning none pending, and vibrate as the default revert mode.
 */
package com.alvevel.ringerModeTimerWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RingerModeTimerWidgetTest {

	/**
	 * One hour in milliseconds, 3,600,000, the same unit as alarm trigger times.
	 */
	static final long HOUR = 60 * 60 * 1000;

	final Application context = RuntimeEnvironment.getApplication();
	final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	int place() {
		int id = widgets.createWidget(RingerModeTimerWidget.class, R.layout.main);
		ShadowLooper.idleMainLooper();
		return id;
	}

	void send(Intent intent) {
		context.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	void touch(int id) {
		widgets.getViewFor(id).findViewById(R.id.Button).performClick();
		ShadowLooper.idleMainLooper();
	}

	// Redraws the widget as a home screen does, then reads one of its views
	String shown(int id, int viewId) {
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	/**
	 * Zero is read as no revert pending, and it is also what comes back when the key is absent.
	 */
	long alarmTime() {
		return preferences.getLong("alarmTime", 0);
	}

	@Test
	public void placedWidgetShowsRingerMode() {
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		int id = place();
		assertEquals("Silent", shown(id, R.id.Button));
		assertEquals("", shown(id, R.id.Date));
	}

	@Test
	public void touchCyclesModeAndSchedulesOrCancelsRevert() {
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		int id = place();
		touch(id);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// Allows five seconds between the test's clock and the one the provider read.
		assertEquals(System.currentTimeMillis() + 8 * HOUR, alarmTime(), 5000);
		assertEquals(alarmTime(), alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals("Silent", shown(id, R.id.Button));
		assertTrue(shown(id, R.id.Date).startsWith("Revert at "));

		touch(id);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// Leaving silent for vibrate is expected to clear both the stored time and the scheduled
		// alarm.
		assertEquals(0, alarmTime());
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals("", shown(id, R.id.Date));

		touch(id);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// Returning to normal schedules a revert again.
		assertEquals(alarmTime(), alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals("Ring", shown(id, R.id.Button));
	}

	@Test
	public void revertAlarmRestoresDefaultMode() {
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		int id = place();
		touch(id);
		// Idling after the fire lets the revert broadcast be handled before the mode is read.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(0, alarmTime());
		assertEquals("Vibrate", shown(id, R.id.Button));
	}

	@Test
	public void updateRevertsMissedAlarmAndReschedulesOneWithinGrace() {
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// A revert eleven seconds overdue is expected to be applied as soon as the widget is
		// placed.
		preferences.edit().putLong("alarmTime", System.currentTimeMillis() - 11000).commit();
		int id = place();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(0, alarmTime());

		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// Nine seconds overdue is expected to stay pending: the mode is kept and an alarm is set
		// at that same time, so the cutoff lies between nine and eleven seconds.
		long pending = System.currentTimeMillis() - 9000;
		preferences.edit().putLong("alarmTime", pending).commit();
		assertEquals("Silent", shown(id, R.id.Button));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(pending, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void lockPutsBackOutsideChangeOnlyWhenOn() {
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		touch(place());
		// Changes the mode from outside the widget; with the lock off the provider is expected to
		// leave it.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		preferences.edit().putBoolean("lockRingerMode", true).commit();
		// The broadcast is resent without changing the mode, so only the lock setting differs, and
		// with it on the silent mode set by the touch comes back.
		send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void deletedWidgetReachesProvider() {
		int id = place();
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(context, RingerModeTimerWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// Success is read from the provider's log under its TAG, looking for a message that ends
		// in the action name.
		assertTrue(ShadowLog.getLogsForTag(RingerModeTimerWidget.TAG).stream().anyMatch(
				log -> log.msg.endsWith(AppWidgetManager.ACTION_APPWIDGET_DELETED)));
	}

	@Test
	public void revertGoesToDefaultModeSetting() {
		// An unrecognised setting is expected to fall back to vibrate, as the second pair shows.
		String[] values = { "RINGER_MODE_SILENT", "unknown" };
		int[] modes = { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE };
		for (int i = 0; i < values.length; i++) {
			audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			preferences.edit().putString("defaultRingerMode", values[i]).commit();
			send(new Intent(RingerModeTimerWidget.ACTION_RINGER_MODE_REVERT));
			assertEquals(values[i], modes[i], audio.getRingerMode());
		}
	}

	@Test
	public void zeroDurationSchedulesNoRevert() {
		// The duration is stored as a string, like the settings screen's text field.
		preferences.edit().putString("durationInHours", "0").commit();
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		touch(place());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(0, alarmTime());
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
