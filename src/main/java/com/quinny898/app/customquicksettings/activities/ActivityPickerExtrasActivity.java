/*
 * Lets the user edit a list of named, typed extras that arrive as a JSON array under the "extras"
 * intent key, and returns the edited array as the activity result under the same key. onCreate
 * parses the JSON into ExtraItem rows and a separate list of taken names, and ExtrasAdapter shows
 * the rows. The floating button adds a row, a tap edits one and a long press deletes one. Types
 * 0-4 are edited in dialogs that change the list in place; array and list types go through
 * ActivityPickerExtrasAddActivity, and its result is merged by rebuilding the JSON and parsing it
 * again. Each add, edit or delete sets a changed flag, so Back asks whether to save.
 */
package com.quinny898.app.customquicksettings.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the two lists that every dialog, the adapter and the result handler read and change, so
 * each change must keep extras and names in step and then refresh the adapter.
 */
public class ActivityPickerExtrasActivity extends AppCompatActivity
{
    /**
     * Starts as the intent's JSON. Each extra returned from ActivityPickerExtrasAddActivity
     * rewrites it from the current list, with that extra in the row it edited or appended.
     */
    private String extrasJson;
    /**
     * Assigned in onCreate only after the extras parse without error; the dialogs, delete and
     * result handler refresh the rows through its adapter.
     */
    private RecyclerView recyclerView;
    /**
     * Rows in display order. Adapter positions and the index passed to the dialogs and to
     * handleTypeChoice all point into this list.
     */
    List<ExtraItem> extras = new ArrayList<>();
    /**
     * Set by each add, edit, delete and merged result; onBackPressed reads it to decide whether to
     * ask about saving.
     */
    private boolean changed = false;
    /**
     * Taken names, used as a set: duplicate checks call contains, and the add activity receives it
     * as "titles". An edit removes the old name and appends the new one, so its order can differ
     * from extras and must not be read by position.
     */
    private List<String> names = new ArrayList<>();
    /** Row sent to ActivityPickerExtrasAddActivity for editing, -1 for a new extra. */
    private int editIndex = -1;

    /**
     * One row. type is the code 0-12 that parseExtras and formatExtraLabel switch on; value holds
     * the matching Java object (String, Boolean, Integer, Long, Float, a primitive or String
     * array, or a List); valueText is the display form, comma-joined for arrays; label is the
     * "type: name" title.
     */
    class ExtraItem
    {
        public String label;
        public String valueText;
        public Object value;
        public int type;
        public String name;

        /**
         * Serialises the row as {"name", "type", "value"}, the same shape parseExtras reads, so a
         * row survives the round trip through saveExtras or onActivityResult.
         */
        public JSONObject toJson()
        {
            JSONObject json = new JSONObject();
            try
            {
                json.put("name", name);
                json.put("type", type);
                // Arrays and lists must become JSONArray here; scalar values for types 0-4 pass
                // through unchanged.
                json.put("value", toJsonValue(value, type));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // A failed put gives null instead of a partial object, and callers put that null
                // into their arrays as it is.
                return null;
            }

            return json;
        }
    }

    /**
     * Turns the Java value of an array or list type into a JSONArray. Primitive arrays are copied
     * element by element into an Object list, each element boxed, and lists are wrapped directly.
     * Example: type 5 with int[]{3, 7} becomes [3,7]. Other type codes return the value untouched.
     */
    private Object toJsonValue(Object value, int type)
    {
        // Logs the type code and value before conversion.
        DebugLog.log("CQSD2", "T: " + type + " " + value);
        List<Object> list = new ArrayList<>();
        switch (type)
        {
            case 5:
                // Each int is boxed to Integer as it is assigned to the Object loop variable,
                // which is how the primitive array fits into a List<Object>.
                for (Object v : ((int[]) value))
                {
                    list.add(v);
                }
                value = new JSONArray(list);
                break;
            case 6:
            case 8:
            case 10:
            case 12:
                // Types 6, 8, 10 and 12 already hold a List from parseExtras, so the raw cast is
                // enough to wrap it.
                value = new JSONArray((List) value);
                break;
            case 7:
                // Same copy as case 5, for a long[] value.
                for (Object v : ((long[]) value))
                {
                    list.add(v);
                }
                value = new JSONArray(list);
                break;
            case 9:
                // Same copy, for a float[] value; each element is boxed as Float.
                for (Object v : ((float[]) value))
                {
                    list.add(v);
                }
                value = new JSONArray(list);
                break;
            case 11:
                // String[] elements need no boxing but still go through the list so that JSONArray
                // gets a List.
                for (Object v : ((String[]) value))
                {
                    list.add(v);
                }
                value = new JSONArray(list);
                break;
        }
        return value;
    }

    // Types 0-4 are edited in a dialog here, array and list types (5-12) in ActivityPickerExtrasAddActivity
    private void handleTypeChoice(int which, int index)
    {
        // which is a type code and index is the row position, or -1 to add. showAddDialog passes
        // the list position, which equals the type code because its labels are listed in code
        // order; a row tap passes the row's own type.
        switch (which)
        {
            case 0:
                showStringDialog(index);
                break;
            case 1:
                showBooleanDialog(index);
                break;
            case 2:
                showIntegerDialog(index);
                break;
            case 3:
                showLongDialog(index);
                break;
            case 4:
                showFloatDialog(index);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Kept in a field because the result callback only gets the returned extra's JSON
                // and must still know which row it replaces.
                editIndex = index;
                // An existing row is sent as its own JSON; a new one gets an empty template of the
                // same shape.
                if (index != -1)
                {
                    // Sends every taken name as "titles" and the row's JSON as "extra"; request
                    // code 1 is the one onActivityResult checks.
                    startActivityForResult(new Intent(this, ActivityPickerExtrasAddActivity.class).putExtra("titles", names.toArray(new String[names.size()])).putExtra("extra", extras.get(index).toJson().toString()), 1);
                }
                else
                {
                    // Template for a new extra: empty title, subtitle and name, the chosen type,
                    // and an empty value array.
                    JSONObject extra = new JSONObject();
                    try
                    {
                        extra.put("title", "");
                        extra.put("subtitle", "");
                        extra.put("name", "");
                        extra.put("type", which);
                        extra.put("value", new JSONArray());
                        startActivityForResult(new Intent(this, ActivityPickerExtrasAddActivity.class).putExtra("titles", names.toArray(new String[names.size()])).putExtra("extra", extra.toString()), 1);
                    }
                    catch (JSONException e)
                    {
                        // If building the template fails, no activity is started and nothing else
                        // changes.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds extras and names from a JSON array. Each object needs an integer "type" and a
     * string "name", and its "value" is read as that type; a missing or wrongly typed field throws
     * JSONException. Because both lists are cleared first and rows are appended one at a time, a
     * throw part-way leaves only the rows before the bad object.
     */
    private void parseExtras(String extrasJson) throws JSONException
    {
        JSONArray extras = new JSONArray(extrasJson);
        // Clearing matters when onActivityResult parses again: without it every row would be
        // appended a second time.
        this.extras.clear();
        names.clear();
        for (int i = 0; i < extras.length(); i++)
        {
            JSONObject object = extras.getJSONObject(i);
            int type = object.getInt("type");
            ExtraItem item = new ExtraItem();
            switch (type)
            {
                case 0:
                    // For a string the stored value and the display text are the same string.
                    item.valueText = object.getString("value");
                    item.value = object.getString("value");
                    break;
                case 1:
                    item.valueText = String.valueOf(object.getBoolean("value"));
                    item.value = object.getBoolean("value");
                    break;
                case 2:
                    item.valueText = String.valueOf(object.getInt("value"));
                    item.value = object.getInt("value");
                    break;
                case 3:
                    item.valueText = String.valueOf(object.getLong("value"));
                    item.value = object.getLong("value");
                    break;
                case 4:
                    // JSON numbers are read back as double; BigDecimal.valueOf uses the double's
                    // shortest decimal form before narrowing. Example: 0.1 gives the float 0.1,
                    // shown as "0.1".
                    float f = BigDecimal.valueOf(object.getDouble("value")).floatValue();
                    item.valueText = String.valueOf(f);
                    item.value = f;
                    break;
                case 5:
                    // array and strings declared here stay in scope for the later cases, because
                    // the whole switch body is one block; the later cases only reassign them.
                    JSONArray array = object.getJSONArray("value");
                    int[] ints = new int[array.length()];
                    String[] strings = new String[array.length()];
                    for (int j = 0; j < array.length(); j++)
                    {
                        ints[j] = array.getInt(j);
                        strings[j] = String.valueOf(array.getInt(j));
                    }
                    // Example: [1,2,3] gives valueText "1, 2, 3" and value int[]{1, 2, 3}.
                    item.valueText = TextUtils.join(", ", strings);
                    item.value = ints;
                    break;
                case 6:
                    array = object.getJSONArray("value");
                    // Same reading as case 5, but the value is kept as a List<Integer>.
                    List<Integer> listInts = new ArrayList<>();
                    strings = new String[array.length()];
                    for (int j = 0; j < array.length(); j++)
                    {
                        listInts.add(array.getInt(j));
                        strings[j] = String.valueOf(array.getInt(j));
                    }
                    item.valueText = TextUtils.join(", ", strings);
                    item.value = listInts;
                    break;
                case 7:
                    array = object.getJSONArray("value");
                    // Same as case 5, read with getLong into a long[].
                    long[] longs = new long[array.length()];
                    strings = new String[array.length()];
                    for (int j = 0; j < array.length(); j++)
                    {
                        longs[j] = array.getLong(j);
                        strings[j] = String.valueOf(array.getLong(j));
                    }
                    item.valueText = TextUtils.join(", ", strings);
                    item.value = longs;
                    break;
                case 8:
                    array = object.getJSONArray("value");
                    // Same as case 7, kept as a List<Long>.
                    List<Long> listLongs = new ArrayList<>();
                    strings = new String[array.length()];
                    for (int j = 0; j < array.length(); j++)
                    {
                        listLongs.add(array.getLong(j));
                        strings[j] = String.valueOf(array.getLong(j));
                    }
                    item.valueText = TextUtils.join(", ", strings);
                    item.value = listLongs;
                    break;
                case 9:
                    array = object.getJSONArray("value");
                    float[] floats = new float[array.length()];
                    strings = new String[array.length()];
                    for (int j = 0; j < array.length(); j++)
                    {
                        // Each element is narrowed to float the same way as case 4, and the
                        // display text comes from the narrowed float, so it shows what will
                        // actually be saved.
                        floats[j] = BigDecimal.valueOf(array.getDouble(j)).floatValue();
                        strings[j] = String.valueOf(floats[j]);
                    }
                    item.valueText = TextUtils.join(", ", strings);
                    item.value = floats;
                    break;
                case 10:
                    array = object.getJSONArray("value");
                    List<Float> listFloats = new ArrayList<>();
                    strings = new String[array.length()];
                    for (int j = 0; j < array.length(); j++)
                    {
                        // Reuses f, declared in case 4, for each element.
                        f = BigDecimal.valueOf(array.getDouble(j)).floatValue();
                        listFloats.add(f);
                        strings[j] = String.valueOf(f);
                    }
                    item.valueText = TextUtils.join(", ", strings);
                    item.value = listFloats;
                    break;
                case 11:
                    array = object.getJSONArray("value");
                    strings = new String[array.length()];
                    for (int j = 0; j < array.length(); j++)
                    {
                        strings[j] = array.getString(j);
                    }
                    item.valueText = TextUtils.join(", ", strings);
                    // The same String[] backs both valueText, through the join, and value.
                    item.value = strings;
                    break;
                case 12:
                    array = object.getJSONArray("value");
                    // Same reading as case 11, but the value is kept as a List<String>.
                    List<String> listStrings = new ArrayList<>();
                    strings = new String[array.length()];
                    for (int j = 0; j < array.length(); j++)
                    {
                        listStrings.add(array.getString(j));
                        strings[j] = array.getString(j);
                    }
                    item.valueText = TextUtils.join(", ", strings);
                    item.value = listStrings;
                    break;
            }
            // These steps run for every object, even one whose type matched no case; such a row
            // keeps a null value and valueText, and its label is ": " followed by the name.
            item.name = object.getString("name");
            // Names from the JSON are added without a duplicate check; only the dialogs reject
            // duplicates.
            names.add(item.name);
            item.label = formatExtraLabel(type, item.name);
            item.type = type;
            this.extras.add(item);
        }
    }

    /**
     * Serialises the rows in display order, returns them as the "extras" result (the same key
     * onCreate reads) and closes the activity.
     */
    private void saveExtras()
    {
        JSONArray array = new JSONArray();
        for (ExtraItem item : extras)
        {
            array.put(item.toJson());
        }
        setResult(RESULT_OK, new Intent().putExtra("extras", array.toString()));
        finish();
    }

    /**
     * pos is the adapter position captured when the row was bound; the dialog removes that row
     * only if the user confirms.
     */
    private void confirmDelete(final int pos)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(getString(R.string.delete_x, extras.get(pos).name));
        builder.positiveText(getString(R.string.yes));
        builder.negativeText(getString(R.string.no));
        builder.onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which)
            {
                // The name is removed first because it is read from the row that the next line
                // takes out of extras.
                names.remove(extras.get(pos).name);
                extras.remove(pos);
                // A full refresh rebinds every row, so the positions captured by the remaining
                // rows' listeners shift down to match the shortened list.
                recyclerView.getAdapter().notifyDataSetChanged();
                changed = true;
            }
        });
        builder.show();
    }

    /**
     * Builds a row title from the type's string resource and the name. Example: type 2 with name
     * "count" gives the integer resource text, then ": count". An unknown type leaves the prefix
     * empty, giving ": count".
     */
    public String formatExtraLabel(int type, String name)
    {
        String typeLabel = "";
        switch (type)
        {
            case 0:
                typeLabel = getString(R.string.string);
                break;
            case 1:
                typeLabel = getString(R.string.bool);
                break;
            case 2:
                typeLabel = getString(R.string.integer);
                break;
            case 3:
                typeLabel = getString(R.string.long_s);
                break;
            case 4:
                typeLabel = getString(R.string.float_s);
                break;
            case 5:
                typeLabel = getString(R.string.int_array);
                break;
            case 6:
                typeLabel = getString(R.string.int_list);
                break;
            case 7:
                typeLabel = getString(R.string.long_array);
                break;
            case 8:
                typeLabel = getString(R.string.long_list);
                break;
            case 9:
                typeLabel = getString(R.string.float_array);
                break;
            case 10:
                typeLabel = getString(R.string.float_list);
                break;
            case 11:
                typeLabel = getString(R.string.string_array);
                break;
            case 12:
                typeLabel = getString(R.string.string_list);
                break;
        }
        return typeLabel + ": " + name;
    }

    public void showAddDialog()
    {
        // The order must stay in step with the type codes 0-12, because the chosen position is
        // passed to handleTypeChoice as the type.
        CharSequence[] typeLabels = new CharSequence[]{
                getString(R.string.string),
                getString(R.string.bool),
                getString(R.string.integer),
                getString(R.string.long_s),
                getString(R.string.float_s),
                getString(R.string.int_array),
                getString(R.string.int_list),
                getString(R.string.long_array),
                getString(R.string.long_list),
                getString(R.string.float_array),
                getString(R.string.float_list),
                getString(R.string.string_array),
                getString(R.string.string_list)
        };
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.items(typeLabels);
        builder.itemsCallback(new MaterialDialog.ListCallback()
        {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
            {
                // -1 tells handleTypeChoice and the dialogs that this is a new extra.
                handleTypeChoice(position, -1);
            }
        });
        builder.negativeText(getString(R.string.cancel));
        builder.title(getString(R.string.add_extra));
        builder.show();
    }

    /**
     * Add or edit dialog for a string extra; index -1 adds, otherwise it edits that row. The
     * integer, long, float and boolean dialogs follow the same steps: prefill when editing,
     * validate name then value on OK, then append a new row or update the row in place, refresh
     * the list and set changed.
     */
    public void showStringDialog(final int index)
    {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // The same dialog_extra_inputs layout serves all scalar dialogs; each one changes the
        // value field's input type or visibility.
        View layout = getLayoutInflater().inflate(R.layout.dialog_extra_inputs, null);
        final EditText name = (EditText) layout.findViewById(R.id.name);
        final EditText value = (EditText) layout.findViewById(R.id.value);
        builder.title(getString(R.string.string));
        if (index != -1)
        {
            // append puts the old value in with the cursor at its end.
            value.append(String.valueOf(extras.get(index).value));
        }
        if (index != -1)
        {
            name.append(extras.get(index).name);
        }
        // false passed with the view: the content is set as it is, not wrapped in a scroll view by
        // the dialog.
        builder.customView(layout, false);
        builder.positiveText(getString(android.R.string.ok));
        // With auto dismiss off, the dialog stays open when validation sets an error, so each
        // button callback has to dismiss it explicitly.
        builder.autoDismiss(false);
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                dialog.dismiss();
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                // Read before validation but only used once all checks pass.
                String v = value.getText().toString();
                // An empty name is refused before the duplicate check.
                if (name.getText().toString().isEmpty())
                {
                    name.setError(getString(R.string.required));
                }
                // An extra being edited may keep its own name
                else if (names.contains(name.getText().toString()) && (index == -1 || !name.getText().toString().equals(extras.get(index).name)))
                {
                    name.setError(getString(R.string.already_used));
                }
                else if (value.getText().toString().isEmpty())
                {
                    // An empty string value is refused, so a string extra always has some text.
                    value.setError(getString(R.string.required));
                }
                else
                {
                    // New row: appended to both lists, so it shows at the bottom.
                    if (index == -1)
                    {
                        ExtraItem item = new ExtraItem();
                        item.type = 0;
                        item.name = name.getText().toString();
                        item.label = formatExtraLabel(0, item.name);
                        item.valueText = v;
                        item.value = v;
                        names.add(item.name);
                        extras.add(item);
                    }
                    else
                    {
                        // Editing updates the row object in place. The type stays the same; the
                        // old name is removed from names before the new one is added, so a rename
                        // frees the old name.
                        ExtraItem item = extras.get(index);
                        names.remove(item.name);
                        item.name = name.getText().toString();
                        names.add(item.name);
                        item.label = formatExtraLabel(item.type, item.name);
                        item.valueText = v;
                        item.value = v;
                    }
                    // Refresh, close and mark changed only on success; on an error the dialog
                    // stays open with the field error shown.
                    recyclerView.getAdapter().notifyDataSetChanged();
                    dialog.dismiss();
                    changed = true;
                }
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                dialog.dismiss();
            }
        });
        builder.negativeText(getString(R.string.cancel));
        builder.show();
    }

    /**
     * Integer version of the string dialog. The value is parsed on OK and stored as an Integer.
     */
    public void showIntegerDialog(final int index)
    {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_extra_inputs, null);
        final EditText name = (EditText) layout.findViewById(R.id.name);
        final EditText value = (EditText) layout.findViewById(R.id.value);
        // Numeric keyboard for the value field; the text is still parsed on OK.
        value.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.title(getString(R.string.integer));
        if (index != -1)
        {
            value.append(String.valueOf(extras.get(index).value));
        }
        if (index != -1)
        {
            name.append(extras.get(index).name);
        }
        builder.customView(layout, false);
        builder.positiveText(getString(android.R.string.ok));
        builder.autoDismiss(false);
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                dialog.dismiss();
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                if (name.getText().toString().isEmpty())
                {
                    name.setError(getString(R.string.required));
                }
                else if (names.contains(name.getText().toString()) && (index == -1 || !name.getText().toString().equals(extras.get(index).name)))
                {
                    name.setError(getString(R.string.already_used));
                }
                else if (value.getText().toString().isEmpty())
                {
                    value.setError(getString(R.string.required));
                }
                else
                {
                    try
                    {
                        // Out-of-range text throws NumberFormatException, which the catch below
                        // turns into an invalid-value error. Example: "3000000000" is refused
                        // here, though the long dialog accepts it.
                        Integer v = Integer.parseInt(value.getText().toString());
                        if (index == -1)
                        {
                            ExtraItem item = new ExtraItem();
                            item.type = 2;
                            item.name = name.getText().toString();
                            item.label = formatExtraLabel(2, item.name);
                            item.valueText = String.valueOf(v);
                            item.value = v;
                            names.add(item.name);
                            extras.add(item);
                        }
                        else
                        {
                            ExtraItem item = extras.get(index);
                            names.remove(item.name);
                            item.name = name.getText().toString();
                            names.add(item.name);
                            item.label = formatExtraLabel(item.type, item.name);
                            item.valueText = String.valueOf(v);
                            item.value = v;
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                        dialog.dismiss();
                        changed = true;
                    }
                    catch (Exception e)
                    {
                        // Catches any exception in the try, not only parse errors, and leaves the
                        // dialog open.
                        value.setError(getString(R.string.invalid));
                    }

                }
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                dialog.dismiss();
            }
        });
        builder.negativeText(getString(R.string.cancel));
        builder.show();
    }

    /**
     * Long version of the integer dialog, with the same checks, storing a Long.
     */
    public void showLongDialog(final int index)
    {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_extra_inputs, null);
        final EditText name = (EditText) layout.findViewById(R.id.name);
        final EditText value = (EditText) layout.findViewById(R.id.value);
        value.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.title(getString(R.string.long_s));
        if (index != -1)
        {
            value.append(String.valueOf(extras.get(index).value));
        }
        if (index != -1)
        {
            name.append(extras.get(index).name);
        }
        builder.customView(layout, false);
        builder.positiveText(getString(android.R.string.ok));
        builder.autoDismiss(false);
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                dialog.dismiss();
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                if (name.getText().toString().isEmpty())
                {
                    name.setError(getString(R.string.required));
                }
                else if (names.contains(name.getText().toString()) && (index == -1 || !name.getText().toString().equals(extras.get(index).name)))
                {
                    name.setError(getString(R.string.already_used));
                }
                else if (value.getText().toString().isEmpty())
                {
                    value.setError(getString(R.string.required));
                }
                else
                {
                    try
                    {
                        // Accepts anything within the long range, so "3000000000" is valid here.
                        Long v = Long.parseLong(value.getText().toString());
                        if (index == -1)
                        {
                            ExtraItem item = new ExtraItem();
                            item.type = 3;
                            item.name = name.getText().toString();
                            item.label = formatExtraLabel(3, item.name);
                            item.valueText = String.valueOf(v);
                            item.value = v;
                            names.add(item.name);
                            extras.add(item);
                        }
                        else
                        {
                            ExtraItem item = extras.get(index);
                            names.remove(item.name);
                            item.name = name.getText().toString();
                            names.add(item.name);
                            item.label = formatExtraLabel(item.type, item.name);
                            item.valueText = String.valueOf(v);
                            item.value = v;
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                        dialog.dismiss();
                        changed = true;
                    }
                    catch (Exception e)
                    {
                        value.setError(getString(R.string.invalid));
                    }

                }
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                dialog.dismiss();
            }
        });
        builder.negativeText(getString(R.string.cancel));
        builder.show();
    }

    /**
     * Float version of the integer dialog: the value is parsed as a double and narrowed to float.
     */
    public void showFloatDialog(final int index)
    {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_extra_inputs, null);
        final EditText name = (EditText) layout.findViewById(R.id.name);
        final EditText value = (EditText) layout.findViewById(R.id.value);
        // The decimal flag lets the keyboard type a decimal point.
        value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.title(getString(R.string.float_s));
        if (index != -1)
        {
            value.append(String.valueOf(extras.get(index).value));
        }
        if (index != -1)
        {
            name.append(extras.get(index).name);
        }
        builder.customView(layout, false);
        builder.positiveText(getString(android.R.string.ok));
        builder.autoDismiss(false);
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                dialog.dismiss();
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                if (name.getText().toString().isEmpty())
                {
                    name.setError(getString(R.string.required));
                }
                else if (names.contains(name.getText().toString()) && (index == -1 || !name.getText().toString().equals(extras.get(index).name)))
                {
                    name.setError(getString(R.string.already_used));
                }
                else if (value.getText().toString().isEmpty())
                {
                    value.setError(getString(R.string.required));
                }
                else
                {
                    try
                    {
                        // Parses as double, then narrows to float through BigDecimal. Example:
                        // "2.25" becomes 2.25f; "." throws and is reported as invalid.
                        Float v = new BigDecimal(Double.parseDouble(value.getText().toString())).floatValue();
                        if (index == -1)
                        {
                            ExtraItem item = new ExtraItem();
                            item.type = 4;
                            item.name = name.getText().toString();
                            item.label = formatExtraLabel(4, item.name);
                            item.valueText = String.valueOf(v);
                            item.value = v;
                            names.add(item.name);
                            extras.add(item);
                        }
                        else
                        {
                            ExtraItem item = extras.get(index);
                            names.remove(item.name);
                            item.name = name.getText().toString();
                            names.add(item.name);
                            item.label = formatExtraLabel(item.type, item.name);
                            item.valueText = String.valueOf(v);
                            item.value = v;
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                        dialog.dismiss();
                        changed = true;
                    }
                    catch (Exception e)
                    {
                        value.setError(getString(R.string.invalid));
                    }

                }
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                dialog.dismiss();
            }
        });
        builder.negativeText(getString(R.string.cancel));
        builder.show();
    }

    /**
     * Boolean version: the text value field is hidden and the switch from the same layout takes
     * its place. There is no empty-value check, because the switch is always either on or off.
     */
    public void showBooleanDialog(final int index)
    {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_extra_inputs, null);
        final EditText name = (EditText) layout.findViewById(R.id.name);
        final EditText value = (EditText) layout.findViewById(R.id.value);
        value.setVisibility(View.GONE);
        final Switch s = (Switch) layout.findViewById(R.id.sw);
        s.setVisibility(View.VISIBLE);
        builder.title(getString(R.string.bool));
        builder.customView(layout, false);
        if (index != -1)
        {
            // The cast holds because parseExtras and this dialog both store type 1 values as
            // Boolean.
            s.setChecked((Boolean) extras.get(index).value);
        }
        if (index != -1)
        {
            name.append(extras.get(index).name);
        }
        builder.positiveText(getString(android.R.string.ok));
        builder.autoDismiss(false);
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                dialog.dismiss();
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                // A new extra defaults to false, since the switch starts unchecked.
                Boolean v = s.isChecked();
                if (name.getText().toString().isEmpty())
                {
                    name.setError(getString(R.string.required));
                }
                else if (names.contains(name.getText().toString()) && (index == -1 || !name.getText().toString().equals(extras.get(index).name)))
                {
                    name.setError(getString(R.string.already_used));
                }
                else
                {
                    if (index == -1)
                    {
                        ExtraItem item = new ExtraItem();
                        item.type = 1;
                        item.name = name.getText().toString();
                        item.label = formatExtraLabel(1, item.name);
                        item.valueText = String.valueOf(v);
                        item.value = v;
                        names.add(item.name);
                        extras.add(item);
                    }
                    else
                    {
                        ExtraItem item = extras.get(index);
                        names.remove(item.name);
                        item.name = name.getText().toString();
                        names.add(item.name);
                        item.label = formatExtraLabel(item.type, item.name);
                        item.valueText = String.valueOf(v);
                        item.value = v;
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                    dialog.dismiss();
                    changed = true;
                }
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction action)
            {
                dialog.dismiss();
            }
        });
        builder.negativeText(getString(R.string.cancel));
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves the list, the changed flag and editIndex as they
        // were.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 1)
            {
                try
                {
                    // Rebuilds both extras and names from the current list with the returned extra
                    // in place of the row it edited (editIndex), or appended at the end for a new
                    // one. A JSONException here leaves the list as it was.
                    JSONArray extras = new JSONArray();
                    for (ExtraItem item : this.extras) extras.put(item.toJson());
                    // JSONArray.put(index, value) replaces the entry at an existing index.
                    // Example: with three rows, a new extra goes to index 3 and becomes a fourth
                    // row; an edit of row 1 replaces entry 1.
                    extras.put(editIndex == -1 ? extras.length() : editIndex, new JSONObject(data.getStringExtra("extra")));
                    extrasJson = extras.toString();
                    DebugLog.log("CQSD", extras.toString());
                    // Parsing again rebuilds names too, and every row has just made a round trip
                    // through toJson.
                    parseExtras(extras.toString());
                    changed = true;
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With unsaved changes, asks whether to save; yes returns the extras, no closes without
     * setting a result, so the caller gets the default cancelled result.
     */
    @Override
    public void onBackPressed()
    {
        if (changed)
        {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(getString(R.string.rearrange_save));
            builder.positiveText(getString(R.string.yes));
            builder.negativeText(getString(R.string.no));
            builder.onPositive(new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which)
                {
                    saveExtras();
                    finish();
                }
            });
            builder.onNegative(new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which)
                {
                    finish();
                }
            });
            builder.show();
        }
        else
        {
            finish();
        }
    }

    /**
     * Reads the "extras" JSON, parses it, then sets up the list and the add button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.extras));
        extrasJson = getIntent().getStringExtra("extras");
        try
        {
            // Parsing comes before setContentView. On a JSONException the layout, the list and the
            // button are never set up, and only the stack trace is printed.
            parseExtras(extrasJson);
            setContentView(R.layout.activity_extras);
            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new ExtrasAdapter());
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showAddDialog();
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Uses the menu_rearrange menu with its reset item hidden, so only save and home are
        // handled below.
        getMenuInflater().inflate(R.menu.menu_rearrange, menu);
        menu.findItem(R.id.reset).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home goes through onBackPressed so the unsaved-changes prompt applies; save returns the
        // extras without asking.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                saveExtras();
                break;
        }

        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    /**
     * Reads the outer extras list directly and holds no copy, so any change to that list must be
     * followed by a call to notifyDataSetChanged.
     */
    class ExtrasAdapter extends RecyclerView.Adapter<ExtrasAdapter.ViewHolder>
    {
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            TextView titleView;
            TextView subtitleView;
            View rowView;

            public ViewHolder(View itemView)
            {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
                rowView = itemView;
                // The shared item_app row layout has an icon that these rows do not use.
                itemView.findViewById(R.id.icon).setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount()
        {
            // Runs whenever the RecyclerView asks for the count, so the explaination view appears
            // once the last row is deleted and hides again when a row is added.
            findViewById(R.id.explaination).setVisibility(extras.size() == 0 ? View.VISIBLE : View.GONE);
            return extras.size();
        }

        public ViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching; the RecyclerView adds the view itself.
            View itemView = getLayoutInflater().inflate(R.layout.item_app, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            bindHolder(holder, position);
        }

        public void bindHolder(ViewHolder holder, int position)
        {
            // The row and its position are captured in final locals so that the click listeners
            // made below can use them.
            final ExtraItem item = extras.get(position);
            final int index = position;
            holder.titleView.setText(item.label);
            holder.subtitleView.setText(item.valueText);
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the editor for this row's type in edit mode: a dialog for types 0-4,
                    // ActivityPickerExtrasAddActivity for the rest.
                    handleTypeChoice(item.type, index);
                }
            });
            holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Uses the position from the last bind, which the refresh after every change
                    // keeps current.
                    confirmDelete(position);
                    return true;
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Builds the holder through createHolder.
            return createHolder(parent, viewType);
        }
    }

}
