package com.quinny898.app.customquicksettings.assets;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Forwards list gestures to the ValueListener. Holders passed to onSelectedChanged and clearView
 * must implement ToggleListener, or the cast throws.
 */
public class TileTouchCallback extends ItemTouchHelper.Callback {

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
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }


    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Passes the source and target adapter positions, and always reports the move as accepted.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swipe direction is ignored; only the position is passed on.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state skips onItemSelected, so only a drag or swipe selects the holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ((ToggleListener) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }


    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs before onItemClear.
        super.clearView(recyclerView, viewHolder);
        ((ToggleListener) viewHolder).onItemClear();
    }
}
