package se.selnezo.mylight.model.communication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.Screen;
import se.selnezo.mylight.ui.fragments.HomeScreenFragment;
import se.selnezo.mylight.ui.fragments.ScanFragment;

@RunWith(RobolectricTestRunner.class)
public class MyLightPeripheralTest {

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
    }

    /** A link the master drops mid-session ends the session: the scanner again, nothing connected. */
    @Test
    public void masterDroppingTheLinkGoesBackToTheScanner() {
        StandInMaster m = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        m.advertise();
        MyActivity activity = Screen.start();
        assertTrue(Screen.shows(activity, "Office"));
        Screen.tap(Screen.list(activity), "Office");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment));

        m.dropLink();
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ScanFragment && Application.masterInstance().isIdle()));
        assertTrue(Screen.shows(activity, "Office"));
        assertFalse(Screen.drawer(activity).contains("Disconnect"));
    }
}
