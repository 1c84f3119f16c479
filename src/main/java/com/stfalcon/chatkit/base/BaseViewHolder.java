/*
 * RecyclerView holder base; each subclass fills its item view from one DATA item in onBind.
 */
package com.stfalcon.chatkit.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<DATA> extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBind(DATA data);
}
