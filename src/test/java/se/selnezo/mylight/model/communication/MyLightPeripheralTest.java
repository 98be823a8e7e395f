/*
 * Drives the master link: a dropped link sending the app back to the scanner, fast commands
 * overtaking queued ones in MyLightPacketHandler, a short scan still reporting what it saw, and
 * update progress after an upload. The end-to-end tests share connect, which advertises the master
 * before the app starts so the scanner lists it, then taps it.
 */
package se.selnezo.mylight.model.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightSoftwareUpdater;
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

    /** Starts the app with the master in range, taps it and waits for the home screen. */
    private static MyActivity connect(StandInMaster m) {
        m.advertise();
        MyActivity activity = Screen.start();
        assertTrue(Screen.shows(activity, "Office"));
        Screen.tap(Screen.list(activity), "Office");
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment));
        return activity;
    }

    /** A link the master drops mid-session ends the session: the scanner again, nothing connected. */
    @Test
    public void masterDroppingTheLinkGoesBackToTheScanner() {
        StandInMaster m = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = connect(m);

        m.dropLink();
        // Both must hold together: the scanner on screen while the master is still busy would not
        // count as an ended session.
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof ScanFragment && Application.masterInstance().isIdle()));
        assertTrue(Screen.shows(activity, "Office"));
        assertFalse(Screen.drawer(activity).contains("Disconnect"));
    }

    /** A fast command goes out before the normal ones queued ahead of it. */
    @Test
    public void fastCommandsJumpTheQueue() throws Exception {
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        Semaphore replies = new Semaphore(0);
        // The overridden sendCommand records each frame, then blocks on replies, which starts with
        // no permits, so the handler's sender is held inside the first send until the test
        // releases it.
        MyLightPacketHandler queue = new MyLightPacketHandler(new MyLightPeripheral(null, null) {
            @Override
            public boolean sendCommand(byte[] frame, boolean isOta, boolean longTimeout) {
                sent.add(frame);
                replies.acquireUninterruptibly();
                return true;
            }
        });
        byte[] first = Protocol.getProtocolVersion(), normal = Protocol.getStatus(), fast = Protocol.blink(MyLightAddress.wholePAN());
        queue.addPacketToQueue(first);
        // Waits until the first frame is in flight, so normal and fast are both queued while the
        // sender is blocked and the handler must choose between them.
        while (sent.isEmpty()) {
            Thread.sleep(5);
        }
        queue.addPacketToQueue(normal);
        queue.addPacketToHighPrioQueue(fast);
        // Three permits cover all three sends; the loop then polls at most 200 times at 5 ms,
        // about one second, for them to arrive.
        replies.release(3);
        for (int i = 0; i < 200 && sent.size() < 3; i++) {
            Thread.sleep(5);
        }
        queue.disconnected();
        assertEquals(3, sent.size());
        // Index 1 is the send after first; finding fast there means it overtook normal, which was
        // queued earlier.
        assertSame(fast, sent.get(1));
    }

    /** A scan shorter than the scanner's one-second batches still reports the masters it saw. */
    @Test
    public void shortScanFindsTheMaster() {
        BluetoothDevice office = new StandInMaster("Office", "C0:FF:EE:00:00:01").advertise();
        Application.getInstance().initWithActivity(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(Application.scannerInstance().scanForMasters(MyLightScanner.SCAN_PERIOD_SHORT));
        // The condition is never true, so runUntil spends its whole limit of 2000 while the short
        // scan runs.
        StandInMaster.runUntil(() -> false, 2000);
        // Exactly one device, the advertised office, may be listed.
        assertEquals(Arrays.asList(office), Application.scannerInstance().getConnectableDevices());
    }

    /** Progress is a fraction of the whole update, up to 1 once it has finished. */
    @Test
    public void finishedUpdateReportsProgressOne() {
        StandInMaster m = new StandInMaster("Office", "C0:FF:EE:00:00:01");
        MyActivity activity = connect(m);

        MyLightSoftwareUpdater updater = Application.masterInstance().softwareUpdater;
        updater.startUpload();
        assertTrue(Screen.runUntil(() -> updater.getUpdateState() == MyLightSoftwareUpdater.UpdateState.FINISHED));
        assertEquals(1f, updater.getProgress(), 0f);
        // The link is dropped and the master waited on until idle, so the test does not end
        // mid-session.
        m.dropLink();
        Screen.runUntil(() -> Application.masterInstance().isIdle());
    }
}
