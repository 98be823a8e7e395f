package se.selnezo.mylight.ui.fragments.commissioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.Screen;

@RunWith(RobolectricTestRunner.class)
public class CommissionerTest {

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
        RuntimeEnvironment.getApplication().getSharedPreferences("MyLightPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("MyLightCommissioner", true).commit();
    }

    /** Starts the app with the master in range and opens Commissioning until it lists the master. */
    private static MyActivity scanner(StandInMaster master) {
        master.advertise();
        MyActivity activity = Screen.start();
        Screen.select(activity, "Commissioning");
        assertTrue(Screen.shows(activity, master.name));
        return activity;
    }

    /** Taps the master and answers the PIN dialog. */
    private static void login(MyActivity activity, StandInMaster master, String pin) {
        Screen.tap(Screen.list(activity), master.name);
        ((EditText) ShadowDialog.getLatestDialog().getWindow().getDecorView().findFocus()).setText(pin);
        Screen.answer("OK");
    }

    @Test
    public void rightPinOpensTheMenu() {
        StandInMaster master = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        master.commissionerPin = 1234;
        MyActivity activity = scanner(master);
        login(activity, master, "1234");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof CommissionerMenuFragment));
        assertTrue(Screen.shows(activity, "Master"));
        System.out.println("TITLES " + Screen.titles(Screen.list(activity)));
        assertTrue(master.commissioningMode);
    }
}
