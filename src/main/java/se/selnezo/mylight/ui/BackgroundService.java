package se.selnezo.mylight.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.communication.MyLightScanner;
import se.selnezo.mylight.model.communication.Protocol;
import se.selnezo.mylight.model.masters.MyLightMaster;

public class BackgroundService extends Service {
	private static final String LOG_TAG = "BackgroundService";
	
	private static final int mDefaultThreadSleepTime = 1000;
	
	//Button config
	private boolean mDisconnectButtonEnabled = false; //Set this bool to buttons on status bar can (dis)appear
	private boolean mAutoConnectButtonEnabled = false; //Set this bool to buttons on status bar can (dis)appear
	private boolean mAllNotificationActionsDisabled = true; //Set this bool to hide all actions
	//Notification builder
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private PendingIntent mToggleAutoConnectPendingIntent;
	private PendingIntent mDisconnectIntent;
	
	//Service Thread
	private int mActualThreadSleepTime = 0;
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;
	private Thread mServiceThread = null;
	private volatile boolean mIsRunning = false;
	private boolean mShowDebugToasts = false; //Quick way to set debug toasts on and off
	private boolean mShouldAttemptToAutoConnect = true;
	private boolean mBluetoothWasOnLastIteration = false; //If BT was enabled on previous iteration
	private String mLastConnectedMasterName = ""; //Set when attempting to connect, and used for notification
	private long mConnectionRequestStopTime = 0L; //If > 0, service has started a connection request and auto-disconnect after 30 s.
	private boolean mScanStarted = false;
	private long mScanStopTime = 0L; //if > 0, then scan will stop if reach this time
	private Application mApp = null;
	private String mCurrentNotificationText = ""; //Set when changing notification, used to avoid change if no change
	private enum BgConnectionState{ //Set for notification text
		UNDEFINED,
		BT_NOT_ENABLED,
		NOT_CONNECTED,
		NO_ELIGIBLE_SYSTEMS,
		CHECKING_FOUND_SYSTEMS,
		CONNECTING,
		TIME_UNTIL_CONNECTION,
		CONNECTED
	};
	private BgConnectionState mCurrentBgState = BgConnectionState.UNDEFINED;

	//notification management
	private int mShortestTimeUntilConnection = 0; //ms, used for notification, only relevant in that state
	private String mShortestTimeDeviceName = "";//Set in same case as shortestConnectionTime, only relevant in that state.

	//Connections threshold
    private long mLastPingTime = 0;
    private long mLastConnectingTime = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel("channelAutoconnect", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		mBuilder = new NotificationCompat.Builder(this, "channelAutoconnect");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mIsRunning){
			// The loop reads this flag only between ticks, so the thread may run one more tick (up
			// to about 1 s) after destruction.
			mIsRunning = false; // Stopping thread
			postToast(getString(R.string.bg_service_notification_service_destroyed));
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
			
		// With START_REDELIVER_INTENT the intent is redelivered after a restart, and a null action
		// would throw here.
		String action = intent.getAction();

		//Other actions are only handled once the service thread exists; otherwise the service is started
		if(!action.equals(BgConstants.ACTION.START_FOREGROUND_ACTION) && (action.equals(BgConstants.ACTION.STOP_FOREGROUND_ACTION) || mServiceThread != null)){

			if(action.equals(BgConstants.ACTION.STOP_FOREGROUND_ACTION)){
				//Release wakelock
                try{
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                } catch(Throwable th){
                    //Do nothing, wakelock cannot be released
                }

				Log.i(LOG_TAG, "Received stop foreground intent.");
				Application.saveMastersConnectTimeoutsMapToFile();
				stopForeground(true);
				stopSelf();
			} else if(action.equals(BgConstants.ACTION.TOGGLE_AUTO_CONNECTING_ACTION)){
				mShouldAttemptToAutoConnect = !mShouldAttemptToAutoConnect;
				if(!Application.masterInstance().isConnected()){
					if(!mShouldAttemptToAutoConnect) {
						setNotificationText(getString(R.string.bg_service_notification_auto_connect_disabled), false);
					} else {
						setNotificationText(getString(R.string.bg_service_notification_auto_connect_enabled), false);
					}
				}
				updateNotificationActions(Application.masterInstance().isConnected());
			} else if(action.equals(BgConstants.ACTION.DISCONNECT_ACTION)){

				if(Application.masterInstance().isConnected()) {
					//Give about 2 minutes until next autoconnect
					Application.setMasterConnectionTimeoutEndTime(Application.masterInstance().getPeripheral().getAddress(), System.currentTimeMillis() + Application.DEFAULT_AUTOLOGIN_TIMEOUT_MILLIS);
					Application.saveMastersConnectTimeoutsMapToFile();
					Application.scannerInstance().clearAllPendingConnections();
					Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL, false);
				}
				setNotificationText(getString(R.string.bg_service_notification_disconnected_from_system), false);
				updateNotificationActions(false);
			}
		} else if(mServiceThread == null){
			// keep the CPU awake (in case the phone entered deep sleep); a START while the thread
			// already runs keeps the lock and thread it has.
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyLight:bgWakeLockTag");
            wakeLock.acquire();

			Log.i(LOG_TAG, "Received start foreground intent.");
			postToast(getString(R.string.bg_service_notification_service_started));
			createAndStartService();
		}
		
		return START_REDELIVER_INTENT;
	}
	
	private void createAndStartService(){
		//Apply timeouts that was set before service was stopped.
		Application.readMastersConnectTimeoutsMapFromFile();

		mIsRunning = true;

		//Ensure initial status bar state
		String initialStatusBarText = getString(R.string.bg_service_notification_not_connected);

		if(Application.masterInstance().isConnected()){
			initialStatusBarText = getString(R.string.bg_service_notification_connected_to) + " " + Application.masterInstance().masterUnit().name;
		}
		
		Intent notificationIntent = new Intent(this, BackgroundService.class);
		notificationIntent.setAction(BgConstants.ACTION.TOGGLE_AUTO_CONNECTING_ACTION);
		// Both PendingIntents use request code 0 but different actions, so the system keeps them
		// as separate intents.
		mToggleAutoConnectPendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
		notificationIntent = new Intent(this, BackgroundService.class);
		notificationIntent.setAction(BgConstants.ACTION.DISCONNECT_ACTION);
		mDisconnectIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
		
		mBuilder.setSmallIcon(getNotificationIcon())
		.setContentTitle(getString(R.string.app_name))
		.setContentText(initialStatusBarText)
		.setTicker(getString(R.string.notification_ticker_text))
		.setWhen(System.currentTimeMillis());
		updateNotificationActions(Application.masterInstance().isConnected());
		
		Intent resultIntent = new Intent(getApplicationContext(), MyActivity.class);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 42, resultIntent, 0);
		
		mBuilder.setContentIntent(pendingIntent);
		
		//Start service and create service thread
		startForeground(BgConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, mBuilder.build());		
		createThread();
		mServiceThread.start();
	}
	
	private void createThread(){
		postToast(getString(R.string.bg_service_notification_thread_created));
		
		mServiceThread = new Thread(new Runnable(){

			@Override
			public void run() {
				// The scanner and master calls made from this thread may need a Looper; the loop
				// itself never calls Looper.loop().
				Looper.prepare(); //Initialize secondary thread

				//Ensure application is running (normally this should already happen on startup of autoconnect).
				mApp = Application.getInstance();

				//Ensure initial status is consistent
				if(!Application.getInstance().scanner.bluetoothEnabled()){
					Log.i(LOG_TAG, "Bluetooth was disabled at background service startup.");
					Application.scannerInstance().clearAllPendingConnections();
					Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL, false); //Just in case. Should already return
					mCurrentBgState = BgConnectionState.BT_NOT_ENABLED;
				} else if(!Application.masterInstance().isConnected()){
					mCurrentBgState = BgConnectionState.NOT_CONNECTED;
				}

				//Service Thread Loop
				while(mIsRunning){
					//Reset
					mActualThreadSleepTime = mDefaultThreadSleepTime;
					mShortestTimeDeviceName = "";
					mShortestTimeUntilConnection = 0;
					mCurrentBgState = BgConnectionState.UNDEFINED;

					//Perform thread work and update notification bar
					tickThread();
					updateNotificationTextBasedOnState();
					
					//Sleep for 1 sec
					try {
						Thread.sleep(mActualThreadSleepTime);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
		}); //Service thread runnable
	} //End createThread
	
	private void tickThread(){
		//Get current time tick
		long currentTimeTick = System.currentTimeMillis();
		//Handle scan timeout
		if(0L < mScanStopTime && currentTimeTick >= mScanStopTime){
			Log.i(LOG_TAG, "Scanner has been active for some time. Stopping background scanner.");
			Application.getInstance().scanner.stopScan(false);
			mScanStopTime = 0L;
			mScanStarted = false;
		}
		
		//Check for Bluetooth disabled
		if(!Application.getInstance().scanner.bluetoothEnabled()){
			mCurrentBgState = BgConnectionState.BT_NOT_ENABLED;
			//Do these if BT was enabled on previous iteration 		
			if(mBluetoothWasOnLastIteration == true){
				Log.i(LOG_TAG, "Registered disabling of Bluetooth on device.");
				mApp.scanner.stopScan(true); //Force stop scanning
				Application.scannerInstance().clearAllPendingConnections(); // If bluetooth has been turned off, clear pending connections from scanner
				Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL, false); //This will set connection to IDLE
				mBluetoothWasOnLastIteration = false;
			}			
			return;
		} else if(mBluetoothWasOnLastIteration == false){
			Log.i(LOG_TAG, "Registered enabling of Bluetooth on device.");
			mBluetoothWasOnLastIteration = true;
			mCurrentBgState = BgConnectionState.NOT_CONNECTED;
		}
			
		//if devcie has tried to be connecting for 30 seconds++ 
		if(!Application.masterInstance().isConnected() && 0 < mConnectionRequestStopTime && currentTimeTick >= mConnectionRequestStopTime){
			mConnectionRequestStopTime = 0L;
			Log.i(LOG_TAG, "Device has tried connecting for 30 seconds or more. Disconnecting.");
			Application.scannerInstance().clearAllPendingConnections(); // Connection attempt timed out, clear pending connections from scanner
			Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL, false);
		}

		//Autoconnection
		if(mShouldAttemptToAutoConnect){
			//Connecting - do nothing.
			if(Application.masterInstance().isConnecting()){
				mLastConnectingTime = currentTimeTick;
				mCurrentBgState = BgConnectionState.CONNECTING;
			}
			//If already connected, or currently connecting, then go to sleep
			else if(!Application.masterInstance().isConnected()){
				//If not connected, perform scan if needed
				if(!mScanStarted){
					Log.i(LOG_TAG, "Attempting to scan for masters from background.");
					// mScanStarted stays true until the 10 s timer stops the scan, so no new scan
					// starts while one runs; a failed start is retried next tick.
					mScanStarted = mApp.scanner.scanForMasters(MyLightScanner.SCAN_PERIOD_LONG);
					if(mScanStarted){
						Log.i(LOG_TAG, "Background scan started successfully.");
						//Start a timer for scanning
                        mScanStopTime = System.currentTimeMillis() + 10000;
					}else{
						Log.i(LOG_TAG, "Background scan failed to start.");
					}
				}
				// Runs every tick while unconnected, even while the scan is still collecting
				// devices.
				checkForNewConnections();
			} else if(Application.masterInstance().isConnected()){
				//If already connected
				//now connected, so set connect timer off
				mConnectionRequestStopTime = 0;
				mCurrentBgState = BgConnectionState.CONNECTED;
				checkExistingConnection();

				//If 5 seconds has passed since last ping, send it again
                if (currentTimeTick - mLastPingTime >= 5000){
                    Log.i(LOG_TAG, "5 seconds or more have passed since last ping. Pinging master.");
                    Application.masterInstance().sendCommand(Protocol.getStatus());
                    mLastPingTime = currentTimeTick;
                }
			}
		}
	} //End tickthread
	
	private void checkExistingConnection(){
		final String addressFromMaster = Application.masterInstance().getPeripheral().getAddress();
		// A connected master is dropped as soon as auto connect is turned off for its address.
		if(Application.getInstance().connectionHandler.getAutoConnect(addressFromMaster) == false){
			Log.i(LOG_TAG,"Device no longer valid for auto connection with master. Disconnecting.");
			Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL);
		} else{
			Log.i(LOG_TAG,"Connection still valid with master named " + Application.masterInstance().getName() + ".");
		}
	}
	
	private void checkForNewConnections(){
		//Get connectable devices from scanner
		Log.i(LOG_TAG, "Getting connectable devices from scanner...");
		final ArrayList<BluetoothDevice> listOfConnectables = mApp.scanner.getConnectableDevices();
		if(listOfConnectables.size() > 0){
			Log.i(LOG_TAG, "Found " + listOfConnectables.size() + " connectable devices. Parsing...");
			mCurrentBgState = BgConnectionState.CHECKING_FOUND_SYSTEMS;
			parseMasterListAndConnect(listOfConnectables);
		} else {
			Log.i(LOG_TAG, "No connectable devices found.");
			mCurrentBgState = BgConnectionState.NO_ELIGIBLE_SYSTEMS;
		}
	}
	
	private void parseMasterListAndConnect(ArrayList<BluetoothDevice> listOfConnectables){
		//Check if any sorted id is on the master whitelist
		for(final BluetoothDevice device : listOfConnectables){
			if(Application.getInstance().connectionHandler.getAutoConnect(device.getAddress())){
				Long endTime = Application.getMasterConnectionTimeoutEndTime(device.getAddress());
				Long currentTime = System.currentTimeMillis();
				
				// A master inside its timeout is skipped; the smallest remaining time is kept for
				// the notification, e.g. endTime 45000 ms ahead shows as 45 seconds.
				if(currentTime <= endTime){//still within the connection timeout, not yet connectable
					// The cast assumes the remaining time fits in an int, which holds for timeouts
					// of minutes.
					int timeUntilConnection = (int)(endTime - currentTime);
					Log.i(LOG_TAG, (timeUntilConnection/1000) + " seconds until connection with master named " + device.getName() + ".");
					//if first iteration, or less than previous
					if(0 == mShortestTimeUntilConnection || timeUntilConnection < mShortestTimeUntilConnection){
						mShortestTimeUntilConnection = timeUntilConnection;
						mShortestTimeDeviceName = device.getName();
					}
				} else {
					Log.i(LOG_TAG, "Attempting auto connection with master named " + device.getName() + ".");
					// Arms the 30000 ms timeout checked in tickThread.
					mConnectionRequestStopTime = System.currentTimeMillis() + 30000; // 30 seconds
					Application.getInstance().scanner.backgroundConnectDevice(device); //Attempt to connect
					mLastConnectedMasterName = device.getName();
					// Only one connection attempt is made per tick; remaining devices are not
					// checked.
					return; //Returning on first connection found is per current implementation
				}
			} else{
				Log.i(LOG_TAG, "Not valid for auto connection with master named " + device.getName() + ".");
			}
		}
		
		//End of for-each collection, if here, then set text for notification
		if(mShortestTimeUntilConnection > 0){
			mCurrentBgState = BgConnectionState.TIME_UNTIL_CONNECTION;
		}
	}
	
	private void updateNotificationTextBasedOnState(){
		switch(mCurrentBgState){
			case BT_NOT_ENABLED:
				setNotificationText(getString(R.string.bg_service_notification_bt_not_enabled), false);
			break;
				
			case NOT_CONNECTED:
				setNotificationText(getString(R.string.bg_service_notification_not_connected), true);
			break;
			
			case CHECKING_FOUND_SYSTEMS:
				setNotificationText(getString(R.string.bg_service_notification_checking_systems), true);
			break;
			
			case NO_ELIGIBLE_SYSTEMS:
				setNotificationText(getString(R.string.bg_service_notification_no_eligible_systems), false);
			break;
		
			case TIME_UNTIL_CONNECTION:
				final String timeUntilConnecting = (mShortestTimeUntilConnection/1000) + " " + getString(R.string.bg_service_notification_seconds_until_connect) + " " + mShortestTimeDeviceName + ".";
				setNotificationText(timeUntilConnecting, false);
			break;
			
			case CONNECTING:
				final String connectingText = getString(R.string.bg_service_notification_connecting_to) + " " + mLastConnectedMasterName + "...";
				setNotificationText(connectingText, true);
			break;
			
			case CONNECTED:
				final String connectedText = getString(R.string.bg_service_notification_connected_to) + " " + Application.masterInstance().masterUnit().name;
				setNotificationText(connectedText, true);
			break;
			
			case UNDEFINED:
				setNotificationText("Warning: Undefined State", true);
			break;
		}
	}


	/**
	 * Set text of notification. No text will be set if is equal to current notification text. 
	 * @param newNotificationText - Text to set
	 * @param setTicker - set ticker on notification (for e.g. sound in notification bar)
	 * */
	private void setNotificationText(String newNotificationText, boolean setTicker){
		// Skipping unchanged text avoids re-posting the notification every second.
		if(!TextUtils.equals(newNotificationText, mCurrentNotificationText)){
			mCurrentNotificationText = newNotificationText;
			// The icon is set again on each change so the notification keeps the API-level
			// specific icon.
			mBuilder.setSmallIcon(getNotificationIcon());
			mBuilder.setContentText(newNotificationText);
			if(setTicker){
				mBuilder.setTicker(newNotificationText);
			}
			mNotificationManager.notify(BgConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, mBuilder.build());
		}
	}
	
	/**
	 * Add closing action to notification. Can be disabled by setting "mAllNotificationActionsDisabled" to true.
	 * Note: Launching app currently handled by default method when this class is created.*/
	private void updateNotificationActions(boolean isConnected){
        // While this is true the builder never gets actions, so the toggle and disconnect buttons
        // are never shown.
        if (mAllNotificationActionsDisabled) {
            return;
        }
		//Reflection code to remove action buttons
		try {
			// The support builder has no call to clear actions, so its private list is replaced to
			// avoid adding duplicate buttons on each update; if the field is missing the old
			// actions stay.
			final Field actionsField = mBuilder.getClass().getDeclaredField("mActions");
			actionsField.setAccessible(true);
			actionsField.set(mBuilder, new ArrayList<NotificationCompat.Action>());
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// Should NEVER happen, unless system libraries gets changed!
		}
		// Reflection code (end)

		if(mAutoConnectButtonEnabled){
			if(mShouldAttemptToAutoConnect){
				mBuilder.addAction(R.drawable.icon_blink_inverted, getString(R.string.bg_service_notification_auto_on), mToggleAutoConnectPendingIntent);
			} else {
				mBuilder.addAction(R.drawable.icon_blink, getString(R.string.bg_service_notification_auto_off), mToggleAutoConnectPendingIntent);
			}
		}
		
		if(mDisconnectButtonEnabled && isConnected){
			mBuilder.addAction(R.drawable.icon_disconnect, getString(R.string.bg_service_notification_disconnect), mDisconnectIntent);
		}
			
		mNotificationManager.notify(BgConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, mBuilder.build());
	}

	/**
	 * Post a Toast with the text in "text".
	 */
	private void postToast(final String text){
		if(!mShowDebugToasts) // Stop if debug toast are disabled.
			return;
		
		// Toasts must be shown from the main looper, not the service thread.
		Handler handler = new Handler(this.getBaseContext().getMainLooper());
		handler.post(new Runnable() {
			  @Override
			  public void run() {
			    Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
			  }
			});
	}

	private int getNotificationIcon() {
  		// From Android M the transparent icon is used, which the status bar tints.
  		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
  		return useWhiteIcon ? R.drawable.app_icon_small_transp : R.drawable.app_icon_small;
 	}
}
