/*
 * Placeholder row holder: every lifecycle hook has an empty body, so binding an item changes
 * nothing on its view and the holder adds no state of its own.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.base2.AdvBaseView;

/**
 * 空Holder
 */
public class EmptyHolder extends AdvBaseView
{
    public EmptyHolder(View itemView, Context myContext)
    {
        super(itemView, myContext);
    }

    @Override
    protected void renderAdv()
    {

    }

    @Override
    protected void initView(View itemView)
    {

    }

    @Override
    protected void onRecycle()
    {

    }

    @Override
    protected void resetAdv()
    {

    }

    @Override
    protected void releaseResources()
    {

    }

}
