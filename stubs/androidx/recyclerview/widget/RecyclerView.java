/*
 * Stand-in for androidx RecyclerView (its AAR isn't used here): a FrameLayout holding one adapter's
 * item views. onAttachedToWindow runs through the framework stand-in so the module's hook runs.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;

public class RecyclerView extends FrameLayout {
    private static final Member ATTACH = Hooks.member(RecyclerView.class, "onAttachedToWindow");

    /** What the stand-in needs of an adapter: its item holders. */
    public interface Adapter {
        int getItemCount();

        Object holderAt(int position);

        void notifyDataSetChanged();
    }

    private Adapter adapter;
    private int scrolledTo = -1;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public Object findViewHolderForAdapterPosition(int position) {
        return adapter == null || position >= adapter.getItemCount() ? null : adapter.holderAt(position);
    }

    public void smoothScrollToPosition(int position) {
        scrolledTo = position;
    }

    @Override
    protected void onAttachedToWindow() {
        Hooks.run(ATTACH, this, new Object[0], () -> {
            super.onAttachedToWindow();
            return null;
        });
    }

    /** Where the list was last scrolled to. */
    public int scrolledTo() {
        return scrolledTo;
    }

    public void addItem(View v) {
        addView(v);
    }
}
