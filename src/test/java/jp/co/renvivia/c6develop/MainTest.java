/*
 * Covers MainActivity end to end on the stub server using PortalTest's helpers. It checks what
 * setup shows for a shop and how pages open from the tabs, the others list, the drawer and the
 * options menu. It also checks the order of back presses, signing out, the state kept over
 * recreation, the drawer actions, links from web content turned into intents, and the network
 * error screen. Tests sleep just over a second between page-opening taps to get past the tap
 * guard.
 */
package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import jp.co.renvivia.c6develop.fragments.AutoLayoutFragment;
import jp.co.renvivia.c6develop.fragments.ChatFragment;
import jp.co.renvivia.c6develop.fragments.ListFragment;
import jp.co.renvivia.c6develop.fragments.OthersDialogFragment;
import jp.co.renvivia.c6develop.fragments.WebFragment;
import net.ultra_chichi.app.R;
import stub.Phone;

public class MainTest extends PortalTest {

    @Test
    public void setUpShowsTheShopMenusAndFirstPage() throws Exception {
        MainActivity main = main(1, new Intent());
        // Setup checks the customer with customer_cd 1001 and this device's uid.
        assertTrue(Phone.until(() -> called("https://members.example/admin/v1/customer_check?customer_cd=1001&uid=" + DEVICE)));
        assertEquals("駅前店", ((TextView) main.findViewById(R.id.nav_header_title)).getText().toString());
        // Shop 1 has 8 drawer entries and 5 footer tabs, the last being the fixed others tab.
        assertEquals(8, ((RecyclerView) main.findViewById(R.id.drawer_menu_list)).getAdapter().getItemCount());
        LinearLayout footer = main.findViewById(R.id.main_footer);
        assertEquals(5, footer.getChildCount());
        assertEquals(main.getString(R.string.others), ((TextView) tab(main, 4).findViewById(R.id.footer_menu_name)).getText().toString());
        assertTrue(page(main) instanceof AutoLayoutFragment);
        assertEquals("トップ", title(main));
        // The current tab's name is drawn in the primary colour.
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary),
                ((TextView) tab(main, 0).findViewById(R.id.footer_menu_name)).getCurrentTextColor());

        // Shop 2 has one tab fewer and a different first page title.
        MainActivity second = main(2, new Intent());
        assertEquals(4, ((LinearLayout) second.findViewById(R.id.main_footer)).getChildCount());
        assertEquals("ホーム", title(second));
    }

    @Test
    public void tabsAndDrawerOpenPagesByBoard() throws Exception {
        MainActivity main = main(1, new Intent());
        click(tab(main, 1));
        assertTrue(page(main) instanceof ListFragment);
        assertEquals("お知らせ", title(main));
        click(tab(main, 3));
        assertTrue("a second tap within 1 s is ignored", page(main) instanceof ListFragment);
        Thread.sleep(1100);
        click(tab(main, 3));
        assertTrue(page(main) instanceof ChatFragment);
        Thread.sleep(1100);
        // The others helper opens the others list, which replaces the page and holds 3 entries.
        RecyclerView others = others(main);
        assertTrue(page(main) instanceof OthersDialogFragment);
        assertEquals(3, others.getAdapter().getItemCount());
        click(others.getChildAt(1));
        // Entry 1 is a web page, and the others tab stays highlighted while a page from it is
        // shown.
        assertTrue(page(main) instanceof WebFragment);
        assertEquals("ホームページ", title(main));
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary),
                ((TextView) tab(main, 4).findViewById(R.id.footer_menu_name)).getCurrentTextColor());
    }

    @Test
    public void backClosesTheDrawerThenGoesBackThroughThePages() throws Exception {
        MainActivity main = main(1, new Intent());
        click(tab(main, 1));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        Phone.pass(10);
        assertTrue("the first back closes the drawer only", page(main) instanceof ListFragment);
        drawer.closeDrawer(GravityCompat.START, false);   // the closing animation's end
        main.onBackPressed();
        Phone.pass(10);
        // With the drawer closed, back returns to the previous page, and the next back leaves the
        // app.
        assertTrue(page(main) instanceof AutoLayoutFragment);
        main.onBackPressed();
        assertTrue(Phone.until(main::isFinishing));
    }

    @Test
    public void signOutResetsTheTokenAndOpensRegistration() throws Exception {
        MainActivity main = main(1, new Intent());
        // Layout 11, the twelfth of shop 1's layouts, is the sign-out page.
        main.onPageSelected(jp.co.renvivia.c6develop.utils.PortalDatabase.getInstance().getLayouts(1, null).get(11));
        Phone.pass(10);
        assertEquals("RegistrationActivity", nextStarted());
        // Signing out clears the saved customer cd.
        assertEquals("", prefs().getString("customerCd", ""));
        assertTrue(Phone.until(() -> called("https://members.example/admin/v1/reset_token?customer_cd=1001&uid=" + DEVICE)));
    }

    private static RecyclerView drawer(MainActivity main) {
        // Lays out the drawer menu so its rows can be clicked.
        return laidOut((RecyclerView) main.findViewById(R.id.drawer_menu_list), 2000);
    }

    @Test
    public void keptPageColoursAndUnknownIcons() throws Exception {
        MainActivity main = main(1, new Intent());
        assertEquals(Color.parseColor("#FAFAFA"), ((ColorDrawable) main.findViewById(R.id.drawer_menu_list).getBackground()).getColor());
        // Drawer row 1 opens the notification list.
        click(drawer(main).getChildAt(1));
        assertEquals("お知らせ", title(main));
        // After recreation, the same page and title are shown, not the first page again.
        mainController.recreate();
        MainActivity again = mainController.get();
        assertEquals("お知らせ", title(again));
        assertTrue(page(again) instanceof ListFragment);

        // Entry 1 of the others list has an icon name the app does not know, which is shown as the
        // cog icon.
        TextView unknown = others(again).getChildAt(1).findViewById(R.id.drawer_menu_icon_text);
        assertTrue(unknown.getText().toString().contains(String.valueOf(FontAwesomeIcons.fa_cog.character())));
    }

    @Test
    public void drawerActionsShareOpenHomeAndSettings() throws Exception {
        MainActivity main = main(1, new Intent());
        // Drawer row 4 shares the shop's introduce link through a chooser.
        click(drawer(main).getChildAt(4));
        Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://app.portal.example/appview/introduce.php?shop=1", share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 6 opens this app's details in the system settings.
        click(drawer(main).getChildAt(6));
        Intent settings = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:net.ultra_chichi.app", settings.getDataString());

        // Row 5 goes back to the shop list: the saved shop becomes 0 and MainActivity finishes, so
        // it is tested last.
        click(drawer(main).getChildAt(5));
        assertEquals("HomeActivity", nextStarted());
        assertEquals(0, prefs().getInt("selectedShopCd", -1));
        assertTrue(main.isFinishing());
    }

    @Test
    public void linksFromWebContentGoOutAsIntents() throws Exception {
        MainActivity main = main(1, new Intent());
        // The second child of the auto layout is a web view whose link taps are checked.
        WebView label = (WebView) ((LinearLayout) main.findViewById(R.id.auto_layout)).getChildAt(1);
        // With checkActivities on, Robolectric fails a start for which no activity resolves, as
        // when the LINE or Facebook app is missing.
        shadowOf(Phone.app()).checkActivities(true);
        assertTrue(QrTest.tapLink(label, "line://msg/text/hello"));
        assertEquals("LINEアプリをインストールしてください。", message());
        assertTrue(QrTest.tapLink(label, "fb://page/123"));
        assertEquals("Facebookアプリをインストールしてください。", message());
        // Turned off again so the remaining intents start without any resolver.
        shadowOf(Phone.app()).checkActivities(false);

        // A mailto link opens a send-to intent, and a tel link passes its uri on unchanged.
        assertTrue(QrTest.tapLink(label, "mailto:shop@example.com"));
        Intent mail = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(QrTest.tapLink(label, "tel:0311110001"));
        assertEquals("tel:0311110001", shadowOf(Phone.app()).getNextStartedActivity().getDataString());
        assertTrue("an http link leaves an auto-layout page", QrTest.tapLink(label, "http://app.store.example/campaign.html"));
        Intent browser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://app.store.example/campaign.html", browser.getDataString());
    }

    /**
     * Lets 10 ms pass, then reads the message of the latest alert dialog.
     */
    private static String message() throws InterruptedException {
        Phone.pass(10);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString();
    }

    @Test
    public void lostNetworkShowsTheErrorScreenUntilItIsBack() throws Exception {
        MainActivity main = main(1, new Intent());
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the error screen replaces the drawer layout.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(Phone.until(() -> main.findViewById(R.id.net_error_content).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.drawer_layout).getVisibility());
        Fragment before = page(main);
        // Restoring the network shows the layout again and opens a new instance of the first page.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(Phone.until(() -> main.findViewById(R.id.drawer_layout).getVisibility() == View.VISIBLE));
        Phone.pass(10);
        assertTrue(page(main) instanceof AutoLayoutFragment);
        assertTrue("the page opens again", page(main) != before);
        // The app_finish button closes the activity.
        main.findViewById(R.id.app_finish).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void adminLinksAndMyPageInTheOptionsMenu() throws Exception {
        MainActivity main = main(1, new Intent());
        click(tab(main, 1));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();   // the user opens the toolbar's menu
        Phone.pass(100);
        Menu menu = toolbar.getMenu();
        // On the notification page the menu has 3 items: the two admin links of that layout plus
        // my page.
        assertEquals(3, menu.size());
        assertEquals("配信管理", menu.getItem(0).getTitle().toString());
        assertEquals(main.getString(R.string.my_page), menu.findItem(R.id.goto_my_page).getTitle().toString());

        main.onOptionsItemSelected(menu.findItem(R.id.goto_my_page));
        Phone.pass(10);
        WebView myPage = ShadowDialog.getLatestDialog().findViewById(R.id.detail_web_view);
        // My page opens in a detail dialog with the member url for customer 1001.
        assertEquals("https://members.example/appview/member_night_init.php?cd=1001", shadowOf(myPage).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().findViewById(R.id.detail_close).performClick();

        MenuItem members = menu.getItem(2);
        assertEquals("会員検索", members.getTitle().toString());
        // An admin link opens as a WebFragment page titled with the link's name.
        main.onOptionsItemSelected(members);
        Phone.pass(10);
        assertTrue(page(main) instanceof WebFragment);
        assertEquals("会員検索", title(main));
        assertEquals("http://app.store.example/admin/members.html", shadowOf((WebView) page(main).getView()).getLastLoadedUrl());
    }
}
