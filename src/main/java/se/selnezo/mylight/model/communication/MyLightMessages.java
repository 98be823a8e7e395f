package se.selnezo.mylight.model.communication;

import java.util.ArrayList;

import se.selnezo.mylight.model.MyLightDevice;
import se.selnezo.mylight.model.MyLightProfile;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.MyLightUnit;

/**
 * Interface MyLightMessages (C)
 * <p>
 * This is the interface that is used to pass messages
 * across platform boundaries.
 * Platform specific code is responsible to convert
 * the data types in this interface to/from data types
 * suitable for their platform.
 */
public interface MyLightMessages {

    //! Project name
    void projectName(String name);

    //! Device name
    void deviceName(ArrayList<Byte> deviceId, String name);

    //! Ble Time Out
    void bleTimeout(int timeOut);

    //! Status
    void status(int autoConnect, int pingTimeout);

    //! Serial number
    void serialNumber(int address, String serialNumber);

    //! Security time out
    void securityTimeout(int timeout);

    //! Default scene
    void defaultScene(int sceneIdentifier);

    //! Power per lamp
    void lampPower(int address, double power);

    //! Energy level
    void energyLevel(int energyLevel);

    //! Harvest slave offset
    void harvestSlaveOffset(int address, int offset);

    //! Dimming offset
    void dimmingOffset(int address, int offset);

    //! Version number
    void firmwareVersion(int address, int major, int minor);

    //! BLE FW Version
    void firmwareVersionBle(int address, int major, int minor);

    //! Active scene
    void activeScene(int sceneIdentifier);

    //! MAC address
    void bleMacAddress(String macAddress);

    //! Connection type
    void connectionType( int connectionType);

    //! Commissioning mode
    void commissioningMode(boolean on);

    //! Scene data
    void sceneData(int address, MyLightScene scene);

    //! Scene data
    void sceneData(int address, ArrayList<MyLightScene> scenes);

    //! Get default scene
    void defaultSceneData(int address, int intensity, int temperature, int sceneType);

    //! Current intensity
    void currentIntensity(int address, int intensity);

    //! Current temperature
    void currentTemperature(int address, int temperature);

    //! Current time
    void currentTime(int time);

    //! Lights on/off
    void lightsOnOff(int address, boolean on);

    //! Protocol version
    void protocolVersion(int version);

    //! PIR timeout
    void pirTimeout(int timeout);

    //! Security start time
    void securityStartTime(int time);

    //! Security end time
    void securityEndTime(int time);

    //! Enforced PIR timeout
    void enforcedPirTimeout(int timeout);

    //! Firmware block init
    void firmwareBlockInit(int id, int blockSize);

    //! Firmware block download
    void firmwareBlockDownload(int blockIndex);

    //! Firmware block end
    void firmwareBlockEnd();

    //! Profile list
    void profileList(ArrayList<MyLightProfile> profileList);

    //! Device list
    void deviceList(ArrayList<MyLightDevice> deviceList);

    //! Unit names per profile
    void unitName(int address, String unitName);

    //! Name of profile
    void profileName(String name);

    //! Profile active
    void profileActive(boolean active);

    //! RGB short update
    void rgbEnabled(int address, boolean on);

    //! Colour temperature short update
    void colorTemperatureEnabled(int address, boolean on);

    /**
     * Implementations get rangeMin and rangeMax as two separate values; no order between them is
     * enforced here.
     */
    void temperatureRange(int address, int rangeMin, int rangeMax);

    //! Login mode
    void loginMode(int mode);

    //! Connected slave list
    void connectedSlaveList(ArrayList<MyLightUnit> slaveList);

    //! Stored slave list
    void storedSlaveList(ArrayList<MyLightUnit> slaveList);

    //! Stored slave list with PIR
    void storedSlaveListWithPir(ArrayList<MyLightUnit> slaveList);

    /**
     * Carries the name of the custom scene at the given index.
     */
    void customSceneName(int sceneIndex, String name);
}
