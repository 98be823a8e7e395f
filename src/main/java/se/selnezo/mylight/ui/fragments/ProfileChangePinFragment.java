/*
 * Builds a list screen with two masked four-character fields for a new PIN and its confirmation,
 * plus a row that applies it. Taps are routed by list position to each item's onClick callable,
 * and only the change row sets one here. Applying the PIN requires both entries to be exactly four
 * characters and equal as text; otherwise a dialog is shown and nothing is stored. A valid PIN is
 * parsed to an int and stored in the user settings with the PIN flag set, then the keyboard is
 * hidden and this fragment is popped.
 */
package se.selnezo.mylight.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import se.selnezo.mylight.model.Application;
import se.selnezo.mylight.model.MyLightNavigation;
import se.selnezo.mylight.model.UserSettings;
import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.Utils;
import se.selnezo.mylight.ui.customList.CustomAdapter;
import se.selnezo.mylight.ui.customList.CustomListItem;
import se.selnezo.mylight.ui.customList.CustomListItemEditText;

public class ProfileChangePinFragment extends ListFragment {

    CustomListItemEditText pinText;
    CustomListItemEditText confirmPinText;
    ArrayList<CustomListItem> menuItems;

    public static ProfileChangePinFragment newInstance() {
        ProfileChangePinFragment fragment = new ProfileChangePinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileChangePinFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // Lets the list itself take focus before its rows, so the row click listener keeps working
        // next to the edit-text rows.
        getListView().setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);

        menuItems = new ArrayList<CustomListItem>();

        // The 4 passed here is the same length that validatePinCode demands, so a shorter entry is
        // refused when the PIN is applied.
        pinText = new CustomListItemEditText(getResources().getString(R.string.profile_new_pin),
                "",
                getResources().getString(R.string.profile_new_pin_hint),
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

        CustomListItem changePinItem = new CustomListItem(
                getResources().getString(R.string.profile_change_pin),
                R.drawable.icon_chevron, true);
        changePinItem.onClick = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                changePinClicked();
                return null;
            }
        };
        menuItems.add(changePinItem);

        setListAdapter(new CustomAdapter(getActivity(), menuItems));
    }

    private void listItemClicked(int position) {
        Log.d("CAB", "Clicked list " + position);
        // Positions map straight onto menuItems because the adapter is built from this same list
        // in the same order.
        CustomListItem item = menuItems.get(position);

        try {
            item.onClick.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean validatePinCode() {
        // Exactly four characters are required here; an empty PIN is refused, unlike the
        // create-profile form.
        if(pinText.getText().length() != 4)
            return false;

        // The entries are compared as text, so leading zeros count: "0123" does not match "123".
        if(pinText.getText().equals(confirmPinText.getText()))
            return true;

        return false;
    }

    private void changePinClicked() {
        if(!validatePinCode()) {
            showPinNotOkDialog();
            return;
        }
        // The "0" prefix does not change the value, so "0042" becomes "00042" and then 42; leading
        // zeros are kept only in the text comparison, not in the stored int.
        int newPinCode = Integer.parseInt("0" + pinText.getText());

        UserSettings userSettings = Application.userInstance();
        // The PIN flag is set before the code is stored, so the settings never hold a new code
        // with the flag still off.
        userSettings.hasPin = true;
        userSettings.setPinCode(newPinCode);

        Utils.hideKeyboard(getActivity());
        // Leaves the screen only on success; the invalid path returns earlier and keeps the fields
        // for correction.
        MyLightNavigation.popFragment(getFragmentManager());
    }

    private void showPinNotOkDialog() {
        String body = getResources().getString(R.string.profile_change_pin_invalid_pin_message);
        String title = getResources().getString(R.string.profile_change_pin);
        Utils.showDialog(getActivity(), title, body);
    }
}
