/*
 * Shows a paged list of items for the page described by MainActivity.currentPageLayout, fetched by
 * POST and cached in PortalDatabase. Each response is saved into the database, and
 * updateRecyclerView then rebuilds the whole adapter from the database while keeping the scroll
 * position; onCreate clears the cached rows for the list type first. Paging is driven by the
 * scroll listener and swipe-to-refresh through loadPage, guarded by isLoading and isLastPage, and
 * requests carry pageId so onStop can cancel just them. Item taps mark the item read, open a link
 * or a detail dialog whose links come back to onExternalUrl, and then tell the host through
 * ListFragmentListener.
 */
package jp.co.renvivia.c6develop.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.renvivia.c6develop.MainActivity;
import jp.co.renvivia.c6develop.adapters.ListItemAdapter;
import jp.co.renvivia.c6develop.dialogs.ItemDetailDialog;
import jp.co.renvivia.c6develop.models.ListItem;
import jp.co.renvivia.c6develop.models.ListsJSON;
import jp.co.renvivia.c6develop.models.PageLayout;
import jp.co.renvivia.c6develop.utils.CustomWebViewClient;
import jp.co.renvivia.c6develop.utils.HttpRequestManager;
import jp.co.renvivia.c6develop.utils.PortalDatabase;
import net.ultra_chichi.app.R;

/**
 * Also serves as the UrlHandler for ItemDetailDialog, so links tapped inside the dialog are routed
 * to onExternalUrl.
 */
public class ListFragment extends Fragment implements CustomWebViewClient.UrlHandler {

    /** CLASS FIELDS */
    public static final String TAG = "d";

    /** LISTENER INTERFACE */
    public interface ListFragmentListener {
        /**
         * Called after every non-null item tap, whether or not an action was started.
         */
        void onItemActionDone();
    }

    /** INSTANCE FIELDS */
    private ListFragmentListener listener;

    /**
     * Tag for this fragment's HTTP requests, taken from the layout in onCreate.
     */
    private String pageId;
    /**
     * Last page number requested; set to 1 on a first load and rolled back when a later load
     * fails.
     */
    private int page;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Snapshot read from the database in updateRecyclerView; the adapter is built on it.
     */
    private ArrayList<ListItem> items;

    private HttpRequestManager apiClient;

    /**
     * Blocks paging on the first onScrolled after a fresh load; that callback then clears it.
     */
    private boolean isFirstLoad = true;
    /**
     * True from sending a request until its callback runs; loadPage returns early while it is set.
     */
    private boolean isLoading = false;
    /**
     * Set when a response is empty or unparsable, and after every success for single-request list
     * types.
     */
    private boolean isLastPage = false;

    /**
     * Item code from a push, given as the pushCd argument; used once to open the matching item.
     */
    private String pushCd;

    /** LIFECYCLE METHODS */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Admin links decide below whether this fragment adds options menu items, so
        // onCreateOptionsMenu runs only when some exist.
        Log.i(TAG, "onCreateView.. ");

        // enable the options menu for the admin links
        if (MainActivity.currentPageLayout.getAdmin_links() != null &&
                MainActivity.currentPageLayout.getAdmin_links().size() > 0)
            setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.main_list);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) { super.onScrollStateChanged(view, newState); }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                LinearLayoutManager lm = (LinearLayoutManager) view.getLayoutManager();
                int total = lm.getItemCount();
                int current = lm.findLastVisibleItemPosition();

                // Loads the next page when the last visible row is within the final two: with 20
                // rows, position 18 or 19 triggers it. The first onScrolled after a fresh load
                // never pages.
                if (current >= (total - 2) && !(isLastPage) && !(isFirstLoad)) {
                    loadPage(false);
                }

                isFirstLoad = false;
            }
        });

        // setup the swipe to refresh part of the fragment
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull resets paging, so loadPage(true) starts again from page 1.
                isFirstLoad = true;
                isLastPage = false;

                loadPage(true);
            }
        });

        // Sends the first request as soon as the view exists; its response fills the list.
        loadPage(true);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach activity");
        super.onAttach(activity);

        // Both overloads can run during one attach; this one keeps a listener already set, while
        // the Context overload below always reassigns it. A host without the interface only logs,
        // leaving listener null so taps skip the callback.
        if (listener != null) return;

        if (activity instanceof ListFragmentListener) {
            listener = (ListFragmentListener) activity;
        } else {
            Log.e(TAG, activity.getClass().getSimpleName() + " must implement ListFragmentListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach context");
        super.onAttach(context);

        if (context instanceof ListFragmentListener) {
            listener = (ListFragmentListener) context;
        } else {
            Log.e(TAG, context.getClass().getSimpleName() + " must implement ListFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        // Reads the push code, records the request tag and clears cached rows for the list type,
        // so the list shows only rows saved by this fragment's own requests.
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            pushCd = getArguments().getString("pushCd");

            Log.e(TAG, "pushCd: " + pushCd);
        }

        //save the current page id for later request cancellation
        pageId = MainActivity.currentPageLayout.getPage_id();

        // clear the cached items of this list type
        PortalDatabase.getInstance().deleteListItems(MainActivity.currentPageLayout.getList_type());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Each admin link gets an item id and order equal to its index in getAdmin_links, counting
        // from 0; the staff_menu items follow.
        int order = 0;

        for (PageLayout.AdminLink link : MainActivity.currentPageLayout.getAdmin_links()) {
            menu.add(0, order, order, link.getName());
            order ++;
        }

        inflater.inflate(R.menu.staff_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Left empty: only external links are handled here.
     */
    @Override
    public void onLocalLink(WebView view, String url) {
        // no local url in dialog
    }

    @Override
    public void onExternalUrl(String url) {

        // if is contact by LINE Link
        if (url.startsWith("line://")) {
            Log.d(TAG, "LINE...");

            try {
                // open the LINE url
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);

            } catch (ActivityNotFoundException e) {
                // ActivityNotFoundException means no installed app handles the URL, so a short
                // message asks the user to install it.
                Toast.makeText(getActivity(), "LINEアプリをインストールしてください。", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return;
        }

        // if is contact by Twitter link
        if (url.startsWith("twitter://")) {
            Log.d(TAG, "twitter...");

            try {
                // open the twitter url
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);

            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "twitterアプリをインストールしてください。", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            return;
        }

        // if is contact by Facebook link
        if (url.startsWith("fb://")) {
            Log.d(TAG, "facebook");

            try {
                // open the Facebook app
                String facebookUrl = "";
                // The link form depends on the installed app's versionCode; NameNotFoundException
                // below means the package is not installed.
                if (getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) { //newer versions of fb app
                    facebookUrl = "fb://facewebmodal/f?href=https://www.facebook.com/" + facebookUrl;
                } else { //older versions of fb app
                    facebookUrl = "fb://page/" + facebookUrl;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(facebookUrl));
                startActivity(intent);
            } catch (PackageManager.NameNotFoundException ex) {
                Toast.makeText(getActivity(), "Facebookアプリをインストールしてください。", Toast.LENGTH_SHORT).show();
            }

            return;
        }

        try {

            // if is contact by Mail link
            if (url.startsWith("mailto:")) {
                // ACTION_SENDTO with a mailto: URI offers only email apps.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);

            } else {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

        } catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onStop(){
        Log.d(TAG, "onStop...");

        // Stops the spinner so it is not left running when the request is cancelled below.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }

        // Cancels only requests tagged with this page's id.
        if (apiClient != null) apiClient.cancelRequests( pageId );

        super.onStop();
    }

    /** PRIVATE METHODS */

    private void updateRecyclerView() {
        Log.d(TAG, "updating recyclerView");

        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Remembers the first visible row so the rebuilt list scrolls back there at the end,
        // unless a pushed item replaces it.
        int currentPosition = lm.findFirstVisibleItemPosition();

        // The old adapter is detached before items is replaced with a fresh list from the
        // database.
        recyclerView.setAdapter(null);

        // Rows are selected by shop code, list type and all-shop flag of the current layout.
        items = PortalDatabase.getInstance().getListItems(
                MainActivity.currentPageLayout.getShop_cd(),
                MainActivity.currentPageLayout.getList_type(),
                MainActivity.currentPageLayout.getAll_shop_flg());

        ListItemAdapter adapter = new ListItemAdapter(items, MainActivity.currentPageLayout.getList_type());
        adapter.setListItemListener(new ListItemAdapter.ListItemListener() {
            @Override
            public void onItemClick(ListItem item, boolean skipAction) {

                // Marks the item read with the current shop's code as the last key, before any
                // action runs.
                if (item != null) {
                    //更新item未读消息
                    PortalDatabase.getInstance().markAsRead(
                            item.getCd(),
                            item.getShop_cd(),
                            item.getType(),
                            MainActivity.shop.getCd());

                    Log.d(TAG, item.getAction());
                    if (!skipAction) {
                        // Only global:link items with a non-empty link leave the app; every other
                        // action opens the detail dialog.
                        if (item.getAction().equals("global:link") && !item.getLink().equals("")) {
                            Uri uri = Uri.parse(item.getLink());

                            // 创建Intent，使用默认的浏览器打开该链接
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                            startActivity(intent);

                        } else {
                            // if is an internal item
                            ItemDetailDialog dialog = ItemDetailDialog.newInstance(item);
                            // The dialog reports link taps back to this fragment's UrlHandler
                            // methods.
                            dialog.setWebLinkListener(ListFragment.this);
                            dialog.show(getFragmentManager(), ListFragment.TAG);

                        }
                    }

                    if (listener != null) listener.onItemActionDone();
                }
            }
        });

        recyclerView.setAdapter(adapter);

        //如果是  push过来的，优先跳转到指定的Task
        if (pushCd != null && !pushCd.equals("") && items.size() > 0) {

            for (int i = 0; i < items.size(); i++) {
                // Compares with the part after the first dash: "push-42" gives "42"; without a
                // dash indexOf is -1, so the whole code is used.
                if (items.get(i).getCd().equals(pushCd.substring(pushCd.indexOf("-") + 1))) {
                    final int pos = i;
                    currentPosition = pos;
                    // click the item after 0.1s
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.findViewHolderForAdapterPosition(pos).itemView.performClick();
                        }
                    }, 100);

                    // The search stops at the first match; pushCd is then cleared either way, so a
                    // push opens an item at most once.
                    break;
                }
            }

            //只执行一次，然后就清空吧
            pushCd = null;
        }

        // Scrolls to the remembered row, or to the pushed item when one matched.
        lm.scrollToPosition(currentPosition);
    }

    /**
     * Requests one page: isFirst resets to page 1, otherwise asks for the next page. Nothing is
     * sent when the layout has no list type or a request is still running.
     */
    private void loadPage(final boolean isFirst) {

        //如果类型是空的，那么就返回
        if (MainActivity.currentPageLayout.getList_type() == null) {
            return;
        }

        if (isLoading) {
            return;
        }

        // check if it is first time to load the list, and set the page parameter
        if (isFirst) {
            page = 1;
        } else {
            page += 1;
        }

        // The callback shares isLoading and page with later calls; it always clears isLoading,
        // even on a null response.
        HttpRequestManager.RequestCallback callback = new HttpRequestManager.RequestCallback() {
            @Override
            public void onSuccess(String res) {
                refreshLayout.setRefreshing(false);

                if (res != null) {
                    Log.d(TAG, res);

                    try {
                        com.google.gson.Gson g = new com.google.gson.Gson();
                        ListsJSON response = g.fromJson(res, ListsJSON.class);

                        // A non-empty page is added to the database and the whole list redrawn; an
                        // empty one marks the end.
                        if (response.getData() != null && response.getData().size() > 0) {

                            ArrayList<ListItem> items = response.getData();
                            PortalDatabase.getInstance().saveListItems(items, MainActivity.currentPageLayout.getList_type());

                            updateRecyclerView();
                        } else {
                            // if no more data for this lists, show last page reach
                            isLastPage = true;
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "Exception: " + e.getMessage());

                        isLastPage = true;
                    }
                }

                // recommend and notification lists come in one response without paging, so any
                // success ends paging for them.
                if (MainActivity.currentPageLayout.getList_type() == null ||
                    MainActivity.currentPageLayout.getList_type().matches( "^(recommend|notification)$")) {
                    isLastPage = true;
                }

                isLoading = false;
            }

            @Override
            public void onError(String error) {
                isLoading = false;
                // Rolls back the increment so the same page is retried: a failed page 4 returns
                // page to 3, and the next scroll asks for 4 again.
                if (!isFirst) page -= 1;

                refreshLayout.setRefreshing(false);
            }
        };

        // All-shop lists use shop code 0 in the URL; others use the layout's own shop code.
        final int shopCd = (MainActivity.currentPageLayout.getAll_shop_flg() == 1) ? 0 : MainActivity.currentPageLayout.getShop_cd();
        // The URL takes the form .../admin/v1/<list_type>/<shopCd>/<page>?customer_cd=<code>, with
        // the page segment left out for recommend and notification.
        StringBuilder url = new StringBuilder( "https://app.store.example/admin/v1/" + MainActivity.currentPageLayout.getList_type() + "/" + shopCd );
        if (MainActivity.currentPageLayout.getList_type().matches( "^(recommend|notification)$")) {
            //不需要page参数
        } else {
            url.append("/" + page);
        }

        url.append("?customer_cd=" + MainActivity.customerCd );

        apiClient = HttpRequestManager.getInstance();
        // The pageId tag lets onStop cancel these requests together.
        apiClient.postRequest(url.toString(), null, pageId, callback);

        isLoading = true;
    }

}
