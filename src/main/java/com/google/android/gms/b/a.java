/*
 * Holds only static state: a value from m.b() and a plain Object, both set once at class load,
 * plus a Method field starting as null.
 */
package com.google.android.gms.b;

import com.google.android.gms.common.m;

import java.lang.reflect.Method;

public class a
{
    private static Method c = null;
    private static final Object b;
    private static final m a;
    
    static {
        a = m.b();
        b = new Object();
    }
}
