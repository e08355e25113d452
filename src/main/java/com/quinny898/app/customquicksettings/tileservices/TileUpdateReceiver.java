/*
 * On any broadcast, lists the directory given by TileUtils.getFilesDirPath. Each file ending in
 * .json is read as text and parsed as a JSON array. A read or parse failure only prints a stack
 * trace, and nothing from the parse is stored or sent on.
 */
package com.quinny898.app.customquicksettings.tileservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quinny898.app.customquicksettings.assets.TileUtils;

import java.io.File;

import org.json.JSONArray;

public class TileUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = TileUtils.getFilesDirPath(context);
            File dir = new File(path);

            for(File f: dir.listFiles()) {
                if(f.getName().endsWith(".json")) {
                    String file = f.getAbsolutePath();
                    // Failures are caught per file, so one bad file does not stop the remaining
                    // files from being read.
                    try {
                        String data = TileUtils.readFileText(file);
                        // The parsed array is not used further
                        new JSONArray(data);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        }
    }
