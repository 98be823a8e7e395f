/*
 * Scans over Bluetooth LE for masters that advertise one configuration service, reads a status
 * byte from each one's manufacturer-specific advertising data, and opens a connection to a chosen
 * device. A scan starts in scanForMasters and ends either on a Handler timeout or when a caller
 * calls stopScan. Results pass from the scan callback into addScanResult, which fills
 * foundDevices; stopScan then sorts that list by signal strength and may broadcast completion. One
 * ScannerState moves from idle to scanning and back, or from idle to connecting in
 * connectToMaster, to connected in masterConnected and back to idle in masterDisconnected. The
 * status getters filter foundDevices by status code.
 */
package se.selnezo.mylight.model.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.ui.Utils;

public class MyLightScanner {

    private static final String TAG = MyLightScanner.class.getName();
    /**
     * Used as the only scan filter built in the constructor, so the platform reports only devices
     * that advertise this service UUID.
     */
    private static final ParcelUuid NODE_CONFIGURATION_SERVICE = ParcelUuid.fromString("c2460001-a2db-11e3-98d8-0002a5d5c51b");
    //Company identifiers in hex in BLE GAP  (0xB2, 0xB1)
    private static final int EIR_MANUFACTURER_COMPANY_IDENTIFIER_1 = 178;
    /**
     * getStatusFromEir compares these with the two bytes right after the type byte of a
     * manufacturer-specific field; a field holding 178 then 177 carries the status byte
     * immediately after them.
     */
    private static final int EIR_MANUFACTURER_COMPANY_IDENTIFIER_2 = 177;


    //Scan constant
    private static final int EIR_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    /**
     * Durations in milliseconds, the unit scanForMasters takes for its timeout.
     */
    public final static int SCAN_PERIOD_SHORT = 800;
    public final static int SCAN_PERIOD_LONG = 3000;

    /**
     * Status codes read from the advertisement; the getters group them, so idle and idle-manual
     * both count as idle, and busy also counts as connectable.
     */
    private static final int STATUS_NOT_COMMISSIONED = 0;
    private static final int STATUS_IDLE = 1;
    private static final int STATUS_BUSY = 2;
    private static final int STATUS_IDLE_MANUAL = 3;
    private static final int STATUS_UPDATING = 4;

    /**
     * Returned by getStatusFromEir when no matching manufacturer field is found; it equals none of
     * the status codes, so such a device appears in no getter's list.
     */
    private static final int UNKNOWN_DEVICE = 0xFF;
    private Context context;
    private ArrayList<FoundDevice> foundDevices;
    private ArrayList<MyLightPeripheral> pendingConnections;
    BluetoothLeScannerCompat mScanner;
    List<ScanFilter> mScanFilterList;
    /**
     * Held by scanForMasters and stopScan so that the timeout runnable and a caller cannot
     * interleave the start and stop steps.
     */
    private final Object mLock = new Object();
    /**
     * Tracks whether the platform scan is running, separately from currentState, which also covers
     * connecting and connected.
     */
    private boolean mScanning = false;
    private ScannerState currentState = ScannerState.SCANNER_IDLE;

    /**
     * Holds the pending timeout of the current scan; stopScan clears it so a scan stopped early
     * gets no second stop from a stale timer.
     */
    private Handler scanTimeoutTimer;



    /**
     * Builds the one service filter used by every scan and empty device lists; no scan starts
     * here.
     */
    public MyLightScanner(Context context){
        this.context = context;
        mScanFilterList = new ArrayList<>();
        mScanFilterList.add(new ScanFilter.Builder().setServiceUuid(NODE_CONFIGURATION_SERVICE).build());
        foundDevices = new ArrayList<FoundDevice>();
        pendingConnections = new ArrayList<MyLightPeripheral>();
    }

    public enum ScannerState {SCANNER_IDLE, SCANNER_SCANNING, SCANNER_CONNECTING, SCANNER_CONNECTED}

    /**
     * Returns true only when a scan really starts: it refuses while the state is not idle, when
     * Bluetooth is off (also broadcasting BluetoothNotEnabledNotification), or when a scan is
     * already flagged as running. new Handler() binds the timeout to the calling thread's Looper,
     * so the caller must run on a thread that has one, such as the main thread.
     */
    public boolean scanForMasters(int timeMillis) {
        synchronized (mLock) {
            if (currentState != ScannerState.SCANNER_IDLE) {
                Log.i("CAB", TAG + ">> scanForMasters: Scanner already started, abort.");
                return false;
            }

            if (!bluetoothEnabled()) {
                Log.d("CAB", TAG + ">> scanForMasters: Bluetooth not enabled, abort.");
                notifyBluetoothNotEnabled();
                return false;
            }

            // Kept in the field because stopScan and onScanFailed stop the scan through this same
            // instance.
            mScanner = BluetoothLeScannerCompat.getScanner();

            if (mScanning) {
                return false;
            }

            // Low-latency mode scans at the highest duty cycle; hardware filtering and batching
            // are turned off so the library applies the filter and the one-second batching in
            // software.
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1000)
                    .setUseHardwareFilteringIfSupported(false)
                    .setUseHardwareBatchingIfSupported(false)
                    .build();

            // Batching with a one second report delay means results mostly arrive through
            // onBatchScanResults; stopScan flushes the batch still pending, so a scan shorter than
            // that delay still delivers its results.
            mScanner.startScan(mScanFilterList, scanSettings, mLeScanCallback);
            mScanning = true;
            Log.d("CAB", TAG + ">> scanForMasters: Scanning for masters");
            // Results from an earlier scan are dropped here, so each scan reports only devices
            // seen during it.
            foundDevices.clear();
            currentState = ScannerState.SCANNER_SCANNING;

            scanTimeoutTimer = new Handler();
            // After timeMillis, for example SCAN_PERIOD_SHORT of 800 ms, the runnable stops the
            // scan with pair false, which sorts results and may broadcast completion; any
            // exception is caught and printed so it does not escape the Handler.
            scanTimeoutTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    try {
                        stopScan(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, timeMillis);

            return true;
        }
    }

    /**
     * Returns at once when no scan is running, so repeated calls do nothing. pair true means the
     * stop comes before a connection and suppresses the completion broadcast.
     */
    public void stopScan(Boolean pair) {
        synchronized (mLock) {
            if (!mScanning) {
                return;
            }
            if (scanTimeoutTimer != null) {
                scanTimeoutTimer.removeCallbacksAndMessages(null); //Interrupted by someone else
                scanTimeoutTimer = null;
            }
            if (mScanner == null) {
                Log.e("CAB", "Cannot stop scan: Scanner is null");
                return;
            }

            if (currentState == ScannerState.SCANNER_SCANNING) {
                Log.d("CAB", TAG + ">> stopScan: Stopped scanning for masters");
                // The pending batch is flushed before the sort below so that batched results can
                // take part in the ordering.
                mScanner.flushPendingScanResults(mLeScanCallback);
                mScanner.stopScan(mLeScanCallback);
                mScanning = false;
                currentState = ScannerState.SCANNER_IDLE;

                //Sort the found devices so that closest devices are first
                Collections.sort(foundDevices);
                // The broadcast goes out only for a plain stop, not one made for pairing, and only
                // while the application's master reports idle.
                if (!pair && Application.masterInstance().isIdle()) {
                    notifyScanCompleted();
                }
            } else if (currentState == ScannerState.SCANNER_CONNECTING || currentState == ScannerState.SCANNER_CONNECTED) {
                // While connecting or connected the state is left as it is; only the platform scan
                // is stopped.
                Log.d("CAB", TAG + "stopScan: Stopped scanning on state " + currentState);
                mScanner.stopScan(mLeScanCallback);
                mScanning = false;
            } else {
                // Reached when a scan is flagged running while the state is idle; the scan is
                // still stopped so mScanning and the platform agree.
                Log.d("CAB", TAG + "stopScan: ERROR Could not stop scanner, state: " + currentState);
                mScanner.stopScan(mLeScanCallback);
                mScanning = false;
            }
        }
    }


    /**
     * blinkDevice, connectDevice and backgroundConnectDevice differ only in the MasterType they
     * pass to connectToMaster.
     */
    public void blinkDevice(BluetoothDevice device){
        connectToMaster(device, MyLightPeripheral.MasterType.BLINK);
    }

    public void connectDevice(BluetoothDevice device){
        connectToMaster(device, MyLightPeripheral.MasterType.DEFAULT);
    }

    public void backgroundConnectDevice(BluetoothDevice device){
        connectToMaster(device, MyLightPeripheral.MasterType.BACKGROUND);
    }


    /**
     * A null peripheral is ignored.
     */
    public void disconnect(MyLightPeripheral peripheral){
        if(peripheral != null)
            peripheral.disconnect();
    }

    /**
     * Single and batched results both go through addScanResult, which skips devices already
     * stored, so a device reported in several batches is kept once.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            addScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                addScanResult(result);
            }
        }

        // Stops the scan and resets the state to idle without a completion broadcast; the timeout
        // stays scheduled, and its later stopScan returns early because mScanning is false.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            mScanner.stopScan(mLeScanCallback);
            mScanning = false;
            currentState = ScannerState.SCANNER_IDLE;
        }
    };

    /**
     * Stores a device at most once per scan, keeping the RSSI and status of its first report;
     * devices with no name or no scan record are skipped, and one without a matching manufacturer
     * field is stored with status 0xFF.
     */
    private void addScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();

        if (!isDeviceDiscovered(device) && device.getName() != null && record != null){
            // Check if scan record bytes are valid. If null: skip
            byte[] bytes = record.getBytes();
            if (bytes == null) {
                return;
            }

            //Check if device is a MyLight master
            int status = getStatusFromEir(bytes);

            Log.i("CAB", TAG + ">> mLeScanCallBack: Found device: " + device + " " + device.getName() + " State: " + device.getBondState() +
                    " Status: " + status + " Signal: " + result.getRssi());

            FoundDevice foundDevice = new FoundDevice(device, result.getRssi(), status);
            foundDevices.add(foundDevice);
        }
    }
    /**
     * Stops any running scan with pair true, so no completion broadcast is sent, and then connects
     * only if that left the state idle; while already connecting or connected the request is only
     * logged. The new peripheral is kept in pendingConnections so clearAllPendingConnections can
     * disconnect it.
     */
    protected void connectToMaster(BluetoothDevice device, MyLightPeripheral.MasterType master_type) {

        resetSceneNames();

        //Connect to scanned master
        stopScan(true);
        if (currentState == ScannerState.SCANNER_IDLE) {
            Log.d("CAB", TAG + ">> connectToMaster: connected to master with type " + master_type.name());
            currentState = ScannerState.SCANNER_CONNECTING;
            MyLightPeripheral p = new MyLightPeripheral(context, device);
            p.connect(master_type);
            pendingConnections.add(p);
        } else {
            Log.d("CAB", TAG + ">> connectToMaster: ERROR, not idle cant connect, state: " + currentState);
        }
    }

    /**
     * Gives every scene of the current master unit the default name for its position, so the scene
     * at index 2 gets Utils.getDefaultSceneName(context, 2); nothing happens without a master unit
     * or scene list.
     */
    private void resetSceneNames() {
        if (Application.masterInstance().masterUnit() != null && Application.masterInstance().masterUnit().scenes != null) {
            List<MyLightScene> scenes = Application.masterInstance().masterUnit().scenes;
            for (int i = 0; i < scenes.size(); i++) {
                scenes.get(i).name = Utils.getDefaultSceneName(context, i);
            }
        }
    }


    /**
     * Clears the scan results when a connection completes, so the getters return empty lists until
     * the next scan.
     */
    public void masterConnected() {
        currentState = ScannerState.SCANNER_CONNECTED;
        foundDevices.clear();
    }

    /**
     * Returning to idle lets scanForMasters and connectToMaster proceed again.
     */
    public void masterDisconnected() {
        currentState = ScannerState.SCANNER_IDLE;
    }

    /**
     * While connecting, disconnects every pending peripheral and returns to idle; while scanning,
     * stops the scan without a broadcast. The pending list is replaced in every state, including
     * connected.
     */
    public void clearAllPendingConnections(){
        if(currentState == ScannerState.SCANNER_CONNECTING){
            for (MyLightPeripheral p:pendingConnections) {
                p.disconnect();
            }
            currentState = ScannerState.SCANNER_IDLE;

        }else if(currentState == ScannerState.SCANNER_SCANNING){
            stopScan(true);
        }
        pendingConnections = new ArrayList<MyLightPeripheral>();

    }


    /**
     * Both notifications are local broadcasts through the application context, so only receivers
     * registered in this app for the same action string get them.
     */
    private void notifyScanCompleted() {
        Intent intent = new Intent("ScanCompletedNotification");
        Log.i("CAB", TAG + ">> notifyScanCompleted: Scan completed. Sending local broadcast message");
        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
    }

    private void notifyBluetoothNotEnabled() {
        Intent intent = new Intent("BluetoothNotEnabledNotification");
        Log.i("CAB", TAG + ">> notifyBluetoothNotEnabled: Bluetooth not enabled. Sending local broadcast message");
        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
    }

    /**
     * Walks the advertising bytes as length-type-data fields; each field's first byte counts the
     * bytes after it, so the next field starts length + 1 bytes on. Example: 2, 0x01, 0x06, 5,
     * 0xFF, 178, 177, 1 steps from index 0 to 3, finds type 0xFF with 178 and 177 at indexes 5 and
     * 6, and returns 1, idle.
     */
    private int getStatusFromEir(byte[] record) {
        int status = UNKNOWN_DEVICE;
        int index = 0;
        int hexNbr;

        // Stopping one byte before the end keeps index + 1, the type byte, in range.
        while (index < record.length - 1) {
            hexNbr = record[index] & 0xFF;

            // A zero length ends the walk, as with the zero padding after the last field.
            if (hexNbr == 0) {
                break;
            }

            int field_length = hexNbr;
            hexNbr = record[index + 1] & 0xFF;


            // The index + 4 check keeps the company and status bytes in range; a shorter
            // manufacturer field is stepped over.
            if (hexNbr == EIR_MANUFACTURER_SPECIFIC_DATA && index + 4 < record.length) {
                if ((record[index + 2] & 0xFF) == EIR_MANUFACTURER_COMPANY_IDENTIFIER_1
                        &&
                        (record[index + 3] & 0xFF) == EIR_MANUFACTURER_COMPANY_IDENTIFIER_2) {

                    return record[index + 4] & 0xFF;

                }
            }

            index += field_length + 1;

        }


        return status;
    }

    //Get list of devices that can be connected to
    public ArrayList<BluetoothDevice> getConnectableDevices() {
        // Idle, idle-manual and busy masters count as connectable; iterating a copy means an add
        // from the scan callback does not change the list during the loop.
        ArrayList<BluetoothDevice> connectableDevices = new ArrayList<>();
        for (FoundDevice device : new ArrayList<>(foundDevices)) {
            if (device.status == STATUS_IDLE || device.status == STATUS_IDLE_MANUAL || device.status == STATUS_BUSY) {
                connectableDevices.add(device.device);
            }
        }
        return connectableDevices;
    }

    //Get list of devices currently updating
    public ArrayList<BluetoothDevice> getUpdatingDevices() {
        // Same snapshot loop as above, keeping only status 4.
        ArrayList<BluetoothDevice> updatingDevices = new ArrayList<>();
        for (FoundDevice device : new ArrayList<>(foundDevices)) {
            if (device.status == STATUS_UPDATING) {
                updatingDevices.add(device.device);
            }
        }
        return updatingDevices;
    }

    //Get list of devices not yet commissioned
    public ArrayList<BluetoothDevice> getUncommissionedDevices() {
        // Status 0 marks a device not yet commissioned.
        ArrayList<BluetoothDevice> uncommissionedDevices = new ArrayList<>();
        for (FoundDevice device : new ArrayList<>(foundDevices)) {
            if (device.status == STATUS_NOT_COMMISSIONED) {
                uncommissionedDevices.add(device.device);
            }
        }
        return uncommissionedDevices;
    }

    public ArrayList<BluetoothDevice> getIdleDevices() {
        ArrayList<BluetoothDevice> idleDevices = new ArrayList<>();
        for (FoundDevice device : new ArrayList<>(foundDevices)) {
            if (device.status == STATUS_IDLE || device.status == STATUS_IDLE_MANUAL) {
                idleDevices.add(device.device);
            }
        }
        return idleDevices;
    }

    public ArrayList<BluetoothDevice> getBusyDevices() {
        ArrayList<BluetoothDevice> busyDevices = new ArrayList<>();
        for (FoundDevice device : new ArrayList<>(foundDevices)) {
            if (device.status == STATUS_BUSY) {
                busyDevices.add(device.device);
            }
        }
        return busyDevices;
    }


    /**
     * BluetoothDevice.equals compares hardware addresses, so a second report of the same device is
     * recognised.
     */
    private boolean isDeviceDiscovered(BluetoothDevice device) {
        for (FoundDevice d : new ArrayList<>(foundDevices)) {
            if (d.device.equals(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the adapter on only when one exists and is off; enable() only starts the switch, so
     * bluetoothEnabled may still return false right after.
     */
    public void enableBluetoothAdapter(){
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        if(bluetoothAdapter != null)
            if(!bluetoothAdapter.isEnabled())
                bluetoothAdapter.enable();
    }

    /**
     * False when the device has no Bluetooth adapter or it is switched off.
     */
    public boolean bluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Pairs a device with the RSSI and status of its first report in a scan.
     */
    private class FoundDevice implements Comparable<FoundDevice> {
        public BluetoothDevice device;
        public int signalStrength;
        public int status;

        public FoundDevice(BluetoothDevice device, int signalStrength, int status) {
            this.device = device;
            this.signalStrength = signalStrength;
            this.status = status;
        }

        /**
         * Orders by descending signal strength, so -45 sorts before -80 and Collections.sort in
         * stopScan puts the strongest signals first; equal values compare as 0 and keep their
         * order because that sort is stable.
         */
        @Override
        public int compareTo(@NonNull FoundDevice o) {
            if (this.signalStrength == o.signalStrength) {
                return 0;
            } else if (this.signalStrength > o.signalStrength) {
                return -1;
            } else {
                return 1;
            }
        }
    }

}
