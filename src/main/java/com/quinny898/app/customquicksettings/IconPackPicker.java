/*
 * Lets the user choose an installed icon pack and then one of its icons, returning the icon as a
 * Bitmap extra named "icon". onCreate shows loadingDialog and starts FindIconPacksTask, which
 * collects pack packages and their labels. Picking a pack runs LoadIconPackTask, which fills the
 * drawable, title and id fields, and setupIconGrid then builds the grid from those fields. The
 * same loadingDialog is shown and dismissed across both tasks. Cancelling the list, or losing the
 * pack, ends the activity with RESULT_CANCELED.
 */
package com.quinny898.app.customquicksettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.iconpack.IconPackLoader;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.List;

public class IconPackPicker extends Activity{

	/**
	 * Package names kept in the same order as FindIconPacksTask.labels, so a dialog position maps
	 * straight to a package.
	 */
	List<String> iconPacks;
	private MaterialDialog packPickerDialog;
	private MaterialDialog loadingDialog;
	/**
	 * Filled by LoadIconPackTask; iconTitles and iconIds follow the same order, one entry per
	 * drawable name.
	 */
	private List<String> iconDrawables;
	private List<String> iconTitles;
	ArrayList<Integer> iconResIds;
    Integer[] iconIds;
    private RecyclerView gridView;
    private String selectedPackage;
	private IconPickerAdapter iconAdapter;
	ArrayList<String> iconNames;
	private FirebaseAnalytics analytics;
	
	/**
	 * Queries activities for each theme action, then for MAIN with each theme category one at a
	 * time, keeping each package once in the order first found.
	 */
	public static List<String> findIconPacks(Context context) {
        String[] iconPackCategories = new String[] { "com.fede.launcher.THEME_ICONPACK",
                "com.anddoes.launcher.THEME", "com.teslacoilsw.launcher.THEME",
                };

        String[] iconPackActions = new String[] { "org.adw.launcher.THEMES","com.gau.go.launcherex.theme"};

        Intent i = new Intent();
        List<ResolveInfo> supportedPacks;
        List<String> packages = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        for (String action : iconPackActions) {
            // A single Intent is reused, and setAction overwrites the previous action on each
            // pass.
            i.setAction(action);

            supportedPacks = packageManager.queryIntentActivities(i, 0);
            for (ResolveInfo r : supportedPacks) {
                if (!packages.contains(r.activityInfo.packageName)) {
                    packages.add(r.activityInfo.packageName);
                }
            }
        }

        Intent main = new Intent("android.intent.action.MAIN");

        for (String category : iconPackCategories) {
            main.addCategory(category);

            supportedPacks = context.getPackageManager().queryIntentActivities(main, 0);
            for (ResolveInfo r : supportedPacks) {
                if (!packages.contains(r.activityInfo.packageName)) {
                    packages.add(r.activityInfo.packageName);
                }
            }

            // Removing the category keeps each query to MAIN plus one category; without this,
            // later queries would have to match every category added so far.
            main.removeCategory(category);
        }
        return packages;
    }
	
	class FindIconPacksTask extends AsyncTask<Void, Void, Void> {
		ArrayList<CharSequence> labels;

		protected Void doInBackground(Void... params) {
			// discover all supported icon packs
			iconPacks = findIconPacks(IconPackPicker.this);
			labels = new ArrayList<CharSequence>();
			for (int i=0;i<iconPacks.size();i++){
				try {
					// A package that cannot be found is removed and i is stepped back, so the next
					// entry is checked at the same index and labels stays aligned with iconPacks.
					labels.add(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(iconPacks.get(i), PackageManager.GET_META_DATA)));
				} catch (PackageManager.NameNotFoundException e){ iconPacks.remove(i--); }
			}
			return null;
		}

		public void showPackChooser(Void result) {
			loadingDialog.dismiss();
			// With no packs, a message is shown and the activity finishes once it is closed.
			if (labels.size() == 0) {
				new MaterialDialog.Builder(IconPackPicker.this)
						.content(getString(R.string.no_icon_packs))
						.positiveText(getString(android.R.string.ok))
						.dismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						})
						.show();

			} else {
				MaterialDialog.Builder builder = new MaterialDialog.Builder(IconPackPicker.this);
				// The items follow iconPacks order, so the position in onSelection indexes
				// iconPacks directly.
				builder.items(labels.toArray(new CharSequence[labels.size()]));
				// Backing out of the pack list finishes the activity with RESULT_CANCELED.
				builder.cancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
						
					}
				});
				builder.title(getString(R.string.icon_pack));
				builder.itemsCallback(new MaterialDialog.ListCallback() {

					@Override
					public void onSelection(MaterialDialog dialog, View v,
							int position, CharSequence text) {
						selectedPackage=iconPacks.get(position);
						// The same loading dialog is shown again while the chosen pack loads.
						loadingDialog.show();
						new LoadIconPackTask().execute();
					}

				});
				
				packPickerDialog = builder.show();

			}
		}

		@Override
		public void onPostExecute(Void result) {
			showPackChooser(result);
		}
	}
	
	
	class LoadIconPackTask extends AsyncTask<Void, Void, Void> {
		private IconPackLoader iconPack;
		
		protected Void doInBackground(Void... params) {
			try {
				iconPack = new IconPackLoader(IconPackPicker.this,selectedPackage);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// The pack is gone (uninstalled meanwhile): finishLoading ends with RESULT_CANCELED.
				return null;
			}
			iconPack.loadResources(IconPackPicker.this);
			// Index 0 holds drawable names and index 1 holds their titles, and the two are read in
			// parallel.
			List iconInfo[] = iconPack.getIconLists();
			iconDrawables = iconInfo[0];
			iconTitles = iconInfo[1];
            iconResIds = new ArrayList<Integer>();

			for (int i=0;i<iconDrawables.size();i++){
				// Maps each drawable name to a resource id, so iconIds[i] pairs with
				// iconDrawables.get(i).
				int resId = iconPack.getResourceId(iconDrawables.get(i));
				iconResIds.add(resId);
			}
			iconIds = iconResIds.toArray(new Integer[iconResIds.size()]);
			return null;
		}

		public void finishLoading(Void result) {
			loadingDialog.dismiss();
			if (iconPack == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			setupIconGrid();
		}

		@Override
		public void onPostExecute(Void result) {
			finishLoading(result);
		}
	}
	private void setupIconGrid(){
		setContentView(R.layout.icon_picker);
		iconNames = new ArrayList<String>();
    	gridView = (RecyclerView) findViewById(R.id.gridView);
		// Reads "light" from the <package>_prefs file: true gives a white background, and false
		// gives blue_grey_900.
		if (getSharedPreferences(getPackageName()+"_prefs", MODE_PRIVATE).getBoolean("light", false))
			gridView.setBackgroundColor(Color.WHITE);
		else
			gridView.setBackgroundColor(getResources().getColor(R.color.blue_grey_900));
			
		iconAdapter = new IconPickerAdapter(
		        buildIconList(),
		        this.selectedPackage);
		iconAdapter.setLayoutMode(1);
		gridView.setAdapter(iconAdapter);
		gridView.setLayoutManager(new LayoutManager(this));
		iconAdapter.setListener(new IconPickerAdapter.OnPickerItemClickListener() {
			
			@Override
			public void onItemLongClick(int position, View view) {}
			
			@Override
			public void onItemClick(int position, View view) {
				// The image view's tag must hold a Drawable; it is turned into a Bitmap and
				// returned as "icon" on the starting intent.
				Bitmap bm = TileUtils.drawableToBitmap((Drawable) view.findViewById(R.id.image).getTag());
				setResult(RESULT_OK,getIntent().putExtra("icon", bm));
				finish();
			}
		});
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
		setActionBar(toolbar);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	
	/**
	 * Builds one item per id, reading iconDrawables at the same index, so those lists must be at
	 * least as long as iconIds; every item gets 0 as its second argument.
	 */
	public List<IconPickerAdapter.PickerListItem> buildIconList() {
		List<IconPickerAdapter.PickerListItem> items = new ArrayList<IconPickerAdapter.PickerListItem>();

		for (int i=0;i<iconIds.length;i++){
			
			String drawable=iconDrawables.get(i);
			String name=iconTitles.get(i);
			IconPickerAdapter.PackageIconRef ref = new IconPickerAdapter.PackageIconRef(iconIds[i], drawable
					);
			items.add(new IconPickerAdapter.PackageIconItem(ref,0));

		}
		return items;
	}

	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        return true;
	    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugLog.analyticsEnabled)
        	analytics = FirebaseAnalytics.getInstance(this);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.primary));
    	MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(getString(R.string.loading));
        builder.cancelable(false);
        builder.progress(true, 0);
        // Kept for reuse: FindIconPacksTask dismisses it, a pack selection shows it again, and
        // LoadIconPackTask dismisses it once more.
        loadingDialog=builder.show();

        new FindIconPacksTask().execute();
    }
	@Override
	 public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		case android.R.id.home:
		// Home-up behaves like the back button.
		onBackPressed();
			break;
		}
		return false;
	}
}
