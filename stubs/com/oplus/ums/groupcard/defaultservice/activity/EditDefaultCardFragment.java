/*
 * Stand-in for the UMS app's default card editor (the app can't be had here): a pager of preview
 * pages (adapter g), a grid of the shown tab's cards (adapter c, clicks b), a pick handler r and
 * the save o, which writes the picked card through AppSettingUtilsKt. Each method the module hooks
 * runs through the framework stand-in's Hooks.run.
 */
package com.oplus.ums.groupcard.defaultservice.activity;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.oplus.ums.common.utils.AppSettingUtilsKt;
import com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceListEntity;
import com.oplus.ums.groupcard.defaultservice.bean.ServiceBean;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;

import org.json.JSONObject;

public class EditDefaultCardFragment {
    private static final Member INIT = Hooks.member(EditDefaultCardFragment.class, "initView", View.class);
    private static final Member PICK = Hooks.member(EditDefaultCardFragment.class, "r",
            EditDefaultCardFragment.class, int.class, ServiceBean.class);
    private static final Member SAVE = Hooks.member(EditDefaultCardFragment.class, "o",
            EditDefaultCardFragment.class, MenuItem.class);

    /** The editor's data state: c the current pick, d the saved one; a save needs them to differ. */
    public static final class State {
        public Object c;
        public Object d;
    }

    /** The pager's page callback. */
    public final class setViewPagerCallback$1 {
        private final Member selected = Hooks.member(setViewPagerCallback$1.class, "onPageSelected", int.class);

        public void onPageSelected(int position) {
            Hooks.run(selected, this, new Object[] {position}, () -> {
                page = position;
                preview.show(position);
                M(position, false);
                return null;
            });
        }
    }

    private final Context context;
    private final DefaultServiceListEntity model;
    private final State state = new State();
    public final setViewPagerCallback$1 pager = new setViewPagerCallback$1();
    g preview;
    c pool;
    RecyclerView grid;
    int page;

    public EditDefaultCardFragment(Context context, DefaultServiceListEntity model) {
        this.context = context;
        this.model = model;
    }

    public void initView(View root) {
        Hooks.run(INIT, this, new Object[] {root}, () -> {
            preview = new g(context, model);
            grid = new RecyclerView(context);
            pool = new c(context, grid);
            grid.setAdapter(pool);
            ((ViewGroup) root).addView(preview.holder.itemView);
            ((ViewGroup) root).addView(grid);
            pager.onPageSelected(0);
            state.c = state.d = model.getDefaultServiceList().get(0).getComposeServices().get(0).getServiceId();
            return null;
        });
    }

    public g H() {
        return preview;
    }

    public c pool() {
        return pool;
    }

    /** Shows the cards of tab in the grid. */
    public void M(int tab, boolean smooth) {
        pool.setServices(model.getDefaultServiceList().get(tab).getOptionalServices());
    }

    public State I() {
        return state;
    }

    /** The user picked bean at position of the grid. */
    public static void r(EditDefaultCardFragment f, int position, ServiceBean bean) {
        Hooks.run(PICK, null, new Object[] {f, position, bean}, () -> {
            f.model.updateComposeServiceConfigInfo(f.page, bean);
            f.state.c = bean.getServiceId();
            f.preview.notifyDataSetChanged();
            return null;
        });
    }

    /** The save menu item: writes the shown tab's first preview card as the selected config. */
    public static void o(EditDefaultCardFragment f, MenuItem item) {
        Hooks.run(SAVE, null, new Object[] {f, item}, () -> {
            if (f.state.c.equals(f.state.d)) return null;
            ServiceBean first = f.model.getDefaultServiceList().get(f.page).getComposeServices().get(0);
            JSONObject json = new JSONObject().put("serviceId", first.getServiceId())
                    .put("type", first.getType()).put("size", first.getSize());
            AppSettingUtilsKt.a(f.context.getContentResolver(), "group_card_user_selected_config",
                    json.toString());
            f.state.d = f.state.c;
            return null;
        });
    }
}
