/*
 * Callback interface that receives the MenuItem chosen from an options menu.
 */
package com.quinny898.library.persistentsearch;

import android.view.MenuItem;

public interface OptionsMenuListener {
    void onOptionsItemSelected(MenuItem item);
}
