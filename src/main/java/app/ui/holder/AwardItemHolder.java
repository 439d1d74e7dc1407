/*
 * Shows one coin-reward option: its name, a coin count such as 50金币, and its icon. renderAdv binds
 * the text and then the icon. resetAdv clears the icon bitmap, and releaseResources binds the text
 * again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.CoinAward;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

/**
 * (打赏礼物item的holder)
 */
public class AwardItemHolder extends AdvBaseViewHolder
{
    /** 礼物描述的View **/
    private TextView nameView;

    /** 金币数的View **/
    private TextView coinNumView;

    /** 打赏的图标icon **/
    private ImageView iconView;


    public AwardItemHolder(View view, Context context)
    {
        super(view, context);
    }

    @Override
    protected void initView(View view)
    {
        iconView = (ImageView) findViewById(R.id.item_br_award_icon);
        nameView = (TextView) findViewById(R.id.item_br_award_name);
        coinNumView = (TextView) findViewById(R.id.item_br_award_coin_num);
    }

    @Override
    protected void renderAdv()
    {
        bindAwardInfo();
        bindAwardIcon();
    }

    @Override
    protected void resetAdv()
    {
        try
        {
            // Clearing the bitmap removes the earlier icon from the reused view; any exception is
            // only printed.
            this.iconView.setImageBitmap(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void releaseResources()
    {
        // This binds the name and coin count again rather than releasing anything.
        bindAwardInfo();
    }



    private void bindAwardInfo()
    {
        if (getAdvPos().getData()instanceof CoinAward)
        {
            CoinAward info = (CoinAward) getAdvPos().getData();
            nameView.setText(info.getName());
            // getCoinNum must return an integer type for %d, or String.format throws. For example,
            // 100 becomes 100金币.
            coinNumView.setText(String.format("%d金币",info.getCoinNum()));
        }
    }

    private void bindAwardIcon()
    {
        // Data of any other type loads no icon.
        if (getAdvPos().getData()instanceof CoinAward)
        {
            ImageLoaderUtil.displayImageWithDefault(((CoinAward) getAdvPos().getData()).getIcon(), iconView);
        }
    }

    @Override
    protected void onDestroy()
    {

    }

}
