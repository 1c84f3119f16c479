/*
 * Checks the pages MainActivity shows: the auto-layout page built from the server's layout data,
 * its image slider's timing, pull-to-refresh reloading, and the web page's link and back handling.
 * Each test opens MainActivity for a shop through PortalTest.main. It then moves the clock with
 * Phone.pass or Phone.until and reads the outcome from views, the local database and the server's
 * call log. pullDown fires the refresh listener directly rather than simulating a swipe.
 */
package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.glide.slider.library.SliderLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import jp.co.renvivia.c6develop.fragments.AutoLayoutFragment;
import jp.co.renvivia.c6develop.fragments.WebFragment;
import net.ultra_chichi.app.R;
import stub.Phone;

public class PagesTest extends PortalTest {

    /** Pulling the page down, as the gesture tells the refresh layout's listener. */
    private static void pullDown(SwipeRefreshLayout refresh) throws Exception {
        // The listener is read from the support library's private field because the swipe itself
        // is not simulated; if that field is renamed, getDeclaredField throws NoSuchFieldException
        // and every refresh test fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Setting refreshing first leaves the spinner as a real gesture would, so the later checks
        // that it went back to false prove the page cleared it.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void autoLayoutBuildsTheDetailsInOrder() throws Exception {
        MainActivity main = main(1, new Intent());
        LinearLayout page = main.findViewById(R.id.auto_layout);
        // Shop 1's layout yields exactly three views, in order: slider, HTML label and image.
        assertEquals("empty and unknown details are skipped", 3, page.getChildCount());
        float density = main.getResources().getDisplayMetrics().density;
        SliderLayout slider = (SliderLayout) page.getChildAt(0);
        // Sizes are given in dp and compared in pixels: at density 1.5 the 200 dp slider must be
        // 300 px, with the cast dropping any fraction.
        assertEquals((int) (200 * density), slider.getLayoutParams().height);
        WebView label = (WebView) page.getChildAt(1);
        assertEquals("<p>1001 様、ようこそ。<a href=\"local://news\">お知らせ</a></p>", shadowOf(label).getLastLoadData().data);
        assertTrue(page.getChildAt(2) instanceof ImageView);
        assertEquals((int) (120 * density), page.getChildAt(2).getLayoutParams().height);

        // 3500 ms before the first move plus one 5000 ms period lands on slide 1; with two slides,
        // the next period wraps back to index 0.
        Phone.pass(3500 + 5000);
        assertEquals("two slides cycle every 5 s", 1, slider.getCurrentPosition());
        Phone.pass(5000);
        assertEquals(0, slider.getCurrentPosition());
        // Leaving for tab 1 must halt the timer, so 10 s later the slider is still on the slide it
        // left at.
        click(tab(main, 1));
        Phone.pass(10000);
        assertEquals("the slider stops with the page", 0, slider.getCurrentPosition());

        assertTrue(QrTest.tapLink(label, "local://news"));
        assertEquals("お知らせ", title(main));
    }

    @Test
    public void singleSlideDoesNotCycle() throws Exception {
        MainActivity main = main(2, new Intent());
        // Shop 2's layout puts its single-slide slider at index 1, and after 12 s it has not
        // moved.
        SliderLayout slider = (SliderLayout) ((LinearLayout) main.findViewById(R.id.auto_layout)).getChildAt(1);
        Phone.pass(12000);
        assertEquals(0, slider.getCurrentPosition());
    }

    @Test
    public void pullingDownReloadsTheLayouts() throws Exception {
        MainActivity main = main(1, new Intent());
        AutoLayoutFragment before = (AutoLayoutFragment) page(main);
        // Removing stored layout 11 and rewriting the first page's label lets the test tell that a
        // refresh replaced both the stored layouts and the page on screen.
        server.data().getAsJsonArray("layouts").remove(11);   // the portal drops shop 1's sign-out page
        server.data().getAsJsonArray("layouts").get(0).getAsJsonObject().getAsJsonArray("layout").get(1)
                .getAsJsonObject().addProperty("text", "<p>本日は休業です。</p>");   // and changes a detail of the page shown
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefresh);
        pullDown(refresh);
        // The shown fragment becomes a new instance once the reload completes, which is how the
        // test waits for it.
        assertTrue(Phone.until(() -> page(main) != before));
        assertTrue(called("POST https://members.example/admin/v1/layouts?customer_cd=1001"));
        assertFalse(refresh.isRefreshing());
        assertTrue(page(main) instanceof AutoLayoutFragment);
        WebView label = (WebView) ((LinearLayout) main.findViewById(R.id.auto_layout)).getChildAt(1);
        assertEquals("<p>本日は休業です。</p>", shadowOf(label).getLastLoadData().data);
        // Both the drawer menu and the database must reflect the trimmed layout list after the
        // refresh.
        assertEquals(7, ((RecyclerView) main.findViewById(R.id.drawer_menu_list)).getAdapter().getItemCount());
        assertEquals(11, jp.co.renvivia.c6develop.utils.PortalDatabase.getInstance().getLayouts(1, null).size());

        // With the server offline the refresh must still end, with the spinner turned off.
        server.offline = true;
        SwipeRefreshLayout again = main.findViewById(R.id.swipeRefresh);
        pullDown(again);
        assertTrue(Phone.until(() -> !again.isRefreshing()));

        server.offline = false;
        // A string where the layouts array belongs makes the response unusable; the page must show
        // the data error dialog and stop the spinner.
        server.data().addProperty("layouts", "broken");
        pullDown(again);
        assertTrue(Phone.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("アプリ用データの取得できません。",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString());
        assertFalse(again.isRefreshing());
    }

    @Test
    public void webPageKeepsItsLinksAndGoesBackInItsHistory() throws Exception {
        MainActivity main = main(1, new Intent());
        // The second row of the others list opens shop 1's page in a WebFragment.
        click(others(main).getChildAt(1));
        assertTrue(page(main) instanceof WebFragment);
        WebView web = (WebView) page(main).getView();
        assertEquals("http://app.store.example/shop/1/index.html", shadowOf(web).getLastLoadedUrl());
        // An http link returns false, so the WebView loads it inside the page instead of the app
        // taking it.
        assertFalse("an http link stays in the web page", QrTest.tapLink(web, "http://app.store.example/shop/1/menu.html"));

        // With history, back calls goBack once and keeps the WebFragment; without history, back
        // returns to the auto-layout page.
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        Phone.pass(10);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(page(main) instanceof WebFragment);
        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        Phone.pass(10);
        assertTrue(page(main) instanceof AutoLayoutFragment);
    }
}
