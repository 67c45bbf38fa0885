/*
 * Checks the splash screen's two launch paths, chosen by whether the "executed" list exists in the
 * "notifications" preferences. On a first launch the list is seeded as an empty array, channel1 is
 * created, Dexter's permission screen opens and the button waits. Pressing the button schedules an
 * RTC_WAKEUP alarm whose broadcast goes to the receiver with action BackgroundProcess, records
 * 12345 and opens the main screen. A later launch does all of this at once.
 */
package com.example.blackmushroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /** Whether the activity was started since the last call; other started activities are passed over. */
    private boolean opened(String activity) {
        // Each call consumes the intents it reads, so a later call sees only activities started
        // after it.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (activity.equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstLaunchSeedsExecutedAndWaitsAtTheButton() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals("[]", preferences.getString("executed", null));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.initiate_services).getVisibility());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("channel1"));
        assertFalse(splash.isFinishing());
        // No alarm is set before the button is pressed.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(opened("com.karumi.dexter.DexterActivity"));
        // The main screen must not open before the button.
        assertFalse(opened(MainActivity.class.getName()));
    }

    @Test
    public void buttonSetsTheAlarmRecordsAndOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.initiate_services).performClick();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The intent saved inside the alarm's PendingIntent.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("BackgroundProcess", broadcast.getAction());
        assertEquals(NotifyBroadcastReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        // Pressing the button appends 12345 to the seeded empty list.
        assertEquals("[\"12345\"]", preferences.getString("executed", null));
        assertTrue(splash.isFinishing());
        assertTrue(opened(MainActivity.class.getName()));
    }

    @Test
    public void laterLaunchGoesStraightOn() {
        // An existing list makes this a later launch.
        preferences.edit().putString("executed", "[\"12345\"]").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(1, alarms.getScheduledAlarms().size());
        // The launch appends 12345 again, even though it is already present.
        assertEquals("[\"12345\",\"12345\"]", preferences.getString("executed", null));
        assertTrue(splash.isFinishing());
        assertTrue(opened(MainActivity.class.getName()));
    }
}
