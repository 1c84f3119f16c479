/*
 * Wraps a list of StartLink items as its data field, on top of the fields inherited from BaseJSON.
 */
package jp.co.renvivia.c6develop.models;

import java.util.ArrayList;

public class StartLinksJSON extends BaseJSON {
    private ArrayList<StartLink> data;

    public ArrayList<StartLink> getData() {
        return data;
    }
    public void setData(ArrayList<StartLink> data) {
        this.data = data;
    }
}
