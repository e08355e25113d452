/*
 * Hosts at most one child view, centers it, and forwards listener, size and unit-id reads and
 * writes to the held alj object. Measuring uses the first child's own measured size when that
 * child exists and is not gone. Otherwise it asks getAdSize for a size and uses the width and
 * height that AdSize computes from the view's context. Either way the result is raised to the
 * suggested minimums and then fitted to the parent's specs.
 */
package com.google.android.gms.ads.d;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.alj;
import com.google.android.gms.internal.azv;
import com.google.android.gms.internal.it;

@azv
public final class b extends ViewGroup {
    private alj a;

    public final AdListener getAdListener() {
        return a.b();
    }

    public final AdSize getAdSize() {
        return a.c();
    }

    public final String getAdUnitId() {
        return a.e();
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int measuredWidth;
        int measuredHeight;
        View childAt = getChildAt(0);
        if (childAt != null) {
            // A gone child takes no space and is not laid out.
            if (childAt.getVisibility() != View.GONE) {
                measuredWidth = childAt.getMeasuredWidth();
                measuredHeight = childAt.getMeasuredHeight();
                // Center the child within the available area
                int childLeft = (right - left - measuredWidth) / 2;
                int childTop = (bottom - top - measuredHeight) / 2;
                // Offsets are relative to this view: a 320-wide view with a 300-wide child gives
                // childLeft (320 - 300) / 2 = 10, so the child spans 10 to 310.
                childAt.layout(childLeft, childTop, measuredWidth + childLeft, measuredHeight + childTop);
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AdSize adSize;
        int width;
        int height = 0;
        View childAt = getChildAt(0);
        if (childAt == null || childAt.getVisibility() == View.GONE) {
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                it.b("Unable to retrieve ad size.", e);
                adSize = null;
            }
            int adWidth;
            if (adSize != null) {
                Context context = getContext();
                adWidth = adSize.b(context);
                height = adSize.a(context);
                width = adWidth;
            } else {
                width = 0;
            }
        } else {
            measureChild(childAt, widthMeasureSpec, heightMeasureSpec);
            width = childAt.getMeasuredWidth();
            height = childAt.getMeasuredHeight();
        }
        width = Math.max(width, getSuggestedMinimumWidth());
        int max = Math.max(height, getSuggestedMinimumHeight());
        // resolveSize keeps the wanted size under UNSPECIFIED, takes the spec size under EXACTLY,
        // and caps it under AT_MOST: 320 wanted with AT_MOST 300 gives 300.
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(max, heightMeasureSpec));
    }

    public final void setAdListener(AdListener adListener) {
        this.a.a(adListener);
    }

    public final void setAdSize(AdSize adSize) {
        // The delegate takes an array, so the single size becomes a one-element array.
        this.a.a(new AdSize[]{adSize});
    }

    public final void setAdUnitId(String adUnitId) {
        this.a.a(adUnitId);
    }

    protected b() {
        super(null);
    }
}
