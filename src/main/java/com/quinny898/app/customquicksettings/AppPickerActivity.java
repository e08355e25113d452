/*
 * Lists installed apps sorted by label and returns the user's pick to the caller. The boolean
 * extra "shortcutPicker" picks the mode. Launcher mode lists ACTION_MAIN launcher activities and
 * returns the chosen package as "pkgName". Shortcut mode lists ACTION_CREATE_SHORTCUT activities,
 * launches the chosen one for a result, and then returns that shortcut's class, package, icon and
 * name. onCreate starts LoadAppsTask, which fills the shared apps list in the background and sets
 * the adapter on the main thread.
 */
package com.quinny898.app.customquicksettings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.quinny898.app.customquicksettings.assets.AppIconHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppPickerActivity extends AppCompatActivity implements View.OnClickListener{
	
	/**
	 * Built in code and used as the whole content view; it only gets an adapter once LoadAppsTask
	 * has finished.
	 */
	private RecyclerView recyclerView;
    /**
     * Replaced by LoadAppsTask on its worker thread and read only after onPostExecute, where the
     * adapter is given this same list.
     */
    private List<AppInfo> apps;
	/**
	 * Stays false unless the starting intent carries "shortcutPicker"; both the loader and onClick
	 * branch on it.
	 */
	private boolean shortcutPicker=false;
	/**
	 * Picasso built with AppIconHandler added, so row icons can be requested as "app-icon:"
	 * followed by a package name.
	 */
	private Picasso imageLoader;
	
	// Launching new activity to get target shortcut
    private void launchShortcutCreator(AppInfo info) {
       	Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
       	intent.setComponent(new ComponentName(info.packageName, info.className));
    	// Request code 1 is the only one started here, and onActivityResult handles any code
    	// alike.
    	startActivityForResult(intent, 1);
    }
    
    /**
     * Builds a one-line debug string, for example "action: X data: null extras: a=1 ", with each
     * extra as key=value; a null intent gives "".
     */
    public static String describeIntent(Intent intent) {
        if (intent == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("action: ");
        sb.append(intent.getAction());
        sb.append(" data: ");
        sb.append(intent.getDataString());
        sb.append(" extras: ");
        for (String key : intent.getExtras().keySet()) {
            sb.append(key).append("=").append(intent.getExtras().get(key)).append(" ");
        }
        return sb.toString();
    }
	
	 private void returnShortcut(Intent intent) {
    	// Class and package come from the inner shortcut intent's component, or, when it names
    	// none (only an action and data), from the activity that resolves it.
    	Intent i = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		ComponentName component = i.getComponent() != null ? i.getComponent() : i.resolveActivity(getPackageManager());
		String myClass=component.getClassName();
		String myPackage=component.getPackageName();
		Bitmap myIcon = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		String myName = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		// The results are written onto the intent that started this activity, and that intent goes
		// back as the result, so the caller also gets its own extras back.
		getIntent().putExtra("className", myClass);
		getIntent().putExtra("packageName", myPackage);
		getIntent().putExtra("icon", myIcon);
		getIntent().putExtra("name", myName);
		setResult(RESULT_OK, getIntent());
		finish();
    }
	 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; if the shortcut creator is cancelled, the picker stays open
		// for another choice.
		if (resultCode == RESULT_OK) {
			DebugLog.log("CQS", describeIntent(data));
			returnShortcut(data);
		}
	}
	
	/**
	 * Shows a non-cancelable progress dialog in onPreExecute, queries and sorts apps off the main
	 * thread, then dismisses the dialog and sets the adapter in onPostExecute.
	 */
	class LoadAppsTask extends AsyncTask<Void, Void, Void> {
    	MaterialDialog progressDialog;

		protected Void doInBackground(Void... params) {
			// Each run replaces the field with a new list rather than adding to the old one.
			apps= new ArrayList<AppInfo>();
			Intent mainIntent;
			if (shortcutPicker)
				mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
			else{
				mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
			
			List<ResolveInfo> resolvedInfos = getPackageManager().queryIntentActivities(mainIntent, 0);
			for (int i = 0; i < resolvedInfos.size(); i++) {
				AppInfo appInfo = new AppInfo();
				ResolveInfo resolveInfo = resolvedInfos.get(i);
				// className is only filled in shortcut mode, where launchShortcutCreator needs it. Launcher
				// mode only reads packageName.
				if (shortcutPicker)
					appInfo.className = resolveInfo.activityInfo.name;
				appInfo.packageName = resolveInfo.activityInfo.packageName;
				appInfo.label = resolveInfo.loadLabel(getPackageManager());
				apps.add(appInfo);
			}
			
			// Sort 
			Collections.sort(apps, new Comparator<AppInfo>() {

				@Override
				public int compare(AppInfo o1, AppInfo o2) {
					// Case-insensitive label order, so "camera" sorts before "Clock".
					return o1.label.toString().compareToIgnoreCase(o2.label.toString());
				}
				@Override
				public boolean equals(Object arg0) {
					return false;
				}
			});
			return null;
		}
		public void onPostExecute(Void result) {
			showApps(result);
		}
		public void showApps(Void result){
			progressDialog.dismiss();
			RecyclerView.Adapter adapter = new AppAdapter(apps);
			recyclerView.setAdapter(adapter);
		}
		@Override
        public void onPreExecute() {
            progressDialog = new MaterialDialog.Builder(AppPickerActivity.this)
                    .progress(true, 0)
                    .content(getString(R.string.loading_apps))
                    .cancelable(false)
                    .show();
        }
	}

	/**
	 * Row data; className stays null in launcher mode.
	 */
	class AppInfo {
		CharSequence label;
		String packageName;
		String className;
	}
	
	class AppAdapter extends RecyclerView.Adapter {

        private List<AppInfo> apps;
        
        public AppAdapter(List<AppInfo> apps){
        	this.apps = apps;
        }
        
         @Override
        public int getItemCount() {
            return apps.size();
        }

        public AppRowHolder createAppViewHolder(ViewGroup parent, int type) {
         	// The row layout must contain views with ids title, icon and root, which AppRowHolder
         	// looks up.
         	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_row, parent, false);
            return new AppRowHolder(v);
        }
        // Set the value for the Viewholder 
         @Override
        public void onBindViewHolder(RecyclerView.ViewHolder hold, int pos) {
        	// The cast holds because onCreateViewHolder only ever creates AppRowHolder.
        	bindViewHolder((AppRowHolder) hold, pos);
        }
         
         public void bindViewHolder(AppRowHolder holder, int pos) {
         	holder.title.setText(apps.get(pos).label);
         	imageLoader.load("app-icon:"+apps.get(pos).packageName).into(holder.icon);
         	// The row's AppInfo rides on the root view's tag, and onClick reads it back from
         	// there.
         	holder.root.setTag(apps.get(pos));
         	holder.root.setOnClickListener(AppPickerActivity.this);
         }

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createAppViewHolder(parent, viewType);
		}
		
		class AppRowHolder extends RecyclerView.ViewHolder
		{
		    TextView title;
		    ImageView icon;
		    View root;
			AppRowHolder(View itemView) {
				super(itemView);
				title = ((TextView) itemView.findViewById(R.id.title));
				icon = ((ImageView) itemView.findViewById(R.id.icon));
				root = itemView.findViewById(R.id.root);
			}
		}
	}
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is read only when the extra is present; otherwise it keeps its false default.
        if (getIntent() != null)
        	if (getIntent().hasExtra("shortcutPicker"))
        		shortcutPicker=getIntent().getBooleanExtra("shortcutPicker",false);
		recyclerView = new RecyclerView(this);
		recyclerView.setHasFixedSize(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.pick_app));
		LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.addRequestHandler(new AppIconHandler(this));
        imageLoader = builder.build();
        // The task starts before setContentView, but its results only touch recyclerView, which
        // already exists at this point.
        new LoadAppsTask().execute();
        setContentView(recyclerView);
    }
	@Override
	public void onClick(View view) {
		// Launch the shortcut creator, or return the picked package
		if (shortcutPicker)
			launchShortcutCreator((AppInfo) view.getTag());
		else{
				// Launcher mode returns only the package name, under "pkgName".
				getIntent().putExtra("pkgName", ((AppInfo) view.getTag()).packageName);
				setResult(RESULT_OK, getIntent());
				finish();
		}
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, home-up included, closes the picker without setting a result, so the
		// caller gets RESULT_CANCELED.
		finish();
		return false;
	}

}
