/*
 * Hosts one shop's screen. onCreate loads the selected shop, its theme colours and its page
 * layouts from PortalDatabase and the stored preferences, builds the drawer and footer menus from
 * them, and opens a first page chosen from a push code, from saved state or from the first footer
 * entry. Footer taps, drawer items, web-view links, list callbacks, push intents, back presses and
 * layout refreshes all go through changePageLayout, which maps a layout's action or board to a
 * fragment and swaps it in with showFragment. The static currentPageLayout, together with
 * pageHistory, pushCd and footerLayouts, is the state these paths share, and showFragment reads
 * currentPageLayout, so that field must be set first. Between onStart and onStop a timer polls
 * connectivity and swaps in an error view; HTTP calls go through the HttpRequestManager singleton
 * and are cancelled by TAG in onPause.
 */
package jp.co.renvivia.c6develop;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.renvivia.c6develop.adapters.DrawerMenuAdapter;
import jp.co.renvivia.c6develop.dialogs.ItemDetailDialog;
import jp.co.renvivia.c6develop.dialogs.MessageDialog;
import jp.co.renvivia.c6develop.dialogs.OthersMenuDialog;
import jp.co.renvivia.c6develop.fragments.AutoLayoutFragment;
import jp.co.renvivia.c6develop.fragments.ChatFragment;
import jp.co.renvivia.c6develop.fragments.CheckInFragment;
import jp.co.renvivia.c6develop.fragments.ListFragment;
import jp.co.renvivia.c6develop.fragments.OthersDialogFragment;
import jp.co.renvivia.c6develop.fragments.WebFragment;
import jp.co.renvivia.c6develop.models.BaseJSON;
import jp.co.renvivia.c6develop.models.ListItem;
import jp.co.renvivia.c6develop.models.PageLayout;
import jp.co.renvivia.c6develop.models.PageLayoutsJSON;
import jp.co.renvivia.c6develop.models.Shop;
import jp.co.renvivia.c6develop.utils.AppUtils;
import jp.co.renvivia.c6develop.utils.CaptureActivityPortrait;
import jp.co.renvivia.c6develop.utils.CustomWebViewClient;
import jp.co.renvivia.c6develop.utils.HttpRequestManager;
import jp.co.renvivia.c6develop.utils.PortalDatabase;
import jp.co.renvivia.c6develop.utils.PortalPreferences;

import net.ultra_chichi.app.R;

/**
 * Implements the callbacks of fragments, dialogs and the web-view client so they all report back
 * to this one navigation hub; the LocationListener methods only forward a new fix to
 * postGpsLocation.
 */
public class MainActivity extends AppCompatActivity
        implements
        LocationListener,
        OthersMenuDialog.OthersMenuListener,
        AutoLayoutFragment.RefreshLayoutListener,
        ListFragment.ListFragmentListener,
        CustomWebViewClient.UrlHandler
{
    /**
     * Used both as the log tag and as the request tag that onPause passes to cancelRequests.
     */
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set in onCreate from Firebase and the secure settings; checkCustomer appends each to its
     * query only when it is non-empty.
     */
    public static String fcmToken;
    public static String androidId;
    /**
     * Static, so it outlives this instance; onCreate overwrites it from the stored selectedShopCd,
     * and a null shop skips the whole drawer, footer and page setup.
     */
    public static Shop shop;
    /**
     * Read from preferences with an empty-string default and appended as-is to several request
     * URLs.
     */
    public static String customerCd;
    public static String customerLoginId;
    /**
     * The page on screen. Its name is the fragment tag, so the findFragmentByTag lookups in
     * handleFragmentBack and onBackPressed only work while it matches the page passed to the last
     * showFragment call.
     */
    public static PageLayout currentPageLayout;

    /**
     * Hidden when there are no footer entries or when the current page is not one of them.
     */
    private View footerScroller;
    private LinearLayout footerMenuContainer;
    private LinearLayout footerCenterButton;
    private ImageView toolbarLogo;
    private TextView toolbarTitle;
    /**
     * Shown in place of drawerLayout by the network monitor while there is no connection.
     */
    private LinearLayout netErrorContent;
    private Button finishButton;

    private HttpRequestManager apiClient;
    private Timer networkTimer;
    private TimerTask networkCheckTask;

    /**
     * Set in onActivityResult and consumed in onResume, so the scanned URL is handled only after
     * the activity has resumed.
     */
    private boolean qrScanned = false;
    private String qrResult;
    /**
     * Stack of page_id strings: changePageLayout pushes the page being left and onBackPressed pops
     * it; the same id is not pushed twice in a row.
     */
    private ArrayList<String> pageHistory;
    /**
     * Resource id of the drawable named toolbar_logo, or 0 when getIdentifier finds none.
     */
    private int toolbarLogoId;
    /**
     * Push code from the launching or new intent; changePageLayout clears it on every call, so it
     * affects at most the next ListFragment created.
     */
    private String pushCd;
    private LocationManager locationManager;

    /**
     * The web view that asked for a QR scan; it is kept until the scan request finishes so it can
     * be reloaded, then set to null.
     */
    private WebView webView;

    /**
     * Holds the one message dialog that may be open; showMessageDialog dismisses it before showing
     * another.
     */
    private MessageDialog alertDialog;

    /**
     * Reloaded in onRefresh and searched by page_id in onLocalLink and onBackPressed.
     */
    public ArrayList<PageLayout> pageLayouts;   // サーバーから取得したPageLayoutの全リスト
    public ArrayList<PageLayout> drawerPageLayouts;   // ドロワー用のPageLayoutリスト
    /**
     * Index 0 is treated as the home page; when there are more than five entries, those from index
     * 4 on are reached through the others menu.
     */
    public ArrayList<PageLayout> footerLayouts; // フッター用のPageLayoutリスト

    private DrawerLayout drawerLayout;
    private RecyclerView drawerMenuList;

    /**
     * Settings row 0 from PortalDatabase; keys such as text_color, table_background_color and the
     * navigation colours style the drawer and footer.
     */
    private HashMap<String, String> themeColors;

    /**
     * Shared by every footer button, so a tap on any button within 1000 ms of the last accepted
     * tap is ignored.
     */
    private long lastClickTime = 0;

    /**
     * Stops the refresh indicator of the current AutoLayoutFragment once a layout refresh ends,
     * whether it succeeded or failed. The fragment is found by the current page name, the tag
     * showFragment gave it, so currentPageLayout must be non-null.
     */
    private void handleFragmentBack(){
        Fragment f = getSupportFragmentManager().findFragmentByTag(currentPageLayout.getName());
        if (f instanceof AutoLayoutFragment) {
            Log.d(TAG, "戻れます。。。");
            ((AutoLayoutFragment) f).stopRefreshing();
        }
    }

    private void startGps(){
        // Only logs; it requests no location updates and does not assign locationManager.
        Log.d(TAG, "startGPS");
        // 位置情報の取得は無効
        Log.d(TAG, "  Config.USE_GPS is false.");
    }

    private void stopGps(){
        // When a manager is held, unregisters this activity from location updates, logging
        // permission and other errors, then drops the reference so a second call does nothing.
        Log.d(TAG, "stopGPS");
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Log.e(TAG, "Fail to remove location listeners... Permission not granted");
            } catch (Exception e) {
                Log.e(TAG, "Fail to remove location listeners... ignore", e);
            }
            locationManager = null;
        }
    }

    private void postGpsLocation(Location location) {
        // Posts the fix to the geo endpoint only when it is not exactly 0,0 and the login id is
        // non-empty. The request carries TAG, so onPause can cancel it, and no callback, so any
        // reply is ignored.
        Log.e(TAG, "LastLocation: " + location);
        final double lat = location.getLatitude();
        final double lng = location.getLongitude();

        if (!(lat == 0 && lng == 0) && !customerLoginId.equals("")) {
            Map<String, String> homenetParams = new HashMap<String, String>();
            homenetParams.put("accountInfo[]", customerLoginId + "@members.example");
            homenetParams.put("lat", String.valueOf(lat));
            homenetParams.put("lng", String.valueOf(lng));
            apiClient = HttpRequestManager.getInstance();
            apiClient.postRequest("https://geo.example/api/mpa/setGPS", homenetParams, TAG, null);
        }
    }

    private void showFragment(Fragment fragment, boolean back){
        // Swaps the main content to the given fragment and tags it with currentPageLayout's name,
        // so callers must set currentPageLayout to the new page first. It also hides the keyboard
        // and recolours the footer for that page. With back set to true the transaction joins the
        // fragment back stack; changePageLayout passes false and handles going back through
        // pageHistory.
        Log.d(TAG, "changeMainFragmentTo");

        if (fragment != null) {
            hideKeyboard();
            updateFooterColors();

            // The first footer entry counts as home and shows the logo drawable when one exists
            // (id above 0); every other page shows its name as the title. Requires footerLayouts
            // to hold at least one entry.
            if (currentPageLayout.equals(footerLayouts.get(0)) && toolbarLogoId > 0) {
                toolbarLogo.setImageResource(toolbarLogoId);
                toolbarLogo.setVisibility(View.VISIBLE);
                toolbarTitle.setVisibility(View.GONE);
            } else {
                toolbarTitle.setText(currentPageLayout.getName());
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarLogo.setVisibility(View.GONE);
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_fragment_content, fragment, currentPageLayout.getName());
            if (back) {
                ft.addToBackStack(null);
            }
            ft.commit();
        } else {
            Log.d(TAG, "fragment is null");
        }
    }

    private void showMessageDialog(String message, boolean finish, final MessageDialog.MessageDialogListener listener) {
        // Closes any open dialog first; message, finish flag and listener go straight to
        // MessageDialog.newInstance.
        dismissAlertDialog();

        alertDialog = MessageDialog.newInstance(message, finish, listener);
        alertDialog.show(getSupportFragmentManager(), "MyAlertDialog");
    }

    /*
     * PageLayoutの選択
     */
    private void selectPageLayout(PageLayout selectedPageLayout, boolean forcePageSwitch){
        // Usual entry point for a page change; backpressed is false, so the page being left is
        // pushed onto pageHistory.
        changePageLayout(selectedPageLayout, forcePageSwitch, false);
    }

    /*
     * フッターまたはドロワーからアクション指定で選択された（リンク選択も含む）
     */
    private void changePageLayout(PageLayout selectedPageLayout, boolean forcePageSwitch, boolean backpressed){
        // Central navigation step. A null selection, or the page already shown when
        // forcePageSwitch is false, only clears pushCd and returns. Otherwise the action is
        // checked first (share, others menu, sign out, shop list, app settings) and then the board
        // picks the fragment class. Actions that open another screen create no fragment, so
        // currentPageLayout and the history stay as they were.
        Log.d(TAG, "changePageLayout: ");


        if (selectedPageLayout == null) {
            Log.d(TAG, "pageLayout is null");
        }

        // The drawer is closed even when the selection turns out to change nothing.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        if (selectedPageLayout == null || (currentPageLayout != null && currentPageLayout.equals(selectedPageLayout) && !forcePageSwitch)) {
            pushCd = null;
            return;
        }

        Log.d(TAG, "selectedPageLayout: " + selectedPageLayout.getName() +
                ", action: " + selectedPageLayout.getAction() +
                ", board: " + selectedPageLayout.getBoard() +
                ", isWeb: " + selectedPageLayout.getIs_web()
        );

        Fragment frag = null;

        // getAction() is compared without a null check, so every layout reaching this line needs a
        // non-null action, as the layouts built by hand in this file set one.
        if (selectedPageLayout.getAction().equals("mycolle:introduce")) {
            //お友達紹介
            sharePageLayout(selectedPageLayout);
        } else if (selectedPageLayout.getAction().equals("others_menu")) {
            frag = new OthersDialogFragment();
            ArrayList<PageLayout> items = new ArrayList<PageLayout>();
            // The others menu lists footer entries from index 4 on, the same ones the fifth footer
            // button stands for; seven footer entries give items 4, 5 and 6.
            for (int i = 4; i < footerLayouts.size(); i++) {
                items.add(footerLayouts.get(i));
            }
            ((OthersDialogFragment)frag).setItems(items);
        } else if (selectedPageLayout.getAction().equals("local:signout")) {
            //ログアウト
            signOut();
        } else if (selectedPageLayout.getAction().equals("local:shoplist")) {
            //ショップ一覧へ
            openShopList();
        } else if (selectedPageLayout.getAction().equals("local:setting")) {
            //アプリ環境設定に移動
            openAppSettings();

        } else {
            // ShopDetailTabAccessMap always uses WebFragment; ShopDetailTabAutoLayout uses
            // WebFragment when is_web is 1 and AutoLayoutFragment otherwise. A null or unknown
            // board leaves frag null, and nothing changes on screen.
            if (selectedPageLayout.getBoard() != null &&
                    (selectedPageLayout.getBoard().equals("ShopDetailTabAutoLayout") || selectedPageLayout.getBoard().equals("ShopDetailTabAccessMap"))) {
                if (selectedPageLayout.getIs_web() == 1 || selectedPageLayout.getBoard().equals("ShopDetailTabAccessMap")) {
                    frag = new WebFragment();
                } else {
                    frag = new AutoLayoutFragment();
                }
            } else if (selectedPageLayout.getBoard() != null && selectedPageLayout.getBoard().equals("ShopDetailTabList")) {
                frag = new ListFragment();
                Log.e(TAG, "pushCd: " + pushCd);
                // The list gets the push code only when it is non-empty; since pushCd is cleared
                // right after, list pages opened later receive none.
                if (pushCd != null && !pushCd.equals("")) {
                    Bundle args = new Bundle();
                    args.putString("pushCd", pushCd);
                    frag.setArguments(args);
                }
            } else if (selectedPageLayout.getBoard() != null && selectedPageLayout.getBoard().equals("ShopDetailTabContact")) {
                frag = new ChatFragment();
            } else if (selectedPageLayout.getBoard() != null && selectedPageLayout.getBoard().equals("MycolleBeaconViewStoryboard")) {
                frag = new CheckInFragment();
            }
        }

        // Reached by every call that got past the early return, so a push code applies to at most
        // one navigation.
        pushCd = null;
        if (frag != null) {
            // Pushes the page being left unless this is a back navigation, the page has no
            // page_id, or that id already sits on top; leaving page A while the history is [X, A]
            // adds nothing.
            if (currentPageLayout != null && currentPageLayout.getPage_id() != null &&
                    !backpressed && (pageHistory.size() == 0 || !pageHistory.get(pageHistory.size()-1).equals(currentPageLayout.getPage_id()))) {
                pageHistory.add(currentPageLayout.getPage_id());
            }
            // Set before showFragment, which reads it for the tag, the toolbar and the footer
            // highlight.
            currentPageLayout = selectedPageLayout;
            showFragment(frag, false);
        }
    }

    /**
     * Accepts only http or https URLs on the members host; anything else shows an error. An
     * accepted URL is posted with customer_cd added, and the reply decides the message. webView,
     * set when onLocalLink started the scan, is reloaded on an ok status and cleared on every
     * outcome.
     */
    private void handleScannedUrl(String url) {

        if (!isMembersUrl(url)) {
            showMessageDialog("撮影された画像からURLを取得できませんでした。", true, null);
            webView = null;
            return;
        }

        String separator = url.contains("?") ? "&" : "?";

        HttpRequestManager.RequestCallback callback = new HttpRequestManager.RequestCallback() {
            @Override
            public void onSuccess(String response) {

                String message = "処理に失敗しました。再度お試しください。";

                // A null reply keeps the generic failure message; unparseable JSON, or a null
                // status, lands in the catch and asks the user to check the QR code.
                if (response != null) {
                    try {
                        BaseJSON jsonObject = (new Gson()).fromJson(response, BaseJSON.class);
                        if (jsonObject.getStatus().equals("ok")) {
                            message = "ご来店頂きありがとうございます!お客様にスタンプを発行しました！";

                            try {
                                // A failed reload is only logged, so the success dialog still
                                // appears.
                                webView.reload();
                            } catch (Exception e) {
                                Log.e(TAG, "Trying to reload webView error: "+ e.getLocalizedMessage());
                            }
                        } else {
                            // The server's error text replaces the generic one only when it is
                            // non-empty.
                            if (jsonObject.getErrMsg() != null && ! jsonObject.getErrMsg().equals("")) {
                                message = jsonObject.getErrMsg();
                            }
                        }
                    } catch (Exception e) {
                        message = "処理に失敗しました。QRコードを確認してください。";
                    }
                }
                showMessageDialog(message, true, null);
                webView = null;
            }

            @Override
            public void onError(String error) {
                String message = "通信処理に失敗しました。再度お試しください。";
                showMessageDialog(message, true, null);
                webView = null;
            }
        };

        apiClient = HttpRequestManager.getInstance();
        // Uses the postRequest overload without the TAG argument that the other calls in this file
        // pass.
        apiClient.postRequest(url + separator + "customer_cd=" + customerCd, null, callback);
    }

    private boolean isMembersUrl(String url) {
        if (url == null || !url.matches("^(https?)://members\\.example([:/?#].*)?$")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equals(scheme) || "https".equals(scheme))
                && "members.example".equals(uri.getHost());
    }

    private void sharePageLayout(PageLayout shareLayout) {
        // Sends the layout's web_url as plain text through the system chooser, so the user picks
        // the app to share with.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");//指定MIME型
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "お友達紹介です。");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareLayout.getWeb_url());

        String title = "選択してください。";
        startActivity(Intent.createChooser(shareIntent, title));
    }

    private void checkCustomer() {
        // Reports the customer code, plus the device id and push token when present, as query
        // parameters; with no token the query is customer_cd=C&uid=U. No callback is passed, so
        // the reply is not read.
        StringBuilder params = new StringBuilder("customer_cd=" + customerCd);

        if (androidId != null && !androidId.equals("")) {
            params.append("&uid="+androidId);
        }

        if (fcmToken != null && !fcmToken.equals("")) {
            params.append("&tkn="+fcmToken);
        }

        apiClient = HttpRequestManager.getInstance();
        apiClient.postRequest("https://members.example/admin/v1/customer_check?" + params.toString(), null, TAG, null);
    }

    private PageLayout getPushCdPageLayout(){
        // Maps pushCd to a page. A code with a dash targets the list board and uses the text
        // before the first dash as list type, with mailmaga and push both meaning notification;
        // exactly chat targets the contact board; any other code matches nothing. The first layout
        // matching on list type, or on board when there is no list type, wins; null means no
        // match.
        Log.d(TAG, "getPushCdPageLayout...");

        PageLayout targetPageLayout = null;
        if (pushCd != null && !pushCd.equals("") && pageLayouts != null && pageLayouts.size() > 0) {
            String targetBoard = "";
            String targetListType = "";
            if (pushCd.contains("-")) {
                targetBoard = "ShopDetailTabList";
                String[] arr = pushCd.split("-");
                // push-12 gives list type notification and coupon-5 gives coupon; a code starting
                // with a dash leaves an empty list type, so the match falls back to the
                // ShopDetailTabList board.
                if (arr[0].matches("^(mailmaga|push)$")) {
                    targetListType = "notification";
                } else {
                    targetListType = arr[0];
                }
            } else if (pushCd.equals("chat")) {
                targetBoard = "ShopDetailTabContact";
            }
            if (!targetBoard.equals("")) {
                for (PageLayout pLayout : pageLayouts) {
                    if (!targetListType.equals("")) {
                        if (targetListType.equals(pLayout.getList_type())) {
                            targetPageLayout = pLayout;
                            break;
                        }
                    } else {
                        if (targetBoard.equals(pLayout.getBoard())) {
                            targetPageLayout = pLayout;
                            break;
                        }
                    }
                }
            }
        }

        return targetPageLayout;
    }

    private void dismissAlertDialog() {
        // Errors from dismiss are ignored and the field is cleared either way, so the next dialog
        // always starts fresh.
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
        } catch (Exception ignore) {
        }
        alertDialog = null;
    }

    private void setupDrawerMenu() {
        // Reloads the drawer layouts for the current shop and installs a new adapter. Taps go
        // through selectPageLayout without force, so tapping the page already shown only closes
        // the drawer.
        drawerPageLayouts = PortalDatabase.getInstance().getDrawerLayouts(shop.getCd());

        DrawerMenuAdapter drawerMenuAdapter = new DrawerMenuAdapter(drawerPageLayouts);
        drawerMenuAdapter.setItemClickListener(new DrawerMenuAdapter.DrawerItemListener() {
            @Override
            public void onItemClick(PageLayout pageLayout) {
                selectPageLayout(pageLayout, false);
            }
        });
        drawerMenuList.setAdapter(drawerMenuAdapter);
    }

    private void setupFooterMenu(){
        // Rebuilds the footer buttons from the database. With up to five entries each button gets
        // an equal weight; with more, each is a fixed fifth of the screen width, the fifth slot
        // becomes an others button and the loop stops there. An empty list hides the footer.
        footerMenuContainer.removeAllViews();
        footerLayouts = PortalDatabase.getInstance().getFooterLayouts(shop.getCd());

        if (footerLayouts == null || footerLayouts.size() == 0) {
            footerScroller.setVisibility(View.GONE);
            return;
        }
        int footerLength = footerLayouts.size();

        Log.d(TAG, "footer icons: "+ footerLength);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (footerLength <= 5){
            lp.width = 0;
            lp.weight = 1f;
        } else {
            // A screen 1080 pixels wide gives 216-pixel buttons, so five of them fill the row.
            int targetWidth = getResources().getDisplayMetrics().widthPixels/5;
            lp.width = targetWidth;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Integer itemCd;
        String itemName;
        StringBuilder stringBuilder;

        for (int i = 0; i < footerLength; i++) {
            final PageLayout footerLayout = footerLayouts.get(i);

            // The view tag and click handling use the layout cd, or -1 for the others button,
            // which opens the others dialog instead of a page.
            itemCd = 0;
            stringBuilder = new StringBuilder();
            stringBuilder.append("{");

            if (footerLength > 5 && i == 4) {
                itemCd = -1;
                itemName = getResources().getString(R.string.others);
                stringBuilder.append("fa-ellipsis-h");
            } else {
                itemCd = footerLayout.getCd();
                itemName = footerLayout.getName();
                boolean isFaIcon = false;
                try {
                    // The icon is used only if its name, with dashes turned into underscores,
                    // names a FontAwesomeIcons constant; an unknown or null icon fails here and
                    // falls back to fa-cog. The braces form Iconify's {icon-name} markup.
                    FontAwesomeIcons.valueOf(footerLayouts.get(i).getIcon().replaceAll("-", "_"));
                    isFaIcon = true;
                } catch (Exception ignore) {}

                stringBuilder.append((footerLayout.getIcon() != null && isFaIcon) ? footerLayout.getIcon() : "fa-cog");
            }

            stringBuilder.append("}");

            final FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.footer_menu_item, null);
            fl.setTag(itemCd);
            IconTextView icon = (IconTextView)fl.findViewById(R.id.footer_menu_icon_text);
            icon.setText(stringBuilder.toString());

            TextView name = (TextView)fl.findViewById(R.id.footer_menu_name);
            name.setText(itemName);

            TextView badge = (TextView)fl.findViewById(R.id.footer_menu_badge);
            badge.setText(Integer.toString(footerLayout.getBadge()));

            int badgeType = 0;

            Log.d(TAG, "-- ListType: "+ footerLayout.getList_type() +", BadgeType: "+ badgeType);
            if (footerLayout.getBadge() <= 0) {
                // ToDo: BadgeType毎に該当する件数を取得する
            }

            badge.setVisibility(View.GONE);

            final int finalItemCd = itemCd;
            // The theme text colour is applied to every button, and updateFooterColors then
            // repaints the buttons when the current page matches one of them.
            Integer textColor = AppUtils.getColor(themeColors, "text_color");

            if (textColor != null) {
                name.setTextColor(textColor);
                icon.setTextColor(textColor);
            }

            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    long currentClickTime = new Date().getTime();

                    // Taps at 0, 600 and 1200 ms fire at 0 and 1200 only, because a dropped tap
                    // does not move lastClickTime.
                    if (currentClickTime - lastClickTime > 1000) {
                        if (finalItemCd == -1) {
                            showOthersDialog();
                        } else {
                            selectPageLayout(footerLayout, false);
                        }
                        lastClickTime = currentClickTime;
                    }
                }
            });
            fl.setLayoutParams(lp);
            footerMenuContainer.addView(fl);

            if (itemCd == -1) {
                // othersの場合は処理を抜ける
                break;
            }
        }
    }

    private void showOthersDialog() {
        // Acts only when the footer has more than five entries, the same case in which the others
        // button exists. It builds a layout by hand with cd 0 and action others_menu so that
        // changePageLayout opens OthersDialogFragment.
        Log.d(TAG, "displayOthersDialog");

        if (footerLayouts.size() > 5) {
            PageLayout othersLayout = new PageLayout();
            othersLayout.setCd(0);
            othersLayout.setName(getResources().getString(R.string.others));
            othersLayout.setAction("others_menu");

            selectPageLayout(othersLayout, false);
        }
    }

    private void updateFooterColors(){
        // Highlights the footer button that matches the current page and shows the footer, or
        // hides the whole footer when the page is not a footer entry. Matching is by cd; entries
        // at index 4 or beyond, and the others menu itself, map to the fifth button, so with seven
        // entries a current page at index 6 highlights button 4. Requires currentPageLayout to be
        // non-null.
        Log.d(TAG, "toggleFooterMenuColor");

        if (footerLayouts == null) {
            return;
        }

        if (footerLayouts.size() == 0) {
            return;
        }

        int selectedIndex = -1;
        if (currentPageLayout.getAction() != null && currentPageLayout.getAction().equals("others_menu")) {
            selectedIndex = 4;
        } else {
            for (int i = 0; i < footerLayouts.size(); i++) {
                if (footerLayouts.get(i).getCd() == currentPageLayout.getCd()) {
                    if (i <= 3) {
                        selectedIndex = i;
                    } else {
                        selectedIndex = 4;
                    }
                    break;
                }
            }
        }

        Log.d(TAG, "index: "+ selectedIndex);

        if (selectedIndex > -1) {
            FrameLayout fl;
            IconTextView icon;
            TextView name;
            for (int i = 0; i < footerMenuContainer.getChildCount(); i++) {
                fl = (FrameLayout)footerMenuContainer.getChildAt(i);
                icon = (IconTextView)fl.findViewById(R.id.footer_menu_icon_text);
                name = (TextView)fl.findViewById(R.id.footer_menu_name);

                if (selectedIndex == i) {
                    int selectedColor = ContextCompat.getColor(this, R.color.colorPrimary);
                    icon.setTextColor(selectedColor);
                    name.setTextColor(selectedColor);
                } else {
                    icon.setTextColor(ContextCompat.getColor(this, R.color.footerMenuItem));
                    name.setTextColor(ContextCompat.getColor(this, R.color.footerMenuItem));
                }
            }
            footerScroller.setVisibility(View.VISIBLE);
        } else {
            footerScroller.setVisibility(View.GONE);
        }
    }

    private void startNetworkMonitor(){
        // Checks connectivity on the timer thread after 1 s and then every 5 s, and applies the
        // result on the UI thread. Losing the connection hides the main layout and shows the error
        // view; regaining it swaps them back and reloads the current page. The visibility checks
        // make each change act once, so while the state holds steady nothing happens.
        networkCheckTask = new TimerTask() {
            @Override
            public void run() {
                ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo ninfo = cm.getActiveNetworkInfo();

                final boolean connected = ninfo != null && ninfo.isConnectedOrConnecting();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (!connected) {
                            if (netErrorContent.getVisibility() == View.VISIBLE) {
                                return;
                            }
                            drawerLayout.setVisibility(View.GONE);
                            netErrorContent.setVisibility(View.VISIBLE);
                        } else {
                            if (drawerLayout.getVisibility() == View.VISIBLE) {
                                return;
                            }
                            netErrorContent.setVisibility(View.GONE);
                            drawerLayout.setVisibility(View.VISIBLE);
                            // Forced so the page is rebuilt although it is already current; with
                            // no current page, changePageLayout simply returns.
                            selectPageLayout(currentPageLayout, true);
                        }
                    }
                });
            }
        };

        networkTimer = new Timer();
        networkTimer.schedule(networkCheckTask, 1000, 5000);
    }

    private void stopNetworkMonitor() {
        // Timer.cancel stops further runs, but a task already running can still post one UI
        // update; a fresh Timer is made on the next onStart.
        Log.d(TAG, "stopTimer");

        if (networkTimer != null) {
            networkTimer.cancel();
            networkTimer = null;
        }
    }

    private void openAppSettings() {
        // Opens the system details page for this app's package in a new task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openShopList() {
        // Resets the stored shop selection to 0 and goes back to HomeActivity, finishing this one;
        // commit writes synchronously, so the value is stored before HomeActivity starts.
        SharedPreferences.Editor editor = PortalPreferences.getInstance().getPrefs().edit();
        editor.putInt("selectedShopCd", 0);
        editor.commit();

        Intent i = new Intent(this, HomeActivity.class);

        startActivity(i);
        finish();
    }

    private void signOut() {
        // Asks the server to reset this device's token, then clears every stored preference and
        // opens RegistrationActivity. The device id and token are read fresh here rather than
        // taken from the static fields, and the reply is not read.
        StringBuilder params = new StringBuilder("customer_cd=" + customerCd);

        String uid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uid != null && !uid.equals("")) {
            params.append("&uid="+uid);
        }

        // This local variable shadows the static fcmToken, which stays unchanged.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        if (fcmToken != null && !fcmToken.equals("")) {
            params.append("&tkn="+fcmToken);
        }

        //サーバーにトークンをリセットするリクエスト
        apiClient = HttpRequestManager.getInstance();
        apiClient.postRequest("https://members.example/admin/v1/reset_token?" + params.toString(), null, TAG, null);


        //端末からデータの削除
        SharedPreferences.Editor editor = PortalPreferences.getInstance().getPrefs().edit();
        editor.clear();
        editor.commit();

        Intent i = new Intent(this, RegistrationActivity.class);
        startActivity(i);
        finish();
    }

    private void hideKeyboard() {
        // Runs on the UI thread; when nothing has focus, getCurrentFocus() returns null and the
        // resulting exception is caught and logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager ipm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    ipm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }
        });
    }

    private void startQrScanner() {
        // Starts the ZXing scanner for QR codes only, in a portrait capture activity with
        // orientation locked; the result comes back through onActivityResult under
        // IntentIntegrator.REQUEST_CODE.
        IntentIntegrator qrReader = new IntentIntegrator(this);
        qrReader.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        qrReader.setOrientationLocked(true);
        qrReader.setCaptureActivity(CaptureActivityPortrait.class);
        qrReader.initiateScan();
    }

    /*
     * WebView関連
     */
    @Override
    public void onLocalLink(WebView view, String param) {
        // Handles in-app links from a web view. The value qr_reader_open keeps the calling view
        // and starts a scan; any other value is looked up as a page_id and the first matching
        // layout opens. webView is cleared first so a view from an earlier scan is not reloaded.
        Log.d(TAG, "onLocalLinkClicked... " + param);
        webView = null;

        if (param.equals("qr_reader_open")) {
            webView = view;
            startQrScanner();
        } else {
            // page_idの一覧からマッチするものを探す
            if (pageLayouts != null && pageLayouts.size() > 0) {
                for (PageLayout pageLayout : pageLayouts) {
                    // getPage_id() is compared directly, so every loaded layout needs a non-null
                    // page_id for this loop.
                    if (pageLayout.getPage_id().equals(param)) {
                        selectPageLayout(pageLayout, false);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onPageSelected(PageLayout pageLayout) {
        // Callback from the list fragment; it takes the same path as a drawer tap.
        selectPageLayout(pageLayout, false);
    }

    @Override
    public void onExternalUrl(String param) {
        if (param.startsWith("line://")) {
            Log.d(TAG, "LINE...");
            String errorMessage = "LINEアプリをインストールしてください。";

            try {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(param));
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                showMessageDialog(errorMessage, true, null);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

        } else if (param.startsWith("twitter://")) {
            Log.d(TAG, "twitter...");
            String errorMessage = "twitterアプリをインストールしてください。";

            try {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(param));
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // twitter not installed
                showMessageDialog(errorMessage, true, null);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

        } else if (param.startsWith("fb://")) {
            Log.d(TAG, "facebook");
            String errorMessage = "Facebookアプリをインストールしてください。";
            PackageManager packageManager = getPackageManager();
            try
            {
                String url;

                // The package lookup also tests whether the app is installed:
                // NameNotFoundException shows the install prompt. The version code chooses between
                // two deep-link forms, and param itself is used in neither.
                if (packageManager.getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850)
                {
                    // コンテンツページに飛ぶスキーム
                    url ="fb://facewebmodal/f?href=https://www.facebook.com/" + "";
                }
                else
                {
                    // ページに飛ぶスキーム
                    url = "fb://page/" + "";
                }

                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                //インストールされていない
                showMessageDialog(errorMessage, true, null);
            }

        } else {
            try {
                if (param.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(param));
                    startActivity(i);
                } else {
                    Uri uri = Uri.parse(param);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onItemActionDone() {
        // Rebuilding the footer resets its colours to the theme text colour, so the highlight is
        // applied again afterwards.
        setupFooterMenu();
        updateFooterColors();
    }

    /*
     * AutoLayoutFragment関連
     */
    @Override
    public void onRefresh() {
        // Pull-to-refresh. It fetches every layout for the customer and, when the reply has data,
        // clears four tables, saves the new layouts, rebuilds drawer and footer, reloads
        // pageLayouts and shows the current page again if its cd still exists, else the first
        // footer page. The refresh indicator stops on success and on error; a reply without data
        // changes nothing.
        HttpRequestManager.RequestCallback callback = new HttpRequestManager.RequestCallback() {
            @Override
            public void onSuccess(String response) {

                handleFragmentBack();

                String errorMessage = null;

                if (response != null) {
                    Log.d(TAG, response);
                    try {
                        PageLayoutsJSON jsonObject = (new Gson()).fromJson(response, PageLayoutsJSON.class);

                        if (jsonObject.getData() != null) {
                            // The tables are cleared only after the reply parsed and carried data,
                            // so a reply that fails to parse keeps the cached layouts.
                            PortalDatabase.getInstance().clearTable("layout");
                            PortalDatabase.getInstance().clearTable("layout_detail");
                            PortalDatabase.getInstance().clearTable("slider_images");
                            PortalDatabase.getInstance().clearTable("admin_link");
                            ArrayList<PageLayout> pageLayouts = jsonObject.getData();

                            PortalDatabase.getInstance().saveLayouts(pageLayouts);
                            //情報の更新
                            setupDrawerMenu();
                            setupFooterMenu();

                            // Read back from the database for the current shop, the same way
                            // onCreate loads it, rather than taken straight from the reply.
                            MainActivity.this.pageLayouts = PortalDatabase.getInstance().getLayouts(shop.getCd(), null);

                            boolean currentPageLayoutStillExists = false;
                            for (PageLayout layout : MainActivity.this.pageLayouts) {
                                // The fresh object replaces currentPageLayout before the reselect
                                // so the page shows updated data; force is needed because it
                                // counts as the page already shown.
                                if (layout.getCd() == currentPageLayout.getCd()) {
                                    currentPageLayoutStillExists = true;
                                    currentPageLayout = layout;
                                    break;
                                }
                            }
                            if (currentPageLayoutStillExists) {
                                selectPageLayout(currentPageLayout, true);
                            } else {
                                if (footerLayouts != null && footerLayouts.size() > 0) {
                                    selectPageLayout(footerLayouts.get(0), true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "エラー");
                        errorMessage = "アプリ用データの取得できません。";
                    }

                    if (errorMessage != null && !errorMessage.equals("")) {
                        showMessageDialog(errorMessage, true, null);
                    }
                }
            }

            @Override
            public void onError(String error) {
                handleFragmentBack();
            }
        };

        apiClient = HttpRequestManager.getInstance();
        apiClient.postRequest("https://members.example/admin/v1/layouts?customer_cd=" + customerCd, null, TAG, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only records the scan; handleScannedUrl runs later from onResume, so the request and its
        // dialog start after the activity has resumed. A cancelled scan has null contents and sets
        // nothing.
        Log.d(TAG, "onActivityResult");

        switch(requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                Log.d(TAG, "  IntentIntegrator.REQUEST_CODE");
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null && result.getContents() != null) {
                    qrScanned = true;
                    qrResult = result.getContents();

                    Log.d(TAG, "QR Scanned: " + qrResult);
                }
                break;
            default:
                Log.d(TAG, "  default");
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    /*
     *　override function
     */
    @Override
    public void onBackPressed() {
        // Back goes in this order: close the drawer; else step back in a WebFragment's own
        // history; else pop pageHistory; else the default back. Popping skips ids missing from
        // pageLayouts: history [A, X, B] with B gone pops B, then opens X. If no id is found,
        // changePageLayout gets null and nothing changes, but the emptied history lets the next
        // back use the default.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            Fragment frag = null;
            try {
                // The catch covers a null currentPageLayout, as when no shop was loaded.
                frag = getSupportFragmentManager().findFragmentByTag(currentPageLayout.getName());
            } catch (Exception ignored) {
            }
            boolean handled = false;
            if (frag != null && frag instanceof WebFragment) {
                if (((WebFragment)frag).canGoBack()) {
                    Log.d(TAG, "戻れます。。。");
                    ((WebFragment)frag).goBack();
                    handled = true;
                }
            }

            if (!handled) {
                if (pageHistory != null && pageHistory.size() > 0) {
                    PageLayout pl = null;
                    do {
                        String targetId = pageHistory.get(pageHistory.size()-1);

                        for (PageLayout pageLayout : pageLayouts) {
                            if (pageLayout.getPage_id().equals(targetId)) {
                                pl = pageLayout;
                                break;
                            }
                        }

                        pageHistory.remove(pageHistory.size() -1);

                    } while (pl == null && pageHistory.size() > 0);

                    // backpressed is true so the page being left is not pushed again, which keeps
                    // back from bouncing between two pages.
                    changePageLayout(pl, false, true);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When the activity handles a configuration change itself, the footer is rebuilt for the
        // new width (a fifth of widthPixels with more than five entries) and its highlight is
        // restored.
        super.onConfigurationChanged(newConfig);

        setupFooterMenu();
        updateFooterColors();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: theme colours, push code and a fresh history are set before
        // inflation; customer data is read and checkCustomer sent before the shop loads; drawer
        // and footer are built before pageLayouts, so footerLayouts exists when the first page is
        // picked.
        Log.e(TAG, "onCreate .....");
        super.onCreate(savedInstanceState);

        themeColors = PortalDatabase.getInstance().getSettings(0);
        pushCd = getIntent().getStringExtra("push_cd");
        pageHistory = new ArrayList<String>();
        currentPageLayout = null;   // a page of an earlier MainActivity is no page of this history
        androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        fcmToken = FirebaseInstanceId.getInstance().getToken();

        setContentView(R.layout.activity_main);

        //背景画像の設定
        int background_id = getResources().getIdentifier("app_back", "drawable", getPackageName());
        // The optional drawable app_back becomes the background; getIdentifier returns 0 when it
        // is missing, which skips this step.
        if (background_id > 0) {
            View mainContent = findViewById(R.id.main_activity_view);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mainContent.setBackground(getResources().getDrawable(background_id));
            } else {
                mainContent.setBackgroundDrawable(getResources().getDrawable(background_id));
            }
        }

        // Stays 0 when no toolbar_logo drawable exists, and showFragment then shows the text title
        // even on the home page.
        toolbarLogoId = getResources().getIdentifier("toolbar_logo", "drawable", getPackageName());

        SharedPreferences prefs = PortalPreferences.getInstance().getPrefs();
        customerCd = prefs.getString("customerCd", "");
        customerLoginId = prefs.getString("customerLoginId", "");
        checkCustomer();

        int selectedShopCd = prefs.getInt("selectedShopCd", 0);
        // A null shop leaves the drawer, footer and first page unset, so only the toolbar is
        // shown.
        shop = PortalDatabase.getInstance().getShop(selectedShopCd);

        //レイアウト構築
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A null title lets the custom toolbar logo and title views show instead.
        getSupportActionBar().setTitle(null);

        toolbarLogo = (ImageView)findViewById(R.id.toolbar_logo);
        toolbarTitle = (TextView)findViewById(R.id.toolbar_title);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawerLayout.setDrawerListener(drawerToggle);

        // Called after the listener is attached so the drawer icon matches the drawer's current
        // open or closed state.
        drawerToggle.syncState();

        netErrorContent = (LinearLayout)findViewById(R.id.net_error_content);
        finishButton = (Button)findViewById(R.id.app_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (shop != null) {
            View headerView = findViewById(R.id.nav_header_main);
            if (shop.getName() != null) {
                TextView navTitle = (TextView) headerView.findViewById(R.id.nav_header_title);
                navTitle.setText(shop.getName());
            }

            if (shop.getMenu_iconimage() != null) {
                CircleImageView iconImage = (CircleImageView) headerView.findViewById(R.id.nav_header_image);
                Glide.with(this).load(shop.getMenu_iconimage()).into(iconImage);
            }

            if (shop.getMenu_backimage() != null) {
                com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions();
                options.centerCrop().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE);
                ImageView backgroundImage = (ImageView) headerView.findViewById(R.id.nav_header_background_image);

                Glide.with(this).load(shop.getMenu_backimage()).apply(options).into(backgroundImage);
            }

            drawerMenuList = (RecyclerView)findViewById(R.id.drawer_menu_list);

            // The colour is parsed from a theme string; a malformed value is logged and the drawer
            // keeps its default background.
            if (themeColors.containsKey("table_background_color") && !themeColors.get("table_background_color").equals("")) {
                try {
                    drawerMenuList.setBackgroundColor(Color.parseColor(themeColors.get("table_background_color")));
                } catch (Exception e) {
                    Log.e(TAG, "ドロアーの背景色の設定ができません。");
                }
            }

            setupDrawerMenu();

            footerScroller = findViewById(R.id.main_footer_scroller);
            footerMenuContainer = (LinearLayout)findViewById(R.id.main_footer);

            footerCenterButton = (LinearLayout)findViewById(R.id.footer_center_button);
            // With a border colour, the bar gets a drawable with a 1-pixel stroke in that colour
            // and the centre button an oval with a grey 3-pixel ring, both filled with the
            // background colour when one is set. Without a border colour, a background colour
            // paints the bar flat and still applies the oval; with neither colour both keep their
            // layout defaults.
            Integer fColor = AppUtils.getColor(themeColors, "navigation_background_color");
            Integer bColor = AppUtils.getColor(themeColors, "navigation_border_color");

            GradientDrawable outerCircle = new GradientDrawable();
            outerCircle.setShape(GradientDrawable.OVAL);
            if (fColor != null) {
                outerCircle.setColor(fColor);
            }
            outerCircle.setStroke(3, Color.parseColor("#CCCCCC"));

            if (bColor != null) {
                GradientDrawable circle = new GradientDrawable();
                circle.setStroke(1, bColor);

                if (fColor != null) {
                    circle.setColor(fColor);
                    outerCircle.setColor(fColor);
                }


                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    footerMenuContainer.setBackgroundDrawable(circle);
                    footerCenterButton.setBackgroundDrawable(outerCircle);
                } else {
                    footerMenuContainer.setBackground(circle);
                    footerCenterButton.setBackground(outerCircle);
                }
            } else {
                if (fColor != null) {
                    footerMenuContainer.setBackgroundColor(fColor);

                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        footerCenterButton.setBackgroundDrawable(outerCircle);
                    } else {
                        footerCenterButton.setBackground(outerCircle);
                    }
                }
            }

            setupFooterMenu();

            pageLayouts = PortalDatabase.getInstance().getLayouts(shop.getCd(), null);

            // The first page is the push code's page, else the layout whose cd was saved (searched
            // among drawer layouts only), else the first footer entry; with none of these, no
            // fragment is shown.
            PageLayout firstLayout = null;

            if (pushCd != null && !pushCd.equals("")) {
                Log.d(TAG, "push_cd: "+ pushCd);
                firstLayout = getPushCdPageLayout();
            } else {
                // Restoring the selectedLayoutCd.
                if (savedInstanceState != null) {
                    // getInt returns 0 when no cd was saved, which matches only a drawer layout
                    // whose cd is 0.
                    int selectedLayoutCd = savedInstanceState.getInt("selectedLayoutCd");
                    Log.d(TAG, "savedInstanceState: selectedLayoutCd = " + selectedLayoutCd);
                    if (drawerPageLayouts != null && drawerPageLayouts.size() > 0) {
                        for (PageLayout tempLayout : drawerPageLayouts) {
                            if (tempLayout.getCd() == selectedLayoutCd) {
                                firstLayout = tempLayout;
                                Log.d(TAG, "encontrado el pageLayout " + selectedLayoutCd);
                                break;
                            }
                        }
                    }
                }
            }

            //画面のセットアップ
            if (firstLayout == null && footerLayouts != null && footerLayouts.size() > 0) {
                firstLayout = footerLayouts.get(0);
            }

            // currentPageLayout was reset to null above, so a non-null first layout is not skipped
            // as already shown.
            selectPageLayout(firstLayout, true);
        } else {
            Log.d(TAG, "selectedShop is null");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e(TAG, "onCreateOptionsMenu...");

        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy .....");
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        postGpsLocation(location);
    }

    @Override
    protected void onNewIntent(Intent intent){
        // For an intent sent to the running activity, a push code that maps to a page forces a
        // switch to it. An unmatched code stays in pushCd until the next changePageLayout call, so
        // a list page opened by that call still receives it.
        Log.e(TAG, "onNewIntent .....");
        super.onNewIntent(intent);

        pushCd = intent.getStringExtra("push_cd");
        if (pushCd != null && !pushCd.equals("")) {
            Log.d(TAG, "push_cd: " + pushCd);
            PageLayout selectedPageLayout = getPushCdPageLayout();
            if (selectedPageLayout != null) {
                selectPageLayout(selectedPageLayout, true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The my-page item opens this customer's member page in an ItemDetailDialog that reports
        // link taps back here. Any other item counts as an admin link indexed by its order: a web
        // layout built by hand (cd 0, AutoLayout board, is_web 1) is made from currentPageLayout's
        // admin_links and opens in a WebFragment. A bad index or missing links is caught and
        // logged.
        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId() + " >>> " + android.R.id.home);

        if (item.getItemId() == R.id.goto_my_page) {
            ListItem openTarget = new ListItem();
            openTarget.setAction("local:link");
            openTarget.setLink("https://members.example/appview/member_night_init.php?cd=" + customerCd);

            ItemDetailDialog dialog = ItemDetailDialog.newInstance(openTarget);
            dialog.setWebLinkListener(this);
            dialog.show(getSupportFragmentManager(), TAG);
        } else {
            // Other options.
            try {
                int selectedAdminLinkIndex = item.getOrder();

                Log.d(TAG, "onOptionsItemSelected: " + selectedAdminLinkIndex);

                PageLayout selectedLayout = new PageLayout();
                selectedLayout.setCd(0);
                selectedLayout.setName(currentPageLayout.getAdmin_links().get(selectedAdminLinkIndex).getName());
                selectedLayout.setWeb_url(currentPageLayout.getAdmin_links().get(selectedAdminLinkIndex).getUrl());
                selectedLayout.setBoard("ShopDetailTabAutoLayout");
                selectedLayout.setIs_web(1);
                selectedLayout.setAction("");
                selectPageLayout(selectedLayout, false);
            } catch (Exception e) {
                Log.e(TAG, "MenuItemに異常があります: " + e.getLocalizedMessage());
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Cancels every request tagged TAG and drops the client; each request method fetches the
        // singleton again, so later calls still work.
        Log.i(TAG, "onPause .....");
        super.onPause();

        if (apiClient != null) {
            apiClient.cancelRequests(TAG);
            apiClient = null;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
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

        // Handles a scan recorded by onActivityResult once; the flag and text are reset right
        // after the request starts.
        if (qrScanned) {
            handleScannedUrl(qrResult);
            qrScanned = false;
            qrResult = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the cd is saved; onCreate matches it against drawer layouts, so a page found only
        // in the footer falls back to the first footer entry.
        super.onSaveInstanceState(outState);

        if (currentPageLayout != null) {
            outState.putInt("selectedLayoutCd", currentPageLayout.getCd());
        }
    }

    @Override
    protected void onStart() {
        // Pairs with onStop, so the network timer and the GPS hooks run only while the activity is
        // visible; every start creates a new Timer.
        Log.i(TAG, "onStart .....");
        super.onStart();

        startNetworkMonitor();
        startGps();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onStop() {
        // Stops the timer and releases location updates started in onStart.
        Log.i(TAG, "onStop .....");
        super.onStop();

        stopNetworkMonitor();
        stopGps();
    }
}
