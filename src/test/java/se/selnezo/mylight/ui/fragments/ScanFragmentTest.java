package se.selnezo.mylight.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Screen;

@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {

    /**
     * Runs before every test; each test then advertises its own masters and sets the adapter state
     * after this reset.
     */
    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
    }

    /**
     * Goes through the application's BluetoothManager, so calling shadowOf on the result changes
     * the enabled state of the adapter in the environment the activity runs in.
     */
    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static View row(MyActivity activity, String title) {
        // indexOf gives -1 for a missing title, so this assertion fails first with a clearer cause
        // than a bad row position.
        assertTrue(Screen.shows(activity, title));
        return Screen.row(Screen.list(activity), Screen.titles(Screen.list(activity)).indexOf(title));
    }

    private static SwipeRefreshLayout swipe(MyActivity activity) {
        // Only valid while the current screen's view holds the swipe container, which is the
        // scanner's.
        return Screen.screen(activity).getView().findViewById(R.id.swipe_container);
    }

    /** Pulls the scanner's list down, as a user does. */
    private static void pull(MyActivity activity) throws Exception {
        // SwipeRefreshLayout offers no getter for its listener, so reflection reads the private
        // mListener field; a library that renamed it would throw NoSuchFieldException here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Calling onRefresh directly skips the gesture, so the spinner is switched on by hand;
        // tests then check that the scanner switches it off again.
        swipe(activity).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe(activity))).onRefresh();
        // The condition holds at once, so this wait ends at Screen.runUntil's first check.
        Screen.runUntil(() -> true);
    }

    /** Starts the app with Bluetooth off and the master in range, until the enable dialog shows. */
    private static MyActivity startWithBluetoothOff(StandInMaster master) {
        // Advertising before start puts the master in range for the very first scan.
        master.advertise();
        shadowOf(adapter()).setEnabled(false);
        MyActivity activity = Screen.start();
        assertTrue(Screen.runUntil(() -> Screen.dialogTexts().contains(activity.getString(R.string.scanner_bluetooth_enable))));
        return activity;
    }

    /** Starts the app with the master in range and taps it on the scanner, until its home screen shows. */
    private static MyActivity connect(StandInMaster master) {
        master.advertise();
        MyActivity activity = Screen.start();
        assertTrue(Screen.shows(activity, master.name));
        Screen.tap(Screen.list(activity), master.name);
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment && master.loginMode >= 0));
        return activity;
    }

    private static void assertBackOnScanner(MyActivity activity, StandInMaster master) {
        // Waits for both the dropped link and the idle master instance, so the screen checks below
        // do not race the disconnect.
        assertTrue(Screen.runUntil(() -> !master.isConnected() && Application.masterInstance().isIdle()));
        assertTrue(Screen.screen(activity) instanceof ScanFragment);
        assertTrue(Screen.shows(activity, master.name));
        // With no master connected, the drawer no longer offers Disconnect.
        assertFalse(Screen.drawer(activity).contains("Disconnect"));
    }

    @Test
    public void scannerListsMastersByAdvertisedStatus() {
        new StandInMaster("Office", "C0:FF:EE:00:00:01").advertise();
        StandInMaster busy = new StandInMaster("Lumen Hall", "C0:FF:EE:00:00:02");
        busy.rssi = -70;
        // Busy shares the "Select a light" section with Office, ordered by signal, while updating
        // and unconfigured masters get their own headers.
        busy.advertisedStatus = StandInMaster.STATUS_BUSY;
        busy.advertise();
        StandInMaster updating = new StandInMaster("Lab", "C0:FF:EE:00:00:03");
        updating.advertisedStatus = StandInMaster.STATUS_UPDATING;
        updating.advertise();
        StandInMaster fresh = new StandInMaster("Store", "C0:FF:EE:00:00:04");
        fresh.advertisedStatus = StandInMaster.STATUS_NOT_COMMISSIONED;
        fresh.advertise();

        MyActivity activity = Screen.start();
        // Store is advertised last, so once it shows, all four masters are listed before the order
        // is checked.
        assertTrue(Screen.shows(activity, "Store"));
        // A busy master can still be chosen; the strongest signal comes first
        assertEquals(Arrays.asList("Pull down to refresh", "Select a light", "Office", "Lumen Hall",
                "System update in progress", "Lab", "Unconfigured systems", "Store"), Screen.titles(Screen.list(activity)));

        assertTrue(Screen.shows(activity, "Store"));
        Screen.tap(Screen.list(activity), "Store");
        // An unconfigured master opens a dialog instead of connecting.
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.scanner_system_unconfigured_message)));
    }

    @Test
    public void noLightsFoundUntilAPullFindsOne() throws Exception {
        shadowOf(adapter()).setEnabled(true);
        MyActivity activity = Screen.start();
        // The first scan finds nothing because no master is advertising yet.
        assertTrue(Screen.shows(activity, activity.getString(R.string.scanner_noLightsFound)));

        new StandInMaster("Office", "C0:FF:EE:00:00:01").advertise();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(Screen.screen(activity).getView().findViewById(R.id.swipe_container))).onRefresh();
        // Right after onRefresh, before any wait, the list holds only the scanning row.
        assertEquals(Arrays.asList(activity.getString(R.string.scanner_scanning)), Screen.titles(Screen.list(activity)));
        assertTrue(Screen.shows(activity, "Office"));
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.advertise();
        shadowOf(adapter()).setEnabled(false);

        MyActivity activity = Screen.start();
        // The list first shows the not-enabled row, and the enable dialog follows.
        assertTrue(Screen.shows(activity, activity.getString(R.string.scanner_bluetooth_not_enabled)));
        assertTrue(Screen.runUntil(() -> Screen.dialogTexts().contains(activity.getString(R.string.scanner_bluetooth_enable))));

        // Answering yes turns on the shadow adapter, and the scan that follows lists Office.
        Screen.answer(activity.getString(R.string.general_yes));
        assertTrue(adapter().isEnabled());
        assertTrue(Screen.shows(activity, "Office"));
    }

    @Test
    public void blinkBlinksThePanThenDisconnects() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.advertise();
        MyActivity activity = Screen.start();

        // Clicking the row's image view, not the row itself, blinks rather than connects.
        row(activity, "Office").findViewById(R.id.imageView).performClick();
        assertTrue(Screen.shows(activity, activity.getString(R.string.scanner_blinking) + " Office"));
        // Exactly one blink, then the link is dropped again.
        assertTrue(Screen.runUntil(() -> master.blinkCount == 1 && !master.isConnected()));
        assertEquals(0xFFFF, master.lastBlinkAddress);
        // Once the blink ends, the row shows the master's plain name again.
        assertTrue(Screen.shows(activity, "Office"));
    }

    @Test
    public void connectShowsTheMastersHomeScreenAndTheDrawerDisconnects() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        // Slot 4's custom name replaces its default title in the home screen's list.
        master.customSceneNames[4] = "Reading";
        MyActivity activity = connect(master);

        assertTrue(Screen.shows(activity, "Reading"));
        // The light slider on the active scene, then one row per scene
        assertEquals(Arrays.asList("Cool", "Warm", "Cool", "Mimic", "Adapt", "Reading", "Custom scene 2"),
                Screen.titles(Screen.list(activity)));
        // The title is trimmed before the comparison.
        assertEquals("Office", activity.getActionBar().getTitle().toString().trim());
        assertTrue(Screen.drawer(activity).contains("Disconnect"));

        Screen.select(activity, "Disconnect");
        assertBackOnScanner(activity, master);
    }

    @Test
    public void homeScreenDisconnectAsksFirst() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = connect(master);

        Screen.screen(activity).getView().findViewById(R.id.buttonDisconnect).performClick();
        // The confirmation joins the resource text with the master's name and a question mark.
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.home_screen_disconnect_confirm_message) + " Office?"));
        Screen.answer(activity.getString(R.string.general_yes));
        assertBackOnScanner(activity, master);
    }

    @Test
    public void busyMasterRefusingTheLoginKeepsTheScanner() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.refuseLogin(StandInMaster.ABORT_BUSY);
        master.advertise();
        MyActivity activity = Screen.start();

        assertTrue(Screen.shows(activity, "Office"));
        Screen.tap(Screen.list(activity), "Office");
        // The refusal shows the busy message rather than the home screen.
        assertTrue(Screen.runUntil(() -> Screen.dialogTexts().contains(activity.getString(R.string.scanner_master_busy))));
        assertBackOnScanner(activity, master);
    }

    @Test
    public void enableDialogDismissedWithBackStopsTheSpinnerAndAsksAgainLater() throws Exception {
        MyActivity activity = startWithBluetoothOff(new StandInMaster("Office", "C0:FF:EE:00:00:01"));
        // cancel() dismisses the dialog the way the back key would, without picking either answer.
        ShadowDialog.getLatestDialog().cancel();
        Screen.runUntil(() -> true);
        // Dismissing the dialog must also stop the refresh spinner.
        assertFalse(swipe(activity).isRefreshing());

        // A pull with Bluetooth still off asks again.
        pull(activity);
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.scanner_bluetooth_enable)));
        ShadowDialog.getLatestDialog().cancel();
        Screen.runUntil(() -> true);
        assertFalse(swipe(activity).isRefreshing());

        Screen.select(activity, "Settings");
        // Coming back to the scanner from another drawer entry shows the enable dialog once more.
        Screen.select(activity, "Control lights");
        assertTrue(Screen.runUntil(() -> Screen.dialogTexts().contains(activity.getString(R.string.scanner_bluetooth_enable))));
    }

    @Test
    public void pullAfterBluetoothIsTurnedOnInSettingsScans() throws Exception {
        MyActivity activity = startWithBluetoothOff(new StandInMaster("Office", "C0:FF:EE:00:00:01"));
        Screen.answer(activity.getString(R.string.general_cancel));
        // Bluetooth is turned on outside the app, so no dialog reports the change.
        shadowOf(adapter()).setEnabled(true);

        // The pull alone has to notice the change, list Office, and stop the spinner.
        pull(activity);
        assertTrue(Screen.shows(activity, "Office"));
        assertFalse(swipe(activity).isRefreshing());
    }

    @Test
    public void blinkThenLeavingTheScannerStartsNoLaterScan() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.advertise();
        MyActivity activity = Screen.start();
        row(activity, "Office").findViewById(R.id.imageView).performClick();
        assertTrue(Screen.shows(activity, activity.getString(R.string.scanner_blinking) + " Office"));

        // Leaves the scanner while the blink is still running.
        Screen.select(activity, "Settings");
        // The condition never holds, so this runs the full 11000 ms, long enough for any delayed
        // work left over from the blink.
        StandInMaster.runUntil(() -> false, 11000);
        // No LE scan callback may stay registered once the scanner has been left.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
