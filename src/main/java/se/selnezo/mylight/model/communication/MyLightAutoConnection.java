package se.selnezo.mylight.model.communication;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.selnezo.mylight.model.Application;

/**
 *    This component will handle autoconnections to MyLight masters.
 *    It contains all conditions for setting autoconnect to YES or NO
 *    on a specific master.
 */
public class MyLightAutoConnection {
    /**
     * Both maps are created lazily on first use and live only in memory, so their contents are
     * lost when this object is recreated.
     */
    private Map<String, Long> securityModeConnectionMap;
    private Map<String, Long> failedConnectionsMap;
    /**
     * In milliseconds; compared against the wall-clock difference in getAutoConnectSecurityMode.
     */
    private static final int SECURITY_MODE_CONNECTION_INTERVAL = 30000; // 30 seconds
    public static final String PREFERENCE_AUTO_CONNECT_LIST = "MyLightAutoConnectList";
    public static final String TAG = MyLightAutoConnection.class.getName();

    /* Get Autoconnect boolean for given address
    *
    * @param address - bluetooth address of scanned device
    * @return boolean indicating whether to connect to given address or not
    */
    public boolean getAutoConnect(String address) {
        // No autoconnect while commissioning mode is activated.
        if(Application.userInstance().getCommissioner()) {
            Log.i("CAB",TAG + ">> Autoconnect for  " + address + " - NO: Commissioner activated");
            return false;
        }
        // Commissioner mode overrides the stored list, so an address can be in the list and still
        // get false.
        return getAutoConnectListFromPreferences().contains(address);
    }

    /* Set Autoconnect YES/NO for given address
    *
    * @param address - bluetooth address of scanned device
    */
    public void setAutoConnect(String address, boolean autoconnect) {
        // The set returned by getStringSet must not be modified in place, so all edits go to a
        // copy that is then saved.
        Set<String> autoconnectList = getAutoConnectListFromPreferences();
        Set<String> autoconnectListCopy = new HashSet<String>(autoconnectList);

        // Case 1: Add device to autoconnect list
        if(autoconnect && !autoconnectList.contains(address)) {
            Log.i("CAB",TAG + ">> setAutoConnect: Device: " + address + " added to autoconnect list.");
            autoconnectListCopy.add(address);
        }

        // Case 2: Remove device from autoconnect list
        else if(!autoconnect && autoconnectList.contains(address)) {
            Log.i("CAB",TAG + ">> setAutoConnect: Device: " + address + " removed from the autoconnect list");
            autoconnectListCopy.remove(address);
        }

        // Case 3: List unchanged
        else {
            Log.i("CAB",TAG + ">> setAutoConnect: Device: " + address + " was not added nor removed from the autoconnect list.");
        }
        Log.i("CAB",TAG + ">> setAutoConnect: Autoconnect List after update" + autoconnectListCopy);
        // The copy is saved even when the list is unchanged.
        saveAutoConnectionListToPreferences(autoconnectListCopy);
    }

    /*
        Get autoconnect for devices in security mode.
        */
    public boolean getAutoConnectSecurityMode(String address) {

        if(securityModeConnectionMap == null)
            securityModeConnectionMap = new HashMap<String, Long>();

        // Wall-clock milliseconds, so a change of the system clock shifts when the next connect is
        // allowed.
        long now = Calendar.getInstance().getTime().getTime();
        Long lastConnect = securityModeConnectionMap.get(address);
        // An address never seen counts as last connected at time 0, so its first call always
        // returns true.
        if(lastConnect == null) lastConnect = Long.valueOf(0);
        Log.i("CAB","Security Mode - Now: " + now + " lastConnect: " + lastConnect);
        // Strictly greater: a call exactly 30000 ms after the last one still returns false. Only a
        // true result updates the timestamp, so repeated false calls do not push the next connect
        // further away.
        if(now - lastConnect.longValue() > SECURITY_MODE_CONNECTION_INTERVAL) {
            // Set lastConnect to now and trigger autoconnection
            securityModeConnectionMap.put(address,Long.valueOf(now));
            return true;
        }
        return false;
    }

    /*
        Get number of failed connections for a device.

        @param address - address of device
        @return number of failed connections for a specific device
        */
    public int getFailedConnectionsForDevice(String address) {
        if(failedConnectionsMap == null) {
            failedConnectionsMap = new HashMap<String,Long>();
        }
        Long connections = failedConnectionsMap.get(address);
        if(connections == null) {
            Log.i("CAB",TAG + ">> getFailedConnectionsForDevice: No failed connections");
            return 0;
        }
        else {
            Log.i("CAB",TAG + ">> getFailedConnectionsForDevice: Number of failed connections: " + connections.intValue());
            // The count is stored as a Long but narrowed to int here.
            return connections.intValue();
        }
    }

    /*
        Increase number of failed connections for a master
        @param address - address of device
        */
    public void increaseFailedConnectionsForDevice(String address) {
        // Read then write without locking, so two concurrent calls for the same address can lose
        // an increment.
        int failedConnections = getFailedConnectionsForDevice(address);
        failedConnections++;
        Log.i("CAB",TAG + ">> increaseFailedConnectionsForDevice: Increased failed connection for device:" + address);
        setFailedConnectionsForDevice(address,failedConnections);
    }

    /*
        Clear all failed connections for a master
        @param address - address of device
        */
    public void clearFailedConnectionsForDevice(String address) {
        // The entry is set to 0 rather than removed, so the address stays in the map.
        setFailedConnectionsForDevice(address,0);
        Log.i("CAB",TAG + ">> clearFailedConnectionsForDevice: Removed all failed connections for device:" + address);
    }

    /*
        Set connections for device
        @param address - address of device
        @param connections - number of failed connections
        */
    private void setFailedConnectionsForDevice(String address,int connections) {
        if(failedConnectionsMap == null) {
            failedConnectionsMap = new HashMap<String,Long>();
        }
        Long failedConnections = Long.valueOf(connections);
        Log.i("CAB",TAG + ">> setFailedConnectionsForDevice: Set failed connections for device: " + address + ". Device has now: " + failedConnections + " connections.");
        failedConnectionsMap.put(address,Long.valueOf(connections));
    }

    /*
    *   Get auto-connection list from shared preferences
    * */
    private Set<String> getAutoConnectListFromPreferences() {
        Application.getInstance();
        SharedPreferences sharedPreferences = Application.getSharedPreferences();
        // An empty set is returned when nothing has been stored yet.
        return sharedPreferences.getStringSet(PREFERENCE_AUTO_CONNECT_LIST,new HashSet<String>());
    }

    /*
    *   Save auto-connection list to SharedPreferences. Use commit() method to
    *   ensure that the result is read back instantly.
    *
    * */
    private void saveAutoConnectionListToPreferences(Set<String> autoConnectList) {
        Application.getInstance();
        SharedPreferences sharedPreferences = Application.getSharedPreferences();
        Log.i("CAB",TAG + ">> saveAutoConnectionListToPreferences: Saved autoconnection list to shared preferences.");
        // commit() writes synchronously, so a getAutoConnect call made right after sees the new
        // list.
        sharedPreferences.edit().putStringSet(PREFERENCE_AUTO_CONNECT_LIST,autoConnectList).commit();
    }
}
