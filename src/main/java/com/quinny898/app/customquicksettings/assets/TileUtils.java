/*
 * Static helpers for a quick-settings tile app. They turn a tile's icon spec into a drawable, a
 * bitmap or PNG bytes, map a tile's stored click type to a readable label and to an Intent, and
 * probe device features, system settings and SystemUI resources. They also include a small decoder
 * for compiled binary XML, plus date, file and mobile-data-usage helpers. A tile is a JSONObject:
 * sendTileBroadcast reads its fields, renders its icon through loadTileIcon, drawableToBitmap and
 * renderTileIconPng, and broadcasts the result, while launchAction starts what createActionIntent
 * builds. Static state is limited to drawableInflater and the public fields read by
 * decodeBinaryXml and appendIndented.
 */
package com.quinny898.app.customquicksettings.assets;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v7.widget.AppCompatDrawableManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import com.quinny898.app.customquicksettings.RemoteViewActivity;
import com.quinny898.app.customquicksettings.WidgetActivity;
import com.quinny898.app.customquicksettings.activities.DialogActivity;
import com.quinny898.app.customquicksettings.activities.PermissionsActivity;
import com.quinny898.app.customquicksettings.activities.ShellActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static members; each method that needs resources, settings or system services takes a
 * Context argument.
 */
public class TileUtils {
    /**
     * Obtained once when the class loads and used only by loadDrawable; loadIconBitmap calls
     * AppCompatDrawableManager.get() itself instead.
     */
    private static AppCompatDrawableManager drawableInflater = AppCompatDrawableManager.get();
    /**
     * decodeBinaryXml compares little-endian words read by readLeInt against these three codes to
     * choose the record type. The fields are public and not final, so assigning them elsewhere
     * changes what the decoder recognises.
     */
    public static int END_NAMESPACE_CODE =    0x00100101;
    public static int START_ELEMENT_CODE =    0x00100102;
    public static int END_ELEMENT_CODE =      0x00100103;
    /**
     * appendIndented takes a prefix of two spaces per depth level from this string, capped at its
     * length, so very deep nesting stops indenting any further.
     */
    public static String INDENT = "                                             ";

    /**
     * Moves the cursor to the row whose DTSTART comes soonest after now, or returns null when it
     * has no rows.
     */
    public static Cursor moveToNextEvent(Cursor cursor) {
        assert cursor != null;

        // Maps each column name to its index so DTSTART is found by name whatever projection
        // produced the cursor.
        final Map<String, Integer> columns = new HashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            columns.put(cursor.getColumnName(i), i);
        }

        // An empty cursor makes moveToFirst false and the method returns null;
        // createNextEventIntent then falls back to the plain calendar view.
        if (cursor.moveToFirst()) {
            long smallestDelta = Long.MAX_VALUE;
            int smallestPos = -1;
            do {
                // The current time is read again for every row, and rows keep their query order,
                // so on a tie the earlier row wins because the comparison is strict. Example:
                // DTSTART values of now plus two hours and now plus 30 minutes give deltas of
                // about 7,200,000 and 1,800,000 ms, so the second row is kept. A start in the past
                // gives a negative delta and would rank before any future row; the query in
                // createNextEventIntent only returns starts from now on.
                Date d = new Date();
                long deltaWithNow = cursor.getLong(columns.get(CalendarContract.Events.DTSTART)) - d.getTime();
                if (deltaWithNow < smallestDelta) {
                    smallestDelta = deltaWithNow;
                    smallestPos = cursor.getPosition();
                }
            } while (cursor.moveToNext());
            // The first row always replaces the Long.MAX_VALUE starting value, so smallestPos is a
            // real row here. The same cursor object comes back positioned on that row, and the
            // caller stays responsible for closing it.
            cursor.moveToPosition(smallestPos);
        } else {
            cursor = null;
        }
        return cursor;
    }

    /**
     * Returns the drawable's own bitmap when it can. Otherwise it draws the drawable at its
     * intrinsic size into a new ARGB_8888 bitmap, so colour filters and tints are applied to the
     * pixels.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // The drawable's own bitmap is returned, not a copy. A BitmapDrawable with no bitmap,
            // or with a colour filter such as a tile's dark tint, falls through and is drawn instead.
            if(bitmapDrawable.getBitmap() != null && bitmapDrawable.getColorFilter() == null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // A null drawable yields a fully transparent 1x1 bitmap instead of an exception, so
        // renderTileIconPng still produces a PNG when loadTileIcon finds nothing.
        if(drawable == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            // Drawables without an intrinsic size, such as plain colour drawables, report zero or
            // negative dimensions and are drawn into a 1x1 bitmap, which keeps createBitmap from
            // throwing.
            if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);
            // setBounds changes the passed drawable's own bounds, which the caller sees after this
            // returns.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which
     * yields a transparent 1x1 bitmap. Bytes that decode but are not an image make BitmapFactory
     * return null, and that null is returned as is.
     */
    public static Bitmap decodeBase64Bitmap(String encoded) {
        Bitmap bmp;
        try {
            byte[] imageAsBytes = Base64.decode(encoded, Base64.DEFAULT);
            bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes
                    .length);
        } catch (IllegalArgumentException e) {
            bmp = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
        }
        return bmp;
    }

    /**
     * Builds the icon for a tile from iconType and iconExtra. Type 1 is a drawable resource name,
     * type 2 is a package whose app icon is used, and type 3 is a Base64-encoded image. Any other
     * type, or an unknown package for type 2, returns null. When darkTheme is set, the icon is
     * tinted with tile_tint_dark; sendTileBroadcast passes the tile's greyed flag here.
     */
    public static Drawable loadTileIcon(int iconType, String iconExtra, Context context, boolean darkTheme) {
        Drawable d = null;
        if(iconType==1) {
            // Hyphens become underscores because Android resource names cannot contain hyphens, so
            // an iconExtra of "signal-wifi" looks up "signal_wifi". A missing name falls back to
            // the launcher icon inside getDrawableByName.
            d = getDrawableByName(iconExtra.replace("-", "_"), context);
            if (darkTheme) {
                TileUtils.tintDrawable(d, context.getResources().getColor(R.color.tile_tint_dark));
            }
        } else if(iconType==2) {
            try {
                d = context.getPackageManager().getApplicationIcon(iconExtra);
                if (darkTheme) {
                    TileUtils.tintDrawable(d, context.getResources().getColor(R.color.tile_tint_dark));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if(iconType==3) {
            Bitmap bmp = decodeBase64Bitmap(iconExtra);
            d = new BitmapDrawable(context.getResources(), bmp);
            if (darkTheme) {
                TileUtils.tintDrawable(d, context.getResources().getColor(R.color.tile_tint_dark));
            }
        }
        return d;
    }

    public static Drawable loadDrawable(Context context, int id) {
        return drawableInflater.getDrawable(context, id);
    }

    /**
     * SRC_IN keeps the drawable's alpha mask and paints every visible pixel in the given colour,
     * so any icon becomes a flat silhouette. The filter is set on the passed instance, which is
     * also returned.
     */
    public static Drawable tintDrawable(Drawable d, int color) {
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }

    /**
     * The unit index is the whole part of log base 1024 of the value. Example: 1536 gives
     * log10(1536)/log10(1024) ≈ 1.06, so index 1, 1536/1024 = 1.5, and the result is "1.5 KB".
     * Values up to two decimals are kept and thousands are grouped. Zero or negative input returns
     * "0B" with no space, unlike every other result.
     */
    public static String formatBytes(long bytes) {
        if (bytes <= 0) return "0B";
        String[] units = { "B", "KB", "MB", "GB", "TB", "EB" };
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(bytes / Math
                .pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String getFilesDirPath(Context context) {
        // The trailing slash lets callers append a file name directly.
        return context.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * Returns the package's display label, or an empty string when the package is not installed;
     * the NameNotFoundException is only printed.
     */
    public static String getAppLabel(Context c, String packageName) {
        PackageManager packageManager = c.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInfo == null) {
            return "";
        } else {
            return (String) packageManager.getApplicationLabel(applicationInfo);
        }
    }

    /**
     * Picks a human-readable label for a tile's short click from its shortClickType, defaulting to
     * the do_nothing string. Branch order matters: any type that is a key in
     * toggle_click_actions.json takes that asset's label before the widget, componentName and
     * later branches are reached. Both asset files are loaded on every call. JSONException from a
     * missing required key, such as shortClickExtra for the launch types or switchList once that
     * branch is reached, propagates to the caller.
     */
    public static String getShortClickLabel(Context context, JSONObject object) throws JSONException{
        String type= object.getString("shortClickType");
        DebugLog.log("CQSDSH", type);
        String text = context.getString(R.string.do_nothing);
        JSONObject presetObject = AssetJsonLoader.loadJsonObject(context, "preset_triggers.json");
        JSONObject toggleClickObject = AssetJsonLoader.loadJsonObject(context, "toggle_click_actions.json");

        if (type.equals("intent")) {
            text = context.getString(R.string.launch)+" "+getAppLabel(context, object.getString("shortClickExtra"));
        }else if (type.equals("packagedIntent")) {
            text = context.getString(R.string.launch_shortcut);
        }else if (type.equals("packagedIntentC") || type.equals("rootCommandC")) {
            text = context.getString(R.string.launch_activity);
        }else if (type.equals("packagedIntentA") || type.equals("rootCommandA")) {
            text = context.getString(R.string.launch_app_shortcut);
        }else if (type.equals("shellCommand")) {
            text = context.getString(R.string.run_command);
        }else if (type.equals("rootCommand")) {
            text = context.getString(R.string.run_command_root);
        }else if (type.equals("settingSystem")) {
            text = context.getString(R.string.change_system_setting);
        }else if (type.equals("settingGlobal")) {
            text = context.getString(R.string.change_global_setting);
        }else if (type.equals("settingSecure")) {
            text = context.getString(R.string.change_secure_setting);
        }else if (type.equals("legacyToggle") || type.equals("legacyRootToggle") || type.equals("legacyIntent") || type.equals("powerOption")) {
            text = context.getString(R.string.legacy_tile);
        }else if (toggleClickObject.has(type)) {
            DebugLog.log("CQSDSH", "good");
            text = getResourceString(toggleClickObject.getJSONObject(type).getString("label"), context);
        }else if (type.equals("widget")) {
            text = context.getString(R.string.click_widget);
        }else if (type.equals("widgetview")) {
            text = context.getString(R.string.show_widget);
        }else if (type.equals("componentName")) {
            PackageManager packageManager = context.getPackageManager();
            String extra = object.getString("shortClickExtra");
            try {
                // The extra is "package/class", split at the slash. An activity that no longer
                // exists leaves the do_nothing label.
                ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(extra.split("/")[0], extra.split("/")[1]), 0);
                text = context.getString(R.string.launch)+" "+activityInfo.loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else if (object.getString("switchList").startsWith("live")) {
            JSONObject p1 = presetObject.getJSONObject(object.getString("presetName"));
            text = context.getString(R.string.show)+" "+getResourceString(p1.getString("short_label"), context);
        }else if (type.equals("settingsIntent")) {
            Intent intent = new Intent(object.getString("shortClickExtra"));
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.GET_META_DATA);
            text = context.getString(R.string.launch)+" "+resolveInfo.loadLabel(context.getPackageManager());
        }else if (type.equals("website")) {
            text = context.getString(R.string.open)+" "+object.getString("shortClickExtra");
        }else if ((object.has("presetName") && presetObject.has(object.getString("presetName")))) {
            text = getResourceString(presetObject.getJSONObject(object.getString("presetName")).getString("short_label"), context);
        }else {
            DebugLog.log("CQSDSH", "start");
            try {
                // Fallback search across every preset for one whose short_action equals the type
                // and whose short_extra equals shortClickExtra read as an integer. The loop does
                // not stop at a match, so the last matching preset wins. Any exception, such as a
                // non-numeric extra, ends the search and keeps the label set so far. Example: a
                // default tile from createDefaultTile has an empty shortClickExtra, so parseInt
                // throws and do_nothing is returned.
                Iterator<String> iterator = presetObject.keys();
                while(iterator.hasNext()) {
                    JSONObject p1 = presetObject.getJSONObject(iterator.next());
                    if (p1.getString("short_action").equals(type) && p1.getInt("short_extra") == Integer.parseInt(object.getString("shortClickExtra"))) {
                        text = getResourceString(p1.getString("short_label"), context);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return text;
    }

    public static String encodeBitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int compressQuality) {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        // The quality argument is passed through as given; PNG ignores it, while JPEG and WEBP use
        // it.
        bitmap.compress(format, compressQuality, bStream);
        byte[] byteArray = bStream.toByteArray();
        // Base64.DEFAULT wraps lines. decodeBase64Bitmap decodes with the same flag.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Every line, including the last one, ends with "\n" whatever the source line endings were.
     * Closing the reader also closes the stream passed in.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Rebuilds indented, XML-like text from a compiled binary XML buffer. It reads the string
     * count at offset 16 and the header end at offset 12, then walks records from the first
     * start-element code. A start element has a 36-byte header holding its name index at +20 and
     * attribute count at +28, followed by 20-byte attributes. An end element is 24 bytes. Any
     * other code ends the walk. A buffer that ends partway through a record makes readLeInt throw
     * ArrayIndexOutOfBoundsException, which nothing here catches.
     */
    public static String decodeBinaryXml(byte[] data) {
        StringBuilder sb = new StringBuilder();

        int stringsCount = readLeInt(data, 16);
        // The string index table starts at offset 36, the string data follows it
        int stringPoolStart = 36 + stringsCount * 4;

        int headerEnd = readLeInt(data, 12);
        int enforcedPos = headerEnd;
        // Look for the first start tag, falling back to the header offset
        for (int searchPos = headerEnd; searchPos < data.length - 4; searchPos += 4) {
            if (readLeInt(data, searchPos) == START_ELEMENT_CODE) {
                enforcedPos = searchPos;
                break;
            }
        }
        int depth = 0;
        while (enforcedPos < data.length) {
            int code = readLeInt(data, enforcedPos);
            // The name index sits at the same offset, +20, in both start and end records, so it is
            // read before the record type is known.
            int tag = readLeInt(data, enforcedPos + 20);
            if (code == START_ELEMENT_CODE) {
                int elemAttrCount = readLeInt(data, enforcedPos + 28);
                enforcedPos += 36;
                String elementName = readStringPoolEntry(data, 36, stringPoolStart, tag);

                StringBuffer attrs = new StringBuffer();
                for (int i = 0; i < elemAttrCount; i++) {
                    // Each attribute stores its name's string index at +4, its raw string value
                    // index at +8 and its typed data at +16. The cursor then moves past all 20
                    // bytes of the attribute.
                    int attrNameStrId = readLeInt(data, enforcedPos + 4);
                    int rawValStrId = readLeInt(data, enforcedPos + 8);
                    int attrResourceId = readLeInt(data, enforcedPos + 16);
                    enforcedPos += 20;
                    String value;
                    // A raw index of -1 means the attribute has no string form, so the typed data
                    // is printed in hex instead; for example, typed data 16 prints as "10".
                    if (rawValStrId != -1) {
                        value = readStringPoolEntry(data, 36, stringPoolStart, rawValStrId);
                    } else {
                        value = Integer.toHexString(attrResourceId);
                    }
                    String attrName = readStringPoolEntry(data, 36, stringPoolStart, attrNameStrId);
                    attrs.append(" " + attrName + "=\"" + value + "\"");
                }
                appendIndented(depth, "<" + elementName + attrs + ">", sb);

                depth++;
            } else if (code == END_ELEMENT_CODE) {
                // Depth drops before the closing tag is written, so it lines up with its opening
                // tag. Example: a root start is written at depth 0, its child at depth 1 with two
                // spaces, and the child's end back at two spaces.
                depth--;
                enforcedPos += 24;
                appendIndented(depth, "</" + readStringPoolEntry(data, 36, stringPoolStart, tag) + ">", sb);
            } else {
                // An end-namespace record ends the walk quietly. Any other unknown code is logged
                // with its offset first, and the text built so far is returned either way.
                if (code != END_NAMESPACE_CODE) {
                    DebugLog.log("CQSDD", "  Unrecognized tag code '" + Integer.toHexString(code) + "'"
                            + " at offset " + enforcedPos);
                }
                break;
            }
        }
        DebugLog.log("CQSDD", "    end at offset " + enforcedPos);
        return sb.toString();
    }

    public static String readUtf16String(byte[] data, int stringOffset) {
        // The first two bytes are a little-endian character count. Each character then takes only
        // the low byte of its two-byte unit, so only characters below 256 come out right. Example:
        // count bytes 03 00 followed by 61 00 62 00 63 00 give "abc". If the buffer ends early,
        // the remaining bytes stay zero and appear as NUL characters. The bytes become a String
        // through the platform default charset.
        int charCount = (data[stringOffset + 1] & 0xFF) << 8 | data[stringOffset] & 0xFF;
        byte[] ret = new byte[charCount];
        for (int i = 0; i < charCount; ++i) {
            try {
                ret[i] = data[stringOffset + 2 + i * 2];
            } catch (ArrayIndexOutOfBoundsException ignored) {
                break;
            }
        }
        return new String(ret);
    }

    public static String readStringPoolEntry(byte[] data, int stringIndexOffset, int stringTableOffset, int stringNr) {
        // A negative index, such as the -1 used for absent strings, returns null. When
        // concatenated in decodeBinaryXml it prints as the text "null".
        if (stringNr < 0) {
            return null;
        } else {
            return readUtf16String(data, readLeInt(data, stringNr * 4 + stringIndexOffset) + stringTableOffset);
        }
    }

    /**
     * Uses the default time zone and keeps the date, setting the time to 23:59:59.999 on that day.
     */
    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static void appendIndented(int depth, String s, StringBuilder sb) {
        String indent = INDENT.substring(0, Math.min(depth * 2, INDENT.length()));
        sb.append(indent + s);
        sb.append("\n");
    }

    /**
     * Logs every extra as [key=value] between start and end markers; an Intent without extras logs
     * nothing.
     */
    public static void dumpIntentExtras(Intent intent, String tag) {
        Bundle b = intent.getExtras();
        if(b!=null) {
            Iterator iterator = b.keySet().iterator();
            DebugLog.log(tag, "Dumping Intent start");
            while(iterator.hasNext()) {
                String key = (String) iterator.next();
                DebugLog.log(tag, "[" + key + "=" + b.get(key) + "]");
            }
            DebugLog.log(tag, "Dumping Intent end");
        }
    }

    public static void writeConfigFile(String string, Context context) {
        try {
            // MODE_PRIVATE without MODE_APPEND replaces any existing config.txt in the app's
            // private files directory. If write throws, close is skipped and the error is only
            // logged.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("config.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(string);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            DebugLog.log("Exception", "File write failed: " + e.toString());
        }
    } 

    public static void appendToFile(String data, File file, Context context) {
        FileOutputStream fileOutputStream;
        try {
            // The true flag opens the file for appending. The text is encoded with the platform
            // default charset, and errors are only logged.
            fileOutputStream = new FileOutputStream(file, true);
            fileOutputStream.write(data.getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            DebugLog.log("Exception", "File write failed: " + e.toString());
        }
    }

    public static void writeFile(String file, String fileTxt) {
        FileWriter out;
        try {
            // FileWriter truncates any existing file at this path; errors are printed, not thrown.
            out = new FileWriter(file);
            out.write(fileTxt);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes a tile's label, rendered icon and click intents as a tile update broadcast. The id
     * is the filename without "tile_" and ".json". The click intent receives that id before the
     * CUSTOMTILE prefix is added, while the long-click intent and the TILE_ADDED tilespec use the
     * prefixed form. Example: "tile_5.json" gives click tileId "5" and tilespec "CUSTOMTILE5".
     */
    public static void sendTileBroadcast(JSONObject tileObject, String filename, Context context, boolean isNew) {
        String tile = filename.replace("tile_", "").replace(".json", "");
        DebugLog.log("CQSD4", "SEND TILE BROADCAST"+tile);
        Intent intent = new Intent("com.quinny898.app.customquicksettings.tile.TILE_CLICK").putExtra("tileId", tile);
        try {
            // Live tiles also carry their short and long click types and extras on the click
            // intent. A missing key here stops adding the remaining extras, but the broadcast
            // still goes out.
            if (tileObject.has("switchList")&&tileObject.getString("switchList").startsWith("live")) {
                intent.putExtra("liveType", tileObject.getString("shortClickType"));
                intent.putExtra("liveExtra", tileObject.getString("switchExtra"));
                intent.putExtra("longType", tileObject.getString("longClickType"));
                intent.putExtra("longExtra", tileObject.getString("longClickExtra"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(!tile.startsWith("CUSTOMTILE")) {
            tile = "CUSTOMTILE"+tile;
        }
        DebugLog.log("CQSD", "tilespec " + tile);
        try {
            // A missing label, iconType, iconExtra or greyed key skips the whole update broadcast.
            // TILE_ADDED is still sent below when isNew is set.
            TileUpdateBroadcast tup = new TileUpdateBroadcast(context, tile);
            tup.setVisible(true);
            tup.setLabel(tileObject.getString("label"));
            tup.setIcon(TileUtils.renderTileIconPng(tileObject.getInt("iconType"), tileObject.getString("iconExtra"), context, tileObject.getBoolean("greyed")));
            tup.setOnClickIntent(intent);
            tup.setOnLongClickIntent(new Intent("com.quinny898.app.customquicksettings.tile.TILE_LONG_CLICK").putExtra("tileId", tile));
            context.sendBroadcast(tup.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(isNew) {
            context.sendBroadcast(new Intent("com.quinny898.app.customquicksettings.intent.TILE_ADDED").putExtra("tilespec", tile));
        }
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns false only when createActionIntent builds nothing: an unknown action, or a setting
     * written directly without needing a shell. Once an Intent exists, the result is true even if
     * starting it fails. The alarm branch's empty Intent also counts as handled.
     */
    public static boolean launchAction(Context context, String action, String extra, String shortExtra) {
        Intent intent = createActionIntent(context, action, extra, shortExtra);
        if(intent!=null) {
            boolean result = true;
            KeyguardManager myKM = (KeyguardManager) context
                    .getSystemService(Context.KEYGUARD_SERVICE);
            // On a locked screen, DialogActivity is started with type -1 before the target
            // activity.
            if (myKM.inKeyguardRestrictedInputMode()) {
                context.startActivity(new Intent(context, DialogActivity.class).putExtra("type", -1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            try {
                context.startActivity(intent);
            }catch (SecurityException e) {
                // A SecurityException without a message returns at once. One mentioning CALL_PHONE
                // opens PermissionsActivity, and any other message is ignored. The first catch
                // takes every SecurityException, so the RuntimeException catch only receives other
                // failures, such as no matching activity.
                if(e.getMessage() == null) {
                    return true;
                }
                if (e.getMessage().contains("CALL_PHONE")) {
                    context.startActivity(new Intent(context, PermissionsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }catch (RuntimeException e) {
                return result;
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Reports whether a secure or global setting can be read as an int. A missing setting or a
     * non-integer value throws SettingNotFoundException and gives false, and any other set name
     * also returns false.
     */
    private static boolean settingExists(String set, String setting, Context context) {
        ContentResolver cr = context.getContentResolver();

        if (set.equals("secure")) {
            try {
                Settings.Secure.getInt(cr, setting);
                return true;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else if (set.equals("global")) {
            try {
                Settings.Global.getInt(cr, setting);
                return true;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return false;
    }

    public static int readLeInt(byte[] data, int offset) {
        // Assembles four bytes, least significant first. The masks cancel the sign extension that
        // promotion to int applies to bytes of 0x80 and above. Example: bytes 01 02 03 04 give
        // 0x04030201.
        return (data[offset + 3] << 24) & 0xff000000 |
                (data[offset + 2] << 16) & 0xff0000 |
                (data[offset + 1] << 8)  & 0xff00 |
                (data[offset + 0]) & 0xff;
    }

    /**
     * Turns a stored action type and its extra into an Intent for launchAction. The settingSystem,
     * settingGlobal and settingSecure types write the setting directly and return null unless the
     * write fails. Unknown types also return null. Every Intent built for starting carries
     * FLAG_ACTIVITY_NEW_TASK because callers may start it from a non-activity context.
     */
    public static Intent createActionIntent(Context context, String action, String extra, String shortExtra) {
        Intent intent = null;
        if (action.equals("settingsIntent")) {
            intent = new Intent(extra).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("legacyIntent") || action.equals("packagedIntent") || action.equals("packagedIntentC") || action.equals("packagedIntentA")) {
            // The extra is a Base64-encoded marshalled Parcel holding an Intent. Rewinding the
            // data position to zero lets readFromParcel read it from the start.
            byte[] data = Base64.decode(extra, Base64.DEFAULT);
            intent = new Intent();
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            intent.readFromParcel(parcel);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("shellCommand")){
            // ShellActivity receives the command text plus a PendingIntent aimed at a "FakeClass"
            // component in this package. The root variants below add root=true and are otherwise
            // the same.
            intent = new Intent(context, ShellActivity.class);
            intent.putExtra("command", extra);
            Intent activity = new Intent();
            activity.setComponent(new ComponentName(context.getPackageName(), "FakeClass"));
            intent.putExtra("pendingIntent", PendingIntent.getActivity(context, 0, activity, 0));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("rootCommand") || action.equals("rootCommandC") || action.equals("rootCommandA")){
            intent = new Intent(context, ShellActivity.class);
            intent.putExtra("command", extra);
            intent.putExtra("root", true);
            Intent activity = new Intent();
            activity.setComponent(new ComponentName(context.getPackageName(), "FakeClass"));
            intent.putExtra("pendingIntent", PendingIntent.getActivity(context, 0, activity, 0));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }else if (action.equals("settingSystem")) {
            // The extra is "name;type;value": type 0 writes a string, 1 an int, 2 a long and 3 a
            // float. For example, "screen_off_timeout;1;60000" stores the int 60000. Any other
            // type writes nothing and returns null. The type is parsed outside the try, so a
            // non-numeric type throws to the caller.
            String[] data = extra.split(";");
            int type = Integer.parseInt(data[1]);
            try {
                switch (type) {
                    case 0:
                        Settings.System.putString(context.getContentResolver(), data[0], data[2]);
                        break;
                    case 1:
                        Settings.System.putInt(context.getContentResolver(), data[0], Integer.parseInt(data[2]));
                        break;
                    case 2:
                        Settings.System.putLong(context.getContentResolver(), data[0], Long.parseLong(data[2]));
                        break;
                    case 3:
                        Settings.System.putFloat(context.getContentResolver(), data[0], Float.parseFloat(data[2]));
                        break;
                }
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException covers a rejected write and also NumberFormatException
                // from parsing the value. In both cases the write is retried as a "settings put"
                // shell command run as root through ShellActivity, using the same name and raw
                // value text.
                intent = new Intent(context, ShellActivity.class);
                intent.putExtra("command", "settings put system "+data[0]+" "+data[2]);
                intent.putExtra("root", true);
                Intent activity = new Intent();
                activity.setComponent(new ComponentName(context.getPackageName(), "FakeClass"));
                intent.putExtra("pendingIntent", PendingIntent.getActivity(context, 0, activity, 0));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }else if (action.equals("settingGlobal")) {
            String[] data = extra.split(";");
            int type = Integer.parseInt(data[1]);
            try {
                switch (type) {
                    case 0:
                        Settings.Global.putString(context.getContentResolver(), data[0], data[2]);
                        break;
                    case 1:
                        Settings.Global.putInt(context.getContentResolver(), data[0], Integer.parseInt(data[2]));
                        break;
                    case 2:
                        Settings.Global.putLong(context.getContentResolver(), data[0], Long.parseLong(data[2]));
                        break;
                    case 3:
                        Settings.Global.putFloat(context.getContentResolver(), data[0], Float.parseFloat(data[2]));
                        break;
                }
            } catch (IllegalArgumentException e) {
                intent = new Intent(context, ShellActivity.class);
                intent.putExtra("command", "settings put global "+data[0]+" "+data[2]);
                intent.putExtra("root", true);
                Intent activity = new Intent();
                activity.setComponent(new ComponentName(context.getPackageName(), "FakeClass"));
                intent.putExtra("pendingIntent", PendingIntent.getActivity(context, 0, activity, 0));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }else if (action.equals("settingSecure")) {
            String[] data = extra.split(";");
            int type = Integer.parseInt(data[1]);
            try {
                switch (type) {
                    case 0:
                        Settings.Secure.putString(context.getContentResolver(), data[0], data[2]);
                        break;
                    case 1:
                        Settings.Secure.putInt(context.getContentResolver(), data[0], Integer.parseInt(data[2]));
                        break;
                    case 2:
                        Settings.Secure.putLong(context.getContentResolver(), data[0], Long.parseLong(data[2]));
                        break;
                    case 3:
                        Settings.Secure.putFloat(context.getContentResolver(), data[0], Float.parseFloat(data[2]));
                        break;
                }
            } catch (IllegalArgumentException e) {
                intent = new Intent(context, ShellActivity.class);
                intent.putExtra("command", "settings put secure "+data[0]+" "+data[2]);
                intent.putExtra("root", true);
                Intent activity = new Intent();
                activity.setComponent(new ComponentName(context.getPackageName(), "FakeClass"));
                intent.putExtra("pendingIntent", PendingIntent.getActivity(context, 0, activity, 0));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        else if (action.equals("componentName")) {
            // The extra is "package/class"; a value without a slash throws
            // ArrayIndexOutOfBoundsException.
            String[] data = extra.split("/");
            ComponentName con = new ComponentName(data[0], data[1]);
            intent = new Intent().setComponent(con).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("website")) {
            intent = new Intent("android.intent.action.VIEW").setData(Uri.parse(extra)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("intent")) {
            // An app with no launcher activity gets an empty Intent, which launchAction then fails
            // to start while still returning true.
            intent = context.getPackageManager().getLaunchIntentForPackage(extra);
            if (intent == null) {
                intent = new Intent();
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("bbc_weather")) {
            // Both weather types forward shortExtra, not extra, to RemoteViewActivity.
            intent = new Intent(context, RemoteViewActivity.class);
            intent.putExtra("type", "bbc_weather");
            intent.putExtra("extra", shortExtra);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }else if (action.equals("yahoo_weather")) {
            intent = new Intent(context, RemoteViewActivity.class);
            intent.putExtra("type", "yahoo_weather");
            intent.putExtra("extra", shortExtra);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("battery")) {
            intent = new Intent(context, RemoteViewActivity.class);
            intent.putExtra("type", "battery");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("cpu")) {
            intent = new Intent(context, RemoteViewActivity.class);
            intent.putExtra("type", "cpu");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("alarm")) {
            // With an alarm set, its show PendingIntent is sent directly and an empty Intent is
            // returned, so launchAction has nothing more to open; a cancelled PendingIntent is
            // ignored. Without an alarm, the SET_ALARM action is used instead.
            android.app.AlarmManager.AlarmClockInfo nextAlarm = ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
            if (nextAlarm!=null) {
                DebugLog.log("CQSE", nextAlarm.getShowIntent().toString());
                try {
                    nextAlarm.getShowIntent().send();
                } catch (PendingIntent.CanceledException e) {
                }
                intent=new Intent();
            } else {
                intent = new Intent("android.intent.action.SET_ALARM").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else if (action.equals("calendar")) {
            intent = createCalendarIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("calendar_next")) {
            intent = createNextEventIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("calculator")) {
            intent = new Intent(context, RemoteViewActivity.class);
            intent.putExtra("type", "calculator");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("camera")) {
            intent = new Intent(context, RemoteViewActivity.class);
            intent.putExtra("type", "camera");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }else if (action.equals("widget")) {
            intent = new Intent(context, WidgetActivity.class);
            intent.putExtra("id", extra);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }else if (action.equals("widgetview")) {
            intent = new Intent(context, WidgetActivity.class);
            intent.putExtra("id", extra);
            // widgetview shares widget's activity but passes touch=false.
            intent.putExtra("touch", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (action.equals("data_usage")) {
            intent = new Intent();
            // Targets the system Settings data usage screen by explicit component.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Renders a drawable resource at its intrinsic size, using the launcher icon when resId is 0.
     * Unlike drawableToBitmap there is no 1x1 fallback, so a drawable without an intrinsic size
     * makes createBitmap throw.
     */
    public static Bitmap loadIconBitmap(Context context, int resId) {
        Drawable d;
        if(resId==0) {
            d = AppCompatDrawableManager.get().getDrawable(context, R.mipmap.ic_launcher);
        }else {
            d = AppCompatDrawableManager.get().getDrawable(context, resId);
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the drawable is wrapped through DrawableCompat and mutated before
            // drawing.
            d = android.support.v4.graphics.drawable.DrawableCompat.wrap(d).mutate();
        }

        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        return bitmap;
    }

    /**
     * Joins lines with no separator, so line breaks vanish, which leaves JSON content intact. A
     * missing or unreadable file returns an empty string.
     */
    private static String readFile(Context context, String path) {
        String ret = "";
        String filePath = path;
        File file = new File(filePath);
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (IOException e) {
        }

        return ret;
    }

    /**
     * Like getShortClickLabel but keyed on longClickType and longClickExtra, with a different
     * order: widget and widgetview are checked before the toggle asset, and there is no live-tile
     * branch. For a known preset, a label is built only when its long_action is intent,
     * settingsIntent, componentName or website; otherwise do_nothing stays.
     */
    public static String getLongClickLabel(Context context, JSONObject object) throws JSONException{
        String type= object.getString("longClickType");
        String text = context.getString(R.string.do_nothing);
        DebugLog.log("CQSDSH", type);
        JSONObject toggleClickObject = AssetJsonLoader.loadJsonObject(context, "toggle_click_actions.json");
        JSONObject presetObject = AssetJsonLoader.loadJsonObject(context, "preset_triggers.json");
        if (type.equals("intent")) {
            text = context.getString(R.string.launch)+" "+getAppLabel(context, object.getString("longClickExtra"));
        }else if (type.equals("packagedIntent")) {
            text = context.getString(R.string.launch_shortcut);
        }else if (type.equals("packagedIntentC") || type.equals("rootCommandC")) {
            text = context.getString(R.string.launch_activity);
        }else if (type.equals("packagedIntentA") || type.equals("rootCommandA")) {
            text = context.getString(R.string.launch_app_shortcut);
        }else if (type.equals("shellCommand")) {
            text = context.getString(R.string.run_command);
        }else if (type.equals("rootCommand")) {
            text = context.getString(R.string.run_command_root);
        }else if (type.equals("settingSystem")) {
            text = context.getString(R.string.change_system_setting);
        }else if (type.equals("settingGlobal")) {
            text = context.getString(R.string.change_global_setting);
        }else if (type.equals("settingSecure")) {
            text = context.getString(R.string.change_secure_setting);
        }else if (type.equals("legacyToggle") || type.equals("legacyRootToggle") || type.equals("legacyIntent") || type.equals("powerOption")) {
            text = context.getString(R.string.legacy_tile);
        }else if (type.equals("widget")) {
            text = context.getString(R.string.click_widget);
        }else if (type.equals("widgetview")) {
            text = context.getString(R.string.show_widget);
        }else if (toggleClickObject.has(type)) {
            text = getResourceString(toggleClickObject.getJSONObject(type).getString("label"), context);
        }else if (type.equals("componentName")) {
            PackageManager packageManager = context.getPackageManager();
            String extra = object.getString("longClickExtra");
            try {
                ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(extra.split("/")[0], extra.split("/")[1]), 0);
                text = context.getString(R.string.launch)+" "+activityInfo.loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }else if (type.equals("website")) {
            text = context.getString(R.string.open)+" "+object.getString("longClickExtra");
        }else if (type.equals("settingsIntent")) {
            Intent intent = new Intent(object.getString("longClickExtra"));
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.GET_META_DATA);
            text = context.getString(R.string.launch)+" "+resolveInfo.loadLabel(context.getPackageManager());
        }else if ((object.has("presetName") && presetObject.has(object.getString("presetName")))) {
            String p1 = presetObject.getJSONObject(object.getString("presetName")).getString("long_action");
            JSONObject preset = presetObject.getJSONObject(object.getString("presetName"));
            if (p1.equals("intent")) {
                text = context.getString(R.string.launch) + " " + getAppLabel(context, preset.getString("long_extra"));
            } else if (p1.equals("settingsIntent")) {
                Intent intent = new Intent(preset.getString("long_extra"));
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.GET_META_DATA);
                text = context.getString(R.string.launch) + " " + resolveInfo.loadLabel(context.getPackageManager());
            } else if (p1.equals("componentName")) {
                PackageManager packageManager = context.getPackageManager();
                String extra = preset.getString("long_extra");
                try {
                    ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(extra.split("/")[0], extra.split("/")[1]), 0);
                    text = context.getString(R.string.launch) + " " + activityInfo.loadLabel(packageManager);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (p1.equals("website")) {
                text = context.getString(R.string.open) + " " + preset.getString("long_extra");
            }
        }else {
            DebugLog.log("CQSDSH", "start");
            try {
                Iterator<String> iterator = presetObject.keys();
                while(iterator.hasNext()) {
                    JSONObject p1 = presetObject.getJSONObject(iterator.next());
                    // Matches the long click against each preset's short_action and short_extra
                    // fields, so a long click that duplicates some preset's short action gets that
                    // preset's short_label. Any exception ends the search.
                    if (p1.getString("short_action").equals(type) && p1.getInt("short_extra") == Integer.parseInt(object.getString("longClickExtra"))) {
                        text = getResourceString(p1.getString("short_label"), context);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return text;
    }

    public static String getSchemeAndHost(String url){
        String part1 = url.split("://")[0];
        String part2 = url.split("://")[1];

        String host = part2.indexOf("/") < 0 ? part2 : part2.substring(0, part2.indexOf("/"));

        return part1+"://"+host;
    }

    public static Date addOneWeek(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Calendar.add rolls over month and year boundaries, so a date in late December lands in
        // January of the next year.
        c.add(Calendar.DAY_OF_YEAR, 7);
        return c.getTime();
    }

    public static JSONArray loadJsonArray(String filename, Context context){
        // Collapses a doubled extension, so "tiles.json.json" reads "tiles.json". The file is read
        // twice, once for logging, and a missing file gives an empty string that fails to parse,
        // returning null.
        String newFile = filename.replace(".json.json", ".json");
        DebugLog.log("CQSD6", readFile(context, newFile).trim());
        try {
            return new JSONArray(readFile(context, newFile).trim());
        }catch (JSONException e){
            return null;
        }
    }

    /**
     * Calls the hidden StatusBarManager.collapsePanels through reflection on the "statusbar"
     * service. Reflection failures, and exceptions thrown inside the call such as a missing
     * permission, are only printed.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapsePanels = statusbarManager.getMethod("collapsePanels");
            collapsePanels.invoke(statusBarService);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static byte[] renderTileIconPng(int iconType, String iconExtra, Context context, boolean greyed) {
        // When loadTileIcon returns null, drawableToBitmap supplies a transparent 1x1 bitmap, so
        // this always returns a PNG.
        Bitmap bitmap = TileUtils.drawableToBitmap(TileUtils.loadTileIcon(iconType, iconExtra, context, greyed));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, stream);
        return stream.toByteArray();
    }

    /**
     * Returns 0 on Nougat and later. Below Nougat it returns 2 when the system property read here
     * is set, and -1 when SystemUI has no quick settings tuner on Marshmallow or later and the
     * "bypass" preference is off. Otherwise it returns 1. The preference lives in a separate file
     * named after the package with "_bypass" appended.
     */
    public static int getTileBypassMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_bypass", Context.MODE_PRIVATE);
        int mode = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Integer sdk = SystemProps.getSystemPropertyInt(context, "ro.cm.build.version.plat.sdk", -1);
            if (sdk != -1) {
                mode = 2;
            } else if (!hasQuickSettingsTuner(context)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !prefs.getBoolean("bypass", false)) {
                mode = -1;
            } else {
                mode = 1;
            }
        }
        return mode;
    }

    public static long getFreeInternalMb() {
        File file = Environment.getDataDirectory();
        long freeSpaceBytes = file.getFreeSpace();
        // Integer division rounds down to whole mebibytes, so 1,572,864 free bytes report as 1.
        return freeSpaceBytes / 1024 / 1024;
    }

    /**
     * The level is put into the resource name, so level 3 looks up "signal_wifi_3_bar"; a level
     * with no matching drawable falls back to the launcher icon.
     */
    public static Bitmap getWifiSignalIcon(Context c, int level) {
        return drawableToBitmap(getDrawableByName("signal_wifi_"
                + level + "_bar", c));
    }

    /**
     * Unlike readFile, a missing file throws IOException here, and line breaks are kept as "\n".
     */
    public static String readFileText(String filePath) throws IOException {
        File file =  new File(filePath);
        FileInputStream inputStream = new FileInputStream(file);
        String text = readStream(inputStream);
        inputStream.close();
        return text;
    }

    /**
     * Sets the time to 00:00:00.000 on the same date in the default time zone.
     */
    public static Date getStartOfDay(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static boolean hasSystemFeature(Context context, String s) {
        boolean hasIt = false;
        FeatureInfo[] featureInfoObjs = context.getPackageManager().getSystemAvailableFeatures();
        // Feature names are compared ignoring case. The loop visits every entry without stopping
        // early, and null entries or names are skipped.
        for(FeatureInfo fea: featureInfoObjs) {
            if(fea!=null&&fea.name!=null)
                if(fea.name.equalsIgnoreCase(s))
                    hasIt = true;
        }
        return hasIt;
    }

    /**
     * Answers whether a tile spec can work on this device, based on hardware features, settings
     * and SIM count. Any spec not listed, including sdk23 on Marshmallow or later, returns true.
     * The hotspot spec needs both Wi-Fi and telephony.
     */
    public static boolean isTileSupported(String spec, Context context) {
        if(spec.equals("notCm")) {
            return new TileState().getSupportLevel(context) != 2;
        }else if(spec.equals("wifi")) {
            return hasSystemFeature(context, PackageManager.FEATURE_WIFI);
        }else if(spec.equals("bluetooth")) {
            return hasSystemFeature(context, PackageManager.FEATURE_BLUETOOTH);
        }else if(spec.equals("flashlight")) {
            return hasSystemFeature(context, PackageManager.FEATURE_CAMERA_FLASH);
        }else if(spec.equals("hotspot")) {
            return hasSystemFeature(context, PackageManager.FEATURE_WIFI) && hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY);
        }else if(spec.equals("bt_hotspot")) {
            return hasSystemFeature(context, PackageManager.FEATURE_BLUETOOTH);
        }else if(spec.equals("nfc")) {
            return hasSystemFeature(context, PackageManager.FEATURE_NFC);
        }else if(spec.equals("sim1")) {
            return hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY);
        }else if(spec.equals("sim1d")) {
            return hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY);
        }else if(spec.equals("ambient")) {
            return settingExists("secure","doze_enabled", context);
        }else if(spec.equals("sim2")) {
            return BatteryIconResolver.getSimCount(context) >= 2;
        }else if(spec.equals("sim3")) {
            return BatteryIconResolver.getSimCount(context) >= 3;
        }else if(spec.equals("external_storage")) {
            return isExternalStorageMounted();
        }else if(spec.equals("camera")) {
            return hasSystemFeature(context, PackageManager.FEATURE_CAMERA);
        }else if(spec.equals("battery_saver")) {
            return settingExists("global", "low_power", context);
        }else if(spec.equals("sdk23") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return true;
    }

    public static long getFreeExternalMb() {
        File file = Environment.getExternalStorageDirectory();
        long freeSpaceBytes = file.getFreeSpace();
        // Reports free space on the primary external storage directory, rounded down to whole
        // mebibytes like the internal version.
        return freeSpaceBytes / 1024 / 1024;
    }

    private static Drawable getDrawableByName(String name, Context c) {
        DebugLog.log("CQS", "D: " + name);
        Resources res = c.getResources();

        Drawable d;
        try {
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) throws
            // NotFoundException, which is caught to return the launcher icon instead.
            d = res.getDrawable(res.getIdentifier(name, "drawable",
                    c.getPackageName()));
        } catch (Resources.NotFoundException e) {
            d = res.getDrawable(R.mipmap.ic_launcher);
        }

        return d;
    }

    private static String getSubscriberId(Context context, int slot)
    {
        String subId = "";
        try
        {
            // Only slot 0 is queried. Other slots, and a SecurityException from missing
            // phone-state permission, give an empty string, while the telephony call itself may
            // still return null.
            switch (slot)
            {
                case 0:
                    TelephonyManager t = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    subId = t.getSubscriberId();
                    break;
                default:
                    subId = "";
                    break;
            }
        }
        catch (SecurityException e)
        {
        }
        return subId;
    }

    /**
     * Builds a blank tile with every field that the label methods and sendTileBroadcast read
     * without a has check, except switchExtra, which is read only for live tiles. The label is the
     * spec and the icon is the "plus" drawable. For this tile, getShortClickLabel ends in its
     * fallback search, where the empty shortClickExtra fails to parse and do_nothing is returned.
     */
    public static JSONObject createDefaultTile(String spec) {
        JSONObject tileObject = new JSONObject();
        try {
            tileObject.put("extra", -1);

            tileObject.put("extraName", "");

            tileObject.put("iconType", 1);

            tileObject.put("iconExtra", "plus");

            tileObject.put("label", spec);

            tileObject.put("greyed", false);

            tileObject.put("action", "");

            tileObject.put("shortCollapse", false);

            tileObject.put("longCollapse", false);

            tileObject.put("shortClickType", "");

            tileObject.put("shortClickExtra", "");

            tileObject.put("longClickType", "");

            tileObject.put("longClickExtra", "");

            tileObject.put("switchList", "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tileObject;
    }

    /**
     * Checks SystemUI's tuner_prefs XML for a Preference whose attribute is the literal "qs_tuner"
     * or a resource reference naming SystemUI's quick_settings string. Any exception, including a
     * missing package or resource, returns false. The whole document is walked even after a match.
     */
    public static boolean hasQuickSettingsTuner(Context context) {
        try {
            Context ctx = context.createPackageContext("com.android.systemui", Context.CONTEXT_IGNORE_SECURITY);
            XmlResourceParser xml = ctx.getResources().getXml(ctx.getResources().getIdentifier("tuner_prefs", "xml", "com.android.systemui"));
            if (xml == null) {
                return false;
            }
            boolean result = false;
            while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals("Preference")) {
                    for (int i = 0; i < xml.getAttributeCount(); i++) {
                        if (xml.getAttributeValue(i).startsWith("@")) {
                            // Reference attributes come back as "@" followed by a decimal resource
                            // id. Stripping the "@" lets parseInt read the id, which is then
                            // turned back into its resource name. A non-numeric remainder throws,
                            // and the outer catch returns false.
                            String prefTitle = ctx.getResources().getResourceName(Integer.parseInt(xml.getAttributeValue(i).replace("@", "")));
                            if(prefTitle.equals("com.android.systemui:string/quick_settings")) {
                                result = true;
                            }
                            DebugLog.log("CQSDX", prefTitle);
                        } else {
                            if(xml.getAttributeValue(i).equals("qs_tuner")) {
                                result = true;
                            }
                            DebugLog.log("CQSDX", xml.getAttributeValue(i));
                        }
                    }
                }

                xml.next();
            }
            DebugLog.log("CQSDX", String.valueOf(result));
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    private static Intent createCalendarIntent() {
        // Appends "time" and the current epoch milliseconds to the calendar provider's content
        // URI, the form the calendar app accepts for opening at a given moment.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());
        return new Intent("android.intent.action.VIEW")
                .setData(builder.build());
    }

    private static String getResourceString(String name, Context c) {
        DebugLog.log("CQS", name);
        // An empty name returns an empty string. An unknown name makes getIdentifier return 0, and
        // getString then throws Resources.NotFoundException to the caller.
        if(name.isEmpty()) {
            return "";
        }
        Resources res = c.getResources();
        return res.getString(res.getIdentifier(name, "string",
                c.getPackageName()));
    }

    /**
     * True when the current thread's stack trace, joined into one string, contains a fixed
     * lowercase marker, or when the same system property checked by getTileBypassMode is set.
     */
    public static boolean isHookedEnvironment(Context context) {
        StringBuilder cBuilder = new StringBuilder();
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            cBuilder.append(ste.toString());
        }

        boolean result = cBuilder.toString().contains("xposed")
                || SystemProps.getSystemPropertyInt(context, "ro.cm.build.version.plat.sdk", -1) != -1;

        return result;
    }

    public static long getContractResetTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The reset day is stored as a string preference with "1" as default; a non-numeric value
        // throws NumberFormatException.
        int dayOfMonth = Integer.parseInt(prefs
                .getString("contractResetDay", "1"));
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The calendar moves back one month before reading that month's length. Example: reset day
        // 31 in March is clamped to 28 when February has 28 days.
        calendar.add(Calendar.MONTH, -1);
        int daysInPreviousMonth = calendar
                .getActualMaximum(Calendar.DAY_OF_MONTH);
        dayOfMonth = (dayOfMonth <= daysInPreviousMonth) ? dayOfMonth
                : daysInPreviousMonth;
        // The comparison is strict, so on the reset day itself the period still starts a month
        // back. Example: reset day 15 on 20 March gives 15 March; on 10 March or 15 March it gives
        // 15 February. It uses the unclamped day, so reset day 30 on 29 March gives 28 February.
        if (currentDay > Integer.parseInt(prefs.getString("contractResetDay", "1"))) {
            // This branch starts again from today and sets the reset day in the current month. No
            // clamp is needed because today's day is already past it, so that day exists in this
            // month.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, Integer.parseInt(prefs.getString(
                    "contractResetDay", "1")));
        } else {
            // The calendar is still one month back here, so the period starts on the clamped reset
            // day of the previous month.
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static boolean isExternalStorageMounted() {
        // Non-removable primary storage reports false whatever its state, so only removable media
        // counts as mounted.
        if (!Environment.isExternalStorageRemovable()) {
            return false;
        }
        String state = Environment.getExternalStorageState();
        return state.equals("mounted") || state.equals("mounted_ro");
    }

    /**
     * Sums received and sent bytes across every bucket of mobile traffic for the slot 0
     * subscriber, from getContractResetTime up to now. getContractResetTime is evaluated three
     * times, twice for logging and once for the query, and the end time is read separately for
     * logging and the query.
     */
    public static long getDataUsage(Context context) throws RemoteException {
        long usage = 0;
        DebugLog.log("CQSD", "getDataUsage");
        DebugLog.log("CQSD", "start " + getContractResetTime(context));
        DebugLog.log("CQSD", "end " + Calendar.getInstance().getTimeInMillis());
        NetworkStats statsSinceNext = ((NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE)).queryDetails(ConnectivityManager.TYPE_MOBILE, getSubscriberId(context, 0), getContractResetTime(context), Calendar.getInstance().getTimeInMillis());
        NetworkStats.Bucket b = new NetworkStats.Bucket();
        long tx = 0;
        long rx = 0;
        while (statsSinceNext.hasNextBucket()) {
            statsSinceNext.getNextBucket(b);
            tx += b.getTxBytes();
            rx += b.getRxBytes();
        }
        usage = tx + rx;
        return usage;
    }

    /**
     * Prefers SystemUI's quick_settings_tiles_default string, then quick_settings_tiles_all. It
     * returns "default" when neither exists or SystemUI is not found. If getText returns null,
     * String.valueOf turns it into the text "null".
     */
    public static String getDefaultTileSpec(Context context) {
        String defaultTiles = "default";
        try {
            Resources resources = context.getPackageManager().getResourcesForApplication("com.android.systemui");

            int tilesId = resources.getIdentifier("com.android.systemui:string/quick_settings_tiles_default", null, null);
            int allTilesId = resources.getIdentifier("com.android.systemui:string/quick_settings_tiles_all", null, null);

            if (tilesId != 0) {
                defaultTiles = String.valueOf(context.getPackageManager().getText("com.android.systemui", tilesId, null));
            } else if (allTilesId != 0) {
                defaultTiles = String.valueOf(context.getPackageManager().getText("com.android.systemui", allTilesId, null));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return defaultTiles;
    }

    public static boolean isLightPreview(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        boolean useLightPreviewSelection = false;
        // A stored lightPreview value wins on any version. Only the default differs: true on Oreo
        // and later, false before.
        if (TileUtils.isAtLeastOreo()) {
            useLightPreviewSelection =  prefs.getBoolean("lightPreview",
                    true);
        } else {
            useLightPreviewSelection =  prefs.getBoolean("lightPreview",
                    false);
        }
        return useLightPreviewSelection;
    }

    /**
     * Opens the calendar entry of the soonest event starting within the next seven days. Without
     * READ_CALENDAR permission, or with no event in that window, it opens the calendar at the
     * current time instead.
     */
    private static Intent createNextEventIntent(Context context) {
        // Projection array. Creating indices for this array instead of doing
        // dynamic lookups improves performance.
        final String[] EVENT_PROJECTION = new String[] {
                CalendarContract.Events._ID,                           // 0
                CalendarContract.Events.CALENDAR_ID,                   // 1
                CalendarContract.Events.TITLE,                         // 2
                CalendarContract.Events.DESCRIPTION,                   // 3
                CalendarContract.Events.DTSTART,                       // 4
                CalendarContract.Events.DTEND,                         // 5
                CalendarContract.Events.ALL_DAY,                       // 6
                CalendarContract.Events.EVENT_LOCATION,                 // 7
        };

        Calendar startTime = Calendar.getInstance();

        startTime.setTime(Calendar.getInstance().getTime());

        Calendar addedWeek = Calendar.getInstance();
        addedWeek.setTime(addOneWeek(Calendar.getInstance().getTime()));

        // The window is written inline as epoch milliseconds, so a start of 1,000,000 gives
        // DTSTART >= 1000000 and DTSTART <= 1604800000. It is inclusive at both ends.
        String select = "(( " + CalendarContract.Events.DTSTART + " >= " + startTime.getTimeInMillis() +  " )" + " AND " + "( " + CalendarContract.Events.DTSTART + " <= " + addedWeek.getTimeInMillis() +" ))";

        int permissionCheck = android.support.v4.app.ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR);
        Intent intent;
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            ContentResolver cr = context.getContentResolver();
            // Events starting within the next week
            Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, select, null, null);
            assert cursor != null;
            cursor = moveToNextEvent(cursor);
            if (cursor != null) {
                // Column 0 is _ID in the projection, and the cursor has already been moved to the
                // chosen row, so this reads the chosen event's id.
                long eventID = cursor.getLong(0);
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                cursor.close();
                intent = new Intent("android.intent.action.VIEW").setData(uri);
            } else {
                intent = createCalendarIntent();
            }
        } else {
            intent = createCalendarIntent();
        }
        return intent;
    }

}
