package com.quinny898.app.customquicksettings.assets;

import android.support.v7.widget.RecyclerView;

/**
 * Forwards list gestures to the ValueListener. Holders passed to onSelectedChanged and clearView
 * must implement ToggleListener, or the cast throws.
 */
public class TileTouchCallback extends android.support.v7.widget.helper.ItemTouchHelper.Callback {

    private final ValueListener adapter;

    public TileTouchCallback(ValueListener adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }


    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }


    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag flags up|down, swipe flags start|end
        return makeMovementFlags(3, 48);
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Passes the source and target adapter positions, and always reports the move as accepted.
        adapter.onRangeChanged(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swipe direction is ignored; only the position is passed on.
        adapter.onValueChanged(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Action state 0 skips onEnable, so only a non-zero state enables the holder.
        if (actionState != 0) {
            ((ToggleListener) viewHolder).onEnable();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }


    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs before onDisable.
        super.clearView(recyclerView, viewHolder);
        ((ToggleListener) viewHolder).onDisable();
    }
}
