/*
 * Marker item; the adapter inflates a plain divider layout for it.
 */
package se.selnezo.mylight.ui.customList;

public class CustomListItemDivider extends CustomListItem {
}
