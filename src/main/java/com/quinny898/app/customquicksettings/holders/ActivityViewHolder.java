/*
 * Holds the views of one child row of the expandable picker list, looked up once when the row is
 * inflated, so the adapter can fill title, subtitle and icon and attach a click to root on each
 * bind.
 */
package com.quinny898.app.customquicksettings.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quinny898.app.customquicksettings.R;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

/**
 * Child row (item_activity) of the activity and app shortcut pickers.
 */
public class ActivityViewHolder extends ChildViewHolder {
    public TextView title, subtitle;
    public ImageView icon;
    public View root;

    /**
     * A layout that lacks one of these ids leaves that field null.
     */
    public ActivityViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.title);
        subtitle = (TextView) itemView.findViewById(R.id.subtitle);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        root = itemView.findViewById(R.id.root);
    }
}
