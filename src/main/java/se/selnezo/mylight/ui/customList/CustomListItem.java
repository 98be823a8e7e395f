/*
 * Holds the display settings for a single list row and builds the default row views from them.
 * createView picks one of three layouts (icon on the right, pull-to-refresh, or the plain
 * icon-and-title row), fills it in, and keeps the result in rowView. updateTitle, updateTextColors
 * and animateButton then act on that stored view, so they only change what is on screen after
 * createView has run. Subclasses override createView to build other kinds of rows, and the adapter
 * applies onClick and the divider settings on top of whatever view comes back.
 */
package se.selnezo.mylight.ui.customList;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import se.selnezo.mylight.ui.R;

public class CustomListItem {
    public String title;
    public int icon;
    public int iconRight;
    public int unitAddress;

    /**
     * Passed as the style argument to setTypeface, so it takes Typeface style constants; the
     * default 0 keeps the normal style.
     */
    public int textStyle;
    public String extraText;
    public int intValue;
    public int iconColor;
    /**
     * textColor and iconColor are color resource ids, and 0 means the layout's own color is kept.
     */
    public int textColor;
    /**
     * A drawable shown in place of icon for one second by animateButton; 0 turns that animation
     * off.
     */
    public int invertIcon;

    public boolean divider;
    public int dividerColor;

    /**
     * Multiplied by 3 before it is applied as the row's minimum height in pixels, and it is
     * ignored unless it is positive.
     */
    public int minHeight;

    public boolean showIconRight = false;
    public boolean isPullToRefresh;
    public boolean isDeadFollower = false;

    /**
     * A raw color int, not a resource id; 0 makes the row transparent.
     */
    public int bgColor;

    public View view;
    /**
     * Set by createView and read by the update methods; the adapter stores its own reference in
     * view.
     */
    public View rowView;
    /**
     * Only assigned when an icon-right row is built with extraText present.
     */
    public TextView extraTextView;

    public Runnable onIconClick;

    public Callable<Integer> onClick;

    public int itemType;

    /**
     * Every constructor except the pull-to-refresh one turns the divider on.
     */
    public CustomListItem() {
        divider = true;
    }

    public CustomListItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
        this.divider = true;
    }

    public CustomListItem(String title, int icon, boolean showIconRight) {
        this.title = title;
        this.icon = icon;
        this.showIconRight = showIconRight;

        this.divider = true;
    }

    public CustomListItem(String title, int icon, int invertIcon, boolean showIconRight) {
        this.title = title;
        this.icon = icon;
        this.invertIcon = invertIcon;
        this.showIconRight = showIconRight;

        this.divider = true;
    }

    public CustomListItem(String title) {
        this.title = title;
        this.divider = true;
    }

    public CustomListItem(String title, int icon, boolean showIconRight, int bgColor) {
        this.title = title;
        this.icon = icon;
        this.showIconRight = showIconRight;
        this.bgColor = bgColor;

        this.divider = true;
    }

    /**
     * This constructor leaves divider false, so the adapter hides the divider under these rows.
     * textColor comes first here, unlike in the other constructors.
     */
    public CustomListItem(int textColor, String title, int icon, boolean isPullToRefresh) {
        this.title = title;
        this.icon = icon;
        this.isPullToRefresh = isPullToRefresh;
        this.textColor = textColor;
    }

    /**
     * showIconRight takes priority over isPullToRefresh, and the plain layout is the fallback when
     * neither is set.
     */
    public View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        ImageView imageView = null;
        ImageView rightIcon = null;

        if (showIconRight) {
            rowView = inflater.inflate(R.layout.custom_list_item_icon_right, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.text1);
            textView.setText(title);
            if (textColor != 0) {
                textView.setTextColor(context.getResources().getColor(textColor));
            }
            textView.setTypeface(textView.getTypeface(), textStyle);

            imageView = (ImageView) rowView.findViewById(R.id.imageView);
            imageView.setImageResource(icon);

            if (iconColor != 0) {
                imageView.setColorFilter(context.getResources().getColor(iconColor));
            }

            if (extraText != null) {
                extraTextView = (TextView) rowView.findViewById(R.id.extraText);
                extraTextView.setText(extraText);
                if (textColor != 0) {
                    extraTextView.setTextColor(context.getResources().getColor(textColor));
                }
                extraTextView.setTypeface(extraTextView.getTypeface(), textStyle);
            }
        } else if (isPullToRefresh) {
            rowView = inflater.inflate(R.layout.custom_list_pull_to_refresh, parent, false);
            imageView = (ImageView) rowView.findViewById(R.id.image_pull_to_refresh);
            if (imageView != null) {
                imageView.setImageResource(icon);
            }

            TextView pullToRefreshText = (TextView) rowView.findViewById(R.id.txt_pull_to_refresh);
            if (pullToRefreshText != null) {
                pullToRefreshText.setText(title);
                // Unlike the other branches, this lookup has no zero check, so this branch expects
                // textColor to hold a real color resource id.
                pullToRefreshText.setTextColor(context.getResources().getColor(textColor));
                pullToRefreshText.setTypeface(pullToRefreshText.getTypeface(), textStyle);
            }
        } else {
            rowView = inflater.inflate(R.layout.custom_list_item, parent, false);

            if (minHeight > 0) {
                // For example, a minHeight of 40 sets a minimum height of 120 pixels.
                rowView.setMinimumHeight(minHeight*3);
            }

            TextView textView = (TextView) rowView.findViewById(R.id.text1);
            textView.setText(title);
            if (textColor != 0) {
                textView.setTextColor(context.getResources().getColor(textColor));
            }
            textView.setTypeface(textView.getTypeface(), textStyle);

            imageView = (ImageView) rowView.findViewById(R.id.drawer_icon);
            imageView.setImageResource(icon);
            if (iconColor != 0) {
                imageView.setColorFilter(context.getResources().getColor(iconColor));
            }

            rightIcon = (ImageView) rowView.findViewById(R.id.rightIconImageView);
        }

        if (showIconRight && rightIcon != null) {
            rightIcon.setVisibility(View.VISIBLE);
        }

        rowView.setBackgroundColor(this.bgColor);

        // The listener goes on the icon view from whichever layout was chosen, separately from the
        // row-level onClick that the adapter attaches.
        if (this.onIconClick != null) {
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

    /**
     * This needs a row built with extraText present, because both rowView and extraTextView are
     * used without null checks.
     */
    public void updateTextColors(int color) {
        TextView textView = (TextView) rowView.findViewById(R.id.text1);
        textView.setTextColor(color);
        extraTextView.setTextColor(color);
    }

    // Briefly shows the inverted icon, then restores the normal icon
    public void animateButton() {
        // Nothing happens unless both the normal icon and its inverted variant are set.
        if (invertIcon == 0 || icon == 0) {
            return;
        }

        // The plain layout's drawer_icon is tried first, and the icon-right layout's imageView is
        // the fallback.
        ImageView drawerIcon = (ImageView) rowView.findViewById(R.id.drawer_icon);
        if (drawerIcon != null) {
            Log.d("---", "ANIMATE WITH drawer");

            drawerIcon.setImageResource(invertIcon);

            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // Looper thread such as the UI thread. The view is looked up again from rowView when
            // the 1000 ms delay ends, so a row rebuilt in the meantime still gets its icon
            // restored, and a missing view ends up in the catch block.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ImageView imageView = (ImageView) rowView.findViewById(R.id.drawer_icon);
                        imageView.setImageResource(icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
            return;
        }
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
        if (imageView != null) {
            Log.d("---", "ANIMATE WITH imageView");

            imageView.setImageResource(invertIcon);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
                        imageView.setImageResource(icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * The title is saved so the next createView shows it, and an existing row is updated through
     * the same branch order that createView uses.
     */
    public void updateTitle(String newTitle) {
        this.title = newTitle;

        if (this.rowView == null) {
            return;
        }
        if (this.showIconRight) {
            TextView textView = (TextView) rowView.findViewById(R.id.text1);
            textView.setText(newTitle);
        } else if (this.isPullToRefresh) {
            TextView pullToRefreshText = (TextView) rowView.findViewById(R.id.txt_pull_to_refresh);
            if (pullToRefreshText != null) {
                pullToRefreshText.setText(newTitle);
            }
        } else {
            TextView textView = (TextView) rowView.findViewById(R.id.text1);
            textView.setText(newTitle);
        }
    }
}
