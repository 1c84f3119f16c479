/*
 * Holds one link entry: title, link, open_type and action strings plus int cd, shop_cd, flg and
 * sort, with plain accessors and no checks.
 */
package jp.co.renvivia.c6develop.models;

public class StartLink {
    private int cd;
    private int shop_cd;
    /**
     * flg is an int that defaults to 0, so an entry whose flg was never set reads the same as one
     * set to 0.
     */
    private int flg;
    private String title;
    private String link;
    private String open_type;
    private String action;
    /**
     * sort is a plain int; entries are ordered by it only where a caller compares getSort()
     * values, for example with Comparator.comparingInt(StartLink::getSort).
     */
    private int sort;

    public String getAction() {
        return action;
    }

    public int getCd() {
        return cd;
    }

    public int getFlg() {
        return flg;
    }

    public String getLink() {
        return link;
    }

    public String getOpen_type() {
        return open_type;
    }

    public int getShop_cd() {
        return shop_cd;
    }

    public int getSort() {
        return sort;
    }

    public String getTitle() {
        return title;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCd(int cd) {
        this.cd = cd;
    }

    public void setFlg(int flg) {
        this.flg = flg;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setOpen_type(String open_type) {
        this.open_type = open_type;
    }

    public void setShop_cd(int shop_cd) {
        this.shop_cd = shop_cd;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
