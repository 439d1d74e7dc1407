/*
 * Base for ad views that are not RecyclerView holders. bindAdvPos decides whether an incoming
 * AdapterItem is new; if so it recycles the old one through onRecycle and renders the new one
 * through renderAdv. A repeat of the same item only calls resetAdv. Subclasses supply the five
 * abstract hooks, and onRelease maps to releaseResources. initView runs only through reapplyView,
 * so a subclass must call that to bind its child views.
 */
package com.pelverix.base2;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Type;

public abstract class AdvBaseView implements AdvPosView {

    protected final String tag=getClass().getSimpleName();

    protected AdapterItem advPos=null;

    private View view=null;

    private final Context context;

    /**
     * Stays -1 until setPosition is called.
     */
    protected int position=-1;

    protected int state=-1;

    private Type genericType;

    public AdvBaseView(View view,Context context){
        this.view=view;
        this.context=context;
    }

    public void bindAdvPos(AdapterItem advPos) {
        if(advPos==null) return;
        // By default this compares by reference, so equal but distinct objects count as new.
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
        return this.advPos!=advPos;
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
        resetAdv();
    }

    public final View getView(){
        return this.view;
    }

    public final void reapplyView(){
        initView(getView());
    }

    public final void recycleAdv(){
        onRecycle();
    }

    @Override
    public final void onRelease() {
        releaseResources();
    }

    /**
     * The cast is unchecked, so a wrong V shows up as a ClassCastException at the caller's
     * assignment.
     */
    protected final<V extends View> V findViewById(int resId){
        return (V)view.findViewById(resId);
    }

    public final Context getContext() {
        return context;
    }

    public final int getPosition() {
        return position;
    }

    protected abstract void initView(View view);

    protected abstract void renderAdv();

    protected abstract void onRecycle();

    protected abstract void resetAdv();

    protected abstract void releaseResources();

    public final void setPosition(int position) {
        this.position = position;
    }

    public void setType(Type type) {
        this.genericType = type;
    }

    public void onAttachView() {

    }
}
