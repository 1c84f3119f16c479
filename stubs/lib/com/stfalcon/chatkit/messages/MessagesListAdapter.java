/*
 * Stand-in for ChatKit's MessagesListAdapter (not served here): shows each day's header from the
 * date headers formatter with that day's messages under it, newest at the bottom, own messages
 * (user id equal to senderId) on the right and incoming ones on the left.
 */
package com.stfalcon.chatkit.messages;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stfalcon.chatkit.base.BaseViewHolder;
import com.stfalcon.chatkit.base.ImageLoader;
import com.stfalcon.chatkit.base.model.Message;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends Message> extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int HEADER = 0;
    private static final int INCOMING = 1;
    private static final int OUTCOMING = 2;

    private final String senderId;
    private final ImageLoader imageLoader;
    /** Newest first, as the reversed list shows them from the bottom up. */
    private final List<MESSAGE> messages = new ArrayList<>();
    /** The messages with a day header after each day's oldest message. */
    private final List<Object> items = new ArrayList<>();
    private DateFormatter.Formatter dateHeadersFormatter;
    private LinearLayoutManager layoutManager;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        messages.add(0, message);
        update();
        if (scroll && layoutManager != null) layoutManager.scrollToPosition(0);
    }

    public void addToEnd(List<MESSAGE> list, boolean reverse) {
        // The copy keeps the caller's list in its order, whereas ChatKit's adapter reverses the
        // list it is given in place.
        list = new ArrayList<>(list);
        if (reverse) Collections.reverse(list);
        messages.addAll(list);
        update();
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
    }

    void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    private void update() {
        items.clear();
        for (int i = 0; i < messages.size(); i++) {
            Date date = messages.get(i).getCreatedAt();
            items.add(messages.get(i));
            if (i + 1 == messages.size() || !DateFormatter.isSameDay(date, messages.get(i + 1).getCreatedAt())) {
                items.add(date);
            }
        }
        // Each change redraws the whole list, so new messages appear without the item insert
        // animation ChatKit's adapter gives them.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof Date) return HEADER;
        String userId = ((Message) item).getUser().getId();
        return (userId == null ? senderId == null : userId.equals(senderId)) ? OUTCOMING : INCOMING;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == HEADER ? new HeaderHolder(parent) : new MessageHolder(parent, viewType == OUTCOMING);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.onBind(items.get(position));
    }

    private class HeaderHolder extends BaseViewHolder<Date> {
        HeaderHolder(ViewGroup parent) {
            super(new TextView(parent.getContext()));
            ((TextView) itemView).setGravity(Gravity.CENTER);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void onBind(Date date) {
            ((TextView) itemView).setText(dateHeadersFormatter != null
                    ? dateHeadersFormatter.format(date) : DateFormatter.format(date, "d MMMM yyyy"));
        }
    }

    private class MessageHolder extends BaseViewHolder<Message> {
        private final ImageView avatar;
        private final TextView text;

        MessageHolder(ViewGroup parent, boolean outcoming) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setGravity(outcoming ? Gravity.END : Gravity.START);
            row.setPadding(16, 8, 16, 8);
            avatar = new ImageView(parent.getContext());
            text = new TextView(parent.getContext());
            text.setPadding(24, 12, 24, 12);
            text.setTextColor(outcoming ? Color.WHITE : Color.BLACK);
            text.setBackgroundColor(outcoming ? 0xFF1565C0 : 0xFFE0E0E0);
            // Outgoing rows get an avatar here too, and each bubble shows only the text; ChatKit's
            // default outgoing layout has no avatar, and its bubbles also show the message time.
            row.addView(avatar, new LinearLayout.LayoutParams(64, 64));
            row.addView(text);
        }

        @Override
        public void onBind(Message message) {
            text.setText(message.getText());
            String url = message.getUser().getAvatar();
            // Only a null url hides the avatar in this stub; ChatKit also hides it for an empty
            // url.
            avatar.setVisibility(url == null || imageLoader == null ? View.GONE : View.VISIBLE);
            if (avatar.getVisibility() == View.VISIBLE) imageLoader.loadImage(avatar, url);
        }
    }
}
