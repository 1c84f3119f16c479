/*
 * Keeps a portal app's shops, page layouts, list items, chat messages, start links and per-shop
 * settings in a local SQLite database, reached through one process-wide instance.
 * initialize(Context) must run before getInstance(), which throws otherwise. Each write method
 * opens the writable database and does its writes inside one transaction, which is committed only
 * if every step completes; exceptions inside it are logged and swallowed, so callers get no error
 * signal. The read methods build model objects from cursors and return an empty list or map when
 * nothing matches or the query fails. getLayouts rebuilds layouts from four tables, and
 * getListItems joins list with read_list to work out which items are read.
 */
package jp.co.renvivia.c6develop.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import jp.co.renvivia.c6develop.models.ListItem;
import jp.co.renvivia.c6develop.models.Message;
import jp.co.renvivia.c6develop.models.PageLayout;
import jp.co.renvivia.c6develop.models.PageLayout.LayoutDetail;
import jp.co.renvivia.c6develop.models.Shop;
import jp.co.renvivia.c6develop.models.StartLink;

/**
 * As a SQLiteOpenHelper, the database file is opened only when a method below first calls
 * getReadableDatabase or getWritableDatabase, and onCreate or onUpgrade run at that point, not
 * when the instance is built.
 */
public class PortalDatabase extends SQLiteOpenHelper {
    /**
     * Used as the log tag for every Log call here and as the prefix of the exception message in
     * getInstance.
     */
    public static final String TAG = "a";

    // DATABASE VERSION
    private static final int    DATABASE_VERSION = 11;

    // DATABASE NAME
    private static final String DATABASE_NAME    = "PortalApp";

    // SINGLETON INSTANCE OF THIS CLASS
    private static PortalDatabase instance       = null;

    /**
     *  Constructor of this class
     * @param context Context of Application
     */
    private PortalDatabase(Context context) {
        // Private, so instances come only from initialize. The framework compares this version
        // with the one stored in the file, and a higher value makes it call onUpgrade on the next
        // open.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     *  This method returns singleton instance of this object
     * @return the initialized instance
     */
    public static PortalDatabase getInstance() {

        // Throws IllegalStateException until initialize has run. After that, every call returns
        // the same object, so all callers share one helper.
        if (instance == null) {
            throw new IllegalStateException(TAG + " is not initialized, call Initialize(..) method first.");
        }

        return instance;
    }

    /**
     *  Create singleton instance of this object
     * @param context Context of Application
     */
    public static synchronized void initialize(Context context) {

        // Only the first call creates the helper, and later calls change nothing, even when they
        // pass a different Context. The method is synchronized so two threads cannot both see null
        // and build two helpers.
        if (instance == null) {
            instance = new PortalDatabase(context);
        }
    }

    /**
     * This method is called when the database is created for the first time.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs for a new file and again from onUpgrade. In the list table cd is text and the key
        // is (cd, type), so one cd can appear once per type. chat gets its cd from AUTOINCREMENT,
        // while the other keyed tables take the cd values supplied by callers.
        db.execSQL("CREATE TABLE shop ( cd INTEGER PRIMARY KEY, name TEXT NOT NULL, zip TEXT, address TEXT, tel TEXT, menu_backimage TEXT, menu_iconimage TEXT, sort INTEGER );");
        // badge is lowered by markAsRead for rows whose list_type equals the type being marked
        // read. is_menu and is_tab pick the drawer and footer sets in getLayouts.
        db.execSQL("CREATE TABLE layout ( cd INTEGER PRIMARY KEY, shop_cd INTEGER NOT NULL, icon TEXT, page_id TEXT, name TEXT, action TEXT, board TEXT, is_menu INTEGER, is_tab INTEGER, is_layout INTEGER, is_web INTEGER, web_url TEXT, list_type TEXT, list_json TEXT, badge INTEGER, unread_cds TEXT, all_shop_flg INTEGER, sort INTEGER );");
        db.execSQL("CREATE TABLE layout_detail ( cd INTEGER PRIMARY KEY, layout_cd INTEGER NOT NULL, type TEXT, width INTEGER, height INTEGER, margin INTEGER, text TEXT, sort INTEGER );");
        // This table has no key of its own; each row points at layout_detail.cd, and getLayouts
        // joins on that column and orders images by sort.
        db.execSQL("CREATE TABLE slider_images ( layout_detail_cd INTEGER NOT NULL, url TEXT, sort INTEGER );");
        db.execSQL("CREATE TABLE list ( cd TEXT NOT NULL, shop_cd INTEGER NOT NULL, type TEXT NOT NULL, action TEXT, link TEXT, title TEXT, image_url TEXT, width INTEGER, height INTEGER, body TEXT, no_tags TEXT, view_date TEXT, opn_cnt INTEGER, sort INTEGER, PRIMARY KEY (cd, type) );");
        // The tables from here on use IF NOT EXISTS because onUpgrade calls onCreate over
        // read_list, chat, admin_link and registered_shop, which it does not drop. The five tables
        // above have no such clause and depend on being dropped first.
        db.execSQL("CREATE TABLE IF NOT EXISTS read_list ( cd TEXT NOT NULL, shop_cd INTEGER NOT NULL, type TEXT NOT NULL, PRIMARY KEY (cd, type) );");
        db.execSQL("CREATE TABLE IF NOT EXISTS chat ( cd INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, shop_cd INTEGER NOT NULL, type TEXT NOT NULL, message TEXT, created_at INTEGER, firebase_id TEXT, server_cd INTEGER );");
        db.execSQL("CREATE TABLE IF NOT EXISTS start_link ( cd INTEGER PRIMARY KEY, shop_cd INTEGER NOT NULL, title TEXT, action TEXT, link TEXT, open_type TEXT, flg INTEGER, sort INTEGER );");
        db.execSQL("CREATE TABLE IF NOT EXISTS admin_link ( cd INTEGER PRIMARY KEY, layout_cd INTEGER NOT NULL, name TEXT, icon TEXT, url TEXT, sort INTEGER );");
        // Only queryShops reads this table, when only_registered is true; it filters the shops and
        // supplies the registered_at ordering.
        db.execSQL("CREATE TABLE IF NOT EXISTS registered_shop ( shop_cd INTEGER PRIMARY KEY, registered_at INTEGER );");
        // The (shop_cd, key) key lets saveSettings overwrite one setting with replace while the
        // shop's other keys stay.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings ( shop_cd INTEGER, key TEXT, value TEXT, PRIMARY KEY (shop_cd, key) );");
    }

    /**
     * This method is called when the database is upgraded.
     * read_list, chat and registered_shop are kept; read_list rows from versions before 6 are copied over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops the seven tables below and onCreate recreates them empty, so
        // their rows are gone until the save methods write them again. read_list, chat, admin_link
        // and registered_shop are not dropped, and onCreate leaves them as they are.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS shop");
            db.execSQL("DROP TABLE IF EXISTS layout");
            db.execSQL("DROP TABLE IF EXISTS layout_detail");
            db.execSQL("DROP TABLE IF EXISTS slider_images");
            db.execSQL("DROP TABLE IF EXISTS list");
            db.execSQL("DROP TABLE IF EXISTS start_link");
            db.execSQL("DROP TABLE IF EXISTS settings");

            // Renames the old read_list out of the way so that onCreate, whose IF NOT EXISTS would
            // otherwise skip it, creates read_list with the current columns and key. If the rename
            // fails, for example because no read_list exists, onCreate still creates the table;
            // the copy below then fails on the missing old_read_list, and that failure is only
            // logged.
            if (oldVersion < 6) {
                try {
                    db.execSQL("ALTER TABLE read_list RENAME TO old_read_list");
                } catch(Exception e) {
                    Log.e(TAG, "Error altering table: " + e.getMessage());
                }
            }
            onCreate(db);
            if (oldVersion < 6) {
                try {
                    // Only cd, shop_cd and type are copied. Old rows that share one (cd, type)
                    // pair break the new key, which fails the whole INSERT; the DROP is then
                    // skipped and old_read_list stays.
                    db.execSQL("INSERT INTO read_list (cd, shop_cd, type) SELECT cd, shop_cd, type FROM old_read_list");
                    db.execSQL("DROP TABLE old_read_list");
                } catch(Exception e) {
                    Log.e(TAG, "Error copying table: " + e.getMessage());
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // DELETE
    ///////////////////////////////////////////////////////////////////////////

    public void clearTable(String table_name) {
        // Deletes every row of the named table, since a null where clause applies no filter. A
        // failure, such as an unknown table name, is logged and the transaction rolls back.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete(table_name, null, null);
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the list rows of one type for every shop_cd. read_list is not touched, so its marks
     * match again if items with the same cd, shop_cd and type are saved later.
     */
    public void deleteListItems(String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            db.delete("list", "type = ?", new String[]{type});
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // INSERT / REPLACE
    ///////////////////////////////////////////////////////////////////////////

    public void insertChatMessage(int shop_cd, String type, String message, long created_at, String firebase_id, int server_cd) {

        // A shop_cd below 1, or a null or empty type, writes nothing. cd is not put, so
        // AUTOINCREMENT gives every row a new cd and replace finds no conflict. Each accepted call
        // therefore adds a row, and the same firebase_id or server_cd sent twice is stored twice.
        if (shop_cd < 1 || type == null || type.equals("")) return;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues cv = new ContentValues();
            cv.put("shop_cd", shop_cd);
            cv.put("type", type);
            cv.put("message", message);
            cv.put("created_at", created_at);
            cv.put("firebase_id", firebase_id);
            cv.put("server_cd", server_cd);

            db.replace("chat", null, cv);

            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    public void saveSettings(int shop_cd, HashMap<String, String> values) {

        // A null or empty map returns before the database is opened. Keys the map does not contain
        // keep their stored rows for that shop.
        if (values == null || values.size() == 0) return;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            Set<String> keys = values.keySet();
            for (String key : keys) {
                String value = values.get(key);
                // A null value is stored as an empty string, so getSettings later returns "" for
                // it rather than null.
                if (value == null) value = "";
                ContentValues cv = new ContentValues();
                cv.put("shop_cd", shop_cd);
                cv.put("key", key);
                cv.put("value", value);
                // replace removes any row with the same (shop_cd, key) before inserting. Saving
                // {"a": "1"} after {"a": "0"} leaves one row, with value 1.
                db.replace("settings", null, cv);
            }
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    public void markAsRead(String cd, int shop_cd, String type, int badge_shop_cd) {

        // A null or empty cd or type returns without reading or writing. shop_cd and badge_shop_cd
        // are not checked.
        if (cd == null || cd.equals("") || type == null || type.equals("")) return;

        Log.d(TAG, "cd: " + cd + ", shopCd: " + shop_cd + ", type: " + type);

        SQLiteDatabase db = this.getWritableDatabase();

        // The lookup matches cd, shop_cd and type, and a hit returns before the transaction
        // starts, so the badge drops only once. A badge of 3 becomes 2 on the first call and stays
        // 2 when the call is repeated with the same arguments.
        String sql = "SELECT * FROM read_list WHERE cd = ? AND shop_cd = " + shop_cd + " AND type = ?";
        Cursor c = db.rawQuery(sql , new String[]{cd, type});
        if (c.moveToFirst()) {
            Log.d(TAG, " Read List already exists!");
            c.close();
            return;
        }
        c.close();
        db.beginTransaction();

        try {
            ContentValues cv = new ContentValues();
            cv.put("cd", cd);
            cv.put("shop_cd", shop_cd);
            cv.put("type", type);

            // read_list is keyed by (cd, type) only, so replace removes a row with the same cd and
            // type stored under a different shop_cd. The lookup above includes shop_cd and does
            // not find such a row.
            db.replace("read_list", null, cv);

            // badge_shop_cd, not shop_cd, picks the layout rows, and every layout of that shop
            // whose list_type equals type drops by one. The read_list row and this update commit
            // or roll back together.
            sql = "UPDATE layout SET badge = badge - 1 WHERE shop_cd = " + badge_shop_cd + " AND list_type = ?";
            Log.d(TAG, " --- SQL: " + sql);
            db.execSQL(sql, new Object[]{type});

            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    public void saveShops(ArrayList<Shop> shops) {

        // An empty list returns early. Nothing is deleted here, so shops missing from the list
        // keep their rows.
        if (shops.size() <= 0) return;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            for (int i = 0; i < shops.size(); i++) {

                Shop shop = shops.get(i);

                ContentValues cv = new ContentValues();
                cv.put("cd", shop.getCd());
                // name is NOT NULL, so a null name is stored as an empty string; without this,
                // replace would hit the constraint and that shop would not be written.
                cv.put("name", shop.getName() == null?"":shop.getName());
                cv.put("zip", shop.getZip());
                cv.put("address", shop.getAddress());
                cv.put("tel", shop.getTel());
                cv.put("menu_backimage", shop.getMenu_backimage());
                cv.put("menu_iconimage", shop.getMenu_iconimage());
                cv.put("sort", shop.getSort());

                // replace matches on cd, so a shop already stored under that cd is overwritten
                // with these values.
                db.replace("shop", null, cv);
            }
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    public void saveListItems(ArrayList<ListItem> items, String type) {

        // An empty list returns early. Every row gets the type argument, not a type from the item.
        // replace on (cd, type) overwrites an earlier item with the same cd under this type and
        // leaves the same cd under other types alone.
        if (items.size() <= 0) return;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            for (int i = 0; i < items.size(); i++) {

                ListItem item = items.get(i);

                ContentValues cv = new ContentValues();
                cv.put("cd", item.getCd());
                cv.put("shop_cd", item.getShop_cd());
                cv.put("type", type);
                cv.put("action", item.getAction());
                cv.put("link", item.getLink());
                cv.put("title", item.getTitle());
                cv.put("image_url", item.getImage_url());
                cv.put("width", item.getWidth());
                cv.put("height", item.getHeight());
                cv.put("body", item.getBody());
                cv.put("no_tags", item.getNo_tags());
                cv.put("view_date", item.getView_date());
                cv.put("opn_cnt", item.getOpn_cnt());
                cv.put("sort", item.getSort());


                db.replace("list", null, cv);
            }
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    public void saveLayouts(ArrayList<PageLayout> layouts) {

        // An empty list returns early. Layout rows go in through insert, not replace, so a layout
        // whose cd is already stored is not rewritten, and existing rows in the four layout tables
        // stay.
        if (layouts.size() <= 0) return;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            // Detail and admin-link cd values start from 1 on every call and keep counting across
            // all layouts in the list. Layout A with two details and layout B with one give A the
            // detail cds 1 and 2 and B the cd 3, so a later call reuses cds from an earlier one.
            int layout_detail_cd = 0;
            int admin_link_cd = 0;
            for (int i = 0; i < layouts.size(); i++) {
                PageLayout l = layouts.get(i);
                ContentValues cv = new ContentValues();
                cv.put("cd", l.getCd());
                cv.put("shop_cd", l.getShop_cd());
                cv.put("icon", l.getIcon());
                cv.put("page_id", l.getPage_id());
                cv.put("name", l.getName());
                cv.put("action", l.getAction());
                cv.put("board", l.getBoard());
                cv.put("is_menu", l.getIs_menu());
                cv.put("is_tab", l.getIs_tab());
                cv.put("is_layout", l.getIs_layout());
                cv.put("is_web", l.getIs_web());
                cv.put("web_url", l.getWeb_url());
                cv.put("list_type", l.getList_type());
                cv.put("list_json", l.getList_json());
                cv.put("badge", l.getBadge());
                cv.put("unread_cds", l.getUnread_cds());
                cv.put("all_shop_flg", l.getAll_shop_flg());
                cv.put("sort", l.getSort());
                db.insert("layout", null, cv);

                ArrayList<LayoutDetail> details = l.getLayout();
                if (details != null && details.size() > 0) {
                    for (int ii = 0; ii < details.size(); ii++) {
                        LayoutDetail d = details.get(ii);

                        cv = new ContentValues();
                        // The counter goes up before the detail row is written, and its slider
                        // images then use the same value, which ties each image to the detail just
                        // inserted. The detail sort is its 1-based position within its own layout.
                        layout_detail_cd++;
                        cv.put("cd", layout_detail_cd);
                        cv.put("layout_cd", l.getCd());
                        cv.put("type", d.getType());
                        cv.put("width", d.getWidth());
                        cv.put("height", d.getHeight());
                        cv.put("margin", d.getMargin());
                        cv.put("text", d.getText());
                        cv.put("sort", ii+1);
                        db.insert("layout_detail", null, cv);

                        ArrayList<String> images = d.getImage_urls();
                        if (images != null && images.size() > 0) {
                            for (int iii = 0; iii < images.size(); iii++) {
                                // Null and empty urls are skipped, but sort still follows the list
                                // index, so ["x", "", "y"] stores x with sort 1 and y with sort 3.
                                // getLayouts only orders by sort, so the gap does not change the
                                // result.
                                if (images.get(iii) == null || images.get(iii).equals("")) continue;
                                cv = new ContentValues();
                                cv.put("layout_detail_cd", layout_detail_cd);
                                cv.put("url", images.get(iii));
                                cv.put("sort", iii+1);
                                db.insert("slider_images", null, cv);
                            }
                        }
                    }
                }

                ArrayList<PageLayout.AdminLink> admin_links = l.getAdmin_links();
                if (admin_links != null && admin_links.size() > 0) {
                    for (int hi = 0; hi < admin_links.size(); hi++) {
                        PageLayout.AdminLink a = admin_links.get(hi);

                        cv = new ContentValues();
                        // Numbered like the detail counter, across all layouts in the call. sort
                        // starts again at 1 for each layout, and getLayouts orders admin links by
                        // it.
                        admin_link_cd++;
                        cv.put("cd", admin_link_cd);
                        cv.put("layout_cd", l.getCd());
                        cv.put("name", a.getName());
                        cv.put("icon", a.getIcon());
                        cv.put("url", a.getUrl());
                        cv.put("sort", hi+1);
                        db.insert("admin_link", null, cv);
                    }
                }
            }
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    public void saveStartLinks(ArrayList<StartLink> links) {

        // An empty list returns early. replace on cd overwrites stored links with the same cd and
        // keeps the rest.
        if (links.size() <= 0) return;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            for (int i = 0; i < links.size(); i++) {
                StartLink link = links.get(i);
                ContentValues cv = new ContentValues();
                cv.put("cd", link.getCd());
                cv.put("shop_cd", link.getShop_cd());
                cv.put("title", link.getTitle());
                cv.put("action", link.getAction());
                cv.put("link", link.getLink());
                cv.put("open_type", link.getOpen_type());
                cv.put("flg", link.getFlg());
                cv.put("sort", link.getSort());

                db.replace("start_link", null, cv);
            }
            db.setTransactionSuccessful();
        }
        catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            db.endTransaction();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // SELECT
    ///////////////////////////////////////////////////////////////////////////

    public int getMaxServerCd() {

        // Starts at 0 and stays 0 if the query throws. The result is the highest server_cd over
        // chat rows of every shop, not of a single shop.
        int server_cd = 0;

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT MAX(server_cd) FROM chat";
        Cursor c = null;

        try {
            c = db.rawQuery(sql , null);
            if (c.moveToFirst()) server_cd = c.getInt(0);

        } catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            if (c != null && !c.isClosed()) c.close();
        }

        return server_cd;
    }

    public ArrayList<Message> getChatMessages(int shop_cd) {

        ArrayList<Message> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Ordering by cd gives insertion order, because insertChatMessage leaves cd to
        // AUTOINCREMENT.
        String sql = "SELECT * FROM chat WHERE shop_cd = " + shop_cd + " ORDER BY cd";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql , null);
            if (cursor.moveToFirst()) {
                do {
                    Message item = new Message();
                    item.setCd(cursor.getInt(cursor.getColumnIndex("cd")));
                    item.setShop_cd(cursor.getInt(cursor.getColumnIndex("shop_cd")));
                    item.setType(cursor.getString(cursor.getColumnIndex("type")));
                    item.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                    item.setCreated_at(cursor.getLong(cursor.getColumnIndex("created_at")));
                    item.setFirebase_id(cursor.getString(cursor.getColumnIndex("firebase_id")));
                    int server_cd_index = cursor.getColumnIndex("server_cd");
                    // The NULL check turns a missing server_cd into 0, the same value
                    // getMaxServerCd starts from.
                    if (!cursor.isNull(server_cd_index)) {
                        item.setServer_cd(cursor.getInt(server_cd_index));
                    }
                    else {
                        item.setServer_cd(0);
                    }
                    list.add(item);
                } while (cursor.moveToNext());
            }

        } catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return list;
    }

    public HashMap<String, String> getSettings(int shop_cd) {
        // Returns an empty map when the shop has no settings or the query fails. Each key appears
        // once because (shop_cd, key) is the table key.
        HashMap<String, String> settings = new HashMap<String, String>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT * FROM settings WHERE shop_cd = " + shop_cd;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql , null);
            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(cursor.getColumnIndex("key"));
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    settings.put(key, value);
                } while (cursor.moveToNext());
            }

        } catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return settings;
    }

    public Shop getShop(int cd) {
        // Passing false skips the registered_shop join. A cd of 0 or below adds no WHERE clause,
        // so getShop(0) returns the shop with the lowest sort rather than null; null comes only
        // when no row is found or the query fails.
        ArrayList<Shop> shops = queryShops(cd, false);
        if (shops != null && shops.size() > 0) return shops.get(0);
        return null;
    }

    private ArrayList<Shop> queryShops(int shop_cd, boolean only_registered) {

        ArrayList<Shop> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM shop tb1");
            // The INNER JOIN keeps only shops that have a registered_shop row and orders them by
            // ascending registered_at; without it, every shop is ordered by ascending sort.
            if (only_registered) sb.append(" INNER JOIN registered_shop tb2 ON tb1.cd = tb2.shop_cd");
            // A shop_cd of 0 or below applies no filter and returns every shop in the chosen
            // order.
            if (shop_cd > 0) sb.append(" WHERE tb1.cd = " + shop_cd);
            sb.append(" ORDER BY " + (only_registered?"tb2.registered_at":"tb1.sort"));
            String sql = sb.toString();

            cursor = db.rawQuery(sql , null);
            if (cursor.moveToFirst()) {
                do {
                    Shop shop = new Shop();
                    // With the join, SELECT * also returns tb2.shop_cd and registered_at. The
                    // names read here exist only in shop, so getColumnIndex finds the shop
                    // columns.
                    shop.setCd(cursor.getInt(cursor.getColumnIndex("cd")));
                    shop.setName(cursor.getString(cursor.getColumnIndex("name")));
                    shop.setZip(cursor.getString(cursor.getColumnIndex("zip")));
                    shop.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                    shop.setTel(cursor.getString(cursor.getColumnIndex("tel")));
                    shop.setMenu_backimage(cursor.getString(cursor.getColumnIndex("menu_backimage")));
                    shop.setMenu_iconimage(cursor.getString(cursor.getColumnIndex("menu_iconimage")));
                    shop.setSort(cursor.getInt(cursor.getColumnIndex("sort")));

                    list.add(shop);

                } while (cursor.moveToNext()) ;
            }

        } catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return list;
    }

    public ArrayList<PageLayout> getFooterLayouts(int shop_cd) {
        // footer keeps only layouts with is_tab = 1.
        return getLayouts(shop_cd, "footer");
    }

    public ArrayList<PageLayout> getDrawerLayouts(int shop_cd) {
        // drawer keeps only layouts with is_menu = 1.
        return getLayouts(shop_cd, "drawer");
    }

    public ArrayList<PageLayout> getLayouts(int shop_cd, String type) {
        ArrayList<PageLayout> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM layout");
            sb.append(" WHERE shop_cd = " + shop_cd);
            // Any other type, or null, adds no flag filter and returns every layout of the shop.
            // Results come highest sort first.
            if (type != null) {
                if (type.equals("drawer")) sb.append(" AND is_menu = 1");
                else if (type.equals("footer")) sb.append(" AND is_tab = 1");
            }
            sb.append(" ORDER BY sort DESC");
            String sql = sb.toString();

            cursor = db.rawQuery(sql , null);
            if (cursor.moveToFirst()) {
                do {
                    // Each layout row triggers two more queries on the same database, one for
                    // details with their images and one for admin links, so n layouts cost 1 + 2n
                    // queries.
                    int layout_cd = cursor.getInt(cursor.getColumnIndex("cd"));

                    PageLayout pm = new PageLayout();
                    pm.setCd(layout_cd);
                    pm.setShop_cd(cursor.getInt(cursor.getColumnIndex("shop_cd")));
                    pm.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                    pm.setName(cursor.getString(cursor.getColumnIndex("name")));
                    pm.setPage_id(cursor.getString(cursor.getColumnIndex("page_id")));
                    pm.setAction(cursor.getString(cursor.getColumnIndex("action")));
                    pm.setBoard(cursor.getString(cursor.getColumnIndex("board")));
                    pm.setIs_menu(cursor.getInt(cursor.getColumnIndex("is_menu")));
                    pm.setIs_tab(cursor.getInt(cursor.getColumnIndex("is_tab")));
                    pm.setIs_layout(cursor.getInt(cursor.getColumnIndex("is_layout")));
                    pm.setIs_web(cursor.getInt(cursor.getColumnIndex("is_web")));
                    pm.setWeb_url(cursor.getString(cursor.getColumnIndex("web_url")));
                    pm.setList_type(cursor.getString(cursor.getColumnIndex("list_type")));
                    pm.setList_json(cursor.getString(cursor.getColumnIndex("list_json")));
                    pm.setBadge(cursor.getInt(cursor.getColumnIndex("badge")));
                    pm.setUnread_cds(cursor.getString(cursor.getColumnIndex("unread_cds")));
                    pm.setAll_shop_flg(cursor.getInt(cursor.getColumnIndex("all_shop_flg")));
                    pm.setSort(cursor.getInt(cursor.getColumnIndex("sort")));

                    //////////////////////////////////////////////////////////////////////////////
                    // LAYOUT DETAILS
                    //////////////////////////////////////////////////////////////////////////////

                    String sql_details = "SELECT * FROM layout_detail t1" +
                            " LEFT JOIN slider_images t2 ON t1.cd = t2.layout_detail_cd" +
                            " WHERE t1.layout_cd = " + layout_cd + " ORDER BY t1.cd, t2.sort";
                    // The LEFT JOIN gives one row per image, or a single row with a NULL url for a
                    // detail with no images. Ordering by t1.cd keeps each detail's rows together,
                    // and t2.sort orders its images. The detail's own sort is not read, so detail
                    // order follows the cd numbering assigned by saveLayouts.
                    Cursor cursor_details = db.rawQuery(sql_details, null);

                    if (cursor_details.moveToFirst()) {
                        ArrayList<LayoutDetail> details = new ArrayList<LayoutDetail>();
                        LayoutDetail d;
                        d = new LayoutDetail();
                        int cd = -1;
                        int pre_cd = -1;
                        ArrayList<String> detail_images = new ArrayList<>();
                        do {
                            // slider_images has no cd, type, width, height, margin or text column,
                            // so these names read layout_detail values; url comes only from
                            // slider_images.
                            cd = cursor_details.getInt(cursor_details.getColumnIndex("cd"));
                            // A new cd closes the previous detail. pre_cd starts at -1, below any
                            // cd saveLayouts assigns, so the first row only opens a detail. Rows
                            // (5, a), (5, b), (6, NULL) give two details: 5 with images [a, b],
                            // and 6 with no image list set.
                            if (cd != pre_cd) {
                                if (pre_cd > -1) {
                                    if (detail_images != null && detail_images.size() > 0) d.setImage_urls(detail_images);
                                    details.add(d);
                                }
                                d = new LayoutDetail();
                                detail_images = new ArrayList<>();
                                d.setType(cursor_details.getString(cursor_details.getColumnIndex("type")));
                                d.setWidth(cursor_details.getInt(cursor_details.getColumnIndex("width")));
                                d.setHeight(cursor_details.getInt(cursor_details.getColumnIndex("height")));
                                d.setMargin(cursor_details.getInt(cursor_details.getColumnIndex("margin")));
                                d.setText(cursor_details.getString(cursor_details.getColumnIndex("text")));

                                pre_cd = cd;
                            }
                            String url = cursor_details.getString(cursor_details.getColumnIndex("url"));
                            // The NULL url of a detail without images is dropped here. Its list
                            // stays empty, so setImage_urls is not called for it.
                            if (url != null) detail_images.add(url);

                        } while (cursor_details.moveToNext());
                        // Inside the loop a detail is only added when the next cd begins, so the
                        // last detail is added here once the cursor is exhausted.
                        if (detail_images != null && detail_images.size() > 0) d.setImage_urls(detail_images);
                        details.add(d);
                        pm.setLayout(details);
                    }
                    cursor_details.close();


                    //////////////////////////////////////////////////////////////////////////////
                    // ADMIN LINKS
                    //////////////////////////////////////////////////////////////////////////////

                    String sql_admin_links = "SELECT * FROM admin_link" +
                            " WHERE layout_cd = " + layout_cd + " ORDER BY sort";
                    Cursor cursor_admin_links = db.rawQuery(sql_admin_links, null);
                    // Admin links are read in their stored sort order, and only name, icon and url
                    // are copied. A layout with no links gets no list set.
                    if (cursor_admin_links.moveToFirst()) {
                        ArrayList<PageLayout.AdminLink> admin_links = new ArrayList<PageLayout.AdminLink>();
                        do {
                            PageLayout.AdminLink a = new PageLayout.AdminLink();
                            a.setName(cursor_admin_links.getString(cursor_admin_links.getColumnIndex("name")));
                            a.setIcon(cursor_admin_links.getString(cursor_admin_links.getColumnIndex("icon")));
                            a.setUrl(cursor_admin_links.getString(cursor_admin_links.getColumnIndex("url")));
                            admin_links.add(a);

                        } while (cursor_admin_links.moveToNext());

                        pm.setAdmin_links(admin_links);
                    }
                    cursor_admin_links.close();

                    list.add(pm);

                } while (cursor.moveToNext());
            }

        } catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return list;
    }

    public ArrayList<ListItem> getListItems(int shop_cd, String type, int merge_all) {

        ArrayList<ListItem> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "";
        Cursor cursor = null;

        try {
            // When merge_all is 1, rows stored under shop_cd 0 are returned along with the shop's
            // own rows; any other value returns only the shop's own rows.
            String shop_cd_query = (merge_all == 1)?"t1.shop_cd IN (0, " + shop_cd + ")":"t1.shop_cd = " + shop_cd;

            // 未読リストの区別
            sql = "SELECT t1.*,";
            // is_read is 1 when a read_list row matches cd, shop_cd and type, so a read mark saved
            // under a different shop_cd does not count here.
            sql += " CASE WHEN t2.cd IS NOT NULL THEN 1 ELSE 0";
            sql += " END AS is_read";
            sql += " FROM list t1";
            sql += " LEFT JOIN read_list t2 ON t1.cd = t2.cd AND t1.shop_cd = t2.shop_cd AND t1.type = t2.type";
            // Only type is a bound argument. Results come highest sort first.
            sql += " WHERE " + shop_cd_query + " AND t1.type = ? ORDER BY t1.sort DESC";

            cursor = db.rawQuery(sql , new String[]{type});
            if (cursor.moveToFirst()) {
                do {
                    ListItem item = new ListItem();

                    item.setCd(cursor.getString(cursor.getColumnIndex("cd")));
                    item.setShop_cd(cursor.getInt(cursor.getColumnIndex("shop_cd")));
                    item.setType(cursor.getString(cursor.getColumnIndex("type")));
                    item.setAction(cursor.getString(cursor.getColumnIndex("action")));
                    item.setLink(cursor.getString(cursor.getColumnIndex("link")));
                    item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    item.setImage_url(cursor.getString(cursor.getColumnIndex("image_url")));
                    item.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
                    item.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
                    item.setBody(cursor.getString(cursor.getColumnIndex("body")));
                    item.setNo_tags(cursor.getString(cursor.getColumnIndex("no_tags")));
                    item.setView_date(cursor.getString(cursor.getColumnIndex("view_date")));
                    item.setSort(cursor.getInt(cursor.getColumnIndex("sort")));

                    int opn_cnt = cursor.getInt(cursor.getColumnIndex("opn_cnt"));
                    item.setOpn_cnt(opn_cnt);

                    boolean is_read = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
                    // An item with opn_cnt above zero counts as read even without a read_list row.
                    // opn_cnt 2 with is_read 0 still gives read true, while with opn_cnt 0 the
                    // result depends on read_list alone.
                    if (opn_cnt > 0) is_read = true;
                    item.setRead(is_read);

                    list.add(item);
                } while (cursor.moveToNext());
            }

        } catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return list;
    }
}
