/*
 * Builds a two-level picker of tile actions from click_options.json and turns the user's choice
 * into a JSONArray of tile entries that it hands to the hosting TileConfigActivity through
 * onTilesLoaded, followed by setFromFile(true). Named presets go through applyPreset, which first
 * clears permission, root or usage-access gates and then expands the preset's toggle names from
 * presets.json into objects from toggle_actions.json. Other choices open a picker activity or an
 * input dialog, and the picker results come back through onActivityResult, keyed by request code,
 * to a builder that makes a single tile entry. The fields pendingPresets and pendingPreset carry a
 * half-built weather preset across the WeatherSetupActivity round trip. isFromFile on the host
 * decides whether a new choice first asks to replace what is already loaded.
 */
package com.quinny898.app.customquicksettings.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.AppPickerActivity;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.TileConfigActivity;
import com.quinny898.app.customquicksettings.WeatherSetupActivity;
import com.quinny898.app.customquicksettings.WidgetActivity;
import com.quinny898.app.customquicksettings.activities.ActivityPickerActivity;
import com.quinny898.app.customquicksettings.activities.AppShortcutPickerActivity;
import com.quinny898.app.customquicksettings.assets.AssetJsonLoader;
import com.quinny898.app.customquicksettings.assets.BatteryIconResolver;
import com.quinny898.app.customquicksettings.assets.TileUtils;
import com.quinny898.app.customquicksettings.holders.IconTreeItemHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a TileConfigActivity: every builder reaches the host through
 * getConfigActivity, which casts getActivity() without a check, and onAttach also requires the
 * context to implement OnFragmentInteractionListener.
 */
public class TileOptionsFragment extends Fragment {
    /**
     * Filled in onCreate from the argument keys "param1" and "param2" that newInstance writes.
     */
    private String firstParam;
    private String secondParam;
    /**
     * Set in onAttach from the attaching context and cleared again in onDetach.
     */
    private OnFragmentInteractionListener listener;

    /**
     * The array applyPreset was building when it reached a weather toggle, held until
     * WeatherSetupActivity returns under request code 9. onWeatherLocationResult takes it and sets
     * it back to null.
     */
    private JSONArray pendingPresets;
    /**
     * The weather toggle's entry, held apart from pendingPresets and not yet added to it.
     * applyPreset clears it at the start and checks it after its loop: if it is non-null,
     * applyPreset returns without loading, because onWeatherLocationResult loads the array later.
     */
    private JSONObject pendingPreset;



    /**
     * Fetches a web page off the UI thread, takes its title and first matching icon link, and
     * downloads that icon. onPreExecute shows a progress dialog the user cannot cancel, and
     * onPostExecute closes it and passes the results to addWebsitePreset. Either result may be
     * null there.
     */
    class FaviconTask extends AsyncTask<Void, Void, Void> {
        /**
         * The URL exactly as the user typed it. It is also what addWebsitePreset stores as the
         * tile's click target.
         */
        private String pageUrl;
        /**
         * Downloaded favicon
         */
        private Bitmap favicon;

        /**
         * Page title
         */
        private String pageTitle;

        /**
         * Created in onPreExecute and dismissed in onPostExecute, so it is non-null whenever
         * onPostExecute runs.
         */
        private MaterialDialog progressDialog;

        /**
         * Each instance is used for one execute() call. downloadFavicon makes a fresh one each
         * time, since an AsyncTask can run only once.
         */
        public FaviconTask(String url) {

            this.pageUrl = url;
        }

        /**
         * Runs on a background thread and fills favicon and pageTitle for onPostExecute. Every
         * failure leaves them null and is not reported to the caller.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // An IOException from the fetch or from the URL is printed and swallowed, so
            // onPostExecute still runs and adds the website with the default icon and whatever
            // title was set.
            try {


                // Jsoup.parse(URL, int) fetches and parses the page with a 10000 ms timeout.
                // doc.location() then gives the fetched page's URL, which the relative-link branch
                // below uses.
                final org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(new URL(pageUrl), 10000);
                // Only link elements inside the document head are searched, and only those whose
                // href matches the pattern for .ico or .png files. Icons declared any other way
                // are not found.
                org.jsoup.select.Elements iconElements = doc.head().select("link[href~=.*\\.(ico|png)]");

                // Read before the icon search so the label is set even when no icon is found.
                // jsoup returns an empty string, not null, when the page has no title element, so
                // addWebsitePreset falls back to the URL only when the fetch itself failed.
                pageTitle = doc.title();

                DebugLog.log("CQS", String.valueOf(iconElements.size()));
                // Only the first matching link is used, even when the head lists several icons.
                if (iconElements.size() > 0) {
                    String icon = iconElements.get(0).attr("href");

                    if (icon != null) {
                        if(icon.startsWith("http")||icon.startsWith("www")||icon.startsWith("//")) {
                            if(icon.startsWith("//")){
                                icon = icon.substring(2);
                            }
                            // Protocol-relative and "www" links are always completed with plain
                            // http, whatever scheme the page itself used.
                            if(!icon.startsWith("http")){
                                icon = "http://"+icon;
                            }
                            DebugLog.log("CQS", icon);
                            // This blocking download runs here on the background thread. It yields
                            // null when the request fails or the body does not decode as an image.
                            favicon = downloadBitmap(icon);

                        }else{
                            DebugLog.log("CQS2", icon);
                            // Logs the base URL that the relative branch joins the href onto.
                            DebugLog.log("CQS2", TileUtils.getSchemeAndHost(doc.location()));
                            // Any other href is treated as relative and appended to the base URL
                            // from TileUtils.getSchemeAndHost, so "favicon.ico" is joined directly
                            // onto that base.
                            favicon = downloadBitmap(TileUtils.getSchemeAndHost(
                                    doc.location()) + icon);

                        }
                    }
                }

            } catch (IOException e) {
                // error on fetch
                e.printStackTrace();

            }
            // AsyncTask<Void, Void, Void> requires a return value. The results travel back to
            // onPostExecute in the fields instead.
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. The dialog is dismissed before the preset is
         * added, so the host's onTilesLoaded runs without the progress dialog on screen.
         */
        @Override
        public void onPostExecute(Void params){
            progressDialog.dismiss();
            addWebsitePreset(pageUrl, favicon, pageTitle);
        }
        /**
         * Runs on the UI thread before the background work starts. It needs the fragment to be
         * attached, because it builds the dialog from getActivity() and reads a string resource.
         */
        @Override
        public void onPreExecute(){
            progressDialog = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.downloading_favicon))
                    .cancelable(false)
                    .progress(true, 0).show();

        }


    }
    public TileOptionsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both arguments in the fragment's argument Bundle under "param1" and "param2", so
     * onCreate can read them back after the system recreates the fragment.
     */
    public static TileOptionsFragment newInstance(String param1, String param2) {
        TileOptionsFragment fragment = new TileOptionsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a single tile whose short click opens url, labelled with the page title or, when the
     * title is null, with the URL itself. With a favicon the icon is the Base64 PNG; without one
     * it is the named icon "web". It logs an analytics event and then replaces the host's tiles.
     */
    private void addWebsitePreset(String url, Bitmap favicon, String title) {
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();
        if (title == null) {
            title = url;
        }
        try {
            // Every single-tile builder in this class writes extra -1 and an empty extraName. Only
            // the weather path overwrites extra, with a location id.
            jObject.put("extra", -1);
            jObject.put("extraName", "");
            // Across this class, iconType 1 pairs with an icon name, 2 with a package name and 3
            // with a Base64 PNG from TileUtils.encodeBitmapToBase64. The icon field must match its
            // type.
            if (favicon != null) {
                jObject.put("iconType", 3);
                jObject.put("icon", TileUtils.encodeBitmapToBase64(favicon, Bitmap.CompressFormat.PNG, 100));
            } else {
                jObject.put("iconType", 1);
                jObject.put("icon", "web");
            }
            jObject.put("label", title);
            jObject.put("greyed", false);
            jObject.put("action", "");
            // A short click collapses the panel and a long click does not. The empty longClickType
            // and longClickExtra leave the long click unassigned.
            jObject.put("shortCollapse", true);
            jObject.put("longCollapse", false);
            jObject.put("shortClickType", "website");
            jObject.put("shortClickExtra", url);
            jObject.put("longClickType", "");
            jObject.put("longClickExtra", "");
            jArray.put(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "setPreset");
        bundle.putString("item_name", "presetName");
        bundle.putString("content", "website");
        // Here content_type carries the URL. The other builders put a label or name in it.
        bundle.putString("content_type", url);
        // Analytics may be absent on the host. The event is then skipped, and the tile is still
        // loaded.
        if (getConfigActivity().getAnalytics() != null) {
            getConfigActivity().getAnalytics().logEvent("view_item", bundle);
        }
        // The tiles are loaded first and the host is then marked as holding loaded tiles. Later
        // choices see isFromFile() true and ask to replace before doing anything.
        getConfigActivity().onTilesLoaded(jArray);
        getConfigActivity().setFromFile(true);
    }

    /**
     * Holds the array under construction and the weather entry, then opens the location picker
     * under request code 9. The "bbc" extra is true only for the toggle name "bbc_weather";
     * "yahoo_weather" sends false.
     */
    private void startWeatherSetup(JSONArray jArray, JSONObject jObject, String name) {
        pendingPresets = jArray;
        pendingPreset = jObject;

        // The request is started on the activity, not the fragment. Its result is handled by
        // onActivityResult in this class under code 9.
        getActivity().startActivityForResult(new Intent(getActivity(), WeatherSetupActivity.class)
                .putExtra("bbc", name.equals("bbc_weather")), 9);
    }

    /**
     * Request code 17 routes the chosen activity to addActivityPreset. isRooted is passed so the
     * picker knows whether the host reports root.
     */
    private void launchActivityPicker(){
        getActivity().startActivityForResult(new Intent(getActivity(), ActivityPickerActivity.class).putExtra("isRooted", getConfigActivity().isRooted()), 17);
    }

    /**
     * Opens the system chooser listing every app that handles ACTION_CREATE_SHORTCUT, under
     * request code 13. onActivityResult then launches the chosen app's intent again under code 2,
     * and that result becomes the shortcut in addShortcutPreset.
     */
    private void pickShortcut(){
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        getActivity().startActivityForResult(pickIntent, 13);
    }

    /**
     * Request code 19 routes the result to addAppShortcutPreset, and the host's root status
     * travels along as "isRooted".
     */
    private void pickAppShortcut(){
        Intent appShortcutIntent = new Intent(getActivity(), AppShortcutPickerActivity.class);
        appShortcutIntent.putExtra("isRooted", getConfigActivity().isRooted());
        getActivity().startActivityForResult(appShortcutIntent, 19);
    }

    /**
     * Asks for a URL, checks it, and moves on to the favicon question. autoDismiss(false) keeps
     * the input dialog open after a rejected entry so the user can correct it. Each button
     * therefore dismisses the dialog itself.
     */
    private void showWebsiteDialog(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(
                getActivity());

        builder.title(getString(R.string.launch_website));

        // The input callback does nothing. The text is read from the EditText when OK is pressed.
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
                EditText text = dialog.getInputEditText();
                // Empty input gets the same invalid_url message as a malformed URL. The message
                // opens on top of the input dialog, which stays open.
                if (text.getText() == null || text.getText().toString().isEmpty()) {
                    new MaterialDialog.Builder(getActivity())
                            .content(getString(R.string.invalid_url))
                            .positiveText(getString(android.R.string.ok))
                            .show();
                } else {
                    final String url = dialog.getInputEditText().getText().toString();
                    if (URLUtil.isValidUrl(url)) {
                        // The input dialog closes only once the URL is accepted. The favicon
                        // question then opens in its place.
                        dialog.dismiss();

                        // Do attempt to download and set favicon
                        confirmFaviconDownload(url);
                    } else {
                        new MaterialDialog.Builder(getActivity())
                                .content(getString(R.string.invalid_url))
                                .positiveText(getString(android.R.string.ok))
                                .show();
                    }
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
     * Builds a single tile whose short click runs the typed command through the "rootCommand"
     * action. The label is always the fixed run_command_root string, not the command, and the icon
     * is the named icon "pound". It is reached only from applyPreset, after isRooted() has
     * returned true.
     */
    private void showRootCommandDialog(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(
                getActivity());

        builder.title(getString(R.string.run_command_root));

        // No hint and no pre-filled text. The command is read from the EditText when OK is
        // pressed.
        builder.input(null, null, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
            }
        });
        builder.negativeText(getString(R.string.cancel));
        builder.positiveText(getString(android.R.string.ok));
        // With autoDismiss off, an empty entry shows its warning while the input dialog stays
        // open. The buttons close the dialog explicitly.
        builder.autoDismiss(false);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                String command = dialog.getInputEditText().getText().toString();
                // Only a zero-length string is rejected. Text made only of spaces passes and is
                // stored as the command unchanged.
                if (command.isEmpty()) {
                    new MaterialDialog.Builder(getActivity())
                            .content(getString(R.string.enter_command))
                            .positiveText(getString(android.R.string.ok))
                            .show();
                } else {
                    String buttonTitle = getString(R.string.run_command_root);
                    JSONArray jArray = new JSONArray();
                    JSONObject jObject = new JSONObject();
                    try {
                        jObject.put("extra", -1);
                        jObject.put("extraName", "");
                        jObject.put("iconType", 1);
                        jObject.put("icon", "pound");
                        jObject.put("label", buttonTitle);
                        jObject.put("greyed", false);
                        jObject.put("action", "");
                        jObject.put("longCollapse", false);
                        jObject.put("shortCollapse", true);
                        jObject.put("shortClickType", "rootCommand");
                        jObject.put("shortClickExtra", command);
                        jObject.put("longClickType", "");
                        jObject.put("longClickExtra", "");
                        jArray.put(jObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The tile is applied before the dialog is dismissed, so the host already
                    // holds the new array when the dialog goes away.
                    getConfigActivity().onTilesLoaded(jArray);
                    getConfigActivity().setFromFile(true);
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
     * Same flow as showRootCommandDialog, but it stores shortClickType "shellCommand" with the
     * named icon "currency_usd" and the run_command label. applyPreset opens it without a root
     * check.
     */
    private void showShellCommandDialog(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(
                getActivity());

        builder.title(getString(R.string.run_command));

        builder.input(null, null, new MaterialDialog.InputCallback() {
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
                // Same rule as the root dialog: only empty text is refused, and the command is
                // stored untrimmed.
                String command = dialog.getInputEditText().getText().toString();
                if (command.isEmpty()) {
                    new MaterialDialog.Builder(getActivity())
                            .content(getString(R.string.enter_command))
                            .positiveText(getString(android.R.string.ok))
                            .show();
                } else {
                    String buttonTitle = getString(R.string.run_command);
                    JSONArray jArray = new JSONArray();
                    JSONObject jObject = new JSONObject();
                    try {
                        jObject.put("extra", -1);
                        jObject.put("extraName", "");
                        jObject.put("iconType", 1);
                        jObject.put("icon", "currency_usd");
                        jObject.put("label", buttonTitle);
                        jObject.put("greyed", false);
                        jObject.put("action", "");
                        jObject.put("longCollapse", false);
                        jObject.put("shortCollapse", true);
                        jObject.put("shortClickType", "shellCommand");
                        jObject.put("shortClickExtra", command);
                        jObject.put("longClickType", "");
                        jObject.put("longClickExtra", "");
                        jArray.put(jObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getConfigActivity().onTilesLoaded(jArray);
                    getConfigActivity().setFromFile(true);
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
     * Request code 10 routes the picked widget to addWidgetPreset.
     */
    private void launchWidgetPicker(){
        getActivity().startActivityForResult(new Intent(getActivity(), WidgetActivity.class), 10);
    }

    /**
     * Builds a single tile from the widget picker's result extras "label", "id" and "pkg". The
     * icon is the provider package's app icon (iconType 2). The id goes into shortClickExtra as
     * text, and a missing id becomes "-1". This path logs no analytics event.
     */
    private void addWidgetPreset(Intent data){
        String name = data.getStringExtra("label");
        int id = data.getIntExtra("id", -1);
        String packageName = data.getStringExtra("pkg");
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("extra", -1);
            jObject.put("extraName", "");
            jObject.put("iconType", 2);
            jObject.put("icon", packageName);
            jObject.put("label", name);
            jObject.put("greyed", false);
            jObject.put("action", "");
            jObject.put("longCollapse", false);
            jObject.put("shortCollapse", true);
            jObject.put("shortClickType", "widget");
            jObject.put("shortClickExtra", String.valueOf(id));
            jObject.put("longClickType", "");
            jObject.put("longClickExtra", "");
            jArray.put(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getConfigActivity().onTilesLoaded(jArray);
        getConfigActivity().setFromFile(true);
    }

    /**
     * Opens the same widget picker as launchWidgetPicker, with the extra touch=false, under
     * request code 15. That result is handled by addWidgetViewPreset.
     */
    private void launchTouchWidgetPicker(){
        getActivity().startActivityForResult(new Intent(getActivity(), WidgetActivity.class).putExtra("touch", false), 15);
    }

    /**
     * Identical to addWidgetPreset except that shortClickType is "widgetview". The two request
     * codes, 10 and 15, are what separate the two kinds.
     */
    private void addWidgetViewPreset(Intent data){
        String name = data.getStringExtra("label");
        int id = data.getIntExtra("id", -1);
        String packageName = data.getStringExtra("pkg");
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("extra", -1);
            jObject.put("extraName", "");
            jObject.put("iconType", 2);
            jObject.put("icon", packageName);
            jObject.put("label", name);
            jObject.put("greyed", false);
            jObject.put("action", "");
            jObject.put("longCollapse", false);
            jObject.put("shortCollapse", true);
            jObject.put("shortClickType", "widgetview");
            jObject.put("shortClickExtra", String.valueOf(id));
            jObject.put("longClickType", "");
            jObject.put("longClickExtra", "");
            jArray.put(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getConfigActivity().onTilesLoaded(jArray);
        getConfigActivity().setFromFile(true);
    }

    /**
     * Maps the option ids 1 to 6 from top-level tree nodes to pickers: app, shortcut, app
     * shortcut, touch widget, widget and website. Options 2, 4 and 5 need pro and are refused
     * before any replace prompt. Any other value falls through both switches without effect.
     */
    private void onPresetOptionSelected(final int option){
        if ((option == 2 || option == 4 || option == 5) && !getConfigActivity().isPro()) {
            new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.requires_pro))
                    .positiveText(getString(android.R.string.ok))
                    .show();
            return;
        }
        // When tiles are already loaded, the chosen picker opens only after the user confirms the
        // replacement. No only closes the prompt, and nothing is picked.
        if (getConfigActivity().isFromFile()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(getString(
                    R.string.replace_dialog));
            builder.title(getString(
                    R.string.confirm));
            builder.positiveText(getString(R.string.yes));
            builder.negativeText(getString(R.string.no));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // This switch must match the direct switch below. A new option has to be added
                    // to both or it will work on only one path.
                    switch(option){
                        case 1:
                            launchAppPicker();
                            break;
                        case 2:
                            pickShortcut();
                            break;
                        case 3:
                            pickAppShortcut();
                            break;
                        case 4:
                            launchTouchWidgetPicker();
                            break;
                        case 5:
                            launchWidgetPicker();
                            break;
                        case 6:
                            showWebsiteDialog();
                            break;
                    }
                }
            });
            builder.show();
            return;
        }
        switch(option){
            case 1:
                launchAppPicker();
                break;
            case 2:
                pickShortcut();
                break;
            case 3:
                pickAppShortcut();
                break;
            case 4:
                launchTouchWidgetPicker();
                break;
            case 5:
                launchWidgetPicker();
                break;
            case 6:
                showWebsiteDialog();
                break;
        }
    }

    /**
     * Turns a legacy launcher shortcut result into a single tile. The icon comes from the
     * EXTRA_SHORTCUT_ICON bitmap if present, otherwise from the target component's package
     * (iconType 2), and otherwise the named icon "add". A null result is ignored.
     */
    private void addShortcutPreset(Intent data){
        if (data != null) {
            // Logs every extra of the returned result, and on the next line of the wrapped
            // shortcut intent, under the tag "CQSI".
            TileUtils.dumpIntentExtras(data, "CQSI");

            Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            TileUtils.dumpIntentExtras(shortcutIntent, "CQSI");

            // The shortcut intent is stored as the Base64 of its marshalled Parcel, so whoever
            // reads packagedIntent has to unmarshall it back into an Intent rather than parse a
            // URI. The result must carry EXTRA_SHORTCUT_INTENT, because shortcutIntent is dereferenced
            // without a check.
            Parcel parcel = Parcel.obtain();
            // writeToParcel with flags 0. The bytes from marshall() below are what the tile keeps.
            shortcutIntent.writeToParcel(parcel, 0);

            // Parcel.marshall output is tied to the platform's parcel format, so the stored
            // shortcut is meant to be read back on a matching system.
            byte[] bytes = parcel.marshall();
            // Only a bitmap icon is read here. A shortcut that supplies just an icon resource
            // falls through to the component-package or "add" icon.
            Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            JSONArray jArray = new JSONArray();
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("extra", -1);
                jObject.put("extraName", "");
                if (icon != null) {
                    jObject.put("iconType", 3);
                    jObject.put("icon", TileUtils.encodeBitmapToBase64(icon, Bitmap.CompressFormat.PNG, 100));
                } else if ((shortcutIntent.getComponent()) != null) {
                    jObject.put("iconType", 2);
                    jObject.put("icon", shortcutIntent.getComponent().getPackageName());
                } else {
                    jObject.put("iconType", 1);
                    jObject.put("icon", "add");
                }
                jObject.put("label", name);
                jObject.put("greyed", false);
                jObject.put("action", "");
                jObject.put("longCollapse", false);
                jObject.put("shortCollapse", true);
                jObject.put("shortClickType", "packagedIntent");
                // Base64.DEFAULT inserts line breaks into long output, so the stored string can
                // span several lines and must be decoded with a decoder that accepts them.
                jObject.put("shortClickExtra", Base64.encodeToString(bytes, Base64.DEFAULT));
                jObject.put("longClickType", "");
                jObject.put("longClickExtra", "");
                jArray.put(jObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "setPreset");
            bundle.putString("item_name", "presetName");
            bundle.putString("content", "shortcut");
            // The shortcut's display name is the analytics content_type, and it may be null when
            // the app supplied none.
            bundle.putString("content_type", name);
            if (getConfigActivity().getAnalytics() != null) {
                getConfigActivity().getAnalytics().logEvent("view_item", bundle);
            }
            getConfigActivity().onTilesLoaded(jArray);
            getConfigActivity().setFromFile(true);
        }
    }

    /**
     * Builds a tile from ActivityPickerActivity's result (request 17). The extras "type",
     * "packageName" and "componentName" must all be present, since each is dereferenced. A
     * packageName of "custom" gets the launch_activity label and no icon lookup. An empty
     * componentName uses the app's icon and label, and any other value uses that activity's icon
     * and label.
     */
    private void addActivityPreset(Intent data){
        String type = data.getStringExtra("type");
        String packageName = data.getStringExtra("packageName");
        String componentName = data.getStringExtra("componentName");
        Bitmap bitmap = null;
        String name = "";
        DebugLog.log("CQSD", "Type: " + type);
        PackageManager pm = getActivity().getPackageManager();

        if(packageName.equals("custom")){
            name = getString(R.string.launch_activity);
        }else if(componentName.isEmpty()) {
            // A missing package leaves bitmap null and name "". If only the label lookup fails,
            // the icon bitmap is kept.
            try {

                bitmap = TileUtils.drawableToBitmap(pm.getApplicationIcon(packageName));
                name = String.valueOf(
                        pm.getApplicationLabel(
                                pm.getApplicationInfo(packageName,
                                        0)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            // The activity icon and label are read separately, so a NameNotFoundException on the
            // label after a successful icon lookup still keeps the bitmap.
            try {
                bitmap = TileUtils.drawableToBitmap(pm.getActivityIcon(
                        (new ComponentName(packageName,
                                componentName))));
                name = String.valueOf(
                        pm.getActivityInfo(
                                new android.content.ComponentName(packageName,
                                        componentName), 0)
                                .loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        DebugLog.log("CQSD", "2");
        // Any path that ended without a bitmap, including "custom", falls back to the bundled
        // exit_to_app drawable. The named-icon branch below is used only if that load also returns
        // null.
        if (bitmap == null) {
            bitmap =
                    TileUtils.loadIconBitmap(getActivity(),
                            R.drawable.exit_to_app);
        }
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("extra", -1);
            jObject.put("extraName", "");
            if (bitmap != null) {
                jObject.put("iconType", 3);
                jObject.put("icon", TileUtils.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100));
            } else {
                jObject.put("iconType", 1);
                jObject.put("icon", "exit_to_app");
            }
            jObject.put("label", name);
            jObject.put("greyed", false);
            jObject.put("action", "");
            jObject.put("longCollapse", false);
            jObject.put("shortCollapse", true);
            // Only the exact type "packagedIntent" maps to "packagedIntentC". Every other type
            // string, including an unrecognised one, becomes "rootCommandC".
            jObject.put("shortClickType", type.equals("packagedIntent")?"packagedIntentC":"rootCommandC");
            DebugLog.log("CQSD", jObject.getString("shortClickType"));
            // The picker's "data" extra is stored unchanged as the click payload. Its format must
            // suit the action type chosen on the line above.
            jObject.put("shortClickExtra", data.getStringExtra("data"));
            jObject.put("longClickType", "");
            jObject.put("longClickExtra", "");
            jArray.put(jObject);
        } catch (JSONException e) {
            DebugLog.log("CQSD", "Error");
            e.printStackTrace();
        }
        DebugLog.log("CQSD", "3");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "setPreset");
        bundle.putString("item_name", "presetName");
        // Logged as "activity" with the resolved label, which is "" when the lookup failed.
        bundle.putString("content", "activity");
        bundle.putString("content_type", name);
        if (getConfigActivity().getAnalytics() != null) {
            getConfigActivity().getAnalytics().logEvent("view_item", bundle);
        }
        getConfigActivity().onTilesLoaded(jArray);
        DebugLog.log("CQSD", "Should have saved");
        getConfigActivity().setFromFile(true);
    }

    /**
     * Asks whether to fetch the site's icon before adding the website. cancelable(false) forces an
     * answer, so one of the two branches always adds a tile. Yes starts FaviconTask. No adds the
     * tile at once with the "web" icon and the URL as label.
     */
    private void confirmFaviconDownload(final String url) {
        // Do you want to try and automatically download and set the icon?
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content(getString(R.string.attempt_favicon_download, url));
        builder.cancelable(false);
        builder.positiveText(getString(R.string.yes));
        builder.negativeText(getString(R.string.no));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                downloadFavicon(url);
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                addWebsitePreset(url, null, null);
            }
        });
        builder.show();
    }

    /**
     * Mirrors addActivityPreset for AppShortcutPickerActivity's result (request 19). The
     * resolution rules, icon fallback and "data" payload are the same. The action types are
     * "packagedIntentA" or "rootCommandA", and the analytics content is "appShortcut". A change to
     * one of the two methods usually needs the same change in the other.
     */
    private void addAppShortcutPreset(Intent data) {
        String type = data.getStringExtra("type");
        String packageName = data.getStringExtra("packageName");
        String componentName = data.getStringExtra("componentName");
        Bitmap bitmap = null;
        String name = "";
        DebugLog.log("CQSD", "Type: " + type);
        PackageManager pm = getActivity().getPackageManager();

        if(packageName.equals("custom")){
            name = getString(R.string.launch_activity);
        }else if(componentName.isEmpty()) {
            try {

                bitmap = TileUtils.drawableToBitmap(pm.getApplicationIcon(packageName));
                name = String.valueOf(
                        pm.getApplicationLabel(
                                pm.getApplicationInfo(packageName,
                                        0)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            try {
                bitmap = TileUtils.drawableToBitmap(pm.getActivityIcon(
                        (new ComponentName(packageName,
                                componentName))));
                name = String.valueOf(
                        pm.getActivityInfo(
                                new ComponentName(packageName,
                                        componentName), 0)
                                .loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        DebugLog.log("CQSD", "2");
        if (bitmap == null) {
            bitmap =
                    TileUtils.loadIconBitmap(getActivity(),
                            R.drawable.exit_to_app);
        }
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("extra", -1);
            jObject.put("extraName", "");
            if (bitmap != null) {
                jObject.put("iconType", 3);
                jObject.put("icon", TileUtils.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100));
            } else {
                jObject.put("iconType", 1);
                jObject.put("icon", "exit_to_app");
            }
            jObject.put("label", name);
            jObject.put("greyed", false);
            jObject.put("action", "");
            jObject.put("longCollapse", false);
            jObject.put("shortCollapse", true);
            // As in addActivityPreset, only the exact type "packagedIntent" gets the packaged
            // variant, and any other type is treated as a root command.
            jObject.put("shortClickType", type.equals("packagedIntent")?"packagedIntentA":"rootCommandA");
            DebugLog.log("CQSD", jObject.getString("shortClickType"));
            jObject.put("shortClickExtra", data.getStringExtra("data"));
            jObject.put("longClickType", "");
            jObject.put("longClickExtra", "");
            jArray.put(jObject);
        } catch (JSONException e) {
            DebugLog.log("CQSD", "Error");
            e.printStackTrace();
        }
        DebugLog.log("CQSD", "3");
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "setPreset");
        bundle.putString("item_name", "presetName");
        bundle.putString("content", "appShortcut");
        bundle.putString("content_type", name);
        if (getConfigActivity().getAnalytics() != null) {
            getConfigActivity().getAnalytics().logEvent("view_item", bundle);
        }
        getConfigActivity().onTilesLoaded(jArray);
        DebugLog.log("CQSD", "Should have saved");
        getConfigActivity().setFromFile(true);
    }

    /**
     * A new task per call, because an AsyncTask instance can be executed only once.
     */
    private void downloadFavicon(final String url) {

        new FaviconTask(url).execute();
    }

    /**
     * Completes a weather preset parked by startWeatherSetup. The held fields are cleared before
     * use, so no later result can reuse them. If the result has no location or nothing was parked,
     * the parked array is dropped and nothing loads.
     */
    private void onWeatherLocationResult(Intent data) {
        // Set up weather tile
        JSONArray jArray = pendingPresets;
        JSONObject jObject = pendingPreset;
        pendingPresets = null;
        pendingPreset = null;
        // The location may arrive as any extra type and is turned into text with String.valueOf.
        // Integer.parseInt below then requires a plain decimal integer.
        String id = data.getExtras().get("location") == null ? null : String.valueOf(data.getExtras().get("location"));
        if(id!=null && jObject!=null) {
            try {
                // The location id becomes the tile's extra. A long click opens a weather page
                // whose address ends in the id, and both click kinds collapse the panel.
                jObject.put("extra", Integer.parseInt(id));
                jObject.put("longClickType", "website");
                jObject.put("shortCollapse", true);
                jObject.put("longCollapse", true);
                // The provider is chosen from the "bbc" extra of the returned intent, which
                // defaults to false. The result must echo that flag for the BBC page to be used.
                if (data.getBooleanExtra("bbc", false)) {
                    jObject.put("longClickExtra", "http://www.bbc.co.uk/weather/" + id);
                } else {
                    jObject.put("longClickExtra", "https://www.yahoo.com/news/weather/country/state/city-" + id);
                }
                // The weather entry is appended last. For a preset listing ["a", "yahoo_weather",
                // "b"], applyPreset left [a, b], so the loaded array is [a, b, weather].
                jArray.put(jObject);
                getConfigActivity().onTilesLoaded(jArray);
                getConfigActivity().setFromFile(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a tile that launches the package returned by AppPickerActivity (request 1, extra
     * "pkgName"). The package name serves as the app-icon source and the "intent" click payload.
     * TileUtils.getAppLabel supplies the tile label.
     */
    private void addAppPreset(String appName){
        JSONArray jArray = new JSONArray();
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("extra", -1);
            jObject.put("extraName", "");
            jObject.put("iconType", 2);
            jObject.put("icon", appName);
            jObject.put("label", TileUtils.getAppLabel(getActivity(), appName));
            jObject.put("greyed", false);
            jObject.put("action", "");
            jObject.put("shortCollapse", true);
            jObject.put("longCollapse", false);
            jObject.put("shortClickType", "intent");
            jObject.put("shortClickExtra", appName);
            jObject.put("longClickType", "");
            jObject.put("longClickExtra", "");
            jArray.put(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "setPreset");
        bundle.putString("item_name", "presetName");
        bundle.putString("content", "app");
        CharSequence name = "";
        // The analytics label is looked up separately from the tile label. A NameNotFoundException
        // leaves it as "".
        try {
            name = getActivity().getPackageManager().getApplicationLabel(
                    getActivity().getPackageManager().getApplicationInfo(appName,
                            PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        bundle.putString("content_type", (String) name);
        if (getConfigActivity().getAnalytics() != null) {
            getConfigActivity().getAnalytics().logEvent("view_item", bundle);
        }
        getConfigActivity().onTilesLoaded(jArray);
        getConfigActivity().setFromFile(true);
    }

    /**
     * Resolves a string resource from its name at runtime, which is how click_options.json names
     * its sections and items. An unknown name gives identifier 0, and getString then throws
     * Resources.NotFoundException, so every name in that file must exist as a string resource.
     */
    private String getStringByName(String name) {
        Resources res = getResources();
        DebugLog.log("CQSD", name);
        return res.getString(res.getIdentifier(name, "string",
                getActivity().getPackageName()));
    }

    /**
     * Builds the tree from click_options.json. Each top-level object becomes a section with its
     * icon and localised name, and its "items" become clickable children that carry their JSON
     * object. Sections are added even when every child is filtered out. The click listener sends
     * child clicks to the preset path and section clicks with ids below 7 to
     * onPresetOptionSelected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ArrayList<IconTreeItemHolder.IconTreeItem> icons = new ArrayList<>();

        com.unnamed.b.atv.model.TreeNode root = com.unnamed.b.atv.model.TreeNode.root();
        new PlaceholderMarker();

        int total = 0;
        // Initialised here, before any tree click can reach applyPreset, which calls
        // BatteryIconResolver.getNetworkModes for network_mode presets.
        BatteryIconResolver.init(getActivity());
        JSONObject current;
        JSONArray items = AssetJsonLoader.loadJsonArray(getActivity(), "click_options.json");
        // A JSONException anywhere in a section, including in one of its children, skips the whole
        // section. root.addChildren is never reached for it, but the loop goes on with the next
        // section.
        for(int i= 0; i<items.length(); i++){
            try {
                current = items.getJSONObject(i);
                // Section holders carry a null item. The click listener reads the item only from
                // level-2 nodes, which always carry their JSON object.
                com.unnamed.b.atv.model.TreeNode section = new com.unnamed.b.atv.model.TreeNode(new IconTreeItemHolder.IconTreeItem(
                        current.getString("icon"),getStringByName(current.getString("name")),true, null));
                if(current.has("items")) {
                    JSONArray subItems = current.getJSONArray("items");
                    for (int j = 0; j < subItems.length(); j++) {
                        JSONObject subCurrent = subItems.getJSONObject(j);
                        // Items whose requires value fails isTileSupported are left out of the
                        // tree; items without requires are always shown.
                        if(subCurrent.has("requires")){
                            if(TileUtils.isTileSupported(subCurrent.getString("requires"),getActivity())){
                                section.addChild(new com.unnamed.b.atv.model.TreeNode(new IconTreeItemHolder.IconTreeItem(
                                        subCurrent.getString("icon"), getStringByName(subCurrent.getString("name")),true, subCurrent)));
                                total++;
                            }//Don't display item if not true
                        }else{
                            section.addChild(new com.unnamed.b.atv.model.TreeNode(new IconTreeItemHolder.IconTreeItem(
                                    subCurrent.getString("icon"), getStringByName(subCurrent.getString("name")), true, subCurrent)));
                            total++;
                        }
                    }
                }
                // The section is attached only after all its children are built, which is why an
                // error in any child drops the whole section.
                root.addChildren(new com.unnamed.b.atv.model.TreeNode[]{section});
            }catch(JSONException e){
                e.printStackTrace();
            }
        }


        // AndroidTreeView renders the root's children as top-level rows. Each node is drawn by
        // IconTreeItemHolder in the custom container style.
        final com.unnamed.b.atv.view.AndroidTreeView tView = new com.unnamed.b.atv.view.AndroidTreeView(getActivity(),root);
        tView.setDefaultAnimation(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        tView.setDefaultViewHolder(IconTreeItemHolder.class);
        tView.setDefaultNodeClickListener(new com.unnamed.b.atv.model.TreeNode.TreeNodeClickListener() {
            @Override
            public void onClick(com.unnamed.b.atv.model.TreeNode node, Object o) {
                // Level 2 nodes are the items under a section. Any other level is treated as a
                // section row.
                if(node.getLevel()==2){
                    DebugLog.log("CQSP", node.getId()+" "+node.getParent().getId());
                    // Two pro gates use the node ids the tree library assigned. Under the section
                    // with id 10, children with an id above 7 need pro, and every child under
                    // section 11 needs pro. Reordering click_options.json changes which items
                    // these ids match.
                    if(node.getParent().getId()==10&&node.getId()>7&&!getConfigActivity().isPro()){
                        new MaterialDialog.Builder(getActivity())
                                .content(getString(R.string.requires_pro))
                                .positiveText(getString(android.R.string.ok))
                                .show();
                    }else if(node.getParent().getId()==11&&!getConfigActivity().isPro()) {
                        new MaterialDialog.Builder(getActivity())
                                .content(getString(R.string.requires_pro))
                                .positiveText(getString(android.R.string.ok))
                                .show();
                    }else {
                        // The JSONObject stored in the holder when the tree was built. Its "name"
                        // is the key applyPreset looks up in presets.json.
                        JSONObject selected = (JSONObject) ((IconTreeItemHolder.IconTreeItem) node.getValue()).item;
                        String name;
                        try {
                            name = selected.getString("name");
                            // Items requiring "su" or any of "sim1" to "sim3" need root at click
                            // time. isTileSupported decided only whether they were shown. Without
                            // root, a dialog naming the device model (Build.MODEL) is shown
                            // instead.
                            if(selected.has("requires")&&(selected.getString("requires").equals("su")
                                    || selected.getString("requires").equals("sim1")
                                    || selected.getString("requires").equals("sim2")
                                    || selected.getString("requires").equals("sim3"))){//Root preset
                                if(getConfigActivity().isRooted()){
                                    applyPresetWithConfirm(name);
                                }else{
                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                                    builder.content(getString(R.string.root_dialog, Build.MODEL));
                                    builder.positiveText(getString(android.R.string.ok));
                                    builder.show();
                                }
                            }else if(selected.has("requires")&&(selected.getString("requires").equals("secure")
                                    || selected.getString("requires").equals("sim1d")
                                    || selected.getString("requires").equals("battery_saver")
                                    || selected.getString("requires").equals("nfc"))) {
                                // Android secure settings preset
                                if (getConfigActivity().hasSecureSettingsPermission()) {
                                    applyPresetWithConfirm(name);
                                } else {
                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                                    builder.content(getString(R.string.secure_dialog));
                                    builder.positiveText(getString(android.R.string.ok));
                                    builder.show();
                                }
                            }else {
                                applyPresetWithConfirm(name);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    // Top-level rows with ids below 7 act as direct options, passed as
                    // onPresetOptionSelected's option number. Clicks on other sections call
                    // nothing here.
                    if(node.getId()<7){//Simple action overrides
                        onPresetOptionSelected(node.getId());
                    }
                }
            }
        });
        return tView.getView();
    }

    /**
     * Request code 1 routes the chosen package to addAppPreset. The permission callback's code 1
     * is a separate channel.
     */
    private void launchAppPicker(){
        getActivity().startActivityForResult(new Intent(getActivity(), AppPickerActivity.class), 1);
    }

    /**
     * Blocking download and decode of one image, so it must run off the UI thread, as it does in
     * FaviconTask. It returns null when the connection fails or when BitmapFactory cannot decode
     * the body.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            return bitmap;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns null when the fragment is detached and throws ClassCastException when the host is
     * not a TileConfigActivity. Every builder calls it, so tiles can be added only while attached.
     */
    public TileConfigActivity getConfigActivity(){
        return ((TileConfigActivity) getActivity());
    }
    /**
     * Routes picker results by request code. A null data intent is ignored for every code, and
     * only RESULT_OK results are handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("CQSI", "onActivityResult");
        if(data!=null) {
            if (resultCode == Activity.RESULT_OK) {
                // Code 13 carries the shortcut-creating activity picked in the system chooser.
                // Launching it under code 2 makes the app return its shortcut, which the chain
                // below then handles as code 2.
                if (requestCode == 13) {
                    getActivity().startActivityForResult(data, 2);
                }

            }
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 1) {
                    addAppPreset(data.getStringExtra("pkgName"));
                } else if (requestCode == 2) {
                    addShortcutPreset(data);
                } else if (requestCode == 10) {
                    addWidgetPreset(data);
                } else if (requestCode == 9) {
                    onWeatherLocationResult(data);
                } else if (requestCode == 11) {
                    // Code 11 returns from the notification-policy settings screen opened in
                    // applyPreset. Access is checked again, and "sound" is applied only once it
                    // has been granted.
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Check if the notification policy access has been granted for the app.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                            notificationManager.isNotificationPolicyAccessGranted()) {
                        applyPreset("sound");
                    }
                } else if (requestCode == 15) {
                    addWidgetViewPreset(data);
                } else if(requestCode == 17){
                    addActivityPreset(data);
                } else if(requestCode == 19){
                    addAppShortcutPreset(data);
                }
            }
        }
    }
    /**
     * Codes 1, 2 and 3 match the requests applyPreset makes for flashlight (camera), calendar and
     * calendar_next (calendar). A grant retries that preset, which now passes its permission
     * check. An empty result array, as on a cancelled request, and a denial both do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        if(requestCode==1&&grantResults[0]== PackageManager.PERMISSION_GRANTED){//Once permission granted, activate
            applyPreset("flashlight");
        }else if(requestCode==2&&grantResults[0]== PackageManager.PERMISSION_GRANTED){//Once permission granted, activate
            applyPreset("calendar");
        }else if(requestCode==3&&grantResults[0]== PackageManager.PERMISSION_GRANTED){//Once permission granted, activate
            applyPreset("calendar_next");
        }
    }

    /**
     * Throws when the host context does not implement OnFragmentInteractionListener, so the
     * fragment cannot attach to any other kind of host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reads back the two values newInstance stored. They stay null when the fragment was created
     * without arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }

    }

    /**
     * Applies a named preset, first asking to replace the current tiles when the host already
     * holds loaded ones. No leaves the current tiles unchanged.
     */
    public void applyPresetWithConfirm(final String name) {
        if (getConfigActivity().isFromFile()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.content(getString(
                    R.string.replace_dialog));
            builder.title(getString(
                    R.string.confirm));
            builder.positiveText(getString(R.string.yes));
            builder.negativeText(getString(R.string.no));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    applyPreset(name);
                }
            });
            builder.show();
        } else {
            applyPreset(name);
        }
    }

    /**
     * Logs the choice, clears any permission or special gate, and then builds the tiles for a
     * presets.json entry. A gate that returns early also ends the call, and the retry path calls
     * applyPreset again, so a gated preset can be logged twice. Each toggle name in the preset is
     * looked up in toggle_actions.json and tagged with presetName.
     */
    public void applyPreset(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "setPreset");
        bundle.putString("item_name", "presetName");
        bundle.putString("content", name);
        if (getConfigActivity().getAnalytics() != null) {
            getConfigActivity().getAnalytics().logEvent("view_item", bundle);
        }
        DebugLog.log("CQSDP", name);
        // Fetched up front because the "sound" branch needs isNotificationPolicyAccessGranted.
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if(name.equals("flashlight")&&!(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED)){
            //Ask camera permission
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    1);
            //Continue in callback
            return;
        }else if(name.equals("launch_activity")){
            // These three names are not presets in presets.json. They open a picker or dialog that
            // builds a single tile, and the method returns.
            launchActivityPicker();
            return;
        }else if(name.equals("run_command")){
            showShellCommandDialog();
            return;
        }else if(name.equals("run_command_root")){
            if(getConfigActivity().isRooted()){
                showRootCommandDialog();
                return;
            }else{
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title(getString(R.string.no_root));
                builder.content(getString(R.string.root_dialog, Build.MODEL));
                builder.positiveText(getString(R.string.close));
                builder.show();
                return;
            }
        }else if (name.equals("sound")&&android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
            //Ask DND permission
            Intent intent = new Intent(
                    android.provider.Settings
                            .ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            // Started from the fragment itself, so the result returns to this class's
            // onActivityResult as code 11, where "sound" is applied again.
            startActivityForResult(intent, 11);
            Toast.makeText(getActivity(), getString(R.string.dnd_toast), Toast.LENGTH_LONG).show();
            //Continue in callback
            return;
        }else if(name.equals("calendar")&&!(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)== PackageManager.PERMISSION_GRANTED)){
            //Ask calendar permission
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CALENDAR},
                    2);
            //Continue in callback
            return;
        }else if(name.equals("calendar_next")&&!(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR)== PackageManager.PERMISSION_GRANTED)){
            //Ask calendar permission
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CALENDAR},
                    3);
            //Continue in callback
            return;
        }else if (name.equals("data_usage")) {
            // AppOps decides usage-stats access. MODE_DEFAULT defers to the PACKAGE_USAGE_STATS
            // permission check, and any other mode counts as granted only when it is MODE_ALLOWED.
            AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), getActivity().getPackageName());
            boolean granted;
            if(mode == AppOpsManager.MODE_DEFAULT) {
                granted = (getActivity().checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
            } else {
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            }
            // Without access, the dialog only opens the usage-access settings screen. Nothing
            // retries the preset, so the user has to pick it again after granting.
            if(!granted){
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title(getString(R.string.usage_permission));
                builder.content(getString(R.string.usage_permission_c));
                builder.positiveText(getString(android.R.string.ok));
                builder.negativeText(getString(R.string.cancel));
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        Intent intent = (new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        startActivity(intent);
                    }
                });
                builder.show();
                return;
            }
        }
        // Network mode 1 is the default. Only names starting with "network_mode" change it.
        int mode = 1;
        // Cleared so that the check after the loop sees only a weather entry parked during this
        // call.
        pendingPreset = null;

        JSONArray jArray = new JSONArray();
        JSONObject jObject;

        JSONObject json = AssetJsonLoader.loadJsonObject(getActivity(), "presets.json");
        try {
            // The preset name must be a key of presets.json holding an array of toggle names. A
            // missing key throws JSONException, which is caught below, and nothing is loaded.
            JSONArray presets = json.getJSONArray(name);
            JSONObject toggleJson = AssetJsonLoader.loadJsonObject(getActivity(), "toggle_actions.json");

            List<String> filter = null;

            // A trailing "2" or "3" selects that mode, and any other ending keeps mode 1. For
            // example, "network_mode3" gives 3, "network_mode2" gives 2, and "network_mode" gives
            // 1.
            if(name.startsWith("network_mode")){
                mode = 1;
                if(name.endsWith("2")){
                    mode = 2;
                }
                if(name.endsWith("3")){
                    mode = 3;
                }
                // Only the first list returned is used as the filter. A null result leaves the
                // filter null, so the toggles are added unfiltered by the else branch below.
                List<String>[] networkModes = BatteryIconResolver.getNetworkModes(getActivity(), mode);
                if(networkModes!=null){
                    filter = networkModes[0];
                }
            }

            for (int i = 0; i < presets.length(); i++) {
                if (filter != null) {
                    jObject = toggleJson.getJSONObject(presets.getString(i));
                    String toggleName = presets.getString(i);
                    // The mode key is the text after the last underscore of the toggle name. For
                    // example, "x_y_12" gives "12", and the toggle is kept only when the filter
                    // list contains that text.
                    String curMode = toggleName.substring(toggleName.lastIndexOf("_")+1, toggleName.length());
                    DebugLog.log("CQSD", "Mode: "+curMode);
                    if (filter.contains(curMode)) {
                        jObject.put("presetName", presets.getString(i));
                        jArray.put(jObject);
                    }
                } else {
                    jObject = toggleJson.getJSONObject(presets.getString(i));
                    jObject.put("presetName", presets.getString(i));
                    // A weather toggle is not added to the array. It is parked together with the
                    // array, so entries after it in the loop are still added to the same held
                    // array.
                    if (presets.getString(i).equals("bbc_weather")||presets.getString(i).equals("yahoo_weather")) {
                        //Start weather location Activity
                        startWeatherSetup(jArray, jObject, presets.getString(i));
                    } else {
                        jArray.put(jObject);
                    }
                }
            }
            // Links each kept network-mode entry to the next one: short_extra takes the following
            // entry's extra, and the last entry wraps around to the first. Extras [5, 7, 9] give
            // short_extra values 7, 9 and 5. If the filter kept nothing, getJSONObject(0) throws
            // and nothing is loaded.
            if (filter != null) {
                //Short collapse chaining implement for multiple mode
                int next = 0;
                JSONObject current;
                // The first entry's extra is read as text and parsed back with Integer.parseInt
                // for the wrap-around, so it must be an integer value.
                String last = jArray.getJSONObject(0).getString("extra");


                for (int i = 0; i < jArray.length(); i++) {
                    current = jArray.getJSONObject(i);
                    if (next + 1 < jArray.length()) {
                        current.put("short_extra", jArray.getJSONObject(next+1).get("extra"));
                    } else {
                        current.put("short_extra", Integer.parseInt(last));
                    }
                    next++;
                }
            }
            // Skipped when a weather preset was parked: onWeatherLocationResult applies the array
            // once, with the weather entry.
            if (pendingPreset != null) return;
            // As in the builders, the tiles are loaded before the host is marked as holding them,
            // so the next choice asks to replace.
            getConfigActivity().onTilesLoaded(jArray);
            getConfigActivity().setFromFile(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the host reference taken in onAttach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Has no methods. onAttach only requires the host to implement it.
     */
    public interface OnFragmentInteractionListener {

    }
    class PlaceholderMarker{

    }
}
