/*
 * Runs the start-up sequence that decides which shop screen opens. onCreate restores the saved
 * customer code and shop code, prepares a WebView with a JavaScript bridge, and calls
 * fetchAppData. The response replaces the local shop, layout and start-link tables and then calls
 * openStartLink. openStartLink shows the start link at the current index in the WebView when it
 * qualifies, and moves to the next index when the page reports back through the bridge. The first
 * index without a qualifying link passes to verifyCustomer, which registers the device when no
 * customer code is stored, and then to verifyShops, which opens MainActivity for one shop or shows
 * a list to pick from. A QR scan requested from a web page is sent to the server when the activity
 * resumes.
 */
package jp.co.renvivia.c6develop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.renvivia.c6develop.adapters.ShopAdapter;
import jp.co.renvivia.c6develop.dialogs.ItemDetailDialog;
import jp.co.renvivia.c6develop.dialogs.MessageDialog;
import jp.co.renvivia.c6develop.models.BaseJSON;
import jp.co.renvivia.c6develop.models.LayoutSetting;
import jp.co.renvivia.c6develop.models.ListItem;
import jp.co.renvivia.c6develop.models.PageLayout;
import jp.co.renvivia.c6develop.models.PageLayoutsJSON;
import jp.co.renvivia.c6develop.models.Shop;
import jp.co.renvivia.c6develop.models.ShopsJSON;
import jp.co.renvivia.c6develop.models.StartLink;
import jp.co.renvivia.c6develop.models.StartLinksJSON;
import jp.co.renvivia.c6develop.utils.CaptureActivityPortrait;
import jp.co.renvivia.c6develop.utils.CustomWebViewClient;
import jp.co.renvivia.c6develop.utils.HttpRequestManager;
import jp.co.renvivia.c6develop.utils.PortalDatabase;
import jp.co.renvivia.c6develop.utils.PortalPreferences;

import net.ultra_chichi.app.R;

/**
 * アプリ起動時のHome画面Activityクラス。
 * このアプリが他のアプリと同じデバイスに存在しているとき、グローバルなショップのリストを表示し、アプリを連携するショップを選択。
 * このアプリが単独のアプリとして存在しているとき、自動的に連携ショップは決まっているので、即座にMainActivityへ遷移し、メイン画面を表示。
 *
 * @see MainActivity
 */
public class HomeActivity extends AppCompatActivity implements CustomWebViewClient.UrlHandler {


    /**
     * WebViewへのイベント処理
     */
    private class JsBridge {
        /**
         * Called by page script as androidCallback.postMessage with a JSON string. A missing or
         * unreadable action keeps the default appCloseDialog, so a message that carries only
         * customer data still moves on to the next start link. Bridge methods run on a WebView
         * background thread, not the UI thread, which is why openStartLink is posted with
         * runOnUiThread.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            Log.d(HomeActivity.TAG, "message: " + message);

            try {
                JsonObject jsonObject = new JsonParser().parse(message).getAsJsonObject();
                String action = "appCloseDialog";
                try {
                    action = jsonObject.get("action").getAsString();
                } catch (Exception ignore) {
                }

                // A non-empty customer_cd is adopted in memory and saved. The login id is saved
                // only together with it. If either key is absent, getAsString throws before
                // anything is stored, but the action below still runs.
                try {
                    String _customerCd = jsonObject.get("customer_cd").getAsString();
                    String _customerLoginId = jsonObject.get("customer_login_id").getAsString();
                    Log.e(TAG, "cd: " + _customerCd + ", loginId: " + _customerLoginId);
                    if (_customerCd != null && !_customerCd.equals("")) {
                        customerCd = _customerCd;
                        saveCustomerCd(_customerCd);
                        if (_customerLoginId != null) {
                            saveCustomerLoginId(_customerLoginId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                switch (action) {
                    case "appCloseDialog":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows the following start link; once currentLinkIndex + 1
                                // reaches the list size, openStartLink hands over to
                                // verifyCustomer instead.
                                openStartLink(currentLinkIndex + 1);
                            }
                        });
                        break;

                }

            } catch (Exception e) {
                // Text that is not a JSON object ends up here, and nothing else happens.
                Log.e(HomeActivity.TAG, "javascriptInterface Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Also used as the request tag that onPause cancels.
     */
    public static final String TAG = HomeActivity.class.getSimpleName();
    private ImageView toolbarLogo;
    private TextView toolbarTitle;
    private LinearLayout mainLayout;
    private RecyclerView shopList;
    private LinearLayout nightFooter;
    private EditText nightShopCodeInput;
    private Button nightShopRegisterButton;
    /**
     * Customer code read from preferences, empty when none is stored. It is filled in by the
     * bridge or by registration, and appended to server requests.
     */
    private String customerCd;
    /**
     * Shop code saved by openShop. 0 means no earlier choice, and verifyShops then skips the
     * lookup.
     */
    private int selectedShopCd;
    /**
     * Set once in onCreate from whether customerCd was empty. Start links of type application:once
     * are shown only to new customers.
     */
    private boolean isNewCustomer;
    //<< HTTP通信管理クラス
    private HttpRequestManager apiClient;
    //< 店舗情報を一時保存用
    private ArrayList<Shop> shops;
    private FragmentManager fragmentManager;
    /**
     * The single message dialog on screen. showDialog closes it before opening another one.
     */
    private MessageDialog alertDialog;
    //< Push通知のイベントコード
    private String pushCd;
    private WebView webView;
    /**
     * Start links from the latest fetchAppData response. It stays null when the response had none,
     * and openStartLink then goes straight on to verifyCustomer.
     */
    private ArrayList<StartLink> startLinks;
    /**
     * Index last passed to openStartLink; the bridge adds one to it to reach the next link.
     */
    private int currentLinkIndex;
    /**
     * WebView that asked for the QR scanner, reloaded after a successful scan request. Every scan
     * outcome clears it, and so does any other local link.
     */
    private WebView currentWebView;

    /**
     * QRコードからスキャンされたデータを一時保存
     */
    private String scannedCode;
    /**
     * Set together with scannedCode in onActivityResult and consumed in onResume, so the scan is
     * handled once the activity is back in the foreground.
     */
    private boolean qrScanned = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * アクティビティ起動時、最初に呼び出される（端末の向きを変えたときとか、再作成で起動する場合も含む）
     *
     * @param savedInstanceState 保存されたインスタンス情報
     * @see Bundle
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);


        // A drawable named app_back becomes the screen background only when the package contains
        // one, because getIdentifier returns 0 otherwise. setBackground exists only from API 16,
        // so older versions use the deprecated setBackgroundDrawable.
        int imageId = getResources().getIdentifier("app_back", "drawable", getPackageName());
        if (imageId > 0) {
            View thisView = findViewById(R.id.home_activity_view);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                thisView.setBackground(getResources().getDrawable(imageId));
            } else {
                thisView.setBackgroundDrawable(getResources().getDrawable(imageId));
            }
        }

        //< 状態を保持するためのSharedPreferenceを読み込み。
        SharedPreferences prefs = PortalPreferences.getInstance().getPrefs();
        customerCd = prefs.getString("customerCd", "");   //< 前回起動時に保持したSharedPreferenceを読み込んで、顧客情報を読み込み。
        selectedShopCd = prefs.getInt("selectedShopCd", 0);   //< 前回起動時に保持したSharedPreferenceを読み込んで、選択した店舗を読み込み。
        // An empty stored code marks a new customer. For example, a first launch reads "" and sets
        // isNewCustomer to true.
        isNewCustomer = customerCd.equals("");

        // A push event code is kept only for returning customers and later forwarded to
        // MainActivity by openShop. verifyShops drops it again when the user has to choose from
        // the shop list.
        if (!isNewCustomer) {
            pushCd = getIntent().getStringExtra("push_cd");
        }

        //< WebViewの設定
        webView = (WebView)findViewById(R.id.home_web_view);
        webView.setBackgroundColor(Color.TRANSPARENT);   //< 透明にする。
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is required so start-link pages can call the bridge registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLongClickable(false);
        // Pages reach JsBridge.postMessage through the name androidCallback.
        webView.addJavascriptInterface(new JsBridge(), "androidCallback");



        mainLayout = (LinearLayout)findViewById(R.id.home_main_layout);
        shopList = (RecyclerView)findViewById(R.id.home_shop_list);
        nightShopCodeInput = (EditText)findViewById(R.id.home_night_shop_code);
        nightShopRegisterButton = (Button)findViewById(R.id.home_night_shop_register);
        nightFooter = (LinearLayout)findViewById(R.id.home_night_footer);

        //< ナビゲーションバーのタイトル画像またはテキストの設定
        setSupportActionBar((Toolbar)findViewById(R.id.home_toolbar));
        // Clears the default title so that only the logo or the custom title view below is shown.
        getSupportActionBar().setTitle(null);

        toolbarLogo = (ImageView)findViewById(R.id.home_toolbar_logo);
        toolbarTitle = (TextView)findViewById(R.id.home_toolbar_title);

        // Uses the same name lookup as the background: a drawable named toolbar_logo replaces the
        // text title when it exists.
        imageId = getResources().getIdentifier("toolbar_logo", "drawable", getPackageName());
        if (imageId > 0) {
            toolbarLogo.setImageResource(imageId);
            toolbarLogo.setVisibility(View.VISIBLE);
            toolbarTitle.setVisibility(View.GONE);
        } else {
            toolbarTitle.setText(getResources().getString(R.string.home_company_list_title));
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarLogo.setVisibility(View.GONE);
        }

        fragmentManager = getSupportFragmentManager();

        // Must come after fragmentManager is set, because fetchAppData opens its loading dialog
        // straight away.
        fetchAppData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e(TAG, "onCreateOptionsMenu...");

        // Returning false keeps the options menu from being displayed.
        return false;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId() + " >>> " + android.R.id.home);

        // Opens the member page in an ItemDetailDialog, with the customer code as the cd
        // parameter. This activity receives the dialog's local and external link callbacks.
        if (item.getItemId() == R.id.goto_my_page) {
            ListItem listItem = new ListItem();
            listItem.setAction("local:link");
            listItem.setLink("https://app.shop-portal.example/appview/member_night_init.php?cd=" + customerCd);
            ItemDetailDialog dialog = ItemDetailDialog.newInstance(listItem);
            dialog.setWebLinkListener(HomeActivity.this);
            dialog.show(getSupportFragmentManager(), TAG);
        }

        return true;
    }

    @Override
    public void onLocalLink(WebView parentWebView, String param) {
        Log.d(TAG, "onLocalLinkClicked... " + param);

        if (param.equals("qr_reader_open")) {
            currentWebView = parentWebView;
            startQrScanner();
        } else {
            currentWebView = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult... ");
        // Only the scanner's request code is handled. A cancelled scan returns null contents and
        // leaves qrScanned false, so onResume then does nothing.
        switch (requestCode) {
            //< QRスキャナーのリクエストコード
            case IntentIntegrator.REQUEST_CODE:
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanningResult != null) {
                    if (scanningResult.getContents() != null) {
                        qrScanned = true;
                        scannedCode = scanningResult.getContents();
                        Log.d(TAG, "QR Scanned: " + scannedCode);
                    }
                }
                break;
        }

    }

    private void startQrScanner() {
        // Starts a QR-only scan, locked in orientation and using the portrait capture activity.
        // The result arrives through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setOrientationLocked(true);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.initiateScan();
    }


    /**
     * External URLs from pages are only logged; nothing is opened.
     */
    @Override
    public void onExternalUrl(String url) {
        Log.d(TAG, "onUriSchemeLinkClicked... " + url);
    }

    /**
     * QRコードから読み取ったURLへ顧客情報付きのリクエストを送信し、結果を表示。
     *
     * @param url 読み取ったURL
     */
    private void handleScannedUrl(String url) {

        // Accepts only http or https URLs on the portal's own host, optionally followed by a port,
        // path, query or fragment; anything else gets an error dialog. url is never null here,
        // because qrScanned is set only together with non-null contents.
        if (url.matches("^(https?)://app\\.shop-portal\\.example([:/?#].*)?$")) {

            // Adds customer_cd as a new query parameter. A URL that already ends in ?x=1 gets
            // &customer_cd=…, and one without a query gets ?customer_cd=….
            String delimiter = url.contains("?") ? "&" : "?";
            apiClient = HttpRequestManager.getInstance();
            apiClient.postRequest(url + delimiter + "customer_cd=" + customerCd, null, new HttpRequestManager.RequestCallback() {
                @Override
                public void onSuccess(String response) {
                    // Starts from the generic failure text. Status ok replaces it with the success
                    // text, and a non-empty err message from the server replaces it with that
                    // message. A body that fails to parse, or has no status, gets the message
                    // asking the user to check the QR code.
                    String messageText = "処理に失敗しました。再度お試しください。";
                    if (response != null) {
                        try {
                            BaseJSON jsonObject = new Gson().fromJson(response, BaseJSON.class);
                            if (jsonObject.getStatus().equals("ok")) {
                                messageText = "ご来店頂きありがとうございます!お客様にスタンプを発行しました！";

                                if (currentWebView != null) {
                                    try {
                                        // Refreshes the page that opened the scanner so it shows
                                        // the result; a reload failure is only logged.
                                        currentWebView.reload();
                                    } catch (Exception e) {
                                        Log.e(TAG, "Trying to reload webView error: " + e.getLocalizedMessage());
                                    }
                                }

                            } else if (jsonObject.getErrMsg() != null && !jsonObject.getErrMsg().equals("")) {
                                messageText = jsonObject.getErrMsg();
                            }
                        } catch (Exception e) {
                            messageText = "処理に失敗しました。QRコードを確認してください。";
                        }
                    }
                    showDialog(messageText, true, null);
                    // Cleared after every outcome, so each scan reloads only the page that started
                    // it.
                    currentWebView = null;
                }

                @Override
                public void onError(String errCode) {

                    showDialog("通信処理に失敗しました。再度お試しください。", true, null);
                    currentWebView = null;

                }
            });
        } else {
            showDialog("撮影された画像からURLを取得できませんでした。", true, null);
            currentWebView = null;
        }
    }

    /**
     * Exceptions from dismiss are ignored, and the field is cleared in every case, so showDialog
     * can always create a new dialog.
     */
    public void dismissDialog() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        } catch (Exception ignore) {

        }
        alertDialog = null;
    }

    /**
     * Keeps at most one message dialog by dismissing the previous one before showing the new one.
     * The loading message passes false for isDisappear, and every result message passes true;
     * listener may be null.
     */
    public void showDialog(String messageText, boolean isDisappear, MessageDialog.MessageDialogListener listener) {
        dismissDialog();

        alertDialog = MessageDialog.newInstance(messageText, isDisappear, listener);

        alertDialog.show(fragmentManager, "MyAlertDialog");
    }


    /**
     * SharedPreferenceに顧客情報を保存。
     *
     * @param customerCd 顧客情報
     */
    private void saveCustomerCd(String customerCd) {
        Log.d(TAG, "setCustomerCd... customerCd：" + customerCd);
        SharedPreferences.Editor editor = PortalPreferences.getInstance().getPrefs().edit();
        editor.putString("customerCd", customerCd);
        // commit writes synchronously, so the code is stored before the caller moves on.
        editor.commit();
    }

    /**
     * SharedPreferenceに会員ログインIDを保存。
     *
     * @param loginId 会員ログインID
     */
    private void saveCustomerLoginId(String loginId) {
        Log.d(TAG, "setCustomerLoginId... loginId：" + loginId);
        SharedPreferences.Editor editor = PortalPreferences.getInstance().getPrefs().edit();
        editor.putString("customerLoginId", loginId);
        // Written synchronously, like the customer code.
        editor.commit();
    }

    /**
     * SharedPreferenceに選択したショップ番地を保存し、メイン画面へ遷移。
     *
     * @param shop ショップ
     */
    private void openShop(Shop shop) {
        Log.d(TAG, "選択した店舗：" + shop.getName());
        //< SharedPreferenceに選択したショップ情報を保存。
        SharedPreferences.Editor editor = PortalPreferences.getInstance().getPrefs().edit();
        // Remembered so that verifyShops can open this shop directly on the next launch.
        editor.putInt("selectedShopCd", shop.getCd());
        editor.commit();
        Intent intent = new Intent(HomeActivity.this, MainActivity.class);

        //< プッシュ通知メッセージのイベントコードを取得。
        if (pushCd != null) {
            Log.d(TAG, "pushCd: " + pushCd);
            intent.putExtra("push_cd", pushCd);
        }

        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    /**
     * アプリのデータ取得を行う。（グローバルなデータのみ。）shop,layouts,start_linkの情報をとってくる。
     */
    private void fetchAppData() {

        // The loading dialog stays up until either callback runs; the success path dismisses it
        // first.
        showDialog(getString(R.string.home_acquiring_data_message), false, null);

        HttpRequestManager.RequestCallback callback = new HttpRequestManager.RequestCallback() {
            @Override
            public void onSuccess(String responseBody) {
                dismissDialog();
                if (responseBody != null) {
                    String errMsg = null;
                    try {

                        // Expects a JSON object with status and a data array of entries, each
                        // holding key and data. An entry without both fields is skipped, and an
                        // unknown key is ignored. Any other exception, including a missing status
                        // or a failed Gson conversion, leads to the error dialog.
                        JsonObject responseJson = new JsonParser().parse(responseBody).getAsJsonObject();

                        String status = responseJson.get("status").getAsString();
                        if (status.equals("ok")) {
                            //< データ配列の中身をすべてチェック。
                            JsonArray jsonArray = responseJson.getAsJsonArray("data");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                String key;
                                JsonObject jsonData;
                                try {
                                    key = jsonArray.get(i).getAsJsonObject().get("key").getAsString();
                                    jsonData = jsonArray.get(i).getAsJsonObject().get("data").getAsJsonObject();
                                } catch (Exception ignore) {
                                    continue;
                                }

                                Log.e(TAG, "key: " + key);
                                switch (key) {
                                    //< 店舗（本部のショップ）情報。
                                    case "shops":
                                        Log.e(TAG, "shops found...");
                                        ShopsJSON shopData = new Gson().fromJson(jsonData, ShopsJSON.class);
                                        // A table is cleared only when new data for it arrived, so
                                        // a missing section leaves the stored rows in place. Shops
                                        // are also kept in memory for verifyShops.
                                        if (shopData.getData() != null) {
                                            shops = shopData.getData();
                                            PortalDatabase.getInstance().clearTable("shop");
                                            PortalDatabase.getInstance().saveShops(shops);
                                        }
                                        break;

                                    //< レイアウトの情報
                                    case "layouts":
                                        Log.e(TAG, "layouts found...");
                                        PageLayoutsJSON jsonLayouts = new Gson().fromJson(jsonData, PageLayoutsJSON.class);
                                        if (jsonLayouts.getData() != null) {

                                            // All five layout-related tables are cleared together
                                            // before saveLayouts, so no rows from an earlier
                                            // layout set remain.
                                            PortalDatabase.getInstance().clearTable("layout");
                                            PortalDatabase.getInstance().clearTable("layout_detail");
                                            PortalDatabase.getInstance().clearTable("slider_images");
                                            PortalDatabase.getInstance().clearTable("admin_link");
                                            PortalDatabase.getInstance().clearTable("settings");

                                            ArrayList<PageLayout> layouts = jsonLayouts.getData();
                                            //< DBへ、取得したレイアウト情報を保存。
                                            PortalDatabase.getInstance().saveLayouts(layouts);

                                            LayoutSetting settingData = jsonLayouts.getSetting_data();
                                            if (settingData != null) {
                                                // The colour settings, when sent, are stored as one
                                                // map keyed by setting name through saveSettings
                                                // with 0 as the first argument.
                                                HashMap<String, String> data = new HashMap<>();
                                                data.put("background_color", settingData.getBackground_color());
                                                data.put("navigation_background_color", settingData.getNavigation_background_color());
                                                data.put("navigation_border_color", settingData.getNavigation_border_color());
                                                data.put("table_background_color", settingData.getTable_background_color());
                                                data.put("table_selected_background_color", settingData.getTable_selected_background_color());
                                                data.put("text_color", settingData.getText_color());

                                                PortalDatabase.getInstance().saveSettings(0, data);
                                            }
                                        }
                                        break;

                                    //< スタートリンク情報。
                                    case "start_links":
                                        Log.e(TAG, "start_links found...");
                                        StartLinksJSON linksData = new Gson().fromJson(jsonData, StartLinksJSON.class);
                                        if (linksData.getData() != null) {

                                            startLinks = linksData.getData();
                                            //< DBへ、取得したスタートリンク情報を保存。
                                            PortalDatabase.getInstance().clearTable("start_link");
                                            PortalDatabase.getInstance().saveStartLinks(startLinks);
                                        }
                                        break;
                                }
                            }

                            // Runs only after every entry has been stored, starting from the first
                            // link. Without start links it goes straight on to verifyCustomer.
                            openStartLink(0);

                        } else {
                            errMsg = "アプリ用データの取得できません。";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errMsg = "アプリ用データの取得できません。";
                    }

                    // A failed status or parse shows a dialog whose OK button finishes the
                    // activity.
                    if (errMsg != null && !errMsg.equals("")) {
                        showDialog(errMsg, true,
                                new MessageDialog.MessageDialogListener() {
                                    @Override
                                    public void onOkClicked() {
                                        finish();
                                    }
                                });
                    }
                }

            }

            @Override
            public void onError(String errCode) {
                // Network failures likewise end the activity once the user confirms the dialog.
                Log.e(TAG, "onError: " + errCode);
                showDialog(getResources().getString(R.string.net_connection_error), true,
                        new MessageDialog.MessageDialogListener() {
                            @Override
                            public void onOkClicked() {
                                finish();
                            }
                        });

            }
        };
        apiClient = HttpRequestManager.getInstance();
        // One request asks for shops, layouts and start links together; customerCd is appended
        // even when it is empty for a new customer.
        apiClient.postRequest("https://app.shop-portal.example/admin/v1/shops,layouts,start_links?customer_cd=" + customerCd, null, callback);
    }

    private void openStartLink(int index) {

        Log.d(TAG, "generateStartLink... index: " + index);
        // Stored before the checks so the bridge can compute the following index.
        currentLinkIndex = index;

        // A link is shown only when the index is in range, its open type is application:once and
        // the customer is new. For example, with two such links and a new customer, indexes 0 and
        // 1 are shown in turn and index 2 reaches verifyCustomer. A returning customer skips
        // straight to verifyCustomer.
        if (startLinks != null && startLinks.size() > 0 && index < startLinks.size()) {
            StartLink link = startLinks.get(index);
            if (link.getOpen_type().equals("application:once")) {
                if (isNewCustomer) {
                    mainLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    String rawUrl = link.getLink();
                    // Every [customer_cd] placeholder is replaced with the current code, which is
                    // empty unless the bridge has already supplied one.
                    String filteredUrl = rawUrl.replace("[customer_cd]", customerCd);
                    webView.loadUrl(filteredUrl);
                    return;
                }
            }

        }

        //< グローバルなイベントリンクがないため、店舗に入る。
        verifyCustomer();
    }


    /**
     * 顧客情報の確認。未登録の場合、ANDROID_IDを取得し、サーバーに顧客情報を登録。
     */
    private void verifyCustomer() {
        Log.e(TAG, "verifyCustomer");
        System.out.println("customerCd: " + customerCd);
        // With a stored customer code, the flow goes straight to verifyShops; otherwise the device
        // is registered first using its ANDROID_ID.
        if (customerCd == null || customerCd.equals("")) {
            String deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.e(TAG, "ANDROID_ID: " + deviceID);

            // When ANDROID_ID is null or empty, no request is sent and the flow stops here,
            // leaving the current screen as it is.
            if (deviceID != null && !deviceID.equals("")) { //< ANDROID_IDを取得できたか確認。（取得できない場合、誤った通信をしないように、処理を中止）


                try {
                    Log.e(TAG, "verifyCustomer... Sending registration to server...");
                    // < サーバーに顧客情報を登録。
                    HttpRequestManager.RequestCallback callback = new HttpRequestManager.RequestCallback() {
                        @Override
                        public void onSuccess(String response) {

                            // A response without a usable customer_cd leaves customerCd unchanged,
                            // but the sent flag is still stored and verifyShops still runs.
                            if (response != null) {
                                Log.d(TAG, "verifyCustomer... " + response);
                                try {
                                    //< Json形式でテキストデータを読み込む。
                                    JsonObject jsonObject = new JsonParser().parse(response).getAsJsonObject();
                                    String cd = jsonObject.get("customer_cd").getAsString();
                                    String loginId = jsonObject.get("customer_login_id").getAsString();
                                    Log.e(TAG, "cd: " + cd + ", loginId: " + loginId);

                                    if (cd != null && !cd.equals("")) {
                                        customerCd = cd;
                                        saveCustomerCd(cd);
                                        if (loginId != null) {
                                            saveCustomerLoginId(loginId);
                                        }

                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception: " + e.getMessage());
                                }
                            }

                            SharedPreferences.Editor editor = PortalPreferences.getInstance().getPrefs().edit();
                            // Recorded whether or not a code came back.
                            editor.putBoolean("isRegistrationSent", true); //< 登録送信済みフラグをONに。
                            editor.commit();

                            verifyShops();
                        }

                        @Override
                        public void onError(String errCode) {
                            Log.e(TAG, "ERROR: " + errCode);
                            showDialog(getResources().getString(R.string.net_connection_error), true,
                                    new MessageDialog.MessageDialogListener() {
                                        @Override
                                        public void onOkClicked() {
                                            finish();
                                        }
                                    });
                        }
                    };
                    apiClient = HttpRequestManager.getInstance();
                    // Tagged with TAG so that onPause can cancel it.
                    apiClient.postRequest("https://app.shop-portal.example/admin/v1/set_customer_cd?uid=" + deviceID, null, TAG, callback);

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } else {
            verifyShops();
        }
    }

    private void verifyShops() {
        // Picks the shop whose code matches the saved selection, or else the only shop when there
        // is exactly one. With no shops or several, it drops the push code and shows the list. For
        // example, saved code 0 with three shops shows the list, while a saved code that matches
        // the second shop opens that shop directly.
        Log.e(TAG, "verifyShops... shopArrayList.size(): " + shops.size());

        int selectedIndex = -1;
        if (selectedShopCd > 0 && shops.size() > 0) {

            for (int i = 0; i < shops.size(); i++) {
                Shop shop = shops.get(i);
                if (shop.getCd() == selectedShopCd) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        Shop shopToOpen = null;
        if (selectedIndex >= 0) { //< 前回終了時に選択していた店舗
            shopToOpen = shops.get(selectedIndex);

        } else {
            if (shops.size() == 1) {    //< 店舗が1つだけの場合も、自動選択。
                shopToOpen = shops.get(0);
            } else {
                pushCd = null;  //< リストから選択した場合、プッシュ通知のイベントを無視。
                showShopList();
                return;
            }
        }


        openShop(shopToOpen);
    }


    private void showShopList() {
        Log.e(TAG, "updateRecyclerView");

        // Hides the start-link page and shows the list; tapping a shop goes through openShop.
        webView.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);

        ShopAdapter adapter = new ShopAdapter(shops);
        adapter.setShopClickListener(new ShopAdapter.ShopListener() {
            @Override
            public void onShopClick(Shop shop) {
                openShop(shop);
            }
        });

        shopList.setAdapter(adapter);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Cancels requests registered under TAG and drops apiClient. Each later request fetches
        // the instance again with getInstance.
        if (apiClient != null) {
            apiClient.cancelRequests(TAG);
            apiClient = null;
        }
    }

    @Override
    protected void onRestart() {
        Log.i(TAG, "onRestart .....");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume .....");
        super.onResume();

        // Handles a scan stored by onActivityResult exactly once, then clears it so a later resume
        // does not send it again.
        if (qrScanned) {
            handleScannedUrl(scannedCode);
            qrScanned = false;
            scannedCode = null;
        }

    }
}
