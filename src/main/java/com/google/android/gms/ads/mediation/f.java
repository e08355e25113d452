/*
 * Holds two boolean flags, a Bundle and a View for subclasses to read and write through final
 * accessors, while the View-taking methods and e() do nothing here and are left for overriding.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.azv;

@azv
public class f {
    protected boolean a;
    /**
     * c() hands out this field itself, so callers change this object's extras in place.
     */
    protected Bundle c = new Bundle();
    protected boolean b;
    protected View d;

    public void a(View view) {
    }

    public final void a(boolean value) {
        this.a = value;
    }

    public final boolean a() {
        return this.a;
    }

    public void b(View view) {
    }

    public final void b(boolean value) {
        this.b = value;
    }

    public final boolean b() {
        return this.b;
    }

    public final Bundle c() {
        return this.c;
    }

    public void e() {
    }

    public void c(View view) {
    }

    public View d() {
        return this.d;
    }
}
