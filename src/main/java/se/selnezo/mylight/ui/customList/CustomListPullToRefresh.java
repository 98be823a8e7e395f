package se.selnezo.mylight.ui.customList;

/**
 * Pull-to-refresh hint row; the base createView draws it from the isPullToRefresh flag.
 */
public class CustomListPullToRefresh extends CustomListItem {

    /**
     * All four values go unchanged to the base constructor.
     */
    public CustomListPullToRefresh(int textColor, String title, int icon, boolean isPullToRefresh) {
        super(textColor, title, icon, isPullToRefresh);
    }
}
