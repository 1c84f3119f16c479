/*
 * Adds a list of MyBeacon entries to the inherited status and error message; the list is null
 * until setData runs.
 */
package jp.co.renvivia.c6develop.models;

import java.util.ArrayList;

public class MyBeaconJSON extends BaseJSON {
    private ArrayList<MyBeacon> data;

    public ArrayList<MyBeacon> getData() {
        return data;
    }

    public void setData(ArrayList<MyBeacon> data) {
        this.data = data;
    }
}
