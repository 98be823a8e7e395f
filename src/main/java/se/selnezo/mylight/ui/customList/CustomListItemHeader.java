/*
 * A row holding only a title, optionally with its own background color.
 */
package se.selnezo.mylight.ui.customList;

public class CustomListItemHeader extends CustomListItem {

    public CustomListItemHeader(String title) {
        super(title);
    }

    public CustomListItemHeader(String title, int bgColor) {
        super(title);
        this.bgColor = bgColor;
    }

}
