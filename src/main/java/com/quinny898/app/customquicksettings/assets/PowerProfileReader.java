package com.quinny898.app.customquicksettings.assets;

/**
 * Reads an average power value (mA) from a com.android.internal.os.PowerProfile instance by
 * reflection. "cpu.speeds" is an array, read at its first entry. A value that cannot be read is 0.
 */
public class PowerProfileReader {

    public static double readValue(String key, Object powerProfileInstance) {
        try {
            if (key.equals("cpu.speeds")) {
                return (Double) powerProfileInstance.getClass().getMethod("getAveragePower", String.class, int.class)
                        .invoke(powerProfileInstance, key, 0);
            }
            return (Double) powerProfileInstance.getClass().getMethod("getAveragePower", String.class)
                    .invoke(powerProfileInstance, key);
        } catch (Exception e) {
            return 0;
        }
    }
}
