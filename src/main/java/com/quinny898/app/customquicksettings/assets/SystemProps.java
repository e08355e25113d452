/*
 * Reads an integer Android system property by loading android.os.SystemProperties through the
 * context's class loader and calling its getInt(String, int) by reflection, returning the given
 * default when the lookup cannot be made.
 */
package com.quinny898.app.customquicksettings.assets;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemProps {

    public static Integer getSystemPropertyInt(Context context, String property, int defaultValue) {
        Integer result = defaultValue;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");

            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = int.class;

            Method getInt = SystemProperties.getMethod("getInt", paramTypes);

            Object[] params = new Object[2];
            params[0] = new String(property);
            params[1] = new Integer(defaultValue);

            // getInt is static, so the class object passed as receiver is ignored, and the boxed
            // default is the fallback the property call itself uses.
            result = (Integer) getInt.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }
}
