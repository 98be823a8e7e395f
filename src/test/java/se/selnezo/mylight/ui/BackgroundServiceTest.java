/*
 * Runs MyActivity through leaving and returning under Robolectric and checks what
 * BackgroundService does meanwhile: which master it connects to, its foreground notification text,
 * the reconnect timeout kept after a disconnect, a start after boot, and its wake lock. Started
 * intents do not reach the service by themselves here, so each test calls serve after every
 * lifecycle step; service holds the running service's controller, or null while none runs.
 */
package se.selnezo.mylight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.communication.MyLightAutoConnection;
import se.selnezo.mylight.model.masters.MyLightMaster;
import se.selnezo.mylight.stubs.StandInMaster;
import se.selnezo.mylight.ui.fragments.HomeScreenFragment;

/** The app leaving and coming back, with Android's part played: each started intent reaches the service. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private final StandInMaster office = new StandInMaster("Office", "C0:FF:EE:00:00:01");
    private ServiceController<BackgroundService> service;

    @Before
    public void newProcess() throws Exception {
        Screen.newProcess();
    }

    @After
    public void stop() {
        // Ends any service still running and disconnects the master after each test, pass or fail.
        if (service != null) {
            service.destroy();
        }
        Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL);
        Screen.runUntil(() -> true);
    }

    /** Hands each intent the app started to BackgroundService, as Android does; STOP ends it. */
    private void serve() {
        Intent intent;
        // getNextStartedService takes started intents one at a time in order, so the loop ends
        // once every pending one is served.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                // Only the first intent creates the service; later ones go to the same instance
                // through startCommand, with flags 0 and start id 1.
                service = Robolectric.buildService(BackgroundService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            if (BgConstants.ACTION.STOP_FOREGROUND_ACTION.equals(intent.getAction())) {
                // After STOP the controller is dropped, so a later start creates a fresh service.
                service.destroy();
                service = null;
            }
        }
    }

    /** The service's thread ticks each second of real time: waits up to about 10 s of it. */
    private static boolean waitFor(BooleanSupplier done) {
        return StandInMaster.runUntil(done, 100000);
    }

    private static String notification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(BgConstants.NOTIFICATION_ID.FOREGROUND_SERVICE);
        // Gives an empty string when no notification is shown, so callers can test the text with
        // equals or endsWith without a null check.
        return shown == null ? "" : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** As after an earlier session: this phone joined the master's profile, so the app keeps it on its list. */
    private static void joined(StandInMaster master) {
        master.addProfile("Home", 0);
        master.devices.add(new StandInMaster.Device("Home", Screen.phone(), "Phone"));
        // Profile, device entry and auto-connect flag are set before the master advertises, so it
        // is seen already joined.
        new MyLightAutoConnection().setAutoConnect(master.mac, true);
    }

    @Test
    public void leavingLetsTheServiceConnectToAProfilesMasterShownOnReturn() {
        ActivityController<MyActivity> app = Robolectric.buildActivity(MyActivity.class).setup();
        serve();
        joined(office);
        // hall advertises too but was never joined, so the service must pick office over it.
        StandInMaster hall = new StandInMaster("Lumen Hall", "C0:FF:EE:00:00:02");
        hall.advertise();
        office.advertise();

        app.pause().stop();
        serve();
        assertTrue(waitFor(() -> notification().equals("Connected to Office")));
        assertEquals(6, office.loginMode);
        assertFalse(hall.isConnected());

        // The activity comes back while the service's session is up; the home screen must appear
        // with office still connected, without a new tap.
        app.restart().resume();
        serve();
        assertTrue(Screen.runUntil(() -> Screen.screen(app.get()) instanceof HomeScreenFragment));
        assertTrue(office.isConnected());
    }

    @Test
    public void disconnectInTheAppHoldsTheReconnectTimeoutInTheBackground() {
        office.addProfile("Home", 0);
        office.advertise();
        ActivityController<MyActivity> app = Robolectric.buildActivity(MyActivity.class).setup();
        serve();
        MyActivity activity = app.get();
        office.devices.add(new StandInMaster.Device("Home", Screen.phone(), "Phone"));
        assertTrue(Screen.shows(activity, "Office"));
        Screen.tap(Screen.list(activity), "Office");
        // Waits until the tap has also set auto-connect for office, so the Disconnect that follows
        // is made on a master the service would otherwise reconnect to.
        assertTrue(Screen.runUntil(() -> Screen.screen(activity) instanceof HomeScreenFragment
                && Application.connectionHandler().getAutoConnect(office.mac)));

        Screen.select(activity, "Disconnect");
        assertTrue(Screen.runUntil(() -> !office.isConnected()));
        app.pause().stop();
        serve();
        // The notification counts down instead of connecting, so the disconnect made in the app
        // holds the service back.
        assertTrue(waitFor(() -> notification().endsWith("seconds until connecting to Office.")));
        assertFalse(office.isConnected());
        // The stored timeout must lie more than 120000 ms, two minutes, past now.
        assertTrue(Application.readMastersConnectTimeoutsMapFromFile().get(office.mac) > System.currentTimeMillis() + 120000L);
    }

    @Test
    public void bootStartStaysInTheBackgroundWhileTheServiceConnects() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the boot receiver run and start the activity before it is
        // looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(start.getBooleanExtra("bootStart", false));

        ActivityController<MyActivity> app = Robolectric.buildActivity(MyActivity.class, start).setup();
        // Started with bootStart, the activity moves its task to the back instead of showing
        // itself.
        assertTrue(shadowOf(app.get()).isTaskMovedToBack());
        joined(office);
        office.advertise();
        app.pause().stop();
        serve();
        assertTrue(waitFor(() -> notification().equals("Connected to Office")));
    }

    @Test
    public void aRepeatedStartHoldsOneWakeLockThatStopReleases() {
        ActivityController<MyActivity> app = Robolectric.buildActivity(MyActivity.class).setup();
        serve();
        app.pause().stop();
        serve();
        // Taken before the second start, so this is the lock the first background start acquired.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        Context context = RuntimeEnvironment.getApplication();
        context.startService(new Intent(context, BackgroundService.class).setAction(BgConstants.ACTION.START_FOREGROUND_ACTION));
        serve();

        app.restart().resume();
        serve();
        // Returning to the app must release it, even though START_FOREGROUND_ACTION arrived twice.
        assertFalse(first.isHeld());
    }
}
