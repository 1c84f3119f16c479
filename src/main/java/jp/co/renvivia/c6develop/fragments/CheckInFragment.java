/*
 * Shows a server page in a WebView and, once the page loads, checks Bluetooth and location
 * permission, downloads the customer's beacon list by POST, then binds to the AltBeacon service
 * and ranges all beacons. Each status change and the final match are pushed into the page through
 * the JavaScript function beaconCallback via notifyJs. The server list in beacons and the action
 * mode are shared between the HTTP callback and the range notifier, and the mode picks which area
 * size a detected beacon must be within. The order is fixed: page finished, readiness check,
 * fetchBeacons, startRanging, onBeaconServiceConnect, then stopRanging on the first match or in
 * onPause.
 */
package jp.co.renvivia.c6develop.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import jp.co.renvivia.c6develop.MainActivity;
import jp.co.renvivia.c6develop.models.MyBeacon;
import jp.co.renvivia.c6develop.models.MyBeaconJSON;
import jp.co.renvivia.c6develop.utils.HttpRequestManager;
import net.ultra_chichi.app.R;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Acts as its own BeaconConsumer, so the beacon manager binds to this fragment and calls back
 * onBeaconServiceConnect once the service is up.
 */
public class CheckInFragment extends Fragment implements BeaconConsumer {

    /** CLASS FIELDS */
    public static final String TAG = "c";

    /** INSTANCE FIELDS */
    private View rootView;
    /**
     * Created in onCreateView and driven by notifyJs on the UI thread; onPause stops any load in
     * progress.
     */
    private WebView webView;
    private TextView messageView;

    /**
     * Application-wide AltBeacon manager; taken in onCreate so checkBeaconReady can use it before
     * any binding, and taken again in startRanging.
     */
    private BeaconManager beaconManager;
    /**
     * Set only by fetchBeacons; onPause cancels all its requests and clears it.
     */
    private HttpRequestManager apiClient;

    //定义传入的action参数
    private String action ;
    //save the ibeacon data
    private ArrayList<MyBeacon> beacons;

    /** LIFECYCLE METHODS */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        beaconManager = BeaconManager.getInstanceForApplication( getActivity() );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_check_in, container, false);
        webView = (WebView) rootView.findViewById(R.id.check_in_fragment_web_view);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.getSettings().setJavaScriptEnabled(true);

        // Clears both the memory and the disk cache, so the page is fetched again from the server
        // each time the view is created.
        webView.clearCache(true);

        // initialize the url of webView
        String url = "https://backend.example/api/mpa/viewBeaconInfo?domain=app.store.example&login_id=" + MainActivity.customerLoginId;
        //页面传递的参数赋值
        Bundle bundle = getArguments();
        // The act argument decides the mode; when the argument or its value is absent the fragment
        // runs as a check-in, which makes the range notifier use each beacon's visiting area
        // instead of its accounting area.
        if (bundle != null && bundle.getString("act") != null){
            action = bundle.getString("act");

        }else {
            action = "checkIn";
        }

        // The mode is also sent to the page, for example ending the URL with &act=checkIn by
        // default.
        url += "&act="+action;

        System.out.println(TAG+ " url: " +url);
        webView.loadUrl(url);

        /*
         * start the beacon checks once the page has loaded
         */
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // check the beacon status (if beacon is ready, if permission of beacon is existed)
                try {
                    // Runs on every finished page load in this WebView, so each load repeats the
                    // readiness check and the beacon fetch; any exception in here is dropped
                    // silently.
                    boolean isBeaconReady = checkBeaconReady();

                    // When not ready, checkBeaconReady has already shown the reason, so nothing
                    // more is done here.
                    if (isBeaconReady) {
                        showStatus( getString(R.string.check_in_starting) );

                        fetchBeacons();
                    }
                } catch (Exception e) {}
            }
        });

        // initialize the webView status message
        messageView = (TextView) rootView.findViewById(R.id.visit_store_fragment_message);

        return rootView;
    }

    /**
     * This and the next two overrides fulfil BeaconConsumer by delegating to the host activity, so
     * they need the fragment to be attached; getActivity() is null otherwise.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return getActivity().bindService( intent, connection, flags );
    }

    @Override
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        getActivity().unbindService( connection );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Pausing tears down all three activities: pending HTTP calls, page loading and beacon
     * ranging.
     */
    @Override
    public void onPause() {
        super.onPause();

        //cancel the http requests if they exist
        if (apiClient != null) {
            apiClient.cancelAll();
            apiClient = null;
        }

        if (webView != null)
            webView.stopLoading();

        // Called even when ranging never started; stopRanging catches and prints any error from
        // unbind.
        stopRanging();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** PRIVATE METHODS */

    //发送页面返回请求结果
    private void notifyJs(String msg, final MyBeacon beacon) {
        // Builds the callback argument by plain concatenation: showStatus("x") gives {"msg" :
        // "x"}, while a match adds beaconCd, uuid, major and minor as string fields. The result is
        // wrapped in single quotes as beaconCallback('...').
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"msg\" : \"" + msg + "\"");

        if (beacon != null) {
            sb.append(", \"beaconCd\" : \"" + beacon.getCd() +
                    "\",  \"uuid\" : \"" + beacon.getUuid() +
                    "\", \"major\" : \"" + beacon.getMajor() +
                    "\", \"minor\" : \"" + beacon.getMinor() + "\"");
        }

        sb.append("}");

        final String json = sb.toString();

        Log.d(TAG, "call js function: javascript: beaconCallback('" + json + "')");

        // When the fragment is detached, getActivity() returns null and the resulting exception is
        // logged here instead of thrown.
        try {
            // the WebView is called on the UI thread
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // evaluateJavascript exists from KitKat (API 19); older devices run the same
                    // call through a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("beaconCallback('" + json + "')", null);
                    } else {
                        webView.loadUrl("javascript:beaconCallback('" + json + "')");
                    }
                }
            });

        } catch (Exception e){
            Log.d(TAG, "EXCEPTION: " +e.getMessage());
        }

    }

    //function to fetch beacon list from server
    private void fetchBeacons() {
        // initialize http client
        apiClient = HttpRequestManager.getInstance();

        // The list is accepted only when status is "ok" and data holds at least one beacon; it is
        // stored before ranging starts because the range notifier reads it. A null response shows
        // nothing, and a parse failure shows the connection error.
        HttpRequestManager.RequestCallback callback = new HttpRequestManager.RequestCallback() {

            @Override
            public void onSuccess(String res) {

                if (res != null) {
                    Log.d(TAG, "Beacon: " +res);

                    try {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        MyBeaconJSON response = gson.fromJson(res, MyBeaconJSON.class);

                        if (response.getStatus().equals("ok") && response.getData() != null && response.getData().size() > 0) {
                            // if the beacon is searching - update the message
                            showStatus(getString(R.string.check_in_default_message));

                            // save the beacons in client
                            beacons = response.getData();

                            // start beacon searching activity
                            startRanging();

                        } else {
                            showStatus(getString(R.string.check_in_server_data_error_message));
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Exception: " + e.getMessage());

                        showStatus(getString(R.string.check_in_server_connection_error_message));
                    }
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError: " + error);
                showStatus(getString(R.string.check_in_server_connection_error_message));
            }
        };

        // Posts with no body; the customer is identified only by the login_id query value.
        apiClient.postRequest("https://backend.example/api/mpa/getBeacon?domain=app.store.example&login_id=" + MainActivity.customerLoginId, null, callback);
    }

    private void startRanging() {

        Log.d(TAG, "startSearchBeacon...");

        beaconManager = BeaconManager.getInstanceForApplication( getActivity() );

        // register the iBeacon layout
        beaconManager.getBeaconParsers().add( new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24") );
        // ranging through the beacon service, which isBound(this) in the range notifier relies on
        // (the library's default from Android 8 on is its scan jobs, for which isBound stays false)
        beaconManager.setEnableScheduledScanJobs(false);

        // Binding starts the beacon service; the library then calls onBeaconServiceConnect on this
        // consumer.
        beaconManager.bind( this );
    }

    private void stopRanging() {
        Log.d(TAG, "stopSearchBeacon...");
        try {
            // Unbinding makes isBound false, which the range notifier checks before using any
            // result.
            beaconManager.unbind( this );
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // check if the device is supported for Beacon service and whether the access is permitted
    // it is only used to check whether the beacon is ready to use
    private boolean checkBeaconReady() {
        // Starts false so the exception path reports not ready; true comes only from the
        // permission branch.
        boolean result = false;

        try {
            // check whether the beacon service is supported on the device
            if (!beaconManager.checkAvailability()) {
                Log.e(TAG, "beacon error...");

                //beacon is not supported on this device
                showStatus( getString(R.string.check_in_bluetooth_error) );

                return false;
            }

            // from android 6.0 (sdk version code 23) on,
            // it need to check if the access to the gps or beacon is permitted
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    getActivity().checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ||
                    getActivity().checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {

                // Fine or coarse location permission is enough; below Android 6.0 the first
                // condition short-circuits, so checkSelfPermission is never called there.
                result = true;

            } else {
                Log.e(TAG, "SDK > 23 beacon permission error...");

                //access to beacon is not permitted by user
                showStatus( getString(R.string.check_in_permission_error) );

                result = false;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // checkAvailability throws when the device has no Bluetooth LE
            showStatus( getString(R.string.check_in_bluetooth_error) );
        }

        return result;
    }

    // show status to user by notifying web interface for current message content
    private void showStatus(String msg) {
        // Status messages carry no beacon, so the page receives only the msg field.
        notifyJs(msg, null);
    }

    /** BEACON SERVICE METHODS */

    @Override
    public void onBeaconServiceConnect() {
        Log.d(TAG, "onBeaconServiceConnect...");

        // The notifier's beacons parameter shadows the field, so the server list is reached as
        // CheckInFragment.this.beacons.
        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                // Results can still arrive after stopRanging; once unbound they are ignored.
                if( !beaconManager.isBound( CheckInFragment.this ) ) {
                    //失去状态时，就中断返回
                    return;
                }

                System.out.println("Region: "+region.toString());

                if (beacons != null && beacons.size() > 0) {
                    boolean isFounded = false;

                    // Detected beacons are tried in the order given; the first one that matches a
                    // server entry ends both loops.
                    for (Beacon beacon : beacons) {
                        try {
                            String uuid = beacon.getId1().toString();
                            int major = Integer.parseInt(beacon.getId2().toString());
                            int minor = Integer.parseInt(beacon.getId3().toString());
                            // Distance in metres becomes whole centimetres, truncated: 0.427 m
                            // gives 42.
                            int distanceCm = (int)(beacon.getDistance() * 100);

                            String info = "UUID: " + uuid + ", major: " + major + ", minor: " + minor + ", and is about " + beacon.getDistance() + " meters away (" + distanceCm +"cm.).";
                            Log.d(TAG, info);

                            // check if the detected beacon should be visited by client
                            for (MyBeacon b : CheckInFragment.this.beacons) {
                                // Server major and minor arrive as strings and are parsed to int,
                                // so "07" equals a detected 7.
                                int beacon_major = Integer.parseInt( b.getMajor() );
                                int beacon_minor = Integer.parseInt( b.getMinor() );

                                //定义传入的值,如果在传入页面了就是签到用户,按照签到的值进行判断
                                int safeDistance = Math.max((action.equals("checkIn")) ? b.getBeacon_visiting_area() : b.getBeacon_accounting_area(), 10);

                                // The area value is compared with centimetres and never below 10:
                                // an area of 50 matches a beacon at 42 cm but not at 51 cm, and an
                                // area of 5 still matches up to 10 cm. UUID, major and minor must
                                // all agree as well.
                                if (b.getUuid().equals(uuid) &&
                                        beacon_major == major && beacon_minor == minor &&
                                        safeDistance >= distanceCm) {

                                    // if the beacon is searching - update the message
                                    notifyJs( CheckInFragment.this.getString(R.string.check_in_founded_message), b );

                                    isFounded = true;

                                    break;
                                }
                            }

                            if (isFounded) break;

                        } catch (Exception e){
                            // A parse failure on one detected beacon skips just that beacon.
                            e.printStackTrace();
                        }
                    }

                    // Ranging ends after the first match, so the page gets one found message per
                    // binding.
                    if (isFounded) {
                        // end searching and return
                        stopRanging();
                    }
                }
            }
        });

        try {
            // A region with all identifiers null matches every beacon the registered parser
            // decodes.
            beaconManager.startRangingBeaconsInRegion( new Region("myRangingUniqueId", null, null, null ) );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
