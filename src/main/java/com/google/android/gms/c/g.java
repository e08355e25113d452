package com.google.android.gms.c;

/**
 * Implemented by e_2. a receives the task, and after cancel no further work is scheduled.
 */
interface g<TResult>
{
    void a(b_2<TResult> task);

    void cancel();
}
