/*
 * Defers a subclass's data load until its view exists and it is visible to the user, then calls
 * loadData3 once for that view. onViewCreated and setUserVisibleHint each check the three atomic
 * values, so whichever condition is met second starts the load. pendingLoads is reset only in
 * onDestroyView, so hiding and showing the same view again does not reload.
 */
package com.pelverix.fragment;

import android.os.Bundle;
import android.view.View;

import com.pelverix.base.SuperFragment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class LazyFragment extends SuperFragment {

    private final AtomicBoolean viewCreated2 = new AtomicBoolean(false);

    private final AtomicBoolean userVisible = new AtomicBoolean(false);

    private final AtomicInteger pendingLoads = new AtomicInteger(0);


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated2.set(true);
        initView();
        if(isReadyToLoad()) {
            // Counted before loading, so a visibility hint arriving during loadData3 sees a
            // nonzero count and starts no second load.
            pendingLoads.incrementAndGet();
            loadData3();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the view state lets a recreated view load again. The visibility hint stays, as
        // none arrives anew for a view recreated while the fragment is shown.
        viewCreated2.set(false);
        pendingLoads.set(0);
    }

    protected abstract void initView();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible.set(isVisibleToUser);
        if(isReadyToLoad()){
            pendingLoads.incrementAndGet();
            loadData3();
        }
    }

    private boolean isReadyToLoad(){
        return viewCreated2.get()&&userVisible.get()&&(pendingLoads.get()==0);
    }

    protected abstract void loadData3();
}
