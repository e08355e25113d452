/*
 * A preference row that shows an icon read from the android:icon attribute in XML, using its own
 * layout that contains an image view.
 */
package com.quinny898.app.customquicksettings.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.quinny898.app.customquicksettings.R;

import net.xpece.android.support.preference.Preference;

public class IconPreference extends Preference {

    private Drawable icon = null;

    public IconPreference(Context context,
            AttributeSet attrs) {
        this(context ,attrs, 0);
    }


    public IconPreference(Context context,
                          AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.icon_preference);
        // Attributes are read through the IconPreference styleable with defStyle as the default
        // style attribute, so a theme style can supply the icon.
        TypedArray styled = context.obtainStyledAttributes(attrs,
                R.styleable.IconPreference, defStyle, 0);
        icon = styled.getDrawable(R.styleable.IconPreference_android_icon);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView imv = (ImageView) holder.findViewById(R.id.icon);
        // Without an icon, the image view is removed from the layout instead of being left empty,
        // and a layout that lacks the icon id is skipped.
        if(imv != null){
            if (icon != null) {
                imv.setImageDrawable(icon);
            } else {
                imv.setVisibility(View.GONE);
            }
        }
    }
}
