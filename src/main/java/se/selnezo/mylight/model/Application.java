package se.selnezo.mylight.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import se.selnezo.mylight.model.communication.MyLightConnectionHandler;
import se.selnezo.mylight.model.communication.MyLightScanner;
import se.selnezo.mylight.model.masters.MyLightNormalMaster;
import se.selnezo.mylight.ui.R;

/**
 * The application singleton.
 *
 *
 * There should only be one instance of this class at any possible time.
 * Use the getInstance() call to get the singleton.
 */
public class Application {

    /* Instance handling */
    private static Application mInstance = null;

    /**
     * Set only by initWithActivity, so getInstance can tell a missing activity after setup from
     * the normal pre-setup state.
     */
    private static boolean mInitialized = false;
    public static final int DEFAULT_AUTOLOGIN_TIMEOUT_MILLIS = 130000;
    /**
     * Address to end time of a connect timeout; null until initWithActivity loads or creates it,
     * and every accessor tolerates null.
     */
    private static HashMap<String, Long> mMasterConnectionTimeouts;

    protected Application() {

    }

    /** Get the singleton */
    public static Application getInstance() {
        // Lazily creates the instance without locking, so this relies on first use happening on a
        // single thread.
        if(mInstance == null) {
            mInstance = new Application();
            mInstance.init();
        }
        // After initWithActivity the activity is expected to stay set; this only logs a stack
        // trace and still returns the instance.
        if(mInstance.activity == null && mInitialized) {
            Log.e("Application", "activity == null");
            Thread.dumpStack();
        }
        return mInstance;
    }

    /* Singleton methods */
    private void init() {
        userSettings = new UserSettings();
        master = new MyLightNormalMaster();
    }

    /**
     * Must run before anything that needs an activity; scanner, connection handler and the timeout
     * map file all depend on it.
     */
    public void initWithActivity(Activity activity) {
        this.activity = activity;

        /* Initialize all the singleton variables that depend on the main activity here. */
        connectionHandler = new MyLightConnectionHandler();
        scanner = new MyLightScanner(this.activity);
        mInitialized = true;
        // Reading leaves the map unchanged when the file is missing or unreadable, so null here
        // means nothing was ever loaded.
        readMastersConnectTimeoutsMapFromFile();
        if (mMasterConnectionTimeouts == null) {
            mMasterConnectionTimeouts = new HashMap<String, Long>();
            // Writes the empty map so later reads find a file.
            saveMastersConnectTimeoutsMapToFile();
        }
    }

    /* Variables shared by the app */
    public Activity activity = null;

    /* Master control object */
    public MyLightNormalMaster master = null;
    public static MyLightNormalMaster masterInstance() {
        return getInstance().master;
    }

    public MyLightScanner scanner = null;
    public static MyLightScanner scannerInstance() {
        return getInstance().scanner;
    }

    public UserSettings userSettings = null;
    public static UserSettings userInstance() {
        return getInstance().userSettings;
    }

    public boolean isVisible = false;

    /**
     * A static method to get main activity instance
     */
    public static Activity getContext() {
        return getInstance().activity;
    }

    public MyLightConnectionHandler connectionHandler=null;

    /**
     * A static method to get the connection handler instance
     */
    public static MyLightConnectionHandler connectionHandler() {
        return getInstance().connectionHandler;
    }

    /**
     * A simple function to get a reference to the app's shared preferences.
     *
     * @return the app's SharedPreferences
     */
    public static SharedPreferences getSharedPreferences() {
        // Throws NullPointerException if called before initWithActivity has set the activity.
        return getInstance().activity.getSharedPreferences(getInstance().activity.getString(R.string.app_preference_library), Context.MODE_PRIVATE);
    }

    public static HashMap<String, Long> readMastersConnectTimeoutsMapFromFile() {
        File path = getContext().getDir("data", Context.MODE_PRIVATE); //Creating an internal dir;
        File fileWithinMyDir = new File(path, "mastersMap"); //Getting a file within the dir.
        try (FileInputStream fis = new FileInputStream(fileWithinMyDir);
             ObjectInputStream in = new ObjectInputStream(fis)) {
            // Unchecked cast; any failure to open or deserialize is swallowed and the previous map
            // is kept.
            HashMap<String, Long> temp = (HashMap<String, Long>) in.readObject();
            if (temp!=null) mMasterConnectionTimeouts = temp;
        } catch (IOException | ClassNotFoundException e) {}
        return mMasterConnectionTimeouts;
    }


    public static void saveMastersConnectTimeoutsMapToFile() {
        File path = getContext().getDir("data", Context.MODE_PRIVATE); //Creating an internal dir;
        File fileWithinMyDir = new File(path, "mastersMap"); //Getting a file within the dir.
        try (FileOutputStream fos = new FileOutputStream(fileWithinMyDir);
             ObjectOutputStream out = new ObjectOutputStream(fos)) {
            // Overwrites the whole file; failures are silently ignored, so the on-disk copy may
            // lag the in-memory map.
            out.writeObject(mMasterConnectionTimeouts);
            out.flush();
        } catch (IOException i) {  }
    }

    /**
     * Changes are in memory only until saveMastersConnectTimeoutsMapToFile is called; ignored
     * before the map exists.
     */
    public static void setMasterConnectionTimeoutEndTime(String address, Long endTime) {
        if (mMasterConnectionTimeouts != null) mMasterConnectionTimeouts.put(address, endTime);
    }

    /**
     * Returns 0 for an unknown address or before the map exists, so callers can treat 0 as "no
     * timeout".
     */
    public static Long getMasterConnectionTimeoutEndTime(String address) {
        Long endTime = 0L;
        if (mMasterConnectionTimeouts!=null) {
            if (mMasterConnectionTimeouts.containsKey(address)) {
                endTime = mMasterConnectionTimeouts.get(address);
            }
        }
        return endTime;
    }

    public static void removeMasterConnectionTimeout(String address) {
        if (mMasterConnectionTimeouts!=null) {
            if (mMasterConnectionTimeouts.containsKey(address)) {
                mMasterConnectionTimeouts.remove(address);
            }
        }
    }

}
