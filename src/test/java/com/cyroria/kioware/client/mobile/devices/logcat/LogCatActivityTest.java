/*
 * Tests the log viewer screen end to end. Before each test, a fixed seven-line log goes into the
 * file named by the LOGCAT_FILE environment variable and the default uncaught-exception handler is
 * saved. Each test builds the activity and waits for rows to appear by sleeping and draining the
 * main looper. The tests cover level colouring of the KioWare lines, stopping the reader thread on
 * destroy, restarting with a new tag and level mask, and confirming before an empty tag shows
 * every tag.
 */
package com.cyroria.kioware.client.mobile.devices.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyroria.kioware.client.mobile.devices.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** LogCatActivity runs the `logcat` stand-in of stubs/bin, which reads the file in LOGCAT_FILE. */
@RunWith(RobolectricTestRunner.class)
public class LogCatActivityTest {
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void writeLog() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Five KioWare lines cover V, D, I, W and E, and two Other lines test tag filtering. The
        // trailing empty string ends the file with a newline. LOGCAT_FILE must be set, or new File
        // throws NullPointerException.
        Files.write(new File(System.getenv("LOGCAT_FILE")).toPath(), String.join("\n",
                "12-15 10:00:00.000 V/KioWare( 12): verbose line",
                "12-15 10:00:00.001 D/KioWare( 12): debug line",
                "12-15 10:00:00.002 I/KioWare( 12): info line",
                "12-15 10:00:00.003 W/KioWare( 12): warning line",
                "12-15 10:00:00.004 E/KioWare( 12): error line",
                "12-15 10:00:00.005 I/Other( 13): other info",
                "12-15 10:00:00.006 E/Other( 13): other error", "").getBytes());
    }

    @After
    public void restoreHandler() {
        // The activity's constructor ends the process on any uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, and returns once count rows exist or time runs
     * out; the caller's assertions catch a shortfall. Idling the main looper runs whatever work
     * the activity has queued on the main thread.
     */
    private static List<TextView> shownLines(LogCatActivity activity, int count) throws Exception {
        LinearLayout lines = activity.findViewById(R.id.logcat_linearlayout);
        for (int i = 0; i < 100 && lines.getChildCount() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            views.add((TextView) lines.getChildAt(i));
        }
        return views;
    }

    private static int colorOf(TextView line) {
        Spanned text = (Spanned) line.getText();
        // Takes the first ForegroundColorSpan over the whole line, and throws
        // ArrayIndexOutOfBoundsException if a line has none.
        return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    /**
     * Walks depth-first with the root first, so results follow layout order. applyFilter relies on
     * that order to take the first EditText and to index the level boxes.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Opens the filter dialog, types the tag, keeps only the given level boxes and presses OK. */
    private static void applyFilter(LogCatActivity activity, String tag, int... levels) {
        // Menu item id 1 is the one that opens the filter dialog.
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(dialog).getView();
        find(view, EditText.class).get(0).setText(tag);
        List<CheckBox> boxes = find(view, CheckBox.class);
        for (CheckBox box : boxes) {
            box.setChecked(false);
        }
        // levels are indexes into the check boxes in layout order. Checking only index 4 yields a
        // restart with log_output 16, that is 1 << 4.
        for (int level : levels) {
            boxes.get(level).setChecked(true);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheKioWareLinesColouredByLevel() throws Exception {
        LogCatActivity activity = Robolectric.buildActivity(LogCatActivity.class).setup().get();
        // Only five of the seven lines are expected, so the default filter keeps the KioWare tag
        // and drops the two Other lines.
        List<TextView> lines = shownLines(activity, 5);

        assertEquals(5, lines.size());
        assertEquals("12-15 10:00:00.000 V/KioWare( 12): verbose line", lines.get(0).getText().toString());
        assertEquals(Color.WHITE, colorOf(lines.get(0)));
        assertEquals(Color.BLUE, colorOf(lines.get(1)));
        assertEquals(Color.GREEN, colorOf(lines.get(2)));
        assertEquals(Color.YELLOW, colorOf(lines.get(3)));
        assertEquals(Color.RED, colorOf(lines.get(4)));
    }

    @Test
    public void aClosedScreenEndsItsLogcatAndShowsNoMore() throws Exception {
        ActivityController<LogCatActivity> controller = Robolectric.buildActivity(LogCatActivity.class).setup();
        LogCatActivity activity = controller.get();
        assertEquals(5, shownLines(activity, 5).size());
        // Destroying the activity must end its listener thread; join then waits up to 2 s for that
        // to happen.
        controller.pause().stop().destroy();

        activity.listener.join(2000);
        assertFalse(activity.listener.isAlive());
        // Adds a line straight into the shared buffer under its lock, as the reader thread would.
        // After 700 ms and a looper drain, a row count still at 5 shows that nothing moves the
        // buffer to the screen after destroy.
        synchronized (activity.arraylist_buffer) {
            activity.arraylist_buffer.add("12-15 10:00:01.000 E/KioWare( 12): late line");
        }
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.logcat_linearlayout)).getChildCount());
    }

    @Test
    public void aNewFilterRestartsWithTheTagAndLevels() throws Exception {
        LogCatActivity activity = Robolectric.buildActivity(LogCatActivity.class).setup().get();
        applyFilter(activity, "Other", 4);

        // Applying a filter finishes this activity and starts a new one with the tag and level
        // mask as extras.
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        assertEquals("Other", restarted.getStringExtra("log_tag"));
        assertEquals(16, restarted.getIntExtra("log_output", 0));

        LogCatActivity next = Robolectric.buildActivity(LogCatActivity.class, restarted).setup().get();
        // The first call waits for a row to appear. The sleep then gives excluded lines time to
        // arrive, and the second call returns at once with whatever rows exist.
        shownLines(next, 1);
        Thread.sleep(300); // time for any line that the filter should have kept out
        List<TextView> lines = shownLines(next, 1);
        // Only the Other error line passes both the tag and the error-level bit.
        assertEquals(1, lines.size());
        assertEquals("12-15 10:00:00.006 E/Other( 13): other error", lines.get(0).getText().toString());
    }

    @Test
    public void anEmptyTagAsksBeforeShowingEverything() throws Exception {
        LogCatActivity activity = Robolectric.buildActivity(LogCatActivity.class).setup().get();
        applyFilter(activity, "", 0);

        // An empty tag holds the restart back until the confirmation dialog is answered.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.logcat_nofilterconfirm), shadowOf(confirm).getMessage().toString());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming replaces the empty tag with "*" in the restart intent.
        assertEquals("*", shadowOf(activity).getNextStartedActivity().getStringExtra("log_tag"));
    }
}
