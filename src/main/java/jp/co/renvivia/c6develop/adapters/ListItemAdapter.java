/*
 * Feeds a RecyclerView with ListItem rows. Each row shows a title, the no_tags text as
 * description, an optional remote image loaded with Glide, a view date and a read/unread badge.
 * The listType passed at construction applies to every row: it decides which layout is inflated
 * and whether taps are reported as events, and only "events" counts as an event type. Binding
 * resets the optional views each time because holders are reused. A tap marks the item read, in
 * the model and on screen, before handing it to the ListItemListener.
 */
package jp.co.renvivia.c6develop.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renvivia.c6develop.models.ListItem;

import net.ultra_chichi.app.R;

/**
 * Adapter for the list items
 *
 */

public class ListItemAdapter extends RecyclerView.Adapter {

    public static final String TAG = "b";

    private ArrayList<ListItem> items;
    /**
     * Holds the list types treated as events; eventTypeList is a fixed-size List view over this
     * array, used only for contains checks.
     */
    private final String[] eventTypes = { "events" };
    private List<String> eventTypeList;
    private String listType;
    private ListItemListener listItemListener;

    public ListItemAdapter() {
        // The empty listType is not among eventTypes, so an adapter built this way uses the plain
        // list_item layout.
        this(new ArrayList<ListItem>(), "");
    }

    public ListItemAdapter(ArrayList<ListItem> items, String listType){
        setItems(items);
        this.listType = listType;
        this.eventTypeList = Arrays.asList(eventTypes);
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ListItemHolder) holder, position);
    }

    /**
     * The layout depends on listType, not viewType, so all rows of one adapter share a layout:
     * "events" gives event_list_item, and any other value gives list_item.
     */
    public ListItemHolder createItemHolder(ViewGroup parent, int viewType){
        int layoutResourceId = R.layout.list_item;
        if (eventTypeList.contains(listType)) {
            layoutResourceId = R.layout.event_list_item;
        }
        else {
            layoutResourceId = R.layout.list_item;
        }
        View listItem = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        return new ListItemHolder(listItem);
    }

    public void setItems(ArrayList<ListItem> items){
        this.items = items;
    }

    public void setListItemListener(ListItemListener listener) {
        this.listItemListener = listener;
    }

    /**
     * firstImageView and readStatusView are null-checked because the holder allows either to be
     * absent from the inflated layout; the other views are assumed present.
     */
    public void bindHolder(ListItemHolder holder, int position){
        if (items.get(position) != null) {
            ListItem item = items.get(position);

            holder.titleView.setText(item.getTitle());
            holder.descriptionView.setText(item.getNo_tags());

            // The first image is always hidden, and the icon is hidden before the URL check.
            // Without this, a reused holder that showed an image for an earlier row would keep
            // showing it for a row without one.
            if (holder.firstImageView != null) {
                holder.firstImageView.setVisibility(View.GONE);
            }

            holder.iconView.setVisibility(View.GONE);
            // Only a non-null, non-empty URL starts a Glide load, with options for fitCenter
            // scaling and disk caching of the transformed resource. The view is made visible right
            // after the request is queued, while the image arrives asynchronously.
            if (item.getImage_url() != null && !item.getImage_url().equals("")) {
                RequestOptions options = new RequestOptions();
                options.fitCenter();
                options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                ImageView iconView = holder.iconView;

                Glide.with(holder.iconView.getContext())
                        .load(item.getImage_url())
                        .apply(options)
                        .into(iconView);

                iconView.setVisibility(View.VISIBLE);
            }
            holder.viewDateView.setText(item.getView_date());

            // Each branch sets both the badge text and its background, so a reused holder never
            // mixes the read text with the unread background.
            if (holder.readStatusView != null) {
                if (item.isRead()) {
                    holder.readStatusView.setText(R.string.status_read);
                    holder.readStatusView.setBackgroundResource(R.drawable.status_read);
                }
                else {
                    holder.readStatusView.setText(R.string.status_unread);
                    holder.readStatusView.setBackgroundResource(R.drawable.status_unread);
                }
            }
        }
    }

    public interface ListItemListener {
        void onItemClick(ListItem item, boolean isEvent);
    }

    /**
     * Class to hold a handle to the views of a content item.
     *
     */
    public class ListItemHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView descriptionView;
        ImageView firstImageView;
        ImageView iconView;
        TextView viewDateView;
        TextView readStatusView;

        public ListItemHolder(View itemView) {
            super(itemView);

            // The item is marked read first and the listener is notified afterwards, so the
            // listener already sees the item flagged as read.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Mark the item as read
                    if (items.get(getAdapterPosition()) != null && !items.get(getAdapterPosition()).isRead()) {
                        items.get(getAdapterPosition()).setRead(true);
                        if (readStatusView != null) {
                            readStatusView.setText(R.string.status_read);
                            readStatusView.setBackgroundResource(R.drawable.status_read);
                        }
                    }

                    if (listItemListener != null) {
                        // isEvent comes from the adapter's listType, so it is the same for every
                        // row of this adapter.
                        listItemListener.onItemClick(items.get(getAdapterPosition()), eventTypeList.contains(listType));
                    }
                }
            });
            this.titleView = (TextView) itemView.findViewById(R.id.list_item_title);
            this.descriptionView = (TextView) itemView.findViewById(R.id.list_item_description);
            this.firstImageView = (ImageView) itemView.findViewById(R.id.list_item_first_image);
            this.iconView = (ImageView) itemView.findViewById(R.id.list_item_icon);
            this.viewDateView = (TextView) itemView.findViewById(R.id.list_item_view_date);

            this.readStatusView = (TextView) itemView.findViewById(R.id.list_item_read_status);
        }
    }
}
