package com.quinny898.app.customquicksettings.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quinny898.app.customquicksettings.R;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

/**
 * Group row (item_app) of the activity and app shortcut pickers. A tap on the row expands the
 * group; inner is the text column, which a row can make clickable on its own.
 */
public class AppViewHolder extends GroupViewHolder {
    public TextView title, subtitle;
    public ImageView icon;
    public View inner;

    public AppViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.title);
        subtitle = (TextView) itemView.findViewById(R.id.subtitle);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        inner = (View) title.getParent();
    }
}
