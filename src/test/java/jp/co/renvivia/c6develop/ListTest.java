/*
 * Tests the list pages of MainActivity: the notification tab's items, read marks, detail dialogs
 * and outgoing links. It also covers paged loading of the events list while scrolling, and opening
 * an item from a push_cd either at launch or through a new intent. The remaining cases are
 * pull-to-refresh going back to page one, and a local-link item whose page opens in a dialog that
 * survives recreation. The list helper lays the RecyclerView out before each look, so its children
 * exist for the assertions.
 */
package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import jp.co.renvivia.c6develop.fragments.ListFragment;
import jp.co.renvivia.c6develop.utils.PortalDatabase;
import net.ultra_chichi.app.R;
import stub.Phone;

public class ListTest extends PortalTest {

    /**
     * Lays out the main list before returning it, because its rows exist only after layout.
     */
    private static RecyclerView list(MainActivity main) {
        return laidOut((RecyclerView) main.findViewById(R.id.main_list), 800);
    }

    @Test
    public void notificationListShowsItemsAndMarksThemRead() throws Exception {
        MainActivity main = main(1, new Intent());
        click(tab(main, 1));
        // Tab 1 is the notification list, which holds 3 items for shop 1 and customer 1001.
        assertTrue(Phone.until(() -> list(main).getChildCount() == 3));
        assertTrue(called("https://app.store.example/admin/v1/notification/1?customer_cd=1001"));
        assertTrue(texts(main).contains("[年末セールのお知らせ]"));
        TextView mark = list(main).getChildAt(0).findViewById(R.id.list_item_read_status);
        assertEquals("an image url shows the icon", View.VISIBLE, list(main).getChildAt(0).findViewById(R.id.list_item_icon).getVisibility());
        assertEquals(View.GONE, list(main).getChildAt(1).findViewById(R.id.list_item_icon).getVisibility());
        // Items start unread; the mark view is kept so the test can see it change in place.
        assertEquals(main.getString(R.string.status_unread), mark.getText().toString());

        // Opening an item marks it read and shows its detail dialog with its image.
        click(list(main).getChildAt(0));
        assertEquals(main.getString(R.string.status_read), mark.getText().toString());
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("年末セールのお知らせ", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_image).getVisibility());
        click(detail.findViewById(R.id.detail_close));
        assertFalse(detail.isShowing());
        // The item is opened a second time to check that the badge on footer layout 1 is not
        // lowered again.
        click(list(main).getChildAt(0));
        assertEquals("the badge is lowered once", 2, PortalDatabase.getInstance().getFooterLayouts(1).get(1).getBadge());

        // Item 1 has an outside link, so it starts an activity for that url instead of a dialog.
        click(list(main).getChildAt(1));
        Intent browser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("http://app.store.example/shop/1/index.html", browser.getDataString());
    }

    @Test
    public void eventsLoadPageByPageWhileScrolling() throws Exception {
        MainActivity main = main(1, new Intent());
        click(tab(main, 2));
        // Events come 10 at a time; scrolling past the last row asks for page 2, which adds 2 more
        // to make 12.
        assertTrue(Phone.until(() -> list(main).getAdapter() != null && list(main).getAdapter().getItemCount() == 10));
        list(main).scrollToPosition(9);
        list(main).scrollBy(0, 2000);
        assertTrue(Phone.until(() -> list(main).getAdapter().getItemCount() == 12));
        assertTrue(called("/admin/v1/events/1/2?customer_cd=1001"));
    }

    @Test
    public void pushCdOpensTheListAndItsItem() throws Exception {
        com.google.gson.JsonArray news = server.data().getAsJsonObject("lists").getAsJsonArray("notification");
        for (int cd = 10; cd < 30; cd++) {   // rows below the first screen
            // Each extra row copies the first one so it has every field, then gets its own cd, its
            // own title and a sort of -cd, e.g. cd 29 gets -29.
            com.google.gson.JsonObject item = news.get(0).getAsJsonObject().deepCopy();
            item.addProperty("cd", String.valueOf(cd));
            item.addProperty("title", "お知らせ " + cd);
            item.addProperty("sort", -cd);
            news.add(item);
        }
        server.data().getAsJsonArray("layouts").get(0).getAsJsonObject().remove("list_type");   // the top page has none
        // push_cd push-1 at launch switches the current page to the notification list and opens
        // that item's detail.
        MainActivity main = main(1, new Intent().putExtra("push_cd", "push-1"));
        assertTrue(MainActivity.currentPageLayout.getList_type().equals("notification"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_content) instanceof ListFragment);
        assertTrue(Phone.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("年末セールのお知らせ",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.detail_title)).getText().toString());

        click(ShadowDialog.getLatestDialog().findViewById(R.id.detail_close));
        // A push that arrives while the activity runs, through a new intent, still opens push-29
        // even though its row is off screen.
        mainController.newIntent(new Intent().putExtra("push_cd", "push-29"));
        assertTrue(Phone.until(() -> "お知らせ 29".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.detail_title)).getText().toString())));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pullingDownStartsAgainFromPageOneInTheEventLayout() throws Exception {
        MainActivity main = main(1, new Intent());
        click(tab(main, 2));
        assertTrue(Phone.until(() -> list(main).getAdapter() != null && list(main).getChildCount() > 0));
        assertTrue("events use event_list_item", list(main).getChildAt(0).findViewById(R.id.list_item_first_image) != null);
        server.log.clear();
        android.support.v4.widget.SwipeRefreshLayout refresh = main.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout has no public getter for its listener, so the listener is read by
        // reflection and called as a pull would.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set to refreshing first, as a pull does, so the end of the refresh can be seen.
        refresh.setRefreshing(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(Phone.until(() -> !refresh.isRefreshing()));
        // A refresh asks again for page 1.
        assertTrue(called("/admin/v1/events/1/1?customer_cd=1001"));
    }

    @Test
    public void localLinkItemShowsItsPageInADialogThatOnlyItsButtonCloses() throws Exception {
        MainActivity main = main(1, new Intent());
        click(tab(main, 1));
        assertTrue(Phone.until(() -> list(main).getChildCount() == 3));
        // Item 2 links to a local page, which opens inside the detail dialog's web view.
        click(list(main).getChildAt(2));
        Dialog detail = ShadowDialog.getLatestDialog();
        android.webkit.WebView page = detail.findViewById(R.id.detail_web_view);
        assertEquals("http://app.store.example/shop/1/member.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, detail.findViewById(R.id.detail_default_layout).getVisibility());
        detail.onBackPressed();
        assertTrue("back is blocked", detail.isShowing());
        // Touching outside does not close it either.
        assertFalse(shadowOf(detail).isCancelableOnTouchOutside());
        mainController.recreate();   // as on a rotation
        detail = ShadowDialog.getLatestDialog();
        page = detail.findViewById(R.id.detail_web_view);
        // The recreated dialog loads the same page again.
        assertEquals("http://app.store.example/shop/1/member.html", shadowOf(page).getLastLoadedUrl());
        click(detail.findViewById(R.id.detail_close));
        assertFalse(detail.isShowing());
    }
}
