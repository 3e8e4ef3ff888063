/*
 * Stand-in for the UMS editor's preview adapter (the app can't be had here): one page per tab,
 * showing the tab's name and its two preview cards in containers f and g; d is the aim icon.
 */
package com.oplus.ums.groupcard.defaultservice.activity;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceEntity;
import com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceListEntity;
import com.oplus.ums.groupcard.defaultservice.bean.ServiceBean;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;
import java.util.List;

public class g {
    private static final Member BIND = Hooks.member(g.class, "onBindViewHolder", Holder.class, int.class);

    /** One preview page. */
    public static final class Holder {
        public final LinearLayout itemView;
        public final TextView c;
        public final View d;
        public final FrameLayout f;
        public final FrameLayout g;

        Holder(Context ctx) {
            itemView = new LinearLayout(ctx);
            c = new TextView(ctx);
            f = new FrameLayout(ctx);
            g = new FrameLayout(ctx);
            d = new View(ctx);
            f.addView(new TextView(ctx));
            f.addView(d);
            g.addView(new TextView(ctx));
            itemView.addView(c);
            itemView.addView(f);
            itemView.addView(g);
        }
    }

    private final DefaultServiceListEntity model;
    final Holder holder;
    private int page;

    public g(Context ctx, DefaultServiceListEntity model) {
        this.model = model;
        this.holder = new Holder(ctx);
    }

    public Holder holder() {
        return holder;
    }

    void show(int page) {
        this.page = page;
        onBindViewHolder(holder, page);
    }

    public void notifyDataSetChanged() {
        onBindViewHolder(holder, page);
    }

    public void onBindViewHolder(Holder h, int position) {
        Hooks.run(BIND, this, new Object[] {h, position}, () -> {
            DefaultServiceEntity tab = model.getDefaultServiceList().get(position);
            h.c.setText(tab.getComposeName());
            List<ServiceBean> compose = tab.getComposeServices();
            ((TextView) h.f.getChildAt(0)).setText(compose.size() > 0 ? compose.get(0).getName() : "");
            ((TextView) h.g.getChildAt(0)).setText(compose.size() > 1 ? compose.get(1).getName() : "");
            return null;
        });
    }
}
