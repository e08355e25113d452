/*
 * Lets the user pick an Android setting from the System, Global or Secure table, chosen by the
 * "table" extra, along with a value for it, and returns both to the caller in a result Intent.
 * onCreate either shows a confirmation warning or calls loadSettings directly. loadSettings runs
 * SettingsLoader, which fills the shared settings list by reflecting over key constants or, when
 * rooted, from a root shell listing. The list is then shown sorted in a RecyclerView. Tapping a
 * row or the floating button leads through the type, name and value dialogs, and only the value
 * dialog sets RESULT_OK and finishes.
 */
package com.quinny898.app.customquicksettings.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import eu.chainfire.libsuperuser.Shell;

public class SettingPickerActivity extends AppCompatActivity {
    /**
     * Selects the settings table: 0 is System, 1 is Global and 2 is Secure. Any other value
     * matches no switch case, so lookups return null and the loader leaves the list as it was.
     */
    private int table;
    /**
     * True when the caller only wants a setting to listen for. False means a new value is being
     * set, which first requires the warning dialog.
     */
    private boolean picker = false;
    /**
     * Replaced as a whole by SettingsLoader on its background thread. The adapter and editSetting
     * read it by position after loading.
     */
    private List<SettingEntry> settings = new ArrayList<>();
    /**
     * Kept in a field so the checkbox listener can reach the dialog's positive button once show()
     * has returned it.
     */
    private MaterialDialog warningDialog;

    /**
     * One row of the list: a setting key and its current value, typed as Integer, Long, Float or
     * String by the get*Setting lookups.
     */
    class SettingEntry {
        String key;
        Object value;

        public SettingEntry(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Second step of creating an entry: asks for a key name and passes defaultValue through to
     * showValueDialog as the type marker. autoDismiss is off, so an invalid name keeps the dialog
     * open with an error on the field.
     */
    private void showNameDialog(final Object defaultValue) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(picker ? getString(R.string.enter_setting_name) : getString(R.string.new_value));
        if (!picker) {
            builder.content(getString(R.string.enter_setting_name));
        }
        // The input callback does nothing; the text is read in the positive-button handler
        // instead, so that validation can refuse to close the dialog.
        builder.input(null,null,new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
            }
        });
        builder.positiveText(getString(android.R.string.ok));
        builder.negativeText(getString(R.string.cancel));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                EditText input = dialog.getInputEditText();
                String name = input.getText().toString();
                // Empty names and names containing ";" are rejected before any lookup.
                if (name.isEmpty() || name.contains(";")) {
                    input.setError(getString(R.string.invalid));
                    return;
                }
                // Without root, the name must already exist in the chosen table. With root, any
                // well-formed name is accepted unchecked.
                if(!getIntent().getBooleanExtra("isRooted",false)) {
                    Object setting = null;
                    switch(table) {

                        case 0:
                            setting = getSystemSetting(name);
                            break;
                        case 1:
                            setting = getGlobalSetting(name);
                            break;
                        case 2:
                            setting = getSecureSetting(name);
                            break;
                    }
                    // A missing key only marks the field in picker mode. In set-value mode the
                    // root explanation dialog opens and the name dialog stays open.
                    if (setting == null) {
                        if (picker) {
                            input.setError(getString(R.string.setting_not_found));
                        } else {
                            showRootError();
                        }
                        return;
                    } else {
                        showValueDialog(name, defaultValue);
                        dialog.dismiss();
                    }
                } else {
                    showValueDialog(name,defaultValue);
                    dialog.dismiss();
                }
            }
        });
        builder.autoDismiss(false);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
               dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Final step: collects the value, checks that it parses as the runtime type of "type" and
     * returns it. String.valueOf(type) prefills the field, so a new Integer shows "0", a new Float
     * shows "0.0", and an edited entry shows its current value.
     */
    private void showValueDialog(final String name, final Object type) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(picker ? getString(R.string.value_to_listen_for) : getString(R.string.new_value));
        builder.content(name);
        builder.input(String.valueOf(type), null,new  MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
            }
        });
        builder.positiveText(getString(android.R.string.ok));
        builder.negativeText(getString(R.string.cancel));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                EditText input = dialog.getInputEditText();
                String value = input.getText().toString();
                // Strings get only these checks; there is no parse step for them.
                if (value.isEmpty() || value.contains(";")) {
                    input.setError(getString(R.string.invalid));
                    return;
                }
                // The entered value must parse as the chosen type
                try {
                    if (type instanceof Integer) {
                        Integer.parseInt(value);
                    } else if (type instanceof Long) {
                        Long.parseLong(value);
                    } else if (type instanceof Float) {
                        Float.parseFloat(value);
                    }
                } catch(Exception e) {
                    input.setError(getString(R.string.invalid));
                    return;
                }
                // The type code follows the runtime class of "type": String gives 0, Integer 1,
                // Long 2 and Float 3. The value itself always travels as the text the user
                // entered, e.g. "1.5" with type 3.
                Intent result = new Intent();
                if (type instanceof String) {
                    result.putExtra("type", 0);
                }
                if (type instanceof Integer) {
                    result.putExtra("type", 1);
                }
                if (type instanceof Long) {
                    result.putExtra("type", 2);
                }
                if (type instanceof Float) {
                    result.putExtra("type", 3);
                }
                result.putExtra("value", value);
                result.putExtra("name", name);
                // The caller gets back the same table index it passed in.
                result.putExtra("table", table);
                setResult(Activity.RESULT_OK, result);
                dialog.dismiss();
                finish();
            }
        });
        builder.autoDismiss(false);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Tapping an existing row skips the type and name dialogs. The stored value's class picks the
     * type code, e.g. an Integer entry returns type 1.
     */
    private void editSetting(int position) {
        SettingEntry entry = settings.get(position);
        showValueDialog(entry.key, entry.value);
    }

    private void showWarningDialog() {
        warningDialog = new MaterialDialog.Builder(this).content(getString(R.string.setting_warning)).title(getString(R.string.warning)).negativeText(getString(R.string.cancel)).cancelable(false).positiveText(getString(android.R.string.ok))
                .positiveColor(getResources().getColor(R.color.divider)).autoDismiss(false).checkBoxPrompt(getString(R.string.i_understand),false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Colour and enabled state follow the checkbox, so unticking it disables
                        // OK again.
                        warningDialog.getActionButton(DialogAction.POSITIVE).setTextColor(isChecked ? getResources().getColor(R.color.accent) : getResources().getColor(R.color.divider));
                        warningDialog.getActionButton(DialogAction.POSITIVE).setEnabled(isChecked);

                    }
                }).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
              // Rechecks the box so that OK cannot load settings while it is unticked.
              if(dialog.isPromptCheckBoxChecked()) {
                  dialog.dismiss();
                  loadSettings();
              }
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
                dialog.isPromptCheckBoxChecked();
                finish();
            }
        }).show();
        // Runs after show() because the action button exists only on the built dialog. This makes
        // OK start disabled even though the checkbox starts unticked.
        warningDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    /**
     * First step of creating an entry. The chosen item index maps to a placeholder whose class
     * records the type: "" for String, 0 for Integer, 0L for Long and 0f for Float.
     */
    private void showTypeDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.items(getString(R.string.string),getString(R.string.integer),getString(R.string.long_s),getString(R.string.float_s));
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                Object placeholder = null;
                switch(which) {
                    case 0:
                        placeholder = "";
                        break;
                    case 1:
                        placeholder = Integer.valueOf(0);
                        break;
                    case 2:
                        placeholder = Long.valueOf(0);
                        break;
                    case 3:
                        placeholder = Float.valueOf(0);
                        break;
                }
                // The placeholder is later both the type marker and the prefill text in
                // showValueDialog.
                showNameDialog(placeholder);
            }
        });

        builder.title(getString(R.string.type));
        builder.negativeText(getString(R.string.cancel));
        builder.show();
    }

    /**
     * Shown in set-value mode when a name cannot be read without root.
     */
    private void showRootError() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(getString(R.string.setting_picker_root));
        builder.positiveText(getString(R.string.close));
        builder.show();
    }

    /**
     * Lists the shared settings field directly, so it must be created only after SettingsLoader
     * has filled that field.
     */
    class SettingsAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return settings.size();
        }
        class SettingsViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView titleView;
            TextView subtitleView;

            public SettingsViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.titleView = (TextView) itemView.findViewById(R.id.title);
                this.subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
                // Reuses the app-list row layout and hides its icon, since settings have none.
                itemView.findViewById(R.id.icon).setVisibility(View.GONE);
            }
        }

        public SettingsViewHolder  inflateViewHolder(ViewGroup parent, int position) {
            return new SettingsViewHolder(getLayoutInflater().inflate(R.layout.item_app, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindRow((SettingsViewHolder) holder, position);
        }

        public void bindRow(final SettingsViewHolder holder, int position) {
            holder.titleView.setText(settings.get(position).key);
            // String.valueOf shows the typed value, e.g. Float 1.0 appears as "1.0".
            holder.subtitleView.setText(String.valueOf(settings.get(position).value));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the row is clicked, not when it was bound, so it
                    // refers to the row's current place in the list.
                    editSetting(holder.getAdapterPosition());
                }
            });
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }
    }



    /**
     * Loads one table off the main thread between a blocking progress dialog (onPreExecute) and
     * the list setup (onPostExecute). "rooted" picks the shell listing over reflection.
     */
    class SettingsLoader extends AsyncTask<Void, Void, Void> {
        private final boolean rooted;
        private MaterialDialog dialog;

        public SettingsLoader(boolean rooted) {
            this.rooted = rooted;
        }

        protected Void loadInBackground(Void... params) {
            if(rooted) {
                switch(table) {
                    case 0:
                        settings = readSystemList();
                        break;
                    case 1:
                        settings = readGlobalList();
                        break;
                    case 2:
                        settings = readSecureList();
                        break;
                }
            } else {
                switch(table) {
                    case 0:
                        settings = readSystemFields();
                        break;
                    case 1:
                        settings = readGlobalFields();
                        break;
                    case 2:
                        settings = readSecureFields();
                        break;
                }
            }
            // Sorts by String.compareTo, which is case-sensitive: uppercase keys sort before
            // lowercase ones, e.g. "Z_KEY" before "a_key".
            Collections.sort(settings, new Comparator<SettingEntry>() {
                public int compareEntries(SettingEntry one, SettingEntry other) {
                    return one.key.compareTo(other.key);
                }

                @Override
                public int compare(SettingEntry one, SettingEntry other) {
                    return compareEntries(one, other);
                }
            });
            return null;
        }

        /**
         * Runs on the main thread after loading. It closes the progress dialog, attaches a fresh
         * adapter over the loaded list, and only then wires the add button, so new entries cannot
         * start before the list exists.
         */
        public void showSettings(Void aVoid) {
            dialog.dismiss();
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(SettingPickerActivity.this));
            SettingsAdapter adapter = new SettingsAdapter();
            recyclerView.setAdapter(adapter);
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTypeDialog();
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        public void onPostExecute(Void result) {
            showSettings(result);
        }

        @Override
        public void onPreExecute() {
            // The progress dialog cannot be cancelled, so the user waits until loading finishes.
            dialog = new MaterialDialog.Builder(SettingPickerActivity.this).content(getString(R.string.loading))
                    .progress(true, 100).cancelable(false).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rearrange);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.pick_setting));
        // Defaults to table 0 (System) and to set-value mode when the extras are absent.
        this.table = getIntent().getIntExtra("table",0);
        picker = getIntent().getBooleanExtra("picker", false);
        if (!picker) {
            showWarningDialog();
        } else {
            loadSettings();
        }
    }

    /**
     * Called from onCreate in picker mode, or from the warning dialog's OK. When the caller
     * reports root, the user chooses between the shell listing (yes) and reflection (no);
     * otherwise reflection is used.
     */
    public void loadSettings() {
        if(getIntent().getBooleanExtra("isRooted",false)) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(getString(R.string.get_settings_root));
            builder.positiveText(getString(R.string.yes));
            builder.negativeText(getString(R.string.no));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    new SettingsLoader(true).execute();
                }
            });
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    new SettingsLoader(false).execute();
                }
            });
            builder.show();
        } else {
            new SettingsLoader(false).execute();
        }
    }

    /**
     * Every menu item, including the home/up arrow, closes the activity without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return false;
    }

    /**
     * Tries int, then long, then float, then string, keeping the first that parses. For example
     * "1" gives Integer 1, "3000000000" gives Long, "1.5" gives Float and "abc" gives String. A
     * missing key ends as null from getString, and any runtime exception also leaves null.
     */
    public Object getGlobalSetting(String name) {
        Object value = null;
        try {
            try {
                value = Integer.valueOf(Settings.Global.getInt(getContentResolver(), name));
            } catch (Settings.SettingNotFoundException notInt) {
                try {
                    value = Long.valueOf(Settings.Global.getLong(getContentResolver(), name));
                } catch (Settings.SettingNotFoundException notLong) {
                    try {
                        value = Float.valueOf(Settings.Global.getFloat(getContentResolver(), name));
                    } catch (Settings.SettingNotFoundException notFloat) {
                        value = Settings.Global.getString(getContentResolver(), name);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return value;
    }

    /**
     * Same int, long, float, string cascade as getGlobalSetting, applied to the Secure table.
     */
    public Object getSecureSetting(String name) {
        Object value = null;
        try {
            try {
                value = Integer.valueOf(Settings.Secure.getInt(getContentResolver(), name));
            } catch (Settings.SettingNotFoundException notInt) {
                try {
                    value = Long.valueOf(Settings.Secure.getLong(getContentResolver(), name));
                } catch (Settings.SettingNotFoundException notLong) {
                    try {
                        value = Float.valueOf(Settings.Secure.getFloat(getContentResolver(), name));
                    } catch (Settings.SettingNotFoundException notFloat) {
                        value = Settings.Secure.getString(getContentResolver(), name);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return value;
    }

    /**
     * Same int, long, float, string cascade as getGlobalSetting, applied to the System table.
     */
    public Object getSystemSetting(String name) {
        Object value = null;
        try {
            try {
                value = Integer.valueOf(Settings.System.getInt(getContentResolver(), name));
            } catch (Settings.SettingNotFoundException notInt) {
                try {
                    value = Long.valueOf(Settings.System.getLong(getContentResolver(), name));
                } catch (Settings.SettingNotFoundException notLong) {
                    try {
                        value = Float.valueOf(Settings.System.getFloat(getContentResolver(), name));
                    } catch (Settings.SettingNotFoundException notFloat) {
                        value = Settings.System.getString(getContentResolver(), name);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return value;
    }

    /**
     * Treats every static field of Settings.Global whose value is a String as a key name. Each
     * name is looked up, and only those that resolve to a non-null value are kept.
     */
    public List<SettingEntry> readGlobalFields() {
        List<SettingEntry> results = new ArrayList<>();
        for (Field f : Settings.Global.class.getDeclaredFields()) {
            try {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof String) {
                    Object value = getGlobalSetting((String) f.get(null));
                    if (value != null) {
                        results.add(new SettingEntry((String) f.get(null), value));
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Reflection over the static String fields of Settings.Secure, kept only where
     * getSecureSetting finds a value.
     */
    public List<SettingEntry> readSecureFields() {
        List<SettingEntry> results = new ArrayList<>();
        for (Field f : Settings.Secure.class.getDeclaredFields()) {
            try {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof String) {
                    Object value = getSecureSetting((String) f.get(null));
                    if (value != null) {
                        results.add(new SettingEntry((String) f.get(null), value));
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Reflection over the static String fields of Settings.System, kept only where
     * getSystemSetting finds a value.
     */
    public List<SettingEntry> readSystemFields() {
        List<SettingEntry> results = new ArrayList<>();
        for (Field f : Settings.System.class.getDeclaredFields()) {
            try {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof String) {
                    Object value = getSystemSetting((String) f.get(null));
                    if (value != null) {
                        results.add(new SettingEntry((String) f.get(null), value));
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    // Keys are listed through a root shell as "key=value" lines
    public List<SettingEntry> readGlobalList() {
        List<SettingEntry> results = new ArrayList<>();
        for (String s : Shell.SU.run("settings list global")) {
            // Keeps the text before the first "=", e.g. "adb_enabled=1" gives "adb_enabled". The
            // value is then read again through the content resolver, so it comes back typed rather
            // than as shell text.
            String key = s.split("=")[0];
            Object value = getGlobalSetting(key);
            if (value != null) {
                results.add(new SettingEntry(key, value));
            }
        }
        return results;
    }

    public List<SettingEntry> readSecureList() {
        List<SettingEntry> results = new ArrayList<>();
        // Same parsing as readGlobalList, applied to the Secure table's listing.
        for (String s : Shell.SU.run("settings list secure")) {
            String key = s.split("=")[0];
            Object value = getSecureSetting(key);
            if (value != null) {
                results.add(new SettingEntry(key, value));
            }
        }
        return results;
    }

    public List<SettingEntry> readSystemList() {
        List<SettingEntry> results = new ArrayList<>();
        // Same parsing as readGlobalList, applied to the System table's listing.
        for (String s : Shell.SU.run("settings list system")) {
            String key = s.split("=")[0];
            Object value = getSystemSetting(key);
            if (value != null) {
                results.add(new SettingEntry(key, value));
            }
        }
        return results;
    }

}
