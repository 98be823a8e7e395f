/*
 * Builds binary request frames for a lighting network: each public method assembles one request
 * and returns it ready to send. Builders fill a payload stream with addAddress, addString,
 * addMacAddress or little-endian writes, then hand it to createReadSdo or createWriteSdo (an SDO
 * with a 0x20 or 0x10 subcommand and a payload length byte), to createReadSdoForBLE, or to
 * createPdo (address and command, no length byte); the firmware block builders write their own
 * header instead. Every path ends in encapsulateMessage, which adds SOF and a length byte in front
 * and the crc16 checksum, low byte first, at the end. Multi-byte values go out low byte first, and
 * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so wider values are cut to their
 * field size. All methods are static and share no mutable state; each call builds fresh streams.
 */
package se.selnezo.mylight.model.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import se.selnezo.mylight.ui.Utils;

/**
 * Every member is static and the only fields are constants, so builders can be called in any
 * order; no call depends on an earlier one.
 */
public class Protocol {

    /**
     * Apart from the BLOCK_DOWN_SPEC values, these constants are not used by the builders in this
     * class, which write the specifier and subcommand bytes as literal values.
     */
    public static final int MESSAGE_TYPE_MASK = 0x1E;
    public static final int SDO_MESSAGE_TYPE = 2;
    public static final int PDO_MESSAGE_TYPE = 4;
    public static final int ZB_MESSAGE_TARGET = 1;
    public static final int SDO_SPEC_POS = 4;
    public static final int DOWN_SPECIFIER = 1;
    public static final int UP_SPECIFIER = 2;
    public static final int BLOCK_DOWN_SPECIFIER = 6;
    public static final int BLOCK_DOWN_SPEC_INIT = 0x60;
    public static final int BLOCK_DOWN_SPEC_DL = 0x61;
    public static final int BLOCK_DOWN_SPEC_END = 0x62;
    public static final int BLOCK_DOWN_SUB_INIT = 0;
    public static final int BLOCK_DOWN_SUB_DL = 1;
    public static final int BLOCK_DOWN_SUB_END = 2;

    /**
     * Start-of-frame byte that encapsulateMessage writes first in every frame; it is also covered
     * by the CRC along with the rest of the frame.
     */
    private static final byte SOF = 0x23;
    public static final int SCENE_COUNT = 6;
    /**
     * Scale for chromaticity coordinates: setXY and setXYSceneData multiply x and y by it and
     * truncate, mapping 0.0 to 1.0 onto 0 to 65535 in a 16-bit field.
     */
    public static final int XY_MAX_VALUE = 0xffff;

    /**
     * Read request whose whole payload is the two-byte target address, giving an 8-byte SDO and a
     * 12-byte frame.
     */
    public static byte[] getAllScenes(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressAllScenes, sdo);
    }

    /**
     * Read with an empty payload: the SDO length byte is 0, so the frame is 10 bytes (SOF, length
     * 8, six header bytes, two CRC bytes).
     */
    public static byte[] getProfileName() {
        return createReadSdo(SdoMessageType.eAddressProfileName, new ByteArrayOutputStream());
    }

    /**
     * The name goes out as the padded field described at addString, so for names up to 16 bytes
     * the payload is exactly 16 bytes.
     */
    public static byte[] setProfileName(String name) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addString(name, sdo);
        return createWriteSdo(SdoMessageType.eAddressProfileName, sdo);
    }

    /**
     * The list's size is not checked; its bytes are written as given, with no length prefix of
     * their own.
     */
    public static byte[] getDeviceName(ArrayList<Byte> macAddress) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addMacAddress(macAddress, sdo);
        return createReadSdo(SdoMessageType.eAddressDeviceName, sdo);
    }

    /**
     * Payload order is the MAC bytes first and then the padded name; addDevice builds the same
     * layout under a different command.
     */
    public static byte[] setDeviceName(String name, ArrayList<Byte> macAddress) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addMacAddress(macAddress, sdo);
        addString(name, sdo);
        return createWriteSdo(SdoMessageType.eAddressDeviceName, sdo);
    }

    public static byte[] getUnitName(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressZBName, sdo);
    }

    /**
     * Address comes before the name, giving an 18-byte payload for names of up to 16 bytes.
     */
    public static byte[] setUnitName(MyLightAddress address, String name) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        addString(name, sdo);
        return createWriteSdo(SdoMessageType.eAddressZBName, sdo);
    }

    public static byte[] addDevice(String name, ArrayList<Byte> macAddress) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addMacAddress(macAddress, sdo);
        addString(name, sdo);
        return createWriteSdo(SdoMessageType.eAddressAddDevice, sdo);
    }

    public static byte[] deleteDevice(ArrayList<Byte> macAddress) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addMacAddress(macAddress, sdo);
        return createWriteSdo(SdoMessageType.eAddressDeleteDevice, sdo);
    }

    public static byte[] getDeviceList() {
        return createReadSdo(SdoMessageType.eAddressDeviceList, new ByteArrayOutputStream());
    }

    public static byte[] getConnectedSlaveList() {
        return createReadSdo(SdoMessageType.eAddressZBDeviceList, new ByteArrayOutputStream());
    }

    /**
     * addSlave and removeSlave send only the two-byte address; the command byte alone tells them
     * apart.
     */
    public static byte[] addSlave(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createWriteSdo(SdoMessageType.eAddressAddZbDevice, sdo);
    }

    public static byte[] removeSlave(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createWriteSdo(SdoMessageType.eAddressDeleteZbDevice, sdo);
    }

    /**
     * The PIN goes out as two bytes, low first, and bits above 15 are dropped: 1234 (0x04D2) is
     * sent as 0xD2, 0x04.
     */
    public static byte[] setPinCode(int pin) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(pin & 0xff);
        sdo.write(pin >> 8);
        return createWriteSdo(SdoMessageType.eAddressPincode, sdo);
    }

    public static byte[] getIntensity(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressIntensity, sdo);
    }

    /**
     * useSdo picks the framing. False sends a PDO with the address in the PDO header and a single
     * intensity byte; true sends a write SDO with the address at the start of the payload. Either
     * way only the low 8 bits of intensity are sent.
     */
    public static byte[] setIntensity(int intensity, MyLightAddress address, boolean useSdo) {
        if(!useSdo) {
            ByteArrayOutputStream pdo = new ByteArrayOutputStream();
            pdo.write(intensity);
            return createPdo(PdoMessageType.ePdoIntensity, address.address, pdo);
        }

        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        sdo.write(intensity);
        return createWriteSdo(SdoMessageType.eAddressIntensity, sdo);
    }

    public static byte[] getTemperature(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressColorTemperature, sdo);
    }

    /**
     * Same split as setIntensity, but the value takes 16 bits low byte first: 2700 (0x0A8C)
     * becomes 0x8C, 0x0A.
     */
    public static byte[] setTemperature(int temperature, MyLightAddress address, boolean useSdo) {
        if(!useSdo) {
            ByteArrayOutputStream pdo = new ByteArrayOutputStream();
            pdo.write(temperature & 0xff);
            pdo.write(temperature >> 8);
            return createPdo(PdoMessageType.ePdoTemp, address.address, pdo);
        }

        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        sdo.write(temperature & 0xff);
        sdo.write(temperature >> 8);
        return createWriteSdo(SdoMessageType.eAddressColorTemperature, sdo);
    }

    public static byte[] getDefaultScene() {
        return createReadSdo(SdoMessageType.eAddressZbGroupDefaultScene, new ByteArrayOutputStream());
    }

    /**
     * The scene index is a single byte; setActiveScene uses the same one-byte layout under its own
     * command.
     */
    public static byte[] setDefaultScene(int index) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(index);
        return createWriteSdo(SdoMessageType.eAddressZbGroupDefaultScene, sdo);
    }

    public static byte[] getActiveScene() {
        return createReadSdo(SdoMessageType.eAddressZbGroupSceneIndex, new ByteArrayOutputStream());
    }

    public static byte[] setActiveScene(int index) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(index);
        return createWriteSdo(SdoMessageType.eAddressZbGroupSceneIndex, sdo);
    }

    public static byte[] getSceneData(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressSceneData, sdo);
    }

    /**
     * The zero byte sits between intensity and the 16-bit temperature.
     */
    public static byte[] setSceneData(MyLightAddress address, int index, int intensity, int temperature) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        // Index and intensity take one byte each between the address and the light mode byte, so
        // the payload is 7 bytes: address 2, index, intensity, mode, temperature 2.
        sdo.write(index);
        sdo.write(intensity);

        sdo.write(SceneType.eSceneTypeTemperature);  // LightMode
        sdo.write(temperature & 0xff);
        sdo.write(temperature >> 8);

        return createWriteSdo(SdoMessageType.eAddressSceneData, sdo);
    }

    /**
     * Scene data of light mode 1: x and y scaled as in setXY.
     */
    public static byte[] setXYSceneData(MyLightAddress address, int index, int intensity, float x, float y) {
        // Payload is address, index, intensity, the RGB mode byte, then x and y as 16-bit
        // low-first values, nine bytes in all.
        int intX = (int) (x * XY_MAX_VALUE);
        int intY = (int) (y * XY_MAX_VALUE);
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        sdo.write(index);
        sdo.write(intensity);
        sdo.write(SceneType.eSceneTypeRgb);  // LightMode
        sdo.write(intX & 0xff);
        sdo.write(intX >> 8);
        sdo.write(intY & 0xff);
        sdo.write(intY >> 8);
        return createWriteSdo(SdoMessageType.eAddressSceneData, sdo);
    }

    /**
     * Both public variants delegate to setAdaptOrMimicSceneData and differ only in the SceneType
     * constant passed as the light mode byte.
     */
    public static byte[] setAdaptSceneData(int index, int intensity, int temperature) {
        return setAdaptOrMimicSceneData(index, intensity, temperature, SceneType.eSceneTypeActivate);
    }

    public static byte[] setMimicSceneData(int index, int intensity, int temperature) {
        return setAdaptOrMimicSceneData(index, intensity, temperature, SceneType.eSceneTypeAdapt);
    }

    /**
     * Always aimed at MyLightAddress.wholePAN(). The light mode is followed by two 0xff bytes,
     * then the same zero byte and 16-bit temperature that setSceneData uses.
     */
    private static byte[] setAdaptOrMimicSceneData(int index, int intensity, int temperature,
                                                   int lightMode) {
        // Payload is 10 bytes: address 2, index, intensity, mode, two 0xff, zero, temperature 2.
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(MyLightAddress.wholePAN(), sdo);
        sdo.write(index);
        sdo.write(intensity);

        sdo.write(lightMode);
        sdo.write(0xff);
        sdo.write(0xff);

        sdo.write(0);
        sdo.write(temperature & 0xff);
        sdo.write(temperature >> 8);

        return createWriteSdo(SdoMessageType.eAddressSceneData, sdo);
    }

    public static byte[] getProfileActive() {
        return createReadSdo(SdoMessageType.eAddressProfileActive, new ByteArrayOutputStream());
    }

    public static byte[] addProfile(String name) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addString(name, sdo);
        return createWriteSdo(SdoMessageType.eAddressAddProfile, sdo);
    }

    public static byte[] deleteProfile() {
        return createWriteSdo(SdoMessageType.eAddressDeleteProfile, new ByteArrayOutputStream());
    }

    public static byte[] getProfileList() {
        return createReadSdo(SdoMessageType.eAddressProfileList, new ByteArrayOutputStream());
    }

    public static byte[] blink(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createWriteSdo(SdoMessageType.eAddressBlink, sdo);
    }

    /**
     * Sent as a write (subcommand 0x10) although it carries no data; the command byte alone makes
     * the request.
     */
    public static byte[] checkNewFirmware() {
        return createWriteSdo(SdoMessageType.eAddressNewFirmware, new ByteArrayOutputStream());
    }

    /**
     * Reads the same command that commissioningMode writes, with an empty payload.
     */
    public static byte[] isCommissioningMode() {
        return createReadSdo(SdoMessageType.eAddressCommissioning, new ByteArrayOutputStream());
    }

    /**
     * Payload is the 16-bit PIN low byte first, then 1 for on or 0 for off, three bytes in all.
     */
    public static byte[] commissioningMode(int pin, boolean on) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(pin & 0xff);
        sdo.write(pin >> 8);
        sdo.write(on ? 1 : 0);
        return createWriteSdo(SdoMessageType.eAddressCommissioning, sdo);
    }

    public static byte[] setXY(MyLightAddress address, float x, float y, boolean useSdo) {
        // Truncating cast, so x = 0.3127 gives 20492 (0x500C), sent as 0x0C, 0x50. Values outside
        // 0.0 to 1.0 are not clamped; only the low 16 bits of the product survive the two writes.
        int intX = (int) (x * XY_MAX_VALUE);
        int intY = (int) (y * XY_MAX_VALUE);

        // The SDO form puts the address in the payload before the coordinates, while the PDO form
        // carries it in the PDO header, so both end with the same four coordinate bytes.
        if(useSdo) {
            ByteArrayOutputStream sdo = new ByteArrayOutputStream();
            addAddress(address, sdo);
            sdo.write(intX & 0xff);
            sdo.write(intX >> 8);
            sdo.write(intY & 0xff);
            sdo.write(intY >> 8);
            return createWriteSdo(SdoMessageType.eAddressRgb, sdo);
        } else {
            ByteArrayOutputStream pdo = new ByteArrayOutputStream();
            pdo.write(intX & 0xff);
            pdo.write(intX >> 8);
            pdo.write(intY & 0xff);
            pdo.write(intY >> 8);
            return createPdo(PdoMessageType.ePdoXy, address.address, pdo);
        }
    }

    public static byte[] getStoredSlaveList() {
        return createReadSdo(SdoMessageType.eAddressStoredSlaveList, new ByteArrayOutputStream());
    }

    public static byte[] isColorTemperatureEnabled(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressColorTemperatureEnabled, sdo);
    }

    public static byte[] isRgbEnabled(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressRgbEnabled, sdo);
    }

    public static byte[] getTemperatureRange(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressTemperatureRange, sdo);
    }

    /**
     * Payload is the one-byte profile index, the 16-bit PIN low first, then the padded device
     * name: 19 bytes for names of up to 16 bytes.
     */
    public static byte[] addDeviceToProfile(int profileIndex, int pin, String deviceName) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(profileIndex);
        sdo.write(pin & 0xff);
        sdo.write(pin >> 8);
        addString(deviceName, sdo);
        return createWriteSdo(SdoMessageType.eAddressAddDeviceToProfile, sdo);
    }

    public static byte[] logout() {
        return createWriteSdo(SdoMessageType.eAddressLogout, new ByteArrayOutputStream());
    }

    public static byte[] getProtocolVersion() {
        return createReadSdo(SdoMessageType.eAddressProtocolVersion, new ByteArrayOutputStream());
    }

    public static byte[] getFirmwareVersion(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressFirmwareVersion, sdo);
    }

    /**
     * Same payload as getFirmwareVersion, but framed by createSdoForBLE, so the SDO starts with
     * 0x02 instead of 0x03.
     */
    public static byte[] getFirmwareVersionForBle(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdoForBLE(SdoMessageType.eAddressFirmwareVersion, sdo);
    }

    public static byte[] deleteProfileWithName(String profileName) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addString(profileName, sdo);
        return createWriteSdo(SdoMessageType.eAddressDeleteProfileByName, sdo);
    }

    public static byte[] deleteAllProfiles() {
        return createWriteSdo(SdoMessageType.eAddressDeleteAllProfiles, new ByteArrayOutputStream());
    }

    public static byte[] factoryReset(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createWriteSdo(SdoMessageType.eAddressFactoryReset, sdo);
    }

    public static byte[] getLampPower(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressLampPower, sdo);
    }

    /**
     * Power is a 16-bit field sent low byte first after the address, a 4-byte payload.
     */
    public static byte[] setLampPower(MyLightAddress address, int power) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        sdo.write(power & 0xff);
        sdo.write(power >> 8);
        return createWriteSdo(SdoMessageType.eAddressLampPower, sdo);
    }

    public static byte[] getConnectionType() {
        return createReadSdo(SdoMessageType.eAddressConnectionType, new ByteArrayOutputStream());
    }

    public static byte[] setConnectionType(int type) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(type);
        return createWriteSdo(SdoMessageType.eAddressConnectionType, sdo);
    }

    /**
     * The one-byte scene index is the read's payload, so the request names which scene's text to
     * return.
     */
    public static byte[] getCustomSceneName(int index) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(index);
        return createReadSdo(SdoMessageType.eAddressSceneName, sdo);
    }

    public static byte[] setCustomSceneName(int index, String name) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(index);
        addString(name, sdo);
        return createWriteSdo(SdoMessageType.eAddressSceneName, sdo);
    }

    public static byte[] getBleTimeout() {
        return createReadSdo(SdoMessageType.eAddressBleTimeout, new ByteArrayOutputStream());
    }

    /**
     * The timeout setters share this layout: a 16-bit value, low byte first, with no address.
     */
    public static byte[] setBleTimeout(int timeout) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(timeout & 0xff);
        sdo.write(timeout >> 8);
        return createWriteSdo(SdoMessageType.eAddressBleTimeout, sdo);
    }

    public static byte[] getPirTimeout() {
        return createReadSdo(SdoMessageType.eAddressPirTimeout, new ByteArrayOutputStream());
    }

    public static byte[] setPirTimeout(int timeout) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(timeout & 0xff);
        sdo.write(timeout >> 8);
        return createWriteSdo(SdoMessageType.eAddressPirTimeout, sdo);
    }

    public static byte[] storeHarvestLuxLevel() {
        return createWriteSdo(SdoMessageType.eAddressHarvestStoreLuxLevel, new ByteArrayOutputStream());
    }

    public static byte[] getSecurityTimeout() {
        return createReadSdo(SdoMessageType.eAddressSecurityTimeout, new ByteArrayOutputStream());
    }

    public static byte[] setSecurityTimeout(int timeout) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(timeout & 0xff);
        sdo.write(timeout >> 8);
        return createWriteSdo(SdoMessageType.eAddressSecurityTimeout, sdo);
    }

    public static byte[] setCommissioningPin(int pin) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(pin & 0xff);
        sdo.write(pin >> 8);
        return createWriteSdo(SdoMessageType.eAddressMasterPincode, sdo);
    }

    public static byte[] getEnforcedPirTimeout() {
        return createReadSdo(SdoMessageType.eAddressEnforcedPirTimeout, new ByteArrayOutputStream());
    }

    public static byte[] setEnforcedPirTimeout(int timeout) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(timeout & 0xff);
        sdo.write(timeout >> 8);
        return createWriteSdo(SdoMessageType.eAddressEnforcedPirTimeout, sdo);
    }

    public static byte[] getSecurityStartTime() {
        return createReadSdo(SdoMessageType.eAddressSecurityStartTime, new ByteArrayOutputStream());
    }

    /**
     * Four bytes, low first: 0x00012345 goes out as 0x45, 0x23, 0x01, 0x00. The shifts are
     * arithmetic, but each write keeps only the low 8 bits, so a negative value still gives its
     * two's-complement bytes.
     */
    public static byte[] setSecurityStartTime(int time) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(time & 0xff);
        sdo.write(time >> 8);
        sdo.write(time >> 16);
        sdo.write(time >> 24);
        return createWriteSdo(SdoMessageType.eAddressSecurityStartTime, sdo);
    }

    public static byte[] getSecurityEndTime() {
        return createReadSdo(SdoMessageType.eAddressSecurityEndTime, new ByteArrayOutputStream());
    }

    public static byte[] setSecurityEndTime(int time) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(time & 0xff);
        sdo.write(time >> 8);
        sdo.write(time >> 16);
        sdo.write(time >> 24);
        return createWriteSdo(SdoMessageType.eAddressSecurityEndTime, sdo);
    }

    /**
     * The PDO form targets address.address in its header; the SDO form carries only the intensity
     * byte and no address.
     */
    public static byte[] setHarvestIntensity(int intensity, MyLightAddress address, boolean useSdo) {
        if(!useSdo) {
            ByteArrayOutputStream pdo = new ByteArrayOutputStream();
            pdo.write(intensity);
            return createPdo(PdoMessageType.ePdoHarvestIntensity, address.address, pdo);
        }

        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(intensity);
        return createWriteSdo(SdoMessageType.eAddressHarvestIntensity, sdo);
    }

    public static byte[] getLogin() {
        return createReadSdo(SdoMessageType.eAddressLogin, new ByteArrayOutputStream());
    }

    /**
     * Takes a LoginMode value. Only its low byte is sent.
     */
    public static byte[] login(int mode) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(mode & 0xff);
        return createWriteSdo(SdoMessageType.eAddressLogin, sdo);
    }

    public static byte[] getHarvestSlaveOffset(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressHarvestSlaveOffset, sdo);
    }

    /**
     * The offset is 16 bits low first; a negative offset such as -5 is sent as its
     * two's-complement bytes 0xFB, 0xFF.
     */
    public static byte[] setHarvestSlaveOffset(MyLightAddress address, int offset) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        sdo.write(offset & 0xff);
        sdo.write(offset >> 8);
        return createWriteSdo(SdoMessageType.eAddressHarvestSlaveOffset, sdo);
    }

    public static byte[] getDefaultSceneData(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressDefaultSceneData, sdo);
    }

    /**
     * The payload layout depends on type. Type 0 is a two-byte value, type 2 is three zero bytes
     * then a two-byte value, and type 3 is one byte from Utils.temperatureToIndex. Any other type
     * sends only the address, intensity and type.
     */
    public static byte[] setDefaultSceneData(MyLightAddress address, int intensity, int value, int type) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        sdo.write(intensity);
        sdo.write(type);

        // Which case runs decides how many bytes follow the type byte: two, five or one.
        switch (type) {
            case SceneType.eSceneTypeTemperature:
                sdo.write(value & 0xff);
                sdo.write(value >> 8);
                break;
            case SceneType.eSceneTypeActivate:
                sdo.write(0);    // Padding
                sdo.write(0);    // Padding
                sdo.write(0);    // Padding
                sdo.write(value & 0xff);
                sdo.write(value >> 8);
                break;
            case SceneType.eSceneTypeAdapt:
                // The index from Utils.temperatureToIndex is written as one byte, so only its low
                // 8 bits are kept.
                sdo.write(Utils.temperatureToIndex(value));
                break;
        }

        return createWriteSdo(SdoMessageType.eAddressDefaultSceneData, sdo);
    }

    public static byte[] getDeviceId() {
        return createReadSdo(SdoMessageType.eAddressDeviceId, new ByteArrayOutputStream());
    }

    /**
     * Bytes are written in list order with no length or padding; an empty list gives an empty
     * payload and an SDO length byte of 0.
     */
    public static byte[] setDeviceId(ArrayList<Byte> deviceId) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        for (int i = 0; i < deviceId.size(); i++) {
            sdo.write(deviceId.get(i));
        }
        return createWriteSdo(SdoMessageType.eAddressDeviceId, sdo);
    }

    /**
     * Uses the BLE SDO framing (first byte 0x02) with an empty payload.
     */
    public static byte[] getBleMacAddress() {
        return createReadSdoForBLE(SdoMessageType.eAddressBleMacAddress, new ByteArrayOutputStream());
    }

    /**
     * Only the low 16 bits of time are sent, unlike the security start and end times, which take
     * four bytes.
     */
    public static byte[] setCurrentTime(int time) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        sdo.write(time & 0xff);
        sdo.write(time >> 8);
        return createWriteSdo(SdoMessageType.eAddressCurrentTime, sdo);
    }

    public static byte[] getStatus() {
        return createReadSdo(SdoMessageType.eAddressGetStatus, new ByteArrayOutputStream());
    }

    public static byte[] getDimmingOffset(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressDimmingOffset, sdo);
    }

    /**
     * The offset is a single byte in both forms; the SDO form puts the address before it and the
     * PDO form puts the address in its header.
     */
    public static byte[] setDimmingOffset(int offset, MyLightAddress address, boolean useSdo) {
        if(!useSdo) {
            ByteArrayOutputStream pdo = new ByteArrayOutputStream();
            pdo.write(offset);
            return createPdo(PdoMessageType.ePdoDimmingOffset, address.address, pdo);
        }

        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        sdo.write(offset);
        return createWriteSdo(SdoMessageType.eAddressDimmingOffset, sdo);
    }

    public static byte[] getOnOff(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressOnOff, sdo);
    }

    /**
     * On is sent as 1 and off as 0. The PDO form gives a 5-byte message and a 9-byte frame.
     */
    public static byte[] setLightsOnOff(boolean on, MyLightAddress address, boolean useSdo) {
        if(!useSdo) {
            ByteArrayOutputStream pdo = new ByteArrayOutputStream();
            pdo.write(on ? 1 : 0);
            return createPdo(PdoMessageType.ePdoOnOff, address.address, pdo);
        }

        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        sdo.write(on ? 1 : 0);
        return createWriteSdo(SdoMessageType.eAddressOnOff, sdo);
    }

    public static byte[] getEnergyLevel() {
        return createReadSdo(SdoMessageType.eAddressEnergyLevel, new ByteArrayOutputStream());
    }

    /**
     * Write SDO whose only payload is the address; no flag or value follows it.
     */
    public static byte[] hideUnit(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createWriteSdo(SdoMessageType.eAddressHideZbDevice, sdo);
    }

    public static byte[] getSerialNumber(MyLightAddress address) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addAddress(address, sdo);
        return createReadSdo(SdoMessageType.eAddressSerialNumber, sdo);
    }

    public static byte[] getContinuedConnectedSlavesList() {
        return createReadSdo(SdoMessageType.eAddressContinuedSlaveList, new ByteArrayOutputStream());
    }

    public static byte[] setProjectName(String name) {
        ByteArrayOutputStream sdo = new ByteArrayOutputStream();
        addString(name, sdo);
        return createWriteSdo(SdoMessageType.eAddressProjectName, sdo);
    }

    public static byte[] getProjectName() {
        return createReadSdo(SdoMessageType.eAddressProjectName, new ByteArrayOutputStream());
    }

    public static byte[] getStoredSlavesWithPIR() {
        return createReadSdo(SdoMessageType.eAddressStoredSlaveListWithPIR, new ByteArrayOutputStream());
    }

    /**
     * Starts a block download. It uses SDO specifier 0x03 and sub-command BLOCK_DOWN_SPEC_INIT,
     * followed by the file index, two unused bytes and the 32-bit little-endian image size. There
     * is no SDO length byte.
     */
    public static byte[] initFirmwareUpload(int fileIndex, int imageSize) {
        // The header is written here directly rather than through createSdo, so the message has no
        // command byte, zero bytes or payload length, though encapsulateMessage still wraps it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x03);    // Specifier
        bos.write(BLOCK_DOWN_SPEC_INIT); // BlockDownload sub command

        bos.write(fileIndex & 0xff);      // FileIndex
        bos.write(0);          // unused
        bos.write(0);          // unused

        // 32-bit size, low byte first: 100000 (0x000186A0) becomes 0xA0, 0x86, 0x01, 0x00.
        bos.write(imageSize & 0xff);
        bos.write((imageSize >> 8) & 0xff);
        bos.write((imageSize >> 16) & 0xff);
        bos.write((imageSize >> 24) & 0xff);

        return encapsulateMessage(bos.toByteArray());
    }

    /**
     * Sends a middle segment: the header, the segment index as 16 bits low first, then data with
     * no length of its own, so the data size follows only from the frame length byte. That byte
     * holds data.length + 6, so it fits in one byte only up to 249 data bytes.
     */
    public static byte[] blockFirmwareUpload(int segmentIndex, byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write(0x03);    // Specifier
        bos.write(BLOCK_DOWN_SPEC_DL); // BlockDownload sub command

        // Segment indexes above 65535 wrap, since only two bytes of the index are kept.
        bos.write(segmentIndex & 0xff);   // SegmentIndex low byte
        bos.write((segmentIndex >> 8) & 0xff);          // SegmentIndex high byte

        // OutputStream.write(byte[]) declares IOException, but ByteArrayOutputStream does not
        // throw it; the catch is only there so the code compiles.
        try {
            bos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encapsulateMessage(bos.toByteArray());
    }

    /**
     * Marks the last segment with BLOCK_DOWN_SPEC_END and appends a 16-bit crc after the data; the
     * frame length byte is data.length + 8 here.
     */
    public static byte[] blockFirmwareUpload(int segmentIndex, byte[] data, int crc) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write(0x03);    // Specifier
        bos.write(BLOCK_DOWN_SPEC_END); // BlockDownload sub command

        bos.write(segmentIndex & 0xff);   // SegmentIndex low byte
        bos.write((segmentIndex >> 8) & 0xff);          // SegmentIndex high byte

        try {
            bos.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The crc is sent as the caller gave it, low byte first, not computed here; bits above 15
        // are dropped.
        bos.write(crc & 0xff);
        bos.write((crc >> 8) & 0xff);

        return encapsulateMessage(bos.toByteArray());
    }

    /**
     * 16-bit address, low byte first: 0x1234 goes out as 0x34, 0x12. createPdo writes its address
     * in the same order.
     */
    private static void addAddress(MyLightAddress address, ByteArrayOutputStream baos) {
        baos.write(address.address & 0xff);
        baos.write(address.address >> 8);
    }

    /**
     * getBytes() uses the platform default charset, so a non-ASCII character may take more than
     * one byte and the bytes sent can differ between platforms.
     */
    private static void addString(String name, ByteArrayOutputStream baos) {
        byte[] bytes = name.getBytes();
        int length = bytes.length;
        try {
            baos.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Pad the string field to 16 bytes
        for (int i = 0; i < 16 - length; i++) {
            baos.write(0);
        }
    }

    /**
     * Each Byte is unboxed and widened; write(int) keeps the low 8 bits, so a negative Byte goes
     * out as the same bit pattern.
     */
    private static void addMacAddress(ArrayList<Byte> macAddress, ByteArrayOutputStream sdo) {
        for (int i = 0; i < macAddress.size(); i++) {
            sdo.write(macAddress.get(i));
        }
    }

    /**
     * Write requests use subcommand 0x10; the payload layout is up to the caller.
     */
    private static byte[] createWriteSdo(int command, ByteArrayOutputStream sdo) {
        return createSdo(0x10, command, sdo);
    }

    /**
     * Read requests use subcommand 0x20; most carry an empty payload or just an address.
     */
    private static byte[] createReadSdo(int command, ByteArrayOutputStream sdo) {
        return createSdo(0x20, command, sdo);
    }

    /**
     * Only the read form exists for BLE framing; getFirmwareVersionForBle and getBleMacAddress use
     * it.
     */
    private static byte[] createReadSdoForBLE(int command, ByteArrayOutputStream sdo) {
        return createSdoForBLE(0x20, command, sdo);
    }

    /**
     * Builds a six-byte header (0x03, subcommand, command, two zero bytes, payload length)
     * followed by the payload. For example getIntensity with a 2-byte address gives 8 SDO bytes
     * and a 12-byte frame.
     */
    private static byte[] createSdo(int subcommand, int command,
                                    ByteArrayOutputStream sdo) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write(0x03);    // SDO specifier
        bos.write(subcommand);
        bos.write(command);
        bos.write(0x00);    // "ZigbeeMessageStruct specifier"
        bos.write(0x00);    // Dummy lowbyte
        // The payload length is one byte; write(int) keeps only its low 8 bits, as it does for
        // command.
        bos.write(sdo.toByteArray().length);

        try {
            bos.write(sdo.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encapsulateMessage(bos.toByteArray());
    }


    /**
     * Same layout as createSdo except that the first byte is 0x02, so any change to the header
     * must be made in both.
     */
    private static byte[] createSdoForBLE(int subcommand, int command,
                                          ByteArrayOutputStream sdo) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write(0x02);    // BLE SDO specifier
        bos.write(subcommand);
        bos.write(command);
        bos.write(0x00);    // "ZigbeeMessageStruct specifier"
        bos.write(0x00);    // Dummy lowbyte
        bos.write(sdo.toByteArray().length);

        try {
            bos.write(sdo.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encapsulateMessage(bos.toByteArray());
    }

    /**
     * PDO layout: 0x05, address low byte, address high byte, command, then the payload with no
     * length byte. Unlike the SDO forms, the address always sits in the header.
     */
    private static byte[] createPdo(int command, int address,
                                    ByteArrayOutputStream pdo) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write(0x05);    // PDO specifier
        bos.write(address & 0xff);
        bos.write(address >> 8);
        bos.write(command);

        try {
            bos.write(pdo.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encapsulateMessage(bos.toByteArray());
    }

    /**
     * The frame is SOF, one length byte holding message.length + 2, the message, then the CRC. The
     * CRC is computed over everything written before it, SOF and length included, so any change to
     * the header order changes every checksum.
     */
    public static byte[] encapsulateMessage(byte[] message) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] crc;

        try {
            bos.write(SOF); //SOF
            // write(int) keeps only the low 8 bits of this count.
            bos.write(message.length + 2);  //Length

            bos.write(message);

            // ByteBuffer writes the int big-endian, so index 3 holds bits 0 to 7 and index 2 bits
            // 8 to 15; indexes 0 and 1 are zero because crc16 returns 16 bits.
            crc = ByteBuffer.allocate(4).putInt(crc16(bos.toByteArray())).array();
            bos.write(crc[3]); // CRC - Low byte
            bos.write(crc[2]); // CRC - High byte
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bos.toByteArray();
    }

    /**
     * Starts from 0xffff and folds in one byte per loop using shifts and xors instead of a lookup
     * table; an empty array returns 0xffff. encapsulateMessage and the firmware builders depend on
     * this exact result, so its steps must stay as they are.
     */
    public static int crc16(byte[] data) {
        int len = data.length;
        int crc = 0xffff;
        int a;
        int i = 0;

        while (len-- > 0) {
            // Swaps the two bytes of the 16-bit running value; the mask drops the bits that the
            // left shift pushes past bit 15.
            a = ((crc << 8) | (crc >>> 8)) & 0xffff;
            // The & 0xff turns a negative byte into 0 to 255, so sign bits do not spread into the
            // xor.
            a = a ^ (data[i++] & 0xff);
            // These three shift-and-xor steps mix the low byte back through the value; each result
            // is masked to 16 bits because Java ints are wider.
            a = a ^ ((a & 0xff) >> 4);
            a = a ^ ((a << 12) & 0xffff);
            a = a ^ (((a & 0xff) << 5) & 0xffff);
            crc = a;
        }

        // The mask restates the 16-bit range; a is already masked at each step.
        return crc & 0xffff;
    }


}
