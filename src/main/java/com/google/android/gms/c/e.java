/*
 * Hands a task to a listener by posting f onto the given executor, unless cancel has already
 * cleared the listener. Both the null check in a and the clearing in cancel run under the lock
 * object b.
 */
package com.google.android.gms.c;

import java.util.concurrent.Executor;

final class e<TResult> implements g<TResult>
{
    a<TResult> c;
    final Object b;
    private final Executor a;
    
    public e(Executor executor, a<TResult> listener) {
        this.b = new Object();
        this.a = executor;
        this.c = listener;
    }
    
    @Override
    public final void a(final b<TResult> task) {
        synchronized (this.b) {
            if (this.c == null) {
                return;
            }
        }
        this.a.execute(new f(this, task));
    }

    @Override
    public final void cancel() {
        synchronized (this.b) {
            this.c = null;
        }
    }
}
