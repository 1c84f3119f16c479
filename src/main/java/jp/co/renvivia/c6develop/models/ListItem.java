/*
 * Carries one list entry: text, image and link strings, size and ordering numbers, a read flag and
 * a counter, all set and read through plain accessors with no checks. Implementing Serializable
 * lets an instance be written with Java object serialization. That covers every field, because
 * none is transient or static and each is a primitive or a String.
 */
package jp.co.renvivia.c6develop.models;

public class ListItem implements java.io.Serializable {
    private String cd;
    /**
     * shop_cd is an int here, while MyBeacon keeps its shop_cd as a String, so matching the two
     * needs a conversion.
     */
    private int shop_cd;
    private String title;
    private String body;
    private String image_url;
    private String action;
    private String link;
    /**
     * width and height start at 0 and accept any int, including negative values; nothing here
     * checks them against anything.
     */
    private int width;
    private int height;
    private String view_date;
    private int sort;
    private String type;

    /**
     * read is the only boolean field and its getter is isRead. It stays false until setRead(true)
     * is called.
     */
    private boolean read;

    private String no_tags;
    /**
     * opn_cnt is a plain int with no increment method, so any change goes through the setter; for
     * example, setOpn_cnt(getOpn_cnt() + 1) turns 3 into 4.
     */
    private int opn_cnt;

    public String getAction() {
        return action;
    }

    public String getBody() {
        return body;
    }

    public String getCd() {
        return cd;
    }

    public int getHeight() {
        return height;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getLink() {
        return link;
    }

    public String getNo_tags() {
        return no_tags;
    }

    public int getOpn_cnt() {
        return opn_cnt;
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

    public String getType() {
        return type;
    }

    public String getView_date() {
        return view_date;
    }

    public int getWidth() {
        return width;
    }

    public boolean isRead() {
        return read;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setNo_tags(String no_tags) {
        this.no_tags = no_tags;
    }

    public void setOpn_cnt(int opn_cnt) {
        this.opn_cnt = opn_cnt;
    }

    public void setRead(boolean read) {
        this.read = read;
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

    public void setType(String type) {
        this.type = type;
    }

    public void setView_date(String view_date) {
        this.view_date = view_date;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
