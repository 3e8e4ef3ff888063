/*
 * Stand-in for the UMS server's scene result factory (the app can't be had here): d() describes a
 * service of the scene table as JSON, b() builds a scene row from such JSON, e() reads the left
 * card the editor saved in the secure settings into f.
 */
package com.pantanal.server.decision.util;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.oplus.ums.common.utils.AppSettingUtilsKt;
import com.pantanal.server.decision.result.DecisionProvider;
import com.pantanal.server.repository.db.service_govern_db.entity.SceneResultEntity;

import org.json.JSONException;
import org.json.JSONObject;

public final class n {
    /** The saved left card's serviceId, as e() last read it. */
    public static String f;

    private n() {}

    public static String d(Application app, String serviceId, int size, long now, boolean preview)
            throws JSONException {
        for (SceneResultEntity e : DecisionProvider.ROWS) {
            if (!serviceId.equals(e.serviceId)) continue;
            return new JSONObject().put("serviceId", e.serviceId).put("name", e.name)
                    .put("cardType", e.cardType).put("supportSize", String.valueOf(size))
                    .put("hostPackage", e.hostPackage).put("url", e.url)
                    .put("cardConfig", e.cardConfig).toString();
        }
        return "";
    }

    public static SceneResultEntity b(String json, long now, String sceneId, SceneResultEntity base,
            boolean custom) throws JSONException {
        JSONObject j = new JSONObject(json);
        SceneResultEntity e = new SceneResultEntity();
        e.serviceId = j.getString("serviceId");
        e.name = j.optString("name");
        e.sceneId = sceneId;
        e.cardType = j.optInt("cardType");
        e.supportSize = j.optString("supportSize", "1");
        e.hostPackage = j.optString("hostPackage");
        e.url = j.optString("url");
        e.cardConfig = j.optString("cardConfig");
        e.timestamp = now;
        e.createTime = now;
        return e;
    }

    public static void e(Context ctx) {
        try (Cursor c = ctx.getContentResolver().query(AppSettingUtilsKt.SECURE, null, "name=?",
                new String[] {"group_card_user_selected_config"}, null)) {
            f = c != null && c.moveToFirst() ? new JSONObject(c.getString(1)).optString("serviceId") : null;
        } catch (JSONException ex) {
            f = null;
        }
    }
}
