/*
 * Clickable text span that draws its text in a fixed color without an underline; a click only logs
 * the business type given to the constructor.
 */
package com.pelverix.common;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.core.sdk.core.Logger;

public class ColorLinkSpan extends ClickableSpan {
    int type;//业务类型
    int mColor;//文本颜色是多少

    public ColorLinkSpan(int color, int type) {
        mColor = color;
        this.type = type;
    }

    @Override
    public void onClick(View widget) {
        Logger.i("TextClickableSpan", "onClick at TextClickableSpan type is " + type);
    }

    /**
     * 可以对TextPaint 设置字体颜色，样式等
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mColor);
        ds.setUnderlineText(false);// 去掉下划线
    }
}
