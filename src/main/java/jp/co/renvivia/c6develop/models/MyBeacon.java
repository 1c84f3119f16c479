/*
 * Holds one beacon entry: the identifying strings uuid, major and minor, a shop_cd string, and two
 * int area values, all read and written through plain accessors.
 */
package jp.co.renvivia.c6develop.models;

public class MyBeacon {
    private String cd;
    private String shop_cd;
    /**
     * uuid, major and minor are strings, so any match against them is a text match; under equals,
     * "01" and "1" are different values.
     */
    private String uuid;
    private String major;
    private String minor;
    /**
     * The two area fields are ints that default to 0. Their setters take camelCase parameters but
     * assign the snake_case fields.
     */
    private int beacon_visiting_area;
    private int beacon_accounting_area;

    public int getBeacon_accounting_area() {
        return beacon_accounting_area;
    }

    public int getBeacon_visiting_area() {
        return beacon_visiting_area;
    }

    public String getCd() {
        return cd;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getShop_cd() {
        return shop_cd;
    }

    public String getUuid() {
        return uuid;
    }

    public void setBeacon_accounting_area(int beaconAccountingArea) {
        this.beacon_accounting_area = beaconAccountingArea;
    }

    public void setBeacon_visiting_area(int beaconVisitingArea) {
        this.beacon_visiting_area = beaconVisitingArea;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public void setShop_cd(String shop_cd) {
        this.shop_cd = shop_cd;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
