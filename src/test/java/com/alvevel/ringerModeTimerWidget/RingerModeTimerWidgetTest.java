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
}
