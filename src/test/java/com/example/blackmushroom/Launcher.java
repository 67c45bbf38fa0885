/*
 * Drives the whole app once against a live website and prints what a user would see. It presses
 * the splash button, fires the alarm that press scheduled and waits up to ten seconds for a
 * notification. Then it opens the main screen with the intent the splash started, prints the rows,
 * and taps the first one to open and print the message screen. Each screen is built by hand from
 * the intent the previous one started, since Robolectric records started activities instead of
 * launching them.
 */
package com.example.blackmushroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts the app under Robolectric and does the host's part: the user's taps and the alarm's
 * delivery. Not one of the tests (surefire runs only *Test classes); the README's start command
 * runs it by name against the website that -Dblackmushroom.server names.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * The Robolectric application, used to read started intents and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Drains the started-activity queue until an intent for the given class appears; intents for
     * other classes are dropped along the way.
     */
    private Intent next(Class<?> activity) {
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (activity.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        // Reached when the queue empties without a match.
        throw new IllegalStateException(activity.getSimpleName() + " was not opened");
    }

    /**
     * Prints the four text fields of a row or of the message screen, in date, client, email,
     * message order.
     */
    private static void print(View entry) {
        for (int id : new int[]{R.id.read_date, R.id.read_client, R.id.read_email, R.id.read_message}) {
            System.out.println("  " + ((TextView) entry.findViewById(id)).getText());
        }
    }

    @Test
    public void start() {
        System.out.println("Website: " + System.getProperty("blackmushroom.server", "https://service.example"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.initiate_services).performClick();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Delivers the alarm the button press scheduled, as AlarmManager would.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The wait ends at the first active notification or after ten seconds.
        if (Website.idleUntil(() -> notifications.getActiveNotifications().length > 0, 10000)) {
            Notification notification = notifications.getActiveNotifications()[0].getNotification();
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        } else {
            System.out.println("Notification: none");
        }

        // Built with the intent SplashActivity started, so it gets the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        LinearLayout list = main.findViewById(R.id.mailbox_construct);
        // The bar is hidden on every kind of answer, so this marks the request as finished,
        // whatever it held.
        Website.idleUntil(() -> main.findViewById(R.id.loading).getVisibility() == View.GONE, 10000);
        // The container's first child is not an entry, so rows start at index 1; three children
        // print as two entries.
        System.out.println("Mailbox (" + (list.getChildCount() - 1) + " entries):");
        for (int i = 1; i < list.getChildCount(); i++) {
            print(list.getChildAt(i));
        }
        // Fewer than two children means no entries, so there is nothing to tap.
        if (list.getChildCount() < 2) {
            return;
        }

        list.getChildAt(1).performClick();
        // Built from the intent the row's click started, carrying that entry's fields.
        MessageReadActivity read = Robolectric.buildActivity(MessageReadActivity.class, next(MessageReadActivity.class)).setup().get();
        Website.idleUntil(() -> read.findViewById(R.id.loading).getVisibility() == View.GONE, 10000);
        System.out.println("Message " + read.getSupportActionBar().getTitle() + ":");
        print(read.findViewById(R.id.message_construct));
    }
}
