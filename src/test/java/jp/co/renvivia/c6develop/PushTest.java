/*
 * Covers Firebase messaging: registering a refreshed token, building notifications from data and
 * notification payloads, and how push_cd reaches MainActivity. On a running activity it arrives
 * through onNewIntent; on a cold start it passes through EntryActivity, HomeActivity and then
 * MainActivity. Notifications are read back under id 1 from the NotificationManager shadow.
 */
package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import jp.co.renvivia.c6develop.fragments.ChatFragment;
import jp.co.renvivia.c6develop.services.FcmIdService;
import jp.co.renvivia.c6develop.services.FcmMessageReceiverService;
import net.ultra_chichi.app.R;
import stub.Phone;

public class PushTest extends PortalTest {

    /**
     * Both messages in a test are read back under id 1, so the second replaced the first and
     * shown() returns the latest.
     */
    private static Notification shown() {
        NotificationManager manager = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void tokenRefreshRegistersTheToken() throws Exception {
        // The token is sent to the server for DEVICE, and the isRegistrationSent flag marks
        // completion.
        Robolectric.setupService(FcmIdService.class).onTokenRefresh();
        assertTrue(Phone.until(() -> prefs().getBoolean("isRegistrationSent", false)));
        assertEquals(MainActivity.fcmToken, server.tokens.get(DEVICE));
    }

    @Test
    public void dataAndNotificationPayloadsShowNotificationOne() throws Exception {
        FcmMessageReceiverService service = Robolectric.setupService(FcmMessageReceiverService.class);
        // A data-only payload gets the default channel and title, and its tap intent opens
        // MainActivity with the same push_cd as an extra.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("push_cd", "chat"), null));
        Notification data = shown();
        assertEquals("default", data.getChannelId());
        assertEquals("通知を受信しました。", shadowOf(data).getContentTitle().toString());
        Intent tap = shadowOf(data.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("chat", tap.getStringExtra("push_cd"));
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("push_cd", "mailmaga-2"), null));
        assertEquals("mailmaga-2", shadowOf(shown().contentIntent).getSavedIntent().getStringExtra("push_cd"));

        // With no data, the title and text come from the notification payload.
        service.onMessageReceived(new RemoteMessage(Collections.emptyMap(), new RemoteMessage.Notification("セール", "本日限り")));
        assertEquals("セール", shadowOf(shown()).getContentTitle().toString());
        assertEquals("本日限り", shadowOf(shown()).getContentText().toString());
    }

    @Test
    public void pushCdReachesARunningMainThroughOnNewIntent() throws Exception {
        MainActivity main = main(1, new Intent());
        Intent tap = new Intent(Phone.app(), MainActivity.class).putExtra("push_cd", "chat");
        // onNewIntent is called the way the system would call it for an activity already running;
        // "chat" must open ChatFragment.
        main.onNewIntent(tap);
        Phone.pass(10);
        assertTrue(page(main) instanceof ChatFragment);
        assertEquals("お問い合わせ", title(main));
    }

    @Test
    public void withoutADeviceIdNothingIsSent() throws Exception {
        // With ANDROID_ID cleared there is no device id: the token is still fetched into fcmToken,
        // but no set_uuid call is made.
        android.provider.Settings.Secure.putString(Phone.app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, null);
        jp.co.renvivia.c6develop.utils.AppUtils.registerDeviceToken(Phone.app(), true);
        Phone.pass(500);
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(), MainActivity.fcmToken);
        assertTrue(!called("set_uuid"));
    }

    @Test
    public void coldStartCarriesPushCdThroughToTheItem() throws Exception {
        saveCustomer("1001", "m1001");
        prefs().edit().putInt("selectedShopCd", 1).commit();
        // Phone.follow starts the queued activity, and 1600 ms covers the splash's 1.5 s wait;
        // "mailmaga-1" must end on the news page with that item's detail dialog open.
        Robolectric.buildActivity(EntryActivity.class, new Intent().putExtra("push_cd", "mailmaga-1")).setup();
        Phone.follow();
        Phone.pass(1600);
        assertTrue(Phone.until(() -> nextStarted() != null));
        assertEquals("HomeActivity", nextStarted());
        Phone.follow();
        assertTrue(Phone.until(() -> nextStarted() != null));
        MainActivity main = (MainActivity) Phone.follow();
        assertEquals("お知らせ", title(main));
        assertTrue(Phone.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.detail_title) != null));
        assertEquals("年末セールのお知らせ", ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.detail_title)).getText().toString());
    }
}
