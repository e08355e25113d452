package com.quinny898.app.customquicksettings.holders;

import android.os.Parcelable;

import com.f.a.b.a_2;

import java.util.List;

public class App extends a_2<Parcelable> {
	
	String packageName;

    public App(String value, List children, String packageName){
    	super(value, children);
        this.packageName = packageName;
    }
    
    public String getPackageName(){
    	return packageName;
    }

}
