/*
 * Holds six colour settings as plain strings, plus one public key constant per setting whose text
 * is exactly that field's name. Nothing in the class maps a key to its field, so that lookup is
 * left to callers.
 */
package jp.co.renvivia.c6develop.models;

public class LayoutSetting {
    /**
     * Colours are kept as raw strings with no format check: the setters store whatever they
     * receive, including null or an empty string, and the getters return it unchanged.
     */
    private String background_color;
    private String navigation_background_color;
    private String navigation_border_color;
    private String table_background_color;
    private String table_selected_background_color;
    private String text_color;

    /**
     * Each constant must stay spelled exactly like its field; for example, KEY_TEXT_COLOR and the
     * field text_color both read "text_color". Renaming a field without renaming its constant
     * makes the two disagree.
     */
    public static final String KEY_BACKGROUND_COLOR = "background_color";
    public static final String KEY_NAVIGATION_BACKGROUND_COLOR = "navigation_background_color";
    public static final String KEY_NAVIGATION_BORDER_COLOR = "navigation_border_color";
    public static final String KEY_TABLE_BACKGROUND_COLOR = "table_background_color";
    public static final String KEY_TABLE_SELECTED_BACKGROUND_COLOR = "table_selected_background_color";
    public static final String KEY_TEXT_COLOR = "text_color";

    /**
     * Every getter returns null until the matching setter runs, since no field has an initial
     * value.
     */
    public String getBackground_color() {
        return background_color;
    }

    public String getNavigation_background_color() {
        return navigation_background_color;
    }

    public String getNavigation_border_color() {
        return navigation_border_color;
    }

    public String getTable_background_color() {
        return table_background_color;
    }

    public String getTable_selected_background_color() {
        return table_selected_background_color;
    }

    public String getText_color() {
        return text_color;
    }

    public void setBackground_color(String background_color) {
        this.background_color = background_color;
    }

    public void setNavigation_background_color(String navigation_background_color) {
        this.navigation_background_color = navigation_background_color;
    }

    public void setNavigation_border_color(String navigation_border_color) {
        this.navigation_border_color = navigation_border_color;
    }

    public void setTable_background_color(String table_background_color) {
        this.table_background_color = table_background_color;
    }

    public void setTable_selected_background_color(String table_selected_background_color) {
        this.table_selected_background_color = table_selected_background_color;
    }

    public void setText_color(String text_color) {
        this.text_color = text_color;
    }
}
