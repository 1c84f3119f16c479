/*
 * Tests the start-up path and the registration screen. SplashActivity asks for missing
 * permissions, shows the version and waits 1.5 s. Depending on the saved customer, the
 * customer_check answer and any register link, it then goes to RegistrationActivity or
 * HomeActivity. RegistrationActivity saves the customer from messages its web page posts, polls on
 * a waiting screen, and handles back and load errors. Time is moved with Phone.pass and
 * Phone.until, and starts are read with nextStarted.
 */
package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.ultra_chichi.app.R;
import stub.Phone;

public class StartTest extends PortalTest {

    /**
     * setup() runs the activity through create, start and resume before the test reads it.
     */
    private SplashActivity splash(Intent intent) throws Exception {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void firstRunAsksPermissionsShowsVersionRegistersTokenAndOpensRegistration() throws Exception {
        // Two of the three booted permissions are denied, so exactly two are requested.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        SplashActivity splash = splash(new Intent());
        assertEquals("1.0.0", ((TextView) splash.findViewById(R.id.app_version)).getText().toString());
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);

        // Three seconds with no answer start nothing, so the 1.5 s wait begins only after the
        // permission answer.
        Phone.pass(3000);
        assertNull("waits for the answer", nextStarted());
        splash.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Nothing at 1400 ms and Registration at 1600 ms brackets the 1.5 s splash time.
        Phone.pass(1400);
        assertNull("1.5 s on the splash", nextStarted());
        Phone.pass(200);
        assertEquals("RegistrationActivity", nextStarted());
        // After the start, the token goes out in a set_uuid call with this device's uid, and the
        // flag is set once it is stored.
        assertTrue(Phone.until(() -> called("set_uuid?uid=" + DEVICE + "&tkn=")));
        assertTrue(Phone.until(() -> prefs().getBoolean("isRegistrationSent", false)));
        assertEquals(MainActivity.fcmToken, server.tokens.get(DEVICE));
    }

    @Test
    public void refusedPermissionWarnsThenGoesOn() throws Exception {
        // Only the camera is denied, so the answer array holds one entry.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.CAMERA);
        SplashActivity splash = splash(new Intent());
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        splash.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // The warning holds the splash: 2 s pass with no start, and the app goes on only after the
        // dialog is dismissed.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        Phone.pass(2000);
        assertNull(nextStarted());
        warning.dismiss();
        Phone.pass(2000);
        assertEquals("RegistrationActivity", nextStarted());
    }

    @Test
    public void registeredCustomerGoesHomeWithPushCd() throws Exception {
        saveCustomer("1001", "m1001");
        splash(new Intent().putExtra("push_cd", "chat"));
        Phone.pass(1600);
        assertTrue(Phone.until(() -> nextStarted() != null));
        // The check carries customer_cd, uid and tkn, and Home receives the push_cd the splash
        // got.
        assertTrue(called("https://app.portal.example/admin/v1/customer_check?customer_cd=1001&uid=" + DEVICE + "&tkn="));
        Intent home = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("chat", home.getStringExtra("push_cd"));
    }

    @Test
    public void customerCheckSendsOthersToRegistration() throws Exception {
        // Customer 1003 is kept but sent to registration, while unknown 9999 has its customerCd
        // cleared.
        saveCustomer("1003", "m1003");   // touroku_kubun 1
        splash(new Intent());
        Phone.pass(1600);
        assertTrue(Phone.until(() -> nextStarted() != null));
        assertEquals("RegistrationActivity", nextStarted());
        assertEquals("1003", prefs().getString("customerCd", ""));

        // The first start is cleared so nextStarted reads the second splash's start.
        shadowOf(Phone.app()).clearNextStartedActivities();
        saveCustomer("9999", "m9999");   // unknown: status ng
        splash(new Intent());
        Phone.pass(1600);
        assertTrue(Phone.until(() -> nextStarted() != null));
        assertEquals("RegistrationActivity", nextStarted());
        assertEquals("", prefs().getString("customerCd", ""));
    }

    @Test
    public void noSavedCustomerOpensRegistrationWithoutACall() throws Exception {
        // With no customer saved, the splash goes to registration without calling customer_check.
        prefs().edit().putBoolean("isFirstTime", false).commit();
        splash(new Intent());
        Phone.pass(1600);
        assertEquals("RegistrationActivity", nextStarted());
        assertFalse(called("customer_check"));
    }

    @Test
    public void networkErrorShowsDialogWhoseOkClosesTheApp() throws Exception {
        saveCustomer("1001", "m1001");
        // Offline, the check fails with the connection error dialog; OK finishes the splash and
        // starts nothing.
        server.offline = true;
        SplashActivity splash = splash(new Intent());
        Phone.pass(1600);
        assertTrue(Phone.until(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.net_connection_error),
                ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        dialog.findViewById(R.id.alert_btn_ok).performClick();
        assertTrue(splash.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void registrationLinkOpensTheMemberPageWithItsCode() throws Exception {
        prefs().edit().putBoolean("isFirstTime", false).commit();
        // A register link's introducer_cd is passed to the member page unchanged, while its
        // login_id is sent as app_login_id.
        splash(new Intent(Intent.ACTION_VIEW, Uri.parse("portalapp://register?introducer_cd=INV42")));
        Phone.pass(1600);
        RegistrationActivity registration = (RegistrationActivity) Phone.follow();
        WebView page = registration.findViewById(R.id.registration_web_view);
        assertEquals("https://app.portal.example/appview/member_init.php?introducer_cd=INV42", shadowOf(page).getLastLoadedUrl());

        saveCustomer("1001", "m1001");
        splash(new Intent(Intent.ACTION_VIEW, Uri.parse("portalapp://register?login_id=m1001")));
        Phone.pass(1600);
        // Even with customer 1001 saved, a register link skips the customer check.
        assertFalse("a link skips the customer check", called("customer_check"));
        registration = (RegistrationActivity) Phone.follow();
        page = registration.findViewById(R.id.registration_web_view);
        assertEquals("https://app.portal.example/appview/member_init.php?app_login_id=m1001", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void registrationPageMessagesSaveTheCustomerAndMoveOn() throws Exception {
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        WebView page = registration.findViewById(R.id.registration_web_view);

        // Text that is not JSON and an action with no customer data save nothing and start
        // nothing.
        Phone.postMessage(page, "not json");
        Phone.postMessage(page, "{\"action\":\"appCloseDialog\"}");   // no status
        Phone.pass(100);
        assertEquals(View.VISIBLE, registration.findViewById(R.id.registration_waiting).getVisibility());
        // A message with touroku_kubun 2 saves the customer and goes Home; with 1 the waiting view
        // replaces the web page.
        Phone.postMessage(page, "{\"customer_cd\":\"1002\",\"customer_login_id\":\"m1002\",\"touroku_kubun\":\"2\",\"action\":\"appCloseDialog\"}");
        Phone.pass(100);
        assertEquals("1002", prefs().getString("customerCd", ""));
        assertEquals("m1002", prefs().getString("customerLoginId", ""));
        assertEquals("HomeActivity", nextStarted());

        registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        page = registration.findViewById(R.id.registration_web_view);
        Phone.postMessage(page, "{\"customer_cd\":\"1003\",\"customer_login_id\":\"m1003\",\"touroku_kubun\":\"1\",\"action\":\"appCloseDialog\"}");
        Phone.pass(100);
        assertEquals(View.VISIBLE, registration.findViewById(R.id.registration_waiting).getVisibility());
        assertEquals(View.GONE, page.getVisibility());
    }

    @Test
    public void waitingScreenPollsUntilRegisteredThenGoesHome() throws Exception {
        saveCustomer("1003", "m1003");
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        assertEquals(View.VISIBLE, registration.findViewById(R.id.registration_waiting).getVisibility());
        // The waiting screen polls customer_check for the saved customer and starts nothing while
        // the server does not report it registered.
        assertTrue(Phone.until(() -> called("https://app.portal.example/admin/v1/customer_check?customer_cd=1003")));
        assertNull(nextStarted());

        // Posting the member form registers 1003 on the server; the loop then waits up to 25 s of
        // real time for the next poll to send the app Home.
        java.net.HttpURLConnection form = (java.net.HttpURLConnection)
                new java.net.URL("https://app.portal.example/appview/member_init.php?customer_cd=1003").openConnection();
        form.setRequestMethod("POST");
        assertEquals(200, form.getResponseCode());
        long end = System.currentTimeMillis() + 25000;
        while (nextStarted() == null && System.currentTimeMillis() < end) Phone.until(() -> nextStarted() != null);
        assertEquals("HomeActivity", nextStarted());
    }

    @Test
    public void waitingBackForgetsTheCustomerAndAPageErrorLetsBackClose() throws Exception {
        saveCustomer("1003", "m1003");
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity registration = controller.get();
        ((Button) registration.findViewById(R.id.waiting_back_button)).performClick();
        // The default "x" shows that customerCd was stored as an empty string rather than removed.
        assertEquals("", prefs().getString("customerCd", "x"));
        WebView page = registration.findViewById(R.id.registration_web_view);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://app.portal.example/appview/member_init.php", shadowOf(page).getLastLoadedUrl());

        // On the member page back does nothing; after a load error the page shows the connection
        // error text and back finishes the activity.
        registration.onBackPressed();
        assertFalse("back does nothing on the page", registration.isFinishing());
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", "http://app.portal.example/");
        assertEquals(registration.getString(R.string.net_connection_error), shadowOf(page).getLastLoadData().data);
        registration.onBackPressed();
        assertTrue(registration.isFinishing());
    }
}
