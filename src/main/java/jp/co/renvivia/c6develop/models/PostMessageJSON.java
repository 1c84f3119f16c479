/*
 * Holds four strings, touroku_kubun, customer_cd, customer_login_id and action, with plain
 * accessors. Unlike ListsJSON and the other classes here that extend BaseJSON, it has no status or
 * errMsg field.
 */
package jp.co.renvivia.c6develop.models;

public class PostMessageJSON {
    private String touroku_kubun;
    private String customer_cd;
    private String customer_login_id;
    /**
     * action is free text with no value check, so null or any string is kept exactly as given.
     */
    private String action;

    public String getAction() {
        return action;
    }

    public String getCustomer_cd() {
        return customer_cd;
    }

    public String getCustomer_login_id() {
        return customer_login_id;
    }

    public String getTouroku_kubun() {
        return touroku_kubun;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCustomer_cd(String customer_cd) {
        this.customer_cd = customer_cd;
    }

    public void setCustomer_login_id(String customer_login_id) {
        this.customer_login_id = customer_login_id;
    }

    public void setTouroku_kubun(String touroku_kubun) {
        this.touroku_kubun = touroku_kubun;
    }
}
