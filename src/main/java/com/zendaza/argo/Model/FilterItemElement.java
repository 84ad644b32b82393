/*
 * An item of the emoticon, filter, face-sticker or gift lists. Server items are read by Gson
 * (keys itemId, title); for gifts the title is the token price.
 */
package com.zendaza.argo.Model;

public class FilterItemElement {

    private String itemId;
    private String title;

    public FilterItemElement(String itemId, String title) {
        this.itemId = itemId;
        this.title = title;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }
}
