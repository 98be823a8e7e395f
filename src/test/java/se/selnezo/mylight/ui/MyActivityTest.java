package se.selnezo.mylight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.selnezo.mylight.model.Application;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
    }

    private static MyActivity start() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        Screen.runUntil(() -> true);
        return activity;
    }

    private static void select(MyActivity activity, String title) {
        ListView drawer = Screen.drawerList(activity);
        int position = Screen.drawer(activity).indexOf(title);
        drawer.performItemClick(Screen.row(drawer, position), position, position);
        Screen.runUntil(() -> true);
    }

    private static ListView screenList(MyActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(android.R.id.list);
    }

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
        ListView list = screenList(activity);
        CompoundButton button = toggle(Screen.row(list, Screen.titles(list).indexOf(title)));
        button.performClick();
        Screen.runUntil(() -> true);
        return button;
    }

    @Test
    public void startsWithTheDrawer() {
        MyActivity activity = start();
        assertEquals(Arrays.asList("Control lights", "Settings", "About"), Screen.drawer(activity));
    }

    @Test
    public void configurationSwitchAddsCommissioningAndEngineeringUnitsAreKept() throws Exception {
        MyActivity activity = start();
        select(activity, "Settings");

        flip(activity, "Configuration");
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.commissioner_mode_alert_text)));
        assertTrue(Application.getSharedPreferences().getBoolean("MyLightCommissioner", false));
        assertEquals(Arrays.asList("Control lights", "Commissioning", "Settings", "About"), Screen.drawer(activity));

        flip(activity, "Configuration");
        assertFalse(Application.getSharedPreferences().getBoolean("MyLightCommissioner", true));
        assertEquals(Arrays.asList("Control lights", "Settings", "About"), Screen.drawer(activity));

        assertTrue(flip(activity, "Engineering Units").isChecked());
        Screen.newProcess();
        activity = start();
        select(activity, "Settings");
        ListView list = screenList(activity);
        assertTrue(toggle(Screen.row(list, Screen.titles(list).indexOf("Engineering Units"))).isChecked());
        assertTrue(Application.userInstance().getGeekMode());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MyActivity activity = start();
        select(activity, "About");
        assertTrue(Screen.dialogTexts().contains("MyLight " + BuildConfig.VERSION_NAME));
    }
}
