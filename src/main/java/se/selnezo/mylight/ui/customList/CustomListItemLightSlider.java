/*
 * A list row that hosts a LightSliderView showing a scene name, with info and settings icons.
 * createView takes the owning CustomListView, passes it and the delegate to a new slider view and
 * inflates its layout. It then wires the two icons to their callbacks and calls onViewCreated
 * last. The row's title is shown as the scene name.
 */
package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import se.selnezo.mylight.ui.R;
import se.selnezo.mylight.ui.customControls.LightSliderDelegate;
import se.selnezo.mylight.ui.customControls.LightSliderView;

public class CustomListItemLightSlider extends CustomListItem {

    public LightSliderView lightSliderView;
    public ImageView settingsIcon, infoIcon;
    /**
     * onInfoIconClicked and onSettingsIconClicked are called without a null check. An unset
     * callback ends in the catch block and the tap does nothing else.
     */
    public Callable<Integer> onViewCreated, onSettingsIconClicked, onInfoIconClicked;
    public LightSliderDelegate delegate;
    public int sceneIndex;

    public CustomListItemLightSlider() {
        super("");
    }

    public View createView(Context context, LayoutInflater inflater, ViewGroup parent, CustomListView listView) {
        this.lightSliderView = new LightSliderView(context, null);
        lightSliderView.listView = listView;
        // The delegate reference is copied when the view is built, so assigning a new delegate
        // later does not reach an existing slider.
        lightSliderView.delegate = this.delegate;
        View rowView = lightSliderView.inflate(inflater, parent, null, false);
        TextView textView = (TextView)rowView.findViewById(R.id.sceneNameText);

        textView.setText(title);

        this.infoIcon = (ImageView)rowView.findViewById(R.id.infoIcon);
        // The info icon is forced visible whatever the layout's default is.
        infoIcon.setVisibility(View.VISIBLE);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onInfoIconClicked.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        this.settingsIcon = (ImageView)rowView.findViewById(R.id.settingsIcon);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    onSettingsIconClicked.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Runs after lightSliderView, infoIcon and settingsIcon are assigned, so the callback can
        // use them.
        callOnViewCreated();

        return rowView;
    }

    private void callOnViewCreated() {
        if(onViewCreated != null) {
            try {
                onViewCreated.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
