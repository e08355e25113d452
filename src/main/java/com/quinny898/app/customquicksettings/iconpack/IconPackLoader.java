package com.quinny898.app.customquicksettings.iconpack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an installed icon pack's icon list: the &lt;item drawable="name"/&gt; entries of its
 * res/xml/drawable.xml, or else of assets/drawable.xml (the ADW/Nova pack format).
 */
public class IconPackLoader {
    private final String packageName;
    private final Resources resources;
    private final List<String> drawables = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public IconPackLoader(Context context, String packageName) throws PackageManager.NameNotFoundException {
        this.packageName = packageName;
        resources = context.getPackageManager().getResourcesForApplication(packageName);
    }

    public void loadResources(Context context) {
        try {
            XmlPullParser parser;
            int id = resources.getIdentifier("drawable", "xml", packageName);
            if (id != 0) {
                parser = resources.getXml(id);
            } else {
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(resources.getAssets().open("drawable.xml"), "UTF-8");
            }
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "drawable");
                    // Packs list some names twice or name drawables they lack; those are skipped.
                    if (name != null && !drawables.contains(name) && getResourceId(name) != 0) {
                        drawables.add(name);
                        titles.add(name.replace('_', ' '));
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * [0] the drawable names, [1] their titles, in the same order.
     */
    public List[] getIconLists() {
        return new List[]{drawables, titles};
    }

    /**
     * The drawable's id in the pack's own resources, 0 if it has none.
     */
    public int getResourceId(String drawableName) {
        return resources.getIdentifier(drawableName, "drawable", packageName);
    }
}
