/*
 * Stand-in for the UMS editor's card item click listener (the app can't be had here): a click
 * picks the card at its place in the pool through the fragment's pick handler r.
 */
package com.oplus.ums.groupcard.defaultservice.activity;

import android.view.View;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;

public class b implements View.OnClickListener {
    private static final Member CLICK = Hooks.member(b.class, "onClick", View.class);

    final EditDefaultCardFragment fragment;
    final int position;

    public b(EditDefaultCardFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override public void onClick(View v) {
        Hooks.run(CLICK, this, new Object[] {v}, this::pick);
    }

    Object pick() {
        EditDefaultCardFragment.r(fragment, position, fragment.pool.services.get(position));
        return null;
    }
}
