/*
 * Shows a preference category whose summary line works as a clickable action with a ripple
 * background. The listener and the hidden state are kept in fields and applied each time the row
 * is bound, because the summary view only exists after binding.
 */
package com.quinny898.app.customquicksettings.preference;

import android.content.Context;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;
import android.widget.TextView;

import com.quinny898.app.customquicksettings.R;

public class ActionCategoryPreference extends PreferenceCategory {

    private TextView summaryView;
    private View.OnClickListener clickListener;
    /**
     * Stored so that a hideSummary call made before the row is bound, or before it is rebound,
     * still hides the summary.
     */
    private boolean summaryHidden = false;

    public ActionCategoryPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_category);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        summaryView = (TextView) holder.findViewById(android.R.id.summary);
        summaryView.setClickable(true);
        summaryView.setBackground(getContext().getResources().getDrawable(R.drawable.ripple));
        if (clickListener != null)
            summaryView.setOnClickListener(clickListener);
        if (summaryHidden)
            summaryView.setVisibility(View.GONE);
    }

    /**
     * Takes effect at the next bind, and a view that is already bound keeps its earlier listener.
     */
    public void setClickListener(View.OnClickListener onClickListener){
        clickListener = onClickListener;
    }

    /**
     * Also works before binding, because the flag is stored even when there is no summary view
     * yet.
     */
    public void showSummary(){
        if (summaryView != null)
            summaryView.setVisibility(View.VISIBLE);
        summaryHidden = false;
    }

    public void hideSummary(){
        if (summaryView != null)
            summaryView.setVisibility(View.GONE);
        summaryHidden = true;
    }
}
