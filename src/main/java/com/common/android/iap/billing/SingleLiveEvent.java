/*
 * Wraps MutableLiveData with a pending flag. setValue raises the flag, and the observer wrapper
 * clears it with a compare-and-set before it forwards, so each value is forwarded at most once.
 */
package com.common.android.iap.billing;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData for one-off results: each value reaches one observer once, and an observer added
 * after a value was set does not receive that value.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean mPending = new AtomicBoolean(false);

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        // A value set before this observer came stays undelivered.
        mPending.set(false);
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // The first wrapped observer to see the flag raised forwards the value. Any later
                // call for the same value finds the flag already cleared.
                if (mPending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @MainThread
    @Override
    public void setValue(T t) {
        // The flag is raised before super.setValue because LiveData calls active observers inside
        // setValue, so it must be set before onChanged runs.
        mPending.set(true);
        super.setValue(t);
    }
}
