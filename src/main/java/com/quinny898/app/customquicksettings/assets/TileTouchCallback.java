package com.quinny898.app.customquicksettings.assets;

import android.support.v7.widget.RecyclerView;

/**
 * Forwards list gestures to the ValueListener. Holders passed to b(holder, state) and d must
 * implement ToggleListener, or the cast throws.
 */
public class TileTouchCallback extends android.support.v7.widget.a.a_2.a_3 {

    private final ValueListener adapter;

    public TileTouchCallback(ValueListener adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean a() {
        return false;
    }


    @Override
    public boolean b() {
        return true;
    }


    @Override
    public int a(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        // drag flags up|down, swipe flags start|end
        return b(3, 48);
    }


    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.w source, RecyclerView.w target) {
        // Passes the source and target adapter positions, and always reports the move as accepted.
        adapter.onRangeChanged(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }


    @Override
    public void a(RecyclerView.w viewHolder, int direction) {
        // The swipe direction is ignored; only the position is passed on.
        adapter.onValueChanged(viewHolder.getAdapterPosition());
    }

    @Override
    public void b(RecyclerView.w viewHolder, int actionState) {
        // Action state 0 skips onEnable, so only a non-zero state enables the holder.
        if (actionState != 0) {
            ((ToggleListener) viewHolder).onEnable();
        }
        super.b(viewHolder, actionState);
    }


    @Override
    public void d(RecyclerView recyclerView, RecyclerView.w viewHolder) {
        // super runs before onDisable.
        super.d(recyclerView, viewHolder);
        ((ToggleListener) viewHolder).onDisable();
    }
}
