/*
 * Feeds a RecyclerView with one row per PageLayout, showing its name and a Font Awesome icon. The
 * theme color map is read from PortalDatabase when the adapter is built. Each holder uses that map
 * once, at construction, to give its row a pressed-state background and a title color.
 * onCreateViewHolder inflates a row and wraps it in a DrawerItemHolder, and onBindViewHolder fills
 * it from the list. A row tap passes the PageLayout at that position to the DrawerItemListener, if
 * one is set. setItems replaces the list reference without notifying the RecyclerView.
 */
package jp.co.renvivia.c6develop.adapters;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.renvivia.c6develop.models.PageLayout;
import jp.co.renvivia.c6develop.utils.AppUtils;
import jp.co.renvivia.c6develop.utils.PortalDatabase;

import net.ultra_chichi.app.R;

/**
 * Adapter for the drawer menu.
 *
 */

public class DrawerMenuAdapter extends RecyclerView.Adapter {

    public static final String TAG = "a";

    /**
     * Read once per adapter instance, before either constructor body runs; every holder this
     * adapter creates later shares this map.
     */
    private HashMap<String, String> themeColors = PortalDatabase.getInstance().getSettings(0);
    private ArrayList<PageLayout> items;
    private DrawerItemListener itemClickListener;

    public DrawerMenuAdapter() {
        this(new ArrayList<PageLayout>());
    }

    public DrawerMenuAdapter(ArrayList<PageLayout> items){
        setItems(items);
    }

    @Override
    public int getItemCount() {
        // A null list, possible through setItems(null), counts as zero rows.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DrawerItemHolder) holder, position);
    }

    public DrawerItemHolder createItemHolder(ViewGroup parent, int viewType){
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu_item, parent, false);
        return new DrawerItemHolder(listItem);
    }

    public void setItems(ArrayList<PageLayout> items){
        this.items = items;
    }

    public void setItemClickListener(DrawerItemListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Sets the row text from the entry at position; a null entry leaves the holder untouched.
     */
    public void bindHolder(DrawerItemHolder holder, int position){
        if (items.get(position) != null) {
            holder.titleView.setText(items.get(position).getName());
            String icon = items.get(position).getIcon();
            // The icon name is checked against the FontAwesomeIcons enum with dashes turned into
            // underscores, so "fa-home" is looked up as "fa_home". If no constant has that name,
            // valueOf throws and the catch clears the flag. A null icon also ends there, because
            // replaceAll on null throws before valueOf runs.
            boolean replaced = true;
            try {
                FontAwesomeIcons.valueOf(icon.replaceAll("-", "_"));
            }
            catch (Exception e) {
                replaced = false;
            }
            // Braces around the name are the Iconify markup that IconTextView renders as an icon;
            // an unknown or missing icon falls back to "{fa-cog}".
            holder.iconView.setText("{" + ((icon != null && replaced) ? icon : "fa-cog") + "}");
        }
    }

    public interface DrawerItemListener {
        void onItemClick(PageLayout item);
    }

    /**
     * Holder class for drawer menu items.
     *
     */
    public class DrawerItemHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        IconTextView iconView;

        public DrawerItemHolder(View itemView) {
            super(itemView);

            // The tap looks up the item by the holder's current adapter position, not by the
            // position it was bound at.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(items.get(getAdapterPosition()));
                    }
                }
            });
            this.titleView = (TextView) itemView.findViewById(R.id.drawer_menu_name);
            this.iconView = (IconTextView) itemView.findViewById(R.id.drawer_menu_icon_text);

            // Put theme colors here
            Drawable backgroundDrawable;
            // A non-null color becomes a StateListDrawable with only a pressed state, so the row
            // shows that color while pressed and no background otherwise. A null result means the
            // theme gave no color, and the list_item_background drawable is used instead.
            Integer selectedColor = AppUtils.getColor(themeColors, "table_selected_background_color");
            if (selectedColor != null) {
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState( new int[] { android.R.attr.state_pressed }, new ColorDrawable(selectedColor));
                backgroundDrawable = stateListDrawable;
            }
            else {
                backgroundDrawable = itemView.getResources().getDrawable(R.drawable.list_item_background);
            }
            // View.setBackground exists only from API 16 (Jelly Bean), so older devices get the
            // same drawable through setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                itemView.setBackground(backgroundDrawable);
            }
            else {
                itemView.setBackgroundDrawable(backgroundDrawable);
            }

            // Only the title takes the theme text color; without one, the layout's own color
            // stays.
            Integer textColor = AppUtils.getColor(themeColors, "text_color");
            if (textColor != null) {
                titleView.setTextColor(textColor);
            }
        }
    }
}
