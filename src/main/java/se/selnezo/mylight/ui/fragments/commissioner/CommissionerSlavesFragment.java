/*
 * Drives a screen where the user picks which discovered lighting units become commissioned
 * followers of the connected master, and can rename, blink, hide or delete them before saving. A
 * scan loop asks the master to scan every 5000 ms. The master's "CommissionerSyncedNotification"
 * broadcast enters commissionerDataSynced, which reconciles the rows with
 * Application.masterInstance().units and advances the FollowerState machine. updateFollowerList
 * rebuilds menuItems from scratch each time, and the maps kept in fields carry unsaved names,
 * baseline check states and checkbox toggles across those rebuilds. saveSettings pushes the
 * changes to the units and waits for the next sync broadcast; after a successful
 * save-and-configure it opens the slave settings screen.
 */
package se.selnezo.mylight.ui.fragments.commissioner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.FollowerUnit;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightNavigationItem;
import se.selnezo.mylight.model.MyLightUnit;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemIconTextCheckbox;
import se.selnezo.mylight.ui.customList.CustomListItemImageMessage;
import se.selnezo.mylight.ui.customList.CustomListItemMessage;

/**
 * Every Handler here is created on the thread that builds the fragment, and LocalBroadcastManager
 * delivers on the main thread, so callbacks run in sequence; the synchronized blocks on menuItems
 * still guard every walk over the rows.
 */
public class CommissionerSlavesFragment extends ListFragment
{
    private static final int SYNC_PERIOD = 5000;
    /**
     * Delay in milliseconds between two ticks of the scan loop.
     */
    private static final int SCAN_PERIOD = 5000;
    /**
     * Delay in milliseconds after a successful save before the screen returns to idle or, after
     * save-and-configure, navigates on.
     */
    private static final int SAVE_PERIOD = 5000;
    /**
     * Checked against the count of checked connected rows plus disconnected commissioned rows, so
     * followers that are off still use up slots.
     */
    private static final int MAX_NR_OF_FOLLOWERS = 10;

    /**
     * Set only when the options-menu save action is tapped; until then it stays null and every
     * title and enabled update on it is skipped.
     */
    MenuItem saveButton;
    ImageButton btnBlinkSelected;
    ImageButton btnSaveConfigure;
    ImageButton btnHide;

    BroadcastReceiver masterDisconnectedReceiver;
    BroadcastReceiver commissionerSyncedReceiver;

    /**
     * Rows currently shown, with the header message row at index 0 in the idle list; replaced
     * wholesale by updateFollowerList and patched in place by the syncing branch of
     * commissionerDataSynced.
     */
    List<CustomListItem> menuItems = Collections.synchronizedList(new ArrayList<>());
    /**
     * Snapshot of checkbox states keyed by unit address, taken before a sync rebuild and
     * re-applied after it, so unsaved ticks survive the rebuild; cleared once applied.
     */
    HashMap<Integer, Boolean> followersLastSync = new HashMap<>();

    /**
     * Pending renames keyed by unit address; reapplied on each rebuild and written to the units
     * only by saveSettings, which then clears them.
     */
    HashMap<Integer, String> unsavedNewNames = new HashMap<>();
    /**
     * Commissioned flag of each address when it was first listed since the last save; the baseline
     * for hasUnsavedChanges and the reason a row may not be hidden.
     */
    HashMap<Integer, Boolean> originalCheckStatus = new HashMap<>();
    /**
     * Filled at the start of updateFollowerList from rows flagged resetSinceEdit and emptied at
     * its end, so it only lives for one rebuild.
     */
    List<Integer> unitRowsResetSinceEdit = new ArrayList<>();
    /**
     * Units known at the last sync, compared by address against each new scan to find added units
     * and by name to find removed ones.
     */
    ArrayList<MyLightUnit> currentFollowers = new ArrayList<>();

    private FollowerState currentState = FollowerState.STATE_IDLE;
    /**
     * True while hide mode is on; every connected row built by a rebuild or by the sync diff gets
     * this mode applied.
     */
    Boolean hideButton = false;
    /**
     * True while the rename dialog is open; it pauses new scans, rebuilds and sync handling so the
     * dialog's row is not replaced under it.
     */
    private boolean editingFollowerName = false;
    /**
     * True during the wait after a successful save-and-configure; sync broadcasts that arrive then
     * are ignored.
     */
    private boolean syncingFollowers = false;
    /**
     * True from a blink request until the first restore runs; rows rebuilt in that window keep
     * their blink icon if checked.
     */
    private boolean blinkingLights =  false;

    /**
     * Owns the pending scan tick; setting it to null is what ends the loop, because scanForSlaves
     * only reposts while it exists.
     */
    private Handler scanHandler = new Handler();

    /**
     * The arguments bundle is empty; the screen reads all its data from
     * Application.masterInstance().
     */
    public static CommissionerSlavesFragment newInstance()
    {
        CommissionerSlavesFragment fragment = new CommissionerSlavesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.commissioner_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The menu item is kept so the save flow can relabel and disable it and the sync handler
        // can restore it.
        if(item.getItemId() == R.id.saveAction)
        {
            saveButton = item;
            // A plain save with false: units are updated but the master is not configured and no
            // navigation follows.
            saveSettings(false);
            return true;
        }
        return(super.onOptionsItemSelected(item));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_commissioner_slaves, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Without this call the host never invokes onCreateOptionsMenu, and the save action would
        // not appear.
        setHasOptionsMenu(true);

        getListView().setDivider(getResources().getDrawable(R.color.White));
        getListView().setDividerHeight(30);
        getView().setBackgroundColor(getResources().getColor(R.color.LightGray));
        getListView().setSelector(R.color.FirstTransparentBlack);

        // Clicks go through listItemClicked, which runs the row's own onClick by position in
        // menuItems.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> l, View v, int position, long id)
            {
                listItemClicked(position);
            }
        });
        getListView().setFooterDividersEnabled(false);
        // Lets the list take focus ahead of the rows' own controls so row clicks still reach the
        // listener.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        btnBlinkSelected= getView().findViewById(R.id.toolbarFollowerBlink);
        btnBlinkSelected.setColorFilter(getResources().getColor(R.color.Primary));
        btnBlinkSelected.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All three toolbar buttons do nothing during STATE_SAVE_CONFIGURE_SYNC, the wait
                // before this screen is left.
                if (currentState != FollowerState.STATE_SAVE_CONFIGURE_SYNC)
                {
                    blinkSelectedSlaves();
                }
            }
        });

        btnSaveConfigure = getView().findViewById(R.id.toolbarFollowerSaveConfigure);
        btnSaveConfigure.setColorFilter(getResources().getColor(R.color.Primary));
        btnSaveConfigure.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentState != FollowerState.STATE_SAVE_CONFIGURE_SYNC)
                {
                    saveSettings(true);
                }
            }
        });

        // Hide mode starts off for each new view, matching rows that are built without hide
        // buttons.
        hideButton = false;
        btnHide = getView().findViewById(R.id.toolbarFollowerHide);
        btnHide.setColorFilter(getResources().getColor(R.color.Primary));
        btnHide.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (currentState != FollowerState.STATE_SAVE_CONFIGURE_SYNC)
                {
                    toggleHideButton();
                }
            }
        });

        // A view recreated from the back stack registers new receivers, so the previous ones go first
        if(masterDisconnectedReceiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }
        if(commissionerSyncedReceiver != null)
        {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }

        masterDisconnectedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    masterDisconnected();
                }
                catch (Exception e){ e.printStackTrace(); }
            }
        };

        // A missing "success" extra reads as false, so such a broadcast takes the failure path of
        // a pending save.
        commissionerSyncedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    commissionerDataSynced(intent.getBooleanExtra("success", false));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        // Both receivers are registered on the application context through LocalBroadcastManager,
        // so only broadcasts sent inside this process reach them.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver
                (masterDisconnectedReceiver, new IntentFilter("MasterDisconnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver
                (commissionerSyncedReceiver, new IntentFilter("CommissionerSyncedNotification"));

        // scanHandler is null after onDetach or after the save-and-configure wait, and must be
        // recreated or the loop below would never reschedule.
        if(scanHandler == null)
            scanHandler = new Handler();
        // The first scan is requested before the list is built; the list shows the units as
        // currently known and is refreshed when the sync broadcast arrives.
        scanForSlaves();
        updateFollowerList();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Resetting to idle means that if the fragment is attached again, the first tick may scan
        // at once.
        currentState = FollowerState.STATE_IDLE;
        try
        {
            if(scanHandler != null)
            {
                // Removing pending callbacks and nulling the handler stops the loop even if a tick
                // is already queued.
                scanHandler.removeCallbacksAndMessages(null);
                scanHandler = null;
            }
            if(masterDisconnectedReceiver != null)
            {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
            }
            if(commissionerSyncedReceiver != null)
            {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Self-rescheduling poll that runs every SCAN_PERIOD (5000 ms). A new scan starts only when
     * the screen is idle and no name is being edited. Once scanHandler is nulled, the loop ends,
     * either in onDetach or before navigating away after save-and-configure; onViewCreated makes a
     * new one when the view comes back.
     */
    private void scanForSlaves()
    {
        // Dropping queued ticks first means each call leaves exactly one pending tick, so a direct
        // call from onViewCreated cannot start a second loop beside a running one.
        if(scanHandler != null)
            scanHandler.removeCallbacksAndMessages(null);

        // The state stays STATE_SYNCING until commissionerDataSynced moves it back to idle, so
        // ticks in between request no new scan and at most one scan is pending.
        if(this.currentState == FollowerState.STATE_IDLE && !editingFollowerName)
        {
            /* Start a scan for followers. */
            this.currentState = FollowerState.STATE_SYNCING;
            Application.masterInstance().scanForSlaves(false);
        }

        if(scanHandler != null)
        {
            // The repost happens whether or not a scan started, so a paused loop resumes by itself
            // once the dialog closes or the save ends.
            scanHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // An exception thrown before the repost ends the loop, because the catch only
                    // prints it and does not reschedule.
                    try
                    {
                        scanForSlaves();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, SCAN_PERIOD);
        }
    }

    /**
     * Rebuilds the rows from the unit list and the current state; on rebuild every row is a new
     * object, so row state not held in a field map is lost.
     */
    private void updateFollowerList()
    {
        // When skipped here the reset rows are not collected, so pending names survive until a
        // later rebuild runs.
        if(!isAdded() || !isVisible() || editingFollowerName) return;
        if(getActivity() != null && getActivity().getActionBar() != null)
            getActivity().getActionBar().setTitle("  Follower");
        synchronized (menuItems)
        {

            // Rows flagged resetSinceEdit are noted before the clear, so getFollowerActiveRow can
            // drop their pending names when it rebuilds them.
            for(int i = 0; i < menuItems.size(); i++)
            {
                if(menuItems.get(i) instanceof CustomListItemIconTextCheckbox)
                {
                    CustomListItemIconTextCheckbox item = (CustomListItemIconTextCheckbox) menuItems.get(i);
                    if(item.resetSinceEdit)
                    {
                        unitRowsResetSinceEdit.add(item.identifier);
                    }
                }
            }

            menuItems.clear();
            ArrayList<Integer> activeNodeIdentifiers = new ArrayList<>();
            // Stays -1 when no connected unit has a positive address; otherwise it is the index of
            // the first connected row.
            int activeFollowerIndex = -1;
            CustomListItem item;

            // In each busy state the list holds only a single message row and no dividers, so no
            // checkbox row can be changed while a save is running.
            if(currentState == FollowerState.STATE_BLINKING)
            {
                getListView().setDividerHeight(0);
                item = new CustomListItemImageMessage(getString(R.string.scanner_blinking));
                menuItems.add(item);
            }
            else if(currentState == FollowerState.STATE_SAVE)
            {
                getListView().setDividerHeight(0);
                item = new CustomListItemImageMessage(getString(R.string.commissioner_saving));
                menuItems.add(item);
            }
            else if(currentState == FollowerState.STATE_SAVE_CONFIGURE ||
                    currentState == FollowerState.STATE_SAVE_CONFIGURE_SYNC)
            {
                getListView().setDividerHeight(0);
                item = new CustomListItemImageMessage(getString(R.string.commissioner_saving_and_syncing));
                menuItems.add(item);
            }
            else
            {
                getListView().setDividerHeight(30);

                // The header row takes index 0, so with connected units present
                // activeFollowerIndex becomes 1.
                menuItems.add(new CustomListItemMessage(getString(R.string.commissioner_slaves_select_followers_to_master),
                        getResources().getColor(R.color.Primary)));

                // Locking the shared units list keeps it from changing under both passes.
                synchronized (Application.masterInstance().units)
                {
                    for (MyLightUnit unit : Application.masterInstance().units)
                    {
                        // First pass lists connected units with a positive address as checkbox
                        // rows.
                        if(!unit.isConnected || unit.address.address <= 0) continue;
                        if(activeFollowerIndex < 0) activeFollowerIndex = menuItems.size();
                        // The baseline is recorded only the first time an address appears, so
                        // later rebuilds cannot overwrite it with a state the user has since
                        // changed.
                        if(!originalCheckStatus.containsKey(unit.address.address))
                        {
                            originalCheckStatus.put(unit.address.address, unit.isCommissioned);
                        }
                        CustomListItemIconTextCheckbox newRow = getFollowerActiveRow(unit);
                        menuItems.add(newRow);
                        activeNodeIdentifiers.add(newRow.identifier);
                    }
                    // Second pass appends commissioned units that are not connected as passive
                    // rows after the whole connected block.
                    for (MyLightUnit unit : Application.masterInstance().units)
                    {
                        if(!unit.isCommissioned || unit.isConnected || unit.address.address <= 0) continue;
                        CustomListItem newRow = getFollowerPassiveRow(unit);
                        menuItems.add(newRow);
                    }

                    // Styling is applied to every row, the header included.
                    for(CustomListItem ci : menuItems)
                    {
                        ci.minHeight = 60;
                        ci.divider = false;
                        ci.showIconRight = true;
                    }
                }

                // Orders the connected rows by address with swaps: for each rank i the row with
                // the i-th smallest address is searched from activeFollowerIndex and swapped into
                // activeFollowerIndex + i. Example: header at 0 and addresses 7, 3, 5 at 1 to 3;
                // sorted 3, 5, 7; i=0 swaps 3 into 1 giving 3, 7, 5; i=1 swaps 5 into 2 giving 3,
                // 5, 7; i=2 finds 7 already at 3. Passive rows are never moved because only
                // checkbox rows match.
                if(activeNodeIdentifiers.size() > 0)
                {
                    Collections.sort(activeNodeIdentifiers);
                    for(int i = 0; i < activeNodeIdentifiers.size(); i++)
                    {
                        int identifier = activeNodeIdentifiers.get(i);
                        int targetIndex = activeFollowerIndex + i;
                        // A target past the end stops the ordering; with the shown rows each
                        // target stays inside the connected block.
                        if(targetIndex >= 0 && targetIndex <= menuItems.size() - 1)
                        {
                            for(int j = activeFollowerIndex; j < menuItems.size(); j++)
                            {
                                if(menuItems.get(j) instanceof CustomListItemIconTextCheckbox)
                                {
                                    CustomListItemIconTextCheckbox activeRow = (CustomListItemIconTextCheckbox) menuItems.get(j);
                                    if(activeRow.identifier == identifier)
                                    {
                                        CustomListItem itemToReplace = menuItems.get(targetIndex);
                                        menuItems.set(targetIndex, activeRow);
                                        menuItems.set(j, itemToReplace);
                                        break;
                                    }
                                }
                            }
                        }
                        else break;
                    }
                }
                
                // Re-entering the monitor already held on menuItems is allowed, as Java locks are
                // reentrant.
                synchronized (menuItems)
                {
                    for (CustomListItem ci : menuItems)
                    {
                        // Re-applies the current hide mode to each connected row after the
                        // rebuild.
                        if (ci instanceof CustomListItemIconTextCheckbox)
                        {
                            ((CustomListItemIconTextCheckbox) ci).toggleHideButton(hideButton);
                        }
                    }
                }
            }
            // A new adapter resets the scroll position; commissionerDataSynced saves and restores
            // it around its rebuilds.
            setListAdapter(new CustomAdapter(getActivity(), menuItems));
            unitRowsResetSinceEdit.clear();
        }
    }

    /**
     * Builds the checkbox row for a connected unit and wires its blink, hide and edit actions to
     * that unit.
     */
    private CustomListItemIconTextCheckbox getFollowerActiveRow(MyLightUnit unit)
    {
        CustomListItemIconTextCheckbox returnItem = new CustomListItemIconTextCheckbox(unit.name, R.drawable.icon_blink, false,
                unit.isCommissioned, unit.address.address, 15, R.drawable.icon_blink_inverted, unit.hasPir);
        // Intensity 50 here against 90 for passive rows gives connected and disconnected units
        // different backgrounds.
        returnItem.bgColor = Utils.gradientForSceneWithIntensity(getActivity(), 50);
        // The icon blinks only this unit, unlike the toolbar button that blinks every checked
        // unit.
        returnItem.onIconClick = new Runnable()
        {
            @Override
            public void run()
            {
                Application.masterInstance().blinkUnit(unit.address);
            }
        };
        // After hiding, the state is set to STATE_SYNCING before the scan so the resulting
        // broadcast goes through the syncing diff and the row list is refreshed.
        returnItem.onHideClick = new Runnable()
        {
            public void run()
            {
                Application.masterInstance().hideUnit(unit.address);
                // Rescan for followers.
                currentState = FollowerState.STATE_SYNCING;
                Application.masterInstance().scanForSlaves(true);
            }
        };
        // Renaming is offered only for checked rows; the flag is raised before the dialog opens so
        // scans and rebuilds pause at once.
        returnItem.onEditClick = new Callable<Integer>()
        {
            @Override
            public Integer call() throws Exception
            {
                if(returnItem.checked)
                {
                    editingFollowerName = true;
                    showChangeFollowerNameDialog(unit, returnItem);
                }
                return null;
            }
        };

        // The unit address is the key used by every field map and by the sort, so two rows with
        // the same address would share one pending name and one baseline.
        returnItem.identifier = unit.address.address;
        // A pending rename is re-applied to the new row unless the row was reset since the edit,
        // in which case the name is discarded.
        if(unsavedNewNames.containsKey(returnItem.identifier))
        {
            if(unitRowsResetSinceEdit.contains(returnItem.identifier))
            {
                unsavedNewNames.remove(returnItem.identifier);
            }
            else
            {
                returnItem.title = unsavedNewNames.get(returnItem.identifier);
            }
        }

        // originalTitle is always the unit's stored name, so a row showing a pending rename counts
        // as unsaved in hasUnsavedChanges.
        returnItem.setOriginalTitle(unit.name);

        // Units that were commissioned when first listed cannot be hidden; units not yet seen
        // since the last save keep the row's default.
        if(originalCheckStatus.containsKey(returnItem.identifier))
        {
            if(originalCheckStatus.get(returnItem.identifier)) returnItem.isHideable = false;
        }

        if(blinkingLights)
        {
            if(returnItem.checked) returnItem.shouldBlink = true;
        }
        
        return returnItem;
    }

    /**
     * Builds the row for a commissioned unit that is off; the leading spaces indent the title and
     * the "(Off)" suffix marks it.
     */
    private CustomListItem getFollowerPassiveRow(MyLightUnit unit)
    {
        CustomListItem returnItem = new CustomListItem("            " + unit.name + " (Off)", R.drawable.icon_disconnect, true);
        // isDeadFollower makes saveSettings count this row as a selected follower.
        returnItem.isDeadFollower = true;
        returnItem.bgColor = Utils.gradientForSceneWithIntensity(getActivity(), 90);
        returnItem.textColor = R.color.White;
        returnItem.iconColor = R.color.White;
        // The delete icon asks for confirmation, then removes the unit from the PAN and rescans;
        // unlike the hide action it leaves currentState as it is.
        returnItem.onIconClick = new Runnable()
        {
            @Override
            public void run()
            {
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
                builder
                        .setMessage(getResources().getString(R.string.general_are_you_sure))
                        .setTitle(getResources().getString(R.string.commissioner_delete_slave) + " " + unit.name);

                // Cancel only closes the dialog.
                builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        unit.removeSlaveFromPan();
                        Application.masterInstance().scanForSlaves(true);
                    }
                });
                builder.create().show();
            }
        };

        return returnItem;
    }

    /**
     * The cancel button, OK and any other cancel all clear editingFollowerName, so the scan loop
     * resumes however the dialog ends.
     */
    public void showChangeFollowerNameDialog(MyLightUnit unit, CustomListItemIconTextCheckbox unitRow)
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setMessage(getResources().getString(R.string.follower_change_name_message))
                .setTitle(getResources().getString(R.string.follower_change_name_title));

        builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                editingFollowerName = false;
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                editingFollowerName = false;
                // The entered text is read from the edit field that CustomDialog exposes.
                String newName = ((CustomDialog)dialog).editText.getText().toString();

                // An unchanged name returns without recording anything, so no pending rename is
                // created.
                if(newName.equals(unitRow.title)) return;

                // An empty name or one rejected by Utils.validateString shows an error and keeps
                // the old title; the rename dialog is not opened again.
                if(newName.length() == 0 || !Utils.validateString(newName))
                {
                    String title = getResources().getString(R.string.follower_change_name_title);
                    String message = getResources().getString(R.string.follower_change_name_invalid_message);
                    Utils.showDialog(getActivity(), title, message);
                }
                else
                {
                    // The row and its title change at once, resetSinceEdit is cleared so the next
                    // rebuild keeps the name, and the name stays pending in unsavedNewNames until
                    // a save.
                    unitRow.editText.setText(newName);
                    unitRow.title = newName;
                    unitRow.resetSinceEdit = false;
                    unsavedNewNames.put(unitRow.identifier, newName);
                }
            }
        });

        // The field is prefilled with the current title and shows the unit's serial number as its
        // hint.
        builder.setTextInputWithHint(15, false, false, unitRow.title, unit.serialNumber);

        CustomDialog dialog = builder.create();
        // Covers the dialog being cancelled without either button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                editingFollowerName = false;
            }
        });

        dialog.show();
    }

    /**
     * Counts the selection, applies membership and name changes to each connected unit, picks the
     * next state and sends a syncpoint; the result comes back as a sync broadcast.
     */
    public void saveSettings(boolean configureMaster)
    {
        if (currentState == FollowerState.STATE_SAVE_CONFIGURE_SYNC)
            return;

        int numberOfSelectedFollowers = 0;

        // Count checked followers plus disconnected commissioned ones.
        synchronized (menuItems)
        {
            // Example: 8 checked connected rows and 3 passive rows give 11, which exceeds 10, so
            // the dialog below appears and nothing is saved.
            for (CustomListItem ci : menuItems)
            {
                if (ci instanceof CustomListItemIconTextCheckbox)
                {
                    if (((CustomListItemIconTextCheckbox) ci).checked)
                    {
                        numberOfSelectedFollowers++;
                    }
                }
                else if (ci.isDeadFollower)
                {
                    numberOfSelectedFollowers ++;
                }
            }
        }

        if (numberOfSelectedFollowers > MAX_NR_OF_FOLLOWERS)
        {
            // The message is built as part 2, the count, part 3, the limit and a period, each part
            // joined by a space.
            String message = getString(R.string.commissioner_slaves_too_many_slaves_selected_part_2) + " ";
            message = message + numberOfSelectedFollowers + " ";
            message = message + getString(R.string.commissioner_slaves_too_many_slaves_selected_part_3) + " ";
            message = message + MAX_NR_OF_FOLLOWERS + ".";

            Utils.showDialog(getActivity(), getString(R.string.commissioner_slaves_too_many_slaves_selected_part_1), message);

            return;
        }

        if (saveButton != null)
        {
            saveButton.setTitle("Saving...");
            saveButton.setEnabled(false);
        }

        // Only connected units are changed; passive rows are not checkbox rows, and rows whose
        // unit is missing or off are skipped.
        synchronized (menuItems)
        {
            for (CustomListItem ci : menuItems)
            {
                if(!(ci instanceof CustomListItemIconTextCheckbox)) continue;

                CustomListItemIconTextCheckbox checkboxItem = (CustomListItemIconTextCheckbox)ci;
                MyLightUnit unit = Application.masterInstance().unitFromAddress(checkboxItem.unitAddress);
                if (unit == null || !unit.isConnected) continue;

                // A commissioned unit that was unchecked is removed from the PAN, an
                // uncommissioned one that was checked is added; a row whose state already matches
                // is left alone.
                if(unit.isCommissioned && !checkboxItem.checked)
                {
                    unit.removeSlaveFromPan();
                }
                else if(!unit.isCommissioned && checkboxItem.checked)
                {
                    unit.addSlaveToPan();
                }

                // The pending name is written only if isCommissioned reads true after the
                // membership call above.
                if(unit.isCommissioned)
                {
                    if (unsavedNewNames.containsKey(unit.address.address))
                    {
                        unit.setName(unsavedNewNames.get(unit.address.address));
                    }
                }
            }
        }

        if(configureMaster)
        {
            // With zero selected followers this only shows a dialog and the state does not change,
            // yet the pending data below is still cleared and a syncpoint still sent.
            if (numberOfSelectedFollowers > 0)
                currentState = FollowerState.STATE_SAVE_CONFIGURE;
            else
                Utils.showDialog(getActivity(), getString(R.string.general_save_and_config), getString(R.string.commissioner_slaves_no_slaves_selected));
        }
        else
        {
            currentState = FollowerState.STATE_SAVE;
        }

        // Clearing both maps means the next rebuild records fresh baselines from the units'
        // commissioned flags.
        unsavedNewNames.clear();
        originalCheckStatus.clear();
        // The syncpoint is what leads to the CommissionerSyncedNotification that the current state
        // waits for.
        Application.masterInstance().sendSyncpoint();
        // In a save state this rebuild shows the saving message in place of the rows.
        updateFollowerList();
    }

    /**
     * A row counts as changed when its check state differs from the baseline, or when its title
     * differs from originalTitle.
     */
    public boolean hasUnsavedChanges()
    {
        synchronized(menuItems)
        {
            for (int i = 0; i < menuItems.size(); i++)
            {
                if(menuItems.get(i) instanceof CustomListItemIconTextCheckbox)
                {
                    CustomListItemIconTextCheckbox item = (CustomListItemIconTextCheckbox) menuItems.get(i);
                    // Rows without a baseline are compared on their title only.
                    if (originalCheckStatus.containsKey(item.identifier))
                    {
                        if (((boolean) originalCheckStatus.get(item.identifier)) != item.checked)
                        {
                            return true;
                        }
                    }

                    if (!item.title.equals(item.originalTitle))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Blinks each checked unit and schedules one 2000 ms restore per blinked unit; the first
     * restore to run resets every row. Example: three checked rows give three blinks and three
     * restores at about 2000 ms.
     */
    private void blinkSelectedSlaves()
    {
        synchronized (menuItems)
        {
            for(CustomListItem ci : menuItems)
            {
                if(ci instanceof CustomListItemIconTextCheckbox)
                {
                    CustomListItemIconTextCheckbox checkboxRow = (CustomListItemIconTextCheckbox) ci;
                    // The unit is looked up by its address; a row whose unit is no longer known is
                    // skipped.
                    MyLightUnit unit = Application.masterInstance().unitFromAddress(checkboxRow.unitAddress);

                    if(unit != null && checkboxRow.checked)
                    {
                        Application.masterInstance().blinkUnit(unit.address);
                        blinkingLights = true;
                        checkboxRow.setButtonBlinkIcon(true);
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    restoreSlavesBlinkIcons();
                                }
                                catch (Exception e){ e.printStackTrace(); }
                            }
                        }, 2000);
                    }
                }
            }
        }

    }

    /**
     * Resets the blink icon on every checkbox row; blinkingLights is cleared only inside the loop,
     * so with no checkbox rows it stays set.
     */
    private void restoreSlavesBlinkIcons()
    {
        synchronized (menuItems)
        {
            for (CustomListItem ci : menuItems)
            {
                if(ci instanceof CustomListItemIconTextCheckbox)
                {
                    CustomListItemIconTextCheckbox checkbox = (CustomListItemIconTextCheckbox) ci;
                    blinkingLights = false;
                    checkbox.setButtonBlinkIcon(false);
                }
            }
        }
    }

    /**
     * Entering hide mode shows the hide button on unchecked rows and only an icon change on
     * checked ones; leaving it turns the mode off on every connected row.
     */
    private void toggleHideButton()
    {
        synchronized (menuItems)
        {
            // The flag flips inside the lock so the rows and the flag change together.
            hideButton = !hideButton;
            for (CustomListItem ci : menuItems)
            {
                if(ci instanceof CustomListItemIconTextCheckbox)
                {
                    CustomListItemIconTextCheckbox item = (CustomListItemIconTextCheckbox) ci;

                    if(hideButton)
                    {
                        if (!item.checked)
                            item.toggleHideButton(hideButton);
                        else
                            item.hideButtonIcon();
                    }
                    else
                        item.toggleHideButton(hideButton);
                }
            }
        }
    }

    /**
     * The position maps straight to menuItems because no header or footer views are added to the
     * list.
     */
    private void listItemClicked(int index)
    {
        synchronized (menuItems)
        {
            CustomListItem item = menuItems.get(index);
            if(item != null)
            {
                try
                {
                    // Rows without onClick do nothing, and any exception from the call is dropped
                    // silently.
                    if(item.onClick != null) item.onClick.call();
                }
                catch (Exception e){}
            }
        }
    }

    /**
     * Reconciles the list after a "CommissionerSyncedNotification". The broadcast is ignored while
     * a name dialog is open, while the fragment is hidden, or while the post-configure wait is
     * running; a scan it ends is then only marked done, so the next tick can scan again. Otherwise
     * the action depends on currentState. Most branches end by rebuilding the rows, restoring the
     * scroll position, and re-applying the checkbox states captured before the rebuild.
     */
    private void commissionerDataSynced(boolean success)
    {
        if(editingFollowerName || !isVisible() || syncingFollowers)
        {
            // Ending a pending scan here lets the next tick start a new one even though this
            // broadcast was ignored.
            if(currentState == FollowerState.STATE_SYNCING)
                currentState = FollowerState.STATE_IDLE;
            return;
        }

        synchronized (menuItems)
        {
            // The rebuild below creates rows from the units' flags, losing unsaved checkbox ticks,
            // so the current ticks are stored by address first.
            for (CustomListItem ci : menuItems)
            {
                if(ci instanceof CustomListItemIconTextCheckbox)
                {
                    CustomListItemIconTextCheckbox checkbox = (CustomListItemIconTextCheckbox) ci;
                    followersLastSync.put(checkbox.identifier, checkbox.checked);
                }
            }
        }

        Log.d("---", "commissionerDataSynced! slaves " + success);

        // top view
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        // The index of the first visible row and its top offset inside the list padding are
        // restored after the rebuild with setSelectionFromTop.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - getListView().getPaddingTop());

        // A save-and-configure reply always restores the save button, whatever the result.
        if (currentState == FollowerState.STATE_SAVE_CONFIGURE)
        {
            if (saveButton != null)
            {
                saveButton.setTitle(getString(R.string.general_save));
                saveButton.setEnabled(true);
            }
            // On success the state changes to STATE_SAVE_CONFIGURE_SYNC, which shows the syncing
            // message and blocks the toolbar, and syncingFollowers makes later broadcasts be
            // ignored. After SAVE_PERIOD the runnable ends the scan loop, sleeps 2000 ms and opens
            // the slave settings screen, so navigation comes about 7000 ms after this broadcast.
            if(success)
            {
                Application.masterInstance().scanForSlaves(false);
                currentState = FollowerState.STATE_SAVE_CONFIGURE_SYNC;
                updateFollowerList();
                syncingFollowers = true;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if(scanHandler != null)
                            {
                                scanHandler.removeCallbacksAndMessages(null);
                                // Nulling the handler ends the scan loop for good on this view;
                                // onViewCreated makes a new one if the view is created again.
                                scanHandler = null;
                            }
                            Thread.sleep(2000);
                            syncingFollowers = false;
                            currentState = FollowerState.STATE_IDLE;

                            CommissionerSlaveSettingsFragment fragment = new CommissionerSlaveSettingsFragment();
                            MyLightNavigationItem item = new MyLightNavigationItem(getString(R.string.nav_commissioner_slave_settings_fragment), fragment);
                            ((MyActivity) (Application.getInstance().activity)).setActiveFragment(getString(R.string.nav_commissioner_slave_settings_fragment));
                            MyLightNavigation.addFragment(getFragmentManager(), item);
                        }
                        catch (Exception e){e.printStackTrace();}
                    }
                }, SAVE_PERIOD);
            }
            else
            {
                // A failed write returns to idle and shows the rows again, keeping the user's
                // ticks through the snapshot restored below.
                currentState = FollowerState.STATE_IDLE;
                Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_slaves_error_master_write_failed));
                updateFollowerList();
            }
        }
        else if(currentState == FollowerState.STATE_SAVE)
        {
            // A failed plain save returns to idle and shows the rows again at once.
            if(!success)
            {
                Utils.showDialog(getActivity(), getString(R.string.general_error), getString(R.string.commissioner_slaves_error_master_write_failed));
                currentState = FollowerState.STATE_IDLE;
                updateFollowerList();
            }
            else
            {
                // A successful plain save keeps the "saving" message up for SAVE_PERIOD. It then
                // returns to idle; the list and button are updated only if the fragment is still
                // visible at that point.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            currentState = FollowerState.STATE_IDLE;
                            if(!isVisible())
                                return;

                            updateFollowerList();
                            if (saveButton != null)
                            {
                                saveButton.setTitle(getString(R.string.general_save));
                                saveButton.setEnabled(true);
                            }
                        }
                        catch (Exception e) {e.printStackTrace();}
                    }
                }, SAVE_PERIOD);
            }
        }
        else if(currentState == FollowerState.STATE_SYNCING)
        {
            // Collects every unit with a positive address, connected or not, as the current scan
            // result.
            ArrayList<MyLightUnit> activeUnits = new ArrayList<>();
            synchronized (Application.masterInstance().units)
            {
                for (MyLightUnit unit : Application.masterInstance().units)
                {
                    if (unit.address.address <= 0) continue;
                    activeUnits.add(unit);
                }
            }

            // Initialize our collection if it's empty and start from scratch.
            if(currentFollowers.size() == 0 && activeUnits.size() > 0)
            {
                // The first sync with units seeds currentFollowers, skipping repeated addresses,
                // and then builds the list normally.
                for (MyLightUnit activeUnit : activeUnits)
                {
                    FollowerUnit unit = new FollowerUnit();
                    unit.address = activeUnit.address.address;
                    unit.connected = activeUnit.isConnected;
                    if(!unitAlreadyInList(activeUnit))
                        currentFollowers.add(activeUnit);
                }

                updateFollowerList();

                if (saveButton != null)
                {
                    saveButton.setTitle(getString(R.string.general_save));
                    saveButton.setEnabled(true);
                }
            }
            else if(currentFollowers.size() > 0)
            {
                // Later syncs diff against currentFollowers: new units are found by address,
                // removed ones by name, and rows are patched in place.
                synchronized (menuItems)
                {
                    ArrayList<MyLightUnit> newUnits = new ArrayList<>();
                    ArrayList<MyLightUnit> removedUnits = new ArrayList<>();

                    for(int i = 0; i < activeUnits.size(); i++)
                    {
                        MyLightUnit unit = activeUnits.get(i);
                        if(!unitAlreadyInList(unit))
                        {
                            FollowerUnit newUnit = new FollowerUnit();
                            newUnit.connected = unit.isConnected;
                            newUnit.address = unit.address.address;
                            newUnits.add(unit);
                        }
                    }

                    // A follower is removed when the inner loop reaches the last active unit
                    // without a name match. Example: followers A, B and active A, C: for B, j=0
                    // (A) and j=1 (C) both differ, so B is removed, and i-- keeps the next
                    // follower from being skipped. With no active units the inner loop never runs
                    // and nothing is removed.
                    for (int i = 0; i < currentFollowers.size(); i++)
                    {
                        MyLightUnit followerUnit = currentFollowers.get(i);
                        for (int j = 0; j < activeUnits.size(); j++)
                        {
                            MyLightUnit activeUnit = activeUnits.get(j);
                            if (!followerUnit.name.equals(activeUnit.name))
                            {
                                if (j == activeUnits.size() - 1)
                                {
                                    removedUnits.add(followerUnit);
                                    currentFollowers.remove(i);
                                    i--;
                                }
                            }
                            else
                                break;
                        }
                    }

                    // Rows are removed when their title equals the unit's name exactly.
                    for (MyLightUnit removedUnit : removedUnits)
                    {
                        for(int i = 0; i < menuItems.size(); i++)
                        {
                            CustomListItem row = menuItems.get(i);
                            if (row.title.equals(removedUnit.name))
                            {
                                menuItems.remove(i);
                                i--;
                            }
                        }
                    }

                    // New units are appended at the end: connected ones as checkbox rows with the
                    // current hide mode, commissioned ones that are off as passive rows, and
                    // others are tracked without a row.
                    for (int i = 0; i < newUnits.size(); i++)
                    {
                        currentFollowers.add(newUnits.get(i));

                        CustomListItem row;
                        if(newUnits.get(i).isConnected)
                        {
                            row = getFollowerActiveRow(newUnits.get(i));
                            ((CustomListItemIconTextCheckbox)row).toggleHideButton(hideButton);
                            menuItems.add(row);
                        }
                        else if(newUnits.get(i).isCommissioned && !newUnits.get(i).isConnected)
                        {
                            row = getFollowerPassiveRow(newUnits.get(i));
                            menuItems.add(row);
                        }
                    }

                    setListAdapter(new CustomAdapter(getActivity(), menuItems));

                    if (saveButton != null)
                    {
                        saveButton.setTitle(getString(R.string.general_save));
                        saveButton.setEnabled(true);
                    }
                }
            }
            else
            {
                // Reached when no followers are known and the scan found none; the list is rebuilt
                // as-is.
                updateFollowerList();

                if (saveButton != null)
                {
                    saveButton.setTitle(getString(R.string.general_save));
                    saveButton.setEnabled(true);
                }
            }

            // Back to idle, so the next scan tick can start another scan.
            currentState = FollowerState.STATE_IDLE;
        }

        // Every broadcast that reaches this point ends with a full rebuild and a restored scroll
        // position, in all states.
        updateFollowerList();
        getListView().setSelectionFromTop(firstVisiblePosition, top);

        // Re-applies the ticks captured before the rebuild to rows whose rebuilt state differs. In
        // busy states the rebuilt list has no checkbox rows, so the snapshot is discarded.
        if(followersLastSync.size() > 0)
        {
            synchronized(menuItems)
            {
                for (CustomListItem ci : menuItems)
                {
                    if (ci instanceof CustomListItemIconTextCheckbox)
                    {
                        CustomListItemIconTextCheckbox checkbox = (CustomListItemIconTextCheckbox) ci;

                        int identifier = checkbox.identifier;

                        if (followersLastSync.containsKey(identifier))
                        {
                            boolean lastCheckStatus = followersLastSync.get(identifier);
                            if (lastCheckStatus != checkbox.checked)
                                checkbox.setToggleButtonChecked(lastCheckStatus);
                        }
                    }
                }

                followersLastSync.clear();
            }
        }

        return;
    }

    /**
     * Stops both receivers, then unwinds navigation back to the scanner; isAdded guards the calls
     * that need the activity.
     */
    private void masterDisconnected()
    {
        if(masterDisconnectedReceiver != null && isAdded())
        {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(masterDisconnectedReceiver);
        }
        if(commissionerSyncedReceiver != null && isAdded())
        {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(commissionerSyncedReceiver);
        }

        if(this.getFragmentManager() != null)
        {
            MyLightNavigation.wipeBackstackToScannerState(getFragmentManager());
        }
    }

    /**
     * Linear search by address; with the follower limit of 10 the list stays short.
     */
    private boolean unitAlreadyInList(MyLightUnit unit)
    {
        for(int i = 0; i < currentFollowers.size(); i++)
        {
            if(currentFollowers.get(i).address.address == unit.address.address)
                return true;
        }
        return false;
    }

    /**
     * STATE_SYNCING marks a scan awaiting its broadcast; STATE_SAVE and STATE_SAVE_CONFIGURE mark
     * a save awaiting its broadcast; STATE_SAVE_CONFIGURE_SYNC covers the wait before navigating
     * away; the message states show a single message row in place of the list.
     */
    private enum FollowerState
    {
        STATE_SYNCING,
        STATE_IDLE,
        STATE_BLINKING,
        STATE_SAVE,
        STATE_SAVE_CONFIGURE,
        STATE_SAVE_CONFIGURE_SYNC
    }
}
