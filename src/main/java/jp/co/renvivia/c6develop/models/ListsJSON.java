/*
 * Adds a ListItem list and an int badge, which is 0 until set, to the inherited status and error
 * message.
 */
package jp.co.renvivia.c6develop.models;

import java.util.ArrayList;

public class ListsJSON extends BaseJSON {
    private ArrayList<ListItem> data;
    private int badge;

    public int getBadge() {
        return badge;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<ListItem> getData() {
        return data;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public void setData(ArrayList<ListItem> data) {
        this.data = data;
    }
}
