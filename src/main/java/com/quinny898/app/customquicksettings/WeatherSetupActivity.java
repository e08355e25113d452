/*
 * Lets the user pick a weather location and hands it back to the calling activity as the
 * "location" extra of its own intent, with RESULT_OK. Each change to the search field starts a
 * background place search. The results fill a shared list that a RecyclerView adapter shows, and
 * tapping a row returns that entry's value. A fused-location client, connected in onStart and
 * disconnected in onStop, fetches a device location that enables a menu item. That item offers
 * either the fixed value "-1" or a coordinate search whose matches appear in a dialog. The "bbc"
 * intent extra chooses whether WeatherClient or WeatherService serves both kinds of search.
 */
package com.quinny898.app.customquicksettings;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quinny898.app.customquicksettings.assets.TileModels;
import com.quinny898.app.customquicksettings.assets.WeatherService;
import com.quinny898.app.customquicksettings.assets.WeatherClient;

import java.util.ArrayList;
import java.util.List;

public class WeatherSetupActivity extends android.support.v7.app.AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Current matches, read by the adapter for its count and each bind. The text watcher clears
     * this list in place, while a finished search task replaces the reference, so the adapter
     * always shows whatever list the field holds at that moment.
     */
    List<TileModels.TileEntry> results;
    private LocationAdapter adapter;
    private View spinner;
    private View nothingFound;
    private View clearButton;
    private FirebaseAnalytics analytics;
    private GoogleApiClient googleApiClient;
    private MenuItem locationMenuItem;
    private Location lastLocation;
    /**
     * Records that a location is known, so onCreateOptionsMenu can still show the location item
     * when the fix arrived before the menu was inflated.
     */
    private boolean hasLocation = false;
    /**
     * Read once from the boolean "bbc" extra in onCreate, false when absent, and used for both the
     * text search and the coordinate search.
     */
    private boolean useWeatherClient;

    // Called once the location client has connected
    @Override
    public void onConnected(Bundle connectionHint) {
        // Permissions are requested only when neither fine nor coarse location is granted; holding
        // either one is enough to go on and read the location.
        if(android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The grant result comes back through onRequestPermissionsResult, which calls
            // onConnected again to retry.
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
        } else {
            lastLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // A null last location means no cached fix, so updates are subscribed to and only the
            // first one that arrives is kept.
            if(lastLocation == null) {
                // High accuracy, 10 s interval, 1 s fastest interval
                LocationRequest request = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(10000L)
                        .setFastestInterval(1000L);
                com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, new com.google.android.gms.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        lastLocation = location;
                        // The listener unregisters itself on the first fix, so later updates never
                        // overwrite lastLocation.
                        com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                        // The menu may not be inflated yet at this point; in that case hasLocation
                        // lets onCreateOptionsMenu show the item later.
                        if (locationMenuItem != null) {
                            locationMenuItem.setVisible(true);
                        }
                        hasLocation = true;
                    }
                });
            } else {
                if (locationMenuItem != null) {
                    locationMenuItem.setVisible(true);
                }
                hasLocation = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, the fine-location entry, decides whether the location is fetched.
        // The menu item shows once it has arrived.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Passing null works because onConnected ignores its argument and checks the
            // permissions again before reading the location.
            onConnected(null);
        } else {
            locationMenuItem.setVisible(false);
        }
    }

    // Connection suspended
    @Override
    public void onConnectionSuspended(int cause) {

    }

    // Connection failed
    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {

    }

    /**
     * Text search through WeatherService. The text watcher starts one instance per change of the
     * search field and keeps only the latest in its currentTask field.
     */
    class SearchTask extends AsyncTask<Void, Void, Void> {

        private final CharSequence query;

        public SearchTask(CharSequence query) {
            this.query = query;
        }

        /**
         * Set by the text watcher when a newer search starts. It suppresses only the UI update and
         * the results, not the background work.
         */
        public boolean cancelled = false;
        private List<TileModels.TileEntry> found;

        @Override
        protected Void doInBackground(Void... params) {
            // The query is turned into a string and searched on the background thread. The list is
            // kept in found and published to results only in onPostExecute, on the main thread.
            found = new WeatherService().searchPlaces(query.toString());
            return null;
        }

        @Override
        public void onPostExecute(Void o) {
            if(!cancelled) {
                results = found;
                spinner.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                // An empty query hides the "nothing found" view even when there are zero results,
                // so clearing the field leaves just an empty list.
                if (results.size() == 0 && !query.toString().isEmpty()) {
                    nothingFound.setVisibility(View.VISIBLE);
                } else {
                    nothingFound.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same flow as SearchTask, but the search goes through WeatherClient; the text watcher picks
     * this task when useWeatherClient is true.
     */
    class AlternateSearchTask extends AsyncTask<Void, Void, Void> {

        private final CharSequence query;

        public AlternateSearchTask(CharSequence query) {
            this.query = query;
        }

        /**
         * Set by the text watcher exactly like SearchTask.cancelled, with the same effect on the
         * UI update.
         */
        public boolean cancelled = false;
        private List<TileModels.TileEntry> found;

        @Override
        protected Void doInBackground(Void... params) {
            found = new WeatherClient().searchLocations(query.toString());
            return null;
        }

        @Override
        public void onPostExecute(Void o) {
            if(!cancelled) {
                results = found;
                spinner.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                if (results.size() == 0 && !query.toString().isEmpty()) {
                    nothingFound.setVisibility(View.VISIBLE);
                } else {
                    nothingFound.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Coordinate search run from the "just now" choice of the auto-location dialog. onPreExecute
     * shows a blocking progress dialog, doInBackground fetches entries near the point, and
     * onPostExecute swaps the progress dialog for a list of the entries' names.
     */
    class LocationSearchTask extends AsyncTask<Void, Void, Void> {
        private LocationSearchTask(double latitude, double longitude, boolean useWeatherClient) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.useWeatherClient = useWeatherClient;
        }

        double latitude, longitude;
        MaterialDialog dialog;
        List<CharSequence> names;
        List<TileModels.TileEntry> entries;
        boolean useWeatherClient;

        @Override
        protected Void doInBackground(Void... params) {
            // The same flag that picks the text-search service picks the coordinate service, so
            // both searches return values from one source.
            if(useWeatherClient) {
                entries = new WeatherClient().getLocationsNear(latitude, longitude);
            } else {
                entries = new WeatherService().searchPlacesByCoordinates(latitude, longitude);
            }
            // Both searches return null when the service fails
            if (entries == null) entries = new ArrayList<>();
            // names is filled in the same order as entries, so a list index chosen in the dialog
            // maps straight back to its entry.
            names = new ArrayList<>();
            for(TileModels.TileEntry entry : entries) {
                names.add(entry.name);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void o) {
            // The progress dialog is dismissed before the result list is built; with no entries
            // the list dialog still opens, showing only its title.
            dialog.dismiss();
            MaterialDialog.Builder builder = new MaterialDialog.Builder(WeatherSetupActivity.this);
            builder.items(names.toArray(new CharSequence[names.size()]));
            builder.title(getString(R.string.results));
            builder.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                    // Example: with entries [A, B], tapping the second name gives which = 1, and
                    // B's value is returned as "location".
                    TileModels.TileEntry entry = entries.get(which);
                    getIntent().putExtra("location", entry.value);
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            });
            builder.show();
        }

        @Override
        public void onPreExecute() {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(WeatherSetupActivity.this);
            // Not cancelable, so the user cannot back out of the progress dialog while the search
            // runs; only onPostExecute closes it.
            builder.cancelable(false);
            builder.content(getString(R.string.loading));
            // Indeterminate progress, so the 100 maximum is not shown as a count.
            builder.progress(true, 100);
            dialog = builder.show();
        }
    }

    /**
     * Shows the name of each entry in results. Rows come from simple_list_item, and the parent of
     * the text1 label is the click target.
     */
    class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ItemHolder> {

        public class ItemHolder extends RecyclerView.ViewHolder {
            TextView label;

            public ItemHolder(View view) {
                super(view);
                label = (TextView) view.findViewById(android.R.id.text1);
                ((View) label.getParent()).setClickable(true);
                TypedValue resolvedAttr = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, resolvedAttr, true);
                ((View) label.getParent()).setBackgroundResource(resolvedAttr.resourceId);
            }
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        public ItemHolder inflateHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(WeatherSetupActivity.this).inflate(R.layout.simple_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, final int position) {
            holder.label.setText(results.get(position).name);
            ((View) holder.label.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row puts that entry's value into the activity's own intent as
                    // "location" and finishes with RESULT_OK, which ends the picker.
                    getIntent().putExtra("location", results.get(position).value);
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            });
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Config.BETA_MODE) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        // The client is only built here; it connects in onStart, so onConnected runs after the
        // activity starts.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .build();
        }
        useWeatherClient = getIntent().getBooleanExtra("bbc", false);
        setContentView(R.layout.activity_weather_setup);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.pick_location));
        // results must exist before the adapter is attached, because getItemCount reads its size.
        results = new ArrayList<>();
        adapter = new LocationAdapter();
        spinner = findViewById(R.id.spinner);
        nothingFound = findViewById(R.id.nothing_found);
        clearButton = findViewById(R.id.clear);
        final TextView searchField = (TextView) findViewById(R.id.search);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });
        // Each text change starts a fresh search and marks the previous task cancelled, so only
        // the latest query's results reach the list. Example: typing "Par" starts three tasks; the
        // first two still run in the background, but their onPostExecute skips the UI.
        searchField.addTextChangedListener(new TextWatcher() {
            public AsyncTask<Void, Void, Void> currentTask;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(currentTask != null) {
                    if(currentTask instanceof AlternateSearchTask) {
                        ((AlternateSearchTask) currentTask).cancelled = true;
                    } else if(currentTask instanceof SearchTask) {
                        ((SearchTask) currentTask).cancelled = true;
                    }
                }
                // Old matches are cleared and the spinner is shown at once, before the new task
                // returns.
                results.clear();
                nothingFound.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                spinner.setVisibility(View.VISIBLE);
                // An empty text, such as after a tap on the clear button, also starts a search.
                if(useWeatherClient) {
                    currentTask = new AlternateSearchTask(s).execute();
                } else {
                    currentTask = new SearchTask(s).execute();
                }

                // The clear button shows only while there is text to clear.
                if(!s.toString().isEmpty()) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.weather, menu);
        // The item reference is kept so the location callbacks and the auto-location dialog can
        // change its visibility later.
        locationMenuItem = menu.findItem(R.id.location);
        // Covers the order where the location fix came before the menu was created.
        if (hasLocation) {
            locationMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation finishes without setting a result; any other item opens the auto-location
        // dialog. Returning false does not mark the event as consumed.
        if (id == android.R.id.home) {
            finish();
        } else {
            showAutoLocationDialog();
        }

        return false;
    }

    private void showAutoLocationDialog() {
        // The coordinates are copied into finals when the dialog is built, so "just now" searches
        // around this fix even if lastLocation changes afterwards.
        if(lastLocation != null) {
            final double latitude = lastLocation.getLatitude();
            final double longitude = lastLocation.getLongitude();
            MaterialDialog.Builder b = new MaterialDialog.Builder(WeatherSetupActivity.this);
            b.title(getString(R.string.auto_location));
            b.content(getString(R.string.auto_location_content));
            b.positiveText(getString(R.string.auto_location_always));
            b.negativeText(getString(R.string.auto_location_just_now));
            b.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction action) {
                    // "Always" returns the fixed value "-1" as the location, in place of an entry
                    // value from a search.
                    getIntent().putExtra("location", "-1");
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            });
            b.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction action) {
                    // "Just now" runs a one-time coordinate search with the same service choice as
                    // the text search.
                    new LocationSearchTask(latitude, longitude, useWeatherClient).execute();
                }
            });
            b.show();
        } else {
            // Without a fix, a long toast says the location is unavailable and the menu item is
            // hidden again.
            me.drakeet.support.toast.ToastCompat.makeText(WeatherSetupActivity.this, getString(R.string.auto_location_unable), Toast.LENGTH_LONG).show();
            locationMenuItem.setVisible(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here triggers onConnected, or onConnectionFailed, each time the activity
        // starts.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // Disconnecting before super.onStop pairs with the connect in onStart, so the client is
        // connected only while the activity is started.
        googleApiClient.disconnect();
        super.onStop();
    }
}
