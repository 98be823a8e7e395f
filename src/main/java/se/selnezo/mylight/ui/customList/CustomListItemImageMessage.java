/*
 * A row holding only a title, optionally with its own background color.
 */
package se.selnezo.mylight.ui.customList;

public class CustomListItemImageMessage extends CustomListItem {

    public CustomListItemImageMessage(String title) {
        super(title);
    }

    public CustomListItemImageMessage(String title, int bgColor) {
        super(title);
        this.bgColor = bgColor;
    }

}
