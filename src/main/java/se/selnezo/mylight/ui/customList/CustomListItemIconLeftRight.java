/*
 * A list row with a left icon, a title and an optional right icon. createView inflates the layout,
 * tints the icons and wires left-icon taps to onIconClick. It also keeps rowView, which
 * animateButton uses to swap the left icon to invertIcon for one second and then restore it. The
 * constructors differ only in which fields they set and in argument order.
 */
package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import se.selnezo.mylight.ui.R;

public class CustomListItemIconLeftRight extends CustomListItem {

    /**
     * A value of 0 leaves the right icon untinted.
     */
    public int iconRightColor;

    public CustomListItemIconLeftRight(int icon, String title, int iconRight) {
        super(title, icon);
        this.iconRight = iconRight;
    }

    public CustomListItemIconLeftRight(int icon, String title, int iconRight, boolean showIconRight) {
        super(title, icon);
        this.iconRight = iconRight;
        this.showIconRight = showIconRight;
    }

    /**
     * Sets the same fields as the last constructor, just in a different argument order. An
     * invertIcon of 0 disables the blink.
     */
    public CustomListItemIconLeftRight(int icon, int invertIcon, String title, int iconRight, boolean showIconRight) {
        super(title, icon);
        this.iconRight = iconRight;
        this.invertIcon = invertIcon;
        this.showIconRight = showIconRight;
    }

    public CustomListItemIconLeftRight(int icon, String title, int iconRight, boolean showIconRight, int invertIcon) {
        super(title, icon);
        this.iconRight = iconRight;
        this.showIconRight = showIconRight;
        this.invertIcon = invertIcon;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        rowView = inflater.inflate(R.layout.custom_list_item_icon_left_right, parent, false);
        TextView textView = (TextView)rowView.findViewById(R.id.text1);
        textView.setText(title);
        if(textColor != 0) textView.setTextColor(context.getResources().getColor(textColor));

        ImageView imageView = (ImageView)rowView.findViewById(R.id.drawer_icon);
        imageView.setImageResource(icon);
        if(iconColor != 0) imageView.setColorFilter(context.getResources().getColor(iconColor));

        ImageView rightImageView = (ImageView)rowView.findViewById(R.id.imageView);
        // The right icon is made visible only when showIconRight is set. Otherwise the layout's
        // own visibility for that view stays in effect.
        if(showIconRight) {
            rightImageView.setVisibility(View.VISIBLE);
            rightImageView.setImageResource(iconRight);
            if(iconRightColor != 0) rightImageView.setColorFilter(context.getResources().getColor(iconRightColor));
        }

        rowView.setBackgroundColor(bgColor);

        // The listener is attached only if onIconClick was set before createView. Any exception
        // from the callback is printed instead of propagating.
        if(onIconClick != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onIconClick.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return rowView;
    }

    @Override
    public void animateButton() {
        // Both icons must be nonzero to blink. rowView is used directly, so createView must have
        // run before this is called.
        if(invertIcon == 0 || icon == 0) return;
        ((ImageView)rowView.findViewById(R.id.drawer_icon)).setImageResource(invertIcon);
        // After 1000 ms the original icon is put back. The catch covers failures when the restore
        // runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ((ImageView)rowView.findViewById(R.id.drawer_icon)).setImageResource(icon);
                } catch(Exception e) { e.printStackTrace(); }
            }
        }, 1000);
    }

}
