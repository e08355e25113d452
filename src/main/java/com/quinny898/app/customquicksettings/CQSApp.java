/*
 * Application class that installs multidex once the base context is attached. On create it copies
 * the "debug" and "disableAnalytics" preferences into DebugLog's static flags, and analytics stays
 * on unless it is disabled.
 */
package com.quinny898.app.customquicksettings;

import android.content.Context;
import android.content.SharedPreferences;

public class CQSApp extends com.orm.SugarApp {
   
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

	@Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences(getPackageName()+"_preferences",
				Context.MODE_PRIVATE);
        DebugLog.debug=prefs.getBoolean("debug", false);
        DebugLog.analyticsEnabled=!prefs.getBoolean("disableAnalytics",false);
    }
    
}
