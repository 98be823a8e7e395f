package se.selnezo.mylight.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for a lighting master, for tests and for running the app under Robolectric. It is
 * no device and no firmware: a plain model of one master node and its followers that advertises
 * through ShadowBluetoothLeScanner, accepts the app's GATT connection and answers every frame the
 * app writes, as the app's Protocol (requests) and MyLightReceiver (replies) lay them out. Each
 * reply is built from the state below, and a write changes that state, so a later read returns it.
 *
 * Use: new StandInMaster(name, mac), addFollower(...), set any public field, advertise() before
 * the app scans; connections are accepted by themselves. Drive the app's main looper with
 * runUntil(...), since the app hands every notification to its main thread.
 */
public class StandInMaster {

    public static final UUID SERVICE = UUID.fromString("c2460001-a2db-11e3-98d8-0002a5d5c51b");
    // The app picks the characteristics by their properties, so these two are this stand-in's own
    private static final UUID WRITE_CHARACTERISTIC = UUID.fromString("c2460002-a2db-11e3-98d8-0002a5d5c51b");
    private static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("c2460003-a2db-11e3-98d8-0002a5d5c51b");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Advertised status byte
    public static final int STATUS_NOT_COMMISSIONED = 0;
    public static final int STATUS_IDLE = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_IDLE_MANUAL = 3;
    public static final int STATUS_UPDATING = 4;

    // Abort codes (AbortCode)
    public static final int ABORT_NOK = 1;
    public static final int ABORT_CRC = 9;
    public static final int ABORT_NOT_ALLOWED = 11;
    public static final int ABORT_INVALID_ADDRESS = 12;
    public static final int ABORT_PIN_NEEDED = 13;
    public static final int ABORT_NAME_IS_BUSY = 15;
    public static final int ABORT_BUSY = 21;

    public static final int FIRMWARE_BLOCK_SIZE = 128;
    private static final int SOF = 0x23;
    private static final int WRITE = 0x10;
    private static final int READ = 0x20;
    private static final int ABORT = 0x40;
    private static final int WHOLE_PAN = 0xFFFF;

    /** One scene of a unit: type 0 temperature, 1 xy, 2 activate, 3 adapt (value is kelvin). */
    public static class Scene {
        public int intensity, type, value = 3000, x, y;
    }

    /** A phone paired with a profile, known by the device id it writes at login (0x35). */
    public static class Device {
        public String profile, name;
        public final byte[] id;

        public Device(String profile, byte[] id, String name) {
            this.profile = profile;
            this.id = id;
            this.name = name;
        }
    }

    /** One unit of the PAN: the master (address 0) or a follower. */
    public static class Unit {
        public final int address;
        public String name;
        public int firmwareMajor = 1, firmwareMinor = 20, bleMajor = 2, bleMinor = 3;
        public int minTemperature = 2700, maxTemperature = 6500;
        // Lamp power in tenths of a watt, as on the wire
        public int lampPower = 150;
        public boolean colorTemperature = true, rgb = false;
        public int intensity = 80, temperature = 3000, x, y;
        public boolean lightsOn = true;
        public int dimmingOffset, harvestOffset;
        public String serialNumber = "00000001";
        // A follower's place in the PAN: commissioned (stored list), in reach (connected list)
        public boolean commissioned = true, connected = true, hasPir;
        public int signal = -60;
        public final Scene[] scenes = new Scene[6];

        Unit(int address, String name) {
            this.address = address;
            this.name = name;
            int[] intensities = {100, 80, 60, 60, 40, 20};
            int[] types = {0, 0, 2, 3, 0, 0};
            for (int i = 0; i < scenes.length; i++) {
                scenes[i] = new Scene();
                scenes[i].intensity = intensities[i];
                scenes[i].type = types[i];
            }
        }
    }

    // Advertising
    public final String name;
    public final String mac;
    public int advertisedStatus = STATUS_IDLE;
    public int rssi = -55;
    // Largest MTU this master agrees to; 23 makes the app write in 20 byte pieces
    public int maxMtu = 247;

    // Master state
    public int protocolVersion = 7;
    public final List<Unit> units = new ArrayList<>();
    public int activeScene = 1;
    public int defaultScene = 0;
    public final String[] customSceneNames = {"", "", "", "", "", ""};
    public int defaultSceneIntensity = 50;
    public int defaultSceneType = 0;
    // Kelvin for types 0 and 2, the temperature index for type 3
    public int defaultSceneValue = 3000;
    public int energyLevel = 2;
    // Status read (0x38): ping timeout, after the auto connect flag
    public int pingTimeout = 30;
    public boolean profileActive = false;
    public String profileName = "";
    // Profile name to whether it has a PIN
    public final Map<String, Boolean> profiles = new LinkedHashMap<>();
    // Profile name to its PIN, 0 for none
    public final Map<String, Integer> pins = new HashMap<>();
    public final List<Device> devices = new ArrayList<>();
    public String projectName = "";
    // Connection type, BLE, PIR, security and enforced PIR timeouts, security start and end time
    public final Map<Integer, Integer> settings = new HashMap<>();
    public int commissionerPin = 0;
    public boolean commissioningMode;
    // Abort code that refuses the login write (0x30), 0 accepts it
    public int loginAbortCode = 0;
    public int loginMode = -1;
    public byte[] deviceId = new byte[6];
    public int currentTime;
    public int blinkCount;
    public int lastBlinkAddress = -1;
    // Image ids of firmware uploads that ended with a good CRC
    public final List<Integer> updatedImages = new ArrayList<>();
    // Firmware blocks still to refuse with ABORT_BUSY before taking any (the app resends them)
    public int firmwareAborts;

    private volatile Link link;
    private int listed;
    private int imageId;
    private int nextBlock;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    public StandInMaster(String name, String mac) {
        this.name = name;
        this.mac = mac;
        units.add(new Unit(0, name));
        int[][] defaults = {{0x26, 0}, {0x27, 60}, {0x28, 300}, {0x2A, 600}, {0x2C, 0}, {0x2D, 0}, {0x2E, 0}};
        for (int[] setting : defaults) {
            settings.put(setting[0], setting[1]);
        }
    }

    public Unit master() {
        return units.get(0);
    }

    public Unit addFollower(int address, String followerName) {
        Unit unit = new Unit(address, followerName);
        units.add(unit);
        return unit;
    }

    public void addProfile(String profile, int pin) {
        profiles.put(profile, pin != 0);
        pins.put(profile, pin);
    }

    public void refuseLogin(int abortCode) {
        loginAbortCode = abortCode;
    }

    //------------------------------------------------------------------------------------------
    // Radio
    //------------------------------------------------------------------------------------------

    /**
     * Turns Bluetooth on and adds this master to the LE scanner's results, so the next scan
     * finds it. Returns the device the app will connect to.
     */
    public BluetoothDevice advertise() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanRecord record = ScanRecord.parseFromBytes(advertisingData());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos()));
        return device;
    }

    private byte[] advertisingData() {
        ByteBuffer data = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[]{2, 0x01, 0x06});
        data.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        data.put(new byte[]{5, (byte) 0xFF, (byte) 0xB2, (byte) 0xB1, (byte) advertisedStatus, 0});
        byte[] nameBytes = name.getBytes();
        data.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return Arrays.copyOf(data.array(), data.position());
    }

    /**
     * Called by connectGatt: offers the service, sits between the gatt and the app's callback to
     * see each write, and reports the connection from the main looper.
     */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        Link newLink = new Link(gatt, shadow.getGattCallback(), tx);
        shadow.setGattCallback(newLink);
        link = newLink;
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac));
    }

    public boolean isConnected() {
        return link != null;
    }

    /** The master drops the link itself; the app sees a disconnect. */
    public void dropLink() {
        Link current = link;
        if (current != null) {
            shadowOf(current.gatt).notifyDisconnection(mac);
        }
    }

    /**
     * Runs the main looper in 20 ms steps of its clock, with a short real pause for the app's
     * packet thread, until done holds or maxMillis of looper time have passed.
     */
    public static boolean runUntil(BooleanSupplier done, long maxMillis) {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The app's end of one connection: every callback passes through to the app's own. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic tx;
        final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        int mtu = 23;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic tx) {
            this.gatt = gatt;
            this.app = app;
            this.tx = tx;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = Math.min(newMtu, maxMtu);
            app.onMtuChanged(g, mtu, status);
        }

        /**
         * Pieces are joined until the frame's length byte is met; each whole frame is answered
         * with notifications of at most one link payload.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] piece = characteristic.getValue();
            app.onCharacteristicWrite(g, characteristic, status);
            for (byte b : piece) {
                if (incoming.size() == 0 && b != SOF) {
                    continue;
                }
                incoming.write(b);
                byte[] frame = incoming.toByteArray();
                if (frame.length > 1 && frame.length == (frame[1] & 0xff) + 2) {
                    incoming.reset();
                    byte[] reply = answer(frame);
                    // Replies go straight to the app's onCharacteristicChanged whether or not the
                    // app has enabled notifications through the 0x2902 descriptor. A GATT server
                    // following the Bluetooth specification notifies only after the client enables
                    // them there.
                    for (int i = 0; reply != null && i < reply.length; i += mtu - 3) {
                        tx.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + mtu - 3)));
                        app.onCharacteristicChanged(g, tx);
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Protocol
    //------------------------------------------------------------------------------------------

    /**
     * Returns the reply frame, or null for a PDO and for a frame whose CRC is wrong (the app then
     * resends it).
     */
    synchronized byte[] answer(byte[] frame) {
        int n = frame.length;
        if (n < 8 || crc16(frame, n - 2) != ((frame[n - 2] & 0xff) | (frame[n - 1] & 0xff) << 8)) {
            return null;
        }
        int spec = frame[2] & 0xff;
        int sub = frame[3] & 0xff;
        if (spec == 0x05) {
            pdo(frame);
            return null;
        }
        if (sub >= 0x60) {
            return firmware(sub, frame);
        }
        int command = frame[4] & 0xff;
        Reader in = new Reader(frame, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int abortCode;
        try {
            abortCode = sub == READ ? read(spec, command, in, out) : write(command, in);
        } catch (ArrayIndexOutOfBoundsException e) {
            abortCode = ABORT_NOK;
        }
        if (abortCode != 0) {
            return sdo(spec, ABORT, command, new byte[]{(byte) abortCode});
        }
        if (sub == WRITE) {
            return sdo(spec, WRITE, command, new byte[]{0});
        }
        byte[] payload = out.toByteArray();
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        tail.write(payload.length);
        tail.write(payload, 0, payload.length);
        return sdo(spec, READ, command, tail.toByteArray());
    }

    /** Fills out with a read reply's payload; returns 0, or the abort code. */
    private int read(int spec, int command, Reader in, ByteArrayOutputStream out) {
        Unit unit = null;
        // Reads that start with a unit address
        if (Arrays.asList(0x00, 0x03, 0x0B, 0x0C, 0x0F, 0x19, 0x1A, 0x1C, 0x21, 0x25, 0x32, 0x34, 0x39, 0x3A, 0x3D).contains(command)) {
            unit = unit(in.u16());
            if (unit == null) {
                return ABORT_INVALID_ADDRESS;
            }
            u16(out, unit.address);
        }
        switch (command) {
            case 0x00 -> {
                for (Scene scene : unit.scenes) {
                    scene(out, scene);
                }
            }
            case 0x01 -> string(out, profileName);
            case 0x03 -> string(out, unit.name);
            case 0x06 -> {
                List<Device> paired = devices(profileName);
                out.write(paired.size());
                for (Device device : paired) {
                    string(out, device.name);
                    out.write(device.id, 0, 6);
                }
            }
            case 0x07, 0x3F, 0x18 -> {
                // The connected list goes 12 at a time; 0x3F asks for the next ones
                List<Unit> followers = followers(command != 0x18);
                if (command != 0x18) {
                    int from = command == 0x3F ? Math.min(listed, followers.size()) : 0;
                    followers = followers.subList(from, Math.min(from + 12, followers.size()));
                    listed = from + followers.size();
                }
                out.write(followers.size());
                for (Unit follower : followers) {
                    string(out, follower.name);
                    u16(out, follower.address);
                    if (command != 0x18) {
                        out.write(follower.signal);
                    }
                }
            }
            case 0x0B -> out.write(unit.intensity);
            case 0x0C -> u16(out, unit.temperature);
            case 0x0D -> out.write(defaultScene);
            case 0x0E -> out.write(activeScene);
            case 0x0F -> {
                out.write(activeScene);
                scene(out, unit.scenes[activeScene]);
            }
            case 0x10 -> out.write(profileActive ? 1 : 0);
            case 0x13 -> {
                for (Map.Entry<String, Boolean> profile : profiles.entrySet()) {
                    string(out, profile.getKey());
                    out.write(profile.getValue() ? 1 : 0);
                }
            }
            case 0x16 -> out.write(commissioningMode ? 1 : 0);
            case 0x19 -> out.write(unit.colorTemperature ? 1 : 0);
            case 0x1A -> out.write(unit.rgb ? 1 : 0);
            case 0x1C -> {
                u16(out, unit.minTemperature);
                u16(out, unit.maxTemperature);
            }
            case 0x20 -> out.write(protocolVersion);
            case 0x21 -> {
                // Minor before major; the reply's specifier tells BLE (0x02) from unit firmware.
                out.write(spec == 0x02 ? unit.bleMinor : unit.firmwareMinor);
                out.write(spec == 0x02 ? unit.bleMajor : unit.firmwareMajor);
            }
            case 0x25 -> u16(out, unit.lampPower);
            case 0x26, 0x27, 0x28, 0x2A, 0x2C, 0x2D, 0x2E -> {
                for (int i = 0; i < settingWidth(command); i++) {
                    out.write(settings.get(command) >> (8 * i));
                }
            }
            case 0x30 -> out.write(loginMode);
            case 0x32 -> u16(out, unit.harvestOffset);
            case 0x34 -> {
                out.write(defaultSceneIntensity);
                out.write(defaultSceneType);
                if (defaultSceneType == 3) {
                    out.write(defaultSceneValue);
                } else {
                    out.write(new byte[3], 0, defaultSceneType == 2 ? 3 : 0);
                    u16(out, defaultSceneValue);
                }
            }
            case 0x35 -> out.write(deviceId, 0, deviceId.length);
            case 0x36 -> {
                // Least significant byte first
                String[] parts = mac.split(":");
                for (int i = parts.length - 1; i >= 0; i--) {
                    out.write(Integer.parseInt(parts[i], 16));
                }
            }
            case 0x37 -> u16(out, currentTime);
            case 0x38 -> {
                // Auto connect: the connected phone is a device of one of the profiles
                out.write(devices.stream().anyMatch(device -> profiles.containsKey(device.profile) && Arrays.equals(device.id, deviceId)) ? 1 : 0);
                u16(out, pingTimeout);
                u16(out, pingTimeout >> 16);
            }
            case 0x39 -> out.write(unit.dimmingOffset);
            case 0x3A -> out.write(unit.lightsOn ? 1 : 0);
            case 0x3B -> out.write(energyLevel);
            case 0x3D -> out.write(Arrays.copyOf(unit.serialNumber.getBytes(), 8), 0, 8);
            case 0x40 -> string(out, projectName);
            case 0x42 -> {
                int index = in.u8();
                u16(out, 0);
                out.write(index);
                string(out, customSceneNames[index]);
            }
            case 0x5A -> {
                List<Unit> stored = followers(false);
                out.write(stored.size());
                for (Unit follower : stored) {
                    out.write(follower.hasPir ? 1 : 0);
                    u16(out, follower.address);
                }
            }
            default -> {
                return ABORT_NOK;
            }
        }
        return 0;
    }

    /** Applies a write; returns 0, or the abort code. */
    private int write(int command, Reader in) {
        List<Unit> targets = null;
        // Writes that start with a unit address (or the whole PAN)
        if (Arrays.asList(0x03, 0x08, 0x09, 0x0B, 0x0C, 0x0F, 0x14, 0x23, 0x25, 0x32, 0x34, 0x39, 0x3A, 0x3C).contains(command)) {
            int address = in.u16();
            targets = units(address);
            if (targets.isEmpty()) {
                return ABORT_INVALID_ADDRESS;
            }
            if (command == 0x14) {
                blinkCount++;
                lastBlinkAddress = address;
            }
        }
        switch (command) {
            case 0x01 -> {
                String newName = in.string();
                if (profiles.containsKey(newName)) {
                    return ABORT_NAME_IS_BUSY;
                }
                addProfile(newName, pins.getOrDefault(profileName, 0));
                for (Device device : devices(profileName)) {
                    device.profile = newName;
                }
                profiles.remove(profileName);
                profileName = newName;
            }
            case 0x02 -> device(in.bytes(6)).name = in.string();
            case 0x05 -> {
                byte[] id = in.bytes(6);
                if (!devices.removeIf(device -> device.profile.equals(profileName) && Arrays.equals(device.id, id))) {
                    return ABORT_NOK;
                }
            }
            case 0x03 -> targets.get(0).name = in.string();
            case 0x08, 0x09 -> targets.get(0).commissioned = command == 0x08;
            case 0x0A -> addProfile(profileName, in.u16());
            case 0x0B, 0x39, 0x3A -> setUnits(targets, command, in.u8());
            case 0x0C -> setUnits(targets, command, in.u16());
            case 0x0D -> defaultScene = in.u8();
            case 0x0E -> {
                activeScene = in.u8();
                // 0xFF, no scene (the app writes it when its profile is deleted), keeps the lights
                for (Unit unit : activeScene < master().scenes.length ? units : new ArrayList<Unit>()) {
                    unit.intensity = unit.scenes[activeScene].intensity;
                }
            }
            case 0x0F -> {
                // [index][intensity][type], then type 0 kelvin, 1 x and y, 2 and 3 FF FF 00 kelvin
                int index = in.u8();
                int intensity = in.u8();
                int type = in.u8();
                in.skip(type >= 2 ? 3 : 0);
                int value = in.u16();
                int y = type == 1 ? in.u16() : 0;
                for (Unit unit : targets) {
                    Scene scene = unit.scenes[index];
                    scene.intensity = intensity;
                    scene.type = type;
                    scene.value = type == 1 ? scene.value : value;
                    scene.x = type == 1 ? value : scene.x;
                    scene.y = type == 1 ? y : scene.y;
                }
            }
            case 0x11 -> {
                // The phone that creates a profile is its first device
                String newName = in.string();
                if (profiles.containsKey(newName)) {
                    return ABORT_NAME_IS_BUSY;
                }
                addProfile(newName, 0);
                profileName = newName;
                profileActive = true;
                device(deviceId);
            }
            case 0x12 -> {
                profiles.remove(profileName);
                devices.removeAll(devices(profileName));
                profileActive = false;
            }
            case 0x16 -> {
                int pin = in.u16();
                boolean on = in.u8() == 1;
                if (on && pin != commissionerPin) {
                    return ABORT_NOT_ALLOWED;
                }
                commissioningMode = on;
            }
            case 0x1E -> {
                // [profile index][PIN][device name]: pairs the phone with that profile
                String profile = new ArrayList<>(profiles.keySet()).get(in.u8());
                if (in.u16() != pins.getOrDefault(profile, 0)) {
                    return ABORT_PIN_NEEDED;
                }
                profileName = profile;
                profileActive = true;
                device(deviceId).name = in.string();
            }
            case 0x1F -> loginMode = -1;
            case 0x22 -> profiles.remove(in.string());
            case 0x25 -> targets.get(0).lampPower = in.u16();
            case 0x26, 0x27, 0x28, 0x2A, 0x2C, 0x2D, 0x2E -> settings.put(command,
                    settingWidth(command) == 4 ? in.u16() | in.u16() << 16 : settingWidth(command) == 2 ? in.u16() : in.u8());
            case 0x2B -> commissionerPin = in.u16();
            case 0x30 -> {
                int mode = in.u8();
                if (loginAbortCode != 0) {
                    return loginAbortCode;
                }
                loginMode = mode;
            }
            case 0x32 -> targets.get(0).harvestOffset = in.u16();
            case 0x34 -> {
                defaultSceneIntensity = in.u8();
                defaultSceneType = in.u8();
                in.skip(defaultSceneType == 2 ? 3 : 0);
                defaultSceneValue = defaultSceneType == 3 ? in.u8() : in.u16();
            }
            case 0x35 -> deviceId = in.bytes(in.frame[7] & 0xff);
            case 0x37 -> currentTime = in.u16();
            case 0x3C -> targets.get(0).connected = false;
            case 0x40 -> projectName = in.string();
            case 0x41 -> profiles.clear();
            case 0x42 -> {
                int index = in.u8();
                customSceneNames[index] = in.string();
            }
            case 0x23 -> {
                // A reset unit leaves the PAN; a reset master advertises itself unconfigured
                for (Unit unit : targets) {
                    unit.commissioned = false;
                }
                advertisedStatus = targets.contains(master()) ? STATUS_NOT_COMMISSIONED : advertisedStatus;
            }
            // Accepted without state: add device, blink, check firmware, harvest lux and intensity
            case 0x04, 0x14, 0x15, 0x29, 0x2F -> { }
            default -> {
                return ABORT_NOK;
            }
        }
        return 0;
    }

    /** PDO: [05][address][type][value]; types as PdoMessageType. */
    private void pdo(byte[] frame) {
        Reader in = new Reader(frame, 3);
        List<Unit> targets = units(in.u16());
        int type = in.u8();
        if (type == 0 || type == 1 || type == 5) {
            setUnits(targets, type == 0 ? 0x0B : type == 1 ? 0x3A : 0x39, in.u8());
        } else if (type == 2) {
            setUnits(targets, 0x0C, in.u16());
        } else if (type == 3) {
            int x = in.u16();
            int y = in.u16();
            for (Unit unit : targets) {
                unit.x = x;
                unit.y = y;
            }
        }
    }

    /**
     * Block download: init (0x60) answers with the block size, each block (0x61) echoes its
     * sequence number, the last block (0x62) is checked against the image CRC; a good image
     * takes its version from bytes 2 and 3.
     */
    private byte[] firmware(int sub, byte[] frame) {
        int n = frame.length;
        if (sub == 0x60) {
            imageId = frame[4] & 0xff;
            nextBlock = 0;
            image.reset();
            return frame(new byte[]{3, 0x60, (byte) imageId, 0, 0, (byte) FIRMWARE_BLOCK_SIZE, (byte) (FIRMWARE_BLOCK_SIZE >> 8)});
        }
        if (firmwareAborts > 0) {
            firmwareAborts--;
            return sdo(3, ABORT, sub, new byte[]{ABORT_BUSY});
        }
        int block = (frame[4] & 0xff) | (frame[5] & 0xff) << 8;
        int dataEnd = sub == 0x62 ? n - 4 : n - 2;
        if (block == nextBlock) {
            image.write(frame, 6, dataEnd - 6);
            nextBlock++;
        }
        if (sub == 0x61) {
            return frame(new byte[]{3, 0x61, frame[4], frame[5]});
        }
        byte[] data = image.toByteArray();
        if (crc16(data, data.length) != ((frame[n - 4] & 0xff) | (frame[n - 3] & 0xff) << 8)) {
            return sdo(3, ABORT, 0x62, new byte[]{ABORT_CRC});
        }
        updatedImages.add(imageId);
        for (Unit unit : imageId == 2 ? followers(false) : units.subList(0, 1)) {
            if (imageId == 0) {
                unit.bleMajor = data[2];
                unit.bleMinor = data[3];
            } else {
                unit.firmwareMajor = data[2];
                unit.firmwareMinor = data[3];
            }
        }
        return frame(new byte[]{3, 0x62});
    }

    /** The devices paired with that profile. */
    private List<Device> devices(String profile) {
        List<Device> result = new ArrayList<>();
        for (Device device : devices) {
            if (device.profile.equals(profile)) {
                result.add(device);
            }
        }
        return result;
    }

    /** The active profile's device with that id, added (unnamed) when it has none. */
    private Device device(byte[] id) {
        for (Device device : devices(profileName)) {
            if (Arrays.equals(device.id, id)) {
                return device;
            }
        }
        Device device = new Device(profileName, id, "");
        devices.add(device);
        return device;
    }

    private void setUnits(List<Unit> targets, int command, int value) {
        for (Unit unit : targets) {
            if (command == 0x0B) {
                unit.intensity = value;
            } else if (command == 0x0C) {
                unit.temperature = value;
            } else if (command == 0x39) {
                unit.dimmingOffset = (byte) value;
            } else {
                unit.lightsOn = value != 0;
            }
        }
    }

    private Unit unit(int address) {
        for (Unit unit : units) {
            if (unit.address == address) {
                return unit;
            }
        }
        return null;
    }

    private List<Unit> units(int address) {
        if (address == WHOLE_PAN) {
            return units;
        }
        Unit unit = unit(address);
        return unit == null ? new ArrayList<>() : Arrays.asList(unit);
    }

    /** Followers that are connected now, or (connected false) that are commissioned. */
    private List<Unit> followers(boolean connected) {
        List<Unit> result = new ArrayList<>();
        for (Unit unit : units.subList(1, units.size())) {
            if (connected ? unit.connected : unit.commissioned) {
                result.add(unit);
            }
        }
        return result;
    }

    private static int settingWidth(int command) {
        return command == 0x26 ? 1 : command == 0x2D || command == 0x2E ? 4 : 2;
    }

    //------------------------------------------------------------------------------------------
    // Frames
    //------------------------------------------------------------------------------------------

    /** A scene as the scene reads lay it out: intensity, type, then the type's data. */
    private static void scene(ByteArrayOutputStream out, Scene scene) {
        out.write(scene.intensity);
        out.write(scene.type);
        if (scene.type == 1) {
            u16(out, scene.x);
            u16(out, scene.y);
        } else if (scene.type == 3) {
            out.write(scene.value >= 4000 ? 1 : 0);
        } else {
            if (scene.type == 2) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xFF, 0}, 0, 3);
            }
            u16(out, scene.value);
        }
    }

    private static void u16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    private static void string(ByteArrayOutputStream out, String text) {
        out.write(Arrays.copyOf(text.getBytes(), 16), 0, 16);
    }

    /** An SDO reply body: specifier, sub command, command, two zero bytes, then the tail. */
    static byte[] sdo(int spec, int sub, int command, byte[] tail) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(spec);
        body.write(sub);
        body.write(command);
        u16(body, 0);
        body.write(tail, 0, tail.length);
        return frame(body.toByteArray());
    }

    /** SOF, length (body + CRC), body, CRC low byte first. */
    static byte[] frame(byte[] body) {
        byte[] frame = new byte[body.length + 4];
        frame[0] = SOF;
        frame[1] = (byte) (body.length + 2);
        System.arraycopy(body, 0, frame, 2, body.length);
        int crc = crc16(frame, body.length + 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF. */
    static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Reads little-endian fields of a request from a position on. */
    private static class Reader {
        final byte[] frame;
        int position;

        Reader(byte[] frame, int position) {
            this.frame = frame;
            this.position = position;
        }

        int u8() {
            return frame[position++] & 0xff;
        }

        int u16() {
            return u8() | u8() << 8;
        }

        void skip(int count) {
            position += count;
        }

        byte[] bytes(int count) {
            position += count;
            return Arrays.copyOfRange(frame, position - count, position);
        }

        String string() {
            byte[] text = bytes(16);
            int end = 0;
            while (end < text.length && text[end] != 0) {
                end++;
            }
            return new String(text, 0, end);
        }
    }
}
