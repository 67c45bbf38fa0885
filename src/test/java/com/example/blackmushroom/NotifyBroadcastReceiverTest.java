/*
 * Checks the receiver that the alarm triggers. It must fetch the mailbox, append serials not yet
 * in the executed list, and post one notification counting them. The list lives in the
 * "notifications" preferences as a JSON array and is seeded with 12345 before each test. Later
 * polls against a grown or unchanged mailbox check that only new serials count and that none means
 * no notification. Failing answers must leave the list alone.
 */
package com.example.blackmushroom;

import static com.example.blackmushroom.Website.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("notifications", Context.MODE_PRIVATE);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private Website website;

    @Before
    public void setUp() throws Exception {
        // commit rather than apply, so the seed is stored before the receiver reads it.
        preferences.edit().putString("executed", "[\"12345\"]").commit();
        website = new Website(message("1001", "Ada", "Hello"), message("1002", "Ben", "Call me"));
    }

    @After
    public void tearDown() throws Exception {
        website.stop();
    }

    /** Delivers the alarm's broadcast, as AlarmManager does. */
    private void poll() {
        // Sent straight to the receiver's component with the alarm's action, so no AlarmManager is
        // involved.
        app.sendBroadcast(new Intent(app, NotifyBroadcastReceiver.class).setAction("BackgroundProcess"));
    }

    /**
     * Three seconds covers the notification's delay.
     */
    private boolean posted() {
        return Website.idleUntil(() -> notifications.size() > 0, 3000);
    }

    @Test
    public void newSerialsPostOneNotificationTwoSecondsLater() throws Exception {
        long before = Website.dispatchers();
        poll();
        // Serials are recorded first; the notification must not exist yet then, and must appear
        // within the next three seconds.
        assertTrue(Website.idleUntil(() -> preferences.getString("executed", "").contains("1002"), 3000));
        assertEquals(0, notifications.size());
        assertTrue(posted());
        assertEquals(1, notifications.size());
        // Posted under id 1.
        Notification notification = notifications.getNotification(1);
        assertEquals("channel1", notification.getChannelId());
        assertEquals("New Message", notification.extras.getString(Notification.EXTRA_TITLE));
        // Two new serials give the plural form; the next poll checks the singular.
        assertEquals("You haven 2 new messages on the website.", notification.extras.getString(Notification.EXTRA_TEXT));
        // New serials are appended in mailbox order after the seed.
        assertEquals("[\"12345\",\"1001\",\"1002\"]", preferences.getString("executed", null));

        // Cleared so the next poll's notification can be told apart.
        manager.cancelAll();
        website.write(message("1001", "Ada", "Hello"), message("1002", "Ben", "Call me"), message("1003", "Cy", "Thanks"));
        poll();
        assertTrue(posted());
        assertEquals("You haven 1 new message on the website.",
                notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        manager.cancelAll();
        poll();
        // No new serial, so nothing is posted.
        assertFalse(posted());
        assertEquals("[\"12345\",\"1001\",\"1002\",\"1003\"]", preferences.getString("executed", null));
        // After three polls, at most four more dispatcher threads may still be alive than before
        // the first.
        assertTrue(Website.dispatchers() - before <= 4);
    }

    @Test
    public void nothingPostedForSuccessZeroUnreadableAnswerOrNetworkError() throws Exception {
        // An empty mailbox takes the success "0" path.
        website.write();
        poll();
        assertFalse(posted());

        HttpServer unreadable = Website.answering("<html>Service unavailable</html>");
        poll();
        assertFalse(posted());
        unreadable.stop(0);

        Website.unreachable();
        poll();
        assertFalse(posted());
        // None of the three failures may change the list.
        assertEquals("[\"12345\"]", preferences.getString("executed", null));
    }
}
