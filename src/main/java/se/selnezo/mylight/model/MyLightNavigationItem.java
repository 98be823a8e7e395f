/*
 * Pairs a name with a fragment for MyLightNavigation.addFragment, which uses the name as both tag
 * and back-stack entry name. Constructors without a fragment leave it null, and addFragment hands
 * it to replace when the name is not found.
 */
package se.selnezo.mylight.model;

import androidx.fragment.app.Fragment;

public class MyLightNavigationItem {

    String name;
    Fragment fragment;

    public String getName() {
        return name;
    }

    public MyLightNavigationItem() {

    }

    public MyLightNavigationItem(String name) {
        this.name = name;
    }


    public MyLightNavigationItem(String name, Fragment fragment) {
        this.name = name;
        this.fragment = fragment;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
