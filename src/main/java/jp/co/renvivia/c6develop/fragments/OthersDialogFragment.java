/*
 * Shows a list of PageLayout entries in a RecyclerView and forwards a tapped entry to the host's
 * OthersMenuDialog.OthersMenuListener.onPageSelected. The list must be given through setItems
 * before onCreateView, because the adapter is built from the items held at that moment; without
 * setItems the list is empty.
 */
package jp.co.renvivia.c6develop.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.co.renvivia.c6develop.adapters.DrawerMenuAdapter;
import jp.co.renvivia.c6develop.dialogs.OthersMenuDialog;
import jp.co.renvivia.c6develop.models.PageLayout;
import net.ultra_chichi.app.R;

public class OthersDialogFragment extends Fragment {

    /** CLASS FIELDS */
    public static final String TAG = "e";

    /** INSTANCE FIELDS */
    private RecyclerView recyclerView;

    /**
     * Host activity's listener, set on attach; when the host does not implement it, taps do
     * nothing.
     */
    private OthersMenuDialog.OthersMenuListener listener;

    private ArrayList<PageLayout> items;

    /**
     * Starts with an empty list so the view can be built even if setItems is never called.
     */
    public OthersDialogFragment () {
        items = new ArrayList<>();
    }

    /** LIFECYCLE METHODS */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_others, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.others_menu_list);

        DrawerMenuAdapter adapter = new DrawerMenuAdapter(items);
        //设置监听回调
        adapter.setItemClickListener(new DrawerMenuAdapter.DrawerItemListener() {
            @Override
            public void onItemClick(PageLayout item) {

                if (listener != null) {
                    listener.onPageSelected(item);
                }
            }
        });

        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach activity");
        super.onAttach(activity);

        // Keeps a listener already set by an earlier attach call; the Context overload below
        // reassigns it regardless.
        if (listener != null) return;

        if (activity instanceof OthersMenuDialog.OthersMenuListener) {
            listener = (OthersMenuDialog.OthersMenuListener) activity;
        } else {
            Log.e(TAG, activity.getClass().getSimpleName() + " must implement OthersDialog.OtherDialogListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach context");
        super.onAttach(context);

        if (context instanceof OthersMenuDialog.OthersMenuListener) {
            listener = (OthersMenuDialog.OthersMenuListener) context;
        } else {
            Log.e(TAG, context.getClass().getSimpleName() + " must implement OthersDialog.OtherDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces the held reference; the adapter is given this list only when onCreateView next
     * runs.
     */
    public void setItems(ArrayList<PageLayout> items) {
        this.items = items;
    }

}
