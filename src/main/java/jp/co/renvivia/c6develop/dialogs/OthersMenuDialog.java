/*
 * Lists PageLayout pages in a non-cancelable dialog using DrawerMenuAdapter rows. Tapping a page
 * reports it to the OthersMenuListener and closes the dialog. The caller sets the items and the
 * listener, which are held only in fields.
 */
package jp.co.renvivia.c6develop.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.renvivia.c6develop.adapters.DrawerMenuAdapter;
import jp.co.renvivia.c6develop.models.PageLayout;

import net.ultra_chichi.app.R;

public class OthersMenuDialog extends DialogFragment {
    public static final String TAG = "c";

    private ArrayList<PageLayout> menuItems = new ArrayList<>();
    private RecyclerView menuList;
    private OthersMenuListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogFragmentTheme);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_others);

        menuList = (RecyclerView) dialog.findViewById(R.id.others_menu_list);
        // The adapter takes the list held when the dialog is created, so setItems must run before
        // that. A later call replaces the field but not the adapter's list.
        DrawerMenuAdapter adapter = new DrawerMenuAdapter(menuItems);
        adapter.setItemClickListener(new DrawerMenuAdapter.DrawerItemListener() {
            @Override
            public void onItemClick(PageLayout item) {
                if (listener != null) {
                    listener.onPageSelected(item);
                }
                // Item taps are the only way to close the dialog from inside it, since outside
                // taps and back are disabled.
                dismiss();
            }
        });
        menuList.setAdapter(adapter);

        return dialog;
    }

    public void setItems(ArrayList<PageLayout> items) {
        this.menuItems = items;
    }

    public void setListener(OthersMenuListener listener) {
        this.listener = listener;
    }

    public interface OthersMenuListener {
        void onPageSelected(PageLayout page);
    }
}
