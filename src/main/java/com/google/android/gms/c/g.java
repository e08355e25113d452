package com.google.android.gms.c;

/**
 * Implemented by e. a receives the task, and after cancel no further work is scheduled.
 */
interface g<TResult>
{
    void a(b<TResult> task);

    void cancel();
}
