/*
 * Checks that the launcher entry opens Settings and that its preferences are the ones the widget
 * provider reads. The first test reads keys, choices and defaults from the preference objects,
 * then changes the default ringer mode through the preference and confirms that a revert broadcast
 * applies it. The second inflates the options menu into a RoboMenu and checks that each item opens
 * a dialog showing its own string.
 */
package com.alvevel.ringerModeTimerWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	final Application context = RuntimeEnvironment.getApplication();
	final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(context.getPackageName());

	PreferenceActivity open() {
		String name = context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		// Fails early if the manifest's launcher activity is anything other than Settings.
		assertEquals(Settings.class.getName(), name);
		return Robolectric.buildActivity(Settings.class, launcher).setup().get();
	}

	@Test
	public void launcherOpensSettingsThatTheWidgetReads() {
		PreferenceActivity settings = open();
		ListPreference defaultRingerMode = (ListPreference) settings.findPreference("defaultRingerMode");
		assertEquals(Arrays.asList("RINGER_MODE_NORMAL", "RINGER_MODE_VIBRATE", "RINGER_MODE_SILENT"),
				Arrays.asList(defaultRingerMode.getEntryValues()));
		// These defaults are the ones the widget tests rely on: vibrate on revert, eight hours,
		// lock off.
		assertEquals("RINGER_MODE_VIBRATE", defaultRingerMode.getValue());
		assertEquals("8", ((EditTextPreference) settings.findPreference("durationInHours")).getText());
		assertEquals(false, ((CheckBoxPreference) settings.findPreference("lockRingerMode")).isChecked());

		// Setting the value through the preference persists it, so the provider reads normal when
		// the revert broadcast arrives.
		defaultRingerMode.setValue("RINGER_MODE_NORMAL");
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		context.sendBroadcast(new Intent(RingerModeTimerWidget.ACTION_RINGER_MODE_REVERT));
		ShadowLooper.idleMainLooper();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void menuShowsAboutAndHelp() {
		PreferenceActivity settings = open();
		// A RoboMenu lets the test call onCreateOptionsMenu directly and look items up by id.
		Menu menu = new RoboMenu(settings);
		settings.onCreateOptionsMenu(menu);
		int[] items = { R.id.about, R.id.help };
		int[] texts = { R.string.about, R.string.help };
		for (int i = 0; i < items.length; i++) {
			settings.onOptionsItemSelected(menu.findItem(items[i]));
			// getLatestAlertDialog returns the dialog opened in this iteration, so each message is
			// checked against its own item.
			assertEquals(context.getString(texts[i]),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}
}
