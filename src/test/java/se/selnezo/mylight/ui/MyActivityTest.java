/*
 * Drives MyActivity under Robolectric to check the navigation drawer's entries, the settings
 * switches kept in shared preferences, the security-mode lockout, the About dialog, and what
 * survives an activity recreate. Tests find rows by title through the Screen helpers and let the
 * app run after each action; flip reaches a row's switch through the recursive toggle search. Each
 * test begins with Screen.newProcess, so the Application singleton and the broadcast receivers
 * start empty.
 */
package se.selnezo.mylight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.Arrays;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.ui.fragments.NavigationDrawerFragment;
import se.selnezo.mylight.ui.fragments.SecurityFragment;
import se.selnezo.mylight.ui.fragments.SettingFragment;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
    }

    /**
     * Depth-first search that returns the first CompoundButton at or below view, in child order,
     * or null when the subtree holds none.
     */
    private static CompoundButton toggle(View view) {
        if (view instanceof CompoundButton) {
            return (CompoundButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CompoundButton found = toggle(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Flips the switch in the settings row with that title. */
    private static CompoundButton flip(MyActivity activity, String title) {
        ListView list = Screen.list(activity);
        // indexOf gives -1 for a title that is absent, so the title must be in the list currently
        // shown.
        CompoundButton button = toggle(Screen.row(list, Screen.titles(list).indexOf(title)));
        button.performClick();
        Screen.runUntil(() -> true);
        return button;
    }

    /**
     * Stores MyLightCommissioner as true before the activity is built, so the app starts with
     * configuration on.
     */
    private static ActivityController<MyActivity> startCommissioner() {
        Screen.configurationOn();
        ActivityController<MyActivity> app = Robolectric.buildActivity(MyActivity.class).setup();
        Screen.runUntil(() -> true);
        return app;
    }

    @Test
    public void recreatingReopensTheDrawerEntryByTitleWithOneReceiver() throws Exception {
        ActivityController<MyActivity> app = startCommissioner();
        // Counts the receivers registered by NavigationDrawerFragment's inner classes before the
        // recreate; afterwards the count must be the same, not doubled.
        long registered = Screen.receivers(NavigationDrawerFragment.class);
        Screen.select(app.get(), "Settings");
        // Configuration started on, so this turns it off and the drawer loses Commissioning.
        flip(app.get(), "Configuration");
        assertEquals(Arrays.asList("Control lights", "Settings", "About"), Screen.drawer(app.get()));

        // Settings was chosen at position 2 of four entries; after the flip, position 2 is About.
        // If the screen were restored by position, the About dialog with the version would appear,
        // which the next checks rule out.
        app.recreate();
        Screen.runUntil(() -> true);
        assertTrue(Screen.screen(app.get()) instanceof SettingFragment);
        assertFalse(Screen.dialogTexts().contains("MyLight " + BuildConfig.VERSION_NAME));
        assertEquals(registered, Screen.receivers(NavigationDrawerFragment.class));
    }

    @Test
    public void recreatingAfterTheMenuShrankPastTheEntryKeepsIt() {
        ActivityController<MyActivity> app = startCommissioner();
        Screen.select(app.get(), "About");
        // Turns commissioner off in the model only. About was the fourth of four entries, so with
        // three entries left its old position 3 is past the end, yet About must still be reopened
        // after the recreate.
        Application.userInstance().setCommissioner(false);

        app.recreate();
        Screen.runUntil(() -> true);
        assertEquals(Arrays.asList("Control lights", "Settings", "About"), Screen.drawer(app.get()));
        assertTrue(Screen.dialogTexts().contains("MyLight " + BuildConfig.VERSION_NAME));
    }

    @Test
    public void startsWithTheDrawer() {
        MyActivity activity = Screen.start();
        assertEquals(Arrays.asList("Control lights", "Settings", "About"), Screen.drawer(activity));
    }

    @Test
    public void configurationSwitchAddsCommissioningAndEngineeringUnitsAreKept() throws Exception {
        MyActivity activity = Screen.start();
        Screen.select(activity, "Settings");

        flip(activity, "Configuration");
        // Turning configuration on shows the commissioner alert, stores the preference and inserts
        // Commissioning as the second drawer entry.
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.commissioner_mode_alert_text)));
        assertTrue(Application.getSharedPreferences().getBoolean("MyLightCommissioner", false));
        assertEquals(Arrays.asList("Control lights", "Commissioning", "Settings", "About"), Screen.drawer(activity));

        flip(activity, "Configuration");
        assertFalse(Application.getSharedPreferences().getBoolean("MyLightCommissioner", true));
        assertEquals(Arrays.asList("Control lights", "Settings", "About"), Screen.drawer(activity));

        // Engineering Units is flipped once here; the fresh process below reads the stored value
        // back, both into the switch and into the user's geek mode.
        assertTrue(flip(activity, "Engineering Units").isChecked());
        // Clears in-memory app state only; the shared preferences written above stay within this
        // test, so they are what the new start reads.
        Screen.newProcess();
        activity = Screen.start();
        Screen.select(activity, "Settings");
        ListView list = Screen.list(activity);
        assertTrue(toggle(Screen.row(list, Screen.titles(list).indexOf("Engineering Units"))).isChecked());
        assertTrue(Application.userInstance().getGeekMode());
    }

    @Test
    public void securityModeKeepsItsScreenUntilDisabled() {
        // Security mode is stored before the start, so the activity opens on SecurityFragment with
        // the action bar hidden and the drawer locked closed.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyLightPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("MyLightSecurity", true).commit();
        MyActivity activity = Screen.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(Screen.screen(activity) instanceof SecurityFragment);
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

        // Back must move the task to the background and keep the security screen, not leave it.
        activity.onBackPressed();
        Screen.runUntil(() -> true);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(Screen.screen(activity) instanceof SecurityFragment);

        // Disabling asks for confirmation; answer presses the dialog's Disable button, after which
        // the preference is cleared and the bar and drawer come back.
        activity.findViewById(R.id.buttonDisableSecurityMode).performClick();
        Screen.answer("Disable");
        assertFalse(Application.getSharedPreferences().getBoolean("MyLightSecurity", true));
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MyActivity activity = Screen.start();
        Screen.select(activity, "About");
        // The About dialog shows the app name followed by BuildConfig.VERSION_NAME.
        assertTrue(Screen.dialogTexts().contains("MyLight " + BuildConfig.VERSION_NAME));
    }
}
