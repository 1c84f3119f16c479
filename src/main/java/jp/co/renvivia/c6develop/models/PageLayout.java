/*
 * Describes one page: display strings, int flags, a sort value, and two nested lists, one of
 * LayoutDetail blocks and one of AdminLink entries, with plain accessors throughout. Identity for
 * equals and hashCode rests only on cd and shop_cd. Two layouts with equal values for those two
 * fields therefore count as the same page in collections, whatever their other fields hold.
 */
package jp.co.renvivia.c6develop.models;

import java.util.ArrayList;

public class PageLayout {
    private int cd;
    private String page_id;
    private String board;
    private String icon;
    private String name;
    private String unread_cds;
    /**
     * The is_ fields and all_shop_flg are ints rather than booleans; their values are not checked
     * here, and each defaults to 0.
     */
    private int is_layout;
    private int is_tab;
    private int is_web;
    private String web_url;
    private int all_shop_flg;
    private int sort;
    private String list_type;
    /**
     * list_json is held as an unparsed string, and no method here reads its contents.
     */
    private String list_json;
    private int shop_cd;
    private int is_menu;
    /**
     * admin_links and layout start null. Their getters return the stored lists themselves, so a
     * caller that adds to them changes this object.
     */
    private ArrayList<AdminLink> admin_links;
    private ArrayList<LayoutDetail> layout;
    private String action;
    private int badge;

    /**
     * Equal only when the other object's class is exactly PageLayout and both cd and shop_cd
     * match. The check uses getClass rather than instanceof, so a subclass instance never matches.
     * Name, sort, badge and the lists are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageLayout that = (PageLayout) o;

        if (cd != that.cd) return false;
        return shop_cd == that.shop_cd;

    }

    /**
     * Uses the same two fields as equals, so equal objects share a hash; for cd 2 and shop_cd 5 it
     * gives 31*2+5 = 67. Different pairs can collide: cd 1 with shop_cd 0 and cd 0 with shop_cd 31
     * both give 31, and equals still tells them apart. Overflow simply wraps in int arithmetic.
     */
    @Override
    public int hashCode() {
        return 31 * cd + shop_cd;
    }

    public String getAction() {
        return action;
    }

    public ArrayList<AdminLink> getAdmin_links() {
        return admin_links;
    }

    public int getAll_shop_flg() {
        return all_shop_flg;
    }

    public int getBadge() {
        return badge;
    }

    public String getBoard() {
        return board;
    }

    public int getCd() {
        return cd;
    }

    public String getIcon() {
        return icon;
    }

    public int getIs_layout() {
        return is_layout;
    }

    public int getIs_menu() {
        return is_menu;
    }

    public int getIs_tab() {
        return is_tab;
    }

    public int getIs_web() {
        return is_web;
    }

    public ArrayList<LayoutDetail> getLayout() {
        return layout;
    }

    public String getList_json() {
        return list_json;
    }

    public String getList_type() {
        return list_type;
    }

    public String getName() {
        return name;
    }

    public String getPage_id() {
        return page_id;
    }

    public int getShop_cd() {
        return shop_cd;
    }

    public int getSort() {
        return sort;
    }

    public String getUnread_cds() {
        return unread_cds;
    }

    public String getWeb_url() {
        return web_url;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAdmin_links(ArrayList<AdminLink> admin_links) {
        this.admin_links = admin_links;
    }

    public void setAll_shop_flg(int all_shop_flg) {
        this.all_shop_flg = all_shop_flg;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    /**
     * Changing cd or shop_cd after the object is stored in a HashSet, or used as a HashMap key,
     * changes its hash, so later lookups in that collection can miss it.
     */
    public void setCd(int cd) {
        this.cd = cd;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIs_layout(int is_layout) {
        this.is_layout = is_layout;
    }

    public void setIs_menu(int is_menu) {
        this.is_menu = is_menu;
    }

    public void setIs_tab(int is_tab) {
        this.is_tab = is_tab;
    }

    public void setIs_web(int is_web) {
        this.is_web = is_web;
    }

    public void setLayout(ArrayList<LayoutDetail> layout) {
        this.layout = layout;
    }

    public void setList_json(String list_json) {
        this.list_json = list_json;
    }

    public void setList_type(String list_type) {
        this.list_type = list_type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPage_id(String page_id) {
        this.page_id = page_id;
    }

    public void setShop_cd(int shop_cd) {
        this.shop_cd = shop_cd;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setUnread_cds(String unread_cds) {
        this.unread_cds = unread_cds;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    /**
     * LayoutDetail is a static nested class, so it can be created without a PageLayout instance,
     * unlike the inner CheckData in CustomerCheckJSON. Its image_urls getter returns the stored
     * list itself.
     */
    public static class LayoutDetail {
        private String type;
        private String text;
        private ArrayList<String> image_urls;
        private int width;
        private int height;
        private int margin;

        public int getHeight() {
            return height;
        }

        public ArrayList<String> getImage_urls() {
            return image_urls;
        }

        public int getMargin() {
            return margin;
        }

        public String getText() {
            return text;
        }

        public String getType() {
            return type;
        }

        public int getWidth() {
            return width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setImage_urls(ArrayList<String> image_urls) {
            this.image_urls = image_urls;
        }

        public void setMargin(int margin) {
            this.margin = margin;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    /**
     * AdminLink holds three strings with no checks. Like LayoutDetail it is static and does not
     * override equals, so two links with the same url are distinct under equals.
     */
    public static class AdminLink {
        private String url;
        private String name;
        private String icon;

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
