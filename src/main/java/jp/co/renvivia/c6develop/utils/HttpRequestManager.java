/*
 * Process-wide Volley wrapper for POST requests that return a string. init must run once with a
 * Context before getInstance, which throws until then; later init calls are ignored. postRequest
 * builds a StringRequest whose form body always carries app_ver plus any caller params. It tags
 * the request for cancellation and reports the response or error through RequestCallback.
 */
package jp.co.renvivia.c6develop.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestManager {

    public final static String TAG = "b";

    private static HttpRequestManager instance;

    /**
     * The Context given to init is kept for the manager's lifetime and is read on every request to
     * look up the package version.
     */
    private Context context;
    private RequestQueue queue;
    /**
     * Holds only the most recently built request. Earlier ones stay in the queue and are reached
     * through their tag.
     */
    private StringRequest request;

    private HttpRequestManager(Context context){
        this.context = context;

        // リクエストQueue
        queue = Volley.newRequestQueue(context);
    }

    public static HttpRequestManager getInstance(){
        if (instance == null) {
            // Callers such as AppUtils.registerDeviceToken therefore must not run before init.
            throw new IllegalStateException(TAG + " is not initialized, call Initialize(..) method first.");
        }
        return instance;
    }

    public static synchronized void init(Context context){
        if (instance == null) {
            instance = new HttpRequestManager(context);
        }
    }

    public void cancelRequests(String tag) {
        Log.d(TAG, "Cancelling...");
        if (queue != null) {
            // Cancels every queued or in-flight request with an equal tag; Volley then delivers no
            // callback for them.
            queue.cancelAll(tag);
        }
    }

    public void postRequest(String url, final Map<String, String> params, String tag, final RequestCallback callback) {
        Log.d(TAG, "postRequest... URL: " + url);

        request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "VolleyError");
                        error.printStackTrace();

                        if (callback != null) {
                            // getLocalizedMessage can be null when the VolleyError carries no
                            // message, so onError may receive null.
                            callback.onError(error.getLocalizedMessage());
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {   // 独自に置き換え
                Map<String, String> retParams = new HashMap<>();

                // If the package lookup fails, the body still carries "unknown" as app_ver.
                String versionName = "unknown";
                try {
                    System.out.println("mContext is " + context);
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // app_ver is put first and caller params are added after it, so a caller-supplied
                // app_ver key replaces the computed one.
                retParams.put("app_ver", versionName);

                if (params != null) {
                    retParams.putAll(params);
                }
                System.out.println(TAG + " -> retParams: " + retParams);
                return retParams;
            }
        };

        // 10 second initial timeout with one retry, so a POST may reach the server twice before
        // onError is called.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                10 * 1000,
                1,
                1.0f);
        request.setRetryPolicy(retryPolicy);

        // tagを付けて保持しておく
        request.setTag(tag);
        queue.add(request);
    }

    public void postRequest(String url, final Map<String, String> params, final RequestCallback callback) {
        // This overload tags requests with TAG, which is the tag cancelAll cancels.
        postRequest(url, params, TAG, callback);
    }

    public void cancelAll(){
        cancelRequests(TAG);
    }

    public interface RequestCallback {
        void onSuccess(String result);
        void onError(String message);
    }
}
