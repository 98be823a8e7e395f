/*
 * Runs the home screen for a connected master: a list with a light slider for the active scene at
 * the top, then one row per visible scene, plus buttons to disconnect, switch lights off or on,
 * and show an energy meter. onCreate builds the items and wires each row's callbacks.
 * refreshSceneRows copies the active scene, the lights state and the dimming offset from the
 * shared Application master and user objects onto the slider, the button and the rows. It needs
 * the slider view to exist, so it first runs from the slider's view-created callback. Two local
 * broadcast receivers and a polling AsyncTask handle outside events.
 */
package se.selnezo.mylight.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightNavigationItem;
import se.selnezo.mylight.model.MyLightScene;
import se.selnezo.mylight.model.communication.Protocol;
import se.selnezo.mylight.model.masters.MyLightNormalMaster;
import se.selnezo.mylight.ui.MyActivity;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customControls.CustomDialog;
import se.selnezo.mylight.ui.customControls.EnergyMeterView;
import se.selnezo.mylight.ui.customControls.LightSliderDelegate;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemLightSlider;
import se.selnezo.mylight.ui.customList.CustomListItemSceneRow;
import se.selnezo.mylight.ui.customList.CustomListView;

/**
 * Implements LightSliderDelegate so the slider item reports the user's intensity changes back
 * through intensityChanged.
 */
public class HomeScreenFragment extends ListFragment implements LightSliderDelegate
{
    private static final String TAG = HomeScreenFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Created in onCreate and given its list view in onViewCreated, which runs later, so the
     * adapter already exists by then.
     */
    CustomAdapter adapter;
    /**
     * Items in display order: the light slider at position 0, then the visible scene rows in
     * ascending scene index. setActiveScene scrolls back to position 0 to bring the slider into
     * view.
     */
    ArrayList<CustomListItem> menuItems;
    /**
     * Holds only the scene rows, so a row can be found by its scene index. A row's index and its
     * list position differ when scenes 0-2 are hidden; scene 3 then sits at position 1.
     */
    ArrayList<CustomListItem> sceneItems;
    /**
     * After each refreshSceneRows, its sceneIndex and title match the user's active scene, so its
     * info and settings callbacks act on that scene.
     */
    CustomListItemLightSlider lightSlider;
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;
    private BroadcastReceiver sceneNameChangeReceiver;
    private BroadcastReceiver masterDisconnectedReceiver;
    private Button lightsOffButton;
    private EnergyMeterView energyMeter;
    /**
     * Non-null only while the meter is being polled. Each start stops any earlier task first, so
     * no more than one task is left running.
     */
    private EnergyTask energyTask = null;

    /**
     * Attaches an empty argument bundle, so getArguments() returns a bundle rather than null.
     */
    public static HomeScreenFragment newInstance() {
        HomeScreenFragment fragment = new HomeScreenFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        // Registered here and unregistered in onStop, so disconnect notices are handled only while
        // the fragment is started. The receiver itself is built in onViewCreated, which runs
        // before onStart.
        super.onStart();

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(masterDisconnectedReceiver,  new IntentFilter("MasterDisconnectedNotification"));
    }

    @Override
    public void onStop() {
        super.onStop();

        if(this.masterDisconnectedReceiver != null)
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.masterDisconnectedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration at the end of onCreate, so title updates reach the rows for
        // the fragment's whole lifetime, even while another fragment covers it.
        if (this.sceneNameChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.sceneNameChangeReceiver);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // need listener to get active item & intensity from light settings fragment (when go back here again...)
        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // refreshSceneRows writes straight into the slider view, which exists only after
                // the list has created it, so the refresh is skipped until then.
                if (lightSlider.lightSliderView != null) {
                    refreshSceneRows();
                }
            }
        };
        // Removed again in onDetach, so the listener does not outlive the fragment's attachment.
        getFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);

        if(this.masterDisconnectedReceiver != null)
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.masterDisconnectedReceiver);
    }

    @Override
    public void onPause() {
        // Polling stops when the fragment leaves the foreground, but the meter stays visible. The
        // next toggle then hides it, and a second toggle starts a new task.
        if (energyTask != null) {
            energyTask.stop();
            energyTask = null;
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CustomListView l = (CustomListView)getListView();
        // White dividers 30 pixels high separate the slider and the scene rows.
        l.setDivider(getResources().getDrawable(R.color.White));
        l.setDividerHeight(30);
        l.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger drag hides the meter; a fling or setActiveScene's programmatic
                // scroll does not. Hiding here leaves the energy task running until the meter is
                // toggled, the fragment pauses or the master disconnects.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    hideEnergyMeter();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        // Gives the adapter the list view it fills.
        this.adapter.listView = l;

        // The two leading spaces pad the master's name in the action bar title.
        getActivity().getActionBar().setTitle("  " + Application.masterInstance().getName());

        this.masterDisconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Polling stops before navigating away, so no task keeps calling the master after
                // it is gone. Any exception is printed and ignored, which leaves the fragment
                // where it is.
                try {
                    if (energyTask != null) {
                        energyTask.stop();
                        energyTask = null;
                    }
                    // master has been disconnected, get back to first fragment
                    ((MyActivity) Application.getInstance().activity).showFirstLevelFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.custom_list_view, container, false);

        Button disconnectButton = (Button)v.findViewById(R.id.buttonDisconnect);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // show dialog asking confirm for disconnection
                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);

                builder.setTitle(getString(R.string.general_disconnect));
                // The message is the confirm text followed by the master's name and a question
                // mark.
                builder.setMessage(getString(R.string.home_screen_disconnect_confirm_message) + " " + Application.masterInstance().getName() + "?");

                builder.setNegativeButton(HomeScreenFragment.this.getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });
                builder.setPositiveButton(HomeScreenFragment.this.getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // set soft timeout for this master device, this means that until this time we will not try to reconnect to the port
                        Application.setMasterConnectionTimeoutEndTime(Application.masterInstance().getPeripheral().getAddress(), System.currentTimeMillis() + Application.DEFAULT_AUTOLOGIN_TIMEOUT_MILLIS);

                        Application.masterInstance().softDisconnect();
                    }
                });
                builder.create().show();
            }
        });

        lightsOffButton = (Button)v.findViewById(R.id.buttonLightsOff);
        lightsOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button label names the action the next press will take. When the lights are
                // on, a press turns them off on both the slider view and the master unit and
                // relabels the button to "lights on". The reverse happens when they are off.
                MyLightNormalMaster master = Application.masterInstance();
                boolean lightsOn = master.masterUnit().lightsOn;
                if (lightsOn) {
                    lightsOffButton.setText(HomeScreenFragment.this.getString(R.string.home_screen_lights_on));
                    lightSlider.lightSliderView.setLightsOff();
                    master.masterUnit().setLightsOff();
                } else {
                    lightsOffButton.setText(HomeScreenFragment.this.getString(R.string.home_screen_lights_off));
                    lightSlider.lightSliderView.setLightsOn();
                    master.masterUnit().setLightsOn();
                }

            }
        });

        energyMeter = (EnergyMeterView)v.findViewById(R.id.energyMeter);
        Button energyButton = (Button)v.findViewById(R.id.buttonEnergy);
        energyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press alternates between showing the meter with live polling and hiding it.
                toggleEnergyMeter();
            }
        });

        // Checked each time the view is built. When the master reports new firmware, "update"
        // navigates as if the software update drawer item had been picked, and "later" does
        // nothing.
        if (Application.masterInstance().shouldShowNewFirmwareDialog()) {
            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
            builder.setMessage(getString(R.string.software_alert_message))
                    .setTitle(getString(R.string.software_alert_title));

            builder.setNegativeButton(HomeScreenFragment.this.getString(R.string.software_alert_button_later), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });
            builder.setPositiveButton(HomeScreenFragment.this.getString(R.string.software_alert_button_update), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FragmentActivity activity = HomeScreenFragment.this.getActivity();
                    // Navigation only happens when the host activity is a MyActivity; otherwise
                    // the press has no further effect.
                    if (activity instanceof MyActivity) {
                        ((MyActivity) activity).onNavigationDrawerItemSelected(getString(R.string.title_software_update));
                    }
                }
            });
            builder.create(true).show();
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.menuItems = new ArrayList<>();

        // create LightSlider item
        this.lightSlider = new CustomListItemLightSlider();
        this.lightSlider.delegate = this;
        // Starts on the user's stored active scene. refreshSceneRows keeps it current afterwards.
        this.lightSlider.sceneIndex = Application.userInstance().activeScene;

        this.lightSlider.onViewCreated = new Callable<Integer>() {
            // when view has been created, latch the UI
            @Override
            public Integer call() {
                // This is the first point at which the slider view exists, so it is the earliest
                // refresh that can fill it.
                refreshSceneRows();
                return null;
            }
        };

        this.lightSlider.onInfoIconClicked = new Callable<Integer>() {
            public Integer call() {
                showSceneInfoDialog(lightSlider.sceneIndex);
                return null;
            }
        };

        this.lightSlider.onSettingsIconClicked = new Callable<Integer>() {
            public Integer call() {
                // The title and index used here are the ones last set by refreshSceneRows, so the
                // settings screen opens for the active scene. A negative index opens nothing.
                if (lightSlider.sceneIndex >= 0) {
                    showLightSettingsFragment(lightSlider.title, lightSlider.sceneIndex);
                }
                return null;
            }
        };

        // Added before any row, so the slider is list position 0.
        this.menuItems.add(this.lightSlider);

        // create the scene rows
        this.sceneItems = new ArrayList<>();
        // Read once here. Rows are not added or removed if the setting changes while this fragment
        // exists.
        boolean colorTemperatureEnabled = Application.masterInstance().masterUnit().colorTemperatureEnabled;
        for (int i = 0; i < Protocol.SCENE_COUNT; i++) {
            // scenes 0-2 are only shown when color temperature is enabled
            boolean hideRow = false;
            if (!colorTemperatureEnabled && (i == 0 || i == 1 || i == 2)) {
                hideRow = true;
            }
            if (!hideRow) {
                // With color temperature off, the loop adds its first row at scene 3.
                String sceneName = Utils.getSceneName(getActivity(), i);
                CustomListItemSceneRow row = createSceneRow(sceneName, i);
                this.sceneItems.add(row);
                this.menuItems.add(row);
            }
        }

        // Built only after every item is in menuItems, so the adapter sees the full list.
        this.adapter = new CustomAdapter(getActivity(), this.menuItems);
        setListAdapter(this.adapter);

        // refresh the navigation drawer
        if (((MyActivity)Application.getContext()).getNavigationDrawerFragment() != null) {
            ((MyActivity)Application.getContext()).getNavigationDrawerFragment().refresh();
        }

        // After 10 000 ms the master is told to treat all slaves as synced. From then on
        // showLightSettingsFragment no longer blocks on syncing, even if syncing never reported
        // done. The isAdded check skips this when the fragment has already been removed.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                // check if fragment is attached to activity
                if (HomeScreenFragment.this.isAdded()) {
                    // assume that all slaves are synched after a while
                    Application.masterInstance().forceSetAllSlavesSynced();
                }
            }
        }, 10000);

        // reserve a receiver in order to always get the scene name updated if closing the settings dialog someway...
        this.sceneNameChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the default returned when the extra is missing, and such broadcasts are
                // ignored.
                int sceneIndex = intent.getIntExtra(MyLightNormalMaster.BROADCAST_SCENE_INDEX, -1);
                if (sceneIndex != -1) {
                    // normally called when user has edited scene settings...
                    if (HomeScreenFragment.this.sceneItems != null) {
                        String sceneName = intent.getStringExtra(MyLightNormalMaster.BROADCAST_SCENE_NAME);
                        // Rows are found by their scene index, since hidden scenes have no row.
                        for (CustomListItem sceneRow : HomeScreenFragment.this.sceneItems) {
                            // Every row with the matching index is retitled. If that scene is
                            // hidden, nothing changes.
                            if (((CustomListItemSceneRow) sceneRow).index == sceneIndex) {
                                sceneRow.updateTitle(sceneName);
                            }
                        }
                    }
                }
            }
        };
        // Registered on the application context and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.sceneNameChangeReceiver, new IntentFilter(MyLightNormalMaster.BROADCAST_SCENE_NAME_CHANGED));
    }

    /**
     * Builds the row for one scene index, colored from that scene's stored intensity, and wires
     * its callbacks. The callbacks capture the final row, so they act on that row's current title
     * and index.
     */
    private CustomListItemSceneRow createSceneRow(String name, int index) {
        final CustomListItemSceneRow row = new CustomListItemSceneRow(name, index);
        MyLightScene scene = Application.masterInstance().masterUnit().scenes.get(index);
        row.bgColor = Utils.gradientForSceneWithIntensity(getActivity(), scene.intensity);
        row.onSettingsIconClicked = new Callable<Integer>() {
            public Integer call() throws Exception
            {
                showLightSettingsFragment(row.title, row.index);
                return null;
            }
        };
        row.onInfoIconClicked = new Callable<Integer>() {
            public Integer call() throws Exception
            {
                showSceneInfoDialog(row.index);
                return null;
            }
        };
        // When a row starts scrolling, every other row is scrolled out, which leaves only this one
        // scrolled.
        row.onScroll = new Callable<Integer>() {
            public Integer call() {
                scrollOutAllRowsExcept(row);
                return 0;
            }
        };
        row.onClick = new Callable<Integer>() {
            public Integer call() {
                // A tap on a scrolled row only scrolls it back. A tap on a resting row activates
                // its scene. Either way, the other rows are scrolled out afterwards.
                if (row.scrolled) {
                    row.scrollOut(HomeScreenFragment.this.getActivity());
                }
                else {
                    setActiveScene(row);
                }
                scrollOutAllRowsExcept(row);
                return 0;
            }
        };
        return row;
    }

    private void scrollOutAllRowsExcept(CustomListItem ex) {
        // Compares by reference, so only the exact row passed in is kept. The slider is skipped by
        // the type check.
        for (CustomListItem item: this.menuItems) {
            if (item instanceof CustomListItemSceneRow && item != ex) {
                CustomListItemSceneRow row = (CustomListItemSceneRow)item;
                row.scrollOut(getActivity());
            }
        }
    }

    private void showSceneInfoDialog(int sceneIndex)
    {
        String message = Utils.getSceneDescription(getActivity(), sceneIndex);
        // Index 3 is the adapt scene, as in showLightSettingsFragment. When the slider view is
        // flagged modified, a different description replaces the standard one. Because of the
        // short-circuit, the slider view is read only for index 3.
        if (sceneIndex == 3 && this.lightSlider.lightSliderView.modified) {
            message = getString(R.string.scene_description_activate_scene_modified);
        }
        String title = Utils.getSceneName(getActivity(), sceneIndex);

        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setMessage(message)
                .setTitle(title);
        // OK only closes the dialog, while "read more" opens the support page in a browser.
        builder.setPositiveButton(this.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        builder.setNegativeButton(this.getString(R.string.home_screen_read_more), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openReadMorePage();
            }
        });
        builder.create().show();
    }

    private void setActiveScene(CustomListItemSceneRow row)
    {
        // scenes 3, 4 and 5 are custom, the others static
        int sceneType = row.index == 3 || row.index == 4 || row.index == 5 ? /*custom*/ 1 : /*static*/ 0;

        // check if guest user (no custom profile active)
        if (false == Application.userInstance().profileActive && sceneType != 0) {
            // A guest may choose only static scenes; choosing a custom one shows an explanatory
            // dialog and leaves the active scene unchanged.
            showNoLightSettingsForGuestDialog(); // doesn't proceed with changing scene when guest!
        }
        else {
            // Scrolls to position 0 so the slider showing the new scene comes into view.
            this.getListView().smoothScrollToPositionFromTop(0,0);

            Application.userInstance().setActiveScene(row.index);

            // Resetting the offset to 0 puts the slider at its midpoint, since refreshSceneRows
            // computes (0 + 100) / 2 = 50.
            Application.masterInstance().masterUnit().dimmingOffset = 0;

            this.lightSlider.lightSliderView.setLightsOn();
            lightsOffButton.setText(getString(R.string.home_screen_lights_off));
            // refreshSceneRows reads this flag, so it must be set to true before the refresh;
            // otherwise the slider would be switched off again.
            Application.masterInstance().masterUnit().lightsOn = true;
            refreshSceneRows();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Scene selection goes through each row's onClick callback set in createSceneRow; this
        // override adds nothing to the default.
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void intensityChanged(int intensity) {
        // changed from 0-100   to  -100+100
        int intensityMinus100Plus100 = intensity - 50; // 100-50 = 50 ...
        // For example, a slider value of 75 gives (75 - 50) * 2 = 50, 0 gives -100, and 100 gives
        // 100. Results are always even, so refreshSceneRows' (offset + 100) / 2 returns the same
        // slider value.
        intensityMinus100Plus100 = intensityMinus100Plus100 * 2;

        // The value is stored as both dimmingOffset and intensity, then sent to the device with
        // setDimmingOffsetForPAN.
        Application.masterInstance().masterUnit().dimmingOffset = intensityMinus100Plus100;
        Application.masterInstance().masterUnit().intensity = intensityMinus100Plus100;

        Application.masterInstance().setDimmingOffsetForPAN(intensityMinus100Plus100);
        // Moving the slider while the lights are off also switches them on, which is why the
        // button label is reset below.
        Application.masterInstance().masterUnit().setLightsOn();

        // also need to update the on/off button text
        if (lightsOffButton != null) {
            lightsOffButton.setText(getString(R.string.home_screen_lights_off));
        }
    }

    /**
     * Opens the settings screen for one scene. A user without an active profile gets the guest
     * dialog instead. The user also gets a dialog while the slaves are not synced, which includes
     * before onCreate's 10-second timer forces sync. Scenes 2 and 3 get the mimic or adapt
     * fragment, and every other index gets the list fragment.
     */
    public void showLightSettingsFragment(String pickedTitle, int sceneIndex) {

        LightSettingsGenericFragment lightSettingsFragment;
        MyLightNavigationItem navItem;

        // check if guest user (no custom profile active)
        if (false == Application.userInstance().profileActive) {
            showNoLightSettingsForGuestDialog();
        }
        else if (false == Application.masterInstance().isSlavesSynced()) {
            showSyncingSlavedDialog();
        }
        else {
            if (sceneIndex == 2) {
                // special case for mimic scene
                lightSettingsFragment = LightSettingsAdaptOrMimicFragment.newInstance(LightSettingsAdaptOrMimicFragment.SceneType.MIMIC);
                navItem = new MyLightNavigationItem(this.getString(R.string.nav_lightsettings_mimic_settings_fragment), lightSettingsFragment);
            } else if (sceneIndex == 3) {
                // special case for adapt scene
                lightSettingsFragment = LightSettingsAdaptOrMimicFragment.newInstance(LightSettingsAdaptOrMimicFragment.SceneType.ADAPT);
                navItem = new MyLightNavigationItem(this.getString(R.string.nav_lightsettings_adapt_settings_fragment), lightSettingsFragment);
            } else {
                // standard / nearly standard scene
                lightSettingsFragment = LightSettingsListFragment.newInstance();
                navItem = new MyLightNavigationItem(this.getString(R.string.nav_lightsettings_list_fragment), lightSettingsFragment);
            }

            // The name and index are set after newInstance and before the fragment is added, so
            // they are in place when the fragment's view is created; the arguments keep them for
            // a fragment the system makes again.
            lightSettingsFragment.sceneName = pickedTitle;
            lightSettingsFragment.sceneIndex = sceneIndex;
            lightSettingsFragment.getArguments().putString("sceneName", pickedTitle);
            lightSettingsFragment.getArguments().putInt("sceneIndex", sceneIndex);
            // Pushes the fragment through MyLightNavigation, then passes the item's name to the
            // activity as the active fragment.
            MyLightNavigation.addFragment(getFragmentManager(), navItem);

            ((MyActivity)Application.getInstance().activity).setActiveFragment(navItem.getName());
        }
    }

    private void showNoLightSettingsForGuestDialog() {
        String dialogTitle = getString(R.string.home_screen_guest_no_custom_scene_title);
        String dialogMessage = getString(R.string.home_screen_guest_no_custom_scene_message);
        Utils.showDialog(getActivity(), dialogTitle, dialogMessage);
    }

    private void showSyncingSlavedDialog() {
        String dialogTitle = getString(R.string.sync_slaves_not_complete_title);
        String dialogMessage = getString(R.string.sync_slaves_not_complete_message);
        Utils.showDialog(getActivity(), dialogTitle, dialogMessage);
    }

    /**
     * Copies current state onto the UI. This covers the active scene's name and icons and the
     * slider's on/off state and position. It also covers the lights button label, each row's
     * gradient from its scene intensity, and which row is active. Both the slider view and
     * lightsOffButton must already exist.
     */
    private void refreshSceneRows() {

        int currentActiveSceneIndex = Application.userInstance().activeScene;

        // update the slider item so correct scene is selected...

        String sceneName = Utils.getSceneName(getActivity(), currentActiveSceneIndex);
        lightSlider.lightSliderView.sceneNameView.setText(sceneName);
        lightSlider.title = sceneName;
        // A blank name hides the info and settings icons. INVISIBLE keeps their space in the
        // layout.
        if (sceneName.trim().length() > 0) {
            lightSlider.infoIcon.setVisibility(View.VISIBLE);
            lightSlider.settingsIcon.setVisibility(View.VISIBLE);
        }
        else {
            lightSlider.infoIcon.setVisibility(View.INVISIBLE);
            lightSlider.settingsIcon.setVisibility(View.INVISIBLE);
        }
        lightSlider.sceneIndex = currentActiveSceneIndex;
        if (Application.masterInstance().masterUnit().lightsOn == false) {
            lightSlider.lightSliderView.setLightsOff();
            lightsOffButton.setText(getString(R.string.home_screen_lights_on));

        } else {
            int intensityPlusMinus100 = Application.masterInstance().masterUnit().dimmingOffset;
            // Converts the -100..100 offset back to the slider's 0-100 range: 50 gives (50 + 100)
            // / 2 = 75, and 0 gives 50. Integer division drops the half for odd offsets, so -99
            // gives 0.
            int intensityZeroHundred = (intensityPlusMinus100 + 100) / 2;

            lightSlider.lightSliderView.setLightsOn();

            // The bounds check keeps scenes.get from being called with an index outside the list,
            // such as a negative one.
            if (currentActiveSceneIndex < Application.masterInstance().masterUnit().scenes.size() && currentActiveSceneIndex >= 0) {
                MyLightScene scene = Application.masterInstance().masterUnit().scenes.get(currentActiveSceneIndex);
                lightSlider.lightSliderView.setNewScene(sceneName, intensityZeroHundred, scene.intensity, false);
            }

            lightsOffButton.setText(getString(R.string.home_screen_lights_off));
        }

        if (this.menuItems == null)
            return;

        // Gradients are recomputed from the current scene intensities, which the light settings
        // screen may have changed before the user came back here.
        for (CustomListItem item: this.menuItems) {
            if (item instanceof CustomListItemSceneRow) {
                CustomListItemSceneRow row = (CustomListItemSceneRow) item;
                MyLightScene scene = Application.masterInstance().masterUnit().scenes.get(row.index);
                row.bgColor = Utils.gradientForSceneWithIntensity(getActivity(),scene.intensity);
            }
        }
        // Only the row whose scene index equals the active scene is marked active. If that scene
        // is hidden, no row is active.
        for (CustomListItem item: this.menuItems) {
            if (item instanceof CustomListItemSceneRow) {
                CustomListItemSceneRow row = (CustomListItemSceneRow) item;
                row.setActive(row.index == currentActiveSceneIndex);
            }
        }
    }

    private void toggleEnergyMeter() {
        // Hiding stops polling. Showing sets the meter from the master's current level at once,
        // then starts a fresh task that updates it every half second.
        if (energyMeter.getVisibility() == View.VISIBLE) {
            stopEnergyTask();
            hideEnergyMeter();
        } else {
            energyMeter.setVisibility(View.VISIBLE);
            energyMeter.setLevel(getEnergyMeterLevel());
            stopEnergyTask();
            energyTask = new EnergyTask();
            energyTask.execute();
        }
    }

    private void stopEnergyTask() {
        if (energyTask != null) {
            energyTask.stop();
            energyTask = null;
        }
    }

    private float getEnergyMeterLevel() {
        float energyLevel = Application.masterInstance().getEnergyLevel();
        // The master's level is divided by 100 for the meter, so 42 becomes 0.42.
        return energyLevel / 100.0f;
    }

    private void hideEnergyMeter() {
        // GONE removes the meter from the layout. toggleEnergyMeter tests for VISIBLE, so the next
        // toggle shows it again.
        energyMeter.setVisibility(View.GONE);
    }

    private void openReadMorePage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_page))));
    }

    /**
     * Polls on a background thread. Each pass asks the master for the remote energy level, sleeps
     * 500 ms, then publishes progress so that onProgressUpdate updates the meter on the UI thread.
     */
    private class EnergyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Volatile so that stop(), called on the UI thread, is seen by the background loop. The
         * loop ends only after its current pass, so one more update can follow stop().
         */
        private volatile boolean running = true;

        public void stop() {
            running = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while (running) {
                Application.masterInstance().getRemoteEnergyLevel();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // publishProgress carries no value, so the level is read from the master here rather
            // than passed from the background thread.
            float level = getEnergyMeterLevel();
            Log.i("CAB", "Energy level is: " + level);
            energyMeter.setLevel(level);
        }
    }
}
