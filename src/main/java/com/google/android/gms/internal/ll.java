/*
 * Builds a request queue over a disk cache in the app cache directory under "volley", starts it
 * and returns it. The user agent is "package/versionCode", or "volley/0" when the package lookup
 * fails, and only the pre-API-9 stack receives it. Both branches overwrite the stack argument.
 */
package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.File;

public final class ll
{
    public static ase a(final Context context, lg stack) {
        final File cacheDir = new File(context.getCacheDir(), "volley");
        String userAgent = "volley/0";
        try {
            final String packageName = context.getPackageName();
            final int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            // The capacity of 12 plus the name length leaves room for the slash and any int
            // versionCode, which takes at most 11 characters.
            final StringBuilder sb = new StringBuilder(12 + String.valueOf(packageName).length());
            userAgent = sb.append(packageName).append("/").append(versionCode).toString();
        }
        catch (PackageManager.NameNotFoundException ex) {}
        if (Build.VERSION.SDK_INT >= 9) {
            stack = new lh();
        }
        else {
            stack = new jl(AndroidHttpClient.newInstance(userAgent));
        }
        final ase requestQueue = new ase(new fh(cacheDir), new ce(stack));
        requestQueue.a();
        return requestQueue;
    }
}
