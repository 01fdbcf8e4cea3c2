/*
 * Checks how the map screen shows lines of the server's messages file. Each line is an id, a space
 * and a text, and each id's message is shown once, even across starts. shown gathers the texts of
 * every alert dialog recorded during the test, so its order shows what appeared and how often.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ralsaria.pflotsh.library_a.DownloadRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The lines of the server's messages file, each shown once in a dialog at the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerMessagesTest {

    /**
     * Server path of the messages file that the map fetches.
     */
    static final String MESSAGES = "messages/en/android/superhd/messages.txt";

    @Rule
    public DataServerRule server = new DataServerRule();

    /** The messages of the dialogs shown so far, oldest first. */
    static List<String> shown() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs without a message are left out.
            if (dialog instanceof AlertDialog && shadowOf((AlertDialog) dialog).getMessage() != null) {
                messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
            }
        }
        return messages;
    }

    @Test
    public void aStoredMessageIsShownOnceAndNotAgainAtTheNextStart() throws Exception {
        server.put(MESSAGES, "# news\n17 The radar of the Alps is serviced tonight.\n");
        MainActivity first = MainActivityStartTest.launch();
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(
                () -> shown().contains("The radar of the Alps is serviced tonight."), 20000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        first.finish();

        server.put(MESSAGES, "# news\n17 The radar of the Alps is serviced tonight.\n18 Lightning data is back.\n");
        MainActivityStartTest.launch();
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> shown().contains("Lightning data is back."), 20000));
        // The full list shows that 17 did not appear again: only 18 is new at the second start.
        assertEquals(List.of("The radar of the Alps is serviced tonight.", "Lightning data is back."), shown());
    }

    /**
     * A "-id" line shows a known message a second time, and only once; an unknown id's "-id" line,
     * comments, lines without text and a failed download show nothing.
     */
    @Test
    public void minusLinesShowAKnownMessageASecondTimeOnly() throws Exception {
        MainActivity activity = MainActivityStartTest.launch();
        // A request keyed messages lets the test hand file content straight to stringDownloaded,
        // as a finished download would.
        DownloadRequest request = new DownloadRequest();
        request.key = "messages";

        // null stands for a failed download.
        activity.stringDownloaded(request, null);
        activity.stringDownloaded(request, "# comment\nnotext\n5 Five\n");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Five"), shown());

        String second = "5 Five\n-5 Five again\n-9 Nine\n";
        activity.stringDownloaded(request, second);
        // Delivered twice: 5 is already known, so -5 shows "Five again" only the first time, and
        // -9, an unknown id, shows nothing.
        activity.stringDownloaded(request, second);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Five", "Five again"), shown());
    }
}
