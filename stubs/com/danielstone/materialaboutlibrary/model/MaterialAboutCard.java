// Stand-in for material-about-library (not served here): a titled group of items.
package com.danielstone.materialaboutlibrary.model;

import com.danielstone.materialaboutlibrary.items.MaterialAboutItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's card, title and items are public fields here rather than values read
 * through getters.
 */
public class MaterialAboutCard {
    public CharSequence title;
    public final List<MaterialAboutItem> items = new ArrayList<>();

    public static class Builder {
        private final MaterialAboutCard card = new MaterialAboutCard();

        public Builder title(CharSequence title) { card.title = title; return this; }

        public Builder addItem(MaterialAboutItem item) { card.items.add(item); return this; }

        public MaterialAboutCard build() { return card; }
    }
}
