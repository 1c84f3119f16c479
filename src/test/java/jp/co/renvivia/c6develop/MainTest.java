package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        assertTrue(Phone.until(() -> called("customer_check?customer_cd=1001&uid=" + DEVICE)));
        assertEquals("駅前店", ((TextView) main.findViewById(R.id.nav_header_title)).getText().toString());
        assertEquals(8, ((RecyclerView) main.findViewById(R.id.drawer_menu_list)).getAdapter().getItemCount());
        LinearLayout footer = main.findViewById(R.id.main_footer);
        assertEquals(5, footer.getChildCount());
        assertEquals(main.getString(R.string.others), ((TextView) tab(main, 4).findViewById(R.id.footer_menu_name)).getText().toString());
        assertTrue(page(main) instanceof AutoLayoutFragment);
        assertEquals("トップ", title(main));
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary),
                ((TextView) tab(main, 0).findViewById(R.id.footer_menu_name)).getCurrentTextColor());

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
        click(tab(main, 4));
        assertTrue(page(main) instanceof OthersDialogFragment);
        RecyclerView others = main.findViewById(R.id.others_menu_list);
        others.measure(0, 0);
        others.layout(0, 0, 500, 1000);
        assertEquals(3, others.getAdapter().getItemCount());
        click(others.getChildAt(1));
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
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        Phone.pass(10);
        assertTrue("the first back closes the drawer only", page(main) instanceof ListFragment);
        drawer.closeDrawer(GravityCompat.START, false);   // the closing animation's end
        main.onBackPressed();
        Phone.pass(10);
        assertTrue(page(main) instanceof AutoLayoutFragment);
    }

    @Test
    public void signOutResetsTheTokenAndOpensRegistration() throws Exception {
        MainActivity main = main(1, new Intent());
        main.onPageSelected(jp.co.renvivia.c6develop.utils.PortalDatabase.getInstance().getLayouts(1, null).get(11));
        Phone.pass(10);
        assertEquals("RegistrationActivity", nextStarted());
        assertEquals("", prefs().getString("customerCd", ""));
        assertTrue(Phone.until(() -> called("reset_token?customer_cd=1001&uid=" + DEVICE)));
    }
}
