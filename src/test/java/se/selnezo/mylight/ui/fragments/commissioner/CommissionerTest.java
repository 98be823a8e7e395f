/*
 * Robolectric tests of commissioning against a StandInMaster: scanning for masters, logging in
 * with a PIN, setting up a new master and each screen of the commissioner menu. Static helpers act
 * as a user would, tapping list rows, typing into row fields, picking values in number picker
 * dialogs and pressing save, and the tests wait with Screen.runUntil before checking the
 * StandInMaster's fields. menu is package-visible and is also how CommissionerFollowersTest logs
 * in. The last group of tests reads each screen's two receiver fields by reflection to check that
 * leaving unregisters them and that a screen shown again from the back stack registers a new pair.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Screen;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.fragments.ScanFragment;

@RunWith(RobolectricTestRunner.class)
public class CommissionerTest {

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
        Screen.configurationOn();
    }

    @After
    public void disconnect() {
        Screen.disconnect();
    }

    /** Starts the app with the master in range and opens Commissioning until it lists the master. */
    private static MyActivity scanner(StandInMaster master) {
        // The master advertises before the app starts, so the Commissioning scan can find it.
        master.advertise();
        MyActivity activity = Screen.start();
        Screen.select(activity, "Commissioning");
        // Asserted here so a master that never appears fails at once rather than at a later tap.
        assertTrue(Screen.shows(activity, master.name));
        return activity;
    }

    /** Taps the master and answers the PIN dialog with OK. */
    private static void enterPin(MyActivity activity, StandInMaster master, String pin) {
        Screen.tap(Screen.list(activity), master.name);
        // answerWith fills whatever dialog is latest, so the PIN dialog must be the one showing
        // first.
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.commissioner_scanner_enter_pin_code)));
        answerWith(pin);
    }

    /** Types into the shown dialog's text field and presses OK. */
    private static void answerWith(String text) {
        ArrayList<View> fields = new ArrayList<>();
        // Gathers every focusable view in the latest dialog's window; each EditText among them
        // gets the same text, so a dialog with two fields would have both filled.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().addFocusables(fields, View.FOCUS_DOWN);
        for (View field : fields) {
            if (field instanceof EditText) {
                ((EditText) field).setText(text);
            }
        }
        Screen.answer("OK");
    }

    /** Whether the commissioner menu is shown and its rows answer taps (after its sync). */
    private static boolean menuActive(MyActivity activity) {
        // False until the menu fragment is the current screen and has a view, so the list is only
        // read from a laid out menu.
        if (!(Screen.screen(activity) instanceof CommissionerMenuFragment) || Screen.screen(activity).getView() == null) {
            return false;
        }
        CustomAdapter adapter = (CustomAdapter) Screen.list(activity).getAdapter();
        // Row 1 is the first row after the project header (Master in the menu); its onClick being
        // set is the sign that the sync is done, which needs at least two rows.
        return adapter != null && adapter.getCount() > 1 && adapter.getItem(1).onClick != null;
    }

    /** Logs in with the master's PIN until the menu is active. */
    static MyActivity menu(StandInMaster master) {
        // Both the StandInMaster's PIN and the one typed by enterPin are 1234, so this login is
        // accepted.
        master.commissionerPin = 1234;
        MyActivity activity = scanner(master);
        enterPin(activity, master, "1234");
        assertTrue(Screen.runUntil(() -> menuActive(activity)));
        return activity;
    }

    /** Opens a row of the current screen's list and runs until a screen of that type shows. */
    private static void open(MyActivity activity, String row, Class<?> screen) {
        Screen.tap(Screen.list(activity), row);
        // Waits for a view as well as the type, because callers look rows up right after this
        // returns.
        assertTrue(Screen.runUntil(() -> screen.isInstance(Screen.screen(activity)) && Screen.screen(activity).getView() != null));
    }

    /** The laid out row with that title in the current screen's list. */
    private static View row(MyActivity activity, String title) {
        ListView list = Screen.list(activity);
        // A title that is not listed gives indexOf -1.
        return Screen.row(list, Screen.titles(list).indexOf(title));
    }

    /** Types into the text field of the row with that title. */
    private static void type(MyActivity activity, String row, String text) {
        ((EditText) row(activity, row).findViewById(R.id.editText)).setText(text);
    }

    /** Taps the row with that title and picks a value in its number picker dialog. */
    private static void pick(MyActivity activity, String row, int index) {
        row(activity, row).performClick();
        ((CustomDialog) ShadowDialog.getLatestDialog()).numberPicker.setValue(index);
        Screen.answer("OK");
    }

    /** Presses the action bar's save button. */
    private static void save(MyActivity activity) {
        // Clicks through the activity's options menu; the always-true runUntil then lets the work
        // queued by the click run before any checks.
        shadowOf(activity).clickMenuItem(R.id.saveAction);
        Screen.runUntil(() -> true);
    }

    /** The shown value of a row (extraText). */
    private static String value(MyActivity activity, String row) {
        ListView list = Screen.list(activity);
        // Reads extraText from the adapter's item rather than from a row view, so the row need not
        // be laid out.
        return ((CustomAdapter) list.getAdapter()).getItem(Screen.titles(list).indexOf(row)).extraText;
    }

    /** Whether the current screen's list shows that row now. */
    private static boolean listed(MyActivity activity, String title) {
        // False while the list has no adapter, instead of reading titles from it.
        return Screen.list(activity).getAdapter() != null && Screen.titles(Screen.list(activity)).contains(title);
    }

    /** Waits for the packet thread of a dropped link, which resends for about a second. */
    private static void packetThreadEnds() throws InterruptedException {
        // Blocks until the named threads end, then lets queued main-thread work run, so the next
        // login starts with no resending thread left.
        Screen.threadsEnd("MyLightPacketHandler");
        Screen.runUntil(() -> true);
    }

    /** Whether the receiver is registered with the app's LocalBroadcastManager. */
    private static boolean registered(BroadcastReceiver receiver) throws Exception {
        return Screen.receivers().contains(receiver);
    }

    /** The two receivers a commissioner screen keeps in fields of these names. */
    private static BroadcastReceiver[] receivers(Fragment screen) throws Exception {
        BroadcastReceiver[] pair = new BroadcastReceiver[2];
        String[] names = {"masterDisconnectedReceiver", "commissionerSyncedReceiver"};
        for (int i = 0; i < 2; i++) {
            // getDeclaredField looks only at the screen's own class, so a field inherited from a
            // superclass would throw NoSuchFieldException.
            Field field = screen.getClass().getDeclaredField(names[i]);
            // Lets get read the field whatever its access modifier.
            field.setAccessible(true);
            pair[i] = (BroadcastReceiver) field.get(screen);
        }
        return pair;
    }

    /** Opens Settings from the drawer, then goes back until the same screen shows a new view. */
    private static void awayAndBack(MyActivity activity) {
        // Keeps the fragment and its current view so the wait below can tell a new view from the
        // old one.
        Fragment screen = Screen.screen(activity);
        View view = screen.getView();
        Screen.select(activity, "Settings");
        activity.onBackPressed();
        // Same fragment instance but a different view means the screen came back from the back
        // stack with its view built again, not as a new fragment.
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) == screen && screen.getView() != null && screen.getView() != view));
    }

    @Test
    public void scannerListsNewAndConfiguredMasters() {
        StandInMaster fresh = new StandInMaster("Store", "C0:FF:EE:00:00:04");
        // The status is set before advertising, so the scan sees it.
        fresh.advertisedStatus = StandInMaster.STATUS_NOT_COMMISSIONED;
        fresh.advertise();
        StandInMaster busy = new StandInMaster("Hall", "C0:FF:EE:00:00:02");
        busy.advertisedStatus = StandInMaster.STATUS_BUSY;
        busy.advertise();
        StandInMaster office = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = scanner(office);

        // Store and Hall advertise before Office, yet the rows are grouped by status under New,
        // Configured and Busy headers.
        assertEquals(Arrays.asList("Pull down to refresh", "New masters", "Store", "Configured masters", "Office",
                "Busy masters", "Hall"), Screen.titles(Screen.list(activity)));
        // The title is compared with its two leading spaces.
        assertEquals("  Commissioning", activity.getActionBar().getTitle().toString());

        // The row's icon makes the master blink once; afterwards the app must no longer hold the
        // link.
        row(activity, "Office").findViewById(R.id.drawer_icon).performClick();
        assertTrue(Screen.shows(activity, "Blinking"));
        assertTrue(Screen.runUntil(() -> office.blinkCount == 1 && !office.isConnected()));
    }

    @Test
    public void rightPinOpensTheMenu() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.projectName = "Harbour";
        MyActivity activity = menu(master);

        // Logging in puts the StandInMaster in commissioning mode.
        assertTrue(master.commissioningMode);
        assertEquals(Arrays.asList("Project: Harbour", "Master", "Followers", "Default settings", "Quick test",
                "Delete profiles", "Reset system", "About"), Screen.titles(Screen.list(activity)));
        // The title is trimmed because it carries padding.
        assertEquals("Office", activity.getActionBar().getTitle().toString().trim());
    }

    @Test
    public void quickTestBlinksTheWholePan() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = menu(master);
        Screen.tap(Screen.list(activity), "Quick test");
        assertEquals(Arrays.asList("Blinking"), Screen.titles(Screen.list(activity)));
        // The row first shows only Blinking, and the menu becomes active again once the blink to
        // address 0xFFFF has gone out.
        assertTrue(Screen.runUntil(() -> master.lastBlinkAddress == 0xFFFF));
        assertTrue(Screen.runUntil(() -> menuActive(activity)));
    }

    @Test
    public void wrongPinIsRefused() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.commissionerPin = 1234;
        MyActivity activity = scanner(master);
        enterPin(activity, master, "4321");

        // Waits until the link is down and the app idle before checking the toast, the mode and
        // the screen.
        assertTrue(Screen.runUntil(() -> !master.isConnected() && Application.masterInstance().isIdle()));
        assertEquals(activity.getString(R.string.commissioner_scanner_error_pin_unaccepted), ShadowToast.getTextOfLatestToast());
        assertFalse(master.commissioningMode);
        assertTrue(Screen.screen(activity) instanceof CommissionerScannerFragment);
        assertTrue(Screen.shows(activity, "Office"));
    }

    @Test
    public void newMasterIsSetUpThenOpensTheMenu() {
        StandInMaster master = new StandInMaster("Store", "C0:FF:EE:00:00:04");
        master.advertisedStatus = StandInMaster.STATUS_NOT_COMMISSIONED;
        MyActivity activity = scanner(master);
        Screen.tap(Screen.list(activity), "Store");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof CommissionerNewMasterSetupFragment && Screen.screen(activity).getView() != null));

        type(activity, "Project name", "Harbour");
        type(activity, "Master name", "Quay");
        type(activity, "Power (W)", "25");
        type(activity, "PIN code", "2468");
        // The confirmation differs by one digit, so the save must be refused.
        type(activity, "Confirm PIN code", "2469");
        save(activity);
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.commissioner_newmastersetup_error_pin_code_do_not_match)));
        // Nothing was written: the PIN is still 0.
        assertEquals(0, master.commissionerPin);

        Screen.answer("OK");
        type(activity, "Confirm PIN code", "2468");
        save(activity);
        assertTrue(Screen.runUntil(() -> menuActive(activity)));
        // Power typed as 25 W is stored as 250, ten times the typed number; 42 becomes 420 and 30
        // becomes 300 in the tests below.
        assertEquals(Arrays.asList("Harbour", "Quay", 250, 2468), Arrays.asList(master.projectName, master.master().name,
                master.master().lampPower, master.commissionerPin));
        assertEquals("Project: Harbour", Screen.titles(Screen.list(activity)).get(0));
    }

    @Test
    public void backOnTheMenuAsksToDisconnectAndBackOnTheScannerLeaves() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = menu(master);

        activity.onBackPressed();
        // The confirm message is followed by a space, the master's name and a question mark.
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.home_screen_disconnect_confirm_message) + " Office?"));
        Screen.answer("Yes");
        assertTrue(Screen.runUntil(() -> !master.isConnected() && Screen.screen(activity) instanceof CommissionerScannerFragment));
        assertTrue(Screen.shows(activity, "Office"));

        activity.onBackPressed();
        // Back on the scanner leaves Commissioning for the ScanFragment.
        Screen.runUntil(() -> true);
        assertTrue(Screen.screen(activity) instanceof ScanFragment);
    }

    @Test
    public void masterSettingsAreWrittenToTheMaster() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = menu(master);
        open(activity, "Master", CommissionerMasterSettingsFragment.class);
        assertEquals("Automatic", value(activity, "Connection"));
        assertEquals("1 min", value(activity, "Bluetooth delay"));

        type(activity, "Project name", "Harbour");
        type(activity, "Master name", "Quay");
        type(activity, "Power (W)", "42");
        // Connection index 1 is later shown as Semi-automatic and written as 1 to setting 0x26.
        pick(activity, "Connection", 1);
        pick(activity, "Bluetooth delay", 3);
        save(activity);

        // Waits on setting 0x27 reading 600, the value for the picked 10 min; the other fields are
        // checked once it is there.
        assertTrue(Screen.runUntil(() -> master.settings.get(0x27) == 600));
        assertEquals("Harbour", master.projectName);
        assertEquals("Quay", master.master().name);
        assertEquals(420, master.master().lampPower);
        assertEquals(1, (int) master.settings.get(0x26));
        assertEquals("Semi-automatic", value(activity, "Connection"));
        assertEquals("10 min", value(activity, "Bluetooth delay"));
    }

    @Test
    public void changedPinIsWrittenToTheMaster() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = menu(master);
        open(activity, "Master", CommissionerMasterSettingsFragment.class);

        Screen.tap(Screen.list(activity), "Change PIN code");
        // The first dialog takes the new PIN and the second, with the confirm title, takes it
        // again.
        answerWith("5678");
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.commissioner_mastersettings_confirm_new_pin_code_title)));
        answerWith("5678");
        assertTrue(Screen.runUntil(() -> Screen.dialogTexts().contains(activity.getString(R.string.pincode_changed))));
        assertEquals(5678, master.commissionerPin);
    }

    @Test
    public void followersAreListedBlinkedAndCommissioned() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.addFollower(2, "Desk");
        // Shelf is not commissioned and Attic not connected; Attic is listed indented with (Off).
        master.addFollower(3, "Shelf").commissioned = false;
        master.addFollower(4, "Attic").connected = false;
        MyActivity activity = menu(master);
        open(activity, "Followers", CommissionerSlavesFragment.class);

        // Screen.shows waits for Attic before the whole title list is compared.
        assertTrue(Screen.shows(activity, "            Attic (Off)"));
        assertEquals(Arrays.asList(activity.getString(R.string.commissioner_slaves_select_followers_to_master), "Desk", "Shelf",
                "            Attic (Off)"), Screen.titles(Screen.list(activity)));

        row(activity, "Desk").findViewById(R.id.drawer_icon).performClick();
        // Address 2 is Desk's, so the icon blinks that follower only.
        assertTrue(Screen.runUntil(() -> master.lastBlinkAddress == 2));

        row(activity, "Desk").findViewById(R.id.text1).performClick();
        answerWith("Window");
        // The toggle on Shelf commissions it once saved.
        row(activity, "Shelf").findViewById(R.id.toggleButton).performClick();
        save(activity);
        // Index 1 of units is Desk, now named Window, and index 2 is Shelf, as both asserts use
        // them.
        assertTrue(Screen.runUntil(() -> master.units.get(2).commissioned));
        assertEquals("Window", master.units.get(1).name);
    }

    @Test
    public void followersAreHiddenAndDeleted() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        StandInMaster.Unit shelf = master.addFollower(3, "Shelf");
        shelf.commissioned = false;
        StandInMaster.Unit attic = master.addFollower(4, "Attic");
        attic.connected = false;
        MyActivity activity = menu(master);
        open(activity, "Followers", CommissionerSlavesFragment.class);
        assertTrue(Screen.shows(activity, "            Attic (Off)"));

        // In hide mode the icon of a follower not chosen hides it
        Screen.screen(activity).getView().findViewById(R.id.toolbarFollowerHide).performClick();
        // Shelf's icon in hide mode removes it from the list and leaves it disconnected.
        row(activity, "Shelf").findViewById(R.id.drawer_icon).performClick();
        String header = activity.getString(R.string.commissioner_slaves_select_followers_to_master);
        assertTrue(Screen.runUntil(() -> Screen.titles(Screen.list(activity)).equals(Arrays.asList(header, "            Attic (Off)"))));
        assertFalse(shelf.connected);

        // The image on Attic's row asks to delete it; Yes clears its commissioned flag and empties
        // the list to its header.
        row(activity, "            Attic (Off)").findViewById(R.id.imageView).performClick();
        assertTrue(Screen.dialogTexts().contains("Delete Attic"));
        Screen.answer("Yes");
        assertTrue(Screen.runUntil(() -> !attic.commissioned));
        assertTrue(Screen.runUntil(() -> Screen.titles(Screen.list(activity)).equals(Arrays.asList(header))));
    }

    @Test
    public void followerSettingsAreWrittenToTheFollower() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        StandInMaster.Unit desk = master.addFollower(2, "Desk");
        desk.harvestOffset = 100;
        MyActivity activity = menu(master);
        open(activity, "Followers", CommissionerSlavesFragment.class);
        assertTrue(Screen.shows(activity, "Desk"));

        // Save and configure
        Screen.screen(activity).getView().findViewById(R.id.toolbarFollowerSaveConfigure).performClick();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof CommissionerSlaveSettingsFragment && Screen.screen(activity).getView() != null));
        assertEquals(Arrays.asList("Setup of Desk", "Power (W)", "Adapt offset"), Screen.titles(Screen.list(activity)));
        // The offset 100 is shown as 100%; picking index 7 below ends with harvestOffset 120.
        assertEquals("100%", value(activity, "Adapt offset"));

        type(activity, "Power (W)", "30");
        pick(activity, "Adapt offset", 7);
        save(activity);
        assertTrue(Screen.runUntil(() -> desk.harvestOffset == 120));
        assertEquals(300, desk.lampPower);
    }

    @Test
    public void defaultSettingsAreWrittenOnlyWithValidTimeouts() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = menu(master);
        open(activity, "Default settings", CommissionerDefaultSettingsFragment.class);
        assertEquals("Static", value(activity, "Default scene"));
        assertEquals("3000K", value(activity, "Color temperature"));
        assertEquals("50%", value(activity, "Intensity"));
        assertEquals("5 min", value(activity, "Sensor timeout to off"));

        pick(activity, "Default scene", 2);
        pick(activity, "Color temperature", 3);
        pick(activity, "Intensity", 7);
        // The sensor timeout may not be longer than the Bluetooth extension
        pick(activity, "Bluetooth extension to off", 1);
        save(activity);
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.commissioner_abouthtml_error_msg_sensor_bt_extensions)));
        assertEquals(50, master.defaultSceneIntensity);

        Screen.answer("OK");
        // Index 4 passes the check; the wait is on 0x2C reaching 900, then the rest is checked.
        pick(activity, "Bluetooth extension to off", 4);
        save(activity);
        assertTrue(Screen.runUntil(() -> master.settings.get(0x2C) == 900));
        assertEquals(300, (int) master.settings.get(0x28));
        assertEquals(80, master.defaultSceneIntensity);
        // Mimic: scene type 3 with the colour temperature's index
        assertEquals(3, master.defaultSceneType);
        assertEquals(3, master.defaultSceneValue);
    }

    @Test
    public void profilesAreDeletedOneOrAll() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        // keySet is compared in order below, so profiles must keep insertion order Anna, Bob,
        // Cleo.
        master.profiles.put("Anna", false);
        master.profiles.put("Bob", true);
        master.profiles.put("Cleo", false);
        MyActivity activity = menu(master);
        open(activity, "Delete profiles", CommissionerProfilesFragment.class);
        String header = activity.getString(R.string.commissioner_profiles_delete_individ_or_all_profiles);
        assertEquals(Arrays.asList(header, "Anna", "Bob", "Cleo", "Delete all profiles"), Screen.titles(Screen.list(activity)));

        row(activity, "Bob").performClick();
        assertTrue(Screen.dialogTexts().contains("Delete profile Bob"));
        Screen.answer("Yes");
        // Deleting Bob leaves Anna and Cleo both in the list and on the StandInMaster.
        assertTrue(Screen.runUntil(() -> Screen.titles(Screen.list(activity)).equals(Arrays.asList(header, "Anna", "Cleo", "Delete all profiles"))));
        assertEquals(Arrays.asList("Anna", "Cleo"), new ArrayList<>(master.profiles.keySet()));

        row(activity, "Delete all profiles").performClick();
        Screen.answer("Yes");
        // With every profile gone the list shows the no-profiles message.
        assertTrue(Screen.shows(activity, activity.getString(R.string.commissioner_profiles_no_profiles_found)));
        assertTrue(master.profiles.isEmpty());
    }

    @Test
    public void factoryResetOfAFollowerThenOfTheSystem() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        StandInMaster.Unit desk = master.addFollower(2, "Desk");
        MyActivity activity = menu(master);
        open(activity, "Reset system", CommissionerFactoryResetFragment.class);
        String header = activity.getString(R.string.commissioner_reset_system_header);
        assertTrue(Screen.shows(activity, header));
        // The master row carries (Master) after its name and is followed by its followers and the
        // reset row.
        assertEquals(Arrays.asList(header, "Office (Master)", "Desk", "Reset system"), Screen.titles(Screen.list(activity)));

        row(activity, "Desk").performClick();
        // The message is followed by a space and the follower's name.
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.commissioner_reset_follower_message) + " Desk"));
        Screen.answer("Yes");
        assertTrue(Screen.runUntil(() -> !desk.commissioned));
        // The list is scanned again after the follower's reset
        assertTrue(Screen.runUntil(() -> Screen.titles(Screen.list(activity)).equals(Arrays.asList(header, "Office (Master)", "Reset system"))));

        row(activity, "Reset system").performClick();
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.commissioner_reset_system_message)));
        Screen.answer("Yes");
        // The system reset makes the StandInMaster advertise as not commissioned.
        assertTrue(Screen.runUntil(() -> master.advertisedStatus == StandInMaster.STATUS_NOT_COMMISSIONED));
        // The master is left once the reset has gone out
        assertTrue(Screen.runUntil(() -> !master.isConnected() && Screen.screen(activity) instanceof CommissionerScannerFragment));
    }

    @Test
    public void aboutShowsTheSystemOnceSynced() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.projectName = "Harbour";
        StandInMaster.Unit desk = master.addFollower(2, "Desk");
        desk.serialNumber = "SN-DESK";
        desk.harvestOffset = 120;
        MyActivity activity = menu(master);
        Screen.tap(Screen.list(activity), "About");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof CommissionerAboutFragment));
        WebView page = Screen.screen(activity).getView().findViewById(R.id.aboutView);
        // Waits until the page loaded into the WebView contains the project name, then checks
        // other fragments of that HTML.
        assertTrue(Screen.runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Harbour")));

        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Master Name:</strong></td><td><strong>Office<"));
        // 1234 is the PIN menu set, shown on the page.
        assertTrue(html.contains("PIN Code:</td><td>1234<"));
        assertTrue(html.contains("Firmware:</td><td>1.20<"));
        assertTrue(html.contains("<strong>Desk</strong>"));
        assertTrue(html.contains("SN-DESK"));
        // Desk's offset 120 is shown as 120%.
        assertTrue(html.contains("<td>120%</td>"));
        assertTrue(html.contains("<td>15 Watt</td>"));
    }

    /** Menu rows that open a settings screen, with the screen's class. */
    private static final String[][] SETTINGS_SCREENS = {{"Master", "CommissionerMasterSettingsFragment"},
            {"Default settings", "CommissionerDefaultSettingsFragment"}, {"Delete profiles", "CommissionerProfilesFragment"}};

    @Test
    public void screensLeftWithBackReleaseTheirReceivers() throws Exception {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = menu(master);
        for (String[] row : SETTINGS_SCREENS) {
            // Each row opens its screen, its receiver pair is read, and back must unregister both
            // once the menu is active again.
            open(activity, row[0], Class.forName("se.selnezo.mylight.ui.fragments.commissioner." + row[1]));
            BroadcastReceiver[] pair = receivers(Screen.screen(activity));
            activity.onBackPressed();
            assertTrue(Screen.runUntil(() -> menuActive(activity)));
            // The row label is the failure message, naming the screen that kept a receiver.
            assertFalse(row[0], registered(pair[0]) || registered(pair[1]));
        }
    }

    @Test
    public void screensShownAgainFromTheBackStackKeepOneReceiverPair() throws Exception {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = menu(master);
        for (String[] row : SETTINGS_SCREENS) {
            open(activity, row[0], Class.forName("se.selnezo.mylight.ui.fragments.commissioner." + row[1]));
            BroadcastReceiver[] pair = receivers(Screen.screen(activity));
            // After the round trip the old pair is gone and the new view's synced receiver is
            // registered.
            awayAndBack(activity);
            assertFalse(row[0], registered(pair[0]) || registered(pair[1]));
            assertTrue(row[0], registered(receivers(Screen.screen(activity))[1]));
            activity.onBackPressed();
            assertTrue(Screen.runUntil(() -> menuActive(activity)));
        }
    }

    @Test
    public void aboutShownAgainFromTheBackStackSyncsAgain() throws Exception {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.projectName = "Harbour";
        MyActivity activity = menu(master);
        open(activity, "About", CommissionerAboutFragment.class);
        assertTrue(Screen.runUntil(() -> shadowOf((WebView) Screen.screen(activity).getView().findViewById(R.id.aboutView))
                .getLastLoadDataWithBaseURL().data.contains("Harbour")));
        BroadcastReceiver[] pair = receivers(Screen.screen(activity));

        awayAndBack(activity);
        // The pair read before leaving must be unregistered after returning.
        assertFalse(registered(pair[0]) || registered(pair[1]));
        WebView page = Screen.screen(activity).getView().findViewById(R.id.aboutView);
        // The page must load with the project name again after the return, showing a new sync.
        assertTrue(Screen.runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Harbour")));
    }

    @Test
    public void newMasterSetupShownAgainFromTheBackStackKeepsOneReceiverPair() throws Exception {
        StandInMaster master = new StandInMaster("Store", "C0:FF:EE:00:00:04");
        master.advertisedStatus = StandInMaster.STATUS_NOT_COMMISSIONED;
        MyActivity activity = scanner(master);
        Screen.tap(Screen.list(activity), "Store");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof CommissionerNewMasterSetupFragment && Screen.screen(activity).getView() != null));
        BroadcastReceiver[] pair = receivers(Screen.screen(activity));

        awayAndBack(activity);
        assertFalse(registered(pair[0]) || registered(pair[1]));
        // A new master setup screen, too, registers a fresh synced receiver when shown again.
        assertTrue(registered(receivers(Screen.screen(activity))[1]));
    }

    @Test
    public void aboutDisablesShareWhenThePageCannotBeBuilt() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        // A connection type this app has no name for
        master.settings.put(0x26, 3);
        MyActivity activity = menu(master);
        open(activity, "About", CommissionerAboutFragment.class);
        WebView page = Screen.screen(activity).getView().findViewById(R.id.aboutView);
        // The page shows the error message instead of the system details.
        assertTrue(Screen.runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains(activity.getString(R.string.commissioner_abouthtml_error_msg))));
        // Share is disabled because the page could not be built.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.shareAction).isEnabled());
    }

    @Test
    public void shortPinConfirmationIsRefused() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = menu(master);
        open(activity, "Master", CommissionerMasterSettingsFragment.class);

        Screen.tap(Screen.list(activity), "Change PIN code");
        // The first entry is accepted, but the three-digit confirmation is refused with the PIN
        // error, leaving the PIN at 1234.
        answerWith("0123");
        answerWith("123");
        Screen.runUntil(() -> true);
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.commissioner_mastersettings_error_pin_code)));
        assertEquals(1234, master.commissionerPin);
    }

    /** The master drops its link once the app has seen it come up, before the app logs in. */
    private static void dropOnceConnected(StandInMaster master) {
        // Polls on the main looper: each run checks the link and posts itself again, and the run
        // after one that saw the link up drops it.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            boolean connected;
            int tries;

            @Override
            public void run() {
                // The link is reported by a task posted when it is taken, so it runs before this
                // one when it is posted again.
                if (connected) {
                    master.dropLink();
                } else if (tries++ < 100) {
                    connected = master.isConnected();
                    main.post(this);
                }
            }
        });
    }

    @Test
    public void connectionAfterADroppedAttemptIsRefusedOnce() throws Exception {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.commissionerPin = 1234;
        MyActivity activity = scanner(master);
        // The link drops while the app is still connecting
        Screen.tap(Screen.list(activity), master.name);
        // Posted after the tap but before the PIN is answered, so the drop lands while the app is
        // still connecting.
        dropOnceConnected(master);
        answerWith("1234");
        // The first attempt must end with the app idle and Office listed again, without
        // commissioning mode.
        assertTrue(Screen.runUntil(() -> Application.masterInstance().isIdle() && listed(activity, "Office")));
        assertFalse(master.commissioningMode);
        packetThreadEnds();

        // Clears earlier toasts so the null check below sees only what the second attempt showed.
        ShadowToast.reset();
        enterPin(activity, master, "1234");
        // The second attempt is refused once with a connection error dialog and no toast.
        assertTrue(Screen.runUntil(() -> Screen.dialogTexts().contains(activity.getString(R.string.scanner_connection_error))));
        assertTrue(Screen.runUntil(() -> Application.masterInstance().isIdle() && listed(activity, "Office")));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(master.commissioningMode);
        packetThreadEnds();

        Screen.answer("OK");
        // After OK the third attempt logs in and opens the menu.
        enterPin(activity, master, "1234");
        assertTrue(Screen.runUntil(() -> menuActive(activity)));
    }
}
