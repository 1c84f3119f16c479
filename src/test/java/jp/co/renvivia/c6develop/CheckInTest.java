/*
 * Covers the beacon check-in page. Each test sets up the device, opens the page from the others
 * tab, completes its load by hand and reads the last JavaScript the app evaluated in it. Ranging
 * results are injected straight into AltBeacon's notifiers, so the tests control which beacon is
 * seen and how strong its signal is. The cases are a beacon too far, an unlisted beacon, a near
 * listed beacon, a device without Bluetooth LE or location permission, an unknown login and an
 * unreadable server answer, each mapped to its message in the page.
 */
package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;

import java.util.Collections;

import jp.co.renvivia.c6develop.fragments.CheckInFragment;
import net.ultra_chichi.app.R;
import stub.Phone;

public class CheckInTest extends PortalTest {

    /**
     * The id1 of every injected beacon, also expected back in the found callback.
     */
    private static final String UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    /** The device: Bluetooth LE as given, its radio on, and the library's default distance model. */
    private static void device(boolean ble) {
        shadowOf(Phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The distance calculator is static in AltBeacon, so it is set again for each test instead
        // of being left to earlier state.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    }

    /** The check-in page, loaded as far as its onPageFinished. */
    private WebView openCheckIn(MainActivity main) throws Exception {
        click(others(main).getChildAt(0));   // the others tab's first page is the check-in
        assertTrue(page(main) instanceof CheckInFragment);
        WebView web = main.findViewById(R.id.check_in_fragment_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://backend.example/api/mpa/viewBeaconInfo?domain=app.store.example&login_id=" + MainActivity.customerLoginId + "&act=checkIn", url);
        // Robolectric's WebView loads nothing, so the client's page-finished callback is fired by
        // hand with the same url.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return web;
    }

    /**
     * The script the app is expected to evaluate for a plain message, e.g. beaconCallback('{"msg"
     * : "<string>"}').
     */
    private static String js(MainActivity main, int message) {
        return "beaconCallback('{\"msg\" : \"" + main.getString(message) + "\"}')";
    }

    /** The beacons as AltBeacon delivers a ranging result to its range notifiers. */
    private static void range(String minor, int rssi) {
        // Major is always 1 and minor picks which listed beacon this is; with txPower -59, an rssi
        // of -59 reads as about 1 m and a weaker rssi as farther.
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("1").setId3(minor).setTxPower(-59).setRssi(rssi).build();
        // Each registered notifier gets the one-beacon list, so the check-in fragment's notifier
        // is reached wherever it sits in the list.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(Phone.app()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("myRangingUniqueId", null, null, null));
        }
    }

    @Test
    public void nearListedBeaconChecksIn() throws Exception {
        device(true);
        MainActivity main = main(1, new Intent());
        WebView web = openCheckIn(main);
        // The default message comes first, then the beacon list is fetched for login m1001.
        assertTrue(Phone.until(() -> js(main, R.string.check_in_default_message).equals(shadowOf(web).getLastEvaluatedJavascript())));
        assertTrue(called("https://backend.example/api/mpa/getBeacon?domain=app.store.example&login_id=m1001"));
        BeaconManager beacons = BeaconManager.getInstanceForApplication(Phone.app());
        CheckInFragment checkIn = (CheckInFragment) page(main);
        assertTrue(beacons.isBound(checkIn));
        // The parser added last carries the layout the fragment registers for the beacons it
        // ranges.
        assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24", beacons.getBeaconParsers().get(beacons.getBeaconParsers().size() - 1).getLayout());

        range("2", -80);   // about 4 m away: farther than its 100 cm
        range("9", -59);   // not listed
        // Waits 50 ms so any handling posted to the main thread has run.
        Phone.pass(50);
        // Neither the far beacon nor the unlisted one changes the message.
        assertEquals(js(main, R.string.check_in_default_message), shadowOf(web).getLastEvaluatedJavascript());

        // Sleeps past the 1 s guard that ignores a quick second tap, both before leaving and
        // before coming back.
        Thread.sleep(1100);
        click(tab(main, 0));
        assertFalse("leaving the page stops ranging", beacons.isBound(checkIn));
        Thread.sleep(1100);
        WebView again = openCheckIn(main);
        // Reopening the page binds ranging again.
        assertTrue(Phone.until(() -> beacons.isBound((CheckInFragment) page(main))));

        range("2", -59);   // about 1 m away
        Phone.pass(50);
        // A listed beacon within its range sends its cd, uuid, major and minor along with the
        // found message.
        assertEquals("beaconCallback('{\"msg\" : \"" + main.getString(R.string.check_in_founded_message)
                + "\", \"beaconCd\" : \"1\",  \"uuid\" : \"" + UUID + "\", \"major\" : \"1\", \"minor\" : \"2\"}')",
                shadowOf(again).getLastEvaluatedJavascript());
        assertFalse("ranging stops", beacons.isBound((CheckInFragment) page(main)));
    }

    @Test
    public void deviceWithoutBluetoothLeOrLocationGetsItsMessage() throws Exception {
        device(false);
        MainActivity main = main(1, new Intent());
        WebView web = openCheckIn(main);
        Phone.pass(50);
        // Without Bluetooth LE, the page gets the Bluetooth error.
        assertEquals(js(main, R.string.check_in_bluetooth_error), shadowOf(web).getLastEvaluatedJavascript());

        device(true);
        // Bluetooth LE is back, but both location permissions are denied.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(tab(main, 0));
        Thread.sleep(1100);
        WebView again = openCheckIn(main);
        Phone.pass(50);
        assertEquals(js(main, R.string.check_in_permission_error), shadowOf(again).getLastEvaluatedJavascript());
        // Neither failing case reaches the getBeacon request.
        assertFalse(called("getBeacon"));
    }

    @Test
    public void unknownMemberOrUnreadableAnswerGetsItsMessage() throws Exception {
        device(true);
        main(1, new Intent());
        // Saves a login id the server does not know, then builds a fresh MainActivity so that this
        // id is the one used.
        prefs().edit().putString("customerLoginId", "nobody").commit();
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = openCheckIn(main);
        assertTrue(Phone.until(() -> js(main, R.string.check_in_server_data_error_message).equals(shadowOf(web).getLastEvaluatedJavascript())));

        server.data().addProperty("beacons", "broken");   // an answer the app can't read
        prefs().edit().putString("customerLoginId", "m1001").commit();
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = openCheckIn(again);
        // An answer that cannot be read maps to the connection error message, not the data error.
        assertTrue(Phone.until(() -> js(again, R.string.check_in_server_connection_error_message).equals(shadowOf(page).getLastEvaluatedJavascript())));
    }
}
