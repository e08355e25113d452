/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.quinny898.app.customquicksettings;

public final class Manifest {
   public static final class permission {
        public static final String C2D_MESSAGE = "com.quinny898.app.customquicksettings.permission.C2D_MESSAGE";
    }
}
