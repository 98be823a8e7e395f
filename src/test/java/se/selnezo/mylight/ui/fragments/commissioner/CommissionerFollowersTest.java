/*
 * Robolectric tests of the commissioner's followers, follower settings and factory reset screens
 * when they are left, returned to or used again. Each test builds a StandInMaster with followers,
 * logs in through CommissionerTest.menu and opens a menu row, then drives the screen with taps,
 * menu items and back presses. leaveAndComeBack shows Settings and lets the app run for a set
 * time, so work the screen started finishes while it is away. The checks cover the listed rows,
 * the save button and how many broadcast receivers each fragment class has registered.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Screen;
import se.selnezo.mylight.ui.customControls.CustomDialog;

/** The followers, follower settings and reset screens when left, returned to or used again. */
@RunWith(RobolectricTestRunner.class)
public class CommissionerFollowersTest {

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
        // Turned on after the new process, before any test logs in, just as CommissionerTest does
        // before reaching the commissioner menu.
        Screen.configurationOn();
    }

    @After
    public void disconnect() {
        // JUnit runs @After methods even when a test fails, so a link left open by a failed test
        // is still handled here.
        Screen.disconnect();
    }

    /** Logs in, opens a row of the menu and runs until a screen of that type shows. */
    private static MyActivity open(StandInMaster master, String row, Class<?> screen) {
        // CommissionerTest.menu sets PIN 1234, logs in and waits until the menu rows answer taps,
        // so the tap below hits a live row.
        MyActivity activity = CommissionerTest.menu(master);
        Screen.tap(Screen.list(activity), row);
        // Waits for both the fragment type and a created view, because the tests look up views on
        // the screen right after this returns.
        assertTrue(Screen.runUntil(() -> screen.isInstance(Screen.screen(activity)) && Screen.screen(activity).getView() != null));
        return activity;
    }

    private static View row(MyActivity activity, String title) {
        ListView list = Screen.list(activity);
        // Turns a title into its list position and lays out that row so child views in it can be
        // clicked; a title that is not listed gives indexOf -1.
        return Screen.row(list, Screen.titles(list).indexOf(title));
    }

    /** Opens the drawer's Settings, runs the app for a while there, and comes back. */
    private static void leaveAndComeBack(MyActivity activity, long millis) {
        Screen.select(activity, "Settings");
        // The condition is never true, so the app and the StandInMaster run for the whole span;
        // with 12000 ms, scans started before leaving end while Settings shows.
        StandInMaster.runUntil(() -> false, millis);
        activity.onBackPressed();
        // An always-true condition lets queued work run once, so the returned screen has handled
        // its return before the caller checks it.
        Screen.runUntil(() -> true);
    }

    @Test
    public void followerSettingsKeepTheSaveButtonAndTheFollowersScanAgainAfterThem() throws Exception {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        StandInMaster.Unit desk = master.addFollower(2, "Desk");
        // A value other than zero, so the settings screen has something to read back from this
        // follower.
        desk.harvestOffset = 100;
        MyActivity activity = open(master, "Followers", CommissionerSlavesFragment.class);
        assertTrue(Screen.shows(activity, "Desk"));
        Screen.screen(activity).getView().findViewById(R.id.toolbarFollowerSaveConfigure).performClick();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof CommissionerSlaveSettingsFragment && Screen.screen(activity).getView() != null));

        // Another menu item tapped before the save's sync does not take over the save button
        RoboMenuItem save = new RoboMenuItem(R.id.saveAction);
        // Going through onMenuItemSelected with a RoboMenuItem the test holds lets it read that
        // item's enabled state and title later; the undo click is the other item tapped during the
        // sync.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, save);
        shadowOf(activity).clickMenuItem(R.id.undoAction);
        assertTrue(Screen.runUntil(save::isEnabled));
        assertEquals(activity.getString(R.string.general_save), save.getTitle().toString());

        // Back on the followers: the settings' receivers are gone, the followers' are there once
        desk.name = "Lamp";
        activity.onBackPressed();
        // Desk was renamed on the StandInMaster after the settings loaded, so the app sees Lamp
        // only if the followers are read again after the back press.
        assertTrue(Screen.runUntil(() -> "Lamp".equals(Application.masterInstance().unitFromAddress(2).name)));
        assertEquals(0, Screen.receivers(CommissionerSlaveSettingsFragment.class));
        // Two is one registered pair for the followers class; a second registration on return
        // would raise the count.
        assertEquals(2, Screen.receivers(CommissionerSlavesFragment.class));
        // and later scans find a new follower
        master.addFollower(5, "Porch");
        // Porch is added after the return, so it can only show up through a later scan.
        assertTrue(Screen.shows(activity, "Porch"));
    }

    @Test
    public void followersScanAgainWhenLeftDuringAScanOrASave() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.addFollower(2, "Desk");
        MyActivity activity = open(master, "Followers", CommissionerSlavesFragment.class);
        assertTrue(Screen.shows(activity, "Desk"));

        // Scans started while the screen is away end there
        leaveAndComeBack(activity, 12000);
        assertTrue(Screen.shows(activity, "Desk"));

        // A save that succeeded, then the screen is left before its message ends
        shadowOf(activity).clickMenuItem(R.id.saveAction);
        // Three seconds lets the save go out and its message start; the six seconds away then let
        // that message end while Settings shows.
        StandInMaster.runUntil(() -> false, 3000);
        leaveAndComeBack(activity, 6000);
        assertTrue(Screen.shows(activity, "Desk"));
    }

    @Test
    public void followerRenamedBackHasNoUnsavedChanges() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.addFollower(2, "Desk");
        MyActivity activity = open(master, "Followers", CommissionerSlavesFragment.class);
        assertTrue(Screen.shows(activity, "Desk"));

        // Desk becomes Window, then Window becomes Desk; each pass finds the row by its current
        // title, so the second pass needs the first rename to be listed.
        for (String[] rename : new String[][]{{"Desk", "Window"}, {"Window", "Desk"}}) {
            row(activity, rename[0]).findViewById(R.id.text1).performClick();
            ((CustomDialog) ShadowDialog.getLatestDialog()).editText.setText(rename[1]);
            Screen.answer("OK");
        }
        assertFalse(((CommissionerSlavesFragment) Screen.screen(activity)).hasUnsavedChanges());
    }

    @Test
    public void resetScreenStopsSpinningAfterARefreshAndRegistersOnceWhenBack() throws Exception {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.addFollower(2, "Desk");
        MyActivity activity = open(master, "Reset system", CommissionerFactoryResetFragment.class);

        // Pulled again while its first scan runs
        ((CommissionerFactoryResetFragment) Screen.screen(activity)).onRefresh();
        SwipeRefreshLayout swipe = Screen.screen(activity).getView().findViewById(R.id.swipe_container);
        assertTrue(Screen.runUntil(() -> !swipe.isRefreshing()));

        // Only 100 ms away; on return the reset screen must register its receivers once, giving
        // two.
        leaveAndComeBack(activity, 100);
        assertTrue(Screen.shows(activity, "Desk"));
        assertEquals(2, Screen.receivers(CommissionerFactoryResetFragment.class));
    }
}
