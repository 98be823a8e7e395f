/*
 * A row holding only a title, optionally with its own background color.
 */
package se.selnezo.mylight.ui.customList;

public class CustomListItemMessage extends CustomListItem {

    public CustomListItemMessage(String title) {
        super(title);
    }

    public CustomListItemMessage(String title, int bgColor) {
        super(title);
        this.bgColor = bgColor;
    }

}
