/*
 * When LocaleUtil reports a Chinese region, text set on this view is first passed through
 * JChineseConvertor's s2t conversion. The result then goes to the normal AppCompatTextView
 * setText.
 */
package com.pelverix.widget.jf;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.pelverix.util.LocaleUtil;

import taobe.tec.jcc.JChineseConvertor;

/**
 * 自定义TextView
 */
public class FCustomTextView extends AppCompatTextView {
    public FCustomTextView(Context context) {
        super(context);
    }

    public FCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FCustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        try
        {
            if (LocaleUtil.isChineseRegion())
            {
                // A null text throws on toString() and lands in the catch, as does any converter
                // failure. In both cases the unconverted text is still set below.
                text = JChineseConvertor.getInstance().s2t(text.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.setText(text,type);
    }
}
