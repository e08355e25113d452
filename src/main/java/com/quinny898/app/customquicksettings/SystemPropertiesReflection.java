package com.quinny898.app.customquicksettings;

import android.content.Context;

import java.lang.reflect.Method;

/** Reads a system property through the hidden android.os.SystemProperties.get. */
public class SystemPropertiesReflection {

    /** "" when the property is unset or cannot be read; IllegalArgumentException is rethrown. */
    public static String get(Context context, String key) throws IllegalArgumentException {
        try {
            Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return (String) get.invoke(systemProperties, key);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            return "";
        }
    }
}
