/*
 * Stores one message record: three int codes, the message text, a long created_at, a type string
 * and a firebase_id string, each reached through plain accessors.
 */
package jp.co.renvivia.c6develop.models;

public class Message {
    /**
     * No equals or hashCode is defined, so two Message objects with the same cd are still
     * different under equals.
     */
    private int cd;
    private int server_cd;
    private int shop_cd;
    private String message;
    /**
     * created_at is the only long field. Its unit is not fixed anywhere here, so code that fills
     * it and code that reads it must agree on one.
     */
    private long created_at;
    private String type;
    private String firebase_id;

    public int getCd() {
        return cd;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String getFirebase_id() {
        return firebase_id;
    }

    public String getMessage() {
        return message;
    }

    public int getServer_cd() {
        return server_cd;
    }

    public int getShop_cd() {
        return shop_cd;
    }

    public String getType() {
        return type;
    }

    public void setCd(int cd) {
        this.cd = cd;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setFirebase_id(String firebase_id) {
        this.firebase_id = firebase_id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setServer_cd(int server_cd) {
        this.server_cd = server_cd;
    }

    public void setShop_cd(int shop_cd) {
        this.shop_cd = shop_cd;
    }

    public void setType(String type) {
        this.type = type;
    }
}
