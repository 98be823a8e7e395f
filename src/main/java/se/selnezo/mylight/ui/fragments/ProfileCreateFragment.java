/*
 * Creates a profile on the connected device from a username, a device name and an optional
 * four-digit PIN entered twice. While attached, the fragment is registered as a generic message
 * observer on the master instance, and device replies are routed to writeAck, readAck and
 * abortCommand. After an add-profile request, each acknowledgement starts the next step. The
 * add-profile ack stores the name and PIN, the PIN ack sets the device name, the device-name ack
 * requests the profile list, and its read ack requests the device list, whose read ack finishes in
 * userCreated. The State field switches the list between the input form and a saving message, and
 * an abort of the add-profile command shows an error and returns to the form.
 */
package se.selnezo.mylight.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightNavigationItem;
import se.selnezo.mylight.model.UserSettings;
import se.selnezo.mylight.model.communication.AbortCode;
import se.selnezo.mylight.model.communication.MyLightGenericMessages;
import se.selnezo.mylight.model.communication.MyLightIdHandler;
import se.selnezo.mylight.model.communication.Protocol;
import se.selnezo.mylight.model.communication.SdoMessageType;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemEditText;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;
import se.selnezo.mylight.ui.customList.CustomListItemImageMessage;

public class ProfileCreateFragment extends ListFragment implements MyLightGenericMessages {

    CustomListItemEditText usernameText;
    CustomListItemEditText deviceNameText;
    CustomListItemEditText pinText;
    CustomListItemEditText confirmPinText;
    ArrayList<CustomListItem> menuItems;
    /**
     * Holds the parsed PIN from createProfile until the add-profile write ack stores it; 0 stands
     * for no PIN.
     */
    private int selectedPin;

    private enum State {
        NORMAL,
        SAVING,
    }

    /**
     * NORMAL shows the input form; SAVING shows only a progress message while the device is being
     * updated.
     */
    private State currentState = State.NORMAL;

    public static ProfileCreateFragment newInstance() {
        ProfileCreateFragment fragment = new ProfileCreateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileCreateFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setDividerHeight(0);
        getView().setBackgroundResource(R.drawable.bggradient);
        getListView().setSelector(R.drawable.transparent_selector);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listItemClicked(position);
            }
        });
        getListView().setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);

        reloadList();
    }

    public void reloadList() {
        menuItems = new ArrayList<CustomListItem>();

        // In SAVING the edit items are not rebuilt, so usernameText, deviceNameText and pinText
        // still point at the objects holding the user's input, which writeAck reads later.
        if (currentState == State.SAVING) {
            CustomListItemImageMessage imageMessage = new CustomListItemImageMessage(getString(R.string.profile_create_profile_saving));
            imageMessage.textColor = R.color.White;
            menuItems.add(imageMessage);
        } else {
            // Each NORMAL rebuild creates fresh fields with empty text, so a return from SAVING
            // clears everything typed before.
            menuItems.add(new CustomListItemHeader(getResources().getString(R.string.profile_create_profile)));

            usernameText = new CustomListItemEditText(getResources().getString(R.string.profile_username),
                    "",
                    getResources().getString(R.string.profile_username_hint),
                    15);
            menuItems.add(usernameText);

            deviceNameText = new CustomListItemEditText(getResources().getString(R.string.profile_device_name),
                    "",
                    getResources().getString(R.string.profile_device_name_hint),
                    15);
            menuItems.add(deviceNameText);

            pinText = new CustomListItemEditText(getResources().getString(R.string.profile_pin_code),
                    "",
                    getResources().getString(R.string.profile_pin_code_hint),
                    4,
                    true,
                    true,
                    false);

            menuItems.add(pinText);

            confirmPinText = new CustomListItemEditText(getResources().getString(R.string.profile_confirm_pin),
                    "",
                    getResources().getString(R.string.profile_confirm_pin_hint),
                    4,
                    true,
                    true,
                    true);

            menuItems.add(confirmPinText);

            CustomListItem createProfileItem = new CustomListItem(
                    getResources().getString(R.string.profile_create_profile),
                    R.drawable.icon_chevron, true);
            createProfileItem.onClick = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    createProfile();
                    return null;
                }
            };

            menuItems.add(createProfileItem);

        }

        // A new adapter is set on every reload because menuItems is replaced, not changed in
        // place.
        setListAdapter(new CustomAdapter(getActivity(), menuItems));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration is paired with removal in onDetach, so device callbacks reach this fragment
        // only while it is attached.
        Application.masterInstance().addGenericObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Application.masterInstance().removeGenericObserver(this);
    }

    private void listItemClicked(int position) {
        CustomListItem item = menuItems.get(position);

        try {
            item.onClick.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean validatePinCode() {
        // Accepts an empty PIN or one of exactly four characters. Both fields empty passes, "12"
        // fails on length, and "1234" against "1243" fails on the comparison.
        if (pinText.getText().length() != 0 && pinText.getText().length() != 4)
            return false;

        // Compared as text, so both fields empty passes and leading zeros count: "0123" does not
        // match "123".
        if (pinText.getText().equals(confirmPinText.getText()))
            return true;

        return false;
    }

    private void createProfile() {
        // Reset first, so a value from an earlier attempt cannot carry over into this one.
        selectedPin = 0;

        Log.i("CAB", "Create Profile");
        Log.i("CAB", "Profile: " + usernameText.getText());
        Log.i("CAB", "Device Name: " + deviceNameText.getText());

        // The checks run in order: username, then device name, then PIN. The first failure shows
        // its dialog and returns before the state changes or anything is sent.
        if (!Utils.validateString(usernameText.getText())) {
            String title = getResources().getString(R.string.profile_create_profile);
            String body = getResources().getString(R.string.profile_invalid_name_message);
            Utils.showDialog(getActivity(), title, body);
            return;
        }

        if (!Utils.validateString(deviceNameText.getText())) {
            String title = getResources().getString(R.string.profile_create_profile);
            String body = getResources().getString(R.string.profile_invalid_device_name_message);
            Utils.showDialog(getActivity(), title, body);
            return;
        }

        if (!validatePinCode()) {
            String title = getResources().getString(R.string.profile_create_profile);
            String body = getResources().getString(R.string.profile_change_pin_invalid_pin_message);
            Utils.showDialog(getActivity(), title, body);
            return;
        }

        // With an empty entry the PIN stays 0; otherwise "0907" becomes "00907" and parses to 907.
        if(pinText.getText().length() > 0)
            selectedPin = Integer.parseInt("0" + pinText.getText());
        else
            selectedPin = 0;

        // Switches to the saving message before the request, so the form cannot be used again
        // while creation is pending.
        currentState = State.SAVING;
        reloadList();

        // The Handler is created on the calling UI thread, so addProfile runs on that thread's
        // looper one second (1000 ms) after the saving message is shown.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Application.masterInstance().addProfile(usernameText.getText());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    private void userCreated() {

        Log.i("CAB", "User Created!");
        // Reached only after the device-list read ack, the last step of the acknowledgement
        // sequence.
        Application.userInstance().profileActive = true;

        // Request status from the device
        Application.masterInstance().sendCommand(Protocol.getStatus());

        // Navigate to profile
        Utils.hideKeyboard(getActivity());
        FragmentManager fragmentManager = getFragmentManager();
        ProfileFragment profileFragment = new ProfileFragment();
        MyLightNavigationItem navigationItem = new MyLightNavigationItem(getString(R.string.nav_profile_fragment), profileFragment);
        // Pops back to the home screen before pushing the profile screen, so going back from the
        // profile does not return to this form.
        MyLightNavigation.popToFragment(fragmentManager, getString(R.string.nav_homescreen_fragment));
        MyLightNavigation.addFragment(fragmentManager, navigationItem);

        // If user is not commissioner, enable auto connect to the current peripheral
        if(!Application.userInstance().getCommissioner())
            Application.connectionHandler().setAutoConnect(true, Application.masterInstance().getPeripheral());
    }

    private void failedToCreateUser(int errorCode) {
        String title = getResources().getString(R.string.profile_create_profile);
        String body;

        // Maps the three known abort codes to specific messages; any other code gets the generic
        // failure text.
        switch (errorCode) {
            case AbortCode.eAbortCodeNoEmptyProfile:
                body = getResources().getString(R.string.profile_create_profile_failed_no_empty_profiles_message);
                break;
            case AbortCode.eAbortCodeNameIsBusy:
                body = getResources().getString(R.string.profile_create_profile_failed_name_busy_message);
                break;
            case AbortCode.eAbortCodePirNeeded:
                body = getResources().getString(R.string.profile_create_profile_failed_pir_needed_message);
                break;
            default:
                body = getResources().getString(R.string.profile_create_profile_failed_message);
                break;
        }

        Utils.showDialog(getActivity(), title, body);
        // Returns to NORMAL and rebuilds the form, so the user has to enter every field again.
        currentState = State.NORMAL;
        reloadList();
    }

    @Override
    public void abortCommand(int command, int errorCode) {
        // Only aborts of the add-profile command are handled; aborts of other commands are ignored
        // here.
        if (command == SdoMessageType.eAddressAddProfile)
            failedToCreateUser(errorCode);
    }

    @Override
    public void writeAck(int command) {
        // Each branch handles one acknowledged write and starts the next request. Acks for any
        // other command fall through and do nothing.
        if (command == SdoMessageType.eAddressAddProfile) {
            // The name, the PIN flag and the PIN are stored only after the device acknowledges
            // command 17, so an aborted creation leaves the user settings as they were.
            UserSettings userSettings = Application.userInstance();
            userSettings.name = usernameText.getText();
            userSettings.hasPin = pinText.getText().length() > 0;
            Application.userInstance().setPinCode(selectedPin);
        } else if (command == SdoMessageType.eAddressPincode) {
            // The device name is saved together with this device's id once the PIN write is
            // acknowledged.
            Application.userInstance().setDeviceName(deviceNameText.getText(), MyLightIdHandler.getDeviceId());
        } else if (command == SdoMessageType.eAddressDeviceName) {
            // After the device name is acknowledged, the profile list is requested; its read ack
            // continues in readAck.
            Application.masterInstance().getProfileList();
        }
    }

    @Override
    public void readAck(int command) {
        if (command == SdoMessageType.eAddressProfileList) {
            // The profile list is followed by a device-list request, and that read ack completes
            // the creation in userCreated.
            Application.userInstance().getDeviceList();
        } else if (command == SdoMessageType.eAddressDeviceList) {
            userCreated();
        }
    }

}
