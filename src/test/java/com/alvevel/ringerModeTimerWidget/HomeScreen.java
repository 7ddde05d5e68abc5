/*
 * Runs the app end to end under Robolectric and prints each state instead of asserting. The
 * launcher intent is resolved to whichever activity the manifest names, that activity is built and
 * its preference screen is listed with stored values. Then the widget is placed, its button
 * clicked three times and the next scheduled alarm fired, with show redrawing the widget and
 * printing its button text, its date text and the audio ringer mode after each step.
 */
package com.alvevel.ringerModeTimerWidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/*
 *  Starts the app under Robolectric, doing a launcher's and a home screen's part:
 *  opens the settings, places the widget, touches it, lets the revert alarm go off
 *  and prints what the widget shows after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	final Application context = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Resolving instead of naming the class means the output follows whichever activity the
		// manifest marks as launcher.
		String name = context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		PreferenceScreen screen = ((PreferenceActivity) Robolectric.buildActivity(
				Class.forName(name).asSubclass(Activity.class), launcher).setup().get()).getPreferenceScreen();
		System.out.println(name);
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			// Values come from the default shared preferences map, so a key with nothing stored
			// prints null.
			System.out.println("  " + preference.getTitle() + " (" + preference.getKey() + "): " +
					PreferenceManager.getDefaultSharedPreferences(context).getAll().get(preference.getKey()));
		}

		int id = widgets.createWidget(RingerModeTimerWidget.class, R.layout.main);
		show(id, "placed");
		for (int i = 0; i < 3; i++) {
			widgets.getViewFor(id).findViewById(R.id.Button).performClick();
			show(id, "touched");
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// After the three touches the mode is back at normal, which the widget tests expect to
		// leave a revert scheduled, so this fires that revert.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		show(id, "revert alarm");
	}

	// Redraws the widget as a home screen does and prints it
	void show(int id, String step) {
		// Idling first lets clicks or alarm broadcasts finish before the update is sent, and
		// idling again lets the provider handle the update before the view is read.
		ShadowLooper.idleMainLooper();
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		ShadowLooper.idleMainLooper();
		View widget = widgets.getViewFor(id);
		System.out.println(step + ": [" + ((TextView) widget.findViewById(R.id.Button)).getText() + "] " +
				((TextView) widget.findViewById(R.id.Date)).getText() + " (ringer mode " +
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() + ")");
	}
}
