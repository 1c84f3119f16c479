/*
 * Tests the QR stamp flow started from a link in the top page's web label. scan() taps the link,
 * checks the scanner intent, and hands back the scanned text as an activity result while
 * MainActivity is paused. It then returns the alert message shown and closes the dialog. The tests
 * compare that message with the server's call log, the stamps stored for the customer and the
 * label's reload count.
 */
package jp.co.renvivia.c6develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

import jp.co.renvivia.c6develop.utils.CaptureActivityPortrait;
import net.ultra_chichi.app.R;
import stub.Phone;

public class QrTest extends PortalTest {

    /** The web page's link, as the WebView hands it to its client. */
    static boolean tapLink(WebView web, String url) {
        // The request is built by hand and passed to the page's WebViewClient; true means the app
        // consumed the link, false means the WebView loads it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** Scans a code from the top page's web view; the camera answers with the code's contents. */
    private String scan(MainActivity main, String contents) throws Exception {
        WebView label = (WebView) ((LinearLayout) main.findViewById(R.id.auto_layout)).getChildAt(1);
        assertTrue(tapLink(label, "local://qr_reader_open"));
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivityPortrait.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(49374, scanner.requestCode);
        assertEquals("QR_CODE", scanner.intent.getStringExtra("SCAN_FORMATS"));
        // The result is delivered while MainActivity is paused and then it resumes, as happens
        // when the scanner screen returns.
        mainController.pause();
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        mainController.resume();
        // Every scan ends in an alert; its message is returned and OK is tapped, so the next scan
        // starts with no dialog open.
        assertTrue(Phone.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString();
        dialog.findViewById(R.id.alert_btn_ok).performClick();
        Phone.pass(10);
        return message;
    }

    @Test
    public void stampForAKnownCustomerReloadsThePage() throws Exception {
        MainActivity main = main(1, new Intent());
        WebView label = (WebView) ((LinearLayout) main.findViewById(R.id.auto_layout)).getChildAt(1);
        int reloads = shadowOf(label).getReloadInvocations();
        // A stamp for customer 1001 is posted with customer_cd appended; the label reloads once
        // and the server stores one stamp.
        assertEquals("ご来店頂きありがとうございます!お客様にスタンプを発行しました！", scan(main, "http://members.example/qr/stamp/7"));
        assertTrue(called("POST http://members.example/qr/stamp/7?customer_cd=1001"));
        assertEquals(reloads + 1, shadowOf(label).getReloadInvocations());
        assertEquals(1, server.customer("1001").getAsJsonArray("stamps").size());
    }

    @Test
    public void codeOfAnotherSiteIsRefusedWithoutACall() throws Exception {
        MainActivity main = main(1, new Intent());
        // A host that only starts with the expected domain is refused before any request, so no
        // /qr/ call is logged.
        assertEquals("撮影された画像からURLを取得できませんでした。", scan(main, "http://members.example.evil/qr/stamp/7"));
        assertTrue(!called("/qr/"));
    }

    @Test
    public void serverRefusalAndNetworkErrorShowTheirMessages() throws Exception {
        saveCustomer("9999", "m9999");
        MainActivity main = main(1, new Intent());
        // When the code already has a query, customer_cd is joined with &; the server refuses
        // customer 9999, and offline gives the network message.
        assertEquals("このQRコードはご利用いただけません。", scan(main, "https://members.example/qr/stamp/8?shop=1"));
        assertTrue(called("/qr/stamp/8?shop=1&customer_cd=9999"));
        server.offline = true;
        assertEquals("通信処理に失敗しました。再度お試しください。", scan(main, "http://members.example/qr/stamp/8"));
    }
}
