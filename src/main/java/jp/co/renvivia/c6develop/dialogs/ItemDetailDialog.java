/*
 * Shows one ListItem in a dialog the user can only close with its detail_close button, choosing
 * between two layouts by the item's action. newInstance stores the item both in a field and in the
 * fragment arguments, and onCreateDialog falls back to the arguments when the field is empty. An
 * action of "local:link" hides the default layout and loads the item's link into a WebView, whose
 * CustomWebViewClient receives webLinkListener. Any other action shows an optional image, the
 * title and the HTML body.
 */
package jp.co.renvivia.c6develop.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import jp.co.renvivia.c6develop.models.ListItem;
import jp.co.renvivia.c6develop.utils.CustomWebViewClient;

import net.ultra_chichi.app.R;

/**
 * Dialog to display item detail.
 *
 */

public class ItemDetailDialog extends DialogFragment {

    public static final String TAG = "a";

    /**
     * The item is also kept in the arguments, so a dialog the system recreates reads it from there.
     */
    private ListItem item;
    /**
     * Set only through setWebLinkListener and not kept in the arguments, so a recreated dialog
     * passes null to CustomWebViewClient unless the listener is set again.
     */
    private CustomWebViewClient.UrlHandler webLinkListener;

    /**
     * putSerializable accepts only Serializable values, so ListItem implements Serializable; the
     * stored value is what a recreated dialog reads back.
     */
    public static ItemDetailDialog newInstance(ListItem item) {
        ItemDetailDialog dialog = new ItemDetailDialog();
        dialog.setItem(item);
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        dialog.setArguments(args);
        return dialog;
    }

    public void setWebLinkListener(CustomWebViewClient.UrlHandler listener) {
        this.webLinkListener = listener;
    }

    public void setItem(ListItem item) {
        this.item = item;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field is set when the dialog is built by newInstance. After the system recreates the
        // fragment, the field is null and the item comes back from the arguments, which must then
        // exist.
        if (item == null) item = (ListItem) getArguments().getSerializable("item");
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogFragmentTheme);
        dialog.setCanceledOnTouchOutside(false);
        // Both outside taps and back presses are blocked; the layout's close button closes it.
        setCancelable(false);   // the fragment's flag, which it puts on its dialog
        dialog.setContentView(R.layout.dialog_list_detail);
        dialog.findViewById(R.id.detail_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View defaultLayout = dialog.findViewById(R.id.detail_default_layout);
        View alternativeLayout = dialog.findViewById(R.id.detail_alternative_layout);

        // The action must be non-null, since equals is called on it. Any value other than
        // "local:link", including an empty one, takes the content branch.
        if (item.getAction().equals("local:link")) {

            defaultLayout.setVisibility(View.GONE);
            alternativeLayout.setVisibility(View.VISIBLE);

            final WebView webView = (WebView) dialog.findViewById(R.id.detail_web_view);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Hardware layers are used from KitKat (API 19) on and software layers below it; the
            // content branch repeats the same choice for the body WebView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // Link navigation in this view goes through CustomWebViewClient, using the listener
            // that was set before the dialog was created.
            webView.setWebViewClient(new CustomWebViewClient(webLinkListener));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // avoid users from long-clicking links
            webView.setLongClickable(false);
            // load the url
            webView.loadUrl(item.getLink());
        }
        else {

            // The image view is shown only for a non-empty URL; otherwise it keeps the visibility
            // the layout gives it.
            if (item.getImage_url() != null && !item.getImage_url().equals("")) {
                ImageView detailImageView = (ImageView) dialog.findViewById(R.id.detail_image);
                detailImageView.setVisibility(View.VISIBLE);
                Glide.with(getContext()).load(item.getImage_url()).into(detailImageView);
            }

            TextView titleView = (TextView) dialog.findViewById(R.id.detail_title);
            titleView.setText(item.getTitle());

            final WebView webView = (WebView) dialog.findViewById(R.id.detail_body);
            webView.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // Setting a plain WebViewClient makes link taps in the body load inside this view
            // rather than being handed to another app.
            webView.setWebViewClient(new WebViewClient());
            // Declaring utf-8 both here and in the loadData MIME type and encoding arguments makes
            // non-ASCII text in the body decode as UTF-8.
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setLongClickable(false);
            // load the data
            webView.loadData(item.getBody(), "text/html; charset=utf-8", "utf-8");
        }

        return dialog;
    }
}
