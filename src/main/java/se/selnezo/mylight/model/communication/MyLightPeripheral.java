package se.selnezo.mylight.model.communication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.masters.MyLightBlinkMaster;
import se.selnezo.mylight.model.masters.MyLightMaster;

/**
 * The app's BLE link to one master node. It connects over GATT, finds the configuration service,
 * turns on notifications and then hands itself to the MyLightMaster it serves, which starts the
 * login. Frames are written in pieces of at most one link payload; every notification goes to the
 * master on the main thread, and a sender waits until a whole reply frame has been parsed.
 */
public class MyLightPeripheral {

    /**
     * Only for log lines; every line here is logged under the "CAB" tag.
     */
    private static final String TAG = MyLightPeripheral.class.getName();
    private static final UUID NODE_CONFIGURATION_SERVICE = UUID.fromString("c2460001-a2db-11e3-98d8-0002a5d5c51b");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // A write carries the MTU less the 3 byte ATT header; 23 is the MTU before any exchange.
    private static final int DEFAULT_MTU = 23;
    /**
     * When granted, the payload grows from 20 to 244 bytes per write.
     */
    private static final int REQUESTED_MTU = 247;
    private static final int ATT_HEADER_LENGTH = 3;

    // Milliseconds to wait for one written piece, and for the reply to a normal, an OTA block and
    // a flash writing (long timeout) frame.
    private static final int WRITE_TIMEOUT = 1000;
    private static final int REPLY_TIMEOUT = 2000;
    private static final int OTA_REPLY_TIMEOUT = 5000;
    private static final int LONG_REPLY_TIMEOUT = 15000;

    // Byte 2 of a frame holding a PDO, which the master does not answer.
    private static final int PDO_SPECIFIER = 0x05;

    public enum MasterType {DEFAULT, BLINK, BACKGROUND}

    private Context context;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private MyLightMaster master;
    /**
     * 20 bytes (23 - 3) until an MTU exchange succeeds; a failed exchange leaves it as it was.
     */
    private int payloadSize = DEFAULT_MTU - ATT_HEADER_LENGTH;
    // True from ready to login until the link is lost; only then can frames be sent.
    private volatile boolean linkUp = false;
    /**
     * Set once by linkLost and never cleared; after it every GATT callback and notification is
     * ignored.
     */
    private volatile boolean closed = false;
    // Set when the reply to the frame being sent has been parsed, even if the link closes after it.
    private volatile boolean replied = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both start with no permits; only the GATT callbacks and linkLost release them.
     */
    private final Semaphore pieceWritten = new Semaphore(0);
    private final Semaphore replyParsed = new Semaphore(0);

    public MyLightPeripheral(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /**
     * DEFAULT serves the app's master in the connection mode its caller has set, BACKGROUND the
     * same master logging in for autoconnect, and BLINK a master of its own that only blinks.
     */
    public void connect(MasterType masterType) {
        if (masterType == MasterType.BLINK) {
            master = new MyLightBlinkMaster();
        } else {
            master = Application.masterInstance();
            if (masterType == MasterType.BACKGROUND) {
                Application.masterInstance().connectionMode = MyLightMaster.ConnectionMode.AUTOLOGIN;
            }
        }
        Log.i("CAB", TAG + ">> connect: Connecting to " + device.getAddress() + " as " + masterType.name());
        master.setConnecting(device.getName());
        // autoConnect false asks for a direct connection attempt.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * The link loss is reported through the callback; a link that never came up is closed at
     * once, since no callback may follow.
     */
    public void disconnect() {
        Log.i("CAB", TAG + ">> disconnect: Disconnecting from " + device.getAddress());
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        // Without this, a link still coming up would stay open with no callback to close it.
        if (!linkUp) {
            linkLost(gatt);
        }
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * Runs on the packet handler's thread and blocks it: returns true once the master's reply has
     * been parsed, or for a PDO once it is written, and false when the link is down or nothing
     * came in time.
     */
    public boolean sendCommand(byte[] frame, boolean isOta, boolean longTimeout) {
        if (!linkUp) {
            return false;
        }
        // Permits left by an earlier frame or a late callback must not count for this one.
        pieceWritten.drainPermits();
        replyParsed.drainPermits();
        replied = false;

        // Each piece waits for its write callback before the next goes out. A 50-byte frame at 20
        // bytes a piece goes as 0..19, 20..39 and 40..49.
        for (int offset = 0; offset < frame.length; offset += payloadSize) {
            writeCharacteristic.setValue(Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + payloadSize)));
            if (!gatt.writeCharacteristic(writeCharacteristic) || !await(pieceWritten, WRITE_TIMEOUT)) {
                Log.i("CAB", TAG + ">> sendCommand: Write failed.");
                return false;
            }
        }

        // The frame must hold at least 3 bytes.
        if (frame[2] == PDO_SPECIFIER) {
            return true;
        }

        // A long timeout wins over the OTA one when both flags are set.
        int timeout = longTimeout ? LONG_REPLY_TIMEOUT : (isOta ? OTA_REPLY_TIMEOUT : REPLY_TIMEOUT);
        // The result is not used; only replied counts, because linkLost also releases replyParsed
        // after a reply may already have been parsed.
        await(replyParsed, timeout);
        if (!replied) {
            Log.i("CAB", TAG + ">> sendCommand: " + (linkUp ? "No reply within " + timeout + " ms." : "Link lost."));
            // A partial reply must not be taken as the start of the next one.
            master.clearReceive();
            return false;
        }
        return true;
    }

    private boolean await(Semaphore semaphore, int timeoutMillis) {
        try {
            // A permit taken after the link dropped still fails, so linkLost's wake-up is never
            // read as success.
            return semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS) && linkUp;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void readyToLogin() {
        Log.i("CAB", TAG + ">> readyToLogin: Link ready, payload " + payloadSize + " bytes.");
        // Set before posting, so the master can send as soon as setReadyToLogin runs.
        linkUp = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                master.setReadyToLogin(MyLightPeripheral.this);
            }
        });
    }

    /**
     * Closes the link once, frees a waiting sender and tells the master on the main thread.
     */
    private synchronized void linkLost(BluetoothGatt gatt) {
        // Synchronized, since disconnect() and the disconnect callback can both get here on
        // different threads.
        if (closed) {
            return;
        }
        closed = true;
        linkUp = false;
        gatt.close();
        // Wakes a sender waiting on a piece; await then sees linkUp false and fails.
        pieceWritten.release();
        // Posted, so that a reply being handled on the main thread when the link closes still
        // counts as replied.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                replyParsed.release();
                master.setDisconnected();
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("CAB", TAG + ">> onConnectionStateChange: Status " + status + " state " + newState);
            if (closed) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts only once connected; its result continues in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkLost(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(NODE_CONFIGURATION_SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.e("CAB", TAG + ">> onServicesDiscovered: Configuration service not found.");
                gatt.disconnect();
                return;
            }

            // The service has one characteristic to write frames to and one that notifies replies.
            BluetoothGattCharacteristic notifyCharacteristic = null;
            // When several characteristics match a property, the last one in the list is used.
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    writeCharacteristic = characteristic;
                }
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notifyCharacteristic = characteristic;
                }
            }
            BluetoothGattDescriptor config = notifyCharacteristic == null ? null : notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // setCharacteristicNotification only turns notifications on locally; the descriptor
            // write asks the node to send them.
            if (writeCharacteristic == null || config == null || !gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                Log.e("CAB", TAG + ">> onServicesDiscovered: Characteristics not usable.");
                gatt.disconnect();
                return;
            }
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Notifications are on; a larger MTU lets most frames go out in one write.
            if (!gatt.requestMtu(REQUESTED_MTU)) {
                // When the request cannot be made, login starts at once with the current payload
                // size.
                readyToLogin();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                payloadSize = mtu - ATT_HEADER_LENGTH;
            }
            // Runs whether or not the exchange succeeded, so the login is never held back by it.
            readyToLogin();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write gives no permit, so the sender gives up after WRITE_TIMEOUT.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                pieceWritten.release();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            // The masters expect their callbacks on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // receiveCommand returns true only once a whole reply frame is parsed; pieces
                    // of it give false.
                    if (!closed && master.receiveCommand(value)) {
                        replied = true;
                        replyParsed.release();
                    }
                }
            });
        }
    };
}
