package se.selnezo.mylight.model.communication;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.masters.MyLightMaster;

/**
 * Tracks the app's connection state, Idle, Foreground, Background or SoftwareUpdate, and drives
 * autoconnect checks and background scans from scan-completed broadcasts.
 */
public class MyLightConnectionHandler {

    private static final int BACKGROUND_SCAN_INTERVAL = 10000; // The interval for a background scan
    private static final String TAG = MyLightConnectionHandler.class.getName();
    private enum ConnectionState {Idle, Foreground, Background, SoftwareUpdate};
    private ConnectionState _connectionState;
    private Handler backgroundModeHandler;
    private Map<String,Long> nextPingTimes; // Contains when a peripheral is scheduled for next ping.
    /**
     * The lock is created lazily without synchronization, so two threads reaching getState or
     * setState first at the same time can each create and lock a different object.
     */
    private Object lock;
    private boolean shouldCheckAutoConnections = true;
    private MyLightAutoConnection autoConnection;

    /**
     * Unused in this class.
     */
    private static final int MAX_RETRIES_AUTO_CONNECT = 2;
    private boolean softwareUpdateComplete = false;

    //! Constructor
    public MyLightConnectionHandler () {
        // Receivers are registered here and never unregistered in this class.
        LocalBroadcastManager.getInstance(Application.getContext()).registerReceiver(scanCompletedReceiver,
                new IntentFilter("ScanCompletedNotification"));
        LocalBroadcastManager.getInstance(Application.getContext()).registerReceiver(disconnectedReceiver,
                new IntentFilter("MasterDisconnectedNotification"));
        _connectionState = ConnectionState.Idle;
        backgroundModeHandler = new Handler();
        nextPingTimes = new HashMap<>();
        autoConnection = new MyLightAutoConnection();
        Log.i("CAB",TAG + ">> ConnectionHandler initiated.");
    }


    private ConnectionState getState() {
        if (lock == null) {
            lock = new Object();
        }
        synchronized (lock) {
            return _connectionState;
        }
    }

    private void setState(ConnectionState state) {
        if (lock == null) {
            lock = new Object();
        }

        synchronized (lock) {
            _connectionState = state;
        }
    }

    public Boolean isSoftwareUpdate() {
        if(getState() == ConnectionState.SoftwareUpdate){
            return true;
        }
        return  false;
    }

    public Boolean appIsInBackground() {
        if(getState() == ConnectionState.Background){
            return true;
        }
        return  false;
    }

    public Boolean getAutoConnect(String address) {
        return autoConnection.getAutoConnect(address);
    }
    /*
        Enter software update state
     */
    public void enterSoftwareUpdateState() {
        softwareUpdateComplete = false;
        setState(ConnectionState.SoftwareUpdate);
        Log.i("CAB",TAG + ">> softwareUpdateState");
    }

    /*
        Exit software update state
     */
    public void exitSoftwareUpdateState() {
        // The state stays SoftwareUpdate; the next enterForegroundState call is what moves it to
        // Foreground.
        softwareUpdateComplete = true;
        Log.i("CAB",TAG + ">> SoftwareUpdateState");
    }

    /*
        Enter foreground state
     */
    public void enterForegroundState() {

        // While a software update is running, foreground requests are ignored. Once it is complete
        // they only switch the state and skip the clearing steps below.
        if(getState() == ConnectionState.SoftwareUpdate) {
            if(softwareUpdateComplete) {
                setState(ConnectionState.Foreground);
                Log.i("CAB",TAG + ">> enterForegroundState: software update is complete, state set to: " + ConnectionState.Foreground);
            }

            Log.i("CAB",TAG + ">> enterForegroundState: Current state is software update.");
            return;
        }

        Log.i("CAB",TAG + ">> enterForegroundState");

        setState(ConnectionState.Foreground);
        // Clear connections and all pending ping times
        Application.scannerInstance().clearAllPendingConnections();
        // Passing null removes every pending callback and message, including a queued
        // backgroundModeRunnable.
        backgroundModeHandler.removeCallbacksAndMessages(null);
        // A new map replaces the old one, so any earlier reference to the old map no longer sees
        // updates.
        nextPingTimes = new HashMap<String,Long>();
    }

    /*
        Enter background state
        */
    public void enterBackgroundState() {
        Log.i("CAB",TAG + ">> enterBackgroundState");
        // Re-entering Background is a no-op, so a hard disconnect happens at most once per entry.
        if(getState() == ConnectionState.SoftwareUpdate ||
           getState() == ConnectionState.Background) {
            return;
        }
        setState(ConnectionState.Background);


        // If the connected master is not in the autoconnect list, hard-disconnect from it
        MyLightMaster master = Application.masterInstance();
        MyLightPeripheral peripheral = master.getPeripheral();
        // With no peripheral, the state is still set to Background but nothing is disconnected.
        if(peripheral == null) return;

        boolean autoConnect = autoConnection.getAutoConnect(peripheral.getAddress());
        if(autoConnect == false) {
            Log.i("CAB",TAG + ">> enterBackgroundState: no profile is active, hard disconnect from master");
            master.hardDisconnect(MyLightMaster.DisconnectReason.NORMAL);
        }
    }

    public void enterSecurityState() {
    }

    /* Set Autoconnect on or off for given peripheral
     * @param autoConnect Autoconnect to turn on or off
     */
    public void setAutoConnect(boolean autoConnect, MyLightPeripheral peripheral) {
        if(peripheral != null) {
            autoConnection.setAutoConnect(peripheral.getAddress(),autoConnect);
            Log.i("CAB",TAG + ">> setAutoConnect: Autoconnect set to: " + autoConnect);
        }
        else {
            Log.i("CAB",TAG + ">> setAutoConnect: Current peripheral is null, set autoconnect failed");
        }
    }

    /*
        Set next ping time for given peripheral
     */
    public void setNextPingTime(long nextPingTime, MyLightPeripheral peripheral) {
        // peripheral must not be null; there is no check here unlike the other peripheral methods.
        nextPingTimes.put(peripheral.getAddress(),nextPingTime);
    }

    /*
    log number of failed connects for a specific peripheral.
     */
    public void logFailedConnectForPeripheral(MyLightPeripheral peripheral) {

        if(peripheral != null) {
            autoConnection.increaseFailedConnectionsForDevice(peripheral.getAddress());
        }

        else {
            Log.i("CAB",TAG + ">> logFailedConnectForPeripheral: logFailedConnectForPeripheral: Current peripheral is null");
        }
    }

    /*
    clear number of failed connects for a specific peripheral
     */
    public void clearFailedConnectForPeripheral(MyLightPeripheral peripheral) {
        if(peripheral != null) {
            autoConnection.clearFailedConnectionsForDevice(peripheral.getAddress());
        }
        else {
            Log.i("CAB",TAG + ">> clearFailedConnectForPeriheral: Current peripheral is null");
        }
    }

    public void setShouldCheckAutoConnections(boolean shouldCheck) {
        shouldCheckAutoConnections = shouldCheck;
    }

    /*
        Notify user interface about autoconnection in progress
    */
    public void notifyAutoConnecting(String deviceName) {
        Intent broadcastIntent = new Intent("AutoConnectingNotification");
        broadcastIntent.putExtra("name", deviceName);
        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(broadcastIntent);
    }

    /**
     *  If no master is connected or connecting and the app is not in background, connect to the
     *  first connectable master in the autoconnect list whose connection timeout has passed.
     *  If none is found, the check is repeated after one second.
     */
    private void checkForAutoConnectDevices() {
        ConnectionState state = getState();
        // Nothing is rescheduled on this early return, so the polling loop stops until the next
        // scan-completed broadcast.
        if(Application.masterInstance().isConnected() == true ||
           Application.masterInstance().isConnecting() == true ||
           state == ConnectionState.Background) {
            return;
        }

        for(BluetoothDevice device: Application.scannerInstance().getConnectableDevices()) {
            String address = device.getAddress();
            boolean shouldAutoConnect = autoConnection.getAutoConnect(address);
            if(shouldAutoConnect) {
                long endTime = Application.getMasterConnectionTimeoutEndTime(device.getAddress());
                long now = System.currentTimeMillis();
                // A device whose timeout end time is still in the future is skipped on this pass
                // and retried a second later.
                if(now >= endTime) {
                    // Connection timeout already passed. Start an auto-connect to these devices
                    Log.i("CAB",TAG + ">> Autoconnecting to " + address);
                    Application.masterInstance().connectionMode = MyLightMaster.ConnectionMode.NORMAL;
                    Application.scannerInstance().connectDevice(device);

                    notifyAutoConnecting(device.getName());

                    // Ensure no additional auto connects are issued as the first should be handled before any new
                    return;
                }
            }
        }
        // Check again in a second while auto connection checks are enabled
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-run the method recursively
                if(shouldCheckAutoConnections) {
                    checkForAutoConnectDevices();
                }
            }
        },1000);
    }

    //! Scan completed notification
    private BroadcastReceiver scanCompletedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                Log.i("CAB", TAG + ">> scanCompletedReceiver");
                // ignore if it is not in idle state
                if (Application.masterInstance().isIdle() == false) {
                    return;
                }
                // Check for autoconnect devices, or re-enable the check if it was skipped
                if(shouldCheckAutoConnections) {
                    checkForAutoConnectDevices();
                }
                else {
                    shouldCheckAutoConnections = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     *  Look up the next ping time of a device. Always returns 0.
     *
     *  @param address : address of device to check for next ping time.
     */
    private long getNextPingTime(String address) {
        // The looked-up value is discarded; callers always get 0 regardless of the stored ping
        // time.
        Long masterNextPingTime = nextPingTimes.get(address);
        if(masterNextPingTime == null) {
            masterNextPingTime = Long.valueOf(0);
        }
        return 0L;
    }

    // Handle background mode
    private Runnable backgroundModeRunnable = new Runnable() {
        @Override
        public void run()
        {
            try {
                // Clearing the queue first keeps at most one pending run of this Runnable.
                backgroundModeHandler.removeCallbacksAndMessages(null);
                if(getState() == ConnectionState.Background && Application.getInstance().isVisible) {
                    // The app is visible again, so the background state should not last
                    Log.d("CAB",TAG + ">> backgroundModeRunnable: Background state failed to switch, fixing");
                    enterForegroundState();
                }
                else if (getState() == ConnectionState.Background){

                    Log.d("CAB",TAG + ">> Background state ticking");
                    // Clear all pending connections before we attemt to perform a new scan
                    Application.scannerInstance().clearAllPendingConnections();
                    // The scan is started with SCAN_PERIOD_LONG and repeated every BACKGROUND_SCAN_INTERVAL
                    // (10000 ms), so scans start at most once every 10 seconds while backgrounded.
                    Application.scannerInstance().scanForMasters(MyLightScanner.SCAN_PERIOD_LONG);
                    // Only this branch reschedules, so leaving Background ends the loop.
                    backgroundModeHandler.postDelayed(backgroundModeRunnable, BACKGROUND_SCAN_INTERVAL);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    //! Disconnect notification
    private BroadcastReceiver disconnectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.i("CAB",TAG + ">> disconnectedReceiver");
                getState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
}
