/*
 * Marks a scene row's cardConfig as the user's pick: isUserSelected and userSelectedTimestamp in
 * each element's full_card_info, which is itself a JSON document kept as a string.
 */
package io.github.solvatra.xiaobu;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

final class CardConfigStamp {

    private CardConfigStamp() {}

    /** The stamped cardConfig, or null when it is empty or has no readable full_card_info. */
    static String stamp(String cardConfig, String sid, int size, long ts) {
        if (TextUtils.isEmpty(cardConfig)) return null;
        try {
            JSONArray arr = new JSONArray(cardConfig);
            if (arr.length() == 0) return null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.getJSONObject(i);
                String fullRaw = e.optString("full_card_info", "");
                if (fullRaw.isEmpty()) return null;
                JSONObject full = new JSONObject(fullRaw);
                if (!full.has("serviceId") && sid != null) full.put("serviceId", sid);
                full.put("isUserSelected", true);
                full.put("userSelectedTimestamp", ts);
                if (!e.has("size")) e.put("size", size);
                e.put("full_card_info", full.toString());
            }
            return arr.toString();
        } catch (Throwable t) {
            return null;
        }
    }
}
