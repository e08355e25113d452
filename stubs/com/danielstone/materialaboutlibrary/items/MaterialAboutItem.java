// Stand-in for material-about-library (not served here): one row of a card.
package com.danielstone.materialaboutlibrary.items;

import android.graphics.drawable.Drawable;

public abstract class MaterialAboutItem {
    public CharSequence text, subText;
    public Drawable icon;
    public int iconRes;
    public MaterialAboutItemOnClickAction onClickAction;
}
