/*
 * Manages the fragment back stack: each fragment is added under one name used as both its tag and
 * its back-stack entry name, so the pop helpers can return to it by that name. Static helpers act
 * on a FragmentManager passed in, while an instance holds a title and a list of commissioner
 * fragment names read from string resources through Application.getContext, so
 * Application.initWithActivity must run before one is built.
 */
package se.selnezo.mylight.model;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import se.selnezo.mylight.ui.R;

public class MyLightNavigation {

    private static final String TAG = MyLightNavigation.class.getName();

    ArrayList<String> mCommissionerFragments = new ArrayList<String>();
    int mSize = 0;
    String mTitle;

    public MyLightNavigation() {
        populateCommissionerFragmentsList();
        //Default values
        mTitle = "";
    }


    public static void addFragment(FragmentManager fragmentManager, MyLightNavigationItem navitem) {
        // A fragment with this tag means it is already on the stack; popping with flags 0 keeps
        // that entry and removes only the ones above it.
        if(fragmentManager.findFragmentByTag(navitem.getName()) != null) {
            Log.i("CAB", TAG + ">> addFragment: Found fragment in stack. Popping backstack to wanted fragment");
            fragmentManager.popBackStackImmediate(navitem.getName(), 0);
        }
        else {
            Log.i("CAB", TAG + ">> addFragment: Did not find fragment in backstack, adding it to the stack");
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, navitem.getFragment(), navitem.getName());
            transaction.addToBackStack(navitem.getName()); //No need to do this if the fragment already exist.
            transaction.commit();
        }


    }

    public static boolean popFragment(FragmentManager fragmentManager) {
        Log.i("CAB", TAG + ">> popFragment: Popped backstack");
        // With fewer than two entries nothing is popped, so the first screen stays; false tells
        // the caller the stack could not go back.
        if (fragmentManager.getBackStackEntryCount() < 2) {
            return false;
        }
        fragmentManager.popBackStackImmediate();
        return true;
    }

    /**
     * Relies on the scanner fragment having been added under the nav_scanner_fragment name; if no
     * entry has that name the pop does nothing.
     */
    public static void wipeBackstackToScannerState(FragmentManager fragmentManager) {
        Log.i("CAB", TAG + ">> wipeBackstackToScannerState: Popped backstack to first fragment (scanner fragment)");
        //This will pop the backstack to the scanner fragment
        fragmentManager.popBackStackImmediate(Application.getContext().getString(R.string.nav_scanner_fragment) , 0);
    }

    public boolean userCommingFromCommissionerMode(FragmentManager fragmentManager) {
        // Names are tried in list order and the first hit wins, so reordering the list changes
        // which entry the stack is popped back to.
        for(int i = 0; i < mCommissionerFragments.size(); i++) {
            String fragmentName = mCommissionerFragments.get(i);
            if(fragmentManager.popBackStackImmediate(fragmentName,0)) { //Pops back to the commissioner fragment if it is in the backstack
                Log.i("CAB", TAG + ">> userCommingFromCommissionerMode: Found a commissioner fragment in the backstack");
                return true;
            }
            else {
                // A pop returns false when the named entry is already on top, since nothing lies
                // above it; this tag lookup still counts that case as found.
                if(fragmentManager.findFragmentByTag(fragmentName) != null) {
                    Log.i("CAB", TAG + ">> userCommingFromCommissionerMode: Found a commissioner fragment in the backstack");
                    return true;
                }
           }
        }
        Log.i("CAB", TAG + ">> userCommingFromCommissionerMode: Did not find a commissioner fragment in the backstack");
        return false;
    }

    public static void clearBackstack(FragmentManager fragmentManager) {
        Log.i("CAB", TAG + ">> clearBackstack: Clearing the backstack from all fragments");
        // The count is read once because each pop shrinks it; with 3 entries the loop pops exactly
        // 3 times, leaving the stack empty.
        int count = fragmentManager.getBackStackEntryCount();
        for(int i=0; i<count; i++) {
            fragmentManager.popBackStackImmediate();
        }
    }

    public static boolean popToFragment(FragmentManager fragmentManager, String fragmentName) {
        // False covers both a name with no entry and an entry that is already on top.
        if( fragmentManager.popBackStackImmediate(fragmentName, 0)) {
            Log.i("CAB", TAG + ">> popToFragment: Popped the backstack to " + fragmentName);
            return true;
        }
        else {
            Log.i("CAB", TAG + ">> popToFragment: Did not find fragment in backstack");
        }
        return false;
    }

    private void populateCommissionerFragmentsList() {
        mCommissionerFragments.add(Application.getContext().getString(R.string.nav_commissioner_about_fragment));
        mCommissionerFragments.add(Application.getContext().getString(R.string.nav_commissioner_default_settings_fragment));
        mCommissionerFragments.add(Application.getContext().getString(R.string.nav_commissioner_delete_profiles_fragment));
        mCommissionerFragments.add(Application.getContext().getString(R.string.nav_commissioner_master_settings_fragment));
        mCommissionerFragments.add(Application.getContext().getString(R.string.nav_commissioner_menu_fragment));
        mCommissionerFragments.add(Application.getContext().getString(R.string.nav_commissioner_new_master_setup_fragment));
        mCommissionerFragments.add(Application.getContext().getString(R.string.nav_commissioner_reset_system_fragment));
        mCommissionerFragments.add(Application.getContext().getString(R.string.nav_commissioner_slave_settings_fragment));
        mCommissionerFragments.add(Application.getContext().getString(R.string.nav_commissioner_slaves_fragment));
        mCommissionerFragments.add(Application.getContext().getString(R.string.nav_commissioner_scanner_fragment));
    }


    public String getTitle () {
        return mTitle;
    }

    public void setTitle ( String title ) {
        mTitle = title;
    }
}
