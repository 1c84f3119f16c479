/*
 * Shows the registration web page and, once a customer code is known, a waiting screen that polls
 * the server until registration is complete. onResume picks the screen: a stored customerCd with
 * no loginId extra starts the waiting screen, otherwise the WebView loads the page, with
 * introducerCd or loginId as a query parameter. The page talks back through the androidCallback
 * JavaScript bridge, whose postMessage stores the customer code and, on appCloseDialog, opens
 * HomeActivity or switches to waiting. Polling is a Timer that posts customer_check every ten
 * seconds; stopTimer ends it on pause, on load errors and from the back button.
 */
package jp.co.renvivia.c6develop;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.renvivia.c6develop.models.CustomerCheckJSON;
import jp.co.renvivia.c6develop.models.PostMessageJSON;
import jp.co.renvivia.c6develop.utils.HttpRequestManager;
import jp.co.renvivia.c6develop.utils.PortalPreferences;

import net.ultra_chichi.app.R;

public class RegistrationActivity extends AppCompatActivity {

    public static final String TAG = "RegistrationActivity";

    private String introducerCd;
    private String loginId;
    private WebView webView;
    private Button backButton;
    /**
     * Reloaded from preferences in each onResume and overwritten by the bridge; it is sent as
     * customer_cd in every poll.
     */
    private String customerCd;
    private FrameLayout waitingLayout;
    private ImageView waitingImage;
    /**
     * Recreated by each startPolling call and set to null by stopTimer, so a null timer means no
     * polling is running.
     */
    private Timer timer;
    private TimerTask pollTask;
    /**
     * Assigned inside the poll task, so it stays null until the first tick; until then stopTimer
     * has no requests to cancel.
     */
    private HttpRequestManager httpClient;
    /**
     * Set only by the WebView error handlers and never reset, so once a load has failed the back
     * key closes the activity.
     */
    private boolean errorOccurred = false;

    /**
     * Back is ignored while registration is in progress; the activity closes only after a load
     * error has replaced the page with the error text.
     */
    @Override
    public void onBackPressed() {
        if (errorOccurred) {
            finish();
        }
    }

    /**
     * commit() writes synchronously, so the value is stored before the caller goes on. The back
     * button writes an empty string here, which makes onResume and the splash screen treat the
     * user as having no customer code.
     */
    private void saveCustomerCd(String customerCd) {
        Log.d(TAG, "setCustomerCd... customerCd：" + customerCd);
        SharedPreferences.Editor editor = PortalPreferences.getInstance().getPrefs().edit();
        editor.putString("customerCd", customerCd);
        editor.commit();
    }

    /**
     * Stored under customerLoginId; the loginId field, which comes from the intent extra, is left
     * unchanged.
     */
    private void saveLoginId(String loginId) {
        Log.d(TAG, "setCustomerLoginId... loginId：" + loginId);
        SharedPreferences.Editor editor = PortalPreferences.getInstance().getPrefs().edit();
        editor.putString("customerLoginId", loginId);
        editor.commit();
    }

    /**
     * Called from onResume and, on the UI thread, from the bridge; it swaps the WebView for the
     * animated load image and then starts polling.
     */
    private void showWaitingScreen() {
        webView.setVisibility(View.GONE);
        waitingLayout.setVisibility(View.VISIBLE);

        RequestOptions options = new RequestOptions();
        // RESOURCE keeps the decoded image in Glide's disk cache, so later waiting screens reuse
        // it.
        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(this).load(R.drawable.load_image).apply(options).into(waitingImage);

        startPolling();
    }

    /**
     * introducerCd wins over loginId, and with neither the page loads without a query. For
     * example, introducerCd "A1" gives member_init.php?introducer_cd=A1 even when loginId is also
     * set.
     */
    private void loadWebView() {
        String webUrl = "https://app.portal.example/appview/member_init.php";
        if (introducerCd != null) {
            webUrl = "https://app.portal.example/appview/member_init.php" + "?introducer_cd=" + introducerCd;
        } else if (loginId != null) {
            webUrl = "https://app.portal.example/appview/member_init.php" + "?app_login_id=" + loginId;
        }
        Log.d(TAG, "-- webUrl: " + webUrl);

        webView.loadUrl(webUrl);
        waitingLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * The first poll runs 10 s after this call and then every 10 s. The task body runs on the
     * Timer's own thread, not the UI thread.
     */
    private void startPolling() {
        pollTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "schedule run...");

                HttpRequestManager.RequestCallback listener = new HttpRequestManager.RequestCallback() {
                    @Override
                    public void onSuccess(String response) {
                        String errorText = null;
                        if (response != null) {
                            Log.d(TAG, response);
                            try {
                                CustomerCheckJSON info = new Gson().fromJson(response, CustomerCheckJSON.class);
                                // Only status "ok" with touroku_kubun "2" leads away: goToHome
                                // finishes this activity, and its onPause then stops the timer.
                                // Any other answer leaves the timer to poll again. A null status
                                // or data throws and is caught below, where it is only logged.
                                if (info.getStatus().equals("ok")) {
                                    if (info.getData().getTouroku_kubun().equals("2")) {
                                        // 本登録ができたのでHomeへ
                                        goToHome();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorText = "データが取得できません。";
                            }
                        } else {
                            Log.e(TAG, "サーバーに接続できません。接続状況を確認してください。");
                        }
                        if (errorText != null) {
                            Log.e(TAG, errorText);
                        }
                    }
                    @Override
                    public void onError(String error) {

                    }
                };

                // The parameters travel in the query string of a POST with a null body.
                // customer_cd is always sent; uid and tkn are added only when the device id or
                // push token is non-empty, e.g. customer_cd=123&uid=abcd.
                StringBuilder params = new StringBuilder("customer_cd=" + customerCd);
                String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (deviceId != null && ! deviceId.equals("")) {
                    params.append("&uid=" + deviceId);
                }
                String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null && ! token.equals("")) {
                    params.append("&tkn=" + token);
                }

                // Kept in the field so that stopTimer can cancel the requests tagged with TAG.
                httpClient = HttpRequestManager.getInstance();
                httpClient.postRequest("https://app.portal.example/admin/v1/customer_check" + "?" + params.toString(),
                        null, TAG, listener);
            }
        };

        timer = new Timer();
        timer.schedule(pollTask, 10000, 10000);
    }

    /**
     * Nothing breaks when nothing is running: a null timer is skipped, and nulling it after cancel
     * makes a second call a no-op for the timer. Cancelling by TAG drops this activity's
     * customer_check requests that are still in flight.
     */
    private void stopTimer() {
        Log.d(TAG, "stopTimer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (httpClient != null) {
            httpClient.cancelRequests(TAG);
        }
    }

    private void goToHome() {
        startActivity(new Intent(RegistrationActivity.this, HomeActivity.class));
        RegistrationActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // The drawable is looked up by name at run time; getIdentifier returns 0 when no app_back
        // drawable exists, and the layout's own background then stays.
        int resourceId = getResources().getIdentifier("app_back", "drawable", getPackageName());
        if (resourceId > 0) {
            View v = findViewById(R.id.registration_activity_view);
            // setBackground exists from API 16; older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackground(getResources().getDrawable(resourceId));
            } else {
                v.setBackgroundDrawable(getResources().getDrawable(resourceId));
            }
        }

        introducerCd = getIntent().getStringExtra("introducerCd");
        loginId = getIntent().getStringExtra("loginId");

        webView = findViewById(R.id.registration_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Both onReceivedError overloads do the same thing. The deprecated one is called on older
        // API levels and the WebResourceRequest one on API 23 and up. Each replaces the page with
        // the net_connection_error text, lets back close the activity and stops polling.
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.loadData(
                        getResources().getString(R.string.net_connection_error),
                        "text/html; charset=utf-8", "utf-8");
                errorOccurred = true;
                stopTimer();
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                webView.loadData(
                        getResources().getString(R.string.net_connection_error),
                        "text/html; charset=utf-8", "utf-8");
                errorOccurred = true;
                stopTimer();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLongClickable(false);
        // The page calls androidCallback.postMessage(json). Such calls arrive on a WebView
        // background thread, which is why the bridge moves its UI changes onto runOnUiThread.
        webView.addJavascriptInterface(new PostMessageBridge(), "androidCallback");

        waitingLayout = (FrameLayout) findViewById(R.id.registration_waiting);
        waitingImage = (ImageView) findViewById(R.id.registration_waiting_image);
        backButton = (Button) findViewById(R.id.waiting_back_button);

        // Back on the waiting screen stops polling, stores an empty customer code and shows the
        // registration page again.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopTimer();
                saveCustomerCd("");
                loadWebView();
            }
        });
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause .....");
        super.onPause();

        // Polling stops whenever the activity leaves the foreground; onResume restarts it if the
        // stored customer code is still set.
        stopTimer();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume .....");
        super.onResume();

        customerCd = PortalPreferences.getInstance().getPrefs().getString("customerCd", "");
        System.out.println(TAG + ": loginId = " + loginId);
        // A stored code with no loginId extra means registration is already under way, so the
        // activity waits and polls. A loginId extra always loads the page with app_login_id, even
        // when a code is stored.
        if (!customerCd.equals("") && loginId == null) {
            showWaitingScreen();
        } else {
            loadWebView();
        }
    }

    /**
     * Receives the JSON messages the registration page posts and parses them with Gson into
     * PostMessageJSON.
     */
    private class PostMessageBridge {
        @JavascriptInterface
        public void postMessage(final String message) {
            Log.d(TAG, "message: " + message);
            try {
                PostMessageJSON info = new Gson().fromJson(message, PostMessageJSON.class);
                String action = info.getAction();
                String customerCd = info.getCustomer_cd();
                String loginId = info.getCustomer_login_id();
                final String touroku = info.getTouroku_kubun();

                // The code and login id are saved only when customer_cd and touroku_kubun are both
                // non-empty. A message that lacks either still has its action run below.
                if (customerCd != null && !customerCd.equals("") &&
                        touroku != null && !touroku.equals("")) {
                    // The field is set as well as the preference, so the poll started by
                    // showWaitingScreen sends the new code without waiting for onResume.
                    RegistrationActivity.this.customerCd = customerCd;
                    RegistrationActivity.this.saveCustomerCd(customerCd);
                    if (loginId != null) {
                        RegistrationActivity.this.saveLoginId(loginId);
                    }
                }

                if (action == null) {
                    return;
                }
                // Only appCloseDialog is acted on: touroku_kubun "2" opens HomeActivity, and any
                // other value, null included, shows the waiting screen. Other actions are ignored.
                switch (action) {
                    case "appCloseDialog":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ("2".equals(touroku)) {
                                    goToHome();
                                } else {
                                    showWaitingScreen();
                                }
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                // A message that cannot be parsed is logged and dropped, so the page keeps
                // running.
                Log.e(TAG, "javascriptInterface Exception: " + e.getMessage());
            }
        }
    }

}
