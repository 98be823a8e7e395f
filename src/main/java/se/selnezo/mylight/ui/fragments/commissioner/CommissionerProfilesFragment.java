/*
 * Lists the profiles held by the shared master model and lets the user delete one of them, or all
 * of them, after a confirmation dialog, then sends a sync point. onViewCreated registers local
 * broadcast receivers and builds the rows through updateProfileList. A confirmed deletion sets
 * SAVING and posts a rebuild, which shows only an "updating" header while the state is SAVING. The
 * "CommissionerSyncedNotification" broadcast then resets the state to ACTIVE, shows an error on
 * failure and posts another rebuild showing the current profiles. A disconnect broadcast
 * unregisters the receivers and wipes the back stack to the scanner.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightProfile;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemHeader;
import se.selnezo.mylight.ui.customList.CustomListItemIconLeftRight;
import se.selnezo.mylight.ui.customList.CustomListItemMessage;

public class CommissionerProfilesFragment extends ListFragment {
    /**
     * SAVING is set when a deletion is confirmed and lasts until a sync result or a disconnect
     * arrives. It decides whether updateProfileList shows the profile rows or only the progress
     * header.
     */
    private enum State {
        SAVING,
        ACTIVE
    }

    private State currentState = State.ACTIVE;
    ArrayList<CustomListItem> menuItems;
    BroadcastReceiver masterDisconnectedReceiver;
    BroadcastReceiver commissionerSyncedReceiver;

    public static CommissionerProfilesFragment newInstance() {
        CommissionerProfilesFragment fragment = new CommissionerProfilesFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        getListView().setDividerHeight(0);
        getView().setBackgroundColor(getResources().getColor(R.color.LightGray));
        getListView().setSelector(R.color.FirstTransparentBlack);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommissionerProfilesFragment.this.listItemClicked(position);
            }
        });

        getListView().setFooterDividersEnabled(false);
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // Receivers left from an earlier view of the same instance are dropped before new ones are
        // registered, which avoids handling each broadcast twice.
        if (masterDisconnectedReceiver!=null) LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        if (commissionerSyncedReceiver!=null) LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);

        masterDisconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    masterDisconnected();
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        };

        commissionerSyncedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A missing "success" extra is treated as a failed deletion.
                    commissionerDataSynced(intent.getBooleanExtra("success", false));
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        };

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterDisconnectedReceiver,
                new IntentFilter("MasterDisconnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(commissionerSyncedReceiver,
                new IntentFilter("CommissionerSyncedNotification"));

        updateProfileList();
    }

    /**
     * Rows are rebuilt from Application.masterInstance().profiles on every call, so the list
     * always reflects the model at that moment. While SAVING, only a single header row is shown.
     */
    public void updateProfileList() {
        if (!isAdded()) return;

        getActivity().getActionBar().setTitle("  Delete Profile");

        menuItems = new ArrayList<CustomListItem>();

        if (currentState == State.SAVING) {
            menuItems.add(new CustomListItemHeader(getString(R.string.commissioner_profiles_updating_profiles_list), getResources().getColor(R.color.Primary)));

        } else {
            // header
            CustomListItemMessage header = new CustomListItemMessage(getResources().getString(R.string.commissioner_profiles_delete_individ_or_all_profiles), getResources().getColor(R.color.Primary));
            menuItems.add(header);

            // With no profiles, only a message row follows the header and there is no delete-all
            // row.
            if (Application.masterInstance().profiles.size()==0) {
                // No profiles found
                CustomListItemMessage noProfiles = new CustomListItemMessage(getResources().getString(R.string.commissioner_profiles_no_profiles_found), getResources().getColor(R.color.White));
                noProfiles.textColor = R.color.DarkGray;
                menuItems.add(noProfiles);

            } else {
                // Add a row for each profile
                for (final MyLightProfile profile : Application.masterInstance().profiles) {
                    // Each row's callable captures its own final profile, so confirming a deletion
                    // removes that profile by its name.
                    final CustomListItem item = new CustomListItem(profile.name, R.drawable.icon_disconnect, true);
                    item.bgColor = getResources().getColor(R.color.White);
                    item.textColor = R.color.Black;
                    item.iconColor = R.color.Black;
                    item.dividerColor = R.color.FirstTransparentBlack;
                    item.onClick = new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {

                            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(),R.style.MyDialog);
                            builder.setMessage(getResources().getString(R.string.general_are_you_sure)).setTitle(getResources().getString(R.string.profile_delete_profile) + " " + profile.name);
                            builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                }
                            });
                            builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The state is set before the delete and the sync point so
                                    // that the sync broadcast is recognised as the result of this
                                    // deletion.
                                    currentState = State.SAVING;
                                    Application.masterInstance().masterUnit().deleteProfileWithName(profile.name, true);
                                    Application.masterInstance().sendSyncpoint();

                                    // The rebuild is posted to this thread's looper, so it runs
                                    // after the dialog's click handler returns and shows the
                                    // "updating" header.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateProfileList();
                                        }
                                    });
                                }
                            });

                            builder.create().show();

                            return null;
                        }
                    };
                    menuItems.add(item);


                }

                // Add delete all row at bottom
                CustomListItemIconLeftRight deleteAll = new CustomListItemIconLeftRight(R.drawable.icon_my_profile, getResources().getString(R.string.commissioner_profiles_delete_all), R.drawable.icon_chevron, false);
                // This row gets a drawn gradient as its background instead of the plain white used
                // for profile rows.
                deleteAll.bgColor = Utils.gradientForSceneWithIntensity(getActivity(), 20);
                deleteAll.onClick = new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {

                        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(),R.style.MyDialog);
                        builder.setMessage(getResources().getString(R.string.general_are_you_sure)).setTitle(getResources().getString(R.string.profile_delete_all_profile));
                        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        });
                        builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Same sequence as a single delete, but every profile is removed
                                // before the sync point is sent.
                                currentState = State.SAVING;
                                Application.masterInstance().masterUnit().deleteAllProfiles(true);
                                Application.masterInstance().sendSyncpoint();

                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProfileList();
                                    }
                                });
                            }
                        });

                        builder.create().show();

                        return null;
                    }
                };

                menuItems.add(deleteAll);
            }

            // These settings apply to every row in the list, including the header message and the
            // delete-all row, but only outside the SAVING view.
            for (CustomListItem item : menuItems) {
                item.minHeight = 60;
                item.divider = true;
                item.showIconRight = true;
            }

        }

        setListAdapter(new CustomAdapter(getActivity(), menuItems));

    }

    /**
     * This adds nothing to the base attach behaviour.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach(){
        super.onDetach();

        // Unregisters from the application-context manager that onViewCreated registered with.
        if (masterDisconnectedReceiver!=null) LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        if (commissionerSyncedReceiver!=null) LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);

    }

    /**
     * The tapped position indexes directly into menuItems. An exception from the row's callable,
     * including a null onClick, is printed and ignored.
     */
    private void listItemClicked(int index) {
        Log.d("CAB", "Clicked list "+index);
        CustomListItem item = menuItems.get(index);
        try  {
            item.onClick.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful result needs no message. A failure while SAVING shows an error. In every case
     * the state returns to ACTIVE and a posted rebuild shows the profiles that remain in the
     * model.
     */
    private void commissionerDataSynced(boolean success){
        if (currentState.equals(State.SAVING) && success) {
            // Done

        } else if (currentState.equals(State.SAVING) && !success) {
            Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_profiles_error_delete_failed));
        }

        currentState = State.ACTIVE;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateProfileList();
            }
        });
    }

    /**
     * The isAdded checks keep getActivity from being used once the fragment is detached. Wiping
     * the back stack sends the user back to the scanner state.
     */
    private void masterDisconnected(){
        currentState = State.ACTIVE;
        if (masterDisconnectedReceiver!=null && isAdded()) LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        if (commissionerSyncedReceiver!=null && isAdded()) LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);

        if (getFragmentManager() != null) {
            MyLightNavigation.wipeBackstackToScannerState(getFragmentManager());
        }
    }

}
