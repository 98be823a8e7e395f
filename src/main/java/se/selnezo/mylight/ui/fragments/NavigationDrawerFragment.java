package se.selnezo.mylight.ui.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.masters.MyLightMaster;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the title of the selected item, since positions shift with the menu.
     */
    private static final String STATE_SELECTED_TITLE = "selected_navigation_drawer_title";

    /**
     * Per the design guidelines, you should show the drawer on launch until the
     * user manually expands it. This shared preference tracks this.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Stays null until setUp runs, so every use below checks it first.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Holds the position in menuItems, a list whose length changes with connection and
     * commissioner state; the selected title is what is saved and restored.
     */
    private int mCurrentSelectedPosition = 0;
    private String mCurrentSelectedTitle;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    private ArrayList<CustomListItem> menuItems;

    private BroadcastReceiver mReceiver;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView = rootView.findViewById(R.id.list_view);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            // On restore, the saved entry is selected again by its title and the first-launch
            // auto-open is suppressed.
            mCurrentSelectedTitle = savedInstanceState.getString(STATE_SELECTED_TITLE);
            mFromSavedInstanceState = true;
        }

        // Create receiver for handling connection and commissioning events
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    refresh();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        // Set up a click listener for when the user selects an item.
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        // The menu must exist before selectItem, which reads menuItems.get(position).
        refresh();
        // A saved title no longer in the menu falls back to the first entry.
        for (int i = 0; mCurrentSelectedTitle != null && i < menuItems.size(); i++) {
            if (menuItems.get(i).title.equals(mCurrentSelectedTitle)) mCurrentSelectedPosition = i;
        }
        selectItem(mCurrentSelectedPosition);

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(mReceiver, new IntentFilter("MasterConnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(mReceiver, new IntentFilter("MasterDisconnectedNotification"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(mReceiver, new IntentFilter("CommissioningToggledNotification"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(mReceiver);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void refresh() {
        try {
            // Broadcasts can arrive while the fragment is detached. Then getString and getActivity
            // cannot be used, so nothing is rebuilt.
            if (!isAdded()) {
                Log.d("CAB", "NavigationDrawerFragment::refresh() not attached to Activity");
                return;
            }

            boolean connected = Application.masterInstance().isConnected();
            boolean commissioner = Application.userInstance().getCommissioner();

            menuItems = new ArrayList<>();
            menuItems.add(new CustomListItem(getString(R.string.title_control_lights), R.drawable.icon_control_lights));
            if (connected) {
                menuItems.add(new CustomListItem(getString(R.string.title_disconnect), R.drawable.icon_disconnect));
                // A master connected in commissioner mode gets no profile entry.
                if(Application.masterInstance().connectionMode!= MyLightMaster.ConnectionMode.COMMISSIONER)
                    menuItems.add(new CustomListItem(getString(R.string.title_my_profile), R.drawable.icon_my_profile));
                // The update entry needs both new firmware on the master and an active user
                // profile.
                if (Application.masterInstance().hasNewFirmware() && Application.userInstance().profileActive) {
                    menuItems.add(new CustomListItem(getString(R.string.title_software_update), R.drawable.icon_update));
                }
            }
            if (commissioner) {
                menuItems.add(new CustomListItem(getString(R.string.title_commissioning), R.drawable.icon_comissioner));
            }
            menuItems.add(new CustomListItem(getString(R.string.title_settings), R.drawable.icon_settings));
            menuItems.add(new CustomListItem(getString(R.string.title_about), R.drawable.icon_info));
            mDrawerListView.setAdapter(new CustomAdapter(getActionBar().getThemedContext(), menuItems));
        } catch (Exception ex) {
            Log.e("CAB", "NavigationDrawerFragment::refresh() Exception: " + ex.getMessage());
            Thread.dumpStack();

            // The posted runnable is empty, so this delay does nothing.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        }
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Where the portrait_only flag is set, the drawer slides freely. Elsewhere it is locked
        // open as a permanent side panel.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The drawer fills the screen except for an 80 dp strip. For example, at density 2.0 on a
        // screen 1080 px wide: 80 × 2 = 160 px, so the drawer is 920 px wide.
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = 80;
        int barWidth = Math.round(dpWidth * density);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int width = screenWidth - barWidth;

        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mFragmentContainerView.getLayoutParams();
        params.width = width;
        mFragmentContainerView.setLayoutParams(params);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.menupadder,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The preference is written only once, the first time the user opens the drawer.
                // From then on it no longer opens by itself at launch.
                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
        // per the navigation drawer design guidelines.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            // Selection is reported and saved by title, not position, because positions shift
            // with connection state.
            CustomListItem item = menuItems.get(position);
            mCurrentSelectedTitle = item.title;
            mCallbacks.onNavigationDrawerItemSelected(item.title);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NavigationDrawerCallbacks. Otherwise attaching
            // fails at once.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that selectItem stops calling into an activity that is gone.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SELECTED_TITLE, mCurrentSelectedTitle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar. See also
        // showGlobalContextActionBar, which controls the top-left area of the action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Per the navigation drawer design guidelines, updates the action bar to show the global app
     * 'context', rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(String title);
    }
}
