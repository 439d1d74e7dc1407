/*
 * Builds the Paint used to draw reading text from a ReaderStyle and its font theme, and offers
 * helpers over Paint.FontMetrics: text height from ascent and descent, optionally scaled, plus a
 * fallback when a typeface reports all-zero metrics. It also converts simplified text to
 * traditional through a JChineseConvertor that is created lazily and then shared.
 */
package com.pelverix.core;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;

import com.pelverix.base.SupperApplication;
import com.pelverix.model.FontTheme;
import com.pelverix.model.FontOption;

import taobe.tec.jcc.JChineseConvertor;

/**
 * 阅读画笔创建工具类
 *
 */
public class ReaderPaintUtil {

    /**
     * 获取"默认阅读字体的画笔"
     *
     * @param readerStyle 当前的阅读配置
     */
    public static Paint createPaint(ReaderStyle readerStyle,
                                    Context refContext) {
        if (readerStyle == null) {
            throw new RuntimeException("readerStyle is null");
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        // Text color comes from the theme chosen by the style's theme id;
        // ThemeManager.getThemeById substitutes the first listed theme for an unknown id.
        FontTheme readerSkin = ThemeManager.getThemeById(readerStyle
                .getThemeId());
        if (readerSkin == null) {
            throw new RuntimeException(
                    "ThemeManager.map can't contanis key:"
                            + readerStyle.getThemeId());
        }
        paint.setColor(readerSkin.getTextColor());
        // getFontSize never returns less than 30, so the text size is at least 30 px.
        paint.setTextSize(readerStyle.getFontSize());
        paint.setTypeface(FontOption.getTypeface(
                readerStyle.getFontStyle(), refContext));
        if (readerStyle.isBolded()) {
            paint.setFakeBoldText(true);
        } else {
            paint.setFakeBoldText(false);
        }
        return paint;
    }

    /**
     * 获取字符串高度
     */
    public static float getFontHeight(FontMetrics fontMetrics) {
        // ascent is negative and descent positive, so the difference is the full line height; e.g.
        // ascent -20 and descent 5 give 25.
        return fontMetrics.descent - fontMetrics.ascent;
    }

    /**
     * ascent为负值
     */
    public static float getAbsAscent(FontMetrics fontMetrics) {
        return Math.abs(fontMetrics.ascent);
    }

    /**
     * descent为正值
     */
    public static float getAbsDescent(FontMetrics fontMetrics) {
        return Math.abs(fontMetrics.descent);
    }

    /**
     * 按比例缩放后的字符串高度
     */
    public static float getScaledFontHeight(FontMetrics fontMetrics,
                                            float scale) {
        float fontHeight = getFontHeight(fontMetrics);
        // For example a height of 25 with scale 1.5 gives 37.5.
        return fontHeight * scale;
    }

    private static JChineseConvertor chineseConverter = null;

    /**
     * 将文本转换为繁体字
     */
    public static String toTraditional(String text) {
        try {
            // The converter is created on first use and reused; if creation or conversion throws,
            // the input text is returned unchanged.
            if (chineseConverter == null) {
                chineseConverter = JChineseConvertor.getInstance();
            }
            return chineseConverter.s2t(text);
        } catch (Exception e) {
            e.printStackTrace();
            return text;
        }
    }

    /**
     * FontMetrics全为0时，改用默认画笔的FontMetrics
     */
    public static FontMetrics resolveFontMetrics(Paint paint) {
        FontMetrics fontMetrics = paint.getFontMetrics();
        // Any non-zero field among ascent, descent, bottom, leading and top means the paint's own
        // metrics are used; only when all five are zero does it fall back.
        if (fontMetrics.ascent != 0 || fontMetrics.descent != 0
                || fontMetrics.bottom != 0 || fontMetrics.leading != 0
                || fontMetrics.top != 0) {
            return fontMetrics;
        }
        return createDefaultPaintMetrics();
    }

    private static FontMetrics createDefaultPaintMetrics() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        // The fallback metrics come from the default typeface at the application's title height as
        // text size, not the reader font size.
        float fontSize = SupperApplication.getTitleHeight();
        paint.setTextSize(fontSize);
        paint.setFakeBoldText(false);
        Typeface typeface = Typeface.DEFAULT;
        paint.setTypeface(typeface);
        return paint.getFontMetrics();
    }

    private static int sceneCode = 0;
}
