/*
 * Shows a pull-to-refresh list of nearby lights found by a Bluetooth scanner, lets the user blink
 * or connect to one, and opens the home screen once a connection this screen started succeeds. A
 * small state machine in currentState decides what the list shows. startScanning moves it to
 * SCANNING and a timed scanningDone returns it to WAIT, while connect, blink, auto-connect and
 * Bluetooth-off events move it elsewhere. Four local broadcast receivers, created in onViewCreated
 * and registered in onStart, feed master connect and disconnect, auto-connect and Bluetooth-off
 * notices into that state. Each change rebuilds the whole list through updateMenuItems. A dialog
 * asks the user to turn Bluetooth on, limited to one automatic showing per two minutes.
 */
package se.selnezo.mylight.ui.fragments;

import android.app.ActionBar;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightNavigationItem;
import se.selnezo.mylight.model.communication.MyLightScanner;
import se.selnezo.mylight.model.masters.MyLightMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;
import se.selnezo.mylight.ui.customList.CustomListItemImageMessage;
import se.selnezo.mylight.ui.customList.CustomListPullToRefresh;

/**
 * The swipe container calls onRefresh on this fragment when the user pulls the list down.
 */
public class ScanFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener{
    private static final String TAG = ScanFragment.class.getName();

    /**
     * Used both as the scan length passed to scanForMasters and as the delay before scanningDone,
     * so the two always end together.
     */
    private final int UPDATE_PERIOD = 3000;
    /**
     * 2*60*1000 = 120000 ms, two minutes: the least gap between automatic Bluetooth dialogs in
     * bluetoothNagger; a pull with Bluetooth off bypasses it.
     */
    private static final int BLUETOOTH_NAGGER_INTERVAL = 2*60*1000;

    public static ScanFragment newInstance() {
        ScanFragment fragment = new ScanFragment();

        // Each instance gets an empty arguments Bundle.
        fragment.setArguments(new Bundle());

        return fragment;
    }

    /**
     * Backs the current adapter; listItemClicked indexes it by the clicked position, so it must be
     * the list last passed to setListAdapter. updateMenuItems replaces it with a new list rather
     * than clearing it, and its positions count pull-to-refresh rows and headers too.
     */
    private ArrayList<CustomListItem> menuItems = new ArrayList<CustomListItem>();
    private SwipeRefreshLayout swipeLayout;

    /**
     * WAIT is idle after a scan, SCANNING a timed scan, CONNECTING a connect started by the user
     * or an auto-connect notice, BLINKING a blink request, and BLE_OFF follows a
     * Bluetooth-not-enabled notice.
     */
    public enum ConnectionState {
        WAIT, BLINKING, CONNECTING, SCANNING, BLE_OFF
    }

    private ConnectionState currentState = ConnectionState.WAIT;

    /**
     * Time in epoch milliseconds of the last dialog shown or dismissed; 0 lets the next
     * bluetoothNagger call pass the interval check at once.
     */
    private long lastBluetoothNag = 0;
    /**
     * Checked by bluetoothNagger along with the interval; each dialog handler sets it to false.
     */
    private boolean showingBluetoothNagger = false;

    /**
     * Appended to the connecting and blinking messages; cleared when a disconnect resets the state
     * to WAIT.
     */
    private String selectedDeviceName = "";

    /**
     * Set true whenever updateMenuItems renders CONNECTING with Bluetooth on.
     * autoConnectionReceiver reads it, so only the first auto-connect notice after it was last
     * cleared is followed. Cleared in onViewCreated and by that receiver's second branch.
     */
    private boolean alreadyTriedToConnect = false;

    /**
     * Receivers are registered only while the fragment is started, so notices arriving in the
     * background do not change the state.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceivers();
    }

    /**
     * unregisterReceivers runs again here; it catches any exception from unregistering, so the
     * repeat after onStop does not reach the caller.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        unregisterReceivers();
    }

    /**
     * The layout must provide the list that getListView returns and the swipe_container view
     * looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_scanner, container, false);
    }

    /// flag to track that we should stop refreshing at next update of menu items
    private boolean shouldStopRefreshing = false;
    private boolean bluetoothNaggerOpen = false;

    /**
     * Resets the screen each time its view is built. Any connection in progress is dropped, the
     * scanner is stopped, auto-connect checks are turned back on and the nag timer is cleared.
     * After that come the view setup and the receivers, and a scan starts only when no master is
     * connected or connecting.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A half-open connection is ended before scanning so the list starts from a known state.
        if (Application.masterInstance().isConnecting()){
            Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL, false);
        }

        Application.getInstance().scanner.stopScan(false);
        alreadyTriedToConnect = false;
        Application.connectionHandler().setShouldCheckAutoConnections(true);
        // With 0 stored, a Bluetooth-off notice can show the enable dialog right away.
        lastBluetoothNag = 0;

        Log.d("CAB", "ScanFragment::onViewCreated() for state " + currentState);

        ActionBar actionbar = this.getActivity().getActionBar();
        if (actionbar != null) {
            actionbar.setTitle("  "+getResources().getString(R.string.title_scanner));
        }

        // The list items draw their own spacing, so the default divider is hidden.
        this.getListView().setDividerHeight(0);

        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listItemClicked(position);
            }
        });

        this.getView().setBackgroundResource(R.drawable.bggradient);

        swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // The spinner stays on until a finished scan sets shouldStopRefreshing or a Bluetooth
        // dialog is dismissed.
        swipeLayout.setRefreshing(true);

        // Must come before registerReceivers; on first creation onViewCreated runs before onStart,
        // so the fields are set when onStart registers them.
        initBroadcastReceiver();

        // When a master is already connected or connecting, currentState is left as it was and no
        // scan is started.
        if (!Application.masterInstance().isConnected() && !Application.masterInstance().isConnecting()) {
            currentState = ConnectionState.WAIT;
            startScanning();

            // One retry. The first scan ends at 3000 ms and sets WAIT; if no connectable light has
            // been found at 5000 ms, a second scan runs. Any exception is only printed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (currentState == ConnectionState.WAIT && Application.scannerInstance().getConnectableDevices().size() == 0) {
                            startScanning();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, 5000);
        }

        // Cleared so a connection that completes without this fragment asking for it is undone by
        // masterConnectedReceiver.
        attemptedConnectFromScanFragment = false;

    }

    /**
     * All four stay null until initBroadcastReceiver runs; unregisterReceivers skips null ones.
     */
    private BroadcastReceiver masterConnectedReceiver;
    private BroadcastReceiver masterDisconnectedReceiver;
    private BroadcastReceiver bluetoothNotEnabledReceiver;
    private BroadcastReceiver autoConnectionReceiver;

    /**
     * The filter strings must match the actions broadcast through the same application-context
     * LocalBroadcastManager.
     */
    private void registerReceivers() {
        // Register to receive state notifications from MyLight master
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterConnectedReceiver, new IntentFilter("MasterConnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterDisconnectedReceiver, new IntentFilter("MasterDisconnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(bluetoothNotEnabledReceiver, new IntentFilter("BluetoothNotEnabledNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(autoConnectionReceiver, new IntentFilter("AutoConnectingNotification"));
    }

    /**
     * All four calls share one try, so an exception from one skips those after it.
     */
    private void unregisterReceivers() {
        try {
            if (masterConnectedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterConnectedReceiver);
            }

            if (bluetoothNotEnabledReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(bluetoothNotEnabledReceiver);
            }

            if (autoConnectionReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(autoConnectionReceiver);
            }

            if (masterDisconnectedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only between a connect this fragment started (connectClicked or an accepted
     * auto-connect notice) and the connected notice that follows.
     */
    private boolean attemptedConnectFromScanFragment = false;

    /**
     * Builds the four receivers; each catches its own exceptions, so a failure is printed or
     * logged and the state stays where it got to.
     */
    private void initBroadcastReceiver() {
        // MyLight master connected
        masterConnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent){
                try{
                    // A connection not started here is dropped and scanning restarts, so this
                    // screen moves to the home screen only for its own connects.
                    if( attemptedConnectFromScanFragment == false ){
                        swipeLayout.setRefreshing(false);
                        Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL);
                        startScanning();
                        return;
                    }

                    attemptedConnectFromScanFragment = false;

                    Log.i("CAB", "ScanFragment::masterConnectedReceiver()" );

                    // Unregistered before navigating so later notices do not reach the fragment
                    // being replaced.
                    unregisterReceivers();

                    HomeScreenFragment homeFragment = new HomeScreenFragment();

                    MyLightNavigationItem navItem = new MyLightNavigationItem(getString(R.string.nav_homescreen_fragment), homeFragment);
                    // The fragment is pushed and then marked active under the same navigation
                    // string, so both calls must use the same key.
                    MyLightNavigation.addFragment(getFragmentManager(), navItem);
                    ((MyActivity)Application.getInstance().activity).setActiveFragment(getString(R.string.nav_homescreen_fragment));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        };

        masterDisconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent){

                try
                {
                    // In WAIT a disconnect notice changes nothing and shows no dialog.
                    if( currentState == ConnectionState.WAIT ){
                        return;
                    }

                    // The switch below throws a NullPointerException on a null reason; the catch
                    // then logs it after the state has been reset.
                    MyLightMaster.DisconnectReason reason = (MyLightMaster.DisconnectReason)intent.getSerializableExtra("Reason");

                    Log.i("CAB", "ScanFragment::masterDisconnectedReceiver() in state "+currentState );

                    // In BLINKING a disconnect is not handled as a failed connect. Only BUSY and
                    // COMMUNICATION_ERROR show a dialog, and the state stays BLINKING until the
                    // timer in blinkClicked starts a new scan.
                    if (currentState == ConnectionState.BLINKING)
                    {
                        if (reason == MyLightMaster.DisconnectReason.BUSY) {
                            Utils.showDialog(Application.getContext(), getString(R.string.general_error), getString(R.string.scanner_master_busy));
                        }else if (reason == MyLightMaster.DisconnectReason.COMMUNICATION_ERROR) {
                            Utils.showDialog(Application.getContext(), "Error", getString(R.string.scanner_connection_error));
                        }
                        return;
                    }

                    // For other states the list is reset and a new scan begins before the dialog.
                    // startScanning sets SCANNING, so the WAIT list built just before is replaced
                    // at once.
                    selectedDeviceName = "";
                    currentState = ConnectionState.WAIT;
                    updateMenuItems();
                    startScanning();

                    switch (reason) {

                        // specific error messages for common cases
                        case BUSY:
                            Utils.showDialog(Application.getContext(), getString(R.string.general_error), getString(R.string.scanner_master_busy));
                            break;
                        case PROTOCOL_VERSION:
                            Utils.showDialog(Application.getContext(), getString(R.string.general_error), getString(R.string.scanner_master_version_nok));
                            break;
                        case COMMUNICATION_ERROR:
                            Utils.showDialog(Application.getContext(), getString(R.string.general_error), getString(R.string.scanner_connection_error));
                            break;

                        // other reasons are only logged
                        default:
                            Log.e(TAG, "Unhandled reason: "+reason);
                            break;
                    }
                }catch(Exception ex){
                    Log.e(TAG, "Error with connection", ex);
                }
            }
        };


        autoConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    // First branch: show "connecting to" the named device and mark the connect as
                    // ours so masterConnectedReceiver goes home. Rendering CONNECTING sets
                    // alreadyTriedToConnect, so a second notice takes the else branch. Example:
                    // notice 1 gives CONNECTING with the flag true; notice 2 turns auto-connect
                    // checks off, returns to WAIT and clears the flag.
                    if( alreadyTriedToConnect == false ) {

                        Log.i("CAB", "ScanFragment::autoConnectionReceiver()" );

                        String deviceName = intent.getStringExtra("name");
                        currentState = ConnectionState.CONNECTING;
                        attemptedConnectFromScanFragment= true;
                        selectedDeviceName = deviceName;
                        updateMenuItems();

                        swipeLayout.setRefreshing(true);
                    } else {

                        // Stops the connection handler from raising further auto-connect notices
                        // until startScanning or onViewCreated turns the checks back on.
                        Application.connectionHandler().setShouldCheckAutoConnections(false);
                        currentState = ConnectionState.WAIT;
                        swipeLayout.setRefreshing(false);
                        updateMenuItems();
                        alreadyTriedToConnect = false;
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        };



        bluetoothNotEnabledReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    Log.i("CAB", "ScanFragment::bluetoothNotEnabledReceiver()" );

                    // Any Bluetooth-not-enabled notice moves to BLE_OFF and may open the enable
                    // dialog.
                    handleBluetoothTurnedOff();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        };
    }

    private void handleBluetoothTurnedOff(){
        // With Bluetooth off, updateMenuItems shows only the not-enabled message; the BLE_OFF
        // branch with the pull row is used only if the scanner reports Bluetooth on.
        currentState = ConnectionState.BLE_OFF;
        updateMenuItems();
        bluetoothNagger();
    }

    /**
     * The dialog on screen, or null; each of its three handlers sets it back to null.
     */
    private CustomDialog bluetoothDialog;

    private void showEnableBluetoothDialog() {
        // Returns early while a dialog is showing, so repeated pulls do not stack dialogs.
        if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);

        builder.setMessage(this.getResources().getString(R.string.scanner_bluetooth_enable_message))
                .setTitle(this.getResources().getString(R.string.scanner_bluetooth_enable));

        // Cancel stores the current time as the last nag, so bluetoothNagger waits two more
        // minutes, and stops the spinner.
        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showingBluetoothNagger = false;
                Date d = Calendar.getInstance().getTime();
                lastBluetoothNag = d.getTime();
                bluetoothNaggerOpen = false;
                if (swipeLayout != null)
                    swipeLayout.setRefreshing(false);
                bluetoothDialog = null;
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // After asking the scanner to enable the adapter, a scan starts at once if
                // Bluetooth already reports on; otherwise polling starts from a zero counter.
                Application.scannerInstance().enableBluetoothAdapter();

                showingBluetoothNagger = false;
                Date d = Calendar.getInstance().getTime();
                lastBluetoothNag = d.getTime();
                bluetoothNaggerOpen = false;

                if (!Application.scannerInstance().bluetoothEnabled()) {
                    bluetoothCheckerCounter = 0;
                    checkBLERecursively();
                } else {
                    startScanning();
                }

                bluetoothDialog = null;
            }
        });

        bluetoothDialog = builder.create();
        // Back or an outside touch is handled like Cancel.
        bluetoothDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showingBluetoothNagger = false;
                Date d = Calendar.getInstance().getTime();
                lastBluetoothNag = d.getTime();
                bluetoothNaggerOpen = false;
                if (swipeLayout != null)
                    swipeLayout.setRefreshing(false);
                bluetoothDialog = null;
            }
        });
        bluetoothDialog.show();
    }

    /**
     * Rebuilds the whole list from currentState and the scanner's three device lists, then
     * installs a new adapter. It returns early when the fragment is not added, since getString and
     * getResources need an attached fragment.
     */
    void updateMenuItems() {
        if( isAdded() == false ){
            return;
        }

        // One-shot flag from scanningDone: the spinner stops on the same rebuild that shows the
        // scan results.
        if (shouldStopRefreshing) {
            swipeLayout.setRefreshing(false);
            shouldStopRefreshing = false;
        }

        MyLightScanner scanner = Application.scannerInstance();

        menuItems = new ArrayList<>();

        // Bluetooth off overrides every state: the list holds only the not-enabled message.
        if (Application.getInstance().scanner.bluetoothEnabled()) {
            if (currentState == ConnectionState.SCANNING) {
                CustomListItemImageMessage itm = new CustomListItemImageMessage(getString(R.string.scanner_scanning));
                itm.textColor = R.color.White;
                menuItems.add(itm);
            } else if (currentState == ConnectionState.CONNECTING) {

                // Rendering CONNECTING records that a connect was tried; autoConnectionReceiver
                // reads this.
                alreadyTriedToConnect = true;

                CustomListItemImageMessage itm = new CustomListItemImageMessage(getString(R.string.scanner_connecting_to) + " " + selectedDeviceName);
                itm.textColor = R.color.White;
                menuItems.add(itm);
            } else if (currentState == ConnectionState.BLINKING) {
                CustomListItemImageMessage itm = new CustomListItemImageMessage(getString(R.string.scanner_blinking) + " " + selectedDeviceName);
                itm.textColor = R.color.White;
                menuItems.add(itm);
            } else if (currentState == ConnectionState.BLE_OFF) {
                CustomListPullToRefresh ptr = new CustomListPullToRefresh(R.color.White, getString(R.string.scanner_pull_to_refresh), R.drawable.refresh_arrow, true);
                menuItems.add(ptr);

                CustomListItemImageMessage itm = new CustomListItemImageMessage(getString(R.string.scanner_bluetooth_not_enabled));
                itm.textColor = R.color.White;
                menuItems.add(itm);
            } else if (currentState == ConnectionState.WAIT &&
                    scanner.getConnectableDevices().isEmpty() &&
                    scanner.getUncommissionedDevices().isEmpty() &&
                    scanner.getUpdatingDevices().isEmpty()) {

                // WAIT with all three device lists empty shows a pull row and a no-lights message.
                CustomListPullToRefresh ptr = new CustomListPullToRefresh(R.color.White, getString(R.string.scanner_pull_to_refresh), R.drawable.refresh_arrow, true);
                menuItems.add(ptr);

                CustomListItemImageMessage itm = new CustomListItemImageMessage(getString(R.string.scanner_noLightsFound));
                itm.textColor = R.color.White;
                menuItems.add(itm);
            } else {

                // Only WAIT with at least one device reaches here. Sections follow in the order
                // connectable, updating, unconfigured, each under a header only when non-empty.
                // Example: 2 connectable and 1 unconfigured give pull row, header, light, light,
                // header, light, so position 2 connects to the first light.
                CustomListPullToRefresh ptr = new CustomListPullToRefresh(R.color.White, getString(R.string.scanner_pull_to_refresh), R.drawable.refresh_arrow, true);
                menuItems.add(ptr);

                // Lights that accept connections:
                List<BluetoothDevice> connectableDevices = scanner.getConnectableDevices();
                if (connectableDevices.size() > 0) {
                    menuItems.add(new CustomListItemHeader(getResources().getString(R.string.scanner_select_light)));
                    for (final BluetoothDevice device : connectableDevices) {
                        // The icon blinks the light and a tap on the row connects to it.
                        final CustomListItem deviceItem = new CustomListItem(device.getName(), R.drawable.icon_blink, R.drawable.icon_blink_inverted, true);

                        deviceItem.onIconClick = new Runnable() {
                            @Override
                            public void run() {
                                // The button animates first and the blink request follows 500 ms
                                // later; exceptions from it are only printed.
                                deviceItem.animateButton();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            blinkClicked(device);
                                        }catch(Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                }, 500);
                            }
                        };
                        deviceItem.onClick = new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                connectClicked(device);
                                // listItemClicked ignores the result, so null is returned.
                                return null;
                            }
                        };

                        menuItems.add(deviceItem);
                    }
                }

                // Lights that are in the process of being updated:
                List<BluetoothDevice> updatingDevices = scanner.getUpdatingDevices();
                if (updatingDevices.size() > 0) {

                    menuItems.add(new CustomListItemHeader(getResources().getString(R.string.scanner_system_update_in_progress)));
                    for (final BluetoothDevice device : updatingDevices) {
                        // Updating lights get no icons and gray italic text; a tap only explains
                        // that an update is running.
                        final CustomListItem deviceItem = new CustomListItem(device.getName(), 0, 0, true);
                        deviceItem.textColor = R.color.MediumGray;
                        deviceItem.textStyle = Typeface.ITALIC;
                        deviceItem.onClick = new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Utils.showDialog(Application.getContext(), getString(R.string.scanner_system_updating_title), getString(R.string.scanner_system_updating_message));
                                return null;
                            }
                        };
                        menuItems.add(deviceItem);
                    }
                }

                // Lights that are not yet configured:
                List<BluetoothDevice> uncommissionedDevices = scanner.getUncommissionedDevices();
                if (uncommissionedDevices.size() > 0) {

                    menuItems.add(new CustomListItemHeader(getResources().getString(R.string.scanner_unconfigured_system)));
                    for (final BluetoothDevice device : uncommissionedDevices) {
                        // Unconfigured lights look the same as updating ones; a tap explains that
                        // the system is not set up.
                        final CustomListItem deviceItem = new CustomListItem(device.getName(), 0, 0, true);
                        deviceItem.textColor = R.color.MediumGray;
                        deviceItem.textStyle = Typeface.ITALIC;
                        deviceItem.onClick = new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Utils.showDialog(Application.getContext(), getString(R.string.scanner_system_unconfigured_title), getString(R.string.scanner_system_unconfigured_message));
                                return null;
                            }
                        };
                        menuItems.add(deviceItem);
                    }
                }
            }
        } else {
            CustomListItemImageMessage itm = new CustomListItemImageMessage(getString(R.string.scanner_bluetooth_not_enabled));
            itm.textColor = R.color.White;
            menuItems.add(itm);
        }

        try{
            // A new adapter is built each time; an exception is logged and the previous adapter
            // stays on screen.
            setListAdapter(new CustomAdapter(getActivity(), menuItems));
        }catch (Exception ex){
            Log.e("CAB", "ScanFragment::updateMenuItems()" + " Exception: "+ex.getMessage());
        }

    }

    private void bluetoothNagger() {
        // bluetoothNaggerOpen blocks re-entry while the nagger's dialog is open; its buttons and
        // its cancel listener clear it.
        if (bluetoothNaggerOpen) {
            return;
        }

        // A dialog opens only when more than BLUETOOTH_NAGGER_INTERVAL has passed since the last
        // nag and Bluetooth is still off. Example: Cancel at t=0, then a notice at t=90 s gives
        // diff 90000, which is not above 120000, so nothing happens; a notice at t=130 s opens it.
        Date d = Calendar.getInstance().getTime();
        long newNag = d.getTime();
        long diff = newNag - lastBluetoothNag;

        if (showingBluetoothNagger == false && diff > BLUETOOTH_NAGGER_INTERVAL) {
            // The time is stored even when Bluetooth turns out to be on and no dialog opens.
            lastBluetoothNag = newNag;

            if (!Application.scannerInstance().bluetoothEnabled()) {
                bluetoothNaggerOpen = true;
                showEnableBluetoothDialog();
            }
        }
    }

    /**
     * With Bluetooth off a pull always opens the enable dialog, bypassing the nagger interval.
     * Otherwise a pull is ignored unless idle in WAIT or BLE_OFF (Bluetooth turned on again), so
     * it cannot restart a scan or disturb a connect or blink.
     */
    public void onRefresh() {
        if (!Application.getInstance().scanner.bluetoothEnabled()) {
            showEnableBluetoothDialog();

            return;
        }

        // The spinner started by the swipe gesture is left as it is when the pull is ignored.
        if( currentState != ConnectionState.WAIT && currentState != ConnectionState.BLE_OFF )
            return;

        Log.d("CAB", "ScanFragment::onRefresh()");

        startScanning();
    }

    private int bluetoothCheckerCounter = 0;
    /**
     * Created with the fragment, bound to the Looper of the thread that builds it; the polls in
     * checkBLERecursively run there.
     */
    private Handler bluetoothCheckerHandler = new Handler();

    /**
     * Polls every 500 ms after the user agreed to enable Bluetooth, since the adapter turns on
     * asynchronously. The counter allows 10 retries (about 5 s beyond the first check) and is
     * reset when the user agrees to enable Bluetooth and on success.
     */
    private void checkBLERecursively() {

        bluetoothCheckerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    if (Application.scannerInstance().bluetoothEnabled()) {
                        // On success the counter is reset and a scan starts; when the limit is
                        // reached polling stops silently and the state stays as it was.
                        bluetoothCheckerCounter = 0;
                        startScanning();
                    } else {
                        if (bluetoothCheckerCounter < 10) {
                            bluetoothCheckerCounter++;
                            checkBLERecursively();
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * The row shows "connecting to" before the connect request goes out. Auto-connect checks are
     * turned off so the connection handler does not start its own connect, and the master is put
     * in NORMAL mode. The flag set last lets masterConnectedReceiver go home instead of
     * disconnecting.
     */
    private void connectClicked(BluetoothDevice device) {
        Log.d("CAB", "ScanFragment::connectClicked()");
        currentState = ConnectionState.CONNECTING;
        selectedDeviceName = device.getName();
        updateMenuItems();
        swipeLayout.setRefreshing(true);

        Application.connectionHandler().setShouldCheckAutoConnections(false);

        Application.masterInstance().connectionMode = MyLightMaster.ConnectionMode.NORMAL ;

        Application.scannerInstance().connectDevice(device);

        attemptedConnectFromScanFragment = true;
    }

    /**
     * The blink request goes out first; BLINKING then keeps disconnect notices from resetting the
     * list while the light blinks.
     */
    private void blinkClicked(BluetoothDevice device) {
        Log.d("CAB", "ScanFragment::blinkClicked()");
        Application.scannerInstance().blinkDevice(device);
        currentState = ConnectionState.BLINKING;
        selectedDeviceName = device.getName();
        updateMenuItems();
        // After 10 s a new scan starts if the screen is still shown and blinking, which moves the
        // state out of BLINKING even if no disconnect notice came.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentState == ConnectionState.BLINKING && isAdded()) startScanning();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 10000);
    }

    /**
     * The position indexes menuItems directly, so it is only correct while that list matches the
     * adapter. Rows without an onClick do nothing, and exceptions from a callback are printed.
     */
    private void listItemClicked(int position) {
        CustomListItem item = menuItems.get(position);
        if (item != null) {
            try {
                if (item.onClick != null)
                    item.onClick.call();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * While the connection handler reports the app in the background, only a log line is written.
     * Otherwise one scan of UPDATE_PERIOD runs, the state becomes SCANNING, auto-connect checks
     * are re-enabled and scanningDone is scheduled. Each call schedules its own timer: with calls
     * at 0 and 2000 ms, state returns to WAIT at 3000 ms and the 5000 ms timer finds WAIT and does
     * nothing.
     */
    void startScanning() {
        if (!Application.connectionHandler().appIsInBackground()) {
            Log.d("CAB", "ScanFragment::startScanning()");
            Application.scannerInstance().scanForMasters(UPDATE_PERIOD);
            currentState = ConnectionState.SCANNING;
            swipeLayout.setRefreshing(true);

            Application.connectionHandler().setShouldCheckAutoConnections(true);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        scanningDone();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }, UPDATE_PERIOD);

            // Called after the state change, so the list shows the scanning message.
            updateMenuItems();
        } else {
            Log.d("CAB", "ScanFragment::startScanning() failed...");
        }
    }

    /**
     * Acts only if still SCANNING; a connect, blink or Bluetooth-off during the scan keeps its
     * state. The rebuild is skipped while a master is connecting, leaving shouldStopRefreshing set
     * for the next rebuild.
     */
    private void scanningDone() {
        Log.d("CAB", "ScanFragment::scanningDone()");
        if (currentState == ConnectionState.SCANNING) {
            currentState = ConnectionState.WAIT;
            shouldStopRefreshing = true;
            if (!Application.masterInstance().isConnecting()) {
                updateMenuItems();
            }
        }
    }
}
