/*
 * Holds the state shared by every element the reader lays out: its content, the chapter it belongs
 * to, its place in the element list and in the chapter text, and vertical layout values.
 * Subclasses supply only the content type through getContentType; the rest is plain state read and
 * written through the getters and setters.
 */
package app.reader;

import java.util.Map;

/**
 * 表示屏幕中可显示的元素，包含字符串、图片等
 */
public abstract class Showable
{
    protected String content;

    protected int chapterIndex;

    protected int showableIndex; //ShowableList中当前ShowableList的index

    protected int startIndexOfShowable;//当前Showable起始位置index

    protected int endIndexOfShowable;//当前Showable结束位置index

    protected float rawStartY;//行开始y

    /**
     * Starts at 0, so an element that is never given a padding reports none.
     */
    protected float avgWordPadding = 0;

    private int ct = 0;

    private float rowEndY;

    private Map<String,String> ctMap;

    public float getRowEndY() {
        return rowEndY;
    }

    public void setRowEndY(float rowEndY) {
        this.rowEndY = rowEndY;
    }

    /**
     * Returns a numeric kind tag; TextShowable reports 1.
     */
    public abstract int getContentType();

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setRawStartY(float rawStartY) {
        this.rawStartY = rawStartY;
    }

    public float getRawStartY() {
        return rawStartY;
    }


    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int indexOfChapter) {
        this.chapterIndex = indexOfChapter;
    }

    public int getShowableIndex() {
        return showableIndex;
    }

    public void setShowableIndex(int indexOfShowable) {
        this.showableIndex = indexOfShowable;
    }

    public int getStartIndexOfShowable() {
        return startIndexOfShowable;
    }

    public void setStartIndexOfShowable(int indexOfStart) {
        this.startIndexOfShowable = indexOfStart;
    }

    public int getEndIndexOfShowable() {
        return endIndexOfShowable;
    }

    public void setEndIndexOfShowable(int indexOfEnd) {
        this.endIndexOfShowable = indexOfEnd;
    }

    public float getAvgWordPadding() {
        return avgWordPadding;
    }

    public void setAvgWordPadding(float avgWordPadding) {
        this.avgWordPadding = avgWordPadding;
    }

    public int getCt() {
        return ct;
    }

    /**
     * Returns this element so the call can be chained, unlike the other setters, which return
     * nothing.
     */
    public Showable setCt(int ct) {
        this.ct = ct;
        return this;
    }

    public void setCtMap(Map<String, String> ctMap) {
        this.ctMap = ctMap;
    }

}
