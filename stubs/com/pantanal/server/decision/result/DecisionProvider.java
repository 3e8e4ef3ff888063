/*
 * Stand-in for the UMS server's decision providers (the app can't be had here): answers a query
 * from its table of scene rows. The scene decision authority hands the rows straight to
 * SceneDecisionProvider.toCursor; the decision authority first passes them through guaranteed (the
 * rows that are always served) and cardConfigDecision (rows with a card config). query and both
 * decisions run through the framework stand-in's Hooks.run.
 */
package com.pantanal.server.decision.result;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pantanal.server.repository.db.service_govern_db.entity.SceneResultEntity;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DecisionProvider extends ContentProvider {
    private static final Member QUERY = Hooks.member(DecisionProvider.class, "query",
            Uri.class, String[].class, String.class, String[].class, String.class);
    private static final Member GUARANTEED = Hooks.member(DecisionProvider.class, "guaranteed",
            List.class, String.class);
    private static final Member CONFIG = Hooks.member(DecisionProvider.class, "cardConfigDecision",
            List.class, String.class);

    /** The host's scene table. */
    public static final List<SceneResultEntity> ROWS = new CopyOnWriteArrayList<>();

    private final SceneDecisionProvider scene = new SceneDecisionProvider();

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return Hooks.run(QUERY, this, new Object[] {uri, projection, selection, args, sort}, () -> {
            String sceneName = uri.getLastPathSegment();
            List<SceneResultEntity> rows = new ArrayList<>();
            for (SceneResultEntity e : ROWS) rows.add(new SceneResultEntity(e));
            if (uri.getAuthority().endsWith("scenedecision")) return scene.toCursor(rows, sceneName);
            return scene.toCursor(cardConfigDecision(guaranteed(rows, sceneName), sceneName), sceneName);
        });
    }

    public List<SceneResultEntity> guaranteed(List<SceneResultEntity> rows, String scene) {
        return Hooks.run(GUARANTEED, this, new Object[] {rows, scene}, () -> {
            rows.removeIf(e -> e == null || e.serviceId == null);
            return rows;
        });
    }

    public List<SceneResultEntity> cardConfigDecision(List<SceneResultEntity> rows, String scene) {
        return Hooks.run(CONFIG, this, new Object[] {rows, scene}, () -> {
            rows.removeIf(e -> e.cardConfig == null || e.cardConfig.isEmpty());
            return rows;
        });
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
