/*
 * Checks the mailbox screen against a local website started for each test. Two messages must
 * become rows whose tap starts the reader with all five fields. An empty mailbox must toast the
 * server's results text, and an unreachable address must toast "error". Website repoints the app
 * before each activity is built, which matters because the address is fixed at construction.
 */
package com.example.blackmushroom;

import static com.example.blackmushroom.Website.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Website website;

    @Before
    public void setUp() throws Exception {
        // The helper fills date and email itself; the email is the lowercased client at
        // mail.example.
        website = new Website(message("1001", "Ada", "Hello"), message("1002", "Ben", "Call me"));
    }

    @After
    public void tearDown() throws Exception {
        website.stop();
    }

    private static String text(View entry, int id) {
        return ((TextView) entry.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheMailboxAndATapOpensTheMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LinearLayout list = main.findViewById(R.id.mailbox_construct);
        // Three children: the container's own first child plus one row per message.
        assertTrue(Website.idleUntil(() -> list.getChildCount() == 3, 5000));

        // Index 2 is the second row, Ben's.
        View second = list.getChildAt(2);
        assertEquals("Ben", text(second, R.id.read_client));
        assertEquals("ben@mail.example", text(second, R.id.read_email));
        assertEquals("Call me", text(second, R.id.read_message));
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());

        second.performClick();
        // Under Robolectric the click only records the intent, so it is read back from the shadow.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageReadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1002", opened.getStringExtra("serial"));
        assertEquals("2026-12-04", opened.getStringExtra("date"));
        assertEquals("Ben", opened.getStringExtra("client"));
        assertEquals("ben@mail.example", opened.getStringExtra("email"));
        assertEquals("Call me", opened.getStringExtra("message"));
    }

    @Test
    public void emptyMailboxToastsTheResultsAndAFailureToastsError() throws Exception {
        // With no messages the answer takes the "0" path, whose results text is toasted.
        website.write();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Website.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals("No messages in the mailbox.", ShadowToast.getTextOfLatestToast());

        // From here the address has no listener, so the next screen's request fails.
        Website.unreachable();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for that exact text, since the earlier toast stays the latest until a new one
        // appears.
        assertTrue(Website.idleUntil(() -> "error".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}
