/*
 * Holds one shop's record as flat fields: names, phone, fax and mail strings, address parts, image
 * and link strings, hours, location, tax and download settings, flags and dates. Every accessor
 * only reads or writes its own field, and nothing derives one field from another or checks a
 * value. No equals or hashCode is defined, so two Shop objects with the same cd are different
 * under equals, unlike PageLayout.
 */
package jp.co.renvivia.c6develop.models;

public class Shop {
    /**
     * cd and sort are ints that default to 0. Every other field is a String that defaults to null,
     * including the ones that hold numbers, flags or dates.
     */
    private int cd;
    private String shop_kana;
    private String shop_name;
    private String shop_name_eng;
    /**
     * tel is kept apart from tel1, tel2 and tel3: setting the three parts never updates tel, and
     * setting tel never splits it. Code that changes one must keep the others in step itself.
     */
    private String tel;
    /**
     * fax1, fax2 and fax3 are three independent strings; nothing joins them into one value.
     */
    private String fax1;
    private String fax2;
    private String fax3;
    /**
     * zip01, zip02 and zip are separate fields, and setZip01 and setZip02 leave zip unchanged. A
     * caller that changes the parts must also set zip if the two are to agree.
     */
    private String zip01;
    private String zip02;
    private String zip;
    private String pref;
    /**
     * addr01, addr02 and address follow the same pattern: three independent strings with no
     * combining step.
     */
    private String addr01;
    private String addr02;
    private String address;
    /**
     * The four email fields are unrelated strings; this class never picks one over another.
     */
    private String email01;
    private String email02;
    private String email03;
    private String email04;
    private String nick_name;
    private String tel1;
    private String tel2;
    private String tel3;
    private String message;
    private String pass;
    /**
     * The image fields hold strings only; no loading or URL check happens here.
     */
    private String iconimage;
    private String backimage;
    private String menu_iconimage;
    private String menu_backimage;
    private String domain;
    private String link;
    private String business_hour;
    /**
     * regular_holiday_ids is one string, so any separator or list structure inside it is not
     * interpreted here.
     */
    private String regular_holiday_ids;
    /**
     * latitude and longitude are strings, and turning them into numbers is left to the caller.
     * Double.parseDouble throws NullPointerException when the field was never set and
     * NumberFormatException on text that is not a number.
     */
    private String latitude;
    private String longitude;
    /**
     * The product and tax settings are strings, so they are compared as text.
     * getProduct_tax_flg().equals(x) throws NullPointerException when the field is unset, while
     * x.equals(getProduct_tax_flg()) with a non-null x simply returns false.
     */
    private String product_tax_flg;
    private String product_calc_rule;
    private String product_taxincluded_flg;
    /**
     * downloadable_days is a string. Integer.parseInt on it throws NumberFormatException for null
     * as well as for non-numeric text.
     */
    private String downloadable_days;
    private String free_rule;
    /**
     * downloadable_days_unlimited is stored apart from downloadable_days, and nothing here lets
     * one override the other.
     */
    private String downloadable_days_unlimited;
    private String good_traded;
    /**
     * flg is a String here while StartLink.flg is an int, so values moved between the two need a
     * conversion.
     */
    private String flg;
    private String name;
    private String company_name;
    private String company_kana;
    /**
     * insert_date and update_date stay as raw strings; no parsing, time zone or ordering is
     * applied here.
     */
    private String insert_date;
    private String update_date;
    /**
     * sort orders shops only when a caller compares it, for example with
     * list.sort(Comparator.comparingInt(Shop::getSort)); this class has no ordering method.
     */
    private int sort;

    public String getAddr01() {
        return addr01;
    }

    public String getAddr02() {
        return addr02;
    }

    public String getAddress() {
        return address;
    }

    public String getBackimage() {
        return backimage;
    }

    public String getBusiness_hour() {
        return business_hour;
    }

    public int getCd() {
        return cd;
    }

    public String getCompany_kana() {
        return company_kana;
    }

    public String getCompany_name() {
        return company_name;
    }

    public String getDomain() {
        return domain;
    }

    public String getDownloadable_days() {
        return downloadable_days;
    }

    public String getDownloadable_days_unlimited() {
        return downloadable_days_unlimited;
    }

    public String getEmail01() {
        return email01;
    }

    public String getEmail02() {
        return email02;
    }

    public String getEmail03() {
        return email03;
    }

    public String getEmail04() {
        return email04;
    }

    public String getFax1() {
        return fax1;
    }

    public String getFax2() {
        return fax2;
    }

    public String getFax3() {
        return fax3;
    }

    public String getFlg() {
        return flg;
    }

    public String getFree_rule() {
        return free_rule;
    }

    public String getGood_traded() {
        return good_traded;
    }

    public String getIconimage() {
        return iconimage;
    }

    public String getInsert_date() {
        return insert_date;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLink() {
        return link;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getMenu_backimage() {
        return menu_backimage;
    }

    public String getMenu_iconimage() {
        return menu_iconimage;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getPass() {
        return pass;
    }

    public String getPref() {
        return pref;
    }

    public String getProduct_calc_rule() {
        return product_calc_rule;
    }

    public String getProduct_tax_flg() {
        return product_tax_flg;
    }

    public String getProduct_taxincluded_flg() {
        return product_taxincluded_flg;
    }

    public String getRegular_holiday_ids() {
        return regular_holiday_ids;
    }

    public String getShop_kana() {
        return shop_kana;
    }

    public String getShop_name() {
        return shop_name;
    }

    public String getShop_name_eng() {
        return shop_name_eng;
    }

    public int getSort() {
        return sort;
    }

    public String getTel() {
        return tel;
    }

    public String getTel1() {
        return tel1;
    }

    public String getTel2() {
        return tel2;
    }

    public String getTel3() {
        return tel3;
    }

    public String getUpdate_date() {
        return update_date;
    }

    public String getZip() {
        return zip;
    }

    public String getZip01() {
        return zip01;
    }

    public String getZip02() {
        return zip02;
    }

    public void setAddr01(String addr01) {
        this.addr01 = addr01;
    }

    public void setAddr02(String addr02) {
        this.addr02 = addr02;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBackimage(String backimage) {
        this.backimage = backimage;
    }

    public void setBusiness_hour(String business_hour) {
        this.business_hour = business_hour;
    }

    /**
     * setCd accepts any int, including 0. Since 0 is also what an unset cd reads as, the value
     * alone cannot tell an unset shop from one set to 0.
     */
    public void setCd(int cd) {
        this.cd = cd;
    }

    public void setCompany_kana(String company_kana) {
        this.company_kana = company_kana;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDownloadable_days(String downloadable_days) {
        this.downloadable_days = downloadable_days;
    }

    public void setDownloadable_days_unlimited(String downloadable_days_unlimited) {
        this.downloadable_days_unlimited = downloadable_days_unlimited;
    }

    public void setEmail01(String email01) {
        this.email01 = email01;
    }

    public void setEmail02(String email02) {
        this.email02 = email02;
    }

    public void setEmail03(String email03) {
        this.email03 = email03;
    }

    public void setEmail04(String email04) {
        this.email04 = email04;
    }

    public void setFax1(String fax1) {
        this.fax1 = fax1;
    }

    public void setFax2(String fax2) {
        this.fax2 = fax2;
    }

    public void setFax3(String fax3) {
        this.fax3 = fax3;
    }

    public void setFlg(String flg) {
        this.flg = flg;
    }

    public void setFree_rule(String free_rule) {
        this.free_rule = free_rule;
    }

    public void setGood_traded(String good_traded) {
        this.good_traded = good_traded;
    }

    public void setIconimage(String iconimage) {
        this.iconimage = iconimage;
    }

    public void setInsert_date(String insert_date) {
        this.insert_date = insert_date;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMenu_backimage(String menu_backimage) {
        this.menu_backimage = menu_backimage;
    }

    public void setMenu_iconimage(String menu_iconimage) {
        this.menu_iconimage = menu_iconimage;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setPref(String pref) {
        this.pref = pref;
    }

    public void setProduct_calc_rule(String product_calc_rule) {
        this.product_calc_rule = product_calc_rule;
    }

    public void setProduct_tax_flg(String product_tax_flg) {
        this.product_tax_flg = product_tax_flg;
    }

    public void setProduct_taxincluded_flg(String product_taxincluded_flg) {
        this.product_taxincluded_flg = product_taxincluded_flg;
    }

    public void setRegular_holiday_ids(String regular_holiday_ids) {
        this.regular_holiday_ids = regular_holiday_ids;
    }

    public void setShop_kana(String shop_kana) {
        this.shop_kana = shop_kana;
    }

    public void setShop_name(String shop_name) {
        this.shop_name = shop_name;
    }

    public void setShop_name_eng(String shop_name_eng) {
        this.shop_name_eng = shop_name_eng;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setTel1(String tel1) {
        this.tel1 = tel1;
    }

    public void setTel2(String tel2) {
        this.tel2 = tel2;
    }

    public void setTel3(String tel3) {
        this.tel3 = tel3;
    }

    public void setUpdate_date(String update_date) {
        this.update_date = update_date;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setZip01(String zip01) {
        this.zip01 = zip01;
    }

    public void setZip02(String zip02) {
        this.zip02 = zip02;
    }
}
