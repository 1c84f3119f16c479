/*
 * Base class for the Robolectric tests. Before each test it starts PortalServer and boots Phone
 * with a fixed device id and three granted permissions. main() replays the path from HomeActivity
 * so that MainActivity finds a customer and a selected shop in preferences. The static helpers
 * read the shown fragment, toolbar title and footer tabs, lay lists out so their rows exist, and
 * search the server's call log.
 */
package jp.co.renvivia.c6develop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

import jp.co.renvivia.c6develop.utils.PortalPreferences;
import net.ultra_chichi.app.R;
import stub.Phone;
import stub.PortalServer;

/** A fresh app process on a device whose user granted the permissions, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    /**
     * The device id Phone boots with; tests match it against server.tokens and the uid in logged
     * calls.
     */
    protected static final String DEVICE = "device-0001";
    protected PortalServer server;
    /**
     * Kept from the last main() call so a test can pause and resume MainActivity around an
     * activity result.
     */
    protected org.robolectric.android.controller.ActivityController<MainActivity> mainController;

    @Before
    public void startPhone() throws Exception {
        server = PortalServer.start();
        Phone.boot(DEVICE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Home has stored the app data and the customer chose the shop, as Home starts Main. */
    protected MainActivity main(int shopCd, Intent intent) throws Exception {
        // Customer 1001 is saved only when none is stored, so a test that called saveCustomer
        // first, for example with 9999, keeps its own customer.
        if (prefs().getString("customerCd", "").isEmpty()) saveCustomer("1001", "m1001");
        prefs().edit().putInt("selectedShopCd", shopCd).commit();
        // HomeActivity runs first so the app data is stored before MainActivity starts; clearing
        // the queued start keeps it from being read by later nextStarted checks.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Phone.until(() -> nextStarted() != null));
        shadowOf(Phone.app()).clearNextStartedActivities();
        // MainActivity is built with the caller's intent rather than the one Home queued, so tests
        // can pass extras such as push_cd.
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return mainController.get();
    }

    protected static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_content);
    }

    protected static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    protected static View tab(MainActivity main, int index) {
        return ((LinearLayout) main.findViewById(R.id.main_footer)).getChildAt(index);
    }

    protected static void click(View view) throws InterruptedException {
        view.performClick();
        // The 10 ms let work posted by the click handler run before the test reads the result.
        Phone.pass(10);
    }

    /** The list laid out on a screen of 480 x height, for its rows to be there to read and tap. */
    protected static <T extends View> T laidOut(T list, int height) {
        // A RecyclerView creates no rows until it is measured and laid out, so it is given exactly
        // 480 px of width and the requested height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    /** The "others" tab's list of the pages from the fifth tab on. */
    protected static android.support.v7.widget.RecyclerView others(MainActivity main) throws InterruptedException {
        // Index 4 is the fifth footer tab, which opens the list of the remaining pages.
        click(tab(main, 4));
        return laidOut((android.support.v7.widget.RecyclerView) main.findViewById(R.id.others_menu_list), 1000);
    }

    protected static SharedPreferences prefs() {
        return PortalPreferences.getInstance().getPrefs();
    }

    protected static void saveCustomer(String cd, String loginId) {
        prefs().edit().putString("customerCd", cd).putString("customerLoginId", loginId).putBoolean("isFirstTime", false).commit();
    }

    protected boolean called(String part) {
        // Holds the server's lock while walking its log; any logged call containing part as a
        // substring counts.
        synchronized (server) {
            for (String call : server.log) if (call.contains(part)) return true;
        }
        return false;
    }

    protected static String nextStarted() {
        android.content.Intent next = shadowOf(Phone.app()).peekNextStartedActivity();
        // peekNextStartedActivity leaves the intent queued, and the name is cut to the part after
        // the last dot, e.g. "HomeActivity"; null means nothing was started or the intent has no
        // component.
        return next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    protected static String texts(Activity activity) {
        return Phone.texts(activity);
    }
}
