/* Stand-in for the UMS server's scene decision cursor builder (the app can't be had here). */
package com.pantanal.server.decision.result;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.pantanal.server.repository.db.service_govern_db.entity.SceneResultEntity;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;
import java.util.List;

public class SceneDecisionProvider {
    private static final Member TO_CURSOR = Hooks.member(SceneDecisionProvider.class, "toCursor",
            List.class, String.class);
    static final String[] COLUMNS = {"serviceId", "name", "sceneId", "cardType", "supportSize",
            "cardConfig", "intentPosition", "policyName", "timestamp", "createTime"};

    public Cursor toCursor(List<SceneResultEntity> rows, String scene) {
        return Hooks.run(TO_CURSOR, this, new Object[] {rows, scene}, () -> {
            MatrixCursor c = new MatrixCursor(COLUMNS);
            for (SceneResultEntity e : rows) {
                c.addRow(new Object[] {e.serviceId, e.name, e.sceneId, e.cardType, e.supportSize,
                        e.cardConfig, e.intentPosition, e.policyName, e.timestamp, e.createTime});
            }
            return c;
        });
    }
}
