/*
 * Stand-in for the UMS editor's card pool adapter (the app can't be had here): item 0 is the title
 * row, items 1.. the cards of the shown tab; j is the checked item, h whether many may be checked.
 */
package com.oplus.ums.groupcard.defaultservice.activity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oplus.ums.groupcard.defaultservice.bean.ServiceBean;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;

public class c implements RecyclerView.Adapter {
    private static final Member BIND = Hooks.member(c.class, "onBindViewHolder", Holder.class, int.class);

    /** One grid item: its view and its text. */
    public static final class Holder {
        public final View itemView;
        public final TextView a;

        Holder(TextView view) {
            this.itemView = view;
            this.a = view;
        }
    }

    private final Context context;
    private final RecyclerView grid;
    private final List<Holder> holders = new ArrayList<>();
    final List<ServiceBean> services = new ArrayList<>();
    private Boolean h = Boolean.FALSE;
    private int j = -1;

    public c(Context context, RecyclerView grid) {
        this.context = context;
        this.grid = grid;
    }

    void setServices(List<ServiceBean> list) {
        services.clear();
        services.addAll(list);
        notifyDataSetChanged();
    }

    @Override public int getItemCount() {
        return services.size() + 1;
    }

    @Override public Object holderAt(int position) {
        return holders.get(position);
    }

    /** Checks item pos of the cards (the title row excluded). */
    public void e(int pos, boolean checked) {
        j = checked ? pos : -1;
        notifyDataSetChanged();
    }

    public List<ServiceBean> shown() {
        return services;
    }

    @Override public void notifyDataSetChanged() {
        while (holders.size() < getItemCount()) {
            Holder holder = new Holder(new TextView(context));
            holders.add(holder);
            grid.addItem(holder.itemView);
        }
        for (int i = 0; i < getItemCount(); i++) onBindViewHolder(holders.get(i), i);
    }

    public void notifyItemChanged(int position) {
        onBindViewHolder(holders.get(position), position);
    }

    public void onBindViewHolder(Holder holder, int position) {
        Hooks.run(BIND, this, new Object[] {holder, position}, () -> {
            if (position == 0) {
                holder.a.setText("选择卡片");
            } else {
                holder.a.setText((position - 1 == j ? "[x] " : "[ ] ") + services.get(position - 1).getName());
            }
            return null;
        });
    }
}
