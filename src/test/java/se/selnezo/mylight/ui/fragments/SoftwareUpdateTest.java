package se.selnezo.mylight.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Screen;

/** Mostly a master with older firmware (1.2) than the app's (1.4), and a user with a profile. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {

    private StandInMaster m;
    private ActivityController<MyActivity> app;
    private MyActivity activity;

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
        m = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        // The master reports firmware 1.2, older than the app's 1.4, so the update is offered
        // unless a test raises this.
        m.master().firmwareMinor = 2;
        m.profileActive = true;
    }

    @After
    public void disconnect() {
        m.dropLink();
        // Waits until the app has seen the drop, so no link work is left running when the test
        // ends.
        Screen.runUntil(() -> Application.masterInstance().isIdle());
    }

    /** Starts the app, taps the master on the scanner and waits for the login's last reads. */
    private void connect() {
        m.advertise();
        app = Robolectric.buildActivity(MyActivity.class).setup();
        activity = app.get();
        assertTrue(Screen.shows(activity, "Office"));
        Screen.tap(Screen.list(activity), "Office");
        // The Bluetooth firmware major, 2 as in "2.3" below, comes with the login's last reads, so
        // the versions are known once it arrives.
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment
                && Application.masterInstance().masterUnit().firmwareBleMajor == 2));
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // Null for a hidden label, so a test can assert that it is not shown.
        return view.isShown() ? view.getText().toString() : null;
    }

    private Button button() {
        return activity.findViewById(R.id.buttonStartUpload);
    }

    /** Watches the progress label: every text it shows from now on. */
    private List<String> progress() {
        // Call once per test: each call adds one more watcher to the same label, and every watcher
        // records each change.
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.textProgress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        return shown;
    }

    /** Runs the app until the update has failed (the button is back) or finished. */
    private void awaitEnd() {
        // A failure brings the button back and a success ends on "100%", so either one ends the
        // wait.
        Screen.runUntil(() -> button().isShown() || "100%".equals(text(R.id.textProgress)));
    }

    /** A guest is offered the update on the home screen, but the drawer keeps it to a profile. */
    @Test
    public void homeScreenOffersTheUpdateWithTheVersions() {
        // No active profile: the user is a guest.
        m.profileActive = false;
        connect();
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.software_alert_message)));
        assertFalse(Screen.drawer(activity).contains("Software update"));

        Screen.answer("Update");
        assertTrue(Screen.screen(activity) instanceof SoftwareUpdateFragment);
        assertEquals("Firmware in app: 1.4\nLight firmware: 1.2\nLight Bluetooth firmware: 2.3", text(R.id.versionsText));
    }

    @Test
    public void masterWithTheAppsFirmwareIsOfferedNothing() {
        m.master().firmwareMinor = 4;
        connect();
        assertTrue(Screen.dialogTexts().isEmpty());
        assertFalse(Screen.drawer(activity).contains("Software update"));
    }

    /** Started from the drawer; the app leaves the foreground while it uploads. */
    @Test
    public void uploadSendsEachImageWithProgressAndKeepsTheLinkUntilItIsOver() {
        connect();
        Screen.select(activity, "Software update");
        List<String> progress = progress();
        button().performClick();
        assertFalse(button().isShown());
        assertEquals(activity.getString(R.string.software_updating_please_wait_text), text(R.id.txtInfoHeader));

        // The app goes to the background during the upload, and the link must be kept.
        app.pause().stop();
        awaitEnd();
        app.restart().resume();
        // m records each image index as it finishes: all three, in this order.
        assertEquals(Arrays.asList(0, 2, 1), m.updatedImages);
        // Acknowledged full blocks of all three images: 25% after BLE's, 51% after the follower's
        assertTrue(progress.toString(), progress.get(0).equals("0%") && progress.contains("25%")
                && progress.contains("51%") && progress.contains("85%"));
        assertEquals("100%", text(R.id.textProgress));
        assertEquals(activity.getString(R.string.software_update_successful_text), text(R.id.txtInfoHeader));
        assertEquals(activity.getString(R.string.software_update_complete_instruction_text), text(R.id.txtInfoBody));
        // While the app is in the foreground the link stays up after the update.
        assertTrue(m.isConnected());

        // Over: leaving the app drops a master that does not keep the phone connected
        app.pause().stop();
        // Stopped after the update, the app drops the link.
        assertTrue(Screen.runUntil(() -> !m.isConnected()));
    }

    /** Back on the update screen from Settings, the label shows the upload's progress at once. */
    @Test
    public void returningDuringTheUploadShowsItsProgress() {
        connect();
        Screen.select(activity, "Software update");
        button().performClick();
        Screen.select(activity, "Settings");
        Screen.select(activity, "Software update");
        // A number and a percent sign, shown without waiting for the next state change.
        assertTrue(text(R.id.textProgress), text(R.id.textProgress).matches("\\d+%"));
        awaitEnd();
    }

    /** Back on the update screen from Settings, each state change is handled once. */
    @Test
    public void returningToTheScreenHandlesEachStateChangeOnce() {
        connect();
        Screen.select(activity, "Software update");
        Screen.select(activity, "Settings");
        Screen.select(activity, "Software update");
        List<String> progress = progress();
        // One status change must add exactly one label text. A second registration would record
        // "0%" twice.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("SoftwareUpdateStatusChangedNotification"));
        assertEquals(Arrays.asList("0%"), progress);
    }

    @Test
    public void abortedBlocksAreResentAndTheFifthAbortInARowFailsTheUpdate() {
        // Five aborts in a row fail the update, and all five are used up before it fails.
        m.firmwareAborts = 5;
        connect();
        Screen.select(activity, "Software update");
        button().performClick();
        awaitEnd();

        assertEquals(0, m.firmwareAborts);
        assertTrue(m.updatedImages.isEmpty());
        assertEquals(activity.getString(R.string.software_update_failed), button().getText().toString());
        assertTrue(button().isEnabled());
        // After a failure the info header is hidden.
        assertNull(text(R.id.txtInfoHeader));

        // The button tries again
        m.firmwareAborts = 1;
        // The single abort is resent, and the update then completes.
        button().performClick();
        awaitEnd();
        assertEquals(Arrays.asList(0, 2, 1), m.updatedImages);
    }
}
