/*
 * Lets the user pick an app's launcher shortcut and hands it back to the calling activity as a
 * result. onCreate chooses, from the "isRooted" extra and the platform version, which notice
 * dialog to show, and loading starts once that notice is dismissed or shown. loadShortcutApps then
 * runs LoadShortcutsTask. Its background step either reads the system shortcut store through a
 * root shell (readSystemShortcuts → parseShortcutsXml) or scans each installed APK's manifest
 * (scanInstalledShortcuts → parseManifestShortcuts → loadXmlShortcuts). The resulting App groups
 * are shown in an expandable list, and tapping a shortcut ends in returnResult with either a
 * parcelled Intent or an "am start" shell command.
 */
package com.quinny898.app.customquicksettings.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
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
import com.quinny898.app.customquicksettings.assets.AppIconHandler;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import eu.chainfire.libsuperuser.Shell;
import com.quinny898.app.customquicksettings.holders.ActivityViewHolder;
import com.quinny898.app.customquicksettings.holders.App;
import com.quinny898.app.customquicksettings.holders.AppViewHolder;
import com.quinny898.app.customquicksettings.holders.LauncherShortcut;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppShortcutPickerActivity extends AppCompatActivity {

    /**
     * {@link LayoutInflater} for use in {@code ActivityViewHolder} and
     * {@code AppViewHolder}.
     */
    LayoutInflater inflater;
    /**
     * Built in loadShortcutApps with AppIconHandler registered, so the adapter's "app-icon:" URIs
     * can be loaded; it must exist before the adapter binds any group.
     */
    private Picasso picasso;
    /**
     * Copied from the launching intent's "isRooted" extra in onCreate. It decides the onCreate
     * path and whether a non-exported activity can still be returned as a root "am start" command.
     */
    private boolean isRooted = false;
    /**
     * Set only by the positive button of the experimental dialog. It is read in doInBackground,
     * which runs only after that dialog is dismissed, and switches loading to the root-read system
     * shortcut file.
     */
    private boolean experimentalConfirmed = false;

    /**
     * Loads and sorts the shortcut groups off the UI thread. The progress dialog shown in
     * onPreExecute is dismissed in showApps, so the two must stay paired.
     */
    class LoadShortcutsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask orders these two steps,
         * so no extra locking is used.
         */
        private List<App> apps;
        /**
         * Dialog to display while loading application information.
         */
        private MaterialDialog progressDialog;

        @Override
        public void onPreExecute() {
            progressDialog = new MaterialDialog.Builder(AppShortcutPickerActivity.this)
                    .content(getString(R.string.loading))
                    .cancelable(false)
                    .progress(true, 0)
                    .show();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // The root path can return null (missing file or any error), while the scan path
            // always returns a list, possibly empty.
            if (experimentalConfirmed) {
                apps = readSystemShortcuts();
            } else {
                apps = scanInstalledShortcuts();
            }
            // Normalising null to an empty list lets showApps call size() without a check and show
            // the "no shortcuts" snackbar.
            if (apps == null) {
                apps = new ArrayList<>();
            }
            // Sorts with a case-sensitive String.compareTo on titles, so "Zoo" sorts before
            // "apple" because uppercase letters have lower code points.
            Collections.sort(apps, new Comparator<App>() {

                @Override
                public int compare(App app, App other) {
                    return app.getTitle().compareTo(other.getTitle());
                }
            });
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            showApps(unused);
        }

        /**
         * Runs on the UI thread from onPostExecute. It replaces the whole content view with a
         * freshly built RecyclerView, so no layout resource is inflated for the list.
         */
        public void showApps(Void unused) {
            progressDialog.dismiss();
            // With nothing found, the activity keeps its previous content and only a snackbar is
            // shown; it does not finish.
            if (apps.size() == 0) {
                Snackbar.make(getWindow().getDecorView().getRootView(),
                        getString(R.string.no_app_shortcuts),
                        Snackbar.LENGTH_LONG)
                        .show();
            } else {
                RecyclerView recyclerView = new RecyclerView(AppShortcutPickerActivity.this);
                // linear layout
                LinearLayoutManager layoutManager = new LinearLayoutManager(AppShortcutPickerActivity.this);
                recyclerView.setLayoutManager(layoutManager);

                ShortcutAdapter adapter = new ShortcutAdapter(apps);
                recyclerView.setAdapter(adapter);
                setContentView(recyclerView);
            }
        }

    }

    /**
     * Groups are App objects and children are their LauncherShortcut items. Both view holders
     * inflate through the activity's inflater field, which is set in loadShortcutApps before this
     * adapter is created.
     */
    public class ShortcutAdapter extends ExpandableRecyclerViewAdapter {

        /**
         * Setup adapter with list of groups.
         *
         * @param appGroups List of application-groups to display.
         */
        public ShortcutAdapter(List<? extends ExpandableGroup> appGroups) {
            super(appGroups);
        }

        @Override
        public AppViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(
                    R.layout.item_app, parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public ActivityViewHolder onCreateChildViewHolder(ViewGroup parent, int childType) {
            View view = inflater.inflate(
                    R.layout.item_activity, parent, false);
            return new ActivityViewHolder(view);
        }

        @Override
        public void onBindChildViewHolder(ChildViewHolder holder, int groupPosition, ExpandableGroup parent, int childPosition) {
            // The library hands back generic holders; the casts hold because
            // onCreateChildViewHolder and onCreateGroupViewHolder only ever create these two
            // holder types.
            onBindActivityViewHolder((ActivityViewHolder) holder, groupPosition, parent, childPosition);
        }

        @Override
        public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, ExpandableGroup parent) {
            onBindAppViewHolder((AppViewHolder) holder, groupPosition, parent);
        }

        public void onBindActivityViewHolder(ActivityViewHolder holder, int groupPosition, ExpandableGroup parent, int childPosition) {
            TextView title = holder.title;
            TextView subtitle = holder.subtitle;
            ImageView icon = holder.icon;

            // The child index maps straight into the App's item list, which for both loaders holds
            // LauncherShortcut objects.
            final LauncherShortcut shortcut = (LauncherShortcut) ((App) parent).getItems().get(childPosition);

            title.setText(shortcut.name);
            if (shortcut.description != null) {
                subtitle.setText(shortcut.description);
            } else {
                // Without a description, the subtitle is the component with the package text
                // removed. For example, package "com.example" and component "com.example.ui.Main"
                // give ".ui.Main".
                subtitle.setText(shortcut.componentName.replace(shortcut.packageName, ""));
            }

            DebugLog.log("CQSD", shortcut.packageName);
            icon.setImageDrawable(shortcut.icon);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the shortcut's fields when the tap happens, not at bind time, so any
                    // change the branch below makes to shortcut.intent persists on that shared
                    // object.
                    String componentName = shortcut.componentName;
                    ComponentName component;
                    // A leading dot marks a class name relative to the package. For example,
                    // ".Main" in "com.example" becomes "com.example.Main". The intent's component
                    // is only replaced when it already had one, so intents without a component
                    // keep resolving by action or package.
                    if (componentName.startsWith(".")) {
                        String className = shortcut.packageName + componentName;
                        component = new ComponentName(shortcut.packageName, className);
                        if (shortcut.intent.getComponent() != null) {
                            shortcut.intent.setComponent(component);
                        }
                    } else {
                        component = new ComponentName(shortcut.packageName, componentName);
                    }
                    try {
                        // getActivityInfo with flags 0 looks up the target activity. If the
                        // package or class is not found, the catch below only logs, and the tap
                        // does nothing.
                        boolean exported = getPackageManager().getActivityInfo(component, 0).exported;
                        if (exported) {
                            returnResult(shortcut.intent, shortcut.packageName, shortcut.componentName);
                        } else if (isRooted) {
                            returnResult(buildAmCommand(shortcut.intent), shortcut.packageName, shortcut.componentName);
                        } else {
                            // Neither exported nor rooted: a dialog naming the device model is
                            // shown and no result is returned.
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(AppShortcutPickerActivity.this);

                            builder.content(getString(R.string.root_dialog_as, Build.MODEL));
                            builder.positiveText(getString(R.string.close));
                            builder.show();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void onBindAppViewHolder(AppViewHolder holder, int groupPosition, ExpandableGroup parent) {
            TextView title = holder.title;
            TextView subtitle = holder.subtitle;
            ImageView icon = holder.icon;

            App item = (App) parent;
            title.setText(item.getTitle());
            subtitle.setText(item.getPackageName());
            // The "app-icon:" URI carries only the package name. It is served by the request
            // handler registered on this Picasso instance in loadShortcutApps.
            Uri uri = Uri.parse("app-icon:"+item.getPackageName());
            picasso.load(uri).into(icon);
        }
    }

    /**
     * Parses one app's compiled shortcuts XML resource by its integer id. It returns only shortcut
     * elements that ended up with an intent. Any parse or lookup failure returns whatever was
     * collected before it, never null.
     */
    private List<LauncherShortcut> loadXmlShortcuts(String packageName, int resource) {
        List<LauncherShortcut> shortcuts = new ArrayList<>();
        try {
            // The returned Resources is not used; the call's visible effect here is to throw
            // NameNotFoundException for an unknown package, which skips parsing and returns an
            // empty list.
            this.getPackageManager()
                    .getResourcesForApplication(packageName);
            // A resource id of 0 means nothing to read, so the list stays empty.
            if (resource != 0) {
                XmlResourceParser xpp = this.getPackageManager().getXml(packageName,
                        resource, null);
                try {
                    int eventType = xpp.getEventType();
                    LauncherShortcut current = null;
                    Intent intent = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String tagname = xpp.getName();
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                // Each "shortcut" start tag starts a new current object. The
                                // "intent" and "extra" tags that follow attach to it until its end
                                // tag.
                                if (tagname.equals("shortcut")) {
                                    // shortcut node
                                    for (int ii = 0; ii < xpp.getAttributeCount(); ii++) {
                                        DebugLog.log("Tag", xpp.getAttributeName(ii) + " " + xpp.getAttributeValue(ii));
                                    }
                                    current = new LauncherShortcut();
                                    current.packageName = packageName;

                                    String shortLabel = xpp
                                            .getAttributeValue(
                                                    "http://schemas.android.com/apk/res/android",
                                                    "shortcutShortLabel");
                                    // A value starting with "@" is treated as a reference, and the
                                    // rest is parsed as a decimal resource id and resolved through
                                    // getResourceText. For example, "@2131689473" becomes the text
                                    // stored under that id in the target package.
                                    if (shortLabel != null && shortLabel.startsWith("@")) {
                                        // it's a resource
                                        shortLabel = String
                                                .valueOf(getResourceText(packageName,
                                                        shortLabel.substring(1)));
                                    }
                                    DebugLog.log("Tag","Short label: "+shortLabel);
                                    if (shortLabel != null) {
                                        current.name = shortLabel;
                                    } else {
                                        // Without a short label, the shortcut is named after its
                                        // application's label, so the name is never left unset by
                                        // this branch.
                                        current.name = getPackageManager()
                                                .getApplicationInfo(packageName, 0)
                                                .loadLabel(getPackageManager());

                                    }
                                    String longLabel = xpp
                                            .getAttributeValue(
                                                    "http://schemas.android.com/apk/res/android",
                                                    "shortcutLongLabel");
                                    // The long label becomes the subtitle; if it is absent, the
                                    // intent branch below may fill the description from the target
                                    // class.
                                    if (longLabel != null && longLabel.startsWith("@")) {
                                        longLabel = String
                                                .valueOf(getResourceText(packageName,
                                                        longLabel.substring(1)));
                                    }
                                    if (longLabel != null) {
                                        current.description = longLabel;
                                    }
                                    String icon = xpp.getAttributeValue(
                                            "http://schemas.android.com/apk/res/android",
                                            "icon");
                                    // The icon reference gets the same "@" stripping, but it is
                                    // loaded as a drawable. A null or zero id leaves current.icon
                                    // untouched.
                                    if (icon != null && icon.startsWith("@")) {
                                        icon = icon.substring(1);
                                    }
                                    int iconRes = icon != null ? Integer.parseInt(icon) : 0;
                                    Drawable drawable = iconRes != 0 ? getPackageManager().getDrawable(packageName, iconRes, null) : null;
                                    if (drawable != null)
                                        current.icon = drawable;
                                } else if (tagname.equals("intent")) {
                                    // intent node
                                    intent = new Intent();
                                    String action = xpp
                                            .getAttributeValue(
                                                    "http://schemas.android.com/apk/res/android",
                                                    "action");
                                    if (action != null) {
                                        intent.setAction(action);
                                    }
                                    String targetPackage = xpp
                                            .getAttributeValue(
                                                    "http://schemas.android.com/apk/res/android",
                                                    "targetPackage");
                                    if (targetPackage != null) {
                                        intent.setPackage(targetPackage);
                                    }
                                    String className = xpp
                                            .getAttributeValue(
                                                    "http://schemas.android.com/apk/res/android",
                                                    "targetClass");
                                    // componentName is recorded whenever targetClass is present,
                                    // even if the intent itself is not attached below.
                                    if (className != null) {
                                        current.componentName = className;
                                    }
                                    // The intent is attached only when both target package and
                                    // class are known, and the END_TAG check drops shortcuts
                                    // without one.
                                    if (className != null && targetPackage != null) {
                                        intent.setClassName(targetPackage,
                                                className);
                                        if (current != null
                                                && current.description == null) {
                                            current.description = className.replace(targetPackage, "");
                                            // package.ClassName format
                                        }
                                        // A long label equal to the short label would repeat the
                                        // title, so the subtitle falls back to the class name
                                        // minus the package. For example, "com.example.Compose"
                                        // under "com.example" gives ".Compose".
                                        if (current != null
                                                && current.description != null
                                                && current.name != null && current.description.equals(current.name)) {
                                            current.description = className.replace(targetPackage, "");
                                            // package.ClassName format
                                        }
                                        current.intent = intent;
                                    }
                                } else if (tagname.equals("extra")) {
                                    String key = xpp
                                            .getAttributeValue(
                                                    "http://schemas.android.com/apk/res/android",
                                                    "name");
                                    String value = xpp
                                            .getAttributeValue(
                                                    "http://schemas.android.com/apk/res/android",
                                                    "value");
                                    // Extras are added as strings to the most recent intent,
                                    // including one that was later not attached because it lacked
                                    // package or class.
                                    if (key != null && value != null) {
                                        if (intent != null) {
                                            intent.putExtra(key, value);
                                        }
                                    }
                                }
                                break;

                            case XmlPullParser.END_TAG:
                                // Only shortcuts that got an intent are kept, because returnResult
                                // and buildAmCommand both work from that intent.
                                if (tagname.equals("shortcut")) {
                                    // shortcut node
                                    if (current.intent != null) {
                                        shortcuts.add(current);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        eventType = xpp.next();
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return shortcuts;
    }

    /**
     * Scans one app's manifest, already decoded to text, for "android.app.shortcuts" meta-data,
     * and merges the shortcuts from every such resource it finds. Returns an empty list on parse
     * errors.
     */
    private List<LauncherShortcut> parseManifestShortcuts(String xml, String packageName) {
        DebugLog.log("CQSD", "Searching " + packageName);
        // The decoded manifest is passed to TileUtils.writeConfigFile before parsing; parsing
        // itself works on the in-memory string.
        TileUtils.writeConfigFile(xml, this);
        DebugLog.log("CQSD", "Start parse");
        XmlPullParserFactory pullParserFactory;
        List<LauncherShortcut> shortcutList = new ArrayList<>();
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("meta-data")) {
                            // meta node
                            String key = parser.getAttributeValue(null, "name");
                            DebugLog.log("CQSD", "Found meta-data " + key);
                            if (key != null) {
                                if (key.equals("android.app.shortcuts")) {

                                    String resourceHex = parser.getAttributeValue(null, "resource");
                                    DebugLog.log("CQSD", key + " " + resourceHex);
                                    // The resource attribute is read as hexadecimal. For example,
                                    // "7f0f0001" parses to 0x7f0f0001, which loadXmlShortcuts then
                                    // uses as the XML resource id.
                                    if (resourceHex != null) {
                                        // the decoded manifest holds the resource id in hex
                                        int resource = Integer.parseInt(resourceHex, 16);
                                        List<LauncherShortcut> shortcuts = null;
                                        // A NullPointerException inside loadXmlShortcuts is
                                        // swallowed, so that one resource adds nothing and
                                        // scanning carries on with the rest of the manifest.
                                        try {
                                            shortcuts = loadXmlShortcuts(packageName, resource);
                                        } catch (NullPointerException ignored) {

                                        }
                                        if (shortcuts != null) {
                                            shortcutList.addAll(shortcuts);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = parser.next();
            }
            DebugLog.log("CQSD", "Finish parse " + eventType);

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return shortcutList;

    }

    /**
     * The id string is parsed as decimal, so callers must strip any "@" first; a non-numeric id
     * throws NumberFormatException to the caller.
     */
    private CharSequence getResourceText(String packageName, String id) {
        return getPackageManager()
                .getText(packageName, Integer.parseInt(id), null);

    }

    /**
     * Builds a single shell line in a fixed order: component (-n), action (-a), data (-d), string
     * extras (--es), then the bare package as the last argument. For example, an intent for
     * "com.a/com.a.Main" with action "X" gives: am start -n 'com.a/com.a.Main' -a 'X' 'com.a'.
     */
    private String buildAmCommand(Intent intent) {
        List<String> pieces = new ArrayList<>();
        pieces.add("am start");
        if (intent.getComponent() != null) {
            pieces.add("-n " + shellQuote(intent.getComponent().getPackageName()
                    + "/" + intent.getComponent().getClassName()));
        }
        if (intent.getAction() != null) {
            pieces.add("-a " + shellQuote(intent.getAction()));
        }
        if (intent.getData() != null) {
            pieces.add("-d " + shellQuote(intent.getData().toString()));
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = extras.get(key);
                // Only String extras are carried over; extras of any other type are silently left
                // out of the command.
                if (value instanceof String) {
                    pieces.add("--es " + shellQuote(key) + " " + shellQuote((String) value));
                }
            }
        }
        if (intent.getPackage() != null) {
            pieces.add(shellQuote(intent.getPackage()));
        }
        DebugLog.log("CQSD", TextUtils.join(" ", pieces));
        return TextUtils.join(" ", pieces);
    }

    /**
     * Wraps a value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, it's becomes 'it'\''s', so the shell sees one literal argument.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Opens every installed APK as a zip, decodes its binary AndroidManifest.xml through
     * TileUtils.decodeBinaryXml, and keeps only apps that declare at least one usable shortcut. An
     * IOException on one package skips that package only.
     */
    private List<App> scanInstalledShortcuts() {
        List<App> apps = new ArrayList<>();
        List<ApplicationInfo> packages = getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA
                        | PackageManager.GET_SHARED_LIBRARY_FILES);
        // loop through all installed packages
        for (ApplicationInfo applicationInfo : packages) {
            try {
                ZipFile zf = new ZipFile(applicationInfo.publicSourceDir);
                ZipEntry ze = zf.getEntry("AndroidManifest.xml");
                // if manifest is found
                if (ze != null) {
                    DebugLog.log("ManifestGetter", "Manifest size = " + ze.getSize());
                    InputStream in = zf.getInputStream(ze);
                    // The buffer is sized from in.available(). readFully either fills it
                    // completely or throws an IOException, which the catch below handles by
                    // skipping this package.
                    byte[] bytes = new byte[in.available()];
                    new DataInputStream(in).readFully(bytes);
                    String xml = TileUtils.decodeBinaryXml(bytes);
                    List<LauncherShortcut> tempShortcuts = parseManifestShortcuts(xml, applicationInfo.packageName);
                    // Apps without shortcuts are not added, so the list shows only apps that have
                    // something to pick.
                    if (tempShortcuts.size() > 0) {
                        apps.add(new App((String) applicationInfo.loadLabel(getPackageManager()), tempShortcuts, applicationInfo.packageName));
                    }
                    DebugLog.log("LauncherShortcuts", "Size " + tempShortcuts.size());
                    in.close();
                }
                zf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return apps;
    }

    /**
     * Parses the system shortcut store. Each "package" element becomes one App, and each
     * "shortcut" inside becomes one LauncherShortcut. The nested "intent" and "extras" elements
     * build that shortcut's Intent, and the state variables rely on the nesting order package →
     * shortcut → intent.
     */
    public List<App> parseShortcutsXml(String xml) {
        XmlPullParserFactory pullParserFactory;
        List<App> apps = new ArrayList<>();
        try {
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new StringReader(xml));
            String currentPackage = null;
            String currentActivity = null;
            List<LauncherShortcut> shortcutList = null;
            LauncherShortcut currentItem = null;
            Intent currentIntent = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A new list starts for each package; the App is built from it at the
                        // matching end tag. Unlike the manifest scan, a package with no shortcuts
                        // is still added.
                        if (name.equals("package")) {
                            currentPackage = parser.getAttributeValue(null, "name");
                            shortcutList = new ArrayList<>();
                        } else if (name.equals("shortcut")) {
                            DebugLog.log("CQSD", "New shortcut");
                            currentItem = new LauncherShortcut();
                            currentItem.packageName = currentPackage;
                            String value = parser.getAttributeValue(null, "title");
                            if (value != null)
                                currentItem.name = value;
                            value = parser.getAttributeValue(null, "text");
                            if (value != null)
                                currentItem.description = value;
                            // icon-res is read as a decimal resource id of the current package.
                            // Without it, the icon stays unset.
                            value = parser.getAttributeValue(null, "icon-res");
                            int iconRes = value != null ? Integer.parseInt(value) : 0;
                            Drawable drawable = iconRes != 0 ? getPackageManager().getDrawable(currentPackage, iconRes, null) : null;
                            currentItem.icon = drawable;
                            value = parser.getAttributeValue(null, "activity");
                            // The activity attribute is expected as "package/class". Only the
                            // class part is kept, as the fallback componentName when the intent
                            // gives none.
                            if (value != null) {
                                currentActivity = value.split("/")[1];
                            }
                        } else if (name.equals("intent")) {
                            // Reset per intent tag, so a shortcut never inherits the previous
                            // shortcut's intent. With no intent-base attribute it stays null and
                            // the shortcut gets a null intent.
                            currentIntent = null;
                            String intentBase = parser.getAttributeValue(null, "intent-base");
                            if (intentBase != null) {
                                if (intentBase.contains("component=")) {
                                    if (currentIntent == null)
                                        currentIntent = new Intent();
                                    // Takes the text after "component=" up to the next ";" and
                                    // splits it on "/". For example, "component=com.a/.Main;"
                                    // gives package "com.a" and class ".Main"; the leading dot is
                                    // resolved later in the click handler.
                                    String component = intentBase.substring(intentBase.indexOf("component=") + 10);
                                    component = component.substring(0, component.indexOf(";"));
                                    String componentPackage = component.split("/")[0];
                                    String componentClass = component.split("/")[1];
                                    DebugLog.log("CQSD", componentPackage + " " + componentClass);
                                    currentItem.componentName = componentClass;
                                    currentIntent.setComponent(new ComponentName(componentPackage, componentClass));
                                }
                                // Same pattern for "action=": 7 characters are skipped and the
                                // value runs to the next ";". "package=" below skips 8.
                                if (intentBase.contains("action=")) {
                                    if (currentIntent == null)
                                        currentIntent = new Intent();
                                    String action = intentBase.substring(intentBase.indexOf("action=") + 7);
                                    action = action.substring(0, action.indexOf(";"));
                                    currentIntent.setAction(action);
                                }
                                if (intentBase.contains("package=")) {
                                    if (currentIntent == null)
                                        currentIntent = new Intent();
                                    String intentPackage = intentBase.substring(intentBase.indexOf("package=") + 8);
                                    intentPackage = intentPackage.substring(0, intentPackage.indexOf(";"));
                                    currentIntent.setPackage(intentPackage);

                                }
                                // If none of the three keys matched, the whole intent-base string
                                // is used as the intent's data URI.
                                if (currentIntent == null) {
                                    currentIntent = new Intent();
                                    currentIntent.setData(Uri.parse(intentBase));
                                }
                                // Without an explicit package in the intent-base string, the
                                // intent is pinned to the owning package from the enclosing
                                // package element.
                                if (currentPackage != null) {
                                    if (currentIntent.getPackage() == null) {
                                        currentIntent.setPackage(currentPackage);
                                    }
                                }
                            }
                        } else if (name.equals("extras")) {
                            try {
                                // The hidden PersistableBundle.restoreFromXml is called by
                                // reflection with the parser on the extras tag, and its result is
                                // copied into a Bundle. Any reflection failure only logs, leaving
                                // the intent without extras.
                                Bundle bundle = new Bundle(((PersistableBundle) PersistableBundle.class.getDeclaredMethod("restoreFromXml", XmlPullParser.class).invoke(null, parser)));
                                currentIntent.putExtras(bundle);
                            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("shortcut")) {
                            DebugLog.log("CQSD", "Adding launcher shortcut for " + currentItem.name);
                            // A shortcut whose intent named no component falls back to the class
                            // taken from its activity attribute.
                            if (currentItem.componentName == null)
                                currentItem.componentName = currentActivity;
                            shortcutList.add(currentItem);
                        } else if (name.equals("package")) {
                            // The App title comes from the installed application's label. If the
                            // package is not installed, NameNotFoundException drops that whole
                            // package.
                            try {
                                DebugLog.log("LauncherShortcuts", "Size " + shortcutList.size());
                                apps.add(new App((String) getPackageManager()
                                        .getApplicationInfo(currentPackage, 0)
                                        .loadLabel(getPackageManager()), shortcutList, currentPackage));
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else if (name.equals("intent")) {
                            currentItem.intent = currentIntent;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = parser.next();
            }
            DebugLog.log("CQSD", "Finish parse " + eventType);

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return apps;
    }

    /**
     * Must run before the adapter is created, because the adapter's view holders use inflater and
     * picasso. It is called from each onCreate path, some of them only after a dialog is
     * dismissed.
     */
    public void loadShortcutApps() {
        inflater = getLayoutInflater();

        Picasso.Builder builder = new Picasso.Builder(this);
        builder.addRequestHandler(new AppIconHandler(this));
        picasso = builder.build();

        new LoadShortcutsTask().execute();
    }

    /**
     * Sends the choice back with RESULT_OK and finishes. "type" tells the caller how to read
     * "data": "packagedIntent" is a Base64 Parcel dump of the Intent, and "command" is a shell
     * string from buildAmCommand. Data of any other type sets no result and does not finish.
     */
    public void returnResult(Object data, String packageName, String componentName) {
        if (data instanceof Intent) {
            Parcel parcel = Parcel.obtain();
            ((Intent) data).writeToParcel(parcel, 0);
            // The raw Parcel bytes are Base64-encoded with DEFAULT flags so they fit in a string
            // extra; the receiver has to decode and unmarshall them to rebuild the Intent.
            String dataString = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
            Intent intent = new Intent();
            intent.putExtra("type", "packagedIntent");
            intent.putExtra("data", dataString);
            intent.putExtra("packageName", packageName);
            intent.putExtra("componentName", componentName);
            setResult(RESULT_OK, intent);
            finish();
        } else if (data instanceof String) {
            Intent intent = new Intent();
            intent.putExtra("type", "command");
            intent.putExtra("data", (String) data);
            intent.putExtra("packageName", packageName);
            intent.putExtra("componentName", componentName);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Reads the system shortcut file for the current user through a root shell and parses it. It
     * returns null if the file is absent or if anything throws, including the reflective call or
     * the shell; the task turns null into an empty list.
     */
    public List<App> readSystemShortcuts() {
        List<App> apps = null;

        try {
            UserHandle userHandle = android.os.Process.myUserHandle();
            int userId;
            // myUserId is fetched by reflection on UserHandle to build the per-user path. For
            // example, user 0 gives /data/system_ce/0/shortcut_service/shortcuts.xml.
            Method myUserId = userHandle.getClass().getMethod("myUserId");
            userId = (Integer) myUserId.invoke(userHandle);
            String shortcutsXmlPath = "/data/system_ce/" + userId + "/shortcut_service/shortcuts.xml";
            // check if this file exists
            String exist = Shell.SU.run("ls " + shortcutsXmlPath).get(0);
            if (!exist.contains("No such file")) {
                DebugLog.log("PATH", shortcutsXmlPath);
                // The file is read with "cat", and its output lines are joined back with newlines
                // before writeConfigFile and parsing.
                String xml = TextUtils.join("\n", Shell.SU.run("cat " + shortcutsXmlPath));
                TileUtils.writeConfigFile(xml, this);
                apps = parseShortcutsXml(xml);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apps;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection, including the up arrow enabled in onCreate, finishes without setting
        // a result.
        finish();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.launch_app_shortcut));
        // Without the extra the activity assumes no root, which rules out both the system-file
        // path and the "am start" fallback.
        isRooted = getIntent().getBooleanExtra("isRooted", false);
        // Only rooted devices on API 25 (N_MR1) or later are offered the system shortcut file. Yes
        // sets experimentalConfirmed, and either answer leads to loading through the dismiss
        // listener.
        if (isRooted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(getString(R.string.app_shortcuts_experimental));
            builder.positiveText(getString(R.string.yes));
            builder.negativeText(getString(R.string.no));
            // Not cancelable, so the dialog closes only through its buttons, which keeps loading
            // tied to a deliberate answer.
            builder.cancelable(false);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    experimentalConfirmed = true;
                }
            });
            builder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadShortcutApps();
                }
            });
            builder.show();
        } else if (isRooted) {
            Snackbar.make(getWindow().getDecorView().getRootView(),
                    getString(R.string.app_shortcuts_note),
                    Snackbar.LENGTH_LONG)
                    .show();
            loadShortcutApps();
        } else {
            // Without root, an explanatory dialog is shown first, and the scan starts only when it
            // is dismissed.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

            builder.content(getString(R.string.app_shortcuts_dialog));
            builder.positiveText(getString(android.R.string.ok));
            builder.dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    loadShortcutApps();
                }
            });
            builder.show();
        }
    }

}
