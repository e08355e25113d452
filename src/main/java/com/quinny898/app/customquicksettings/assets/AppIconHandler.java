/*
 * Lets Picasso load an installed app's launcher icon: the URI's scheme-specific part is taken as
 * the package name, and its icon drawable is rendered to a bitmap via TileUtils.
 */
package com.quinny898.app.customquicksettings.assets;

import android.content.Context;
import android.content.pm.PackageManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso handler for "app-icon:&lt;package&gt;": the app's launcher icon.
 */
public class AppIconHandler extends RequestHandler {
    /**
     * Shared with ActivityIconRequestHandler, which matches this same scheme.
     */
    public static final String SCHEME = "app-icon";
    private final PackageManager packageManager;

    public AppIconHandler(Context context) {
        packageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            return new Result(TileUtils.drawableToBitmap(packageManager.getApplicationIcon(
                    request.uri.getSchemeSpecificPart())), Picasso.LoadedFrom.DISK);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package becomes an IOException, which Picasso treats as a failed load.
            throw new IOException(e);
        }
    }
}
