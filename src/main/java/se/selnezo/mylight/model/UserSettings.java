/*
 * Holds the user's scene choices, profile data and three mode flags. Scene, profile, PIN and
 * device methods send Protocol commands through the master instance; the scene setters also keep
 * the chosen index. The geek, commissioner and security flags are loaded from and saved to
 * SharedPreferences, but only after initSharedPreferences has been given a non-null instance;
 * before that the setters change memory alone.
 */
package se.selnezo.mylight.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import se.selnezo.mylight.model.communication.Protocol;

public class UserSettings {
    private static final String TAG = UserSettings.class.getCanonicalName();

    public String name;
    public boolean hasPin;
    public boolean profileActive;
    public int activeScene;
    public int defaultScene;
    /**
     * Not filled or read by any method of this class.
     */
    public ArrayList<MyLightDevice> devices;

    public boolean _geekMode;
    private boolean _commissioner;
    public boolean _securityMode;

    private SharedPreferences sharedPrefs = null;

    private final String settingGeekModeName = "MyLightGeekMode";
    private final String settingCommissionerName = "MyLightCommissioner";
    private final String settingSecurityName = "MyLightSecurity";
    /**
     * Prefix for per-project keys, e.g. project "Home" gives the key "MyLightProject_Home"; only
     * resetMasterData uses it here.
     */
    private final String ProjectNamePrefix = "MyLightProject_";


    public UserSettings() {
        this.profileActive = false;
    }

    /**
     * Missing keys read as false. A null argument leaves the flags as they are, sends no
     * broadcast, and stops the setters from persisting.
     */
    public void initSharedPreferences(SharedPreferences preferences) {
        sharedPrefs = preferences;

        if (sharedPrefs != null) {
            _geekMode = sharedPrefs.getBoolean(settingGeekModeName, false);
            _commissioner = sharedPrefs.getBoolean(settingCommissionerName, false);
            _securityMode = sharedPrefs.getBoolean(settingSecurityName, false);

            // Inform about our initial data
            Intent intent = new Intent("CommissioningToggledNotification");
            LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
        }
    }

    public void setDefaultScene(int sceneIndex) {
        this.defaultScene = sceneIndex;
        Log.i("CAB", TAG + ">> setDefaultScene: Default scene set to " + this.defaultScene);
        Application.masterInstance().sendCommand(Protocol.setDefaultScene(sceneIndex));
    }

    public void setActiveScene(int activeSceneIndex) {
        this.activeScene = activeSceneIndex;
        Log.i("CAB", TAG + ">> setActiveScene: Active scene set to " + this.activeScene);
        Application.masterInstance().sendCommand(Protocol.setActiveScene(activeSceneIndex));
        // Run after the scene command is sent, so the unit intensity update follows the scene
        // change.
        Application.masterInstance().updateUnitIntensity();
    }

    /**
     * Only sends the request; nothing is returned here.
     */
    public void getProfileName() {
        Application.masterInstance().sendCommand(Protocol.getProfileName());
    }

    public void getDeviceList() {
        Application.masterInstance().sendCommand(Protocol.getDeviceList());
    }

    public void addDeviceToProfile(int profileIndex, int pin, String deviceName) {
        Log.i("CAB", TAG + ">> addDeviceToProfile: Device: " + deviceName  + " added to profile");
        Application.masterInstance().sendCommand(Protocol.addDeviceToProfile(profileIndex, pin, deviceName));
    }

    public void deleteProfile() {
        Application.masterInstance().sendCommand(Protocol.deleteProfile());
    }

    public void deleteDevice(ArrayList<Byte> deviceAddress) {
        Application.masterInstance().sendCommand(Protocol.deleteDevice(deviceAddress));
    }

    public void setProfileName(String newName) {
        Log.i("CAB", TAG + ">> setProfileName: Profiles name set to: "+ newName);
        Application.masterInstance().sendCommand(Protocol.setProfileName(newName));
    }

    public void setPinCode(int pinCode) {
        Log.i("CAB", TAG + ">> setPinCode: Pin code set");
        Application.masterInstance().sendCommand(Protocol.setPinCode(pinCode));
    }

    public void setDeviceName(String deviceName, ArrayList<Byte> deviceAddress) {
        Application.masterInstance().sendCommand(Protocol.setDeviceName(deviceName, deviceAddress));
    }

    public void setCustomSceneName(int sceneIndex, String sceneName) {
        Application.masterInstance().sendCommand(Protocol.setCustomSceneName(sceneIndex, sceneName));
    }

    ///////////////////////////////////////////////////////////////////////////
    // GeekMode
    ///////////////////////////////////////////////////////////////////////////
    public void setGeekMode(boolean status) {
        _geekMode = status;

        if (sharedPrefs != null) {
            // apply() writes in the background, so the in-memory field is the value read back by
            // getGeekMode.
            sharedPrefs.edit().putBoolean(settingGeekModeName, _geekMode).apply();
        }
    }

    public boolean getGeekMode() {
        return _geekMode;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Commissioner
    ///////////////////////////////////////////////////////////////////////////
    public void setCommissioner(boolean status) {
        _commissioner = status;

        if (sharedPrefs != null) {
            sharedPrefs.edit().putBoolean(settingCommissionerName, _commissioner).apply();
        }
    }

    public boolean getCommissioner() {
        return _commissioner;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Security
    ///////////////////////////////////////////////////////////////////////////
    public void setSecurityMode(boolean status) {
        _securityMode = status;

        if (sharedPrefs != null) {
            sharedPrefs.edit().putBoolean(settingSecurityName, _securityMode).apply();
        }
    }

    public boolean getSecurityMode() {
        return _securityMode;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Reset master
    ///////////////////////////////////////////////////////////////////////////
    public void resetMasterData(String projectName) {
        // Unlike the flag setters, this has no null check, so initSharedPreferences must have
        // received a non-null instance first.
        sharedPrefs.edit().remove(ProjectNamePrefix + projectName).apply();
    }
}
