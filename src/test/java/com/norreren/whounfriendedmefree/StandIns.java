/*
 * Helpers shared by the Robolectric tests. They stop and start the servers through a shell script,
 * rewrite the friends file those servers answer with, and pump the main looper until background
 * work has produced a result. The servers and the file are shared by every test in the run, so
 * tests that stop the servers restart them in a finally block, and tests that rewrite the file
 * restore it afterwards.
 */
package com.norreren.whounfriendedmefree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/** The stand-in servers of stubs/ (started by stand-ins.sh), and waiting for the app's tasks. */
class StandIns {

    static void stop() throws Exception {
        run("stop");
    }

    static void start() throws Exception {
        run("start");
    }

    private static void run(String command) throws Exception {
        // inheritIO puts the script's output in the test log; a nonzero exit status fails the
        // calling test.
        if (new ProcessBuilder("bash", "stubs/stand-ins.sh", command).inheritIO().start().waitFor() != 0) {
            fail("stand-ins.sh " + command);
        }
    }

    /** Writes the stand-in's friends file: "id or username,name" a line, no id when deactivated. */
    static void friends(String... lines) throws Exception {
        // The relative path resolves against the working directory, and the file is overwritten
        // with one line per argument.
        Files.write(Paths.get("target/stand-ins/friends.txt"), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    /** Puts back the stand-in's own friends file. */
    static void restoreFriends() throws Exception {
        Files.copy(Paths.get("stubs/friends.txt"), Paths.get("target/stand-ins/friends.txt"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Runs the main looper until the app's background tasks have brought the condition about. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 30000 ms, 30 seconds, from the first check.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs everything posted to the main thread so far, including results that background
            // tasks handed back.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            // The timeout is checked only after a failed check, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) fail("timed out");
            // The pause gives background threads time to post before the next idle.
            Thread.sleep(20);
        }
    }

    /** Waits until the last refresh's progress dialog has closed. */
    static void refreshed() throws Exception {
        Dialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only refresh progress dialogs contain a progressBar; keeping the last match picks
            // the most recent refresh.
            if (dialog.findViewById(R.id.progressBar) != null) last = dialog;
        }
        final Dialog progress = last;
        waitFor(() -> !progress.isShowing());
    }
}
