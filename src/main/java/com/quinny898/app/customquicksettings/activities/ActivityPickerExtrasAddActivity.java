/*
 * Edits one array- or list-typed extra that arrives as JSON under the "extra" intent key, with a
 * "type" code, a "name" and a "value" array, and returns the edited JSON under the same key.
 * onCreate copies the value array into the items string list, which the RecyclerView adapter reads
 * directly. The floating button adds entries through a validated dialog, and tapping a row offers
 * to delete it. Adding, deleting and editing the name all set modified, which onBackPressed reads
 * to decide whether to ask before leaving. Saving turns items back into typed JSON values
 * according to the type code and checks the name against the "titles" array from the intent.
 */
package com.quinny898.app.customquicksettings.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPickerExtrasAddActivity extends AppCompatActivity {

    /**
     * Set by adding, deleting and name edits; only onBackPressed reads it, to choose between
     * asking to save and leaving at once.
     */
    boolean modified = false;
    /**
     * Values kept as display strings in list order; JSON numbers become their String.valueOf form,
     * so 3 becomes "3". saveExtra parses them back to the element type.
     */
    List<String> items = new ArrayList<>();
    /**
     * Parsed once in onCreate; saveExtra overwrites "name" and "value" in place, so any other keys
     * pass through to the result unchanged.
     */
    JSONObject extraJson;
    private RecyclerView recyclerView;
    /**
     * Names of other extras, from the "titles" intent array, used by saveExtra to reject duplicate
     * names.
     */
    private String[] titles;

    /**
     * Checks run in order (non-empty name, a name not in titles unless it is the extra's own name,
     * at least one item) and the first failure stops the save. A JSONException also returns false,
     * so the screen stays open.
     */
    private boolean saveExtra() {
        EditText name = (EditText) findViewById(R.id.name);
        if (name.getText().toString().isEmpty()) {
            name.setError(getString(R.string.required));
            return false;
        } else if (Arrays.asList(titles).contains(name.getText().toString()) && !name.getText().toString().equals(extraJson.optString("name"))) {
            name.setError(getString(R.string.already_used));
            return false;
        } else if (items.size() == 0) {
            Snackbar.make(name, getString(R.string.items_required), Snackbar.LENGTH_LONG).show();
            return false;
        }
        try {
            extraJson.put("name", name.getText().toString());
            JSONArray valArray = new JSONArray();
            // Type codes, as getTypeLabel maps them: 5/6 int array/list, 7/8 long, 9/10 float,
            // 11/12 string. Any other code leaves valArray empty. A missing "type" throws
            // JSONException and the method returns false.
            switch (extraJson.getInt("type")) {
                case 5:
                case 6:
                    for (String s : items) {
                        valArray.put(Integer.parseInt(s));
                    }
                    break;
                case 7:
                case 8:
                    for (String s : items) {
                        valArray.put(Long.parseLong(s));
                    }
                    break;
                case 9:
                case 10:
                    for (String s : items) {
                        valArray.put(Double.parseDouble(s));
                    }
                    break;
                case 11:
                case 12:
                    for (String s : items) {
                        valArray.put(s);
                    }
                    break;
            }
            // Replaces the old value array whole, so deleted entries are gone from the result.
            extraJson.put("value", valArray);
            // The full JSON goes back as a string under "extra", the same key onCreate read it
            // from.
            setResult(RESULT_OK, new Intent().putExtra("extra", extraJson.toString()));
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Tries to parse one input as the element type of the given code, with the same groups as
     * saveExtra. For example, "12" is valid for 5, "1.5" is not valid for 5 but is for 9, and ""
     * is rejected for 11. Codes outside 5 to 12 reject every value.
     */
    private boolean isValidValue(String value, int type) {
        switch (type) {
            case 5:
            case 6:
                try {
                    Integer.parseInt(value);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            case 7:
            case 8:
                try {
                    Long.parseLong(value);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            case 9:
            case 10:
                try {
                    Float.parseFloat(value);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            case 11:
            case 12:
                try {
                    return !value.isEmpty();
                } catch (Exception e) {
                    return false;
                }
        }
        return false;
    }

    private void showAddDialog(final int type) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(getString(R.string.add));
        // The input callback does nothing; setting it only gives the dialog its text field, which
        // onPositive reads directly.
        builder.input(null, null, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
            }
        });
        builder.positiveText(getString(android.R.string.ok));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                String input = dialog.getInputEditText().getText().toString();
                if (isValidValue(input, type)) {
                    items.add(input);
                    modified = true;
                    // A full refresh is enough because the new entry is only appended at the end.
                    recyclerView.getAdapter().notifyDataSetChanged();
                    dialog.dismiss();
                } else {
                    // The dialog stays open with the error shown; this relies on
                    // autoDismiss(false) below.
                    dialog.getInputEditText().setError(getString(R.string.invalid));
                }
            }
        });
        builder.negativeText(getString(android.R.string.cancel));
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        // Without this, the dialog would close even on invalid input, so both buttons dismiss it
        // themselves.
        builder.autoDismiss(false);
        builder.show();
    }

    /**
     * index is the position captured when the row was bound. The full notifyDataSetChanged after
     * removal rebinds every row, so each row's captured position matches the shifted list.
     */
    private void showDeleteDialog(final int index) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(getString(R.string.delete_x, items.get(index)));
        builder.positiveText(getString(R.string.yes));
        builder.negativeText(getString(R.string.no));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                items.remove(index);
                recyclerView.getAdapter().notifyDataSetChanged();
                modified = true;
            }
        });
        builder.show();
    }

    /**
     * Gives the display name for a type code, used in the action bar title; unknown codes give an
     * empty string.
     */
    public String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case 0:
                label = getString(R.string.string);
                break;
            case 2:
                label = getString(R.string.integer);
                break;
            case 1:
                label = getString(R.string.bool);
                break;
            case 3:
                label = getString(R.string.long_s);
                break;
            case 4:
                label = getString(R.string.float_s);
                break;
            case 11:
                label = getString(R.string.string_array);
                break;
            case 5:
                label = getString(R.string.int_array);
                break;
            case 7:
                label = getString(R.string.long_array);
                break;
            case 9:
                label = getString(R.string.float_array);
                break;
            case 12:
                label = getString(R.string.string_list);
                break;
            case 6:
                label = getString(R.string.int_list);
                break;
            case 8:
                label = getString(R.string.long_list);
                break;
            case 10:
                label = getString(R.string.float_list);
                break;
        }
        return label;
    }

    @Override
    public void onBackPressed() {
        if (modified) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(getString(R.string.rearrange_save));
            builder.positiveText(getString(R.string.yes));
            builder.negativeText(getString(R.string.no));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // On success saveExtra has already set the result and finished. On false the
                    // screen stays open and the name error or snackbar is visible.
                    if (saveExtra()) finish();
                }
            });
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    finish();
                }
            });
            builder.show();
        } else {
            // Nothing changed, so the screen leaves without setting a result.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extras_add);

        try {
            // Any JSONException here or below, for example a missing "type", "value" or "name",
            // closes the screen through the catch at the end.
            extraJson = new JSONObject(getIntent().getStringExtra("extra"));
            DebugLog.log("CQSD2", extraJson.toString());

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Gather the intent extras
            final int type = extraJson.getInt("type");
            titles = getIntent().getStringArrayExtra("titles");

            getSupportActionBar().setTitle(getString(R.string.add_n, getTypeLabel(type)));

            JSONArray valJson = extraJson.getJSONArray("value");
            for (int i = 0; i < valJson.length(); i++) {
                items.add(String.valueOf(valJson.get(i)));
            }

            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new ItemAdapter());

            EditText name = (EditText) findViewById(R.id.name);
            // append leaves the cursor at the end of the existing name.
            if (extraJson.getString("name").length() > 0) {
                name.append(extraJson.getString("name"));
            }
            // The watcher is attached only after the stored name is filled in, so loading it does
            // not count as a change.
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    modified = true;
                }
            });

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // type is final so the click handler can pass the code read from the JSON.
                    showAddDialog(type);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rearrange, menu);
        // The inflated menu includes a reset item, which this screen hides.
        menu.findItem(R.id.reset).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.save:
                // The boolean is ignored here; on failure saveExtra has already shown why.
                saveExtra();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Reads items directly with no copy, so every change to items must be followed by
     * notifyDataSetChanged.
     */
    class ItemAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return items.size();
        }

        public ItemHolder createItemHolder(ViewGroup parent, int type) {
            View view = getLayoutInflater().inflate(R.layout.list_single_row, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return createItemHolder(parent, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }

        public void bindItem(ItemHolder holder, final int position) {
            holder.titleView.setText(items.get(position));
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(position);
                }
            });
        }

        public class ItemHolder extends RecyclerView.ViewHolder {
            View rowView;
            TextView titleView;

            public ItemHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                // Rows show text only, so the layout's icon is hidden.
                itemView.findViewById(R.id.icon).setVisibility(View.GONE);
                rowView = itemView;
            }
        }
    }
}
