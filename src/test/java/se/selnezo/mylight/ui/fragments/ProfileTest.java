/*
 * Walks through the profile screens against a StandInMaster: listing the master's profiles,
 * creating and joining one, renaming the profile and its devices, changing or clearing the PIN,
 * deleting devices and the profile, and opening custom scenes once a profile is active. Each test
 * seeds the master's profiles, pins and devices, drives the lists and dialogs by title through
 * Screen, and then checks both what the screen shows and what the master now holds. Setup gives
 * each test a fresh process and master; teardown drops the link so that no packet thread outlives
 * the test.
 */
package se.selnezo.mylight.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Screen;
import se.selnezo.mylight.ui.customControls.CustomDialog;

/** The profile screens, reached from the drawer's "My profile" while connected to a master. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * A second device id, paired with the profile alongside this phone's own id.
     */
    private static final byte[] TABLET = {1, 2, 3, 4, 5, 6};

    private StandInMaster m;
    private MyActivity activity;

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
        m = new StandInMaster("Office", "C0:FF:EE:00:00:01");
    }

    @After
    public void disconnect() {
        // Dropping the link and then letting the app run lets it handle the loss before the next
        // test's newProcess looks for packet threads.
        m.dropLink();
        Screen.runUntil(() -> true);
    }

    private ListView list() {
        return Screen.list(activity);
    }

    /** Starts the app with the master in range. */
    private void start() {
        m.advertise();
        activity = Screen.start();
        // Runs the app until the advertised master is listed by the scanner.
        assertTrue(Screen.shows(activity, "Office"));
    }

    /** Starts the app with this phone and a tablet paired with Anna's profile (PIN 1234). */
    private void startAsAnna() {
        start();
        // These entries go onto the master after start but before openMyProfile connects.
        m.addProfile("Anna", 1234);
        m.profileName = "Anna";
        m.profileActive = true;
        // Uses this phone's own id, built by Screen.phone() from MyLightIdHandler, so this entry
        // stands for the device under test.
        m.devices.add(new StandInMaster.Device("Anna", Screen.phone(), "Phone"));
        m.devices.add(new StandInMaster.Device("Anna", TABLET, "Tablet"));
    }

    /** Connects to the master and opens "My profile". */
    private void openMyProfile() {
        Screen.tap(list(), "Office");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment));
        Screen.select(activity, "My profile");
    }

    private View row(String title) {
        // lastIndexOf picks the form row rather than an earlier row with the same title.
        return Screen.row(list(), Screen.titles(list()).lastIndexOf(title));
    }

    /** Taps the last row with that title (a section's header comes before its row). */
    private void tap(String title) {
        int position = Screen.titles(list()).lastIndexOf(title);
        // Passes the position as both position and id, as Screen.tap does.
        list().performItemClick(row(title), position, position);
        Screen.runUntil(() -> true);
    }

    /** Types into the text field of the form row with that title. */
    private void type(String title, String text) {
        ((EditText) row(title).findViewById(R.id.editText)).setText(text);
    }

    /** Types into the dialog shown and presses OK. */
    private void answer(String text) {
        ((CustomDialog) ShadowDialog.getLatestDialog()).editText.setText(text);
        // The latest dialog must be a CustomDialog, because answer writes into its editText before
        // OK is pressed.
        Screen.answer("OK");
    }

    private boolean on(String title) {
        // Reads the checked state of the row's toggleButton.
        return ((CompoundButton) row(title).findViewById(R.id.toggleButton)).isChecked();
    }

    @Test
    public void myProfileListsTheMastersProfiles() {
        m.addProfile("Anna", 1234);
        m.addProfile("Bo", 0);
        start();
        openMyProfile();
        assertTrue(Screen.shows(activity, "Anna"));
        // Create profile appears twice, which is why tap and row take the last match.
        assertEquals(Arrays.asList("Existing profiles", "Anna", "Bo", "Create profile", "Create profile"), Screen.titles(list()));
    }

    @Test
    public void createProfileMakesItTheActiveOne() {
        start();
        openMyProfile();
        // With no profiles, the list shows the placeholder row.
        assertTrue(Screen.shows(activity, "No profiles found"));
        tap("Create profile");
        type("Username", "Anna");
        type("Device name", "Phone");
        type("PIN code", "1234");
        type("Confirm PIN code", "1234");
        // This tap reaches the later Create profile row, which submits the form.
        tap("Create profile");

        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileFragment));
        assertTrue(Screen.shows(activity, "Phone"));
        assertTrue(Screen.texts(row("Username")).contains("Anna"));
        assertTrue(on("Use PIN code"));
        // The master now holds PIN 1234 for the new name and an active profile, with this phone's
        // id and name as its first device.
        assertEquals(1234, (int) m.pins.get("Anna"));
        assertTrue(m.profileActive);
        assertArrayEquals(Screen.phone(), m.devices.get(0).id);
        assertEquals("Phone", m.devices.get(0).name);
    }

    @Test
    public void createProfileRefusesUnmatchedPinsAndATakenName() {
        m.addProfile("Anna", 0);
        start();
        openMyProfile();
        tap("Create profile");
        type("Username", "Anna");
        type("Device name", "Phone");
        type("PIN code", "1234");
        type("Confirm PIN code", "4321");
        tap("Create profile");
        // A mismatched confirmation is refused with the invalid-PIN message.
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.profile_change_pin_invalid_pin_message)));

        // With matching PINs the request reaches the master, which refuses the taken name; the
        // form stays up and the master still holds a single profile.
        Screen.answer("OK");
        type("Confirm PIN code", "1234");
        tap("Create profile");
        assertTrue(Screen.runUntil(() -> Screen.dialogTexts().contains(activity.getString(R.string.profile_create_profile_failed_name_busy_message))));
        assertTrue(Screen.shows(activity, "Username"));
        assertEquals(1, m.profiles.size());
    }

    /** A PIN with a leading zero is confirmed only by the same four digits. */
    @Test
    public void createProfileRefusesAConfirmationWithoutTheLeadingZero() {
        start();
        openMyProfile();
        tap("Create profile");
        type("Username", "Anna");
        type("Device name", "Phone");
        type("PIN code", "0123");
        // Parsed as numbers, both texts give 123, yet the confirmation must be refused and no
        // profile created.
        type("Confirm PIN code", "123");
        tap("Create profile");
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.profile_change_pin_invalid_pin_message)));
        assertTrue(m.profiles.isEmpty());
    }

    @Test
    public void refusedProfileLeavesTheUserAsBefore() {
        m.addProfile("Anna", 0);
        start();
        openMyProfile();
        tap("Create profile");
        type("Username", "Anna");
        type("Device name", "Phone");
        type("PIN code", "1234");
        type("Confirm PIN code", "1234");
        tap("Create profile");
        assertTrue(Screen.runUntil(() -> Screen.dialogTexts().contains(activity.getString(R.string.profile_create_profile_failed_name_busy_message))));
        // After the refusal, the user model has neither the refused name nor a PIN.
        assertNotEquals("Anna", Application.userInstance().name);
        assertFalse(Application.userInstance().hasPin);
    }

    @Test
    public void joiningAProfileWhosePinIsZeroZeroZeroZeroKeepsItsPin() {
        m.addProfile("Anna", 0);
        // Marks the profile's map entry true while its PIN is 0, the case under test: a PIN of
        // 0000 must still count as a PIN.
        m.profiles.put("Anna", true);
        start();
        openMyProfile();
        assertTrue(Screen.shows(activity, "Anna"));

        tap("Anna");
        // Two dialogs in turn: the PIN first, then this device's name.
        answer("0000");
        answer("Phone");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileFragment));
        assertTrue(Application.userInstance().hasPin);
    }

    @Test
    public void joiningAProfileNeedsItsPin() {
        m.addProfile("Anna", 1234);
        start();
        openMyProfile();
        assertTrue(Screen.shows(activity, "Anna"));

        tap("Anna");
        // With a wrong PIN the master refuses and the profile stays inactive; after OK, the same
        // flow with 1234 succeeds.
        answer("1111");
        answer("Phone");
        assertTrue(Screen.runUntil(() -> Screen.dialogTexts().contains(activity.getString(R.string.profile_add_device_to_profile_invalid_pin_message))));
        assertFalse(m.profileActive);

        Screen.answer("OK");
        tap("Anna");
        answer("1234");
        answer("Phone");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileFragment));
        assertTrue(Screen.shows(activity, "Phone"));
        assertTrue(m.profileActive);
        assertEquals("Phone", m.devices.get(0).name);
    }

    @Test
    public void pairedPhoneSeesItsProfileAndRenamesIt() {
        startAsAnna();
        m.addProfile("Bo", 0);
        openMyProfile();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileFragment));
        assertTrue(Screen.shows(activity, "Tablet"));
        // A phone already paired opens ProfileFragment directly, showing the account rows, both
        // devices and the More section.
        assertEquals(Arrays.asList("Account", "Username", "Use PIN code", "Change PIN code", "My devices", "Phone", "Tablet",
                "More", "Delete profile"), Screen.titles(list()));
        assertTrue(Screen.texts(row("Username")).contains("Anna"));

        tap("Username");
        // Renaming to a name that another profile holds is refused with the name-busy message.
        answer("Bo");
        assertTrue(Screen.runUntil(() -> Screen.dialogTexts().contains(activity.getString(R.string.profile_change_username_failed_name_busy_message))));
        Screen.answer("OK");
        tap("Username");
        answer("Annie");
        assertTrue(Screen.runUntil(() -> Screen.texts(row("Username")).contains("Annie")));
        assertEquals("Annie", m.profileName);
        // The key order shows the old name removed and the new name placed after the other
        // profile.
        assertEquals(Arrays.asList("Bo", "Annie"), Arrays.asList(m.profiles.keySet().toArray()));
        // The renamed profile keeps its PIN
        assertTrue(Screen.runUntil(() -> Application.userInstance().hasPin));
    }

    /** A rename reads the profile list again, which leaves the profile screen where it is. */
    @Test
    public void renamingStaysOnTheSameProfileScreen() {
        startAsAnna();
        openMyProfile();
        assertTrue(Screen.shows(activity, "Tablet"));
        // Kept so the test can check by identity that the same fragment instance is still shown
        // after the rename.
        Object profileScreen = Screen.screen(activity);

        tap("Username");
        answer("Annie");
        assertTrue(Screen.runUntil(() -> "Annie".equals(Application.userInstance().name)));
        // Runs 2 s more, giving any reload caused by the rename time to replace the screen.
        StandInMaster.runUntil(() -> false, 2000);
        assertSame(profileScreen, Screen.screen(activity));
    }

    @Test
    public void linkLossOnTheProfileScreenGoesBackToTheScanner() {
        startAsAnna();
        openMyProfile();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileFragment));

        // A lost link while ProfileFragment is shown must take the app back to ScanFragment.
        m.dropLink();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ScanFragment));
    }

    @Test
    public void usePinSwitchClearsThePinAndChangePinSetsIt() {
        startAsAnna();
        openMyProfile();
        assertTrue(Screen.shows(activity, "Tablet"));
        assertTrue(on("Use PIN code"));

        // Switching Use PIN code off sets the profile's PIN on the master to 0.
        row("Use PIN code").findViewById(R.id.toggleButton).performClick();
        assertTrue(Screen.runUntil(() -> m.pins.get("Anna") == 0));

        row("Use PIN code").findViewById(R.id.toggleButton).performClick();
        // Switching it back on opens ProfileChangePinFragment rather than setting a PIN directly.
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileChangePinFragment));
        type("New PIN code", "4321");
        type("Confirm PIN code", "4322");
        // tap reaches the last Change PIN code row, the one that submits the form.
        tap("Change PIN code");
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.profile_change_pin_invalid_pin_message)));
        Screen.answer("OK");
        type("Confirm PIN code", "4321");
        tap("Change PIN code");

        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileFragment));
        // Only the matching pair reaches the master, which then holds 4321.
        assertTrue(Screen.runUntil(() -> m.pins.get("Anna") == 4321));
        assertTrue(on("Use PIN code"));
    }

    @Test
    public void changePinRefusesAConfirmationWithoutTheLeadingZero() {
        startAsAnna();
        openMyProfile();
        assertTrue(Screen.shows(activity, "Tablet"));

        tap("Change PIN code");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileChangePinFragment));
        type("New PIN code", "0123");
        type("Confirm PIN code", "123");
        tap("Change PIN code");
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.profile_change_pin_invalid_pin_message)));
        // As at creation, 123 does not confirm 0123, and the master keeps 1234.
        assertEquals(1234, (int) m.pins.get("Anna"));
    }

    /** Back from change PIN the profile screen listens for a lost link with one receiver, not two. */
    @Test
    public void backFromChangePinTheProfileScreenHasOneLinkLossReceiver() throws Exception {
        startAsAnna();
        openMyProfile();
        assertTrue(Screen.shows(activity, "Tablet"));

        tap("Change PIN code");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileChangePinFragment));
        activity.onBackPressed();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileFragment));

        // Screen.receivers counts the receivers registered by ProfileFragment's inner classes;
        // coming back must leave exactly one.
        assertEquals(1, Screen.receivers(ProfileFragment.class));
    }

    @Test
    public void renamingADeviceRenamesItOnTheMaster() {
        startAsAnna();
        openMyProfile();
        assertTrue(Screen.shows(activity, "Tablet"));

        // Tapping a device row asks for a new name, which the master's second device (index 1)
        // takes.
        tap("Tablet");
        answer("Laptop");
        assertTrue(Screen.shows(activity, "Laptop"));
        assertTrue(Screen.runUntil(() -> "Laptop".equals(m.devices.get(1).name)));
    }

    @Test
    public void anotherDeviceCanBeDeletedButNotThisPhone() {
        startAsAnna();
        openMyProfile();
        assertTrue(Screen.shows(activity, "Tablet"));

        // The delete icon on this phone's own row opens no dialog at all.
        row("Phone").findViewById(R.id.imageView).performClick();
        assertTrue(Screen.dialogTexts().isEmpty());

        // The tablet's icon asks for confirmation; after Yes its row goes and the master keeps
        // only the phone.
        row("Tablet").findViewById(R.id.imageView).performClick();
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.general_are_you_sure)));
        Screen.answer("Yes");
        assertTrue(Screen.runUntil(() -> !Screen.titles(list()).contains("Tablet")));
        assertEquals(1, m.devices.size());
        assertEquals("Phone", m.devices.get(0).name);
    }

    @Test
    public void deleteProfileGoesBackToTheProfileList() {
        startAsAnna();
        openMyProfile();
        assertTrue(Screen.shows(activity, "Tablet"));

        // After Yes, the master has no profiles or devices and no active profile, and the app
        // returns to ProfileListFragment with the placeholder row.
        tap("Delete profile");
        Screen.answer("Yes");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ProfileListFragment));
        assertTrue(Screen.shows(activity, "No profiles found"));
        assertTrue(m.profiles.isEmpty());
        assertTrue(m.devices.isEmpty());
        assertFalse(m.profileActive);
    }

    @Test
    public void activeProfileAllowsTheCustomScenes() {
        startAsAnna();
        Screen.tap(list(), "Office");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment));
        assertTrue(Screen.shows(activity, "Custom scene 1"));

        // With an active profile, Custom scene 1 becomes scene 4 on the master and no guest dialog
        // appears.
        row("Custom scene 1").performClick();
        assertTrue(Screen.runUntil(() -> m.activeScene == 4));
        assertTrue(Screen.dialogTexts().isEmpty());
    }
}
