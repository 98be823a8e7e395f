/*
 * Models a lighting master reached over a connection: it queues protocol requests and keeps a
 * local list of units, with the master at address 0 and followers after it, filled in from the
 * replies. connectionSequence rebuilds the list and sends a login. The write ack for that login,
 * or the current-time ack in commissioner mode, calls loginDone, which queues a batch of reads.
 * The overridden handlers then look up units by address and store what each reply carries. The
 * unit list, the profile list and the sync flags are shared by all handlers, and the normal mode
 * and the other modes take different branches in several of them.
 */
package se.selnezo.mylight.model.masters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightBundleInfo;
import se.selnezo.mylight.model.MyLightDevice;
import se.selnezo.mylight.model.MyLightProfile;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.MyLightSoftwareUpdater;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.model.SignalStrengthComparator;
import se.selnezo.mylight.model.communication.AbortCode;
import se.selnezo.mylight.model.communication.LoginMode;
import se.selnezo.mylight.model.communication.MyLightAddress;
import se.selnezo.mylight.model.communication.MyLightGenericMessages;
import se.selnezo.mylight.model.communication.Protocol;
import se.selnezo.mylight.model.communication.SdoMessageType;
import se.selnezo.mylight.ui.FeatureSupportUtils;
import se.selnezo.mylight.ui.Utils;

/**
 * This object represent a mylight master
 */
public class MyLightNormalMaster extends MyLightMaster {
    /**
     * Appended to every log line, which is written under the "CAB" log tag.
     */
    private static final String TAG = MyLightNormalMaster.class.getCanonicalName();

    // Slave list
    public ArrayList<MyLightUnit> units;
    // PIN Code
    public int pinCode;
    // Profile list
    public ArrayList<MyLightProfile> profiles;

    // Software updater
    public MyLightSoftwareUpdater softwareUpdater;
    /**
     * Intent action sent by changeSceneNameLocally, so receivers in this process can refresh any
     * UI that shows scene names.
     */
    public static final String BROADCAST_SCENE_NAME_CHANGED = "se.selnezo.mylight.scene_name_changed";

    /**
     * Extra keys carried by the scene-name broadcast: the int scene index and the new name.
     */
    public static final String BROADCAST_SCENE_INDEX = "sceneIndex";
    public static final String BROADCAST_SCENE_NAME = "sceneName";

    // The number of slaves responding after a slave list scan.
    protected int unitResponses;

    // Boolean used to only show firmware dialog once per connection sesion
    private boolean hasShownFwDialogThisSession;
    // Boolean used to check if a slave list scan should be performed directly after commissioning to ensure that the new slave data is correct
    protected boolean syncSlavesFlag = false;
    // Boolean used to skip the follower data requests once when the stored slave list is received
    private boolean skipFollowerDataOnce = false;

    /**
     * Becomes true when the count of firmware responses reaches the unit count, or when
     * forceSetAllSlavesSynced is called while connected; loginDone clears it.
     */
    private boolean isSlavesSynced = false;

    /**
     * Constructor
     */
    public MyLightNormalMaster() {
        super();
        // The updater receives the firmware block callbacks and every abort code forwarded from
        // this class.
        softwareUpdater = new MyLightSoftwareUpdater();
    }

    /**
     * Adds an observer as a generic observer in myLightReceiver
     * @param observer Handler that will handle the commands
     */
    public void addGenericObserver(MyLightGenericMessages observer) {
        Log.i("CAB", TAG + ">> addGenericObserver: Adding Generic Observer: " + observer);
        // Observers are stored in the inherited receiver; this class only forwards the
        // registration.
        receiver.addGenericObserver(observer);
    }

    /**
     * remove ou observer from myLightReceiver
     * @param observer Handler that will handle the commands
     */
    public void removeGenericObserver(MyLightGenericMessages observer) {
        Log.i("CAB", TAG + ">> removeGenericObserver: Removing Generic Observer: " + observer);
        receiver.removeGenericObserver(observer);
    }

    /**
     * Add a sync packet to the queue
     */
    public void sendSyncpoint() {
        // A null packet handler means no connection has been set up, so the sync packet is dropped
        // and only a log line records it.
        if (packetHandler == null) {
            Log.i("CAB", TAG + ">> sendSyncpoint: Not setConnectedAndNotify.");
            return;
        }
        packetHandler.addSyncPacketToQueue();
    }

    /**
     * perform a soft disconnection
     */
    public void softDisconnect() {
        // The logout reply ends the session either way: writeAck disconnects on success and
        // abortCommand disconnects on an abort.
        if (!isConnected()) {
            Log.i("CAB", TAG + ">> softDisconnect: Not Connected.");
            return;
        }
        sendCommand(Protocol.logout());
    }

    /**
     * Has no effect unless the state is CONNECTED, so a call made while connecting leaves the flag
     * unchanged.
     */
    public void forceSetAllSlavesSynced() {
        if (connectionState == ConnectionState.CONNECTED)
            isSlavesSynced = true;
    }

    /**
     * Send command for retrieving the commissioned slaves from the master unit
     */
    public void syncCommissionerData() {
        // Passes false so that the follower detail requests are sent when the stored slave list
        // arrives.
        syncCommissionerData(false);
    }

    /**
     * Send the commands to get local data (commission status, connected status) and sending a syncpoint
     * @param skipFollowerDataOnce Bool to skip the follower data requests once when receiving the stored slave list
     */
    public void syncCommissionerData(boolean skipFollowerDataOnce) {
        // Drops every unit except the master before any reply comes in, so the slave list replies
        // rebuild the followers from scratch.
        resetUnitList();
        sendCommand(Protocol.getProfileActive());
        // Set before the slave list request is queued, because the storedSlaveList reply that this
        // request leads to (outside normal mode) reads and clears the flag.
        this.skipFollowerDataOnce = skipFollowerDataOnce;
        sendCommand(Protocol.getConnectedSlaveList());
        sendCommand(Protocol.getDefaultScene());
        sendCommand(Protocol.getActiveScene());
        sendCommand(Protocol.getSceneData(MyLightAddress.master()));
        sendCommand(Protocol.getProfileList());
        sendCommand(Protocol.isColorTemperatureEnabled(MyLightAddress.master()));
        sendCommand(Protocol.getDefaultSceneData(MyLightAddress.master()));
        sendCommand(Protocol.getLampPower(MyLightAddress.master()));

        sendCommand(Protocol.getConnectionType());
        sendCommand(Protocol.getBleTimeout());
        sendCommand(Protocol.getSecurityStartTime());
        sendCommand(Protocol.getSecurityEndTime());
        sendCommand(Protocol.getSecurityTimeout());
        sendCommand(Protocol.getEnforcedPirTimeout());
        sendCommand(Protocol.getPirTimeout());
        sendCommand(Protocol.getUnitName(MyLightAddress.master()));
        sendCommand(Protocol.getBleMacAddress());
        sendCommand(Protocol.getSerialNumber(MyLightAddress.master()));

        sendCommand(Protocol.getProjectName());

        // Queued after all of the reads above, so the sync packet follows them in the queue.
        sendSyncpoint();
    }

    /**
     * Scan for slaves
     * @param skipFollowerDataOnce If true, then no management commands will be sent when slaves has been added to the master unit system
     */
    public void scanForSlaves(boolean skipFollowerDataOnce) {
        // Outside normal mode, connectedSlaveList asks for the stored list, and storedSlaveList
        // clears this flag and sends exactly one syncpoint once the new slaves are in the list.
        syncSlavesFlag = true; // performs a syncpoint after slaves have been added to the list
        this.skipFollowerDataOnce = skipFollowerDataOnce;
        sendCommand(Protocol.getConnectedSlaveList());
    }

    /**
     * Send a blink command
     */
    public void blinkPAN() {
        // Sent to the whole-PAN address so that every unit in the network blinks at once.
        sendFastCommand(Protocol.blink(MyLightAddress.wholePAN()));
    }

    /**
     * Send a blink command
     * @param address MyLightAddress with the address of the slave to blink
     */
    public void blinkUnit(MyLightAddress address) {
        sendFastCommand(Protocol.blink(address));
    }

    /**
     * Send a hideUnit command
     * @param address MyLightAddress with the address of the slave to hide
     */
    public void hideUnit(MyLightAddress address) {
        sendFastCommand(Protocol.hideUnit(address));
    }

    /**
     * Send a factory reset command
     */
    public void factoryResetPan() {
        // Addressed to the whole PAN, so the reset request goes to every unit and not just the
        // master.
        sendCommand(Protocol.factoryReset(MyLightAddress.wholePAN()));
    }

    /**
     * Gets the master name
     * @return Master Name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the master name
     * @param name The name of the master
     */
    public void setName(String name) {
        // The name is kept both on this object and on the master unit; resetUnitList also copies
        // this field into the master unit, so the two stay equal across resets.
        this.name = name;
        if (this.masterUnit() != null) {
            this.masterUnit().setName(name);
        } else {
            Log.i("CAB", TAG + ">> setName: No master unit was found (null)");
        }
    }

    /**
     * Sets the projectName, should be created on a existing master
     * @param projectName Name of the project that the TC belongs to
     */
    public void setProjectname(String projectName) {
        // Stored only on the master unit; the master object keeps no copy, so the value is lost
        // when no master unit exists.
        if (this.masterUnit() != null) {
            this.masterUnit().setProjectName(projectName);
        } else {
            Log.i("CAB", TAG + ">> setProjectName: No master unit was found (null)");
        }
    }

    /**
     * Gets the master unit
     * @return MyLightUnit with the address 0x0000, the master unit
     */
    public MyLightUnit masterUnit() {
        // The master is looked up on each call, and because unitFromAddress rebuilds a null list,
        // this call can itself create the master unit.
        return unitFromAddress(MyLightAddress.master().address);
    }

    /**
     * Resets all local scene names back to default
     */
    public void resetLocalSceneNames() {
        // Each scene goes through changeSceneNameLocally, so a reset sends one broadcast per
        // scene, SCENE_COUNT in all.
        Activity context = Application.getContext();
        for (int i = 0; i < Protocol.SCENE_COUNT; i++) {
            changeSceneNameLocally(context, i, Utils.getDefaultSceneName(context, i));
        }
    }

    /**
     * Performs the name change locally, updates the scene name and broadcasts a message.
     * @param context  The Context needed for updating the GUI
     * @param sceneIndex Index of the scene to update
     * @param sceneName New name of the scene
     */
    public void changeSceneNameLocally(Context context, int sceneIndex, String sceneName) {
        // A null or empty name is ignored completely: no local change and no broadcast.
        if (TextUtils.isEmpty(sceneName))
            return;

        //update locally as well
        List<MyLightScene> masterScenes = masterUnit().scenes;
        // An index of -1 or one past the end skips the local update but still broadcasts; for
        // example, index 7 with seven scenes fails size > 7 yet the intent is sent.
        if (masterScenes != null && sceneIndex != -1 && masterScenes.size() > sceneIndex)
            masterUnit().scenes.get(sceneIndex).name = sceneName;
        // Sending intent that scene name has been changed
        Intent intent = new Intent(BROADCAST_SCENE_NAME_CHANGED);
        intent.putExtra(BROADCAST_SCENE_INDEX, sceneIndex);
        intent.putExtra(BROADCAST_SCENE_NAME, sceneName);
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Updates the unit intensities for all units based on the active scene
     */
    public void updateUnitIntensity() {
        // Reads the active scene index from the user instance, which activeScene() keeps up to
        // date.
        int scene = Application.userInstance().activeScene;
        for (MyLightUnit unit : units) {
            // Index 0 and indexes beyond a unit's scene list are skipped, so with activeScene 2
            // and seven scenes each unit takes scene 2's intensity, while activeScene 0 leaves
            // every intensity as it was.
            if (scene < unit.scenes.size() && scene > 0) {
                unit.intensity = unit.scenes.get(scene).intensity;
            }
        }
    }

    /**
     * Copies a scene to a different
     * @param from Number of the scene we're copying from
     * @param to Destination of the scene
     */
    public void copyScene(int from, int to) {
        // Both indexes must be valid for every unit's scene list; an index past the end throws
        // from get before any later unit is copied.
        for (MyLightUnit unit : units) {
            MyLightScene source = unit.scenes.get(from);
            MyLightScene destination = unit.scenes.get(to);
            destination.intensity = source.intensity;
            destination.temperature = source.temperature;
            // After copying intensity and temperature, setSceneData is given the unit address and
            // the destination index so the destination's own data is set from the copied values.
            destination.setSceneData(unit.address, to, destination.intensity, destination.temperature);
        }
    }

    /**
     * Checks whether or not a profile has a PIN code
     *
     * @param name Name of the profile
     * @return True if profile has a PIN code
     */
    public boolean hasProfilePin(String name) {
        // The list is null until loginDone creates it, so a check made before login reports no
        // PIN.
        if (profiles == null) {
            Log.i("CAB", TAG + ">> hasProfilePin: No profiles found");
            return false;
        }

        for (MyLightProfile p : profiles) {
            // The first profile whose name matches decides the result; a null or unknown name
            // gives false.
            if (p.name.equals(name)) {
                return p.hasPIN;
            }
        }
        return false;
    }

    /**
     * Returns true at most once per session: the first true sets the flag, and loginDone clears
     * it, so the caller must show the dialog when it gets true.
     */
    public boolean shouldShowNewFirmwareDialog() {
        if (hasShownFwDialogThisSession || !hasNewFirmware())
            return false;
        hasShownFwDialogThisSession = true;
        return true;
    }

    /**
     * Checks if new firmware is available
     * @return True if there is new firmware available (bundle version > Master version)
     */
    public boolean hasNewFirmware() {
        // A null bundle means there is no packaged firmware to compare against.
        MyLightBundleInfo bi = MyLightSoftwareUpdater.getMasterBundleInfo();
        // No new firmware to upgrade to
        if (bi == null) {
            return false;
        }

        // Current firmware is unknown
        if (!isConnected()) {
            return false;
        }

        // A master whose major version is at most 1 and whose minor is 41 to 53 is never offered
        // an update; for example 1.45 returns false here whatever the bundle holds.
        if (masterUnit().firmwareMajor <= 1 && masterUnit().firmwareMinor <= 53 &&
                masterUnit().firmwareMinor > 40) {
            return false;
        }

        // A 1.x master below minor 40 is not offered a 1.55 or later bundle; for example 1.30
        // against bundle 1.60 returns false.
        if (masterUnit().firmwareMajor == 1 && masterUnit().firmwareMinor < 40 &&
                bi.major == 1 && bi.minor > 54) {
            return false;
        }

        // Check if the bundle includes newer firmware
        // We do not have a check for the firmware level of the BLE or support for it. Therefore we skip it for now.
        return bi.major > masterUnit().firmwareMajor || (bi.major == masterUnit().firmwareMajor && bi.minor > masterUnit().firmwareMinor);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Command receiver
    //------------------------------------------------------------------------------------------------------------------


    /**
     * Resets the unit list.
     * Only the master will be in it.
     */
    private void resetUnitList() {
        // Looks for the existing master unit so that its stored fields, such as firmware versions,
        // survive the reset.
        MyLightUnit master = null;
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                master = units.get(i);
                if (MyLightAddress.master().equals(master.address)) {
                    break;
                }
                // Cleared after every non-matching entry, so a null after the loop means no master
                // was found.
                master = null;
            }
        }

        // A new list replaces the old one, so every follower is dropped and only the master is
        // kept.
        units = new ArrayList<MyLightUnit>();
        if (master == null) {
            master = new MyLightUnit(MyLightAddress.master());
        }
        units.add(master);
        // The master is marked connected so that the normal-mode connectedSlaveList never removes
        // it, and its default scene is reset to intensity 0 and temperature 0.
        master.name = name;
        master.isConnected = true;
        master.defaultScene = new MyLightScene("default");
        master.defaultScene.intensity = 0; // MyLightAction.OFF;
        master.defaultScene.temperature = 0; // MyLightAction.NEW_TEMPERATURE;

        Log.i("CAB", TAG + ">> resetUnitList: Unit list was reset.");
    }


    @Override
    protected void connectionSequence() {
        // The inherited sequence runs first, then the list is rebuilt. Commissioner mode sends no
        // login here; its loginDone is started by the current-time ack in writeAck.
        super.connectionSequence();
        // Init some vars.
        resetUnitList();
        if (connectionMode != ConnectionMode.COMMISSIONER) {
            if (connectionMode == ConnectionMode.AUTOLOGIN) {
                // Auto-login is one-shot: after sending the auto-connect login the mode switches
                // to NORMAL, so the ack and any abort for it take the normal branches.
                sendCommand(Protocol.login(LoginMode.eLoginAutoConnect));
                connectionMode = ConnectionMode.NORMAL;
            } else {
                sendCommand(Protocol.login(LoginMode.eLoginModeProfile));
            }
        }
    }

    /**
     * Runs once per login; it resets the response count and the sync flag and gives profileList an
     * empty list to clear and refill.
     */
    protected void loginDone() {
        unitResponses = 0;
        isSlavesSynced = false;
        profiles = new ArrayList<MyLightProfile>();
        // In normal mode the master's settings, scenes and profiles are read first.
        if (connectionMode == ConnectionMode.NORMAL) {
            sendCommand(Protocol.getProfileActive());
            sendCommand(Protocol.getStatus());
            sendCommand(Protocol.getFirmwareVersion(MyLightAddress.master()));
            sendCommand(Protocol.getDefaultScene());
            sendCommand(Protocol.getActiveScene());
            sendCommand(Protocol.getProfileList());
            sendCommand(Protocol.isColorTemperatureEnabled(MyLightAddress.master()));
            sendCommand(Protocol.isRgbEnabled(MyLightAddress.master()));
            sendCommand(Protocol.getDimmingOffset(MyLightAddress.master()));
            sendCommand(Protocol.getOnOff(MyLightAddress.master()));
            getAllScenesFromMaster();
            // The stored list is requested ahead of the connected list, because the normal-mode
            // connectedSlaveList only marks units already in the list and drops any that are not
            // marked connected.
            sendCommand(Protocol.getStoredSlaveList());
            // Schedule a scan to check connected via BLE
            sendCommand(Protocol.getConnectedSlaveList());
            if (FeatureSupportUtils.followersSupportPIR())
                sendCommand(Protocol.getStoredSlavesWithPIR());
        } else {
            // Outside normal mode only the MAC and the two firmware versions are read; the
            // master's BLE firmware reply is what completes the connection in commissioner mode.
            sendCommand(Protocol.getBleMacAddress());
            sendCommand(Protocol.getFirmwareVersionForBle(MyLightAddress.master()));
            sendCommand(Protocol.getFirmwareVersion(MyLightAddress.master()));
        }
        // Each new login allows the firmware dialog to be shown again.
        hasShownFwDialogThisSession = false;
    }

    /**
     * Called once per BLE firmware reply from a known unit and once per firmware-version abort.
     */
    private void increaseAndCheckUnitResponses() {
        unitResponses++;
        // Compared to the list size at the moment of each response; with three units, the third
        // response sets the flag, and a later fourth does not reach the equality again.
        if (unitResponses == units.size()) {

            isSlavesSynced = true;
        }
    }

    public void setDimmingOffsetForPAN(int offset) {
        // Addressed to the whole PAN, so every unit gets the same dimming offset.
        sendCommand(Protocol.setDimmingOffset(offset, MyLightAddress.wholePAN(), false));
    }

    public void setLightsWholePANOn() {
        sendCommand(Protocol.setLightsOnOff(true, MyLightAddress.wholePAN(), true));
    }

    public void setLightsWholePANOff() {
        sendCommand(Protocol.setLightsOnOff(false, MyLightAddress.wholePAN(), true));
    }

    public void setHarvestIntensity(int intensity, boolean useSdo) {
        // useSdo is passed to the protocol builder unchanged.
        sendCommand(Protocol.setHarvestIntensity(intensity, MyLightAddress.wholePAN(), useSdo));
    }

    public void getAllScenes() {
        // One request per unit in the list at the time of the call; the replies arrive in the
        // list-valued sceneData.
        for (MyLightUnit unit : units) {
            sendCommand(Protocol.getAllScenes(unit.address));
        }
    }

    public void getAllScenesFromMaster() {
        // Scenes 4 and 5 also have their custom names fetched; the replies go through
        // customSceneName, which renames them locally and broadcasts the change.
        sendCommand(Protocol.getAllScenes(MyLightAddress.master()));
        sendCommand(Protocol.getCustomSceneName(4));
        sendCommand(Protocol.getCustomSceneName(5));
    }

    public void storeHarvestLuxLevel() {
        sendCommand(Protocol.storeHarvestLuxLevel());
    }

    public void getProfileList() {
        sendCommand(Protocol.getProfileList());
    }

    public void addProfile(String profile) {
        sendCommand(Protocol.addProfile(profile));
    }

    public void getDefaultScene() {
        sendCommand(Protocol.getDefaultScene());
    }

    public void getActiveScene() {
        sendCommand(Protocol.getActiveScene());
    }

    //------------------------------------------------------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Gets a unit using it's address
     * @param address Address of the unit
     * @return MyLightUnit if found, null otherwise
     */
    public MyLightUnit unitFromAddress(int address) {
        // A null list is rebuilt holding only the master, so lookups never iterate null, and a
        // lookup made before connecting creates the master unit.
        if (units == null) {
            resetUnitList();
        }

        // Linear search on the numeric address; the first match is returned, or null when no unit
        // has that address.
        MyLightUnit result = null;
        for (MyLightUnit unit : units) {
            if (unit.address.address == address) {
                result = unit;
                break;
            }
        }
        return result;
    }

    /**
     * Used to notify the system that commissioning has been done, and if it was successful or not.
     *
     * @param success
     */
    public void notifyCommissionerSynced(boolean success) {
        // writeAck sends success true for a commissioning ack, and abortCommand sends false when
        // commissioning is refused.
        Log.i("CAB", TAG + ">> notifyCommissionerSynced: Commissioner synced. Sending local broadcast message");
        Application instance = Application.getInstance();
        Intent intent = new Intent("CommissionerSyncedNotification");
        intent.putExtra("success", success);
        // Uses the application's activity as the context for the local broadcast manager.
        LocalBroadcastManager.getInstance(instance.activity).sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Abort Command
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void abortCommand(int command, int reason) {
        // Handles the commands this class cares about; any other command goes only to the updater
        // below.
        switch(command) {
            case SdoMessageType.eAddressLogout:
                Log.i("CAB", TAG + ">> abortCommand: Unit logged out, disconnecting.");
                // An aborted logout still ends the session, so the link is always torn down once a
                // logout is sent.
                hardDisconnect(DisconnectReason.NORMAL);
                break;
            case SdoMessageType.eAddressLogin:
                // Login aborts are only acted on in normal mode, which includes auto-login because
                // connectionSequence has already switched it to NORMAL.
                if (connectionMode != ConnectionMode.NORMAL) {
                    break;
                }
                switch (reason) {
                    case AbortCode.eReturnCodeBusy:
                        // When busy, the state is set to connected and then a BUSY disconnect
                        // follows; auto-connect is turned off for this peripheral and its pending
                        // connection timeout is removed.
                        setConnected();
                        hardDisconnect(DisconnectReason.BUSY);
                        Application.connectionHandler().setAutoConnect(false, peripheral);
                        Application.removeMasterConnectionTimeout(peripheral.getAddress());
                        break;
                    case AbortCode.eAbortCodeDeviceNotFound:
                        // If the device is not found while the app is in the background, the link
                        // is dropped with BUSY; in the foreground the session carries on as though
                        // login had succeeded.
                        if (Application.connectionHandler().appIsInBackground()) {
                            hardDisconnect(DisconnectReason.BUSY, true);
                        } else {
                            loginDone();
                        }
                        break;
                    case AbortCode.eAbortCodeNotAllowed:
                        // When not allowed, the state is set to connected and then a BUSY
                        // disconnect follows with false as the extra argument.
                        setConnected();
                        hardDisconnect(DisconnectReason.BUSY, false);
                        break;
                    default:
                        // Continue getting data for any other abort reason
                        loginDone();
                        break;
                }
                break;
            case SdoMessageType.eAddressCommissioning:
                Log.i("CAB", TAG + ">> abortCommand: Unit already commissioned");
                // A refused commissioning is reported to listeners as a failed sync.
                notifyCommissionerSynced(false);
                break;
            case SdoMessageType.eAddressFirmwareVersion:
                // A unit that cannot report its firmware still counts as a response, so it does
                // not stop isSlavesSynced from becoming true.
                increaseAndCheckUnitResponses();
                break;
        }

        // Every abort is also passed to the updater, including the ones handled above.
        softwareUpdater.abortCommand(command, reason);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Write Ack
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void writeAck(int command) {
        // The three checks are separate, so each ack is tested against all of them.
        if (command == SdoMessageType.eAddressLogout) {
            hardDisconnect(DisconnectReason.NORMAL, false);
        }
        // Commissioner mode sends no login, so its data loading starts on the current-time ack
        // instead.
        if (command == SdoMessageType.eAddressLogin || (command == SdoMessageType.eAddressCurrentTime && connectionMode == ConnectionMode.COMMISSIONER)) {
            loginDone();
        }
        if (command == SdoMessageType.eAddressCommissioning) {
            // A successful commissioning write is reported to listeners through
            // notifyCommissionerSynced.
            notifyCommissionerSynced(true);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Read Ack
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void readAck(int command) {
    }

    //------------------------------------------------------------------------------------------------------------------
    // Data Handlers
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void sceneData(int slaveAddress, ArrayList<MyLightScene> scenes) {
        // Copies the scenes by index, so the unit must already have at least as many scenes as the
        // reply carries.
        MyLightUnit unit = unitFromAddress(slaveAddress);
        if (unit != null) {
            for (int i = 0; i < scenes.size(); i++) {
                MyLightScene src = scenes.get(i);
                MyLightScene trg = unit.scenes.get(i);
                trg.copyLightSettings(src);
            }
        } else {
            Log.e("CAB", TAG + ">> sceneData: Received scene data for unknown slave");
        }
        // Intensities are refreshed even when the address is unknown, and every full scene list,
        // from the master or any follower, calls setConnectedAndNotify.
        updateUnitIntensity();
        setConnectedAndNotify();
    }

    @Override
    public void sceneData(int slaveAddress, MyLightScene scene) {
        // Only indexes up to 6 are accepted; for example, index 7 is logged and dropped.
        if (scene.sceneIndex > 6) {
            Log.e("CAB", TAG + ">> sceneData: Received scene data for unknown scene");
            return;
        }

        MyLightUnit unit = unitFromAddress(slaveAddress);
        if (unit != null) {
            MyLightScene trg = unit.scenes.get(scene.sceneIndex);
            trg.copyLightSettings(scene);
        } else {
            Log.e("CAB", TAG + ">> sceneData: Received scene data for unknown slave");
        }
        // Unlike the list variant, a single scene refreshes intensities but does not call
        // setConnectedAndNotify.
        updateUnitIntensity();
    }

    @Override
    public void profileName(String name) {
        Log.i("CAB", TAG + ">> profileName: Profile Name: " + name);
        // hasPin comes from the profiles already cached; if the profile list has not arrived yet
        // it stays false until profileList sets it.
        Application.userInstance().name = name;
        Application.userInstance().hasPin = hasProfilePin(Application.userInstance().name);
    }

    @Override
    public void projectName(String projectName) {
        Log.i("CAB", TAG + ">> projectName: Project Name: " + projectName);
        // Writes to the master unit of the application's master instance rather than through this
        // object's own masterUnit().
        Application.masterInstance().masterUnit().projectName = projectName;
    }

    @Override
    public void deviceName(ArrayList<Byte> deviceId, String name) {
        // The device name is only logged and is not stored anywhere.
        Log.d("CAB", TAG + ">> deviceName: deviceName = " + name + " for address: [" + deviceId + "]");
    }

    @Override
    public void unitName(int address, String name) {
        Log.d("CAB", TAG + ">> unitName: unitName = " + name + " for address: [" + address + "]");
        // Names for addresses not in the unit list are ignored.
        MyLightUnit unit = unitFromAddress(address);
        if (unit != null) {
            unit.name = name;
        }
    }

    @Override
    public void customSceneName(int sceneIndex, String sceneName) {
        // Names from the device take the same path as local renames, so a null or empty name is
        // dropped and every other name is broadcast.
        changeSceneNameLocally(Application.getContext(), sceneIndex, sceneName);
    }

    @Override
    public void deviceList(ArrayList<MyLightDevice> devices) {
        // Replaces the user's device list with the received list as a whole.
        Application.userInstance().devices = devices;
        for (MyLightDevice dev : devices) {
            Log.i("CAB", TAG + ">> deviceList: Device: " + dev.name + " with deviceId: " + dev.deviceId.toString());
        }
    }

    @Override
    public void connectedSlaveList(ArrayList<MyLightUnit> units) {
        // In normal mode the reply only updates connection flags on known units; in other modes it
        // rebuilds the follower list.
        if (connectionMode == ConnectionMode.NORMAL){
            // Updated list for connection state
            for (MyLightUnit slave : units) {
                // Addresses that are not in the unit list are ignored, not added.
                MyLightUnit myLightUnit = unitFromAddress(slave.address.address);
                if (myLightUnit != null) {
                    myLightUnit.isConnected = true;
                    Log.i("CAB", TAG + "connectedSlaveList: Slave: " + myLightUnit.name + " is connected.");
                }
            }

            // Removal of disconnected slaves
            ArrayList<MyLightUnit> forRemove = new ArrayList<MyLightUnit>();
            // Units are collected first and removed in a second loop, because removing from the
            // list while iterating it would throw ConcurrentModificationException.
            for (MyLightUnit unit : this.units) {
                if (!unit.isConnected) {
                    forRemove.add(unit);
                }
            }
            for (MyLightUnit unit : forRemove) {
                this.units.remove(unit);
            }

            Log.i("CAB", TAG + ">> connectedSlaveList: Unit List: ");
            // Each remaining unit gets range, lamp power and BLE firmware requests; followers also
            // get scene, firmware and colour requests, which the master already got in loginDone.
            for (MyLightUnit unit : this.units) {
                Log.i("CAB", TAG + "  " + unit.name + " with address " + unit.address.address);
                sendCommand(Protocol.getTemperatureRange(unit.address));
                if (!MyLightAddress.master().equals(unit.address)) {
                    sendCommand(Protocol.getAllScenes(unit.address));
                    sendCommand(Protocol.getFirmwareVersion(unit.address));
                    sendCommand(Protocol.isColorTemperatureEnabled(unit.address));
                    sendCommand(Protocol.isRgbEnabled(unit.address));
                }
                sendCommand(Protocol.getLampPower(unit.address));
                sendCommand(Protocol.getFirmwareVersionForBle(unit.address));
            }
        } else {
            // Commissioner
            Collections.sort(units, new SignalStrengthComparator());

            // Make sure old slaves are removed.
            ArrayList<MyLightUnit> forRemove = new ArrayList<MyLightUnit>();
            // Removes every follower (address above 0), leaving only the master, before the sorted
            // scan results are added.
            for (MyLightUnit unit : this.units) {
                if (unit.address.address > 0) {
                    forRemove.add(unit);
                }
            }
            for (MyLightUnit unit : forRemove) {
                this.units.remove(unit);
            }

            // Each incoming entry is marked connected, but only followers are added, in the sorted
            // order, so a master entry in the reply is skipped.
            for (MyLightUnit slave : units) {
                slave.isConnected = true;
                if (slave.address.address > 0) {
                    this.units.add(slave);
                }
            }

            // The stored list is requested next; its reply marks which of these scanned units are
            // commissioned.
            sendFastCommand(Protocol.getStoredSlaveList());
            if (FeatureSupportUtils.followersSupportPIR())
                sendFastCommand(Protocol.getStoredSlavesWithPIR());
        }
    }

    @Override
    public void currentIntensity(int address, int current) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void currentTemperature(int address, int current) {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void defaultScene(int index) {
        Log.i("CAB", TAG + ">> defaultScene: Default Scene: " + index);
        // Stored on the user instance; updateUnitIntensity reads activeScene from there.
        Application.userInstance().defaultScene = index;
    }

    @Override
    public void activeScene(int index) {
        Log.i("CAB", TAG + ">> activeScene: Active Scene: " + index);
        Application.userInstance().activeScene = index;
    }

    @Override
    public void profileActive(boolean active) {
        Log.i("CAB", TAG + "profileActive: Active profile: " + active);
        Application.userInstance().profileActive = active;
        // Only an active profile leads to requests for the profile name and the device list.
        if (active) {
            sendCommand(Protocol.getProfileName());
            sendCommand(Protocol.getDeviceList());
        }
    }

    @Override
    public void profileList(ArrayList<MyLightProfile> profiles) {
        Log.i("CAB", TAG + ">> profileList: Profile List: ");
        // Cleared and refilled in place, so this relies on loginDone having created the list.
        this.profiles.clear();
        this.profiles.addAll(profiles);
        for (MyLightProfile p : this.profiles) {
            Log.i("CAB", TAG + "  Profile " + p.index + ": " + p.name + " withPin " + p.hasPIN);
            // Setting profile has pin
            if (p.name.equals(Application.userInstance().name))
                Application.userInstance().hasPin = p.hasPIN;
        }
        // Overrides the loop's result: with duplicate names the loop leaves the last match's
        // value, but hasProfilePin returns the first match's.
        Application.userInstance().hasPin = hasProfilePin(Application.userInstance().name);
    }

    @Override
    public void commissioningMode(boolean enabled) {
        Log.i("CAB", TAG + ">> commissioningMode: Commissioning Mode: " + enabled);
    }

    @Override
    public void storedSlaveList(ArrayList<MyLightUnit> units) {
        // Outside normal mode, stored slaves are merged into the scanned list; in normal mode the
        // list is rebuilt from them.
        if (connectionMode != ConnectionMode.NORMAL) {
            // Example: with list [master, A] and stored [A, B], A is flagged commissioned and B is
            // appended as received, without its commissioned flag being set here.
            for (MyLightUnit slave : units) {
                boolean isCommissioned = false;
                for (MyLightUnit unit : this.units) {
                    if (slave.address.address == unit.address.address) {
                        isCommissioned = true;
                        unit.isCommissioned = true;
                        Log.i("CAB", TAG + ">> storedSlaveList: Unit: " + unit.name + " is commissioned");
                    }
                }
                if (!isCommissioned) {
                    this.units.add(slave);
                }
            }
            // Follower data requests are skipped only once when requested
            if (skipFollowerDataOnce) {
                skipFollowerDataOnce = false;
            } else {
                // Only units flagged connected are queried, so an appended stored slave is only
                // queried if it arrived already marked connected.
                for (MyLightUnit unit : this.units) {
                    if (unit.isConnected) {
                        sendFastCommand(Protocol.getHarvestSlaveOffset(unit.address));
                        sendFastCommand(Protocol.getFirmwareVersion(unit.address));
                        sendFastCommand(Protocol.getSerialNumber(unit.address));
                        sendFastCommand(Protocol.getTemperatureRange(unit.address));
                        sendFastCommand(Protocol.isColorTemperatureEnabled(unit.address));
                        sendFastCommand(Protocol.getLampPower(unit.address));
                        sendFastCommand(Protocol.getAllScenes(unit.address));
                        sendFastCommand(Protocol.getFirmwareVersionForBle(unit.address));
                    }
                }
            }
            // The syncpoint is queued after the follower requests above, so it follows them.
            if (syncSlavesFlag) {
                syncSlavesFlag = false;
                sendSyncpoint();
            }
        } else {
            // Normal
            resetUnitList();
            this.units.addAll(units);
        }
    }

    @Override
    public void storedSlaveListWithPir(ArrayList<MyLightUnit> units) {
        // Only hasPir is copied to the first unit with a matching address; units not in the list
        // are ignored.
        for (MyLightUnit lu : units) {
            for (MyLightUnit myLightUnit : this.units) {
                if (myLightUnit.address.address == lu.address.address) {
                    myLightUnit.hasPir = lu.hasPir;
                    break;
                }
            }
        }
    }

    @Override
    public void colorTemperatureEnabled(int address, boolean enabled) {
        // Like the other per-unit handlers, unknown addresses are silently ignored.
        MyLightUnit unit = unitFromAddress(address);
        if (unit != null) {
            unit.colorTemperatureEnabled = enabled;
        }
    }

    @Override
    public void rgbEnabled(int address, boolean enabled) {
        MyLightUnit unit = unitFromAddress(address);
        if (unit != null) {
            unit.rgbEnabled = enabled;
        }
    }

    @Override
    public void temperatureRange(int address, int min, int max) {
        MyLightUnit unit = unitFromAddress(address);
        if (unit != null) {
            unit.minTemperatureRange = min;
            unit.maxTemperatureRange = max;
            Log.i("CAB", TAG + ">> temperatureRange: Setting temperature range " + min + " - " + max + " for " + address);
        }
    }

    @Override
    public void firmwareVersion(int address, int major, int minor)  {
        // The master's major and minor stored here are what hasNewFirmware compares against the
        // bundle.
        Log.i("CAB", TAG + "firmwareVersion: Firmware version is " + major + "." + minor + " for address: [" + address + "]");
        MyLightUnit unit = unitFromAddress(address);
        if (unit != null) {
            unit.firmwareMajor = major;
            unit.firmwareMinor = minor;
        } else {
            Log.e("CAB", TAG + ">> firmwareVersion: Received firmware for unknown slave");
        }
    }

    @Override
    public void firmwareVersionBle(int address, int major, int minor) {
        Log.i("CAB", TAG + ">> firmwareVersionBle: BLE Firmware version is " + major + "." + minor + " for address: [" + address + "]");
        MyLightUnit unit = unitFromAddress(address);
        if (unit != null) {
            unit.firmwareBleMajor = major;
            unit.firmwareBleMinor = minor;

            // In commissioner mode, only the master's BLE firmware reply completes the connection.
            if (connectionMode == ConnectionMode.COMMISSIONER && address == MyLightAddress.master().address) {
                // In commissioner mode the master's BLE firmware version completes the connection
                setConnectedAndNotify();
            }
            // Every known unit's reply counts toward isSlavesSynced, the master's included.
            increaseAndCheckUnitResponses();
        } else {
            Log.e("CAB", TAG + ">> firmwareVersionBle: Received ble firmware for unknown slave");
        }
    }

    @Override
    public void lampPower(int address, double power) {
        // The lantern reports the power ten times its actual value
        MyLightUnit unit = unitFromAddress(address);
        if (unit != null) {
            // The result is truncated, not rounded: a reported 605 gives 60.5 and is stored as 60.
            unit.lampPower = Double.valueOf(power / 10.0).intValue();
        }
    }

    @Override
    public void connectionType(int connectionType) {
        // This handler and the ones below that store master settings drop the value when no master
        // unit exists.
        if (masterUnit() != null) {
            masterUnit().connectionType = connectionType;
        }
    }

    @Override
    public void bleTimeout(int timeout) {
        if (masterUnit() != null) {
            masterUnit().bleTimeout = timeout;
        }
    }

    @Override
    public void pirTimeout(int timeout) {
        if (masterUnit() != null) {
            masterUnit().pirTimeout = timeout;
        }
    }

    @Override
    public void securityTimeout(int timeout) {
        if (masterUnit() != null) {
            masterUnit().securityTimeout = timeout;
        }
    }

    @Override
    public void enforcedPirTimeout(int timeout) {
        if (masterUnit() != null) {
            masterUnit().enforcedPirTimeout = timeout;
        }
    }

    @Override
    public void securityStartTime(int time) {
        if (masterUnit() != null) {
            masterUnit().securityStartTime = time;
        }
    }

    @Override
    public void securityEndTime(int time) {
        if (masterUnit() != null) {
            masterUnit().securityEndTime = time;
        }
    }

    @Override
    public void loginMode(int loginMode) {
        Log.i("CAB", TAG + ">> loginMode: Login Mode: " + loginMode);
    }

    @Override
    public void harvestSlaveOffset(int unitId, int slaveOffset) {
        MyLightUnit unit = unitFromAddress(unitId);
        if (unit != null) {
            unit.harvestSlaveOffset = slaveOffset;
        }
    }

    @Override
    public void defaultSceneData(int address, int intensity, int temperature, int sceneType) {
        // The address only has to match a known unit, but the value is always stored as the
        // master's default scene, so a reply for a follower address still overwrites it.
        if (unitFromAddress(address) != null) {
            String sceneName = Utils.sceneTypeToScene(sceneType);
            masterUnit().defaultScene = new MyLightScene(sceneName);
            masterUnit().defaultScene.intensity = intensity;
            masterUnit().defaultScene.temperature = temperature;
        }
    }

    @Override
    public void bleMacAddress(String mac) {
        if (masterUnit() != null) {
            masterUnit().bleMac = mac;
        }
    }

    @Override
    public void currentTime(int time){

        throw new UnsupportedOperationException("Not implemented yet.");
    }

    @Override
    public void status(int autoConnect, int pingTimeout) {
        Log.d("CAB", TAG + ">> status: Status - Is Auto Connect: " + autoConnect + " Ping Timeout: " + pingTimeout);
        // 0 turns auto-connect off for this peripheral and any other value turns it on; the ping
        // timeout is only logged.
        if (autoConnect == 0) {
            Application.connectionHandler().setAutoConnect(false, peripheral);
        } else {
            Application.connectionHandler().setAutoConnect(true, peripheral);
        }
    }

    @Override
    public void dimmingOffset(int address, int dimmingOffset) {
        Log.i("CAB", TAG + ">> dimmingOffset: Dimming Offset: " + dimmingOffset);
        MyLightUnit unit = unitFromAddress(address);
        if (unit != null) {
            // Units not in the list are left alone, and the value is only logged.
            unit.dimmingOffset = dimmingOffset;
        } else {
            Log.i("CAB", TAG + ">> dimmingOffset: Unit is null. Not changing any dimming offset");
        }
    }

    @Override
    public void lightsOnOff(int address, boolean lightOn){
        Log.i("CAB", TAG + ">> lightsOnOff: Lights On: " + lightOn);
        MyLightUnit unit = unitFromAddress(address);
        if (unit != null) {
            unit.lightsOn = lightOn;
        } else {
            Log.i("CAB", TAG + ">> lightsOnOff: Unit is null. Not changing any value.");
        }
    }

    @Override
    public void energyLevel(int energyLevel) {
        Log.i("CAB", TAG + ">> energiLevel: Energy Level: " + energyLevel);
        // Only set the energy level for the master
        MyLightUnit masterUnit = unitFromAddress(MyLightAddress.master().address);
        // Does nothing until the master unit exists.
        if (masterUnit != null)
            masterUnit.setEnergyLevel(energyLevel);
    }

    @Override
    public void serialNumber(int address, String serialNumber) {
        MyLightUnit unit = unitFromAddress(address);

        if (unit != null){
            Log.i("CAB", TAG + ">> serialNumber: Unit " + unit.name + " (" +  address + ") serial number: " + serialNumber);
            unit.serialNumber = serialNumber;
        }
    }

    @Override
    public void firmwareBlockInit(int id, int blockSize) {
        // All three firmware block callbacks go straight to the software updater, which keeps the
        // transfer state.
        softwareUpdater.blockInit(id, blockSize);
    }

    @Override
    public void firmwareBlockDownload(int blockIndex) {
        softwareUpdater.blockDownload(blockIndex);
    }

    @Override
    public void firmwareBlockEnd() {
        softwareUpdater.blockEnd();
    }

    public void getRemoteEnergyLevel() {
        // The reply arrives in energyLevel, which stores it on the master unit.
        sendCommand(Protocol.getEnergyLevel());
    }

    public int getEnergyLevel() {
        MyLightUnit masterUnit = unitFromAddress(MyLightAddress.master().address);
        // Returns 0 when the master's lights are off or the master is missing; otherwise it
        // returns the last stored level.
        if (masterUnit != null)
            return masterUnit.lightsOn ? masterUnit.getEnergyLevel() : 0;
        return 0;
    }

    public boolean isSlavesSynced() {
        return isSlavesSynced;
    }
}
