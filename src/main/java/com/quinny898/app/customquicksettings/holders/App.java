/*
 * Groups an app's entries under a title for an expandable list, and keeps the app's package name
 * alongside the group's title and child items.
 */
package com.quinny898.app.customquicksettings.holders;

import android.os.Parcelable;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class App extends ExpandableGroup<Parcelable> {
	
	String packageName;

    public App(String value, List children, String packageName){
    	super(value, children);
        this.packageName = packageName;
    }
    
    public String getPackageName(){
    	return packageName;
    }

}
