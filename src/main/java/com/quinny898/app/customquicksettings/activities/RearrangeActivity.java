/*
 * Lets the user reorder, remove and add quick settings tiles, then writes the result to the secure
 * setting "sysui_qs_tiles". onCreate reads that comma-separated setting, or
 * TileUtils.getDefaultTileSpec when it is unset, and turns each spec into a TileItem through
 * labelFor and iconFor. The list goes to TileAdapter, and ItemTouchHelper with TileTouchCallback
 * feeds drags and swipes back into the adapter's move and dismiss callbacks. The tiles list and
 * the hasChanges flag are shared by the adapter, the add and reset dialogs, saving and back
 * handling. The first list loaded is also kept in preferences as "originalTiles", and the add
 * dialog offers its entries again.
 */
package com.quinny898.app.customquicksettings.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import eu.chainfire.libsuperuser.Shell;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.TileTouchCallback;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.assets.ToggleListener;
import com.quinny898.app.customquicksettings.assets.TileViewHolderListener;
import com.quinny898.app.customquicksettings.assets.ValueListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TileViewHolderListener so a row's drag handle can start a drag through onStartDrag on
 * this activity, which owns the ItemTouchHelper.
 */
public class RearrangeActivity extends AppCompatActivity implements
		TileViewHolderListener {
	/**
	 * Tiles in display order, which is also the order saveTiles writes. The reset dialog replaces
	 * this object, so code must read the field each time rather than keep a reference to the list.
	 */
	private List<TileItem> tiles;
	private RecyclerView recyclerView;
	/**
	 * Set only in onCreate's non-"default" branch, together with the adapter; onStartDrag depends
	 * on it.
	 */
	private ItemTouchHelper itemTouchHelper;
	private AppCompatDrawableManager drawableManager = AppCompatDrawableManager.get();
	/**
	 * This is set by reordering, removing or adding a tile and cleared by a reset. It decides
	 * whether leaving the screen asks to save.
	 */
	private boolean hasChanges = false;

	/**
	 * spec is the raw token from the setting and is what gets saved. label and icon are worked out
	 * once, when the item is built, and are only shown.
	 */
	private class TileItem {
		public String label;
		public String spec;
		public Drawable icon;
		public TileItem(String label, String spec, Drawable icon) {
			this.label = label;
			this.spec = spec;
			this.icon = icon;
		}
	}

	/**
	 * Reads the outer tiles field on every call rather than holding its own copy, so replacing or
	 * changing that list and then notifying is enough for the view to follow.
	 */
	private class TileAdapter extends RecyclerView.Adapter
			implements ValueListener {

		/**
		 * Receives drag starts from the drag handles; onCreate passes the activity itself.
		 */
		private final TileViewHolderListener listener;

		private TileAdapter(TileViewHolderListener listener) {
			this.listener = listener;
		}

		@Override
		public int getItemCount() {
			return tiles.size();
		}

		public TileViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
			View v = getLayoutInflater().inflate(R.layout.list_single_row_drag, parent,  false);
			return new TileViewHolder(v);
		}

		@Override
		public void onItemMove(int sourcePosition, int targetPosition) {
			// A swap exchanges exactly two entries, so a single call moving 1 to 3 in [a,b,c,d]
			// gives [a,d,c,b] with c left where it was. A drag that passes several rows therefore
			// needs one call per neighbouring step to keep the order.
			Collections.swap(tiles, sourcePosition, targetPosition);
			hasChanges = true;
			notifyItemMoved(sourcePosition, targetPosition);
		}

		@Override
		public void onItemDismiss(final int position) {
			// The item is held before removal so the undo action can put the same object back.
			final TileItem item = tiles.get(position);
			tiles.remove(position);
			hasChanges = true;
			recyclerView.getAdapter().notifyItemRemoved(position);
			// Undo reinserts at the original index: removing index 2 from [a,b,c,d] leaves
			// [a,b,d], and undo restores [a,b,c,d]. hasChanges stays true, so leaving still asks
			// to save.
			Snackbar.make(recyclerView, getString(R.string.deleted), Snackbar.LENGTH_LONG).setAction(getString(R.string.undo), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tiles.add(position, item);
					recyclerView.scrollToPosition(position);
					recyclerView.getAdapter().notifyItemInserted(position);
				}
			}).show();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bind((TileViewHolder)holder, position);
		}

		/**
		 * The icon can be null for a custom tile whose JSON is missing, which leaves the image
		 * empty. Both images are tinted black whatever the drawable's own colours.
		 */
		public void bind(final TileViewHolder holder, final int position) {
			holder.titleView.setText(tiles.get(position).label);
			holder.iconView.setImageDrawable(tiles.get(position).icon);
			holder.iconView.setColorFilter(Color.BLACK);
			holder.handleView.setColorFilter(Color.BLACK);
			// A drag starts as soon as the handle is pressed, with no long press. Returning false
			// leaves the event unconsumed.
			holder.handleView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
						listener.onStartDrag(holder);
					}
					return false;
				}
			});
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return inflateViewHolder(parent, viewType);
		}

		/**
		 * onItemSelected and onItemClear give the row a grey background while it is held and clear
		 * it afterwards.
		 */
		class TileViewHolder extends RecyclerView.ViewHolder implements ToggleListener {

			TextView titleView;
			ImageView iconView;
			ImageView handleView;
			TileViewHolder(View v) {
				super(v);
				titleView = (TextView) v.findViewById(R.id.title);
				iconView = (ImageView) v.findViewById(R.id.icon);
				handleView = (ImageView) v.findViewById(R.id.drag_handle);
			}

			@Override
			public void onItemSelected() {
				itemView.setBackgroundColor(Color.LTGRAY);
			}

			@Override
			public void onItemClear() {
				itemView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Matches exact, case-sensitive spec names to built-in drawables, with "tethering" and
	 * "hotspot" sharing one. Specs starting with "intent(CUSTOMTILE" load their icon from the
	 * saved tile JSON, and any other spec gets the generic widgets icon.
	 */
	private Drawable iconFor(String spec) {
		if (spec.equals("wifi")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.wifi);
		} else if (spec.equals("bt")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.bluetooth);
		} else if (spec.equals("inversion")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.invert_colors);
		} else if (spec.equals("dnd")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.do_not_disturb);
		} else if (spec.equals("cell")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.data_on);
		} else if (spec.equals("airplane")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.airplane);
		} else if (spec.equals("rotation")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.screen_rotation);
		} else if (spec.equals("flashlight")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.flashlight);
		} else if (spec.equals("location")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.location_on);
		} else if (spec.equals("cast")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.cast);
		} else if (spec.equals("sync")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.sync);
		} else if (spec.equals("roaming")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.signal_cellular_4_bar);
		} else if (spec.equals("nfc")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.nfc);
		} else if (spec.equals("lte")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.signal_4g);
		} else if (spec.equals("datatraffic")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.data_usage);
		} else if (spec.equals("stamina")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.battery_plus);
		} else if (spec.equals("screenmirroring")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.computer);
		} else if (spec.equals("tethering") || spec.equals("hotspot")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.wifi_tethering);
		} else if (spec.equals("volte")) {
			return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.phone_plus);
		} else if (spec.startsWith("intent(CUSTOMTILE")) {
			return getCustomIcon(spec);
		}
		return drawableManager.getDrawable(RearrangeActivity.this, R.drawable.widgets);
	}

	/**
	 * Offers each "originalTiles" entry that is not in the list now, plus a final entry for typing
	 * a spec by hand. existing is a snapshot taken when the dialog opens and is used for both the
	 * filter and the duplicate check.
	 */
	private void showAddDialog() {
	    final SharedPreferences prefs = getSharedPreferences(getPackageName() +
                "_preferences", Context.MODE_PRIVATE);
        final List<String> options = new ArrayList<>();
        final List<String> values = new ArrayList<>();
        final List<String> existing = new ArrayList<>();
        for(TileItem item : tiles) {
            existing.add(item.spec);
        }
        // If nothing was ever stored, only the custom entry is offered.
        if (!prefs.getString("originalTiles", "").equals("")) {
            String originalTiles = prefs.getString("originalTiles", "");
            // With "wifi,bt,cell" stored and tiles [wifi], the options are bt and cell. A stored
            // value without a comma is treated as one spec.
            if (originalTiles.contains(",")) {
                String[] specs = originalTiles.split(",");
                for (String s : specs) {
                    // Stored specs starting with "custom(CUSTOMTILE" are never offered.
                    if(!existing.contains(s) && !s.startsWith("custom(CUSTOMTILE")) {
                        options.add(labelFor(s));
                        values.add(s);
                    }
                }
            } else {
                if(!existing.contains(originalTiles) && !originalTiles.startsWith("custom(CUSTOMTILE")) {
                    options.add(labelFor(originalTiles));
                    values.add(originalTiles);
                }
            }
        }
        options.add(getString(R.string.custom));
        // "custom" marks the typed-entry option. options and values are filled in step, so the
        // index passed to the selection callback picks the matching spec.
        values.add("custom");
        MaterialDialog.Builder alert = new MaterialDialog.Builder(RearrangeActivity.this);
        alert.items(options);
        alert.title(getString(R.string.add));
        alert.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                String spec = values.get(i);
                if(spec.equals("custom")) {
                    MaterialDialog.Builder grabText = new MaterialDialog.Builder(RearrangeActivity.this);
                    // The input callback does nothing; the text is read from the input field in
                    // onPositive instead.
                    grabText.input(null, null, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {

                        }
                    });
                    grabText.title(RearrangeActivity.this.getString(R.string.custom));
                    grabText.positiveText(RearrangeActivity.this.getString(android.R.string.ok));
                    grabText.negativeText(RearrangeActivity.this.getString(R.string.cancel));
                    // With auto-dismiss off the dialog stays open, so the error text can show;
                    // both buttons close it themselves.
                    grabText.autoDismiss(false);
                    grabText.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            EditText input = dialog.getInputEditText();
                            String inputValue = input.getText().toString();
                            if (inputValue.isEmpty()) {
                                input.setError(RearrangeActivity.this.getString(R.string.required));
                            } else if(existing.contains(inputValue)) {
                                input.setError(RearrangeActivity.this.getString(R.string.already_used));
                            } else {
                                // The typed text is used verbatim as the spec. labelFor falls back
                                // to the text itself when it is not a known name.
                                tiles.add(new TileItem(labelFor(inputValue), inputValue,
                                        iconFor(inputValue)));
                                // New tiles are appended, so the inserted position is the new
                                // count minus one.
                                recyclerView.getAdapter().notifyItemInserted(recyclerView.getAdapter().getItemCount() - 1);
                                recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                                hasChanges = true;
                                dialog.dismiss();
                            }
                        }
                    });
                    grabText.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    });
                    grabText.show();
                } else {
                    // A chosen stored spec is appended the same way the typed one is, with no
                    // further check.
                    tiles.add(new TileItem(labelFor(spec), spec,
                            iconFor(spec)));
                    recyclerView.getAdapter().notifyItemInserted(recyclerView.getAdapter().getItemCount() - 1);
                    recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                    hasChanges = true;
                }
            }
        });
        alert.show();
    }

	/**
	 * Starts from the spec itself, so an unknown spec such as "foo" shows as "foo". Custom tiles
	 * get the label from their JSON, which is null if the file or its "label" key is missing.
	 */
	private String labelFor(String spec) {
		String label = spec;
		if (spec.equals("wifi")) {
			label = getString(R.string.wifi);
		} else if (spec.equals("bt")) {
			label = getString(R.string.bluetooth);
		} else if (spec.equals("inversion")) {
			label = getString(R.string.invert_colors);
		} else if (spec.equals("dnd")) {
			label = getString(R.string.def_qs_do_not_disturb);
		} else if (spec.equals("cell")) {
			label = getString(R.string.cellular_data);
		} else if (spec.equals("airplane")) {
			label = getString(R.string.airplane_mode);
		} else if (spec.equals("rotation")) {
			label = getString(R.string.auto_rotate);
		} else if (spec.equals("flashlight")) {
			label = getString(R.string.flashlight);
		} else if (spec.equals("location")) {
			label = getString(R.string.location);
		} else if (spec.equals("cast")) {
			label = getString(R.string.def_qs_cast);
		} else if (spec.equals("sync")) {
			label = getString(R.string.sync);
		} else if (spec.equals("roaming")) {
			label = getString(R.string.def_qs_roaming);
		} else if (spec.equals("nfc")) {
			label = getString(R.string.nfc);
		} else if (spec.equals("lte")) {
			label = getString(R.string.lte);
		} else if (spec.equals("datatraffic")) {
			label = getString(R.string.data_usage);
		} else if (spec.equals("stamina")) {
			label = getString(R.string.battery_saver);
		} else if (spec.equals("screenmirroring")) {
			label = getString(R.string.def_qs_screen_mirroring);
		} else if (spec.equals("tethering") || spec.equals("hotspot")) {
			label = getString(R.string.hotspot);
		} else if (spec.equals("volte")) {
			label = getString(R.string.def_qs_volte);
		} else if (spec.startsWith("intent(CUSTOMTILE")) {
			label = getCustomLabel(spec);
		}
		return label;
	}

	/**
	 * Joins specs in list order: [wifi, bt, intent(CUSTOMTILE3)] becomes
	 * "wifi,bt,intent(CUSTOMTILE3)", and an empty list writes an empty string. hasChanges is not
	 * cleared here.
	 */
	private void saveTiles() {
		final String[] values = new String[tiles.size()];
		for (int i = 0; i < tiles.size(); i++) {
			values[i] = tiles.get(i).spec;
		}
		DebugLog.log("CQSDR", TextUtils.join(",", values));
		Settings.Secure.putString(getContentResolver(),
				"sysui_qs_tiles", TextUtils.join(",", values));
		showSaved();
	}

	/**
	 * Returns null when no tile JSON loads or it has no string "label".
	 */
	private String getCustomLabel(String spec) {
		String label = null;
		JSONObject tile = loadCustomTileJson(spec);
		if (tile != null) {
			try {
				label = tile.getString("label");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return label;
	}

	/**
	 * The "isSu" extra from the launching intent defaults to false. When set, "pkill systemui"
	 * runs through su so the new tiles show at once; otherwise the message tells the user to
	 * reboot.
	 */
	private void showSaved() {
		if (getIntent().getBooleanExtra("isSu", false)) {
			Shell.SU.run("pkill systemui");
			Snackbar.make(recyclerView, getString(R.string.saved), Snackbar.LENGTH_LONG).show();
		} else {
			Snackbar.make(recyclerView, getString(R.string.saved_reboot), Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Passes the JSON's "iconType" and "iconExtra" to TileUtils.loadTileIcon. Returns null if the
	 * file is missing or either key fails.
	 */
	private Drawable getCustomIcon(String spec) {
		Drawable iconDrawable = null;
		JSONObject tile = loadCustomTileJson(spec);
		if (tile != null) {
			try {
				iconDrawable = TileUtils.loadTileIcon(tile.getInt("iconType"),
						tile.getString("iconExtra"), this, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return iconDrawable;
	}

	/**
	 * Removes the prefix and every ")" to get the id, so "intent(CUSTOMTILE7)" reads "tile_7.json"
	 * under TileUtils.getFilesDirPath. Only the first element of the stored array is used. The
	 * result is null when the file is absent, the array is null or empty, or parsing fails.
	 */
	private JSONObject loadCustomTileJson(String spec) {
		String id = spec.replace("intent(CUSTOMTILE", "").replace(")", "");
		JSONObject tile = null;
		File tileFile = new File(
				TileUtils.getFilesDirPath(RearrangeActivity.this)
						+ "tile_" + id + ".json");
		if (tileFile.exists()) {
			JSONArray tiles = TileUtils.loadJsonArray(
					tileFile.getAbsolutePath(), RearrangeActivity.this);
			if (tiles != null && tiles.length() > 0) {
				try {
					tile = tiles.getJSONObject(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return tile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rearrange);
		getSupportActionBar().setTitle(getString(R.string.rearrange));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		tiles = new ArrayList<>();
		String tileSettings = Settings.Secure.getString(getContentResolver(),
				"sysui_qs_tiles");
		// The literal string "null" is treated the same as an unset value.
		if(tileSettings == null || tileSettings.equals("null")) {
			tileSettings = TileUtils.getDefaultTileSpec(RearrangeActivity.this);
		}
		// A value of "default" gives nothing to sort. The dialog finishes the activity when
		// dismissed, and no adapter or touch helper is set up.
		if (tileSettings.equals("default")) {
			MaterialDialog.Builder alert = new MaterialDialog.Builder(this);
			alert.content(getString(R.string.no_tiles_sort));
			alert.positiveText(getString(R.string.close));
			alert.dismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			alert.show();
		} else {
			final SharedPreferences prefs = getSharedPreferences(getPackageName() +
					"_preferences", Context.MODE_PRIVATE);
			// "originalTiles" is written only the first time a non-default set is seen, so later
			// saves do not change what the add dialog offers. commit writes it synchronously.
			if (prefs.getString("originalTiles", "").equals("")) {
				prefs.edit().putString("originalTiles", tileSettings).commit();
			}
			String[] values;
			if (tileSettings.contains(",")) {
				values = tileSettings.split(",");
			} else {
				values = new String[]{tileSettings};
			}
			for (String val : values) {
				tiles.add(new TileItem(labelFor(val), val,
						iconFor(val)));
			}
			// The adapter must be set before the callback is built, because the callback gets the
			// adapter cast to ValueListener for move and dismiss events.
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			recyclerView.setAdapter(new TileAdapter(this));
			TileTouchCallback callback = new TileTouchCallback((ValueListener) recyclerView.getAdapter());
			itemTouchHelper = new ItemTouchHelper(callback);
			itemTouchHelper.attachToRecyclerView(recyclerView);
			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
			fab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    showAddDialog();
				}
			});
		}
	}

	/**
	 * Collects the specs starting with "intent(" from the stored setting, not from the unsaved
	 * list. "wifi,intent(CUSTOMTILE2),bt" gives [intent(CUSTOMTILE2)], and "default" gives an
	 * empty list.
	 */
	private List<String> loadIntentTiles() {
		List<String> intentTiles = new ArrayList<>();
		String tileSettings = Settings.Secure.getString(getContentResolver(),
				"sysui_qs_tiles");
		if(tileSettings == null || tileSettings.equals("null")) {
			tileSettings = TileUtils.getDefaultTileSpec(RearrangeActivity.this);
		}
		if (!tileSettings.equals("default")) {
			String[] values;
			if (tileSettings.contains(",")) {
				values = tileSettings.split(",");
			} else {
				values = new String[]{tileSettings};
			}
			for (String val : values) {
				if(val.startsWith("intent(")) {
					intentTiles.add(val);
				}
			}
		}
		return intentTiles;
	}

	/**
	 * On Yes, the setting is overwritten at once with the default specs followed by the stored
	 * intent tiles, with no separate save step.
	 */
	private void showResetDialog() {
		MaterialDialog.Builder alert = new MaterialDialog.Builder(
				RearrangeActivity.this);
		alert.title(getString(R.string.reset));
		alert.content(getString(R.string.reset_content));
		alert.positiveText(getString(R.string.yes));
		alert.negativeText(getString(R.string.no));
		alert.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				String defaultTiles = TileUtils.getDefaultTileSpec(RearrangeActivity.this);
				String intentTiles = TextUtils.join(",", loadIntentTiles());
				String newTiles;
				// An empty intent list joins to "", so no trailing comma is added. Default
				// "wifi,bt" with [intent(CUSTOMTILE2)] gives "wifi,bt,intent(CUSTOMTILE2)".
				if (!intentTiles.isEmpty()) {
					newTiles = defaultTiles + "," + intentTiles;
				} else {
					newTiles = defaultTiles;
				}
				Settings.Secure.putString(
						RearrangeActivity.this.getContentResolver(),
						"sysui_qs_tiles", newTiles);
				// The list is rebuilt from the value just written. The adapter reads the tiles
				// field on every call, so replacing the list object and notifying it, even when it
				// stays empty, is enough for it to see the new data.
				tiles = new ArrayList<>();
				String tileSettings = Settings.Secure.getString(getContentResolver(),
						"sysui_qs_tiles");
				if(tileSettings == null || tileSettings.equals("null")) {
					tileSettings = TileUtils.getDefaultTileSpec(RearrangeActivity.this);
				}
				// If the setting reads back as "default", the list stays empty.
				if (!tileSettings.equals("default")) {
					String[] values;
					if (tileSettings.contains(",")) {
						values = tileSettings.split(",");
					} else {
						values = new String[]{tileSettings};
					}
					for (String val : values) {
						tiles.add(new TileItem(labelFor(val), val,
								iconFor(val)));
					}
				}
				recyclerView.getAdapter().notifyDataSetChanged();
				// The setting already matches the rebuilt list, so leaving does not ask to save.
				hasChanges = false;
                showSaved();
			}
		});
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_rearrange, menu);
		return true;
	}

	/**
	 * The home arrow goes through onBackPressed, so the unsaved-changes prompt applies there too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save:
				saveTiles();
				return true;
			case R.id.reset:
				showResetDialog();
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called from a handle's touch listener; itemTouchHelper exists whenever rows exist, since
	 * both are set up in the same onCreate branch.
	 */
	@Override
	public void onStartDrag(RecyclerView.ViewHolder itemHolder) {
		itemTouchHelper.startDrag(itemHolder);
	}

	@Override
	public void onBackPressed() {
		// The prompt appears only after a change to the list. Yes saves and then finishes, and No
		// finishes without writing anything.
		if(hasChanges) {
			MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
			dialog.content(getString(R.string.rearrange_save));
			dialog.positiveText(getString(R.string.yes));
			dialog.negativeText(getString(R.string.no));
			dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					saveTiles();
					finish();
				}
			});

			dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					finish();
				}
			});
			dialog.show();
		} else {
			finish();
		}
	}
}
