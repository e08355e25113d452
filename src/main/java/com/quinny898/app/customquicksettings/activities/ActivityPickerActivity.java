/*
 * Shows the device's installed apps, each with its launchable activities, in an expandable list,
 * and returns the user's pick to the calling activity. Menu items let the user set an action, data
 * URI, MIME type, target package and typed extras before picking. LoadPackagesTask fills the
 * shared apps list off the main thread, then installs a new RecyclerView driven by PickerAdapter.
 * A row click calls returnResult, which asks resolveLaunch for either an Intent (sent back
 * Base64-encoded) or an "am start" command string. The extras JSON array feeds both paths and is
 * replaced whenever the extras editor returns.
 */
package com.quinny898.app.customquicksettings.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.assets.ActivityIconRequestHandler;
import com.quinny898.app.customquicksettings.assets.AppIconHandler;
import com.quinny898.app.customquicksettings.holders.Activity;
import com.quinny898.app.customquicksettings.holders.ActivityViewHolder;
import com.quinny898.app.customquicksettings.holders.App;
import com.quinny898.app.customquicksettings.holders.AppViewHolder;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing is shown until the first LoadPackagesTask finishes, because onCreate sets no layout and
 * the content view is set only in onPostExecute.
 */
public class ActivityPickerActivity extends AppCompatActivity {
    /**
     * Replaced by a fresh instance on every load and used as the anchor view for every Snackbar in
     * this class.
     */
    private RecyclerView recyclerView;
    /**
     * Cleared in onPreExecute and filled in doInBackground, then handed to a new adapter; once
     * loaded, index 0 always holds the "no activity" placeholder.
     */
    private List<App> apps = new ArrayList<App>();
    /**
     * Toggled by the root menu item; when true it both lists non-exported activities and forces
     * resolveLaunch onto the shell-command path for every pick.
     */
    boolean showNonExported = false;
    /**
     * An empty string means "not set": resolveLaunch checks each with isEmpty and skips the
     * matching intent field or am flag.
     */
    String action = "", data = "", mimeType = "", packageFilter = "";
    /**
     * Each element is an object with an int "type" from 0 to 12, a "name" and a "value"; the type
     * codes are read the same way by buildAmArgs and applyExtras.
     */
    private JSONArray extras = new JSONArray();
    LayoutInflater inflater;
    /**
     * Two separate Picasso instances, each built in onCreate with its own request handler for
     * "app-icon:" URIs: the app one gets a bare package name, the activity one gets
     * "package/component".
     */
    Picasso appIcons;
    Picasso activityIcons;

    /**
     * Groups are App rows and children are Activity rows; the four library overrides at the bottom
     * only delegate to the create and bind helpers above them.
     */
    public class PickerAdapter extends ExpandableRecyclerViewAdapter {

        public PickerAdapter(List<? extends ExpandableGroup> itemGroups) {
            super(itemGroups);
        }

        public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.item_app, parent, false);
            return new AppViewHolder(v);
        }

        /**
         * Only the placeholder row, recognised by its package name equalling the no_activity_c
         * string, gets a click handler; it returns ("custom", ""), so the result carries just the
         * intent fields the user set.
         */
        public void bindAppRow(AppViewHolder holder, int position,
                               ExpandableGroup group) {
            final App app = (App) group;
            TextView title = holder.title;
            TextView subtitle = holder.subtitle;
            ImageView icon = holder.icon;
            if (app.getPackageName().equals(getString(R.string.no_activity_c))) {
                holder.inner.setClickable(true);
                holder.inner.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        returnResult("custom", "");
                    }
                });
            } else {
                // Holders are recycled, so a holder that last showed the placeholder is reset
                // here; with clickable false its old listener no longer fires for an ordinary app
                // row.
                holder.inner.setClickable(false);
            }
            title.setText(app.getTitle());
            subtitle.setText(app.getPackageName());
            // Resolved by the AppIconHandler registered on appIcons in onCreate.
            Uri uri = Uri.parse("app-icon:" + app.getPackageName());
            appIcons.load(uri).into(icon);
        }

        public ActivityViewHolder createActivityViewHolder(ViewGroup parent,
                                                           int viewType) {
            View v = inflater.inflate(R.layout.item_activity, parent, false);
            return new ActivityViewHolder(v);
        }

        public void bindActivityRow(ActivityViewHolder holder, int position,
                                    ExpandableGroup group, final int childIndex) {
            // childIndex is a position inside this group's activity list, which LoadPackagesTask
            // sorted by label.
            final Activity activity = (Activity) ((App) group).getItems().get(
                    childIndex);
            // Display the current item
            TextView title = holder.title;
            TextView subtitle = holder.subtitle;
            ImageView icon = holder.icon;

            title.setText(activity.getTitle());
            // Strips the package prefix to shorten the subtitle, e.g.
            // "com.example.app.MainActivity" in package "com.example.app" shows ".MainActivity".
            subtitle.setText(activity.getComponentName().replace(
                    activity.getPackageName(), ""));
            // Resolved by ActivityIconRequestHandler, which receives "package/component" after the
            // scheme.
            Uri uri = Uri.parse("app-icon:" + activity.getPackageName() + "/"
                    + activity.getComponentName());
            activityIcons.load(uri).into(icon);
            // The listener is set on every bind so a recycled holder always returns the activity
            // it is currently showing, not one it showed earlier.
            holder.root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    returnResult(activity.getPackageName(),
                            activity.getComponentName());
                }
            });

        }

        @Override
        public void onBindChildViewHolder(ChildViewHolder holder, int position, ExpandableGroup group,
                      int childIndex) {
            bindActivityRow((ActivityViewHolder) holder, position, group, childIndex);
        }

        @Override
        public void onBindGroupViewHolder(GroupViewHolder holder, int position, ExpandableGroup group) {
            bindAppRow((AppViewHolder) holder, position, group);
        }

        @Override
        public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            return createActivityViewHolder(parent, viewType);
        }

        @Override
        public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            return createAppViewHolder(parent, viewType);
        }

    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell reads it as one word: it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Turns each extras entry into one "am start" extra flag, with the flag picked by type code: 0
     * --es, 1 --ez, 2 --ei, 3 --el, 4 --ef, 5 --eia, 6 --eial, 7 --ela, 8 --elal, 9 --efa, 10
     * --efal, 11 --esa, 12 --esal. An entry with another type code adds nothing. An entry whose
     * fields fail to parse is logged and skipped without affecting the others.
     */
    private String[] buildAmArgs() {
        List<String> args = new ArrayList<>();
        for (int i = 0; i < extras.length(); i++) {
            try {
                JSONObject extra = extras.getJSONObject(i);
                int type = extra.getInt("type");
                // The name is always quoted; numeric and boolean values are not, since they come
                // from typed JSON getters and hold no shell characters.
                String name = shellQuote(extra.getString("name"));
                switch (type) {
                    case 0:
                        args.add("--es " + name + " " + shellQuote(extra.getString("value")));
                        break;
                    case 1:
                        args.add("--ez " + name + " "
                                + extra.getBoolean("value"));
                        break;
                    case 2:
                        args.add("--ei " + name + " " + extra.getInt("value"));
                        break;
                    case 3:
                        args.add("--el " + name + " " + extra.getLong("value"));
                        break;
                    case 4:
                        // The JSON double goes through BigDecimal to a float, so 0.1 is written as
                        // "0.1" and matches the float that applyExtras would put in an Intent.
                        float f = new BigDecimal(extra.getDouble("value"))
                                .floatValue();
                        args.add("--ef " + name + " " + f);
                        break;
                    case 5:
                        JSONArray intArray = extra.getJSONArray("value");
                        String intValues[] = new String[intArray.length()];
                        for (int j = 0; j < intArray.length(); j++) {
                            intValues[j] = String.valueOf(intArray.getInt(j));
                        }
                        // Elements are comma-joined into one token, e.g. [1, 2, 3] under name n
                        // gives "--eia 'n' 1,2,3"; an empty array leaves nothing after the name.
                        args.add("--eia " + name + " " + TextUtils.join(",", intValues));
                        break;
                    case 6:
                        JSONArray intArrayList = extra.getJSONArray("value");
                        ArrayList<String> intArrayListValues = new ArrayList<>();
                        for (int j = 0; j < intArrayList.length(); j++) {
                            intArrayListValues.add(String.valueOf(intArrayList
                                    .getInt(j)));
                        }
                        args.add("--eial "
                                + name
                                + " "
                                + TextUtils.join(",",
                                intArrayListValues));
                        break;
                    case 7:
                        JSONArray longArray = extra.getJSONArray("value");
                        String longValues[] = new String[longArray.length()];
                        for (int j = 0; j < longArray.length(); j++) {
                            longValues[j] = String
                                    .valueOf(longArray.getLong(j));
                        }
                        args.add("--ela " + name + " " + TextUtils.join(",", longValues));
                        break;
                    case 8:
                        JSONArray longArrayList = extra.getJSONArray("value");
                        ArrayList<String> longArrayListValues = new ArrayList<>();
                        for (int j = 0; j < longArrayList.length(); j++) {
                            longArrayListValues.add(String
                                    .valueOf(longArrayList.getLong(j)));
                        }
                        args.add("--elal "
                                + name
                                + " "
                                + TextUtils.join(",",
                                longArrayListValues));
                        break;
                    case 9:
                        JSONArray floatArray = extra.getJSONArray("value");
                        String floatValues[] = new String[floatArray.length()];
                        for (int j = 0; j < floatArray.length(); j++) {
                            floatValues[j] = String.valueOf(new BigDecimal(
                                            floatArray.getDouble(j))
                                            .floatValue());
                        }
                        args.add("--efa " + name + " "
                                + TextUtils.join(",", floatValues));
                        break;
                    case 10:
                        JSONArray floatArrayList = extra
                                .getJSONArray("value");
                        ArrayList<String> floatArrayListValues = new ArrayList<>();
                        for (int j = 0; j < floatArrayList.length(); j++) {
                            floatArrayListValues.add(String
                                    .valueOf(new BigDecimal(floatArrayList
                                            .getDouble(j)).floatValue()));
                        }
                        args.add("--efal "
                                + name
                                + " "
                                + TextUtils.join(",",
                                floatArrayListValues));
                        break;
                    case 11:
                        JSONArray stringArray = extra.getJSONArray("value");
                        String stringValues[] = new String[stringArray.length()];
                        for (int j = 0; j < stringArray.length(); j++) {
                            stringValues[j] = stringArray.getString(j);
                        }
                        // The comma-joined list is quoted as a whole so it stays a single shell
                        // word even if elements hold spaces or quotes.
                        args.add("--esa " + name + " "
                                + shellQuote(TextUtils.join(",", stringValues)));
                        break;
                    case 12:
                        JSONArray stringArrayList = extra
                                .getJSONArray("value");
                        ArrayList<String> stringArrayListValues = new ArrayList<>();
                        for (int j = 0; j < stringArrayList.length(); j++) {
                            stringArrayListValues.add(stringArrayList
                                    .getString(j));
                        }
                        args.add("--esal "
                                + name
                                + " "
                                + shellQuote(TextUtils.join(",",
                                stringArrayListValues)));
                        break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * Runs once from onCreate and again after each root toggle; each run rebuilds the apps list
     * and swaps in a new RecyclerView and adapter.
     */
    private class LoadPackagesTask extends AsyncTask<Void, Integer, Void> {
        MaterialDialog progressDialog;

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground, so the list starts empty on every
            // reload.
            apps.clear();
            MaterialDialog.Builder builder = new MaterialDialog.Builder(ActivityPickerActivity.this);
            builder.content(getString(R.string.loading));
            // An indeterminate, non-cancelable progress dialog blocks input until onPostExecute
            // dismisses it.
            builder.progress(true, 100);
            builder.cancelable(false);
            progressDialog = builder.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            PackageManager pm = getPackageManager();
            // GET_ACTIVITIES is what fills packageInfo.activities; without it the array stays null
            // and no app would be listed.
            List<PackageInfo> packages = getPackageManager()
                    .getInstalledPackages(PackageManager.GET_ACTIVITIES);

            for (PackageInfo packageInfo : packages) {
                // This app's own package is left out of the list.
                if (!packageInfo.packageName
                        .equals(ActivityPickerActivity.this.getPackageName())) {
                    List<Activity> activities = new ArrayList<Activity>();
                    ActivityInfo[] activityInfoList = packageInfo.activities;

                    if (activityInfoList != null) {
                        for (ActivityInfo activityInfo : activityInfoList) {
                            Activity a = new Activity(activityInfo.name,
                                    activityInfo.loadLabel(pm),
                                    activityInfo.packageName);
                            // Exported activities are always listed; non-exported ones only when
                            // showNonExported is set.
                            if (activityInfo.exported) {
                                activities.add(a);
                            } else {
                                if (showNonExported) {
                                    activities.add(a);
                                }
                            }
                        }
                    }
                    // String.compareTo is case-sensitive, so a label "Zed" sorts before "apple".
                    Collections.sort(activities,
                            new Comparator<Activity>() {

                                @Override
                                public int compare(Activity a1, Activity a2) {
                                    return a1
                                            .getTitle()
                                            .toString()
                                            .compareTo(
                                                    a2.getTitle().toString());
                                }
                            });
                    App a = new App(
                            (String) pm
                                    .getApplicationLabel(packageInfo.applicationInfo),
                            activities, packageInfo.packageName);
                    // Apps with no listable activities are dropped, so an app with only
                    // non-exported activities shows up only in root mode.
                    if (activities.size() > 0) {
                        apps.add(a);
                    }
                }
            }
            // Apps are sorted by title, again with a case-sensitive comparison.
            Collections.sort(apps, new Comparator<App>() {

                @Override
                public int compare(App a1, App a2) {
                    return a1.getTitle().compareTo(a2.getTitle());
                }
            });
            // The placeholder is inserted after sorting so it always stays first; its empty
            // activity list and no_activity_c package name are what bindAppRow checks for.
            App a = new App(getString(R.string.no_activity),
                    new ArrayList<Activity>(),
                    getString(R.string.no_activity_c));
            apps.add(0, a);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A new RecyclerView becomes the whole content view, replacing any list from an
            // earlier load.
            recyclerView = new RecyclerView(ActivityPickerActivity.this);
            PickerAdapter adapter = new PickerAdapter(apps);
            recyclerView.setLayoutManager(new LinearLayoutManager(
                    ActivityPickerActivity.this));
            recyclerView.setAdapter(adapter);
            setContentView(recyclerView);
            progressDialog.dismiss();
        }

    }

    /**
     * The input is prefilled with the current action; the input callback is empty and the value is
     * stored only on the positive button, so Cancel keeps the old action and an empty entry clears
     * it.
     */
    private void showActionDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.input(null, action, new MaterialDialog.InputCallback() {

            @Override
            public void onInput(MaterialDialog dialog,
                                           CharSequence input) {

            }
        });
        builder.title(getString(R.string.set_action));
        builder.positiveText(getString(android.R.string.ok));
        builder.negativeText(getString(R.string.cancel));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog dialog,
                                       DialogAction which) {
                action = dialog.getInputEditText().getText().toString();
            }
        });
        builder.show();
    }

    /**
     * Works like the action dialog, but the text is first run through Uri.parse; an exception puts
     * the invalid error on the field, and data is assigned after the try in either case.
     */
    private void showDataDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.input(null, data, new MaterialDialog.InputCallback() {

            @Override
            public void onInput(MaterialDialog dialog,
                                           CharSequence input) {

            }
        });
        builder.title(getString(R.string.set_data_uri));
        builder.positiveText(getString(android.R.string.ok));
        builder.negativeText(getString(R.string.cancel));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog dialog,
                                       DialogAction which) {
                String value = dialog.getInputEditText().getText().toString();
                try {
                    Uri.parse(value);
                } catch (Exception e) {
                    dialog.getInputEditText().setError(getString(R.string.invalid));
                }
                data = value;
            }
        });
        builder.show();
    }

    /**
     * Puts each extras entry into the Intent as a typed extra, using the same type codes as
     * buildAmArgs. The list types (6, 8, 10, 12) are built as ArrayLists and go through the
     * putExtra overload for Serializable. An entry that fails to parse is logged and skipped.
     */
    private void applyExtras(Intent intent) {
        for (int i = 0; i < extras.length(); i++) {
            try {
                JSONObject extra = extras.getJSONObject(i);
                int type = extra.getInt("type");
                String name = extra.getString("name");
                switch (type) {
                    case 0:
                        intent.putExtra(name, extra.getString("value"));
                        break;
                    case 1:
                        intent.putExtra(name, extra.getBoolean("value"));
                        break;
                    case 2:
                        intent.putExtra(name, extra.getInt("value"));
                        break;
                    case 3:
                        intent.putExtra(name, extra.getLong("value"));
                        break;
                    case 4:
                        // Converted to float the same way buildAmArgs does, so the
                        // putExtra(String, float) overload is chosen and receivers read a float,
                        // not a double.
                        float f = new BigDecimal(extra.getDouble("value"))
                                .floatValue();
                        intent.putExtra(name, f);
                        break;
                    case 5:
                        JSONArray intArray = extra.getJSONArray("value");
                        int[] intValues = new int[intArray.length()];
                        for (int j = 0; j < intArray.length(); j++) {
                            intValues[j] = intArray.getInt(j);
                        }
                        intent.putExtra(name, intValues);
                        break;
                    case 6:
                        JSONArray intArrayList = extra.getJSONArray("value");
                        ArrayList<Integer> intArrayListValues = new ArrayList<Integer>();
                        for (int j = 0; j < intArrayList.length(); j++) {
                            intArrayListValues.add(intArrayList.getInt(j));
                        }
                        intent.putExtra(name, intArrayListValues);
                        break;
                    case 7:
                        JSONArray longArray = extra.getJSONArray("value");
                        long[] longValues = new long[longArray.length()];
                        for (int j = 0; j < longArray.length(); j++) {
                            longValues[j] = longArray.getLong(j);
                        }
                        intent.putExtra(name, longValues);
                        break;
                    case 8:
                        JSONArray longArrayList = extra.getJSONArray("value");
                        ArrayList<Long> longArrayListValues = new ArrayList<Long>();
                        for (int j = 0; j < longArrayList.length(); j++) {
                            longArrayListValues.add(longArrayList.getLong(j));
                        }
                        intent.putExtra(name, longArrayListValues);
                        break;
                    case 9:
                        JSONArray floatArray = extra.getJSONArray("value");
                        float[] floatValues = new float[floatArray.length()];
                        for (int j = 0; j < floatArray.length(); j++) {
                            floatValues[j] = new BigDecimal(
                                    floatArray.getDouble(j)).floatValue();
                        }
                        intent.putExtra(name, floatValues);
                        break;
                    case 10:
                        JSONArray floatArrayList = extra.getJSONArray("value");
                        ArrayList<Float> floatArrayListValues = new ArrayList<Float>();
                        for (int j = 0; j < floatArrayList.length(); j++) {
                            floatArrayListValues.add(new BigDecimal(
                                    floatArrayList.getDouble(j)).floatValue());
                        }
                        intent.putExtra(name, floatArrayListValues);
                        break;
                    case 11:
                        JSONArray stringArray = extra.getJSONArray("value");
                        String[] stringValues = new String[stringArray.length()];
                        for (int j = 0; j < stringArray.length(); j++) {
                            stringValues[j] = stringArray.getString(j);
                        }
                        intent.putExtra(name, stringValues);
                        break;
                    case 12:
                        JSONArray stringArrayList = extra.getJSONArray("value");
                        ArrayList<String> stringArrayListValues = new ArrayList<String>();
                        for (int j = 0; j < stringArrayList.length(); j++) {
                            stringArrayListValues.add(stringArrayList
                                    .getString(j));
                        }
                        intent.putExtra(name, stringArrayListValues);
                        break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as the action dialog: the value is stored only on OK, and an empty string means
     * no MIME type.
     */
    private void showMimeDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.input(null, mimeType, new MaterialDialog.InputCallback() {

            @Override
            public void onInput(MaterialDialog dialog,
                                           CharSequence input) {
            }
        });
        builder.title(getString(R.string.set_mime_type));
        builder.positiveText(getString(android.R.string.ok));
        builder.negativeText(getString(R.string.cancel));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog dialog,
                                       DialogAction which) {
                mimeType = dialog.getInputEditText().getText().toString();
            }
        });
        builder.show();
    }

    /**
     * Same pattern again; a non-empty value becomes setPackage on the Intent or a trailing
     * positional argument on the am command.
     */
    private void showPackageDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.input(null, packageFilter, new MaterialDialog.InputCallback() {

            @Override
            public void onInput(MaterialDialog dialog,
                                           CharSequence input) {
            }
        });
        builder.title(getString(R.string.set_package));
        builder.positiveText(getString(android.R.string.ok));
        builder.negativeText(getString(R.string.cancel));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog dialog,
                                       DialogAction which) {
                packageFilter = dialog.getInputEditText().getText().toString();
            }
        });
        builder.show();
    }

    /**
     * Request code 1 is the one onActivityResult checks; the editor gets the current extras as a
     * JSON string so it can show and edit them.
     */
    private void openExtrasEditor() {
        startActivityForResult(
                new Intent(this, ActivityPickerExtrasActivity.class).putExtra(
                        "extras", extras.toString()), 1);
    }

    /**
     * resolveLaunch returns an Intent, a command String, or null. On null it has already shown a
     * Snackbar, so nothing is returned and the picker stays open. Both success branches send
     * packageName and componentName back as well; for the placeholder these are "custom" and "".
     */
    public void returnResult(String packageName, String className) {
        Object launch = resolveLaunch(packageName, className);
        if (launch instanceof Intent) {
            Intent intent = (Intent) launch;
            // The Intent is flattened into a Parcel and the raw bytes are Base64-encoded, so the
            // caller gets it as a plain string in "data".
            Parcel activityParcel = Parcel.obtain();
            intent.writeToParcel(activityParcel, 0);
            String encoded = Base64.encodeToString(activityParcel.marshall(),
                    Base64.DEFAULT);
            Intent result = new Intent();
            result.putExtra("type", "packagedIntent");
            result.putExtra("data", encoded);
            result.putExtra("packageName", packageName);
            result.putExtra("componentName", className);
            setResult(RESULT_OK, result);
            ActivityPickerActivity.this.finish();
        } else if (launch instanceof String) {
            String command = (String) launch;
            Intent result = new Intent();
            result.putExtra("type", "command");
            result.putExtra("data", command);
            result.putExtra("packageName", packageName);
            result.putExtra("componentName", className);
            setResult(RESULT_OK, result);
            ActivityPickerActivity.this.finish();
        }

    }

    /**
     * Returns an Intent built from the chosen component and the user's fields, or, for
     * non-exported activities or in root mode, an "am start" command. It returns null after
     * showing a Snackbar when the component cannot be resolved or a command is needed without
     * root.
     */
    public Object resolveLaunch(String packageName, String className) {
        Intent intent;
        try {
            // The placeholder row ("custom", "") has no component: it only carries the intent fields.
            ActivityInfo info = className.isEmpty() ? new ActivityInfo() : getPackageManager()
                    .getActivityInfo(
                            new ComponentName(packageName, className),
                            0);
            // Forcing exported for the placeholder keeps it on the Intent path, unless root mode
            // is on.
            info.exported |= className.isEmpty();
            // Non-exported activities (or forced root mode) are launched through an "am start" command
            if (!info.exported || showNonExported) {
                // The caller's isRooted extra decides whether a command may be built; without it,
                // the thrown ActivityNotFoundException is caught below, which shows the Snackbar
                // and returns null.
                if (getIntent().getBooleanExtra("isRooted", false)) {
                    // This local shadows the extras field and holds the already formatted am
                    // flags.
                    String[] extras = buildAmArgs();
                    List<String> args = new ArrayList<>();
                    if (extras.length > 0)
                        args.addAll(Arrays.asList(extras));
                    // Argument order is extras, -n, -a, -d, -t, then the package filter as a bare
                    // trailing argument. E.g. package com.example, class com.example.Main and
                    // action android.intent.action.VIEW give "am start -n
                    // 'com.example/com.example.Main' -a 'android.intent.action.VIEW'".
                    if (packageName != null && !className.isEmpty())
                        args.add("-n " + shellQuote(packageName + "/" + className));
                    if (!action.isEmpty())
                        args.add("-a " + shellQuote(action));
                    if (!data.isEmpty())
                        args.add("-d " + shellQuote(data));
                    if (!mimeType.isEmpty())
                        args.add("-t " + shellQuote(mimeType));
                    if (!packageFilter.isEmpty())
                        args.add(shellQuote(packageFilter));
                    DebugLog.log("CQSD", "am start " + TextUtils.join(" ", args));
                    return "am start " + TextUtils.join(" ", args);
                } else {
                    throw new ActivityNotFoundException();
                }
            }
            intent = new Intent();
            if (packageName != null && !className.isEmpty())
                intent.setComponent(new ComponentName(packageName,
                        className));
            if (!action.isEmpty())
                intent.setAction(action);
            if (!data.isEmpty())
                intent.setData(Uri.parse(data));
            // setDataAndType is used because Intent.setType alone would clear the data URI set
            // just above; with no data set, getData() passes null through.
            if (!mimeType.isEmpty())
                intent.setDataAndType(intent.getData(), mimeType);
            if (!packageFilter.isEmpty())
                intent.setPackage(packageFilter);
            applyExtras(intent);
            return intent;
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(recyclerView,
                    getString(R.string.no_activity_found),
                    Snackbar.LENGTH_LONG).show();
        } catch (PackageManager.NameNotFoundException e) {
            Snackbar.make(recyclerView,
                    getString(R.string.no_activity_found),
                    Snackbar.LENGTH_LONG).show();
        }
        return null;
    }



    /**
     * A successful return from the extras editor replaces the whole extras array; if its JSON
     * fails to parse, the previous extras are kept.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                extras = new JSONArray(data.getStringExtra("extras"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.pick_activity));
        inflater = getLayoutInflater();
        // Each Picasso instance gets one request handler so app and activity icon URIs are
        // resolved differently.
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.addRequestHandler(new AppIconHandler(this));
        appIcons = builder.build();
        Picasso.Builder activityBuilder = new Picasso.Builder(this);
        activityBuilder.addRequestHandler(new ActivityIconRequestHandler(this));
        activityIcons = activityBuilder.build();
        new LoadPackagesTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_picker, menu);
        // The root toggle is offered only when the caller passed isRooted, since the command path
        // it forces needs root.
        MenuItem item = menu.findItem(R.id.action_root);
        if (!getIntent().getBooleanExtra("isRooted", false)) {
            item.setVisible(false);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes without calling setResult, so the caller receives RESULT_CANCELED.
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_action:
                showActionDialog();
                break;
            case R.id.action_data:
                showDataDialog();
                break;
            case R.id.action_extras:
                openExtrasEditor();
                break;
            case R.id.action_mime:
                showMimeDialog();
                break;
            case R.id.action_package:
                showPackageDialog();
                break;
            case R.id.action_root:
                // The checkmark follows the flag, and the list is reloaded because the flag
                // changes which activities LoadPackagesTask keeps.
                showNonExported = !showNonExported;
                item.setChecked(showNonExported);
                if (showNonExported) {
                    Snackbar
                            .make(recyclerView,
                                    getString(R.string.show_root_warning),
                                    Snackbar.LENGTH_LONG).show();
                }
                new LoadPackagesTask().execute();
                break;
        }
        return true;
    }
}
