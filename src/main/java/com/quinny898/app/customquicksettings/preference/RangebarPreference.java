/*
 * A preference row that holds a range bar. The owning screen configures the bar through a listener
 * that runs on every bind, because the bar view is only reachable then.
 */
package com.quinny898.app.customquicksettings.preference;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.quinny898.app.customquicksettings.R;

import net.xpece.android.support.preference.Preference;

public class RangebarPreference extends Preference {
    private RangeBarListener listener;

    public abstract static class RangeBarListener {

        public abstract void apply(RangeBar rangeBar);
    }

    public RangebarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RangebarPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // super is not called, so title, summary and enabled state are bound here by hand, and the
        // layout must provide the title, summary and rangebar ids.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        title.setText(getTitle());
        title.setEnabled(isEnabled());
        TextView summary = (TextView) holder.findViewById(android.R.id.summary);
        summary.setText(getSummary());
        summary.setEnabled(isEnabled());
        RangeBar bar = (RangeBar) holder.findViewById(R.id.rangebar);
        bar.setEnabled(isEnabled());
        if(listener!=null){
            listener.apply(bar);
        }
    }

    /**
     * Applies from the next bind onward.
     */
    public void setListener(RangeBarListener listener) {
        this.listener = listener;
    }
}
