package jp.co.renvivia.c6develop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.renvivia.c6develop.utils.PortalPreferences;
import stub.Phone;
import stub.PortalServer;

/** A fresh app process on a device whose user granted the permissions, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    protected static final String DEVICE = "device-0001";
    protected PortalServer server;

    @Before
    public void startPhone() throws Exception {
        server = PortalServer.start();
        Phone.boot(DEVICE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static SharedPreferences prefs() {
        return PortalPreferences.getInstance().getPrefs();
    }

    protected static void saveCustomer(String cd, String loginId) {
        prefs().edit().putString("customerCd", cd).putString("customerLoginId", loginId).putBoolean("isFirstTime", false).commit();
    }

    protected boolean called(String part) {
        synchronized (server) {
            for (String call : server.log) if (call.contains(part)) return true;
        }
        return false;
    }

    protected static String nextStarted() {
        android.content.Intent next = shadowOf(Phone.app()).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    protected static String texts(Activity activity) {
        return Phone.texts(activity);
    }
}
