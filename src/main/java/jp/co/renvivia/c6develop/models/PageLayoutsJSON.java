/*
 * Adds a PageLayout list and one LayoutSetting to the inherited status and error message. Both are
 * null until their setters run, and getData returns the stored list itself.
 */
package jp.co.renvivia.c6develop.models;

import java.util.ArrayList;

public class PageLayoutsJSON extends BaseJSON {
    private ArrayList<PageLayout> data;
    private LayoutSetting setting_data;

    public ArrayList<PageLayout> getData() {
        return data;
    }

    public LayoutSetting getSetting_data() {
        return setting_data;
    }

    public void setData(ArrayList<PageLayout> data) {
        this.data = data;
    }

    public void setSetting_data(LayoutSetting setting_data) {
        this.setting_data = setting_data;
    }
}
