// Stand-in for com.thoughtbot:expandablerecyclerview (not served here): a RecyclerView adapter
// over groups whose children show while the group is expanded (a tap on a group toggles it).
package com.thoughtbot.expandablerecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int CHILD = 1;
    private static final int GROUP = 2;

    protected final List<? extends ExpandableGroup> groups;
    /**
     * Expanded groups are kept by identity in this set; the library keeps a flag per group index
     * and can save and restore it with the instance state, which this stub cannot.
     */
    private final Set<ExpandableGroup> expanded =
            Collections.newSetFromMap(new IdentityHashMap<ExpandableGroup, Boolean>());

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    /** {group index, child index or -1 for the group row} of a flat list position. */
    private int[] locate(int flatPos) {
        for (int i = 0; i < groups.size(); i++) {
            ExpandableGroup group = groups.get(i);
            if (flatPos == 0) {
                return new int[]{i, -1};
            }
            flatPos--;
            if (expanded.contains(group)) {
                if (flatPos < group.getItemCount()) {
                    return new int[]{i, flatPos};
                }
                flatPos -= group.getItemCount();
            }
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (ExpandableGroup group : groups) {
            count += 1 + (expanded.contains(group) ? group.getItemCount() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] == -1 ? GROUP : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(new GroupViewHolder.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(int flatPos) {
                    return toggleGroup(flatPos);
                }
            });
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        ExpandableGroup group = groups.get(at[0]);
        if (at[1] == -1) {
            onBindGroupViewHolder((GVH) holder, position, group);
        } else {
            onBindChildViewHolder((CVH) holder, position, group, at[1]);
        }
    }

    /** Expands or collapses the group at this flat position; returns true when now expanded. */
    public boolean toggleGroup(int flatPos) {
        if (flatPos < 0) {
            return false;
        }
        ExpandableGroup group = groups.get(locate(flatPos)[0]);
        if (expanded.remove(group)) {
            notifyItemRangeRemoved(flatPos + 1, group.getItemCount());
            return false;
        }
        expanded.add(group);
        notifyItemRangeInserted(flatPos + 1, group.getItemCount());
        return true;
    }
}
