/*
 * Exercises HomeActivity against the stub server. It covers loading and storing the shops, layouts
 * and settings, and the error dialogs whose OK closes the activity. It also covers the start-link
 * pages a new customer sees, the registration they lead to, and the two ways into MainActivity: a
 * saved shop or a tap in the shop list. Each test builds the activity fresh with home, and whether
 * saveCustomer ran decides whether the start links or the shop list are shown.
 */
package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import jp.co.renvivia.c6develop.models.PageLayout;
import jp.co.renvivia.c6develop.utils.PortalDatabase;
import net.ultra_chichi.app.R;
import stub.Phone;

public class HomeTest extends PortalTest {

    /**
     * Runs the activity through setup, so create, start and resume are done before the test looks
     * at it.
     */
    private HomeActivity home(Intent intent) {
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /**
     * Returns the text of a dialog's alert_message view, used for both the progress dialog and the
     * error dialogs.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
    }

    @Test
    public void storesTheAppDataInPlaceOfTheOldRows() throws Exception {
        saveCustomer("1001", "m1001");
        // An old shop 9 is stored first, to see what the fresh download does to it.
        PortalDatabase.getInstance().saveShops(new ArrayList<>(java.util.Collections.singletonList(shop(9, "旧店舗"))));
        HomeActivity home = home(new Intent());
        // A progress dialog shows while the data is fetched.
        assertEquals(home.getString(R.string.home_acquiring_data_message), message(ShadowDialog.getLatestDialog()));
        assertTrue(Phone.until(() -> ((RecyclerView) home.findViewById(R.id.home_shop_list)).getAdapter() != null));
        // One request fetches the shops, layouts and start links for customer 1001.
        assertTrue(called("https://app.shop-portal.example/admin/v1/shops,layouts,start_links?customer_cd=1001"));

        PortalDatabase db = PortalDatabase.getInstance();
        // Shop 9 is gone, so saving replaces the stored shops instead of merging with them.
        assertNull(db.getShop(9));
        assertEquals("駅前店", db.getShop(1).getName());
        ArrayList<PageLayout> layouts = db.getLayouts(1, null);
        // Shop 1 has 12 page layouts; the first, top, has 5 blocks, and the first block has 2
        // images.
        assertEquals(12, layouts.size());
        PageLayout top = layouts.get(0);
        assertEquals("top", top.getPage_id());
        assertEquals(5, top.getLayout().size());
        assertEquals(2, top.getLayout().get(0).getImage_urls().size());
        assertEquals(2, layouts.get(1).getAdmin_links().size());
        assertEquals(7, db.getFooterLayouts(1).size());
        assertEquals("#FFCC80", db.getSettings(0).get("table_selected_background_color"));
    }

    @Test
    public void networkErrorShowsDialogWhoseOkCloses() throws Exception {
        saveCustomer("1001", "m1001");
        // With the server offline, the fetch fails and the network error dialog shows.
        server.offline = true;
        HomeActivity home = home(new Intent());
        assertTrue(Phone.until(() -> message(ShadowDialog.getLatestDialog()).equals(home.getString(R.string.net_connection_error))));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_ok).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void unreadableAnswerShowsTheErrorDialogWhoseOkCloses() throws Exception {
        saveCustomer("1001", "m1001");
        // A shops value that is not a list makes the answer unreadable, which gets its own fixed
        // message.
        server.data().addProperty("shops", "broken");
        HomeActivity home = home(new Intent());
        assertTrue(Phone.until(() -> message(ShadowDialog.getLatestDialog()).equals("アプリ用データの取得できません。")));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_ok).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void newCustomerSeesStartLinksThenRegistersTheDevice() throws Exception {
        HomeActivity home = home(new Intent());
        WebView page = home.findViewById(R.id.home_web_view);
        assertTrue(Phone.until(() -> shadowOf(page).getLastLoadedUrl() != null));
        // The cd is empty because no customer cd exists yet.
        assertEquals("http://app.portal.example/appview/welcome.php?cd=", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_main_layout).getVisibility());

        // The page's appCloseDialog message moves from the first start link to the next.
        Phone.postMessage(page, "{\"action\":\"appCloseDialog\"}");
        Phone.pass(100);
        assertEquals("http://app.portal.example/appview/guide.php?cd=", shadowOf(page).getLastLoadedUrl());

        // A second appCloseDialog, on the last start link, sends the registration.
        Phone.postMessage(page, "{\"action\":\"appCloseDialog\"}");
        assertTrue(Phone.until(() -> prefs().getBoolean("isRegistrationSent", false)));
        assertTrue(called("https://app.shop-portal.example/admin/v1/set_customer_cd?uid=" + DEVICE));
        String cd = prefs().getString("customerCd", "");
        // The server records the new customer with touroku_kubun 1, and the login id is m followed
        // by the cd, e.g. m1001 for 1001.
        assertEquals("1", server.customer(cd).get("touroku_kubun").getAsString());
        assertEquals("m" + cd, prefs().getString("customerLoginId", ""));
        assertTrue(Phone.until(() -> ((RecyclerView) home.findViewById(R.id.home_shop_list)).getAdapter() != null));
        assertEquals(View.GONE, page.getVisibility());
    }

    @Test
    public void registrationNetworkErrorShowsDialogWhoseOkCloses() throws Exception {
        HomeActivity home = home(new Intent());
        WebView page = home.findViewById(R.id.home_web_view);
        assertTrue(Phone.until(() -> shadowOf(page).getLastLoadedUrl() != null));
        // The server goes offline only after the first page has loaded, so it is the registration
        // that fails.
        server.offline = true;
        Phone.postMessage(page, "{\"action\":\"appCloseDialog\"}");
        Phone.postMessage(page, "{\"action\":\"appCloseDialog\"}");
        assertTrue(Phone.until(() -> message(ShadowDialog.getLatestDialog()).equals(home.getString(R.string.net_connection_error))));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_ok).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void startLinkPageMessageSavesTheCustomer() throws Exception {
        HomeActivity home = home(new Intent());
        WebView page = home.findViewById(R.id.home_web_view);
        assertTrue(Phone.until(() -> shadowOf(page).getLastLoadedUrl() != null));
        // A message carrying customer_cd and customer_login_id is saved even when its action is
        // none, and the page stays where it was.
        Phone.postMessage(page, "{\"customer_cd\":\"1002\",\"customer_login_id\":\"m1002\",\"action\":\"none\"}");
        assertEquals("1002", prefs().getString("customerCd", ""));
        assertEquals("m1002", prefs().getString("customerLoginId", ""));
        assertEquals("http://app.portal.example/appview/welcome.php?cd=", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void savedShopOpensMainWithPushCd() throws Exception {
        saveCustomer("1001", "m1001");
        // A saved shop skips the list and opens MainActivity straight away, passing push_cd on.
        prefs().edit().putInt("selectedShopCd", 2).commit();
        home(new Intent().putExtra("push_cd", "chat"));
        assertTrue(Phone.until(() -> nextStarted() != null));
        Intent main = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("chat", main.getStringExtra("push_cd"));
        assertEquals(2, prefs().getInt("selectedShopCd", 0));
    }

    @Test
    public void shopListTapSavesTheShopAndOpensMainWithoutPushCd() throws Exception {
        saveCustomer("1001", "m1001");
        // Here push_cd is given but must not reach MainActivity, since the shop is picked by hand.
        HomeActivity home = home(new Intent().putExtra("push_cd", "chat"));
        assertEquals(home.getString(R.string.home_company_list_title),
                ((TextView) home.findViewById(R.id.home_toolbar_title)).getText().toString());
        RecyclerView list = home.findViewById(R.id.home_shop_list);
        // The list holds two shops, and one row shows 本店 with its phone number.
        assertTrue(Phone.until(() -> list.getChildCount() == 2));
        assertTrue(texts(home).contains("[本店] [03-1111-0002]"));
        // Tapping row 1 saves shop cd 2.
        list.getChildAt(1).performClick();
        Intent main = shadowOf(Phone.app()).getNextStartedActivity();
        assertNotNull(main);
        assertNull(main.getStringExtra("push_cd"));
        assertEquals(2, prefs().getInt("selectedShopCd", 0));
    }

    /**
     * A minimal Shop with only cd and name set, used to seed the database.
     */
    private static jp.co.renvivia.c6develop.models.Shop shop(int cd, String name) {
        jp.co.renvivia.c6develop.models.Shop shop = new jp.co.renvivia.c6develop.models.Shop();
        shop.setCd(cd);
        shop.setName(name);
        return shop;
    }
}
