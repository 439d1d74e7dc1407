/*
 * RecyclerView holder version of the AdvBaseView binding flow, but with different hooks. Rebinding
 * the same AdapterItem calls releaseResources, and replacing one calls resetAdv before renderAdv.
 * onRelease calls onDestroy. initView is reached only through reapplyView.
 */
package com.pelverix.base2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AdvBaseViewHolder extends RecyclerView.ViewHolder implements AdvPosView {

    protected final String tag=getClass().getSimpleName();

    protected AdapterItem advPos=null;

    private View view=null;

    /**
     * Kept for the adapter to read back; this class never sets it itself, only through
     * setViewType.
     */
    private int viewType;

    private final Context context;

    public AdvBaseViewHolder(View view,Context context) {
        super(view);
        this.view=view;
        this.context=context;

    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void bindAdvPos(AdapterItem advPos) {
        if(advPos==null) return;
        // The first bind has no previous item, so nothing is reset before renderAdv; a null item
        // leaves the current binding untouched.
        if(!isNewAdvPos(advPos)){
            onSameAdv();
            return;
        }
        if(this.advPos!=null)
        {
            recycleAdv();
        }
        this.advPos = advPos;
        startRender();
    }

    protected boolean isNewAdvPos(AdapterItem advPos){
        return advPos!=this.advPos;
    }

    public final AdapterItem getAdvPos(){
        return this.advPos;
    }

    /**
     * 开始渲染
     */
    public final void startRender(){
        renderAdv();
    }

    /**
     * 如果为同一个广告位对象的处理方法
     */
    public final void onSameAdv(){
        releaseResources();
    }

    public final View getView(){
        return this.view;
    }

    public final void reapplyView(){
        initView(getView());
    }

    public final void recycleAdv(){
        resetAdv();
    }

    /**
     * Searches the holder's own root view; the cast is unchecked, so a wrong V fails with a
     * ClassCastException at the caller.
     */
    protected final<V extends View> V findViewById(int resId){
        return (V)view.findViewById(resId);
    }

    public final Context getContext() {
        return context;
    }

    @Override
    public final void onRelease() {
        onDestroy();
    }

    protected abstract void onDestroy();

    protected abstract void initView(View view);

    protected abstract void renderAdv();

    protected abstract void resetAdv();

    protected abstract void releaseResources();
}
