package se.selnezo.mylight.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightDevice;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightNavigationItem;
import se.selnezo.mylight.model.UserSettings;
import se.selnezo.mylight.model.communication.AbortCode;
import se.selnezo.mylight.model.communication.MyLightGenericMessages;
import se.selnezo.mylight.model.communication.MyLightIdHandler;
import se.selnezo.mylight.model.communication.Protocol;
import se.selnezo.mylight.model.communication.SdoMessageType;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;
import se.selnezo.mylight.ui.customList.CustomListItemSwitch;
import se.selnezo.mylight.ui.customList.CustomListItemTextLeftRight;

/**
 * Profile screen. It lists the account settings, the user's stored devices and profile deletion,
 * and rebuilds that list whenever the master acknowledges a relevant read or write. It is
 * registered as a generic observer only while attached, from onAttach until onDetach.
 */
public class ProfileFragment extends ListFragment implements MyLightGenericMessages {

    /** Observers */
    private BroadcastReceiver masterDisconnectedReceiver;
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;

    /** Layout related variables */
    private CustomListItemSwitch usePinItem;
    private CustomListItemTextLeftRight usernameItem;
    private ArrayList<CustomListItem> menuItems;
    /** Set when the delete request is acknowledged, so only its own profile list read completes it. */
    private boolean deleteAcknowledged;

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public void onViewCreated(@NonNull View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Remove the divider
        getListView().setDividerHeight(0);

        getView().setBackgroundResource(R.drawable.bggradient);

        // Remove the highlight color when an item is clicked...
        getListView().setSelector(R.drawable.transparent_selector);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listItemClicked(position);
            }
        });

        getListView().setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);

        getActivity().getActionBar().setTitle("  " + getString(R.string.title_my_profile));

        // Create observers; a view made again while attached first drops the previous receiver
        if (masterDisconnectedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }
        masterDisconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ((MyActivity)Application.getInstance().activity).showFirstLevelFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The master-disconnected broadcast drops the user back to the first-level fragment,
        // because this screen only makes sense while a master is connected.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterDisconnectedReceiver, new IntentFilter("MasterDisconnectedNotification"));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Connect the observers
        Application.masterInstance().addGenericObserver(this);
        // Returning to this screen from a pushed fragment, such as change PIN, fires a back stack
        // change. That rebuilds the list so the PIN switch and names show the stored values again.
        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refresh(); // Update view
            }
        };
        getFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Observer removal mirrors the registration in onAttach. Otherwise protocol callbacks
        // could reach a detached fragment whose getResources() and getActivity() calls would fail.
        Application.masterInstance().removeGenericObserver(this);
        getFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);

        // The receiver is only created in onViewCreated, so it can still be null if the fragment
        // detaches before a view was ever made.
        if (masterDisconnectedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }
    }

    private void listItemClicked(int position) {
        // Find the item clicked
        CustomListItem clickedItem = menuItems.get(position);

        try {
            // The onClick handlers are built in refresh(). Any exception they throw is only
            // printed, so a failing action leaves the list unchanged.
            clickedItem.onClick.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    /**
     * Refreshing the page. Load the data from user & master and set up the menu list accordingly.
     */
    private void refresh() {
        // refresh() runs from onCreate, onResume, back stack changes and protocol callbacks, so
        // the navigation drawer is updated on each of those as well.
        if (((MyActivity)Application.getContext()).getNavigationDrawerFragment() != null) {
            ((MyActivity)Application.getContext()).getNavigationDrawerFragment().refresh();
        }

        // The list is rebuilt from scratch on every refresh, and listItemClicked() indexes into it
        // by position. Headers take positions too, so this list and the adapter set below must
        // always be built from the same items in the same order.
        menuItems = new ArrayList<CustomListItem>();

        /** ACCOUNT */
        // Header
        menuItems.add(new CustomListItemHeader(getResources().getString(R.string.profile_account)));

        final UserSettings user = Application.userInstance();

        // Username
        usernameItem = new CustomListItemTextLeftRight(getResources().getString(R.string.profile_username), user.name, 0, "");

        usernameItem.textSizeRight = 20;
        usernameItem.onClick = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                showChangeUsernameDialog();
                return null;
            }
        };

        menuItems.add(usernameItem);

        // Use PIN
        usePinItem = new CustomListItemSwitch(getResources().getString(R.string.profile_use_pin), user.hasPin);
        usePinItem.onChangedState = new Runnable() {
            @Override
            public void run() {
                usePinSwitchChanged();
            }
        };

        menuItems.add(usePinItem);

        // Change PIN
        CustomListItem changePinItem = new CustomListItem(getResources().getString(R.string.profile_change_pin), R.drawable.icon_chevron, true);
        changePinItem.onClick = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                changePinClicked();
                return null;
            }
        };

        menuItems.add(changePinItem);

        /** My Devices */
        // Header
        menuItems.add(new CustomListItemHeader(getResources().getString(R.string.profile_my_devices)));

        if (user.devices != null) {
            // Add each device found in the storage
            final List<Byte> deviceId = MyLightIdHandler.getDeviceId();

            for (final MyLightDevice device : user.devices) {
                CustomListItem deviceItem = new CustomListItem(device.name, R.drawable.icon_disconnect, true);

                // List equality compares element by element, so this matches when both ids hold
                // the same bytes in the same order, even if they are different list objects.
                if (deviceId.equals(device.deviceId)) {
                    deviceItem.textStyle = Typeface.BOLD;
                    deviceItem.iconColor = R.color.DarkerGray;
                }

                // What to do when the "main" item is clicked
                deviceItem.onClick = new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        showChangeDeviceNameDialog(device);
                        return null;
                    }
                };

                // What to do when the delete icon is clicked
                deviceItem.onIconClick = new Runnable() {
                    @Override
                    public void run() {
                        // The current phone's own device gets no delete action: its icon click is
                        // ignored here, and refresh() also greys its icon and bolds its name so it
                        // reads as not removable.
                        if (!deviceId.equals(device.deviceId)) {
                            deleteDeviceClicked(device);
                        }
                    }
                };

                menuItems.add(deviceItem);
            }
        }

        /** MORE */
        // Header
        menuItems.add(new CustomListItemHeader(getResources().getString(R.string.profile_more)));

        // Delete profile
        CustomListItem deleteProfileItem = new CustomListItem(getResources().getString(R.string.profile_delete_profile), R.drawable.icon_disconnect);

        deleteProfileItem.onClick = new Callable<Integer>() {
            @Override
            public Integer call() {
                deleteProfileClicked();
                return 0;
            }
        };

        menuItems.add(deleteProfileItem);

        // Set up the list
        setListAdapter(new CustomAdapter(getActivity(), menuItems));
    }

    /**
     * Triggered when the user clicks on the switch field
     */
    private void usePinSwitchChanged() {
        // The switch state has already flipped when this runs. Turning it on only opens the PIN
        // screen if no PIN exists yet, and the stored flag is left for that screen to set. Turning
        // it off clears both the flag and the stored code.
        if (usePinItem.on) {
            if (!Application.userInstance().hasPin) {
                // If user doesnt have a pin -> Show change pin screen
                changePinClicked();
            }
        } else {
            // Switch the value
            Application.userInstance().hasPin = false;

            // Zero is the value written here when the PIN is switched off.
            Application.userInstance().setPinCode(0);
        }
    }

    /**
     * Triggered when the user clicks the change personal PIN
     */
    private void changePinClicked() {
        ProfileChangePinFragment changePinFragment = new ProfileChangePinFragment();
        MyLightNavigationItem navItem = new MyLightNavigationItem(getString(R.string.nav_profile_change_pin_fragment), changePinFragment);
        MyLightNavigation.addFragment(getFragmentManager(), navItem);
    }

    /**
     * Triggered when the user wants to delete the profile
     * Gives user the response "are you sure?" with the options Yes/No. Based on answer it deletes or goes back accordingly.
     */
    private void deleteProfileClicked() {

        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setMessage(getResources().getString(R.string.general_are_you_sure));
        builder.setTitle(getResources().getString(R.string.profile_delete_profile));

        //-Cancel
        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        //+Yes
        builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("CAB", "Deleting profile!");

                // Deletion is local first: profile flags, scene names and active/default scenes
                // are cleared, and auto-connect to the current master is disabled. Navigation away
                // happens later, in readAck(0x13) via profileDeleted(), not here.
                Application.userInstance().profileActive = false;
                Application.userInstance().deleteProfile();
                Application.masterInstance().resetLocalSceneNames();
                // 0xFF is written as the active and default scene once the profile is removed.
                Application.userInstance().setActiveScene(0xFF);
                Application.userInstance().setDefaultScene(0xFF);

                Application.connectionHandler().setAutoConnect(false, Application.masterInstance().getPeripheral());

                Application.connectionHandler().setAutoConnect(false, Application.masterInstance().getPeripheral());
                // This reads the master peripheral's address, so a master peripheral must be
                // present when the user confirms.
                Application.removeMasterConnectionTimeout(Application.masterInstance().getPeripheral().getAddress());
            }
        });

        builder.create().show();
    }

    /**
     * Triggered when the user wants to delete a device
     * Gives user the response "are you sure?" with the options Yes/No. Based on answer it deletes or goes back accordingly.
     * @param myDevice The device that user wants to delete.
     */
    private void deleteDeviceClicked(final MyLightDevice myDevice) {
        Log.d("CAB", "Delete Device clicked!");

        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setMessage(getResources().getString(R.string.general_are_you_sure));
        builder.setTitle(getResources().getString(R.string.profile_delete_device));

        //-Cancel
        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        //+Yes
        builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("CAB", "Deleting device!");
                // Only the delete request is issued here. The device list is reloaded when
                // writeAck(0x05) arrives, and failedToDeleteDevice() runs on abortCommand(0x05).
                Application.userInstance().deleteDevice(myDevice.deviceId);
            }
        });

        builder.create().show();
    }

    /**
     * Triggered when the ACK is received, profile has been removed from master
     */
    private void profileDeleted() {
        // Pops back to the home screen before pushing the profile list, so this profile screen is
        // gone from the back stack and Back cannot return to it.
        FragmentManager fragmentManager = getFragmentManager();

        // Profile list fragment
        ProfileListFragment fragment = new ProfileListFragment();
        MyLightNavigationItem item = new MyLightNavigationItem(getString(R.string.nav_profile_list_fragment), fragment);

        // Go back to homescreen and add profile list
        MyLightNavigation.popToFragment(fragmentManager, getString(R.string.nav_homescreen_fragment));
        MyLightNavigation.addFragment(fragmentManager, item);
    }

    /**
     * Triggered when the EXE-ERR is received, device could not be removed
     */
    private void failedToDeleteDevice() {
        String title = getResources().getString(R.string.profile_delete_device);
        String message = getResources().getString(R.string.profile_delete_device_failed_message);

        Utils.showDialog(getActivity(), title, message);
    }

    /**
     * Shows the change username dialog (to let user change his username)
     */
    private void showChangeUsernameDialog() {
        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setMessage(getResources().getString(R.string.profile_change_username_message));
        builder.setTitle(getResources().getString(R.string.profile_change_username_title));

        //-Cancel
        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        //+OK
        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CustomDialog customDialog = (CustomDialog)dialog;
                String newUsername = customDialog.editText.getText().toString();

                changeUsername(newUsername);
            }
        });

        // Setup & size
        builder.setTextInput(15, false, false, Application.userInstance().name);
        builder.create().show();
    }

    /**
     * Shows the change device name dialog (to let user change desired device name)
     * @param device The device that should be changed.
     */
    private void showChangeDeviceNameDialog(final MyLightDevice device) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setMessage(getResources().getString(R.string.profile_change_device_name_message));
        builder.setTitle(getResources().getString(R.string.profile_change_device_name_title));

        //-Cancel
        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        //+OK
        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CustomDialog customDialog = (CustomDialog)dialog;
                String newName = customDialog.editText.getText().toString();

                changeDeviceName(device, newName);
            }
        });

        // Setup & size
        builder.setTextInput(15, false, false, device.name);
        builder.create().show();
    }

    /**
     * Change username. Gives user error message if anything went wrong.
     * @param newUsername The new username of the user.
     */
    private void changeUsername(String newUsername) {
        // An unchanged name sends nothing. An empty or invalid name shows an error dialog instead
        // of being sent to the master.
        if (newUsername.equals(Application.userInstance().name)) return;

        // The length check comes first, so an empty string is rejected before validateString()
        // sees it.
        if (newUsername.length() != 0 && Utils.validateString(newUsername)) {
            // Send new username to Master
            Application.userInstance().setProfileName(newUsername);
        } else {
            // Fail msg
            String title = getResources().getString(R.string.profile_change_username_title);
            String message = getResources().getString(R.string.profile_invalid_name_message);

            Utils.showDialog(getActivity(), title, message);
        }
    }

    /**
     * Change device name. Gives user error message if anything went wrong.
     * @param device The device that should have a new name.
     * @param newDeviceName The new name of the device.
     */
    private void changeDeviceName(MyLightDevice device, String newDeviceName) {
        // Same rules as changeUsername(): an unchanged name is skipped, and an empty or invalid
        // name only shows an error dialog.
        if (newDeviceName.equals(device.name)) return;

        if (newDeviceName.length() != 0 && Utils.validateString(newDeviceName)) {
            // Send new device name to Master
            device.setName(newDeviceName);
        } else {
            // Fail msg
            String title = getResources().getString(R.string.profile_change_device_name_title);
            String message = getResources().getString(R.string.profile_invalid_device_name_message);

            Utils.showDialog(getActivity(), title, message);
        }
    }

    /**
     * Triggered when the EXE-ERR is received, username could not be changed
     */
    private void failedToChangeUsername(int reason) {
        String title = getResources().getString(R.string.profile_change_username_title);
        String message = getResources().getString(R.string.profile_change_username_failed_message);

        // A reason of 0x0F gets the dedicated name-busy message. Every other reason shows the
        // generic failure text.
        if (reason == AbortCode.eAbortCodeNameIsBusy) {
            message = getResources().getString(R.string.profile_change_username_failed_name_busy_message);
        }

        Utils.showDialog(getActivity(), title, message);

        // Reload the profile name with correct value
        Application.userInstance().getProfileName();
    }

    /**
     * Triggered when the EXE-ERR is received, device name could not be changed
     */
    private void failedToChangeDeviceName(int reason) {
        String title = getResources().getString(R.string.profile_change_device_name_title);
        String message = getResources().getString(R.string.profile_change_device_name_failed_message);

        if (reason == AbortCode.eAbortCodeNameIsBusy) { // If NAME_BUSY: Name busy, choose another
            message = getResources().getString(R.string.profile_change_device_name_failed_name_busy_message);
        }

        Utils.showDialog(getActivity(), title, message);

        // Reload the device list with correct values
        Application.userInstance().getDeviceList();
    }

    // Observers...
    /**
     * If command received is ExeErr:
     * 0x05, DELETE_DEVICE; 0x01, CHANGE_PROFILE_NAME_REQ; 0x02, CHANGE_DEVICE_NAME_REQ
     * @param commandId The command that failed.
     * @param reason The error code.
     */
    @Override
    public void abortCommand(int commandId, int reason) {
        // These are separate ifs, not else-ifs; each id matches at most one branch. Ids 0x01 and
        // 0x02 mean a name change and 0x05 a device deletion, matching writeAck().
        if (commandId == SdoMessageType.eAddressDeleteDevice) {
            // DELETE_DEVICE
            failedToDeleteDevice();
        }

        if (commandId == SdoMessageType.eAddressProfileName) {
            // CHANGE_PROFILE_NAME_REQ
            failedToChangeUsername(reason);
        }

        if (commandId == SdoMessageType.eAddressDeviceName) {
            // CHANGE_DEVICE_NAME_REQ
            failedToChangeDeviceName(reason);
        }
    }

    /**
     * If command received is Ack:
     * 0x12, DELETE_ALL_PROFILE_PAIRINGS_REQ; 0x05, DELETE_DEVICE_REQ; 0x01, CHANGE_PROFILE_NAME_REQ; 0x02, CHANGE_DEVICE_NAME_REQ
     * @param commandId The acknowledged command.
     */
    @Override
    public void writeAck(int commandId) {
        // Id 0x01 is handled in both writeAck and readAck. The write ack triggers the name read,
        // and the read ack refreshes the list, so the username is confirmed over two round trips.
        if (commandId == SdoMessageType.eAddressDeleteProfile) {
            // DELETE_ALL_PROFILE_PAIRINGS_REQ
            deleteAcknowledged = true;
            Application.masterInstance().getProfileList();
            Application.masterInstance().sendCommand(Protocol.getStatus());
        }

        if (commandId == SdoMessageType.eAddressDeleteDevice) {
            // DELETE_DEVICE_REQ
            Application.userInstance().getDeviceList();
        }

        if (commandId == SdoMessageType.eAddressProfileName) {
            // CHANGE_PROFILE_NAME_REQ
            // The list comes first, so the name's reply finds the profile's PIN under the new name.
            Application.masterInstance().getProfileList();
            Application.userInstance().getProfileName();
        }

        // The device name write ack refreshes straight away from local data rather than re-reading
        // the device list.
        if (commandId == SdoMessageType.eAddressDeviceName) {
            // CHANGE_DEVICE_NAME_REQ
            refresh();
        }
    }

    /**
     * If command received is Ack:
     * 0x06,  DEVICE_PROFILE;  0x13, DELETE_ALL_PROFILE_PAIRINGS_RSP; 0x01, PROFILE_NAME
     * @param commandId The acknowledged command.
     */
    @Override
    public void readAck(int commandId) {
        if (commandId == SdoMessageType.eAddressDeviceList) {
            // DEVICE_PROFILE
            refresh();
        }

        // The profile-deleted navigation is only triggered by this read response after the
        // delete request's write ack, not by the delete confirmation dialog or another list read.
        if (commandId == SdoMessageType.eAddressProfileList && deleteAcknowledged) {
            // DELETE_ALL_PROFILE_PAIRINGS_RSP
            deleteAcknowledged = false;
            profileDeleted();
        }

        if (commandId == SdoMessageType.eAddressProfileName) {
            // PROFILE_NAME
            refresh();
        }
    }
}
