package se.selnezo.mylight.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.MyLightNavigationItem;
import se.selnezo.mylight.ui.fragments.HomeScreenFragment;
import se.selnezo.mylight.ui.fragments.NavigationDrawerFragment;
import se.selnezo.mylight.ui.fragments.ProfileFragment;
import se.selnezo.mylight.ui.fragments.ProfileListFragment;
import se.selnezo.mylight.ui.fragments.ScanFragment;
import se.selnezo.mylight.ui.fragments.SecurityFragment;
import se.selnezo.mylight.ui.fragments.SettingFragment;
import se.selnezo.mylight.ui.fragments.SoftwareUpdateFragment;
import se.selnezo.mylight.ui.fragments.commissioner.CommissionerScannerFragment;

/**
 * The app's only activity: hosts the navigation drawer and the container that every screen is
 * pushed into through MyLightNavigation, and tells the model when the app enters or leaves the
 * foreground.
 */
public class MyActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private static final String TAG = MyActivity.class.getName();
    /**
     * Request code for the location permission dialog.
     */
    private static final int REQUEST_LOCATION = 1;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mDrawerLayout;
    /** Back-stack name of the screen shown last, as given to setActiveFragment. */
    private String mActiveFragment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model needs the activity before the drawer is inflated: its view selects the first
        // entry at once.
        Application.getInstance().initWithActivity(this);
        Application.userInstance().initSharedPreferences(Application.getSharedPreferences());

        // Creates the action bar before the drawer reads its themed context.
        getActionBar().setTitle("  " + getString(R.string.app_name));
        setContentView(R.layout.activity_my);

        // Keeps mActiveFragment in step with pops as well as pushes; an empty stack leaves the
        // last name in place.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                int count = fragmentManager.getBackStackEntryCount();
                if (count > 0) {
                    mActiveFragment = fragmentManager.getBackStackEntryAt(count - 1).getName();
                }
            }
        });

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The drawer comes from the platform fragment manager, while the screens live in the
        // support one.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);

        // The security screen goes on first, so nothing else can be reached until it is disabled.
        if (Application.userInstance().getSecurityMode()) {
            addFragment(SecurityFragment.class.getSimpleName(), SecurityFragment.newInstance());
        }

        // A start at boot stays in the background; the background service connects from there.
        if (getIntent().getBooleanExtra("bootStart", false)) {
            moveTaskToBack(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // A BLE scan finds nothing on a phone without the location permission.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    protected void onStart() {
        // Before the fragments start: entering the foreground clears pending connections and
        // would stop a scan that the scanner screen starts.
        Application.getInstance().isVisible = true;
        Application.connectionHandler().enterForegroundState();
        // While visible, the background service leaves the foreground.
        startBackgroundService(BgConstants.ACTION.STOP_FOREGROUND_ACTION);
        super.onStart();
        // The service may have connected while the app was away: show that master as Control
        // lights does.
        if (Application.masterInstance().isConnected() && getString(R.string.nav_scanner_fragment).equals(mActiveFragment)) {
            // Pushes the home screen over the scanner, since the master is connected.
            onNavigationDrawerItemSelected(getString(R.string.title_control_lights));
        }
    }

    @Override
    protected void onStop() {
        // super first, so the fragments stop before the model is told the app is in the
        // background.
        super.onStop();
        Application.getInstance().isVisible = false;
        Application.connectionHandler().enterBackgroundState();
        // The service reads the reconnect timeouts from their file when it starts.
        Application.saveMastersConnectTimeoutsMapToFile();
        // The service goes to the foreground only after the timeouts are saved.
        startBackgroundService(BgConstants.ACTION.START_FOREGROUND_ACTION);
    }

    private void startBackgroundService(String action) {
        Intent intent = new Intent(this, BackgroundService.class);
        intent.setAction(action);
        startService(intent);
    }

    @Override
    public void onNavigationDrawerItemSelected(String title) {
        Log.i("CAB", TAG + ">> onNavigationDrawerItemSelected: " + title);
        if (title.equals(getString(R.string.title_control_lights))) {
            // The same drawer entry opens the home screen when connected and the scanner
            // otherwise.
            if (Application.masterInstance().isConnected()) {
                addFragment(getString(R.string.nav_homescreen_fragment), HomeScreenFragment.newInstance());
            } else {
                addFragment(getString(R.string.nav_scanner_fragment), ScanFragment.newInstance());
            }
        } else if (title.equals(getString(R.string.title_disconnect))) {
            // As the home screen's own disconnect: no reconnect to this master for a while.
            Application.setMasterConnectionTimeoutEndTime(Application.masterInstance().getPeripheral().getAddress(), System.currentTimeMillis() + Application.DEFAULT_AUTOLOGIN_TIMEOUT_MILLIS);
            Application.masterInstance().softDisconnect();
        } else if (title.equals(getString(R.string.title_my_profile))) {
            if (Application.userInstance().profileActive) {
                addFragment(getString(R.string.nav_profile_fragment), ProfileFragment.newInstance());
            } else {
                addFragment(getString(R.string.nav_profile_list_fragment), ProfileListFragment.newInstance());
            }
        } else if (title.equals(getString(R.string.title_software_update))) {
            // These screens use their title as the back-stack name.
            addFragment(title, SoftwareUpdateFragment.newInstance());
        } else if (title.equals(getString(R.string.title_commissioning))) {
            addFragment(getString(R.string.nav_commissioner_scanner_fragment), CommissionerScannerFragment.newInstance());
        } else if (title.equals(getString(R.string.title_settings))) {
            addFragment(title, SettingFragment.newInstance());
        } else if (title.equals(getString(R.string.title_about))) {
            Utils.showDialog(this, getString(R.string.title_about), getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        }
    }

    private void addFragment(String navName, Fragment fragment) {
        // Set before the push, so the name is known before the back-stack listener reports the new
        // entry.
        setActiveFragment(navName);
        MyLightNavigation.addFragment(getSupportFragmentManager(), new MyLightNavigationItem(navName, fragment));
    }

    public void setActiveFragment(String navName) {
        mActiveFragment = navName;
    }

    /**
     * Back to the first screen, as after a disconnect: pops to the scanner, or opens it when it is
     * not on the stack.
     */
    public void showFirstLevelFragment() {
        // popToFragment gives false when the scanner is not on the stack.
        if (!MyLightNavigation.popToFragment(getSupportFragmentManager(), getString(R.string.nav_scanner_fragment))) {
            onNavigationDrawerItemSelected(getString(R.string.title_control_lights));
        }
        mNavigationDrawerFragment.refresh();
    }

    public NavigationDrawerFragment getNavigationDrawerFragment() {
        return mNavigationDrawerFragment;
    }

    /**
     * true hides the drawer (as in security mode); false gives it back as setUp left it.
     */
    public void toggleTabletNavigation(boolean hide) {
        if (hide) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (getResources().getBoolean(R.bool.portrait_only)) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (Application.userInstance().getSecurityMode()) {
            // Security mode keeps its screen until it is disabled.
            moveTaskToBack(true);
        } else if (getString(R.string.nav_commissioner_menu_fragment).equals(mActiveFragment)) {
            // The commissioner's scanner, under its menu, asks to disconnect before it scans again.
            ((CommissionerScannerFragment) fragmentManager.findFragmentByTag(getString(R.string.nav_commissioner_scanner_fragment))).catchBackButton();
        } else if (!MyLightNavigation.popFragment(fragmentManager)) {
            // At the bottom screen the app goes to the background instead of closing.
            moveTaskToBack(true);
        }
    }
}
