/*
 * Holds the user's reading settings, persisted through ORMLite in the _reader_style table: font
 * size, boldness, padding, line spacing, simplified or traditional text, theme ids, volume-key
 * paging, font style, flip effect and screen-on time. Several getters and setters normalize values
 * on the way in or out, some by rewriting the field itself. createDefault builds a density-scaled
 * starting style, and copy and clone give shallow copies. equalsStyle and needsRedraw compare two
 * styles; needsRedraw looks only at fields that change page layout or drawing.
 */
package com.pelverix.core;

import com.pelverix.core.SkinManager;
import commonutil.DensityUtil;

import com.pelverix.base.SupperApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 阅读样式相关设置
 *
 */
@SuppressWarnings("serial")
@DatabaseTable(tableName = "_reader_style")
public class ReaderStyle implements Serializable,Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, which calls Object.clone; all fields are primitives or immutable
        // Strings, so the shallow copy shares no mutable state.
        return copy();
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    private static final long serialVersionUID = 1L;

    private static final String TAG = ReaderStyle.class.getSimpleName();

    /**
     * 字体大小
     *
     */
    @DatabaseField(columnName = "font_size")
    private int fontSize;

    /**
     * 字体大小，不小于30
     */
    public int getFontSize() {
        // Values of 30 or less are raised to 30 and written back into the field, so a read can
        // change the stored value; e.g. 18 becomes 30.
        if (fontSize <= 30) {
            fontSize = 30;
        }
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        // Same floor as the getter: setFontSize(12) stores 30, setFontSize(40) stores 40.
        if (fontSize <= 30) {
            this.fontSize = 30;
        }
    }

    /**
     * 是否加粗
     *
     */
    @DatabaseField(columnName = "bolded")
    private boolean bolded;

    /**
     * 是否加粗
     */
    public boolean isBolded() {
        return bolded;
    }

    public void setBolded(boolean bolded) {
        this.bolded = bolded;
    }

    /**
     * 阅读区的，左间隔
     *
     */
    @DatabaseField(columnName = "padding_left")
    private int paddingLeft;

    /**
     * 阅读区的左间隔
     */
    public int getPaddingLeft() {
        // Zero or negative left padding reads as 10 while the field keeps its stored value.
        return paddingLeft <= 0 ? 10 : paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    /**
     * 阅读区的，顶间隔
     *
     */
    @DatabaseField(columnName = "padding_top")
    private int paddingTop;

    /**
     * 阅读区的，顶间隔
     */
    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    /**
     * 阅读区的，右间隔
     *
     */
    @DatabaseField(columnName = "padding_right")
    private int paddingRight;

    /**
     * 阅读区的，右间隔
     */
    public int getPaddingRight() {
        // Same rule as the left side: a stored 0 reads as 10.
        return paddingRight <= 0 ? 10 : paddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    /**
     * 阅读区的，底间隔
     *
     */
    @DatabaseField(columnName = "padding_bottom")
    private int paddingBottom;

    /**
     * 阅读区的，底间隔
     */
    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    /**
     * 行间距
     *
     */
    @DatabaseField(columnName = "line_space_rate")
    private float lineSpaceRate = 10.6f;

    /**
     * 简繁体
     *
     */
    @DatabaseField(columnName = "language_simple")
    private boolean languageSimple = true;

    /**
     * 是否简体
     */
    public boolean isLanguageSimple() {
        return languageSimple;
    }

    /**
     * 行间距(10.1-11.1)
     */
    public float getLineSpaceRate() {
        // Out-of-range values are overwritten in the field, e.g. 12.0 is read and stored as 10.6;
        // the bounds 10.1 and 11.1 themselves are kept.
        if (lineSpaceRate < 10.1f || lineSpaceRate > 11.1f)
            lineSpaceRate = 10.6f;
        return lineSpaceRate;
    }

    /**
     * 行间距
     * （10.1-11.1）
     */
    public void setLineSpaceRate(float lineSpaceRate) {
        this.lineSpaceRate = lineSpaceRate;
        // The check uses the argument, so any out-of-range input is stored as 10.6.
        if (lineSpaceRate < 10.1f || lineSpaceRate > 11.1f)
            this.lineSpaceRate = 10.6f;
    }

    /**
     * 简繁体
     */
    public void setLanguageSimple(boolean languageSimple) {
        this.languageSimple = languageSimple;
    }


    /**
     * Primary-key column; every instance starts with id 1 unless setRecordId assigns another.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int recordId = 1;

    /**
     * 主题id
     *
     */
    @DatabaseField(columnName = "theme_id")
    private String themeId;

    /**
     * equalsStyle compares it only when both styles hold a non-null value; needsRedraw does not
     * look at it.
     */
    @DatabaseField(columnName = "theme_last_id")
    private String themeLastId;

    /**
     * 是否使用音量键控制
     */
    @DatabaseField(columnName = "use_sound_control")
    private int useSoundControl = 1;

    /**
     * 字体风格
     */
    @DatabaseField(columnName = "font_style")
    private String fontStyle = "default";

    /**
     * 默认翻页效果
     */
    public static int DEFAULT_FLIP_STYLE=3;

    public static int DEFAULT_SCREEN_LIGHTNESS = 128;

    /**
     * 字号调节的步长与上限（像素），下限为 30
     */
    public static final int FONT_SIZE_STEP = 4;

    /**
     * setFontSize does not apply this cap; only the floor of 30 is enforced in this class.
     */
    public static final int MAX_FONT_SIZE = 120;
    
    /**
     * Defaults to 3, matching DEFAULT_FLIP_STYLE.
     */
    @DatabaseField(columnName = "simple_flip_effect")
    private int simpleFlipEffect = 3;

    /**
     * 屏幕幕亮时间
     */
    @DatabaseField(columnName = "screen_open_time")
    private int screenOpenTime = 2;

    /**
     * 主题ID
     */
    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    /**
     * 主题ID
     */
    public String getThemeLastId() {
        return themeLastId;
    }

    /**
     * 用户音量键控制翻页
     */
    public int getUseSoundControl() {
        return useSoundControl;
    }

    public void setUseSoundControl(int useSoundControl) {
        this.useSoundControl = useSoundControl;
    }

    public String getFontStyle() {
    	
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * 简单翻页效果，值为2或10时替换为3
     *
     */
    public int getSimpleFlipEffect() {
    	// The replacement is written back into the field, so reading normalizes the stored value
    	// too.
    	if(simpleFlipEffect==2||simpleFlipEffect==10) {
    		simpleFlipEffect=3;
    	}
        return simpleFlipEffect;
    }

    public void setSimpleFlipEffect(int simpleFlipEffect) {
    	// The parameter is rewritten before assignment, so setSimpleFlipEffect(10) stores 3 and
    	// any other value is stored as given.
    	if(simpleFlipEffect==2||simpleFlipEffect==10) {
    		simpleFlipEffect=3;
    	}
    	this.simpleFlipEffect = simpleFlipEffect;
    }

    /**
     * 阅读器暗屏幕终止时间
     *
     */
    public int getScreenOpenTime() {
        return screenOpenTime;
    }

    public void setScreenOpenTime(int screenOpenTime) {
        this.screenOpenTime = screenOpenTime;
    }

    public static boolean isNightMode() {
        // Reads SkinManager's current skin name, not ThemeManager's mode; the match against
        // "night" ignores case.
        return "night".equalsIgnoreCase(SkinManager.getInstance().getSkinName());
    }

    /**
     * 获取默认阅读样式
     */
    public static ReaderStyle createDefault() {
        // dip2px of 1 dp gives pixels per dp as an int, which scales every size below; at 3 the
        // font is 54, left and right padding 60, top 39 and bottom 48. At 1 the font would be 18,
        // which setFontSize raises to 30.
        int density = DensityUtil.dip2px(SupperApplication.getInstance(), 1.0f);
        ReaderStyle retReaderStyle = new ReaderStyle();
        retReaderStyle.setFontSize(18 * density);

        int paddingLeft = 20 * density;
        // For the small values used here this equals density * 13.
        int paddingTop = Float.valueOf(
                density * 13).intValue();
        int paddingBottom = density * 16;
        retReaderStyle.setBolded(false);
        retReaderStyle.setLineSpaceRate(10.6f);

        retReaderStyle.setPaddingLeft(paddingLeft);
        // Right padding reuses the left value, so the horizontal margins are symmetric.
        retReaderStyle.setPaddingRight(paddingLeft);
        retReaderStyle.setPaddingTop(paddingTop);
        retReaderStyle.setPaddingBottom(paddingBottom);

        retReaderStyle.setLanguageSimple(true);
        // themeId must be non-null for equalsStyle and needsRedraw, which call equals on it; the
        // default sets "1".
        retReaderStyle.setThemeId("1");
        retReaderStyle.setUseSoundControl(1);
        return retReaderStyle;
    }

    public void setScreenOpen(boolean open) {
    }

    public ReaderStyle copy() {
        ReaderStyle newRS = null;
        try {
            // ReaderStyle implements Cloneable, so Object.clone succeeds and the catch only
            // handles the checked exception.
            newRS = (ReaderStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return newRS;
    }

    public boolean equalsStyle(ReaderStyle readerStyle) {
        // A null style never equals this one.
        if (readerStyle == null) {
            return false;
        }
        // All persisted settings except recordId take part; every one must match for the result to
        // be true.
        boolean checkFontSize = this.fontSize == readerStyle.getFontSize();
        boolean checkBolded = this.bolded == readerStyle.isBolded();
        boolean checkPaddingLeft = this.paddingLeft == readerStyle
                .getPaddingLeft();
        boolean checkPaddingRight = this.paddingRight == readerStyle
                .getPaddingRight();
        boolean checkPaddingTop = this.paddingTop == readerStyle
                .getPaddingTop();
        boolean checkPaddingBottom = this.paddingBottom == readerStyle
                .getPaddingBottom();
        boolean checkLineSpaceRate = this.lineSpaceRate == readerStyle
                .getLineSpaceRate();
        boolean checkLanguageSimple = this.languageSimple == readerStyle
                .isLanguageSimple();
        boolean checkThemeId = this.themeId.equals(readerStyle.getThemeId());
        boolean checkThemeLastId = true;
        // A missing themeLastId on either side counts as a match.
        if (this.themeLastId != null && readerStyle.getThemeLastId() != null) {
            checkThemeLastId = this.themeLastId.equals(readerStyle
                    .getThemeLastId());
        }
        boolean checkUseSoundControl = this.useSoundControl == readerStyle
                .getUseSoundControl();
        boolean checkFontStyle = this.fontStyle
                .equals(readerStyle.getFontStyle());
        // getSimpleFlipEffect is used on both sides, so 2 or 10 stored on one side matches 3 on
        // the other.
        boolean checkSimpleFlipEffect = this.getSimpleFlipEffect() == readerStyle
                .getSimpleFlipEffect();
        boolean checkScreenOpenTime = this.screenOpenTime == readerStyle
                .getScreenOpenTime();

        return checkFontSize && checkBolded && checkPaddingLeft
                && checkPaddingRight && checkPaddingTop && checkPaddingBottom
                && checkLineSpaceRate && checkLanguageSimple && checkThemeId
                && checkThemeLastId && checkUseSoundControl && checkFontStyle
                && checkSimpleFlipEffect && checkScreenOpenTime;
    }

    /**
     * 比较两样式，看是否改变，需要重新处理pages
     */
    public boolean needsRedraw(ReaderStyle readerStyle) {
        // With no style to compare, no redraw is requested.
        if (readerStyle == null) {
            return false;
        }
        // Only fields that affect layout or drawing are compared: themeLastId, useSoundControl and
        // screenOpenTime are left out, so changing only those returns false.
        boolean checkFontSize = this.fontSize == readerStyle.getFontSize();
        boolean checkBolded = this.bolded == readerStyle.isBolded();
        boolean checkPaddingLeft = this.paddingLeft == readerStyle
                .getPaddingLeft();
        boolean checkPaddingRight = this.paddingRight == readerStyle
                .getPaddingRight();
        boolean checkPaddingTop = this.paddingTop == readerStyle
                .getPaddingTop();
        boolean checkPaddingBottom = this.paddingBottom == readerStyle
                .getPaddingBottom();
        boolean checkLineSpaceRate = this.lineSpaceRate == readerStyle
                .getLineSpaceRate();
        boolean checkLanguageSimple = this.languageSimple == readerStyle
                .isLanguageSimple();
        boolean checkThemeId = this.themeId.equals(readerStyle.getThemeId());
        boolean checkFontStyle = this.fontStyle
                .equals(readerStyle.getFontStyle());
        boolean checkSimpleFlipEffect = this.getSimpleFlipEffect() == readerStyle
                .getSimpleFlipEffect();

        // True as soon as any compared field differs; the theme check below can still force true
        // when all of them match.
        boolean needsRedraw = !checkFontSize
                || !checkBolded
                || !checkPaddingLeft
                || !checkPaddingRight
                || !checkPaddingTop
                || !checkPaddingBottom
                || !checkLineSpaceRate
                || !checkLanguageSimple
                || !checkThemeId
                || !checkFontStyle
                || !checkSimpleFlipEffect;
        
        // 主题为1000时总是需要重新处理
        if (themeId != null && themeId.equals("1000")) {
            return true;
        }

        return needsRedraw;
    }
}
