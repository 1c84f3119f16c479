/*
 * Feeds a RecyclerView with Shop rows showing the shop name and telephone number. The theme color
 * map is read from PortalDatabase when the adapter is built. Each holder uses that map once, at
 * construction, for a pressed-state background on its foreground view and for the text color of
 * both labels. Binding only sets text and hides the icon. A tap passes the Shop at the holder's
 * current position to the ShopListener, if one is set.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.renvivia.c6develop.models.Shop;
import jp.co.renvivia.c6develop.utils.AppUtils;
import jp.co.renvivia.c6develop.utils.PortalDatabase;

import net.ultra_chichi.app.R;

/**
 * Adapter for the shop items
 *
 */

public class ShopAdapter extends RecyclerView.Adapter {

    public static final String TAG = "c";

    /**
     * Read once when the adapter is constructed; every holder built by this adapter reads the same
     * map.
     */
    private HashMap<String, String> themeColors = PortalDatabase.getInstance().getSettings(0);
    private ArrayList<Shop> shops;
    private ShopListener shopClickListener;

    public ShopAdapter() {
        this(new ArrayList<Shop>());
    }

    public ShopAdapter(ArrayList<Shop> shops){
        setShops(shops);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return (shops == null) ? 0 : shops.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ShopAdapter.ShopHolder) holder, position);
    }

    /**
     * viewType is ignored; every row inflates shop_list_item.
     */
    public ShopAdapter.ShopHolder createItemHolder(ViewGroup parent, int viewType){
        int layoutResourceId = R.layout.shop_list_item;
        View shopItem = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new ShopHolder(shopItem);
    }

    public void setShops(ArrayList<Shop> shops){
        this.shops= shops;
    }

    public void setShopClickListener(ShopListener listener) {
        this.shopClickListener = listener;
    }

    /**
     * A null entry leaves the holder as it was. The icon is hidden on every bind, so no row of
     * this adapter shows it.
     */
    public void bindHolder(ShopHolder holder, int position){
        if (shops.get(position) != null) {
            holder.titleView.setText(shops.get(position).getName());
            holder.descriptionView.setText(shops.get(position).getTel());
            holder.iconView.setVisibility(View.GONE);
        }
    }

    public interface ShopListener {
        void onShopClick(Shop shop);
    }

    /**
     * Class to hold a handle to the views of a shop item.
     *
     */
    public class ShopHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView descriptionView;
        ImageView iconView;
        /**
         * Public so code outside the adapter can reach them. The constructor hides backgroundView
         * and gives foregroundView the row background.
         */
        public RelativeLayout backgroundView;
        public RelativeLayout foregroundView;

        public ShopHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    if (shopClickListener != null) {
                        shopClickListener.onShopClick(shops.get(getAdapterPosition()));
                    }
                }
            });

            this.titleView = (TextView) itemView.findViewById(R.id.shop_list_item_title);
            this.descriptionView = (TextView) itemView.findViewById(R.id.shop_list_item_description);
            this.iconView = (ImageView) itemView.findViewById(R.id.shop_list_item_icon);
            this.backgroundView = (RelativeLayout) itemView.findViewById(R.id.shop_list_background_view);
            this.foregroundView = (RelativeLayout) itemView.findViewById(R.id.shop_list_foreground_view);

            // Put theme colors here
            Drawable backgroundDrawable = itemView.getResources().getDrawable(R.drawable.list_item_background);

            this.backgroundView.setVisibility(View.GONE);
            Integer selectedColor = AppUtils.getColor(themeColors, "table_selected_background_color");
            if (selectedColor != null) {
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
                backgroundDrawable = stateListDrawable;
            }
            // setBackground needs API 16, and earlier versions take the same drawable through
            // setBackgroundDrawable. The background goes on foregroundView, while the click
            // listener sits on itemView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                foregroundView.setBackground(backgroundDrawable);
            } else {
                foregroundView.setBackgroundDrawable(backgroundDrawable);
            }

            // Both the name and the telephone labels take the theme text color; without one, both
            // keep the layout's colors.
            Integer textColor = AppUtils.getColor(themeColors, "text_color");
            if (textColor != null) {
                titleView.setTextColor(textColor);
                descriptionView.setTextColor(textColor);
            }
        }
    }
}
