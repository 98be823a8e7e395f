/*
 * Runs the commissioner's Bluetooth search for masters and the connection to one of them as a
 * small state machine held in currentState. A scan can start only from WAIT. Two seconds after it
 * starts, the list is rebuilt from the scanner's uncommissioned, idle and busy device lists.
 * Tapping a row connects: at once for uncommissioned masters, after a four-digit pin dialog for
 * idle and busy ones. Tapping a row's icon makes the device blink for ten seconds. Local
 * broadcasts, registered in onStart and removed in onStop, onDetach or after a successful sync,
 * feed connect, disconnect, sync and Bluetooth-off events back into the state machine, and a
 * successful sync moves on to the new-master setup or to the commissioner menu.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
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
import se.selnezo.mylight.ui.customList.CustomListItemIconLeftRight;
import se.selnezo.mylight.ui.customList.CustomListItemImageMessage;
import se.selnezo.mylight.ui.customList.CustomListPullToRefresh;

/**
 * Implements OnRefreshListener so that pulling down the swipe layout runs onRefresh and with it a
 * scan.
 */
public class CommissionerScannerFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Milliseconds between starting a scan and rebuilding the list from what the scanner holds at
     * that moment. The scan length itself is set separately by SCAN_PERIOD_LONG, so devices found
     * after this delay appear only on a later rebuild.
     */
    private static final int UPDATE_PERIOD = 2000;

    /**
     * WAIT is idle and is the only state in which scanForMasters starts a scan. SCAN spans the
     * delay before the list rebuild. UNCOMMISSIONED and CONNECTING mark a connection to an
     * uncommissioned master or to a pin-protected one. AUTHENTICATING follows once the typed pin
     * has been handed to the master. BLINK holds while a device blinks, and disconnects are
     * ignored during it.
     */
    public enum ConnectionState { WAIT, SCAN, UNCOMMISSIONED, BLINK, AUTHENTICATING, CONNECTING }

    /**
     * Lives on the fragment instance, so it survives the view being recreated. After a synced
     * uncommissioned master it stays UNCOMMISSIONED, and onViewCreated then opens the menu
     * directly.
     */
    private ConnectionState currentState;
    /**
     * The rows currently shown. Every rebuild replaces this list and the adapter together, so a
     * position from the list view indexes the same list in listItemClicked.
     */
    private ArrayList<CustomListItem> menuItems;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Pin typed in the dialog, or 0 when none was typed. It is reset to 0 at each scan start and
     * copied to the master only for a WAIT or CONNECTING connection.
     */
    private int inputPinCode;
    /**
     * Set when a disconnect arrives in CONNECTING. The next masterConnected consumes it by tearing
     * that connection down.
     */
    private boolean failedConnectionAttempt;

    /**
     * Each receiver only forwards to a private method and prints any exception, so a failure while
     * handling a broadcast never escapes onReceive.
     */
    BroadcastReceiver updateMenuReceiver;
    BroadcastReceiver masterConnectedReceiver;
    BroadcastReceiver masterDisconnectedReceiver;
    BroadcastReceiver commissionerSyncedReceiver;
    BroadcastReceiver bluetoothNotEnabledReceiver;

    /**
     * Starts in WAIT so that the first scan can run, with no pin and no failed attempt pending.
     */
    public CommissionerScannerFragment() {
        super();
        currentState = ConnectionState.WAIT;
        inputPinCode = 0;
        failedConnectionAttempt = false;
    }

    /**
     * The arguments bundle is empty; the fragment reads no parameters from it.
     */
    public static CommissionerScannerFragment newInstance()
    {
        CommissionerScannerFragment fragment = new CommissionerScannerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // ListFragment needs this layout to hold a ListView with id android.R.id.list, and
        // onViewCreated also looks up swipe_container in it.
        return inflater.inflate(R.layout.fragment_commissioner_scanner, container, false);
    }

    /**
     * Called by the swipe layout when the user pulls; like every scanForMasters call, it does
     * nothing unless the state is WAIT.
     */
    @Override
    public void onRefresh() {
        // Refresh list.
        scanForMasters();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        // A fresh view clears any pending failed-attempt flag, so it cannot reject the first
        // connection made from this screen.
        failedConnectionAttempt = false;

        // Users without the commissioner flag are sent back one step in the back stack.
        if (!Application.userInstance().getCommissioner())
        {
            getFragmentManager().popBackStack();

        }

        getActivity().getActionBar().setTitle("  " + getResources().getString(R.string.commissioner_title));

        getListView().setDividerHeight(0);

        getView().setBackgroundColor(getResources().getColor(R.color.LightGray));
        getListView().setSelector(R.color.FirstTransparentBlack);

        // Reached when returning here with the master still connected after an uncommissioned
        // master was synced. The commissioner data is resynced and the menu opened, and the return
        // skips the rest of the setup, including the first scan.
        if (Application.masterInstance().isConnected() && currentState == ConnectionState.UNCOMMISSIONED) {
            // Master is already connected.
            Application.masterInstance().syncCommissionerData();

            // Go to next fragment
            CommissionerMenuFragment fragment = new CommissionerMenuFragment();
            MyLightNavigationItem navItem = new MyLightNavigationItem(getString(R.string.nav_commissioner_menu_fragment), fragment);
            // The menu entry is pushed first, then marked as the active fragment on the activity.
            MyLightNavigation.addFragment(getFragmentManager(), navItem);
            ((MyActivity)Application.getInstance().activity).setActiveFragment(getString(R.string.nav_commissioner_menu_fragment));


            return;
        } else if (Application.masterInstance().isConnected() || Application.masterInstance().isConnecting()) {
            // Disconnect master
            Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL);
        }

        // Any other connected or connecting master has just been hard-disconnected, and a stale
        // UNCOMMISSIONED without a connection lands here too. Resetting to WAIT lets the first
        // scan run.
        currentState = ConnectionState.WAIT;

        // Row taps are routed to listItemClicked, which runs the tapped row's onClick callable.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                listItemClicked(position);
            }
        });
        // Keeps the rows' child views from taking focus, so that a tap reaches the item-click
        // listener instead of being taken by a child.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // The refresh spinner shows from the start; updateListItems or bluetoothNotEnabled turns
        // it off.
        swipeLayout.setRefreshing(true);

        updateMenuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Rebuilds the list whenever this receiver fires.
                    updateListItems();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        masterConnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    masterConnected();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        masterDisconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The dialogs shown here depend only on the disconnect reason, and
                    // masterDisconnected then applies the state logic.
                    MyLightMaster.DisconnectReason disconnectReason = (MyLightMaster.DisconnectReason) intent.getSerializableExtra("Reason");
                    if (disconnectReason == MyLightMaster.DisconnectReason.COMMUNICATION_ERROR) {
                        Utils.showDialog(Application.getContext(), getString(R.string.general_error), getString(R.string.scanner_connection_error));
                    } else if (disconnectReason == MyLightMaster.DisconnectReason.BUSY) {
                        Utils.showDialog(Application.getContext(), getString(R.string.general_error), getString(R.string.scanner_master_busy));
                    }
                    // Runs for every reason, NORMAL included, after any error dialog.
                    masterDisconnected();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        commissionerSyncedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A missing "success" extra counts as a failed sync.
                    commissionerDataSynced(intent.getBooleanExtra("success", false));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        bluetoothNotEnabledReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    bluetoothNotEnabled();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Emulate pull to refresh
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Posting defers the first scan until onViewCreated has returned and the list
                // view, listener and swipe layout are all set up.
                scanForMasters();
            }
        });
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Receivers are removed here and again in onStop. unregisterReceivers catches any
        // exception, so calling it a second time does not propagate one.
        unregisterReceivers();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceivers();
    }

    @Override
    public void onStart() {
        super.onStart();
        // All four use the application context's LocalBroadcastManager, the same instance
        // unregisterReceivers uses. The receivers are created in onViewCreated, which the fragment
        // lifecycle runs before onStart. The filter names must match the strings the sender
        // broadcasts.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterConnectedReceiver, new IntentFilter("MasterConnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterDisconnectedReceiver, new IntentFilter("MasterDisconnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(bluetoothNotEnabledReceiver, new IntentFilter("BluetoothNotEnabledNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(commissionerSyncedReceiver, new IntentFilter("CommissionerSyncedNotification"));
    }

    private void unregisterReceivers() {
        // The null checks cover receivers that were never created. One try covers all five calls,
        // so an exception in one skips the ones after it.
        try {
            if (updateMenuReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(updateMenuReceiver);
            }
            if (masterConnectedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterConnectedReceiver);
            }
            if (masterDisconnectedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
            }
            if (bluetoothNotEnabledReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(bluetoothNotEnabledReceiver);
            }
            if (commissionerSyncedReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected void scanForMasters()
    {
        // With Bluetooth off, only the notice is shown and currentState is left unchanged.
        if (!Application.scannerInstance().bluetoothEnabled()) {
            bluetoothNotEnabled();
            return;
        }

        // In any other state the call does nothing, so a pull during a scan, connection or blink
        // does not start a second scan.
        if (currentState == ConnectionState.WAIT) {
            try {
                // Clears the pin from any earlier attempt, so an uncommissioned connection made
                // from this scan's list reaches masterConnected with inputPinCode 0.
                inputPinCode = 0;
                menuItems = new ArrayList<CustomListItem>();
                // Until the rebuild, the list holds only the scanning message.
                menuItems.add(new CustomListItemImageMessage(getString(R.string.scanner_scanning)));
                setListAdapter(new CustomAdapter(getActivity(), menuItems));
            } catch (Exception ex) {
                android.util.Log.e("CoScan::scanForMasters", "Exception: " + ex.getMessage());
            }
            // SCAN lasts until the timer below fires, and it is what blocks further scans in the
            // meantime.
            currentState = ConnectionState.SCAN;

            Application.scannerInstance().scanForMasters(MyLightScanner.SCAN_PERIOD_LONG);

            // After UPDATE_PERIOD (2000 ms), the state goes back to WAIT whatever it is then, and
            // the rows are rebuilt from the scanner's current device lists.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        currentState = ConnectionState.WAIT;
                        updateListItems();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, UPDATE_PERIOD);
        }
    }

    /**
     * Builds a fresh row list. In BLINK it holds only the blinking message. Otherwise it holds the
     * pull row, then a header plus one row per device for each non-empty group in the order
     * uncommissioned, idle, busy. For example, one uncommissioned and two idle devices give six
     * rows, and position 4 is the first idle master.
     */
    private void updateListItems()
    {
        // Timers and broadcasts can call this after the fragment has been detached, when resources
        // and the activity are unavailable, so it returns early then.
        if (!isAdded()) {
            return;
        }
        // Any rebuild ends the pull-to-refresh spinner.
        swipeLayout.setRefreshing(false);
        menuItems = new ArrayList<CustomListItem>();

        if (currentState == ConnectionState.BLINK)
        {
            menuItems.add(new CustomListItemImageMessage(getString(R.string.scanner_blinking)));
        }
        else
        {
            // Pull to refresh menu item
            menuItems.add(new CustomListPullToRefresh(R.color.Primary, getString( R.string.scanner_pull_to_refresh), R.drawable.refresh_arrow_commissioner, true));


            // Uncommissioned masters: tapping a row connects immediately, with no pin dialog.
            if (Application.scannerInstance().getUncommissionedDevices().size() > 0)
            {
                if (isAdded()) {
                    menuItems.add(new CustomListItemHeader(getResources().getString(R.string.commissioner_new_master), getResources().getColor(R.color.Primary)));
                }

                for (int i = 0; i < Application.scannerInstance().getUncommissionedDevices().size(); i++) {
                    final BluetoothDevice device = Application.scannerInstance().getUncommissionedDevices().get(i);

                    final CustomListItemIconLeftRight deviceItem = new CustomListItemIconLeftRight(R.drawable.icon_blink, R.drawable.icon_blink_inverted, device.getName(), R.drawable.icon_chevron, true);
                    deviceItem.bgColor = getResources().getColor(R.color.White);
                    deviceItem.textColor = R.color.Black;
                    deviceItem.iconColor = R.color.Primary;
                    deviceItem.iconRightColor = R.color.Black;
                    deviceItem.dividerColor = R.color.FirstTransparentBlack;

                    // The icon tap animates first and waits 500 ms before switching to BLINK. The
                    // animation is therefore seen before the list is replaced by the blinking
                    // message.
                    deviceItem.onIconClick = new Runnable() {
                        @Override
                        public void run() {
                            deviceItem.animateButton();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        currentState = ConnectionState.BLINK;
                                        updateListItems();
                                        blink(device);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 500);
                        }
                    };
                    deviceItem.onClick = new Callable<Integer>() {
                        public Integer call() {
                            // Set before connectTo, which keeps UNCOMMISSIONED as it is, so that
                            // masterConnected sends pin 0 and the sync later opens the new-master
                            // setup.
                            currentState = ConnectionState.UNCOMMISSIONED;
                            connectTo(device);
                        return null; }
                    };
                    menuItems.add(deviceItem);
                }
            }

            // Idle masters: tapping a row asks for a pin before connecting.
            if (Application.scannerInstance().getIdleDevices().size() > 0)
            {
                if (isAdded()) {
                    menuItems.add(new CustomListItemHeader(getResources().getString(R.string.commissioner_existing_master), getResources().getColor(R.color.Primary)));
                }

                for (int i = 0; i < Application.scannerInstance().getIdleDevices().size(); i++) {
                    final BluetoothDevice device = Application.scannerInstance().getIdleDevices().get(i);

                    final CustomListItemIconLeftRight deviceItem = new CustomListItemIconLeftRight(R.drawable.icon_blink, R.drawable.icon_blink_inverted, device.getName(), R.drawable.icon_chevron, true);
                    deviceItem.bgColor = getResources().getColor(R.color.White);
                    deviceItem.textColor = R.color.Black;
                    deviceItem.iconColor = R.color.Primary;
                    deviceItem.iconRightColor = R.color.Black;
                    deviceItem.dividerColor = R.color.FirstTransparentBlack;

                    deviceItem.onIconClick = new Runnable() {
                        @Override
                        public void run() {
                            deviceItem.animateButton();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        currentState = ConnectionState.BLINK;
                                        updateListItems();
                                        blink(device);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 500);
                        }
                    };
                    deviceItem.onClick = new Callable<Integer>() {
                        public Integer call() {

                            // WAIT lets connectTo switch to CONNECTING. It also lets a cancelled
                            // dialog start a new scan, since scanForMasters acts only in WAIT.
                            currentState = ConnectionState.WAIT;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.commissioner_scanner_enter_pin_code));
                            builder.setMessage("");

                            final EditText inputPin = new EditText(getActivity());
                            // The length filter caps the pin at four characters; the number input
                            // type keeps them to digits.
                            inputPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                            inputPin.setHint(getString(R.string.commissioner_scanner_pincode_hint));
                            // The number input type with the password variation masks the typed
                            // digits.
                            inputPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            builder.setView(inputPin);

                            builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        // Prefixing "0" makes an empty field parse as 0 and leaves
                                        // typed digits unchanged in value. For example, "0427"
                                        // becomes "00427" and parses to 427, the same as "427".
                                        // Four digits cannot overflow an int.
                                        inputPinCode = Integer.parseInt("0" + inputPin.getText().toString());
                                        connectTo(device);
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                        // If parsing or connecting throws, the screen goes back to
                                        // scanning instead of connecting.
                                        scanForMasters();
                                    }

                                    dialog.dismiss();
                                }
                            });

                            builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The state is still WAIT from the row tap, so this scan
                                    // actually runs.
                                    scanForMasters();
                                    dialog.dismiss();
                                }
                            });

                            // show() returns the dialog, which the cancel listener and the Enter
                            // handler below refer to.
                            final AlertDialog dialog = builder.show();

                            // Back or a touch outside the dialog cancels it and restarts the scan,
                            // the same as the Cancel button. dismiss() alone does not run this
                            // listener.
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    scanForMasters();
                                }
                            });

                            inputPin.setOnKeyListener(new View.OnKeyListener()
                            {
                                @Override
                                public boolean onKey(final View view, int keyCode, KeyEvent keyEvent)
                                {

                                    // Enter from the keypad hides the keyboard, closes the dialog
                                    // and then connects with the parsed pin. The key is consumed
                                    // either way, and a failure here is only logged, with no
                                    // rescan.
                                    if (KeyEvent.KEYCODE_ENTER == keyCode) // The keypad OK button pressed
                                    {
                                        try
                                        {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(inputPin.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                                            dialog.dismiss();

                                            inputPinCode = Integer.parseInt("0" + inputPin.getText().toString());
                                            connectTo(device);
                                        }
                                        catch (Exception ex)
                                        {
                                            android.util.Log.e("inputPin::onKey", " Exception " + ex.getMessage());
                                        }

                                        return true;
                                    }

                                    return false;
                                }
                            });


                            // Posted so the field is attached to the shown dialog before it takes
                            // focus and the soft keyboard is requested for it.
                            inputPin.post(new Runnable()
                            {
                                public void run()
                                {
                                    inputPin.requestFocusFromTouch();
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(inputPin, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });

                            return null;
                        }
                    };
                    menuItems.add(deviceItem);
                }
            }

            // Busy masters get the same blink icon and pin dialog as idle ones. A disconnect with
            // reason BUSY is reported by the disconnect receiver.
            if (Application.scannerInstance().getBusyDevices().size() > 0)
            {
                if (isAdded()) {
                    menuItems.add(new CustomListItemHeader(getResources().getString(R.string.commissioner_busy_master), getResources().getColor(R.color.Primary)));
                }

                for (int i = 0; i < Application.scannerInstance().getBusyDevices().size(); i++) {
                    final BluetoothDevice device = Application.scannerInstance().getBusyDevices().get(i);

                    final CustomListItemIconLeftRight deviceItem = new CustomListItemIconLeftRight(R.drawable.icon_blink, R.drawable.icon_blink_inverted, device.getName(), R.drawable.icon_chevron, true);
                    deviceItem.bgColor = getResources().getColor(R.color.White);
                    deviceItem.textColor = R.color.Black;
                    deviceItem.iconColor = R.color.Primary;
                    deviceItem.iconRightColor = R.color.Black;
                    deviceItem.dividerColor = R.color.FirstTransparentBlack;

                    deviceItem.onIconClick = new Runnable() {
                        @Override
                        public void run() {
                            deviceItem.animateButton();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        currentState = ConnectionState.BLINK;
                                        updateListItems();
                                        blink(device);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 500);
                        }
                    };
                    deviceItem.onClick = new Callable<Integer>() {
                        public Integer call() {

                            // Same as the idle group: WAIT lets connectTo move to CONNECTING and
                            // lets a cancel rescan.
                            currentState = ConnectionState.WAIT;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.commissioner_scanner_enter_pin_code));
                            builder.setMessage("");

                            final EditText inputPin = new EditText(getActivity());
                            inputPin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                            inputPin.setHint(getString(R.string.commissioner_scanner_pincode_hint));
                            inputPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            builder.setView(inputPin);

                            builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    try
                                    {
                                        // Same "0" prefix as for idle masters: an empty field
                                        // gives pin 0.
                                        inputPinCode = Integer.parseInt("0" + inputPin.getText().toString());
                                        connectTo(device);
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                        scanForMasters();
                                    }

                                    dialog.dismiss();
                                }
                            });

                            builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    scanForMasters();
                                    dialog.dismiss();
                                }
                            });

                            final AlertDialog dialog = builder.show();

                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    scanForMasters();
                                }
                            });

                            inputPin.setOnKeyListener(new View.OnKeyListener()
                            {
                                @Override
                                public boolean onKey(final View view, int keyCode, KeyEvent keyEvent)
                                {

                                    if (KeyEvent.KEYCODE_ENTER == keyCode) // The keypad OK button pressed
                                    {
                                        try
                                        {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(inputPin.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                                            dialog.dismiss();

                                            inputPinCode = Integer.parseInt("0" + inputPin.getText().toString());
                                            connectTo(device);
                                        }
                                        catch (Exception ex)
                                        {
                                            android.util.Log.e("inputPin::onKey", " Exception " + ex.getMessage());
                                        }

                                        return true;
                                    }

                                    return false;
                                }
                            });


                            inputPin.post(new Runnable()
                            {
                                public void run()
                                {
                                    inputPin.requestFocusFromTouch();
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(inputPin, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });

                            return null;
                        }
                    };
                    menuItems.add(deviceItem);
                }
            }

            // When all three lists are empty, the no-lights message follows the pull row.
            if (Application.scannerInstance().getUncommissionedDevices().isEmpty() &&
                    Application.scannerInstance().getIdleDevices().isEmpty() &&
                    Application.scannerInstance().getBusyDevices().isEmpty())
            {
                menuItems.add(new CustomListItemImageMessage(getString(R.string.scanner_noLightsFound)));
            }
        }

        try
        {
            // Each rebuild installs a new adapter over the new row list.
            setListAdapter(new CustomAdapter(getActivity(), menuItems));
        }
        catch (Exception ex)
        {
            android.util.Log.e("CommissionerScanner", "updateListItems::Exception: " + ex.getMessage());
        }
    }


    /**
     * Replaces the list with a single connecting message, so none of the device rows remain to be
     * tapped while the connection is pending.
     */
    private void connectTo(BluetoothDevice device) {
        try {
            menuItems = new ArrayList<CustomListItem>();
            menuItems.add(new CustomListItemImageMessage(getString(R.string.scanner_connecting_to) + " " + device.getName()));
            setListAdapter(new CustomAdapter(getActivity(), menuItems));


            // WAIT becomes CONNECTING, while UNCOMMISSIONED is kept, so that masterConnected can
            // tell the two kinds of connection apart.
            if (currentState != ConnectionState.UNCOMMISSIONED)
                currentState = ConnectionState.CONNECTING;
        }
        catch (Exception ex)
        {
            android.util.Log.e("CommissionerScanner", "connectTo::Exception: " + ex.getMessage());
        }
        // The mode and the connect request sit outside the try, so they run even if the list
        // update failed.
        Application.masterInstance().connectionMode = MyLightMaster.ConnectionMode.COMMISSIONER;
        Application.scannerInstance().connectDevice(device);
    }

    /**
     * Starts the blink, then after 10000 ms returns to WAIT, rebuilds the list and starts a new
     * scan. Until then the state stays BLINK, so scans are refused and disconnects are ignored.
     */
    private void blink(BluetoothDevice device) {
        Application.scannerInstance().blinkDevice(device);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    currentState = ConnectionState.WAIT;
                    updateListItems();
                    scanForMasters();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }, 10000);

    }

    private void masterConnected() {
        // If a previous CONNECTING attempt dropped, the next connection is torn down and an error
        // is shown. The flag is cleared and the state returns to WAIT, so only one connection per
        // failure is rejected and its disconnect starts a new scan.
        if (failedConnectionAttempt) {

            // Tears down the connection that arrived after a failed attempt. Its disconnect then
            // finds WAIT and starts a scan.
            Application.masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.NORMAL);
            failedConnectionAttempt = false;
            Utils.showDialog(Application.getContext(), "Error", getString(R.string.scanner_connection_error));
            currentState = ConnectionState.WAIT;
            return;
        }

        try
        {
            switch(currentState)
            {
                // WAIT and CONNECTING both hand the typed pin to the master and move to
                // AUTHENTICATING. A disconnect in that state is then reported as a rejected pin.
                case WAIT:
                case CONNECTING:
                    currentState = ConnectionState.AUTHENTICATING;
                    Application.masterInstance().pinCode = inputPinCode;
                    Application.masterInstance().masterUnit().setCommissionerMode(true);
                    break;
                // An uncommissioned master gets pin 0 and the state stays UNCOMMISSIONED for
                // commissionerDataSynced.
                case UNCOMMISSIONED:
                    Application.masterInstance().pinCode = 0;
                    Application.masterInstance().masterUnit().setCommissionerMode(true);
                    break;
                // In SCAN, BLINK or AUTHENTICATING the connection is left as it is, with no pin
                // set.
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
            // Any exception while handing over the pin or switching commissioner mode is shown as
            // an unaccepted pin, and scanning restarts from WAIT.
            Toast.makeText(getActivity(), getString(R.string.commissioner_scanner_error_pin_unaccepted), Toast.LENGTH_SHORT).show();

            currentState = ConnectionState.WAIT;
            scanForMasters();
        }
    }

    private void masterDisconnected() {
        // A disconnect during BLINK changes nothing; blink's own timer returns the screen to WAIT
        // and rescans.
        if (currentState == ConnectionState.BLINK)
        {
            return;
        }

        try
        {
            // A disconnect while AUTHENTICATING is taken as the master refusing the pin.
            if (currentState == ConnectionState.AUTHENTICATING )
            {
                Toast.makeText(getActivity(), getString(R.string.commissioner_scanner_error_pin_unaccepted), Toast.LENGTH_SHORT).show();
            }

        }
        catch (Exception ex)
        {
            android.util.Log.e("CommissionerScanner", "masterDisconnected::Exception: " + ex.getMessage());
        }

        // Marks a CONNECTING attempt that dropped, so masterConnected rejects the next connection.
        if (currentState == ConnectionState.CONNECTING) {
            failedConnectionAttempt = true;
        }

        // Every disconnect outside BLINK ends in WAIT followed by a new scan.
        currentState = ConnectionState.WAIT;
        scanForMasters();
    }

    private void bluetoothNotEnabled() {

        // Both the receiver and scanForMasters can call this while the fragment is detached, so it
        // returns early then.
        if (!isAdded()) {
            return;
        }

        // Stops the spinner and replaces the list with the Bluetooth notice, leaving currentState
        // unchanged.
        swipeLayout.setRefreshing(false);

        try {
            menuItems = new ArrayList<CustomListItem>();
            menuItems.add(new CustomListItemImageMessage(getString(R.string.scanner_bluetooth_not_enabled)));
            setListAdapter(new CustomAdapter(getActivity(), menuItems));
        } catch (Exception e) {
            android.util.Log.e("CommissionerScanner", "bluetoothNotEnabled::Exception: " + e.getMessage());
        }
    }

    private void listItemClicked(int position) {
        // The position from the list view indexes menuItems, which always belongs to the adapter
        // most recently set.
        CustomListItem listItem = menuItems.get(position);

        if (listItem != null) {
            try {
                Callable<Integer> onClick = listItem.onClick;
                // A row with a null onClick does nothing when tapped; an exception from a callable
                // is printed and swallowed.
                if (onClick != null) {
                    onClick.call();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void commissionerDataSynced(boolean success) {
        if (success) {
            try {
                // Receivers are removed first, so broadcasts arriving during the move to the next
                // fragment no longer drive this state machine.
                unregisterReceivers();
            } catch(Exception e) {
                e.printStackTrace();
            }

            switch(currentState)
            {
                // The state is left UNCOMMISSIONED, so onViewCreated opens the menu directly if
                // this screen is shown again with the master connected.
                case UNCOMMISSIONED:
                    CommissionerNewMasterSetupFragment fragment = new CommissionerNewMasterSetupFragment();
                    MyLightNavigationItem navItem = new MyLightNavigationItem(getString(R.string.nav_commissioner_new_master_setup_fragment), fragment);
                    ((MyActivity) Application.getInstance().activity).setActiveFragment(getString(R.string.nav_commissioner_new_master_setup_fragment));
                    MyLightNavigation.addFragment(getFragmentManager(), navItem);
                    break;

                // Reset to WAIT before leaving, so a returning view disconnects and scans
                // normally. syncCommissionerData(true) runs after the menu fragment has been
                // added.
                case AUTHENTICATING:
                    currentState = ConnectionState.WAIT;

                     CommissionerMenuFragment menuFragment = new CommissionerMenuFragment();
                     MyLightNavigationItem menuNavItem = new MyLightNavigationItem(getString(R.string.nav_commissioner_menu_fragment), menuFragment);
                     ((MyActivity) Application.getInstance().activity).setActiveFragment(getString(R.string.nav_commissioner_menu_fragment));
                     MyLightNavigation.addFragment(getFragmentManager(), menuNavItem);
                    Application.getInstance().masterInstance().syncCommissionerData(true);


                    break;

                // A successful sync in any other state is ignored.
                case CONNECTING:
                case SCAN:
                case WAIT:
                case BLINK:
                default:
                    break;
            }
        } else {
            // A failed sync hard-disconnects the master with COMMISSIONER_FAILED, whatever the
            // current state.
            Application.getInstance().masterInstance().hardDisconnect(MyLightMaster.DisconnectReason.COMMISSIONER_FAILED);
        }
    }

    /**
     * Asks before leaving, naming the master in the message. Cancel does nothing. Yes resets the
     * state to WAIT and pops the navigation back to the scanner entry.
     */
    public void catchBackButton() {
        // DISCONNECT
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setTitle(getResources().getString(R.string.general_disconnect));

        builder.setMessage(getResources().getString(R.string.home_screen_disconnect_confirm_message) + " " + Application.masterInstance().getName() + "?");

        final DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };

        final DialogInterface.OnClickListener onDisconnect = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                currentState = ConnectionState.WAIT;
                MyLightNavigation.popToFragment(getFragmentManager(), getString(R.string.nav_commissioner_scanner_fragment));
            }
        };

        builder.setNegativeButton(getResources().getString(R.string.general_cancel), onCancel);
        builder.setPositiveButton(getResources().getString(R.string.general_yes), onDisconnect);
        final CustomDialog dialog = builder.create();
        dialog.show();

    }
}
