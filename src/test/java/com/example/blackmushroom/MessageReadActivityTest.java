/*
 * Checks the message screen, which shows its intent extras and then asks the website for the
 * message by serial. The extras must show at once, and the message text must then be replaced by
 * the server's copy. An answer holding only other serials must bring one retry three seconds
 * later, with the bar kept visible. After the screen is destroyed there must be no retry and no
 * request threads, each kind of failure must toast its own text, and nothing may be sent without a
 * serial. answering swaps in a server with fixed bodies for the retry and parse cases.
 */
package com.example.blackmushroom;

import static com.example.blackmushroom.Website.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageReadActivityTest {

    /**
     * An entry for serial 1002, used to build answers that hold no 1001.
     */
    private static final String OTHER = "{\"serial\":\"1002\",\"message\":\"Other\",\"status\":\"\"}";
    private Website website;

    @Before
    public void setUp() throws Exception {
        website = new Website(message("1001", "Ada", "Hello from the server"));
    }

    @After
    public void tearDown() throws Exception {
        website.stop();
    }

    /**
     * Extras like those a mailbox row passes, but with a message text unlike the server's, so the
     * tests can tell which one is shown.
     */
    private static ActivityController<MessageReadActivity> opening(String serial) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageReadActivity.class)
                .putExtra("serial", serial).putExtra("date", "2026-12-01").putExtra("client", "Ada")
                .putExtra("email", "ada@mail.example").putExtra("message", "Hello as listed");
        return Robolectric.buildActivity(MessageReadActivity.class, intent).setup();
    }

    private static MessageReadActivity open(String serial) {
        return opening(serial).get();
    }

    /**
     * True once the main looper holds a delayed task, which is how a pending retry shows; zero
     * means nothing is scheduled.
     */
    private static boolean retryPending() {
        return Website.idleUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0, 5000);
    }

    private static String text(MessageReadActivity read, int id) {
        return ((TextView) read.findViewById(id)).getText().toString();
    }

    /**
     * Matches only the latest toast, polling for up to five seconds.
     */
    private static boolean toasted(String text) {
        return Website.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void showsTheExtrasThenTheServersCopy() {
        // Padded serial: the title is expected to show it trimmed.
        MessageReadActivity read = open(" 1001 ");
        assertEquals("1001", read.getSupportActionBar().getTitle().toString());
        assertEquals("2026-12-01", text(read, R.id.read_date));
        assertEquals("Ada", text(read, R.id.read_client));
        assertEquals("ada@mail.example", text(read, R.id.read_email));

        assertTrue(Website.idleUntil(() -> text(read, R.id.read_message).equals("Hello from the server"), 5000));
        assertEquals(View.GONE, read.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void otherEntriesRetryOnceAfterThreeSecondsWithTheLoadingBarShown() throws Exception {
        // The first answer holds only 1002 entries; every later request gets the second body,
        // which holds 1001.
        HttpServer server = Website.answering(
                "{\"success\":\"1\",\"results\":\"\",\"message\":[" + OTHER + "," + OTHER + "]}",
                "{\"success\":\"1\",\"results\":\"\",\"message\":[{\"serial\":\"1001\",\"message\":\"Second try\",\"status\":\"\"}," + OTHER + "]}");
        MessageReadActivity read = open("1001");
        View loading = read.findViewById(R.id.loading);
        // Until the retry fires, the bar stays visible and the listed text remains.
        assertTrue(retryPending());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("Hello as listed", text(read, R.id.read_message));

        // Advancing the looper clock three seconds runs the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Website.idleUntil(() -> text(read, R.id.read_message).equals("Second try"), 5000));
        assertEquals(View.GONE, loading.getVisibility());
        // Another three seconds must bring no third request, so the retry happens at most once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(Website.idleUntil(() -> Website.asked.get() > 2, 1000));
        server.stop(0);
    }

    @Test
    public void leavingStopsTheRetriesAndTheRequestThreads() throws Exception {
        // Counted before the screen makes its queue, so threads left by earlier tests are not
        // counted.
        long before = Website.dispatchers();
        HttpServer server = Website.answering("{\"success\":\"1\",\"results\":\"\",\"message\":[" + OTHER + "]}");
        ActivityController<MessageReadActivity> read = opening("1001");
        assertTrue(retryPending());
        // Destroyed while a retry is still pending.
        read.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The pending retry must have been removed from the looper.
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        // The screen's dispatcher threads must end within two seconds.
        assertTrue(Website.idleUntil(() -> Website.dispatchers() <= before, 2000));
        server.stop(0);
    }

    @Test
    public void failuresToastTheirText() throws Exception {
        // The stub holds no serial 1009.
        open("1009");
        assertTrue(toasted("No message with serial 1009."));

        // A non-JSON body must end in the parse-error toast, matched by prefix because the
        // exception text follows it.
        HttpServer unreadable = Website.answering("<html>Service unavailable</html>");
        open("1001");
        assertTrue(Website.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unable to load results!"), 5000));
        unreadable.stop(0);

        Website.unreachable();
        open("1001");
        assertTrue(toasted("error"));
    }

    @Test
    public void withoutSerialNothingIsShownOrSentAndUpCloses() throws Exception {
        // Unreachable, so any request would toast "error"; none is expected.
        Website.unreachable();
        MessageReadActivity read = Robolectric.buildActivity(MessageReadActivity.class).setup().get();
        assertFalse(Website.idleUntil(() -> ShadowToast.getLatestToast() != null, 2000));
        // The container keeps only its first child, so no message was added.
        assertEquals(1, ((LinearLayout) read.findViewById(R.id.message_construct)).getChildCount());

        // The action bar's up item must finish the screen.
        shadowOf(read).clickMenuItem(android.R.id.home);
        assertTrue(read.isFinishing());
    }
}
