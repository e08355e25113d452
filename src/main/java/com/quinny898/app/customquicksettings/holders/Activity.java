/*
 * Holds one launchable activity's component name, display title and package name, so it can sit as
 * a child entry in a list and be handed between components as a Parcelable.
 */
package com.quinny898.app.customquicksettings.holders;

import android.os.Parcel;
import android.os.Parcelable;

public class Activity implements Parcelable {
    public static final Creator<Activity> CREATOR = new Creator<Activity>() {
        @Override
        public Activity createFromParcel(Parcel in) {
            return new Activity(in);
        }

        @Override
        public Activity[] newArray(int size) {
            return new Activity[size];
        }
    };
    private String componentName;
    private String title;
    private String packageName;

    // Only the component name is carried through a parcel
    protected Activity(Parcel in) {
        // After unparceling, title and packageName stay null, so getTitle and getPackageName
        // return null on such copies.
        componentName = in.readString();
    }

    /**
     * The title is turned into a String, and a null title becomes the text "null" because
     * String.valueOf treats it as an object.
     */
    public Activity(String componentName, CharSequence title, String packageName){
        this.componentName = componentName;
        this.title = String.valueOf(title);
        this.packageName = packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getComponentName(){
        return componentName;
    }

    public String getPackageName(){
        return packageName;
    }
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(componentName);
    }
}
