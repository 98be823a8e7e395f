/*
 * Lists the existing profiles plus a create-profile entry, and walks the user through adding this
 * device to a chosen profile. Tapping a profile asks for a PIN when the profile has one, then for
 * a device name, then sends the add request through the user instance. While attached, the
 * fragment observes generic messages, and these drive the rest of the flow. An acknowledged write
 * of the add request starts a device list read, a device list read starts a profile name read, and
 * that read completes the add: the profile is marked active, scenes and status are requested, and
 * the profile screen opens. An abort of the add request shows an error chosen by its abort code.
 */
package se.selnezo.mylight.ui.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightNavigationItem;
import se.selnezo.mylight.model.MyLightProfile;
import se.selnezo.mylight.model.communication.AbortCode;
import se.selnezo.mylight.model.communication.MyLightGenericMessages;
import se.selnezo.mylight.model.communication.Protocol;
import se.selnezo.mylight.model.communication.SdoMessageType;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;
import se.selnezo.mylight.ui.customList.CustomListItemMessage;

public class ProfileListFragment extends ListFragment implements MyLightGenericMessages{

    /**
     * The argument bundle stays empty; the fragment reads all its data from Application.
     */
    public static ProfileListFragment newInstance() {
        ProfileListFragment fragment = new ProfileListFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setDividerHeight(0);

        getView().setBackgroundResource(R.drawable.bggradient);

        getListView().setSelector(R.drawable.transparent_selector);

        // The click is resolved by position into menuItems, so the adapter's rows must stay in the
        // same order as that list.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                listItemClicked(position);
            }
        });

        getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle("  " + getString(R.string.title_my_profile));

        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Paired with the removal in onDetach, so abortCommand, writeAck and readAck are only
        // called while the fragment is attached.
        Application.masterInstance().addGenericObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Application.masterInstance().removeGenericObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding here picks up profile changes made while another screen was shown; on first
        // display the list is built twice, once in onViewCreated and once here.
        refresh();
    }

    /**
     * Rows are laid out as a header, one row per profile (or a single message row when there are
     * none), a second header, then the create row; with two profiles the create row sits at
     * position 4.
     */
    private void refresh(){
        menuItems = new ArrayList<CustomListItem>();

        menuItems.add(new CustomListItemHeader(getResources().getString(R.string.profile_existing_profiles)));

        if (Application.masterInstance().profiles.size() > 0) {
            for (final MyLightProfile profile : Application.masterInstance().profiles) {
                CustomListItem item = new CustomListItem(profile.name, R.drawable.icon_chevron, true);
                // The loop variable is final, so each callback keeps its own profile and starts
                // the PIN and name flow for that profile.
                item.onClick = new Callable<Integer>() {
                    public Integer call() throws Exception {
                        profileClicked(profile);
                        return null;
                    }
                };
                menuItems.add(item);
            }
        } else {
            CustomListItemMessage message = new CustomListItemMessage(getString(R.string.profile_no_profiles_found));
            menuItems.add(message);
        }

        menuItems.add(new CustomListItemHeader(getResources().getString(R.string.profile_create_profile)));
        CustomListItem item = new CustomListItem(getResources().getString(R.string.profile_create_profile), R.drawable.icon_chevron, true);
        item.onClick = new Callable<Integer>() {
            public Integer call() throws Exception {
                ProfileCreateFragment fragment = ProfileCreateFragment.newInstance();
                MyLightNavigationItem navItem = new MyLightNavigationItem(getString(R.string.nav_profile_create_fragment), fragment);
                // Pushes the create-profile screen through MyLightNavigation under its own
                // navigation name.
                MyLightNavigation.addFragment(getFragmentManager(), navItem);
                return null;
            }
        };
        menuItems.add(item);

        // A fresh adapter replaces the previous one, so the list view always matches the current
        // menuItems.
        setListAdapter(new CustomAdapter(getActivity(), menuItems));
    }

    private void listItemClicked(int position) {
        Log.d("CAB", "Clicked list " + position);

        // The callback's return value is ignored; an exception it throws is only printed and does
        // not leave this method.
        CustomListItem item = menuItems.get(position);
        try {
            item.onClick.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ArrayList<CustomListItem> menuItems;

    /**
     * Set when a profile is tapped and read again when the request is sent and when it completes,
     * so it must still be the profile the request was sent for.
     */
    private MyLightProfile selectedProfile;
    private int selectedPin;
    /** Set when the add request is acknowledged, so only its own profile name read completes it. */
    private boolean addAcknowledged;

    private void profileClicked(MyLightProfile profile){
        this.selectedProfile = profile;

        if(profile.hasPIN){
            showPinInputDialog();
        }
        else{
            // Zero is sent as the PIN of a profile without one.
            this.selectedPin = 0;
            showDeviceNameInputDialog();
        }
    }

    private void showPinInputDialog(){
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);

        String message = getResources().getString(R.string.profile_add_device_to_profile_pin_input_message);
        String title = getResources().getString(R.string.profile_add_device_to_profile_title);

        builder.setMessage(message).setTitle(title);

        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CustomDialog customDialog = (CustomDialog)dialog;
                // The leading "0" makes an empty field parse as 0, the same PIN used for profiles
                // without one; "1234" becomes "01234", which parses to 1234.
                selectedPin = Integer.parseInt("0" + customDialog.editText.getText().toString());

                // The name dialog only follows OK; Cancel ends the flow and sends nothing.
                showDeviceNameInputDialog();
            }
        });

        builder.setTextInput(4, true, true);
        CustomDialog dialog = builder.create();

        // Masks the typed PIN on screen.
        dialog.editText.setTransformationMethod(new PasswordTransformationMethod());
        dialog.show();
    }

    private void showDeviceNameInputDialog(){
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);

        String message = getResources().getString(R.string.profile_add_device_to_profile_device_input_message);
        String title = getResources().getString(R.string.profile_add_device_to_profile_title);

        builder.setMessage(message).setTitle(title);

        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CustomDialog customDialog = (CustomDialog)dialog;

                // The name is passed on as typed; addDeviceToProfile does the checking.
                addDeviceToProfile(customDialog.editText.getText().toString());
            }
        });

        builder.setTextInput(15, false, false);
        CustomDialog dialog = builder.create();
        dialog.show();
    }

    private void addDeviceToProfile(String deviceName){
        // An empty name or one that Utils.validateString rejects shows an error, and no request is
        // sent.
        if(deviceName.length() == 0 || !Utils.validateString(deviceName)){
            showInvalidDeviceNameDialog();
            return;
        }

        // The result comes back asynchronously, through abortCommand on failure or writeAck on
        // success.
        Application.userInstance().addDeviceToProfile(selectedProfile.index, selectedPin, deviceName);

    }

    private void deviceAddedToProfile(){
        // Without a fragment manager the fragment cannot navigate, so it returns before changing
        // any user state.
        if(getFragmentManager() == null){
            return;
        }

        Log.i("CAB", "Device added to profile");

        Application.userInstance().profileActive = true;
        // hasPin mirrors the profile that was joined.
        Application.userInstance().hasPin = selectedProfile.hasPIN;

        // Requests the scenes and the status right away so that later screens have the data.
        Application.masterInstance().getAllScenes();
        Application.masterInstance().getDefaultScene();
        Application.masterInstance().getActiveScene();
        Application.masterInstance().sendCommand(Protocol.getStatus());

        FragmentManager fragmentManager = getFragmentManager();

        ProfileFragment fragment = ProfileFragment.newInstance();
        MyLightNavigationItem navItem = new MyLightNavigationItem(getString(R.string.nav_profile_fragment), fragment);
        // Pops back to the home screen and then pushes the profile screen on top of it.
        MyLightNavigation.popToFragment(fragmentManager, getString(R.string.nav_homescreen_fragment));
        MyLightNavigation.addFragment(fragmentManager, navItem);
    }

    /**
     * Abort codes not matched below keep the generic unknown-error message.
     */
    private void failedToAddDeviceToProfile(int errorCode){
        String title = getResources().getString(R.string.profile_add_device_to_profile_title);
        String message = getResources().getString(R.string.profile_add_device_to_profile_unknown_error);

        if (errorCode == AbortCode.eAbortCodePinNeeded) {
            message = getResources().getString(R.string.profile_add_device_to_profile_invalid_pin_message);
        } else if (errorCode == AbortCode.eAbortCodeDeviceIdBusy) {
            message = getResources().getString(R.string.profile_add_device_to_profile_device_busy_message);
        } else if (errorCode == AbortCode.eAbortCodeNoEmptyDevice) {
            message = getResources().getString(R.string.profile_add_device_to_profile_profile_full_message);
        } else if (errorCode == AbortCode.eAbortCodeNameIsBusy) {
            message = getResources().getString(R.string.profile_add_device_to_profile_device_name_busy);
        }

        Utils.showDialog(getActivity(), title, message);
    }

    private void showInvalidDeviceNameDialog(){
        String title = getResources().getString(R.string.profile_add_device_to_profile_title);
        String message = getResources().getString(R.string.profile_add_device_to_profile_invalid_device_name_message);

        Utils.showDialog(getActivity(), title, message);
    }

    @Override
    public void abortCommand(int messageID, int errorCode){
        // Aborts of any other request are ignored here.
        if(messageID == SdoMessageType.eAddressAddDeviceToProfile){
            failedToAddDeviceToProfile(errorCode);
        }
    }
    
    @Override
    public void writeAck(int messageID) {
        if(messageID == SdoMessageType.eAddressAddDeviceToProfile){
            // The flag makes the later profile name read complete this add; the device list read
            // requested next chains to that read in readAck.
            addAcknowledged = true;
            Application.userInstance().getDeviceList();
            Application.masterInstance().sendCommand(Protocol.getStatus());
        }
    }

    @Override
    public void readAck(int messageID) {
        // Every device list acknowledgement starts a profile name read, whether or not an add is
        // pending.
        if(messageID == SdoMessageType.eAddressDeviceList){
            Application.userInstance().getProfileName();
        }
        if(messageID == SdoMessageType.eAddressProfileName && addAcknowledged){
            // The flag is cleared before navigating, so a second profile name acknowledgement
            // cannot complete the same add twice.
            addAcknowledged = false;
            deviceAddedToProfile();
        }
    }
}
