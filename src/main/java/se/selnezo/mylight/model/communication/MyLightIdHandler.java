package se.selnezo.mylight.model.communication;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import se.selnezo.mylight.model.Application;

/**
 *  This component will handle generation and storage of unique IDs for the phone.
 *  The phone's unique ID will be stored using the preference "MyLightDeviceId"
 */
public class MyLightIdHandler {
    public static final String PREFERENCE_DEVICE_ID = "MyLightDeviceId";
    public static final String TAG = MyLightIdHandler.class.getName();

    /**
     * Get your device's unique ID. This method will create one if none exists.
     *
     * @return 6 byte list with the device ID
     **/
    public static ArrayList<Byte> getDeviceId() {
        // The stored string must be a valid UUID; UUID.fromString throws IllegalArgumentException
        // otherwise.
        UUID uuid = UUID.fromString(getDeviceIdFromPreferences());

        // Will only use the Least Significant Bits to get 6 bytes.
        // The Most Significant Bits will be ignored.
        return getDeviceIdArrayFromUUID(uuid);
    }

    // Encodes uuid as byte array. Uses Least Significant bits and will generate 6 bytes.
    private static ArrayList<Byte> getDeviceIdArrayFromUUID(UUID uuid) {
        ArrayList<Byte> deviceIdArray = new ArrayList<Byte>();
        // Only the low 64 bits are used, and of those only the lowest 48.
        long bits = uuid.getLeastSignificantBits();
        for(int i = 0; i < 6; i++) {
            // Bytes are taken low to high and then reversed, so the ID is big-endian: low bits
            // 0x...AABBCCDDEEFF give AA BB CC DD EE FF.
            deviceIdArray.add((byte)(bits & 0xFF));
            bits = bits >> 8;
        }
        Log.i("CAB",TAG + ">> getDeviceIdArrayFromUUID");
        Collections.reverse(deviceIdArray);
        return deviceIdArray;
    }


    /*
    *   Generate a new device UUID if it doesn't exist in shared preferences
    * */
    private static String getDeviceIdFromPreferences() {
        Application.getInstance();
        SharedPreferences sharedPreferences = Application.getSharedPreferences();
        String deviceId = sharedPreferences.getString(PREFERENCE_DEVICE_ID,"");
        // An empty stored value is treated the same as a missing one and replaced with a fresh
        // random UUID.
        if(deviceId.length()== 0) {
            deviceId = UUID.randomUUID().toString();
            // Use commit in order to read back the result
            sharedPreferences.edit().putString(PREFERENCE_DEVICE_ID,deviceId).commit();
            Log.i("CAB",TAG + ">> getDeviceIdFromPreferences: New device UUID was generated. The new device ID is: " + deviceId);

        }
        else {
            Log.i("CAB",TAG + ">> getDeviceIdFromPreferences: Found device UUID in shared preferences. The device ID is " + deviceId);
        }
        return deviceId;
    }
}
