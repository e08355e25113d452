/*
 * Lets Picasso load one activity's icon: the URI's scheme-specific part is parsed as a flattened
 * ComponentName, and the icon drawable is turned into a bitmap by TileUtils.
 */
package com.quinny898.app.customquicksettings.assets;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso handler for "app-icon:&lt;package&gt;/&lt;activity class&gt;": that activity's icon.
 */
public class ActivityIconRequestHandler extends RequestHandler {
    private final PackageManager packageManager;

    public ActivityIconRequestHandler(Context context) {
        packageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // It claims the same scheme as AppIconHandler, so the scheme alone does not tell these two
        // handlers apart.
        return AppIconHandler.SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        ComponentName component = ComponentName.unflattenFromString(request.uri.getSchemeSpecificPart());
        try {
            return new Result(TileUtils.drawableToBitmap(packageManager.getActivityIcon(component)),
                    Picasso.LoadedFrom.DISK);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package or activity becomes an IOException, which Picasso treats as a
            // failed load.
            throw new IOException(e);
        }
    }
}
