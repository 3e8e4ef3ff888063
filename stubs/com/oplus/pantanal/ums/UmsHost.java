/*
 * Stand-in for the UMS app com.oplus.pantanal.ums (the app can't be had here): its card services,
 * its editor tabs, its scene table, its providers and the phone's secure settings provider, and
 * its start, which goes through Instrumentation.callApplicationOnCreate as the system starts it.
 * Its data comes from the start's input: cards (serviceId|name|type, ...) and scene rows
 * (serviceId|sceneId|name|policyName|timestamp, ...).
 */
package com.oplus.pantanal.ums;

import android.app.Application;
import android.app.Instrumentation;

import com.oplus.appplatform.settings.SecureSettingsProvider;
import com.oplus.ums.groupcard.defaultservice.bean.CardConfigInfo;
import com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceEntity;
import com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceListEntity;
import com.oplus.ums.groupcard.defaultservice.bean.ServiceBean;
import com.pantanal.server.decision.result.DecisionProvider;
import com.pantanal.server.repository.db.service_govern_db.entity.SceneResultEntity;

import io.github.libxposed.api.Hooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

public final class UmsHost {
    public static final String PACKAGE = "com.oplus.pantanal.ums";

    public final Application app;
    public final DefaultServiceListEntity model;
    public final List<ServiceBean> cards = new ArrayList<>();

    public UmsHost(Application app, Properties input) throws JSONException {
        this.app = app;
        Map<String, Integer> types = new HashMap<>();
        for (String[] c : items(input.getProperty("cards", ""))) {
            int type = Integer.parseInt(c[2]);
            types.put(c[0], type);
            cards.add(new ServiceBean(c[0], type, c[1], "", 1, null, null,
                    new CardConfigInfo(type, 1, 1, "com.coloros.assistantscreen")));
        }
        List<DefaultServiceEntity> tabs = new ArrayList<>();
        tabs.add(tab(0, "系统工具+应用建议", 0));
        tabs.add(tab(1, "天气+时钟", 2));
        model = new DefaultServiceListEntity(tabs);
        DecisionProvider.ROWS.clear();
        for (String[] r : items(input.getProperty("rows", ""))) {
            SceneResultEntity e = new SceneResultEntity();
            e.serviceId = r[0];
            e.sceneId = r[1];
            e.name = r[2];
            e.policyName = r[3];
            e.timestamp = e.createTime = Long.parseLong(r[4]);
            e.cardType = types.getOrDefault(r[0], 0);
            e.supportSize = "1";
            e.intentPosition = -1;
            JSONObject full = new JSONObject().put("serviceId", e.serviceId).put("type", e.cardType);
            e.cardConfig = new JSONArray().put(new JSONObject().put("size", 1).put("type", e.cardType)
                    .put("full_card_info", full.toString())).toString();
            DecisionProvider.ROWS.add(e);
        }
    }

    private DefaultServiceEntity tab(int index, String name, int from) {
        List<ServiceBean> compose = new ArrayList<>();
        for (int i = from; i < from + 2 && i < cards.size(); i++) compose.add(cards.get(i));
        return new DefaultServiceEntity(index, name, compose, new ArrayList<>(cards), 0, false);
    }

    private static List<String[]> items(String list) {
        List<String[]> out = new ArrayList<>();
        for (String item : list.split(",")) {
            if (!item.trim().isEmpty()) out.add(item.trim().split("\\|"));
        }
        return out;
    }

    /** Registers the providers and starts the application as the system does. */
    public void start() {
        Robolectric.setupContentProvider(DecisionProvider.class, "com.oplus.pantanal.ums.scenedecision");
        Robolectric.setupContentProvider(DecisionProvider.class, "com.oplus.pantanal.ums.decision");
        Robolectric.setupContentProvider(SecureSettingsProvider.class, "com.oplus.appplatform.settings");
        Instrumentation instrumentation = new Instrumentation();
        Hooks.run(Hooks.member(Instrumentation.class, "callApplicationOnCreate", Application.class),
                instrumentation, new Object[] {app}, () -> {
                    instrumentation.callApplicationOnCreate(app);
                    return null;
                });
    }
}
