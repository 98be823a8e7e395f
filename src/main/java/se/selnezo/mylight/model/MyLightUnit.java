/*
 * Mirrors one lamp unit on the PAN, with its identity, settings, firmware version and scenes. Most
 * setters send a Protocol command through the master instance and record the value locally;
 * several of them write the value to the master unit's fields instead of this one. The constructor
 * creates the fixed set of scenes, and the firmware helpers format and compare the major/minor
 * version.
 */
package se.selnezo.mylight.model;

import java.util.ArrayList;

import se.selnezo.mylight.model.communication.MyLightAddress;
import se.selnezo.mylight.model.communication.Protocol;
import se.selnezo.mylight.model.communication.SceneType;
import se.selnezo.mylight.ui.Utils;

public class MyLightUnit {

    public String name;
    public String bleMac;
    public String projectName;
    public String serialNumber;
    public MyLightScene defaultScene;
    public int securityStartTime;
    public int securityEndTime;
    public int signalStrength;

    /**
     * The range that MyLightScene.setTemperature clamps scene temperatures into.
     */
    public int minTemperatureRange;
    public int maxTemperatureRange;

    public int intensity;
    public int temperature;
    public boolean isConnected;
    public boolean isCommissioned;
    public boolean lightsOn;

    public boolean rgbEnabled;
    public boolean hasPir;
    /**
     * -1 until a value is stored; setLampPower stores the value sent before it is multiplied by
     * ten.
     */
    public int lampPower = -1;

    public boolean colorTemperatureEnabled;
    public int dimmingOffset;
    public int pirTimeout;
    public int enforcedPirTimeout;
    public int securityTimeout;
    public int bleTimeout;
    public int connectionType;
    public int harvestSlaveOffset;
    public int firmwareMajor;
    public int firmwareMinor;
    public int firmwareBleMajor;
    public int firmwareBleMinor;

    public ArrayList<MyLightScene> scenes;

    private int energyLevel;

    public MyLightAddress address;

    /**
     * Creates Protocol.SCENE_COUNT scenes with indices 0..SCENE_COUNT-1. The names stay empty when
     * no Context is available yet.
     */
    public MyLightUnit(MyLightAddress address)
    {
        this.address = address;

        this.scenes = new ArrayList<>();
        for(int i = 0; i < Protocol.SCENE_COUNT; i++) {
            String sceneName = "";
            if(Application.getContext() != null) {
                sceneName = Utils.getDefaultSceneName(Application.getContext(), i);
            }

            MyLightScene scene = new MyLightScene(sceneName);
            scene.sceneIndex = i;
            this.scenes.add(scene);
        }
    }

    /**
     * The command is sent first, then the requested value is stored; no reply from the device is
     * needed to update the field.
     */
    public void setIntensity(int intensity, boolean isBeaming) {
        Application.masterInstance().sendCommand(Protocol.setIntensity(intensity, address, isBeaming));
        this.intensity = intensity;
    }

    public void setTemperature(int temperature, boolean isBeaming) {
        Application.masterInstance().sendCommand(Protocol.setTemperature(temperature, address, isBeaming));
        this.temperature = temperature;
    }

    /**
     * The command goes to the whole PAN, but only this unit's temperature field is updated.
     */
    public void setTemperatureOnWholePan(int temperature, boolean isBeaming)
    {
        Application.masterInstance().sendCommand(Protocol.setTemperature(temperature, MyLightAddress.wholePAN(), isBeaming));
        this.temperature = temperature;
    }

    /**
     * x and y are sent only; no field is updated.
     */
    public void setXY(float x, float y, boolean isBeaming) {
        Application.masterInstance().sendCommand(Protocol.setXY(address, x, y, isBeaming));
    }

    public void setLightsOn() {
        // A command is sent only when the local flag says the lights are off; the flag is set
        // either way. The command always targets the whole PAN.
        if(!this.lightsOn) {
            Application.masterInstance().setLightsWholePANOn();
        }
        this.lightsOn = true;
    }

    public void setLightsOff() {
        if(this.lightsOn) {
            Application.masterInstance().setLightsWholePANOff();
        }
        this.lightsOn = false;
    }

    /**
     * The PIN comes from the master instance, not from this unit.
     */
    public void setCommissionerMode(boolean isCommissioning) {
        Application.masterInstance().sendCommand(Protocol.commissioningMode(Application.masterInstance().pinCode, isCommissioning));
    }

    /**
     * True only when the minimum is below 2800, e.g. 2700 is true and 2800 is false.
     */
    public boolean hasFullTemperatureRange() {
        return minTemperatureRange < 2800;
    }

    public void setName(String name) {
        this.name = name;
        Application.masterInstance().sendCommand(Protocol.setUnitName(this.address, this.name));
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
        Application.masterInstance().sendCommand(Protocol.setProjectName(this.projectName));
    }

    /**
     * Stores the value on the master unit whatever unit this is called on, and sends ten times it,
     * e.g. 5 is stored and 50 is sent.
     */
    public void setLampPower(int lampPower) {
        Application.masterInstance().masterUnit().lampPower = lampPower;
        Application.masterInstance().sendCommand(Protocol.setLampPower(address, lampPower * 10));
    }

    public void setCommissionerPinCode(int pinCode) {
        Application.masterInstance().pinCode = pinCode;
        Application.masterInstance().sendCommand(Protocol.setCommissioningPin(pinCode));
    }

    /**
     * Like setLampPower, this and the setters below store their value on the master unit before
     * sending.
     */
    public void setConnectionType(int connectionType) {
        Application.masterInstance().masterUnit().connectionType = connectionType;
        Application.masterInstance().sendCommand(Protocol.setConnectionType(connectionType));
    }

    public void setBluetoothDelay(int delay) {
        Application.masterInstance().masterUnit().bleTimeout = delay;
        Application.masterInstance().sendCommand(Protocol.setBleTimeout(delay));
    }

    public void setSecurityStarttime(int time)
    {
        Application.masterInstance().masterUnit().securityStartTime = time;
        Application.masterInstance().sendCommand(Protocol.setSecurityStartTime(time));
    }

    public void setSecurityEndtime(int time) {
        Application.masterInstance().masterUnit().securityEndTime = time;
        Application.masterInstance().sendCommand(Protocol.setSecurityEndTime(time));
    }

    public void setSecurityTimeout(int timeout) {
        Application.masterInstance().masterUnit().securityTimeout = timeout;
        Application.masterInstance().sendCommand(Protocol.setSecurityTimeout(timeout));
    }

    public void setPirTimeout(int timeout) {
        Application.masterInstance().masterUnit().pirTimeout = timeout;
        Application.masterInstance().sendCommand(Protocol.setPirTimeout(timeout));
    }

    public void setEnforcedPirTimeout(int timeout) {
        Application.masterInstance().masterUnit().enforcedPirTimeout = timeout;
        Application.masterInstance().sendCommand(Protocol.setEnforcedPirTimeout(timeout));
    }

    /**
     * Without a default scene on the master unit, the type stays the temperature type. Otherwise
     * that scene is updated and the type comes from the scene name.
     */
    public void setDefaultSceneData(int intensity, int temperature, String sceneName) {
        int type = SceneType.eSceneTypeTemperature;
        if(Application.masterInstance().masterUnit().defaultScene != null) {
            Application.masterInstance().masterUnit().defaultScene.intensity = intensity;
            Application.masterInstance().masterUnit().defaultScene.temperature = temperature;
            Application.masterInstance().masterUnit().defaultScene.name = sceneName;
            type = Utils.sceneToSceneType(sceneName);
        }

        Application.masterInstance().sendCommand(Protocol.setDefaultSceneData(MyLightAddress.wholePAN(), intensity, temperature, type));
    }

    public void addSlaveToPan() {
        this.isCommissioned = true;
        Application.masterInstance().sendCommand(Protocol.addSlave(this.address));
    }

    public void removeSlaveFromPan() {
        this.isCommissioned = false;
        Application.masterInstance().sendCommand(Protocol.removeSlave(this.address));
    }

    public void factoryResetSlave() {
        Application.masterInstance().sendCommand(Protocol.factoryReset(this.address));
    }

    public void setHarvestSlaveOffset(int harvestSlaveOffset) {
        this.harvestSlaveOffset = harvestSlaveOffset;
        Application.masterInstance().sendCommand(Protocol.setHarvestSlaveOffset(this.address, harvestSlaveOffset));
    }

    public void deleteProfileWithName(String profileName, boolean updateNow) {
        // An empty name skips the delete, but updateNow still requests the profile list.
        if(profileName.length() > 0) {
            Application.masterInstance().sendCommand(Protocol.deleteProfileWithName(profileName));
        }

        // update profile list after the deletion
        if(updateNow) {
            Application.masterInstance().sendCommand(Protocol.getProfileList());
        }
    }

    public void deleteAllProfiles(boolean updateNow) {
        Application.masterInstance().sendCommand(Protocol.deleteAllProfiles());

        // update profile list when all profiles deleted
        if(updateNow) {
            Application.masterInstance().sendCommand(Protocol.getProfileList());
        }
    }

    /**
     * Version 0.0 is shown as " N/A" with a leading space; the BLE version below has no such case.
     */
    public String firmwareString() {
        if (firmwareMajor == 0 && firmwareMinor == 0) {
            return " N/A";
        }
        return firmwareMajor+"."+firmwareMinor;
    }

    public String firmwareBleString() {
        return firmwareBleMajor+"."+firmwareBleMinor;
    }

    /**
     * Compares major first and minor only on a tie, e.g. 2.5 vs 2.3 is true, 2.1 vs 3.0 is false,
     * 3.0 vs 2.9 is true.
     */
    public boolean firmwareAtLeast(int requiredMajor, int requiredMinor)
    {
        if(this.firmwareMajor < requiredMajor) {
            return false;
        } else if(this.firmwareMajor > requiredMajor) {
            return true;
        } else {
            return this.firmwareMinor >= requiredMinor;
        }
    }

    public void setEnergyLevel(int energyLevel) {
        this.energyLevel = energyLevel;
    }

    public int getEnergyLevel() {
        return energyLevel;
    }
}
