/*
 * Checks that reading the connect-timeouts file through Application, when the file holds no data,
 * leaves no file descriptor open, by counting the process's descriptors around repeated reads.
 */
package se.selnezo.mylight.model;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.selnezo.mylight.ui.Screen;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
    }

    /**
     * Each entry under /proc/self/fd is one descriptor this process has open, so this count needs
     * a host with a Linux-style /proc.
     */
    private static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    /** A timeouts file cut short by a crash is read in vain, and leaves no file open each time. */
    @Test
    public void unreadableTimeoutsFileIsClosed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application.getInstance().initWithActivity(activity);
        new FileOutputStream(new File(activity.getDir("data", Context.MODE_PRIVATE), "mastersMap")).close();
        Application.readMastersConnectTimeoutsMapFromFile();
        // The count starts after one read, so anything opened once on first use is not taken for a
        // leak.
        int before = openFiles();
        for (int i = 0; i < 20; i++) {
            Application.readMastersConnectTimeoutsMapFromFile();
        }
        assertEquals(before, openFiles());
    }
}
