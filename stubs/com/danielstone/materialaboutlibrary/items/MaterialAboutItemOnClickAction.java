// Stand-in for material-about-library (not served here): the click action of an item.
package com.danielstone.materialaboutlibrary.items;

public interface MaterialAboutItemOnClickAction {
    void onClick();
}
