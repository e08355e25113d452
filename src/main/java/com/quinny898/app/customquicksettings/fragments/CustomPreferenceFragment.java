/*
 * Shows each configured tile as a category of preferences for its label, icon, greyed state,
 * auto-switch trigger, and short and long click actions with their collapse flags. A tile is
 * addressed by a 1-based position, while the backing array is indexed by position - 1, and
 * preference keys such as "icon3", "switch3", "short3" and "long3" carry that position. Some
 * dialogs edit a tile at once. Others start a picker through the host activity with a request
 * code, and onActivityResult later applies the returned value. Those results rely on
 * targetPosition, longClick or pendingPosition having been stored before the launch, and setTiles
 * or a deletion rebuilds every category so positions and captured listeners stay in step.
 */
package com.quinny898.app.customquicksettings.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.AppPickerActivity;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.IconPackPicker;
import com.quinny898.app.customquicksettings.IconPicker;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.TileConfigActivity;
import com.quinny898.app.customquicksettings.WidgetActivity;
import com.quinny898.app.customquicksettings.activities.ActivityPickerActivity;
import com.quinny898.app.customquicksettings.activities.AppShortcutPickerActivity;
import com.quinny898.app.customquicksettings.activities.SettingPickerActivity;
import com.quinny898.app.customquicksettings.assets.AssetJsonLoader;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.holders.IconTreeItemHolder;
import com.quinny898.app.customquicksettings.preference.ActionCategoryPreference;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.xpece.android.support.preference.SwitchPreference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits a JSONArray of tiles as one preference category per tile. Every change is written back
 * through TileConfigActivity.saveTiles.
 */
@SuppressWarnings("deprecation")
public class CustomPreferenceFragment extends PreferenceFragmentCompat {
	
	/**
	 * Renders a drawable into a square ARGB bitmap whose side is res, stretched over the whole
	 * canvas. A null drawable yields a blank 1x1 bitmap instead, so callers get a bitmap either
	 * way but must not assume it is res wide. createPreferenceIcon calls this with 75% of the
	 * preview size, for example 36 for a 48-pixel slot.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable, int res) {
		Bitmap bitmap = Bitmap.createBitmap(res, res, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		// In the null case the res-sized canvas is left unused and the returned bitmap is a fresh
		// 1x1 one with nothing drawn on it.
		if (drawable == null) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			// Setting the bounds to the canvas size makes the drawable scale to fill it whatever
			// its intrinsic size, so a non-square icon is stretched rather than letterboxed.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		
		return bitmap;
	}
	
	//TileConfigActivity data storage
	private JSONArray tiles;
	/**
	 * Holds every entry of toggle_actions.json in the order its keys iterate. onCreatePreferences
	 * loads it once, before the first rebuild, and showAutoSwitchDialog filters this list to build
	 * its menu.
	 */
	private List<JSONObject> toggleActions;
	
	//Other stuff
	private MaterialDialog optionsDialog;
	/**
	 * Holds the tile being edited by the current picker or dialog. Icon pickers store the 0-based
	 * index (position - 1), while showClickActionDialog stores the 1-based position, so
	 * onActivityResult interprets it per request code. The value -1 means nothing is pending, and
	 * the result handler and the website dialog reset it to that after reading.
	 */
	private int targetPosition = -1;
	/**
	 * Records whether the pending result belongs to the long-click action. It is set before
	 * launching and read when the result arrives, because requests 8, 14, 16, 18, 20 and 21 do not
	 * carry the flag back. Request 7 is the exception and reads it from the result intent.
	 */
	private boolean longClick = false;
	
	//Auto-switch preference waiting for the result of the setting picker
	Preference pendingPreference;
	/**
	 * Holds the 1-based position of the tile whose setting picker (request 22) is open for an
	 * auto-switch trigger. applySettingResult writes to this tile rather than to the position
	 * derived from targetPosition.
	 */
	int pendingPosition;
	
	/**
	 * Builds one tile's category, adds it to the root screen and attaches one listener per child
	 * that edits tiles[position - 1] and saves. Position is 1-based and every listener captures
	 * it. Keys read here include label, iconType, iconExtra, greyed, switchList, shortClickType,
	 * shortCollapse, longClickType and longCollapse. A missing one throws JSONException after the
	 * category was already added to the screen, which leaves that category only partly filled.
	 */
	private ActionCategoryPreference createActionPreference (final int position, final JSONObject jsonObject) throws JSONException {
		final com.quinny898.app.customquicksettings.preference.ActionCategoryPreference category = new com.quinny898.app.customquicksettings.preference.ActionCategoryPreference(getActivity());
		
		category.setTitle(getString(R.string.action_x, position));
		
		final PreferenceScreen rootScreen = (PreferenceScreen) findPreference("root_screen");
		
		// The summary text "Delete" is also what the confirmation dialog below quotes through
		// R.string.delete_x, since it reads category.getSummary().
		category.setSummary("Delete");
		
		category.setClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
				builder.content(getString(R.string.delete_x, category.getSummary()));
				builder.positiveText(getString(R.string.yes));
				builder.negativeText(getString(R.string.no));
				builder.onPositive(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// Removes the preference first, then the tile at position - 1, then pushes
						// the shorter array to the activity and rebuilds the categories, so the
						// later tiles' listeners and keys get their new positions.
						rootScreen.removePreference(category);
						tiles.remove(position-1);
						getTileConfigActivity().saveTiles(tiles);
						rebuildPreferences();
					}
				});
				builder.show();
			}
		});
		
		// When there is a single tile, the category's summary is hidden. In addTile the new tile
		// is not yet appended, so going from 1 to 2 tiles this hides the new category's summary
		// too, until refreshActionTitles shows it again.
		if (tiles.length() == 1) {
			category.hideSummary();
		}
		
		rootScreen.addPreference(category);
		
		net.xpece.android.support.preference.Preference titlePreference = new net.xpece.android.support.preference.Preference(getActivity());
		titlePreference.setTitle(getString(R.string.title));
		
		titlePreference.setIcon((Drawable)null);
		// Every tile's title preference shares the key "test". Nothing in this class looks it up
		// by key, unlike the icon, switch, short and long keys below.
		titlePreference.setKey("test");
		
		titlePreference.setSummary(jsonObject.getString("label"));
		
		titlePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
				try {
					// The input callback is empty because the typed text is read from the dialog's
					// EditText in onPositive. The field starts prefilled with the label of the
					// jsonObject captured at build time.
					builder.input("", jsonObject.getString("label"), new MaterialDialog.InputCallback() {
						
						@Override
						public void onInput(MaterialDialog dialog, CharSequence input) {
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
				builder.onPositive(new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						try {
							// Writes through tiles at position - 1 rather than the captured
							// jsonObject, mirrors the same text into the summary, and saves. A
							// JSON error is only printed, and then the summary stays unchanged.
							tiles.getJSONObject(position-1).put("label", dialog.getInputEditText().getText().toString());
							titlePreference.setSummary(dialog.getInputEditText().getText().toString());
							DebugLog.log("CQS", tiles.getJSONObject(position-1).getString("label"));
							saveTiles();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				});
				builder.title(CustomPreferenceFragment.this.getString(R.string.title));
				builder.negativeText(CustomPreferenceFragment.this.getString(R.string.cancel));
				builder.show();
				
				return false;
			}
		});
		
		category.addPreference(titlePreference);
		
		net.xpece.android.support.preference.Preference iconPreference = new net.xpece.android.support.preference.Preference(getActivity(), null);
		iconPreference.setTitle(getString(R.string.icon));
		
		iconPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
				builder.title(CustomPreferenceFragment.this.getString(R.string.icon));
				
				// The item order in R.array.icon_options must match the switch below: 0 library
				// icon, 1 app icon, 2 icon pack, 3 image. Each picker receives position - 1, which
				// is why targetPosition holds a 0-based index for icon requests.
				builder.items(getResources().getStringArray(R.array.icon_options));
				builder.itemsCallback(new MaterialDialog.ListCallback() {
					
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
						switch(which) {
						case 0:
							pickLibraryIcon(position-1);
							break;
						case 1:
							pickAppIcon(position-1);
							break;
						case 2:
							pickIconPack(position-1);
							break;
						case 3:
							pickImageIcon(position-1);
							break;
						default:
							break;
						}
					}
				});
				
				builder.negativeText(CustomPreferenceFragment.this.getString(R.string.cancel));
				builder.show();
				return false;
			}
		});
		// iconType chooses how iconExtra is read, matching what onActivityResult stores: 1 is a
		// drawable resource entry name, 2 a package name, and 3 a Base64 PNG. The greyed flag is
		// passed to the loader as well, and the result is framed by createPreferenceIcon.
		iconPreference.setIcon(createPreferenceIcon(TileUtils.loadTileIcon(jsonObject.getInt("iconType"), jsonObject.getString("iconExtra"), getActivity(), jsonObject.getBoolean("greyed"))));
		
		// The key "icon"+position is how onActivityResult finds this preference again. It builds
		// the key as targetPosition + 1 because icon pickers store the 0-based index.
		iconPreference.setKey("icon" + position);
		
		// On Android N and later the summary notes the white icon; createPreferenceIcon likewise
		// recolours the icon only from Nougat upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			iconPreference.setSummary(getString(R.string.icon_white));
		category.addPreference(iconPreference);
		
		SwitchPreference greyedSwitch = new SwitchPreference(getActivity());
		greyedSwitch.setTitle(getString(R.string.tile_greyed));
		greyedSwitch.setSummary(getString(R.string.tile_greyed_c));
		
		greyedSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					// newValue is the switch's new Boolean. Returning true lets the switch keep
					// the new state even when the put threw, so the UI and the JSON can then
					// differ.
					tiles.getJSONObject(position-1).put("greyed", (boolean) newValue);
					saveTiles();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		greyedSwitch.setChecked(jsonObject.getBoolean("greyed"));
		category.addPreference(greyedSwitch);
		
		//Action switch
		
		net.xpece.android.support.preference.Preference switchPreference = new net.xpece.android.support.preference.Preference(getActivity(), null);
		switchPreference.setTitle(getString(R.string.auto_switch_when));
		
		// The key "switch"+position lets refreshActionTitles enable or disable this preference
		// once it knows how many categories exist.
		switchPreference.setKey("switch" + position);
		String switchList = jsonObject.getString("switchList");
		DebugLog.log("CQSS", switchList);
		String summary;
		 
		// Empty or "live..." switchList means only the last action triggers the switch. Otherwise
		// the matching toggle_actions.json entry supplies the text. For example, switchList
		// "never" with a matching action shows that action's text alone, while any other matched
		// action is wrapped in R.string.or_last_action_is_clicked.
		if (switchList.isEmpty() || switchList.startsWith("live")) {
			summary = getString(R.string.last_action_is_clicked);
		} else {
			String actionText = "";
	
			//Load the pregenerated value if it exists
			JSONObject actions = AssetJsonLoader.loadJsonObject(getActivity(), "toggle_actions.json");
				
			@SuppressWarnings("unchecked")
			Iterator<String> keys = actions.keys();
				
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject toggleAction = actions.getJSONObject(key);
				if (toggleAction.getString("action").equals(jsonObject.getString("switchList")) && toggleAction.getString("extra").equals(jsonObject.getString("switchExtra"))) {
					actionText = resolveStringResource(toggleAction.getString("switchText"));
				}
			}
			
			// Setting-based triggers, written by applySettingResult, get a summary naming the
			// system, global or secure table instead of an action text. For any other action the
			// summary starts empty so the check below can fill it.
			if (jsonObject.getString("switchList").equals("com.quinny898.app.customquicksettings.action.SYSTEMSETTING"))
				summary = getString(R.string.or_last_action_is_clicked, getString(R.string.when_system_setting_changes_to_value));
			else
				summary = "";
			
			if (jsonObject.getString("switchList").equals("com.quinny898.app.customquicksettings.action.GLOBALSETTING"))
				summary = getString(R.string.or_last_action_is_clicked, getString(R.string.when_global_setting_changes_to_value));
			
			if (jsonObject.getString("switchList").equals("com.quinny898.app.customquicksettings.action.SECURESETTING"))
				summary = getString(R.string.or_last_action_is_clicked, getString(R.string.when_secure_setting_changes_to_value));
			
			// For "never" the matched text is shown alone. For setting triggers the summary is
			// already set and is kept. Anything else wraps actionText, which gives the wrapper
			// around an empty string when no entry matched.
			if (jsonObject.getString("switchList").equals("never") || jsonObject.getString("switchList").isEmpty()){
				summary = actionText;
			} else {
				if (summary.isEmpty()) {
					summary = getString(R.string.or_last_action_is_clicked, actionText);
				} 
			}
		}
		// Runs for every tile as it is built, so after rebuildPreferences the last tile's
		// switchList decides whether the add button stays hidden.
		if (switchList.startsWith("live")) {
			getTileConfigActivity().hideAddTileButton();
		} else {
			getTileConfigActivity().showAddTileButton();
		}
		 
		switchPreference.setSummary(summary);
		
		// The click passes this preference along so the chosen trigger can update its summary
		// directly, or later through pendingPreference when a setting picker is involved.
		switchPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showAutoSwitchDialog(position, switchPreference);
				return false;
			}
		});
		category.addPreference(switchPreference);
	
		String shortClickSummary = "";
		 // An empty shortClickType means no action, which is exactly what the do-nothing tree node
		 // writes. Any other type is labelled by TileUtils.getShortClickLabel.
		 if (jsonObject.getString("shortClickType").isEmpty()){
			 shortClickSummary = getString(R.string.do_nothing);
		 } else {
			 shortClickSummary = TileUtils.getShortClickLabel(getActivity(), jsonObject);
		 }

		net.xpece.android.support.preference.Preference shortClickPreference = new net.xpece.android.support.preference.Preference(getActivity());
		shortClickPreference.setTitle(getString(R.string.short_click_action));
		// The key "short"+position is how the picker results, the command dialogs and
		// onActivityResult find this preference to update its summary after the tile changes.
		shortClickPreference.setKey("short" + position);
		shortClickPreference.setSummary(shortClickSummary);
		shortClickPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showClickActionDialog(false, position, preference);
				return false;
			}
		});
		category.addPreference(shortClickPreference);

		SwitchPreference collapseShort = new SwitchPreference(getActivity());
		collapseShort.setTitle(getString(R.string.collapse_short));
		
		DebugLog.log("CQSD3", String.valueOf(jsonObject.getBoolean("shortCollapse")));
		// Each collapse switch starts from its own flag and writes back only that flag
		// (shortCollapse here, longCollapse below), saving on every toggle.
		collapseShort.setChecked(jsonObject.getBoolean("shortCollapse"));
		collapseShort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					tiles.getJSONObject(position-1).put("shortCollapse", (boolean) newValue);
					saveTiles();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		category.addPreference(collapseShort);
		
		net.xpece.android.support.preference.Preference longClickPreference = new net.xpece.android.support.preference.Preference(getActivity());
		longClickPreference.setTitle(getString(R.string.long_click_action));
		jsonObject.getString("longClickType");
		
		// Unlike the short click, the empty-type case here is left for TileUtils.getLongClickLabel
		// to label.
		longClickPreference.setSummary(TileUtils.getLongClickLabel(getActivity(), jsonObject));
		// Like the short key, "long"+position is how results and command dialogs reach this
		// preference after a long-click action changes.
		longClickPreference.setKey("long" + position);
		
		longClickPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showClickActionDialog(true, position, preference);
				return false;
			}
		});
		category.addPreference(longClickPreference);
		
		SwitchPreference collapseLong = new SwitchPreference(getActivity());
		collapseLong.setTitle(getString(R.string.collapse_long));
		
		DebugLog.log("CQSD3", jsonObject.toString());
		DebugLog.log("CQSD3", String.valueOf(jsonObject.getBoolean("longCollapse")));
		collapseLong.setChecked(jsonObject.getBoolean("longCollapse"));
		collapseLong.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					tiles.getJSONObject(position-1).put("longCollapse", (boolean) newValue);
					saveTiles();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		category.addPreference(collapseLong);
		
		return category;
	}
	
	
	/**
	 * Resolves the string resource relating to a string resource name
	 * @param text - The name of the string resource
	 * @return the resolved string, or an empty string for an empty name
	 */
	private String resolveStringResource(String text) {
		DebugLog.log("CQS", text);
		if (text.isEmpty()) {
			return "";
		} else {
			Resources res = getResources();
			// getIdentifier searches this package's string resources by name and returns 0 when
			// there is none. getString(0) then throws Resources.NotFoundException, so every name
			// read from the asset files here must exist as a string resource.
			int id = res.getIdentifier(text, "string", getActivity().getPackageName());
			
			String newText;
			
			newText = res.getString(id);
			return newText;
		}
	}
	
	/**
	 * Packs a setting choice as name;type;value. For example ("screen_brightness", 1, "128") gives
	 * "screen_brightness;1;128", which applyCustomSettingResult stores as the click extra.
	 */
	private String buildSettingExtra (String name, int type, String value) {
		return name + ";" + type + ";" + value;
	}
	
	/**
	 * Shows a dialog for auto switching options
	 * @param position - The position of the tile
	 * @param switchPreference - The preference set during creation
	 */
	private void showAutoSwitchDialog(final int position, final Preference switchPreference) {						
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
   
        // labelsList and shownActions are filled in step, so a dialog index maps straight into
        // shownActions for the first shownActions.size() items. The three setting entries appended
        // after them have no JSON object and are recognised by their text instead.
        List<String> labelsList = new ArrayList<String>();
        final List<JSONObject> shownActions = new ArrayList<JSONObject>();
        
    	for (JSONObject toggleAction : toggleActions) {
			try {
				// Actions with empty switchText are left out, and so is the one whose text equals
				// R.string.set_network_type_0. An action with a requires key is listed only when
				// TileUtils.isTileSupported accepts that requirement on this device.
				if (!toggleAction.getString("switchText").isEmpty() &&
				!resolveStringResource(toggleAction.getString("switchText")).equals(getString(R.string.set_network_type_0))) {
					if (toggleAction.has("requires")) {
						if (TileUtils.isTileSupported(toggleAction.getString("requires"), getActivity())) {
							labelsList.add(resolveStringResource(toggleAction.getString("switchText")));
							shownActions.add(toggleAction);
						}
					} else {
						labelsList.add(resolveStringResource(toggleAction.getString("switchText")));
						shownActions.add(toggleAction);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        
        // With, say, 5 listed actions, the dialog shows items 0 to 4 for them and items 5, 6 and 7
        // for the system, global and secure setting triggers.
        labelsList.add(getString(R.string.when_system_setting_changes_to_value));
        labelsList.add(getString(R.string.when_global_setting_changes_to_value));
        labelsList.add(getString(R.string.when_secure_setting_changes_to_value));
        
        builder.title(getString(R.string.auto_switch_when));
        builder.items( labelsList.toArray(new CharSequence[labelsList.size()]));
        
        builder.negativeText(getString(R.string.cancel));
        
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            	// Setting triggers are matched by label text, not by index, and are completed
            	// asynchronously. The preference and position are parked in pendingPreference and
            	// pendingPosition, and SettingPickerActivity opens with request code 22 and table
            	// 0, 1 or 2, which applySettingResult consumes later.
            	if (text.equals(CustomPreferenceFragment.this.getString(R.string.when_system_setting_changes_to_value))) {
            		pendingPreference = switchPreference;
            		pendingPosition = position;
            		getActivity().startActivityForResult(new Intent(getActivity(), SettingPickerActivity.class)
            				.putExtra("isRooted", getTileConfigActivity().isRooted())
    						.putExtra("picker", true)
    						.putExtra("table", 0), 22);
            	} else if (text.equals(CustomPreferenceFragment.this.getString(R.string.when_global_setting_changes_to_value))) {
            		pendingPreference = switchPreference;
            		pendingPosition = position;
            		getActivity().startActivityForResult(new Intent(getActivity(), SettingPickerActivity.class)
            				.putExtra("isRooted", getTileConfigActivity().isRooted())
    						.putExtra("picker", true)
    						.putExtra("table", 1), 22);
            	} else if (text.equals(CustomPreferenceFragment.this.getString(R.string.when_secure_setting_changes_to_value))) {
            		pendingPreference = switchPreference;
            		pendingPosition = position;
            		getActivity().startActivityForResult(new Intent(getActivity(), SettingPickerActivity.class)
            				.putExtra("isRooted", getTileConfigActivity().isRooted())
    						.putExtra("picker", true)
    						.putExtra("table", 2), 22);
            	} else {
	            	// Only the listed actions reach this branch, so which is below
	            	// shownActions.size() here.
	            	JSONObject chosenAction = shownActions.get(which);
					
	            	try {
	    				JSONObject jsonObject = tiles.getJSONObject(position-1);
	    				jsonObject.put("switchList", chosenAction.getString("action"));
	    				// switchExtra is stored as an int through getInt, which throws
	    				// JSONException when the asset's extra is not numeric. The summary lookup
	    				// below then compares it as a string.
	    				jsonObject.put("switchExtra", chosenAction.getInt("extra"));
	    				jsonObject.put("switchExtraName", chosenAction.getString("extraName"));
	    				
	    				Bundle params = new Bundle();
	    				params.putString("item_id", "customPreset");
	    				params.putString("item_name", "presetName");
	    				params.putString("content", chosenAction.getString("switchText"));
	    				// The event is logged only when both the host activity and its analytics
	    				// object exist. Skipping it does not affect the save that follows.
	    				if (getTileConfigActivity() != null && getTileConfigActivity().getAnalytics() != null)
	    					getTileConfigActivity().getAnalytics().logEvent("view_item", params);
	            	
	            		String summary;
	            		
	            		// Recomputes the summary the same way createActionPreference does, but
	            		// without the setting-trigger branches, since only listed actions reach
	            		// this code.
	            		if (jsonObject.getString("switchList").isEmpty() || jsonObject.getString("switchList").startsWith("live")) {
	            			summary = CustomPreferenceFragment.this.getString(R.string.last_action_is_clicked);
	            		} else {
	            			summary = "";
							
							JSONObject actions = AssetJsonLoader.loadJsonObject(getActivity(), "toggle_actions.json");
							
							@SuppressWarnings("unchecked")
							Iterator<String> keys = actions.keys();
							
							while (keys.hasNext()) {
								String key = keys.next();
								JSONObject toggleAction = actions.getJSONObject(key);
								if (toggleAction.getString("action").equals(jsonObject.getString("switchList")) && toggleAction.getString("extra").equals(jsonObject.getString("switchExtra"))) {
									summary = resolveStringResource(toggleAction.getString("switchText"));
								}
							}
	            			
	            			// Wraps the looked-up text unless switchList is "never". For example,
	            			// a matched text T becomes R.string.or_last_action_is_clicked
	            			// formatted with T.
	            			if (!jsonObject.getString("switchList").equals("never") && !jsonObject.getString("switchList").isEmpty()) {
	            				summary = CustomPreferenceFragment.this.getString(R.string.or_last_action_is_clicked, summary);
	            			}
	            		}
	            		
	            		switchPreference.setSummary(summary);
	            		saveTiles();
	            	} catch (JSONException e) {
	            		e.printStackTrace();
	            	}
	            }
            }
        });
        builder.show();
	}
	
	/**
	 * Shows a dialog and adds a launch event for the specified item
	 * @param longClick - True if long click, false if not
	 */
	private void showWebsiteDialog(final Preference clickPreference, final boolean longClick) {
		// autoDismiss(false) keeps the dialog open after OK, so an empty entry can be answered
		// with an error while the input stays. For that reason the positive and negative handlers
		// dismiss the dialog themselves.
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.title(getString(R.string.launch_website));
		
		builder.input(getString(R.string.enter_website_hint), "", new MaterialDialog.InputCallback() {
			
			@Override
			public void onInput(MaterialDialog dialog, CharSequence input) {
			}
		});

		builder.autoDismiss(false);
		builder.positiveText(getString(android.R.string.ok));
		builder.negativeText(getString(android.R.string.cancel));
		
		builder.onPositive(new MaterialDialog.SingleButtonCallback() {
			
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				EditText et = dialog.getInputEditText();
				// Only emptiness is checked; any non-empty text is stored as the URL exactly as
				// typed.
				if (et.getText() != null && !et.getText().toString().isEmpty()) {
					String url = dialog.getInputEditText().getText().toString();
					
					try {
						// targetPosition holds the 1-based position set by showClickActionDialog.
						// It is reset to -1 right after reading, before the click type is chosen.
						JSONObject jsonObject = tiles.getJSONObject(targetPosition-1);
						targetPosition = -1;
						if (longClick) {
							jsonObject.put("longClickType", "website");
							jsonObject.put("longClickExtra", url);
						} else {
							jsonObject.put("shortClickType", "website");
							jsonObject.put("shortClickExtra", url);
						}
						
						Bundle params = new Bundle();
						params.putString("item_id", "customPreset");
						params.putString("item_name", "presetName");
						params.putString("content", "Open app " + url);
						if (getTileConfigActivity() != null && getTileConfigActivity().getAnalytics() != null)
							getTileConfigActivity().getAnalytics().logEvent("view_item", params);
						
						// The summary is the "open" text followed by the raw URL, so it shows what
						// was stored.
						clickPreference.setSummary(CustomPreferenceFragment.this.getString(R.string.open) + " " + url);
						saveTiles();
						dialog.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity());
					error.content(CustomPreferenceFragment.this.getString(R.string.invalid_url));
					error.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
					error.show();
				}
			}
		});
		
		builder.onNegative(new MaterialDialog.SingleButtonCallback() {
			
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Shows a list of system settings to select from
	 */
	private void pickSystemSetting(boolean longClick) {
		// The click type is kept in the field because the result under request 21 reaches
		// applyCustomSettingResult without it. Table 0 selects system settings; pickGlobalSetting
		// and pickSecureSetting do the same with 1 and 2.
		this.longClick = longClick;
		getActivity().startActivityForResult(new Intent(getActivity(), SettingPickerActivity.class)
			.putExtra("isRooted", getTileConfigActivity().isRooted())
			.putExtra("table", 0), 21);
	}
	
	
	/**
	 * Shows the options available for the click action
	 * @param longClick - True if long click, false if not
	 */
	private void showClickActionDialog(final boolean longClick, final int position, final Preference clickPreference) {
		
		// The 1-based position is parked in targetPosition for the pickers and command dialogs
		// started from this tree, since their results arrive later without it.
		targetPosition = position;
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		if (longClick) {
			builder.title(getString(R.string.long_click_action));
		} else {
			builder.title(getString(R.string.short_click_action));
		}		
		com.unnamed.b.atv.model.TreeNode top = com.unnamed.b.atv.model.TreeNode.root();
		
		// The tree holds a root, a first do-nothing node, then one node per category in
		// custom_click_options.json with its items. Item values are action objects from
		// toggle_click_actions.json looked up by item name, except in the "advanced" category,
		// where the value is just the item's name string.
		com.unnamed.b.atv.model.TreeNode doNothing = new com.unnamed.b.atv.model.TreeNode(new IconTreeItemHolder.IconTreeItem("f0ad", getString(R.string.do_nothing), true, null));
		top.addChild(doNothing);
		
		JSONArray categories = AssetJsonLoader.loadJsonArray(getActivity(), "custom_click_options.json");
		JSONObject actions = AssetJsonLoader.loadJsonObject(getActivity(), "toggle_click_actions.json");
		
		for (int i = 0; i < categories.length(); i++) {
			try {
				JSONObject jsonCategory = categories.getJSONObject(i);
			
				com.unnamed.b.atv.model.TreeNode category = new com.unnamed.b.atv.model.TreeNode(new IconTreeItemHolder.IconTreeItem(jsonCategory.getString("icon"), resolveStringResource(jsonCategory.getString("name")), true, null));
				if (jsonCategory.has("items")) {
					JSONArray items = jsonCategory.getJSONArray("items");
					for (int j = 0; j<items.length(); j ++) {
						JSONObject item = items.getJSONObject(j);
						// An item with a requires key is added only when TileUtils.isTileSupported
						// accepts it. A name missing from toggle_click_actions.json throws
						// JSONException, and since the catch wraps the whole category, addChildren
						// is skipped and that category is left out entirely.
						if (item.has("requires")) {
							if (TileUtils.isTileSupported(item.getString("requires"), getActivity())) {
								String action = actions.getJSONObject(item.getString("name")).getString("label");
								com.unnamed.b.atv.model.TreeNode node = new com.unnamed.b.atv.model.TreeNode(new IconTreeItemHolder.IconTreeItem(item.getString("icon"), resolveStringResource(action), true, actions.getJSONObject(item.getString("name"))));
								category.addChild(node);
							}
						} else {
							if (jsonCategory.getString("name").equals("advanced")) {
								String action = item.getString("name");
								com.unnamed.b.atv.model.TreeNode node = new com.unnamed.b.atv.model.TreeNode(new IconTreeItemHolder.IconTreeItem(item.getString("icon"), resolveStringResource(action), true, item.getString("name")));
								category.addChild(node);
							} else {
								String action = actions.getJSONObject(item.getString("name")).getString("label");
								com.unnamed.b.atv.model.TreeNode node = new com.unnamed.b.atv.model.TreeNode(new IconTreeItemHolder.IconTreeItem(item.getString("icon"), resolveStringResource(action), true, actions.getJSONObject(item.getString("name"))));
								category.addChild(node);
							}
						}
					}
				}
				top.addChildren(new com.unnamed.b.atv.model.TreeNode[]{category});
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		com.unnamed.b.atv.view.AndroidTreeView tView = new com.unnamed.b.atv.view.AndroidTreeView(getActivity(), top);
        tView.setDefaultAnimation(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        tView.setDefaultViewHolder(IconTreeItemHolder.class);
        
		tView.setDefaultNodeClickListener(new com.unnamed.b.atv.model.TreeNode.TreeNodeClickListener() {
			
			@Override
			public void onClick(com.unnamed.b.atv.model.TreeNode node, Object value) {
				// Nodes are told apart by level and id. Level 2 nodes are items inside a category,
				// and shallower nodes are the do-nothing node and the categories. The ids compared
				// below are fixed numbers, so the tree must keep giving these nodes the ids the
				// checks expect.
				if (node.getLevel() == 2) {
					// Items under the parent with id 11 require isPro. Inside it, ids 1 to 6 open
					// the activity picker (request 18), a shell command, a root command, and the
					// system, global and secure setting pickers.
					if (node.getParent().getId() == 11 && !getTileConfigActivity().isPro()) {
						MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity());
						error.content(CustomPreferenceFragment.this.getString(R.string.requires_pro));
						error.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
						error.show();
					} else if (node.getParent().getId() == 11) {
						if (node.getId() == 1) {
							CustomPreferenceFragment.this.longClick = longClick;
							getActivity().startActivityForResult(new Intent(getActivity(), ActivityPickerActivity.class)
									.putExtra("isRooted", getTileConfigActivity().isRooted()), 18);
						} else if (node.getId() == 2) {
							showShellCommandDialog(longClick);
						} else if (node.getId() == 3) {
							// Root commands need a rooted device, and global (5) and secure (6)
							// settings need the secure-settings permission. A refusal only shows
							// an explanation and still dismisses the options dialog afterwards.
							if (getTileConfigActivity().isRooted()) {
								showRootCommandDialog(longClick);
							} else {
								MaterialDialog.Builder notRooted = new MaterialDialog.Builder(getActivity());
								notRooted.title(CustomPreferenceFragment.this.getString(R.string.no_root));
								notRooted.content(CustomPreferenceFragment.this.getString(R.string.root_dialog, Build.MODEL));
								notRooted.positiveText(CustomPreferenceFragment.this.getString(R.string.close));
								notRooted.show();
							}
						} else if (node.getId() == 4) {
							pickSystemSetting(longClick);
						} else if (node.getId() == 5) {
							if (getTileConfigActivity().hasSecureSettingsPermission()) {
								pickGlobalSetting(longClick);
							} else {
								MaterialDialog.Builder noSecureAccess = new MaterialDialog.Builder(getActivity());
								noSecureAccess.content(CustomPreferenceFragment.this.getString(R.string.secure_dialog));
								noSecureAccess.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
								noSecureAccess.show();
							}
						} else if (node.getId() == 6) {
							if (getTileConfigActivity().hasSecureSettingsPermission()) {
								pickSecureSetting(longClick);
							} else {
								MaterialDialog.Builder noSecureAccess = new MaterialDialog.Builder(getActivity());
								noSecureAccess.content(CustomPreferenceFragment.this.getString(R.string.secure_dialog));
								noSecureAccess.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
								noSecureAccess.show();
							}
						}
						optionsDialog.dismiss();
					} else {
						// Other level-2 items carry a JSONObject action as their value. It is read
						// back from the holder item to decide the required access and what to
						// store.
						JSONObject clickAction = ((JSONObject)((IconTreeItemHolder.IconTreeItem)node.getValue()).item);
						DebugLog.log("CQSR", clickAction.toString());
						try {
							// Actions requiring su, sim1, sim2 or sim3 are saved only on a rooted
							// device. Those requiring secure, sim1d, battery_saver or nfc need the
							// secure-settings permission, and all others, including ones without
							// requires, are saved directly. Saving copies action and extra into
							// the Type and Extra keys for the chosen click and sets the label as
							// the summary.
							if (clickAction.has("requires") && (clickAction.getString("requires").equals("su") || clickAction.getString("requires").equals("sim1") ||
								clickAction.getString("requires").equals("sim2") || clickAction.getString("requires").equals("sim3"))) {
									if (getTileConfigActivity().isRooted()) {
										clickPreference.setSummary(resolveStringResource(clickAction.getString("label")));
										if (longClick) {
											tiles.getJSONObject(position-1).put("longClickType", clickAction.getString("action"));
											tiles.getJSONObject(position-1).put("longClickExtra", clickAction.getString("extra"));
										} else {
											tiles.getJSONObject(position-1).put("shortClickType", clickAction.getString("action"));
											tiles.getJSONObject(position-1).put("shortClickExtra", clickAction.getString("extra"));
										}
										saveTiles();
									} else {
										MaterialDialog.Builder notRooted = new MaterialDialog.Builder(getActivity());
										notRooted.content(CustomPreferenceFragment.this.getString(R.string.root_dialog, Build.MODEL));
										notRooted.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
										notRooted.show();
									}
							} else if (clickAction.has("requires") && (clickAction.getString("requires").equals("secure") || 
									clickAction.getString("requires").equals("sim1d") || clickAction.getString("requires").equals("battery_saver")
									|| clickAction.getString("requires").equals("nfc"))) {
										if (getTileConfigActivity().hasSecureSettingsPermission()) {
											clickPreference.setSummary(resolveStringResource(clickAction.getString("label")));
											if (longClick) {
												tiles.getJSONObject(position-1).put("longClickType", clickAction.getString("action"));
												tiles.getJSONObject(position-1).put("longClickExtra", clickAction.getString("extra"));
											} else {
												tiles.getJSONObject(position-1).put("shortClickType", clickAction.getString("action"));
												tiles.getJSONObject(position-1).put("shortClickExtra", clickAction.getString("extra"));
											}
											saveTiles();
										} else {
											MaterialDialog.Builder noSecureAccess = new MaterialDialog.Builder(getActivity());
											noSecureAccess.content(CustomPreferenceFragment.this.getString(R.string.secure_dialog));
											noSecureAccess.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
											noSecureAccess.show();
										}
								} else {
									clickPreference.setSummary(resolveStringResource(clickAction.getString("label")));
									if (longClick) {
										tiles.getJSONObject(position-1).put("longClickType", clickAction.getString("action"));
										tiles.getJSONObject(position-1).put("longClickExtra", clickAction.getString("extra"));
									} else {
										tiles.getJSONObject(position-1).put("shortClickType", clickAction.getString("action"));
										tiles.getJSONObject(position-1).put("shortClickExtra", clickAction.getString("extra"));
									}
									saveTiles();
								}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						optionsDialog.dismiss();
					}
				} else if (node.getId() < 8) {
					switch (node.getId()) {
					case 1:
						try {
							JSONObject jsonObject = tiles.getJSONObject(position-1);
							if (longClick) {
								jsonObject.put("longClickType", "");
								jsonObject.put("longClickExtra", "");
							} else {
								jsonObject.put("shortClickType", "");
								jsonObject.put("shortClickExtra", "");
							}
							clickPreference.setSummary(CustomPreferenceFragment.this.getString(R.string.do_nothing));
							saveTiles();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 2:
						pickAppForClick(longClick);
						break;
					case 3:
						// Pro-only choices return before optionsDialog.dismiss, so the options
						// dialog stays open behind the error.
						if (!getTileConfigActivity().isPro()) {
							MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity());
							error.content(CustomPreferenceFragment.this.getString(R.string.requires_pro));
							error.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
							error.show();
							return;
						}
						pickActivity(longClick);
						break;
					case 4:
						pickAppShortcut(longClick);
						break;
					case 5:
						if (!getTileConfigActivity().isPro()) {
							MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity());
							error.content(CustomPreferenceFragment.this.getString(R.string.requires_pro));
							error.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
							error.show();
							return;
						}
						pickWidgetWithoutTouch(longClick);
						break;
					case 6:
						if (!getTileConfigActivity().isPro()) {
							MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity());
							error.content(CustomPreferenceFragment.this.getString(R.string.requires_pro));
							error.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
							error.show();
							return;
						}
						pickWidget(longClick);
						break;
					case 7:
						showWebsiteDialog(clickPreference, longClick);
						break;
					}
					optionsDialog.dismiss();
				}
			}
		});
		
        builder.customView(tView.getView(), false);
        
        builder.negativeText(getString(R.string.cancel));
		// optionsDialog must hold the shown dialog before any node can be clicked, because the
		// click listener closes it through this field.
		optionsDialog = builder.show();
	}
	
	/**
	 * Remove all preferences from the fragment
	 */
	private void clearPreferences() {
		// Removes the categories from the screen only; tiles is untouched, so rebuildPreferences
		// builds them again from the array right after.
		final PreferenceScreen rootScreen = (PreferenceScreen) findPreference("root_screen");
		rootScreen.removeAll();
	}
	
	/**
	 * Save the tiles
	 */
	private void saveTiles () {
		// All edits land here. The JSON objects inside tiles are changed in place before each
		// call, so the activity receives the whole current array every time.
		getTileConfigActivity().saveTiles(tiles);
	}
	
	/**
	 * Refresh the titles of all action preferences
	 */
	private void refreshActionTitles() {
		// Renumbers titles from each category's index on the screen, i + 1, which matches the key
		// positions while categories are the only children and stay in tile order. With one
		// category its summary is hidden and "switch1" is disabled. Otherwise each category shows
		// its summary and enables its own "switch"+(i+1).
		PreferenceScreen rootScreen = (PreferenceScreen) findPreference("root_screen");
		for (int i = 0; i < rootScreen.getPreferenceCount(); i++) {
			// A NullPointerException, such as from a switch key that is not found, is swallowed,
			// and the loop moves on to the next child.
			try {
				Preference preference = rootScreen.getPreference(i);
			if (preference instanceof ActionCategoryPreference) {
				preference.setTitle(getString(R.string.action_x, i + 1));
				if (i == 0 && rootScreen.getPreferenceCount() == 1) {
					((ActionCategoryPreference) preference).hideSummary();
					net.xpece.android.support.preference.Preference switchP = (net.xpece.android.support.preference.Preference) findPreference("switch1");
					switchP.setEnabled(false);
				} else {
					((ActionCategoryPreference) preference).showSummary();
					Preference switchP = ((ActionCategoryPreference) preference).findPreference("switch" + (i+1));
					switchP.setEnabled(true);
				}
			}
			} catch (NullPointerException e) {
			}
		}
		
	}
	
	/**
	 * Create the circular icon for tile preferences
	 * @param icon - The icon to apply
	 * @return The final icon
	 */
	private Drawable createPreferenceIcon (Drawable icon) {
		// Composes the preview as a filled circle with the icon drawn at 75% size, centred on it.
		// For a 48-pixel size the circle has radius 24 and the icon is drawn 36 pixels wide at
		// offset 6, leaving 6 pixels on every side.
		int res = (int) getResources().getDimension(R.dimen.preference_item_icon_size);
		Bitmap output = Bitmap.createBitmap(res, res, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);	
		
		final Paint paint = new Paint();
		// The circle is white only for a light preview on Nougat or later; otherwise it uses the
		// primary text colour.
		if (TileUtils.isLightPreview(getActivity()) && TileUtils.isAtLeastNougat()) {
			paint.setColor(Color.WHITE);
		} else {
			paint.setColor(getResources().getColor(R.color.primary_text));
		}
		canvas.drawCircle(res / 2, res / 2, res / 2, paint);
		
		// The colour filter set on the same paint affects only the icon bitmap, since the circle
		// is already drawn. On a light preview every RGB channel becomes 0 with alpha kept, giving
		// a black silhouette. Otherwise each channel becomes 255 × (R + G + B), clamped, so any
		// pixel that is not pure black turns white: (1, 0, 0) gives 255 everywhere.
		if (TileUtils.isAtLeastNougat()) {
			if (TileUtils.isLightPreview(getActivity())) {
				ColorMatrix cm = new ColorMatrix(
						new float[] {
								0, 0, 0, 0, 0,
								0, 0, 0, 0, 0,
								0, 0, 0, 0, 0,
								0, 0, 0, 1, 0 });
				paint.setColorFilter(new ColorMatrixColorFilter(cm));
			} else {
				ColorMatrix cm = new ColorMatrix(
						new float[] {
								255, 255, 255, 0, 0,
								255, 255, 255, 0, 0,
								255, 255, 255, 0, 0,
								0, 0, 0, 1, 0 });
				paint.setColorFilter(new ColorMatrixColorFilter(cm));
			}
		}
		
		// Vector drawables are tinted directly, black on a light preview and white otherwise,
		// before they are rasterised. Other drawables are recoloured only by the filter above,
		// which exists only from Nougat.
		if (icon instanceof VectorDrawable) {
			if (TileUtils.isLightPreview(getActivity()))
				TileUtils.tintDrawable(icon, Color.BLACK);
			else
				TileUtils.tintDrawable(icon, Color.WHITE);
		}
		Bitmap iconBitmap = drawableToBitmap(icon, (int) (res*0.75));
		canvas.drawBitmap(iconBitmap, (float) (res*0.125), (float) (res*0.125), paint);
		return new BitmapDrawable(getResources(), output);
	}
	
	
	
	/**
	 * Called when choosing a widget with touch events
	 * @param intent - The intent from WidgetActivity
	 * @param position - The position of the tile
	 */
	private void applyWidgetResult(Intent intent, int position) {
		// Stores the widget id as a string under type "widget" for the click named by the
		// longClick field; a missing id is stored as "-1". The package label is looked up only for
		// analytics, and an unknown package leaves it empty.
		intent.getStringExtra("label");
		int id = intent.getIntExtra("id", -1);
		String pkg = intent.getStringExtra("pkg");
		try {
			JSONObject jsonObject = tiles.getJSONObject(position - 1);
			if (longClick) {
				jsonObject.put("longClickType", "widget");
				jsonObject.put("longClickExtra", String.valueOf(id));
			} else {
				jsonObject.put("shortClickType", "widget");
				jsonObject.put("shortClickExtra", String.valueOf(id));
			}
			
			net.xpece.android.support.preference.Preference clickPreference;
			// The click preference is found by "long" or "short" plus the 1-based position that
			// showClickActionDialog stored in targetPosition.
			if (longClick)
				clickPreference = (net.xpece.android.support.preference.Preference) findPreference("long" + position);
			else
				clickPreference = (net.xpece.android.support.preference.Preference) findPreference("short" + position);
			
			clickPreference.setSummary(getString(R.string.click_widget));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Bundle params = new Bundle();
		params.putString("item_id", "customPreset");
		params.putString("item_name", "presetName");
		params.putString("content", "viewWidget");
		CharSequence pkgLabel = "";
		try {
			pkgLabel = getActivity().getPackageManager().getApplicationLabel(getActivity().getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		params.putString("content_type", (String) pkgLabel);
		if (getTileConfigActivity() != null && getTileConfigActivity().getAnalytics() != null)
			getTileConfigActivity().getAnalytics().logEvent("view_item", params);
		
		saveTiles();
	}
	
	/**
	 * Called when choosing an activity for an action
	 * @param intent - The intent from ActivityPickerActivity
	 */
	private void applyActivityResult(Intent intent, int position) {
		// Maps the picker's type to the stored click type: "packagedIntent" becomes
		// "packagedIntentC" and any other type "rootCommandC". The picker's data string is kept as
		// the extra. The icon and label come from the app when componentName is empty and from the
		// activity otherwise, with the generic launch text for package name "custom".
		String type = intent.getStringExtra("type");
		String app = intent.getStringExtra("packageName");
		String activity = intent.getStringExtra("componentName");
		DebugLog.log("CQSD", "Type: " + type);
		PackageManager manager = getActivity().getPackageManager();
		
		//static icon bitmap
		Bitmap chosenIcon = null;
		String label;
		if (app.equals("custom")) {
			label = getString(R.string.launch_activity);
		} else {
			if (activity.isEmpty()) {
				try {
					chosenIcon = TileUtils.drawableToBitmap(manager.getApplicationIcon(app));
					// A failed lookup leaves the label empty and the icon falling back to
					// exit_to_app. Neither value is written to the tile.
					label = String.valueOf(manager.getApplicationLabel(manager.getApplicationInfo(app, 0)));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					label = "";
				}
			} else {
				try {
					chosenIcon = TileUtils.drawableToBitmap(manager.getActivityIcon(new ComponentName(app, activity)));
					label = String.valueOf(manager.getActivityInfo(new ComponentName(app, activity), 0).loadLabel(manager));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					label = "";
				}
			}
		}
		DebugLog.log("CQSD", "2");
		if (chosenIcon == null)
			chosenIcon = TileUtils.loadIconBitmap(getActivity(), R.drawable.exit_to_app);
		
		try {
			JSONObject jsonObject = tiles.getJSONObject(position - 1);
			
			if (longClick) {
				jsonObject.put("longClickType", type.equals("packagedIntent") ? "packagedIntentC" : "rootCommandC");
				jsonObject.put("longClickExtra", intent.getStringExtra("data"));
			} else {
				jsonObject.put("shortClickType", type.equals("packagedIntent") ? "packagedIntentC" : "rootCommandC");
				jsonObject.put("shortClickExtra", intent.getStringExtra("data"));
			}
			net.xpece.android.support.preference.Preference clickPreference;
			if (longClick)
				clickPreference = (net.xpece.android.support.preference.Preference) findPreference("long" + position);
			else
				clickPreference = (net.xpece.android.support.preference.Preference) findPreference("short" + position);
			clickPreference.setSummary(getString(R.string.launch_activity));
		} catch (JSONException e) {
			DebugLog.log("CQSD", "Error");
			e.printStackTrace();
		}
		DebugLog.log("CQSD", "3");
		Bundle params = new Bundle();
		params.putString("item_id", "setPreset");
		params.putString("item_name", "presetName");
		params.putString("content", "activity");
		params.putString("content_type", label);
		
	}
	
	/**
	 * Shows a list of global settings to select from
	 */
	private void pickGlobalSetting(boolean longClick) {
		this.longClick = longClick;
		getActivity().startActivityForResult(new Intent(getActivity(), SettingPickerActivity.class)
			.putExtra("isRooted", getTileConfigActivity().isRooted())
			.putExtra("table", 1), 21);
	}
	
	/**
	 * Called when choosing a widget with touch events disabled
	 * @param intent - The intent from WidgetActivity
	 * @param position - The position of the tile
	 */
	private void applyWidgetViewResult(Intent intent, int position) {
		// Mirrors applyWidgetResult but stores type "widgetview", which is the type that request
		// 16 (widget without touch) maps to.
		intent.getStringExtra("label");
		int id = intent.getIntExtra("id", -1);
		String pkg = intent.getStringExtra("pkg");
		try {
			JSONObject jsonObject = tiles.getJSONObject(position - 1);
			if (longClick) {
				jsonObject.put("longClickType", "widgetview");
				jsonObject.put("longClickExtra", String.valueOf(id));
			} else {
				jsonObject.put("shortClickType", "widgetview");
				jsonObject.put("shortClickExtra", String.valueOf(id));
			}
			
			net.xpece.android.support.preference.Preference clickPreference;
			
			if (longClick)
				clickPreference = (net.xpece.android.support.preference.Preference) findPreference("long" + position);
			else
				clickPreference = (net.xpece.android.support.preference.Preference) findPreference("short" + position);
			
			clickPreference.setSummary(getString(R.string.click_widget));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Bundle params = new Bundle();
		params.putString("item_id", "customPreset");
		params.putString("item_name", "presetName");
		params.putString("content", "clickWidget");
		CharSequence pkgLabel = "";
		try {
			pkgLabel = getActivity().getPackageManager().getApplicationLabel(getActivity().getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		params.putString("content_type", (String) pkgLabel);
		if (getTileConfigActivity() != null && getTileConfigActivity().getAnalytics() != null)
			getTileConfigActivity().getAnalytics().logEvent("view_item", params);
		
		saveTiles();
	}
	
	/**
	 * Follows the same flow as applyActivityResult. The stored types end in "A" (packagedIntentA
	 * or rootCommandA) and the summary uses the app-shortcut text.
	 */
	private void applyAppShortcutResult(Intent intent, int position) {
		String type = intent.getStringExtra("type");
		String app = intent.getStringExtra("packageName");
		String activity = intent.getStringExtra("componentName");
		DebugLog.log("CQSD", "Type: " + type);
		PackageManager manager = getActivity().getPackageManager();
		Bitmap chosenIcon = null;
		String label;
		if (app.equals("custom")) {
			label = getString(R.string.launch_app_shortcut);
		} else {
			if (activity.isEmpty()) {
				try {
					chosenIcon = TileUtils.drawableToBitmap(manager.getApplicationIcon(app));
					label = String.valueOf(manager.getApplicationLabel(manager.getApplicationInfo(app, 0)));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					label = "";
				}
			} else {
				try {
					chosenIcon = TileUtils.drawableToBitmap(manager.getActivityIcon(new ComponentName(app, activity)));
					label = String.valueOf(manager.getActivityInfo(new ComponentName(app, activity), 0).loadLabel(manager));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					label = "";
				}
			}
		}
		DebugLog.log("CQSD", "2");
		if (chosenIcon == null)
			chosenIcon = TileUtils.loadIconBitmap(getActivity(), R.drawable.exit_to_app);
		try {
			JSONObject jsonObject = tiles.getJSONObject(position - 1);
			
			if (longClick) {
				jsonObject.put("longClickType", type.equals("packagedIntent") ? "packagedIntentA" : "rootCommandA");
				jsonObject.put("longClickExtra", intent.getStringExtra("data"));
			} else {
				jsonObject.put("shortClickType", type.equals("packagedIntent") ? "packagedIntentA" : "rootCommandA");
				jsonObject.put("shortClickExtra", intent.getStringExtra("data"));
			}
			
			net.xpece.android.support.preference.Preference clickPreference;
			
			if (longClick) {
				clickPreference = (net.xpece.android.support.preference.Preference) findPreference("long" + position);
			} else {
				clickPreference = (net.xpece.android.support.preference.Preference) findPreference("short" + position);
			}
			
			clickPreference.setSummary(getString(R.string.launch_app_shortcut));
		} catch (JSONException e) {
			DebugLog.log("CQSD", "Error");
			e.printStackTrace();
		}
		DebugLog.log("CQSD", "3");
		Bundle params = new Bundle();
		params.putString("item_id", "setPreset");
		params.putString("item_name", "presetName");
		params.putString("content", "appShortcut");
		params.putString("content_type", label);
		
	}
	
	/**
	 * Called when a custom setting has been returned
	 * @param intent - The intent from SettingPickerActivty
	 */
	private void applyCustomSettingResult(Intent intent, int position) {
		// The stored type is "setting" plus the table name, so table 1 gives "settingGlobal", with
		// the extra packed by buildSettingExtra. The summary is chosen per table in the switch
		// below, and a table outside 0 to 2 leaves it unchanged.
		int type = intent.getIntExtra("type", 0);
		int table = intent.getIntExtra("table", 0);
		String name = intent.getStringExtra("name");
		String value = intent.getStringExtra("value");
		
		DebugLog.log("CQSD", "Value " + value + " " + buildSettingExtra(name, type, value));
		
		try {
			JSONObject jsonObject = tiles.getJSONObject(position - 1);
			if (longClick) {
				jsonObject.put("longClickType", "setting" + settingTypeName(table));
				jsonObject.put("longClickExtra", buildSettingExtra(name, type, value));
			} else {
				jsonObject.put("shortClickType", "setting" + settingTypeName(table));
				jsonObject.put("shortClickExtra", buildSettingExtra(name, type, value));
			}			
			net.xpece.android.support.preference.Preference clickPreference;
			
			if (longClick) {
				clickPreference = (net.xpece.android.support.preference.Preference) findPreference("long" + position);
			} else {
				clickPreference = (net.xpece.android.support.preference.Preference) findPreference("short" + position);
			}
			
			switch (table) {
			case 0:
				clickPreference.setSummary(getString(R.string.change_system_setting));
				break;
			case 1:
				clickPreference.setSummary(getString(R.string.change_global_setting));
				break;
			case 2:
				clickPreference.setSummary(getString(R.string.change_secure_setting));
				break;
			}
		} catch (JSONException e) {
			DebugLog.log("CQSD", "Error");
			e.printStackTrace();
		}
		DebugLog.log("CQSD", "3");
		Bundle params = new Bundle();
		params.putString("item_id", "setPreset");
		params.putString("item_name", "presetName");
		params.putString("content", "custom_setting");
		params.putString("content_type", name);
	}
	
	/**
	 * Picks an image for the icon
	 * @param absolutePosition
	 */
	private void pickImageIcon(int absolutePosition) {
		// Request 3 asks any app that offers image content. The crop and size extras are only
		// requests to that app, and onActivityResult reads the image from the data URI of the
		// result. absolutePosition is the 0-based tile index.
		this.targetPosition = absolutePosition;
	        Intent intent = new Intent(
	                Intent.ACTION_GET_CONTENT);
	            intent.setType("image/*");
	            intent.putExtra("crop", "true");
	            intent.putExtra("scale", true);
	            intent.putExtra("outputX", 256);
	            intent.putExtra("outputY", 256);
	            intent.putExtra("aspectX", 1);
	            intent.putExtra("aspectY", 1);
	            intent.putExtra("return-data", true);
	        getActivity().startActivityForResult(intent, 3);
	}
	
	/**
	 * Launches IconPackPicker
	 * @param absolutePosition
	 */
	private void pickIconPack(int absolutePosition) {
		// Only pro users reach the picker. Otherwise an error is shown and targetPosition keeps
		// its previous value.
		if (getTileConfigActivity().isPro()) {
			targetPosition = absolutePosition;
			getActivity().startActivityForResult(new Intent(getActivity(), IconPackPicker.class), 4);
		} else {
			MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity());
			error.content(getString(R.string.requires_pro));
			error.positiveText(getString(android.R.string.ok));
			error.show();
		}
	}
	
	/**
	 * Launches IconPicker
	 * @param absolutePosition
	 */
	private void pickLibraryIcon(int absolutePosition) {
		targetPosition = absolutePosition;
		getActivity().startActivityForResult(new Intent(getActivity(), IconPicker.class), 5);
	}
	
	/**
	 * Launches AppPickerActivity
	 * @param absolutePosition
	 */
	private void pickAppIcon(int absolutePosition) {
		targetPosition = absolutePosition;
		getActivity().startActivityForResult(new Intent(getActivity(), AppPickerActivity.class), 6);
	}
	
	/**
	 * Maps table 0, 1 and 2 to the suffix used in setting click types. Any other table gives null,
	 * which string concatenation turns into the text "null".
	 */
	private String settingTypeName(int table) {
		switch (table) {
		case 0:
			return "System";
		case 1:
			return "Global";
		case 2:
			return "Secure";
		}
		return null;
	}
	
	/**
	 * Shows a list of secure settings to select from
	 */
	private void pickSecureSetting(boolean longClick) {
		this.longClick = longClick;
		getActivity().startActivityForResult(new Intent(getActivity(), SettingPickerActivity.class)
			.putExtra("isRooted", getTileConfigActivity().isRooted())
			.putExtra("table", 2), 21);
	}
	
	/**
	 * Show a dialog with an EditText for the Root Command action
	 * @param longClick - True if long click, false if not
	 */
	private void showRootCommandDialog(final boolean longClick) {
		// autoDismiss(false) keeps the dialog up while the command is empty. The positive handler
		// reads targetPosition, left by showClickActionDialog and not cleared here, to find the
		// tile and its "long" or "short" preference. The command is stored as typed under type
		// "rootCommand".
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.title(getString(R.string.run_command_root));
				
		builder.input(null,
                null, new MaterialDialog.InputCallback() {
                         
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                        }
		});
		
		builder.negativeText(getString(R.string.cancel));
		builder.positiveText(getString(android.R.string.ok));
		builder.autoDismiss(false);
		builder.onPositive(new MaterialDialog.SingleButtonCallback() {
			
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				String value = dialog.getInputEditText().getText().toString();
				if (value.isEmpty()) {
					MaterialDialog.Builder empty = new MaterialDialog.Builder(getActivity());
					empty.content(CustomPreferenceFragment.this.getString(R.string.enter_command));
					empty.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
					empty.show();
				} else {
					net.xpece.android.support.preference.Preference clickPreference;
					if (longClick)
						clickPreference = (net.xpece.android.support.preference.Preference) CustomPreferenceFragment.this.findPreference("long" + targetPosition);
					else
						clickPreference = (net.xpece.android.support.preference.Preference) CustomPreferenceFragment.this.findPreference("short" + targetPosition);
					try {
						JSONObject jsonObject = tiles.getJSONObject(targetPosition - 1);
						if (longClick) {
							jsonObject.put("longClickType", "rootCommand");
							jsonObject.put("longClickExtra", value);
						} else {
							jsonObject.put("shortClickType", "rootCommand");
							jsonObject.put("shortClickExtra", value);
						}
						clickPreference.setSummary(CustomPreferenceFragment.this.getString(R.string.run_command_root));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The save runs even when the JSON write threw, and the dialog closes either
					// way once the input is non-empty.
					saveTiles();
					dialog.dismiss();
				}
				
			}
		});

		
		
		builder.onNegative(new MaterialDialog.SingleButtonCallback() {
			
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}
	
	/**
	 * Shows a dialog to enter a shell command for the click action
	 * @param longClick - True if long click, false if not
	 */
	private void showShellCommandDialog(final boolean longClick) {
		// Behaves like the root-command dialog, including reading targetPosition without clearing
		// it, but stores the command under type "shellCommand".
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.title(getString(R.string.run_command));
				
		builder.input(null,
                null, new MaterialDialog.InputCallback() {
                         
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                        }
		});
		
		builder.negativeText(getString(R.string.cancel));
		builder.positiveText(getString(android.R.string.ok));
		builder.autoDismiss(false);
		builder.onPositive(new MaterialDialog.SingleButtonCallback() {
			
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				String value = dialog.getInputEditText().getText().toString();
				if (value.isEmpty()) {
					MaterialDialog.Builder empty = new MaterialDialog.Builder(getActivity());
					empty.content(CustomPreferenceFragment.this.getString(R.string.enter_command));
					empty.positiveText(CustomPreferenceFragment.this.getString(android.R.string.ok));
					empty.show();
				} else {
					net.xpece.android.support.preference.Preference clickPreference;
					
					if (longClick)
						clickPreference = (net.xpece.android.support.preference.Preference) CustomPreferenceFragment.this.findPreference("long" + targetPosition);
					else
						clickPreference = (net.xpece.android.support.preference.Preference) CustomPreferenceFragment.this.findPreference("short" + targetPosition);
					try {
						JSONObject jsonObject = tiles.getJSONObject(targetPosition - 1);
						
						if (longClick) {
							jsonObject.put("longClickType", "shellCommand");
							jsonObject.put("longClickExtra", value);
						} else {
							jsonObject.put("shortClickType", "shellCommand");
							jsonObject.put("shortClickExtra", value);
						}
						clickPreference.setSummary(CustomPreferenceFragment.this.getString(R.string.run_command));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					saveTiles();
					dialog.dismiss();
				}
				
			}
		});

		
		
		builder.onNegative(new MaterialDialog.SingleButtonCallback() {
			
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				dialog.dismiss();
			}

		});

		builder.show();
	}
	
	/**
	 * Open WidgetActivity
	 */
	private void pickWidget(boolean longClick) {
		// Request 14 is for widgets that take touch and is stored as "widget".
		// pickWidgetWithoutTouch uses 16 with touch=false, which is stored as "widgetview".
		this.longClick = longClick;
		getActivity().startActivityForResult(new Intent(getActivity(), WidgetActivity.class), 14);
	}
	
	/**
	 * Open WidgetActivity with touch events disabled
	 */
	private void pickWidgetWithoutTouch(boolean longClick) {
		this.longClick = longClick;
		getActivity().startActivityForResult(new Intent(getActivity(), WidgetActivity.class).putExtra("touch", false), 16);
	}
	
	/**
	 * Opens AppPickerActivity in order to pick and save an app for a click action preference
	 */
	private void pickAppForClick(boolean longClick) {
		this.longClick = longClick;
		// The click type is kept both in the field and as an intent extra. Case 7 of
		// onActivityResult reads the extra and treats a missing one as a short click.
		getActivity().startActivityForResult(new Intent(getActivity(), AppPickerActivity.class).putExtra("longClick", longClick), 7);
	}
	
	/**
	 * Shows a list of activities to select from
	 */
	private void pickActivity(boolean longClick) {
		this.longClick = longClick;
		// ACTION_PICK_ACTIVITY with a CREATE_SHORTCUT intent lets the user choose among activities
		// that handle that action. Its result under 12 is itself an intent, which onActivityResult
		// starts again under 8 to get the shortcut.
		Intent i = new Intent(Intent.ACTION_PICK_ACTIVITY);
		i.putExtra(Intent.EXTRA_INTENT, new Intent("android.intent.action.CREATE_SHORTCUT"));
		getActivity().startActivityForResult(i, 12);
	}
	
	/**
	 * Shows a list of app shortcuts to select from
	 */
	private void pickAppShortcut(boolean longClick) {
		this.longClick = longClick;
		// Its result comes back under request 20 and is applied by applyAppShortcutResult with the
		// longClick field set here.
		getActivity().startActivityForResult(new Intent(getActivity(), AppShortcutPickerActivity.class)
		.putExtra("isRooted", getTileConfigActivity().isRooted()), 20);
	}
	
	// Overriding the onCreateView and adding extra padding to the bottom of the list
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Pads the bottom of the list by R.dimen.fab and turns clipToPadding off, so rows still
		// draw into the padded area while the last one can scroll clear of it. Any failure, such
		// as the list id not being found, is printed and the view is returned unpadded.
		final View v = super.onCreateView(inflater, container, savedInstanceState);

		if (v != null) {
			try {

				final RecyclerView rv = (RecyclerView) v.findViewById(R.id.list);
				int padding = (int) getResources().getDimension(R.dimen.fab);
				rv.setPadding(0, 0, 0, padding);
				rv.setClipToPadding(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return v;
	}
	
	/**
	 * Results for every picker this fragment launches arrive here. Request codes are 3 gallery
	 * image, 4 icon pack, 5 library icon, 6 app icon, 7 app for a click, 12 shortcut-capable
	 * activity, 8 the shortcut that activity returns, 14 and 16 widget with and without touch, 18
	 * activity picker, 20 app shortcut, 21 setting for a click action, and 22 setting for
	 * auto-switch. Only RESULT_OK with a non-null intent is handled. Anything else leaves the
	 * tiles untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (intent != null) {
		
		// Request 12 returns the chosen activity's intent, which is started again under 8. This
		// branch leaves targetPosition and longClick untouched, so the shortcut that comes back
		// still knows its tile and click type.
		if (resultCode == Activity.RESULT_OK && requestCode == 12) {
			//Start activity pick intent
			getActivity().startActivityForResult(intent, 8);
		} else if (requestCode >= 3 && requestCode <= 22 && resultCode == Activity.RESULT_OK) {
			// position is the raw targetPosition: a 0-based index for icon requests 3 to 6 and a
			// 1-based position for click requests. The icon key adds 1 to match, and only the icon
			// cases use that preference.
			int position = targetPosition;
			PreferenceScreen rootScreen = (PreferenceScreen) findPreference("root_screen");
			net.xpece.android.support.preference.Preference iconPreference = (net.xpece.android.support.preference.Preference) getPreferenceManager().findPreference("icon" + (position + 1));
			targetPosition = -1;
			switch (requestCode) {
			case 3:
				//Dynamic icon
				if (intent == null) {
					DebugLog.log("CQSD", "null");
					return;
				}
					try {
						InputStream stream = getActivity().getContentResolver()
								.openInputStream(intent.getData());
						Bitmap image = BitmapFactory.decodeStream(stream);
						// An image wider or taller than 200 pixels is refused with a dialog and
						// the tile keeps its icon; for example 201x150 is rejected and 200x200 is
						// accepted. An accepted image is stored as iconType 3 with a Base64 PNG.
						if (image.getWidth() > 200 || image.getHeight() > 200) {
							MaterialDialog.Builder error = new MaterialDialog.Builder(getActivity());
							error.content(getString(R.string.image_too_large_content));
							error.title(getString(R.string.image_too_large));
							error.positiveText(getString(android.R.string.ok));
							error.show();
						} else {
							BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), image);
							String encodedIcon = TileUtils.encodeBitmapToBase64(image, Bitmap.CompressFormat.PNG, 100);
							
							try {
								JSONObject jsonObject = tiles.getJSONObject(position);
								jsonObject.put("iconType", 3);
								jsonObject.put("iconExtra", encodedIcon);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							iconPreference.setIcon(createPreferenceIcon(imageDrawable));
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				break;
			case 4:
				//Custom icon pack
				Bitmap chosenIcon = (Bitmap) intent.getParcelableExtra("icon");
				String newIcon = TileUtils.encodeBitmapToBase64(chosenIcon, Bitmap.CompressFormat.PNG, 100);
				
				// The encoded icon with the marker "END" appended is also passed to
				// TileUtils.writeConfigFile, before the same Base64 is stored as iconType 3.
				TileUtils.writeConfigFile(newIcon + "END", getActivity());
				
				iconPreference.setIcon(createPreferenceIcon(new BitmapDrawable(getResources(), chosenIcon)));
				
				try {
					JSONObject jsonObject = tiles.getJSONObject(position);
					jsonObject.put("iconType", 3);
					jsonObject.put("iconExtra", newIcon);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case 5:
				//Static icon from IconPicker
				int iconId = intent.getIntExtra("id", 0);
				
				// iconType 1 stores the resource entry name, not the numeric id, so the loader can
				// resolve it again by name.
				Drawable icon = getResources().getDrawable(iconId);
				iconPreference.setIcon(createPreferenceIcon(icon));
				
				TileUtils.encodeBitmapToBase64(TileUtils.drawableToBitmap(icon), Bitmap.CompressFormat.PNG, 100);
				
				try {
					JSONObject jsonObject = tiles.getJSONObject(position);
					jsonObject.put("iconType", 1);
					jsonObject.put("iconExtra", getResources().getResourceEntryName(iconId));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case 6:
				//Static icon from AppPicker
				String pkgName = intent.getStringExtra("pkgName");

				Drawable appIcon;
				try {
					// iconType 2 stores the package name. An uninstalled package leaves both the
					// preview and the tile unchanged.
					appIcon = getActivity().getPackageManager().getApplicationIcon(pkgName);

					Bitmap bitmap = TileUtils.drawableToBitmap(appIcon);
					iconPreference.setIcon(createPreferenceIcon(appIcon));
					
					TileUtils.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
					
					try {
						JSONObject jsonObject = tiles.getJSONObject(position);
						jsonObject.put("iconType", 2);
						jsonObject.put("iconExtra", pkgName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
			//Click Action Callbacks
			case 7:
				//Launch intent
				boolean isLongClick = intent.getBooleanExtra("longClick", false);
				try {
					JSONObject jsonObject = tiles.getJSONObject(position-1);
					
					DebugLog.log("CQSD", String.valueOf(position));
					final net.xpece.android.support.preference.Preference clickPreference;
					
					if (isLongClick) {
						jsonObject.put("longClickType", "intent");
						jsonObject.put("longClickExtra", intent.getStringExtra("pkgName"));
						clickPreference = (net.xpece.android.support.preference.Preference) findPreference("long" + position);
					} else {
						jsonObject.put("shortClickType", "intent");
						jsonObject.put("shortClickExtra", intent.getStringExtra("pkgName"));
						clickPreference = (net.xpece.android.support.preference.Preference) findPreference("short" + position);
					}
					
					Bundle params = new Bundle();
					params.putString("item_id", "customPreset");
					params.putString("item_name", "presetName");
					params.putString("content", "app");
					CharSequence pkgLabel = getActivity().getPackageManager().getApplicationLabel(getActivity().getPackageManager().getApplicationInfo(intent.getStringExtra("pkgName"), PackageManager.GET_META_DATA));
					params.putString("content_type", (String) pkgLabel);
					if (getTileConfigActivity() != null && getTileConfigActivity().getAnalytics() != null)
						getTileConfigActivity().getAnalytics().logEvent("view_item", params);
					
					clickPreference.setSummary(getString(R.string.launch) + " " + pkgLabel);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case 8:
				//Shortcut returned by the picked activity
				if (intent != null) {
				// The shortcut's target intent, name and icon arrive in the standard
				// EXTRA_SHORTCUT extras of the returned intent.
				Intent shortCut = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				String shortcutName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				
				TileUtils.dumpIntentExtras(shortCut, "CQSI");
				DebugLog.log("CQSI", String.valueOf(shortCut.getComponent()));
				
				// The shortcut intent is flattened with Parcel.marshall and stored as Base64 with
				// Base64.DEFAULT as the "packagedIntent" extra.
				Parcel parcel = Parcel.obtain();
				shortCut.writeToParcel(parcel, 0);
	        	byte[] bytes = parcel.marshall();
				
				Bitmap shortcutIcon = (Bitmap) intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
				try {
					JSONObject jsonObject = tiles.getJSONObject(position - 1);
					// Stored under type "packagedIntent" for the click named by the longClick
					// field, which was set before request 12 started the chain.
					if (longClick) {
						jsonObject.put("longClickType", "packagedIntent");
						jsonObject.put("longClickExtra", Base64.encodeToString(bytes, Base64.DEFAULT));
					} else {
						jsonObject.put("shortClickType", "packagedIntent");
						jsonObject.put("shortClickExtra", Base64.encodeToString(bytes, Base64.DEFAULT));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					tiles.getJSONObject(position - 1);
					
					net.xpece.android.support.preference.Preference clickPreference;
					if (longClick)
						clickPreference = (net.xpece.android.support.preference.Preference) findPreference("long" + position);
					else
						clickPreference = (net.xpece.android.support.preference.Preference) findPreference("short" + position);
					
					clickPreference.setSummary(getString(R.string.launch_shortcut));
					Bundle params = new Bundle();
					params.putString("item_id", "customPreset");
					params.putString("item_name", "presetName");
					params.putString("content", "app");
					params.putString("content_type", shortcutName);
					if (getTileConfigActivity() != null && getTileConfigActivity().getAnalytics() != null)
						getTileConfigActivity().getAnalytics().logEvent("view_item", params);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				}
				return;
			case 14:
				//Widget with touch events enabled
				applyWidgetResult(intent, position);
				break;
			case 16:
				//Widget with touch events disabled
				applyWidgetViewResult(intent, position);
				break;
			case 18:
				//Activity picker intent
				applyActivityResult(intent, position);
				break;
			case 20:
				//App Shortcut picker intent
				applyAppShortcutResult(intent, position);
				break;
			case 21:
				//Setting picker intent
				applyCustomSettingResult(intent, position);
				break;
			case 22:
				//Add auto-switch by setting change
				applySettingResult(intent, position);
				break;
			default:
				break;
			}
			// One save after the switch covers cases 3 to 8, 18, 20 and 21, which do not save on
			// their own; cases 14, 16 and 22 have already saved and save again here.
			saveTiles();
		}
	}
	}

	/**
	 * Turns a setting picked under request 22 into an auto-switch trigger for the tile at
	 * pendingPosition. Table 0, 1 or 2 selects the SYSTEMSETTING, GLOBALSETTING or SECURESETTING
	 * action and its summary. The extra is 0 and switchExtraName holds name;value. The summary
	 * goes to pendingPreference, so showAutoSwitchDialog must have set both pending fields first.
	 */
	public void applySettingResult (Intent intent, int targetPosition) {
		int position = pendingPosition;
		DebugLog.log("CQSD", "setupSettingListener");
		
		String summary = null;
		String value = intent.getStringExtra("value");
		String name = intent.getStringExtra("name");
		int table = intent.getIntExtra("table", 0);
		
		String action = "";
		
		if (table == 0) {
			action = "com.quinny898.app.customquicksettings.action.SYSTEMSETTING";
			summary = getString(R.string.or_last_action_is_clicked, getString(R.string.when_system_setting_changes_to_value));
		}
		if (table == 1) {
			action = "com.quinny898.app.customquicksettings.action.GLOBALSETTING";
			summary = getString(R.string.or_last_action_is_clicked, getString(R.string.when_global_setting_changes_to_value));
		}
		if (table == 2) {
			action = "com.quinny898.app.customquicksettings.action.SECURESETTING";
			summary = getString(R.string.or_last_action_is_clicked, getString(R.string.when_secure_setting_changes_to_value));
		}
		JSONObject switchAction = new JSONObject();
		try {
			switchAction.put("action", action);
			switchAction.put("extra", 0);
			switchAction.put("extraName", name + ";" + value);
			switchAction.put("switchText", action + " " + name + " " + value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			JSONObject jsonObject = tiles.getJSONObject(position-1);
			// Writes the same three keys that a listed action writes in showAutoSwitchDialog, so
			// createActionPreference reads both kinds of trigger with one summary rule.
			jsonObject.put("switchList", switchAction.getString("action"));
			jsonObject.put("switchExtra", switchAction.getInt("extra"));
			jsonObject.put("switchExtraName", switchAction.getString("extraName"));
			
			Bundle params = new Bundle();
			params.putString("item_id", "customPreset");
			params.putString("item_name", "presetName");
			params.putString("content", switchAction.getString("switchText"));
			if (getTileConfigActivity() != null && getTileConfigActivity().getAnalytics() != null)
				getTileConfigActivity().getAnalytics().logEvent("view_item", params);
		
			String automatic = switchAction.getString("action");
			
			// summary is still null only for a table outside 0 to 2. The action is then empty, and
			// the summary falls back to the last-action text.
			if (summary == null) {
				if (automatic.isEmpty() || automatic.startsWith("live")) {
					summary = getString(R.string.last_action_is_clicked);
				} else {
					summary = "";
					JSONObject actions = AssetJsonLoader.loadJsonObject(getActivity(), "toggle_actions.json");
					
					@SuppressWarnings("unchecked")
					Iterator<String> keys = actions.keys();
					
					while (keys.hasNext()) {
						String key = keys.next();
						JSONObject toggleAction = actions.getJSONObject(key);
						if (toggleAction.getString("action").equals(jsonObject.getString("switchList")) && toggleAction.getString("extra").equals(jsonObject.getString("switchExtra"))) {
							summary = resolveStringResource(toggleAction.getString("switchText"));
						}
					}
					if (!jsonObject.getString("switchList").equals("never") && !jsonObject.getString("switchList").isEmpty()) {
						summary = getString(R.string.or_last_action_is_clicked, summary);
					}
				}
			}
			
			pendingPreference.setSummary(summary);
			
			saveTiles();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	/**
	 * The offset from array index to tile position. Elsewhere positions are turned back into
	 * indexes with a literal position - 1, so the two agree only while this stays 1.
	 */
	private int firstIndex = 1;

	/**
	 * Keeps the given array itself, so later edits here change the caller's array, then rebuilds
	 * the screen from it.
	 */
	public void setTiles(JSONArray tiles) {
		this.tiles = tiles;
		rebuildPreferences();
	}

	/**
	 * Rebuilds every category with positions 1 to n, so each listener's captured position matches
	 * its current array index. A tile that throws JSONException is skipped, though its category
	 * may already be on the screen partly filled.
	 */
	public void rebuildPreferences() {
		clearPreferences();
		for (int i = 0; i < tiles.length(); i++) {
			try {
				createActionPreference(i+firstIndex, tiles.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		refreshActionTitles();
	}

	/**
	 * Whatever getActivity() returns must be a TileConfigActivity, or this cast throws ClassCastException.
	 */
	public TileConfigActivity getTileConfigActivity() {
		return (TileConfigActivity) getActivity();
	}

	/**
	 * Marks the tile as configured before editing. The category is built before the tile is
	 * appended. With 2 tiles it gets position 3, and put then places the tile at index 2, which is
	 * position - 1. If building throws, the tile is not appended.
	 */
	public void addTile() {
		getTileConfigActivity().setFromFile(true);
		
		try {
			JSONObject tile = TileUtils.createDefaultTile(getString(R.string.tile));
			createActionPreference(tiles.length() + firstIndex, tile);
			tiles.put(tile);
			getTileConfigActivity().saveTiles(tiles);
			refreshActionTitles();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		refreshActionTitles();
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		// The loaded resource supplies the PreferenceScreen that every
		// findPreference("root_screen") call in this class casts and fills.
		addPreferencesFromResource(R.xml.empty_prefs);
		tiles = new JSONArray();
		
		// Tiles come from the host when isFromFile is set; otherwise the screen starts with one
		// default tile.
		if (getTileConfigActivity().isFromFile())
			tiles = getTileConfigActivity().getTiles();
		else
			tiles.put(TileUtils.createDefaultTile(getString(R.string.tile)));
		
		//Fall back to a single default tile if the activity returned none
		if (tiles == null) {
			tiles = new JSONArray();
			tiles.put(TileUtils.createDefaultTile(getString(R.string.tile)));
		}
		
		// toggleActions is filled before rebuildPreferences runs, and showAutoSwitchDialog reads
		// only this list. An entry that fails to parse is printed and skipped.
		toggleActions = new ArrayList<JSONObject>();
		JSONObject actions = AssetJsonLoader.loadJsonObject(getActivity(), "toggle_actions.json");
		
		@SuppressWarnings("unchecked")
		Iterator<String> keys = actions.keys();
		
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				JSONObject toggleAction = actions.getJSONObject(key);
				toggleActions.add(toggleAction);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		rebuildPreferences();
	}    
}
