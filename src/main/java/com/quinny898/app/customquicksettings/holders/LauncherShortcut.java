/*
 * Describes a launcher shortcut by its name, description, package, component, launch intent and
 * icon, and can export itself to JSON with the intent and icon flattened to Base64 strings. As a
 * Parcelable it carries only the component name.
 */
package com.quinny898.app.customquicksettings.holders;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.quinny898.app.customquicksettings.assets.TileUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherShortcut implements Parcelable {
    public static final Creator<LauncherShortcut> CREATOR = new Creator<LauncherShortcut>() {
        @Override
        public LauncherShortcut createFromParcel(Parcel in) {
            return new LauncherShortcut(in);
        }

        @Override
        public LauncherShortcut[] newArray(int size) {
            return new LauncherShortcut[size];
        }
    };

    public CharSequence name, description;
    public String packageName, componentName;
    public Intent intent;
    public Drawable icon;

    protected LauncherShortcut(Parcel in) {
        componentName = in.readString();
    }

    public LauncherShortcut() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The drawable is rendered to a bitmap, stored losslessly as PNG (the quality value is ignored
     * for PNG) and then Base64 encoded, and Base64.DEFAULT breaks the text into lines.
     */
    public String getBase64ForIcon(Drawable icon){
        Bitmap bitmap = TileUtils.drawableToBitmap(icon);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();

        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * name, componentName, intent and icon must all be set first. A JSONException is only logged,
     * and the returned object keeps whatever keys were added before it.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            if (description != null)
                jsonObject.put("description", description);
            jsonObject.put("componentName", componentName);
            Parcel parcel = Parcel.obtain();
            // The intent is written into a Parcel and its raw bytes are stored as Base64, so
            // reading it back needs a Parcel unmarshalled from those same bytes.
            intent.writeToParcel(parcel, 0);
            jsonObject.put("intent", Base64.encodeToString(parcel.marshall(), Base64.DEFAULT));
            jsonObject.put("icon", getBase64ForIcon(icon));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(componentName);
    }
}
