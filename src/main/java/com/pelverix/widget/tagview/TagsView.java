/*
 * Turns a list of strings into TextView children, colours them under one of several style modes,
 * and flows them left to right into wrapping rows. addTagViews stores the list and builds the
 * children, then setTagProperties attaches click listeners and sets each tag's background and text
 * colour for the current mode. onMeasure adds up child widths plus margins to decide where rows
 * break and how tall the view is. onLayout repeats the same wrapping to record each row's views,
 * width and height, then places the children, optionally centring rows or indenting rows after the
 * first by the first tag's width. Clicking a tag notifies the listener and may recolour all tags
 * to mark the clicked one.
 */
package com.pelverix.widget.tagview;

import commonutil.DensityUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TagsView extends ViewGroup {

    /**
     * Used as the text colour when the XML attribute at index 17 is absent.
     */
    private static final int DEFAULT_TEXT_COLOR     =   0xff545454;

    /**
     * Fallback when the configured style count is out of range, and the cap that
     * getRandomFontCount applies to the number of highlighted positions.
     */
    private static final int DEFAULT_STYLE_COUNT     =   3;

    private boolean tagEnable;
    private OnTagClickListener listener;
    /**
     * 0 cycles fixed styles in groups, 1 picks a random style for each tag, 2 highlights random
     * positions, and any other value uses the plain text colour.
     */
    private int styleModel;                                         //标签风格
    /**
     * Tag positions picked once by getRandomFontCount; they are only computed while null, so later
     * tag lists reuse the same positions.
     */
    private List<Integer> randomFontCounts;
    private int randomFontCount;                                    //风格2生效时，随机给几部分设置颜色/和背景图片
    private int randomTagFontColor;                                 //风格2生效时，随机设置的字体颜色
    private int randomTagBackground;                                //风格2 生效时， 随机值文字的背景资源图片
    private int tagPaddingLeft;
    private int tagPaddingTop;
    private int tagPaddingRight;
    private int tagPaddingBottom;
    private int tagMarginLeft;
    private int tagMarginTop;
    private int tagMarginRight;
    private int tagMarginBottom;
    private int tagBackground;                                      //背景图片
    private int tagTextColor;                                       //文字颜色
    private int checkedTagColor;                                    //选中后的颜色
    private int tagTextSize;                                        //字号大小
    private int tagStyleCount;                                      //固定标签，显示的风格个数
    /**
     * Re-rolled to a value from 3 to 6 each time a group in mode 0 is used up.
     */
    private int tagGroupCount;                                      //固定标签， 其中一个风格的显示个数
    private boolean firstTagHung;                                   //第一个标签悬挂，后续行从其宽度之后开始 默认false
    private boolean alignmentPattern                    = false;    //对齐模式 默认false
    private List<String> tags;                                      //标签内容
    /**
     * Set in onMeasure from the first child's width plus margins and read in onLayout, so layout
     * relies on a measure pass having run first.
     */
    private int hungWidth = 0;                                      //悬挂模式宽度
    /**
     * Parallel to styleFontRes and indexed by the same style slot; tagStyleCount is clamped to at
     * most 5, so slots stay within the five entries.
     */
    private final int[] styleBackRes                    =   {R.drawable.selector_tag_view,
            R.drawable.selector_tag_view2,R.drawable.selector_tag_view3,R.drawable.selector_tag_view4,R.drawable.selector_tag_view5};  //需要手动在这里增加颜色样式
    private final int[] styleFontRes                    =   {R.color.tag_view_color, R.color.tag_view_color2,R.color.tag_view_color3, R.color.tag_view_color4, R.color.tag_view_color5};

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    /**存储每一行的所有view*/
    private List<List<View>> mAllViews = new ArrayList<List<View>>();
    /**存储每一行的最高高度*/
    private List<Integer> mLineHeight = new ArrayList<Integer>();
    /**存储每一行的宽度*/
    private List<Integer> mLineWidth = new ArrayList<Integer>();

    public TagsView(Context context) {
        super(context);
        init(context, null);
    }

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TagsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Reads attributes by index in R.styleable.TagsView. With no attrs, every field keeps its Java
     * default of zero or false, so the default text colour, text size, style count and enabled
     * state are not applied.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TagsView, 0, 0);

        alignmentPattern = array.getBoolean(0, false);
        styleModel = array.getInt(4, 0);
        firstTagHung = array.getBoolean(1, false);
        checkedTagColor = array.getColor(2, 0);
        randomTagFontColor = array.getColor(3, 0);
        tagTextColor = array.getColor(17, DEFAULT_TEXT_COLOR);
        tagTextSize = array.getDimensionPixelSize(18, DensityUtil.sp2px(context, 14));
        tagStyleCount = array.getInt(16, DEFAULT_STYLE_COUNT);
        tagEnable = array.getBoolean(5, true);

        // Out-of-range counts fall back to 3 rather than being clamped to the nearest bound.
        if (tagStyleCount < 1 || tagStyleCount > 5) {   //风格最多：5
            tagStyleCount = DEFAULT_STYLE_COUNT;
        }

        // Each side reads its own attribute and falls back to the shared padding at index 11,
        // which itself defaults to 0; margins below follow the same pattern with index 10.
        int defaultPadding = array.getDimensionPixelSize(11, 0);
        tagPaddingTop = array.getDimensionPixelSize(15, defaultPadding);
        tagPaddingLeft = array.getDimensionPixelSize(13, defaultPadding);
        tagPaddingRight = array.getDimensionPixelSize(14, defaultPadding);
        tagPaddingBottom = array.getDimensionPixelSize(12, defaultPadding);

        int defaultMargin = array.getDimensionPixelSize(10, 0);
        tagMarginTop = array.getDimensionPixelSize(9, defaultMargin);
        tagMarginLeft = array.getDimensionPixelSize(7, defaultMargin);
        tagMarginRight = array.getDimensionPixelSize(8, defaultMargin);
        tagMarginBottom = array.getDimensionPixelSize(6, defaultMargin);

        // Returns the TypedArray for reuse; no attribute may be read after this.
        array.recycle();
    }
    public boolean isFirstTagHung() {
        return firstTagHung;
    }
    public void setFirstTagHung(boolean firstTagHung) {
        this.firstTagHung = firstTagHung;
    }
    public int getCheckedTagColor() {
        return checkedTagColor;
    }
    public void setCheckedTagColor(int checkedColor) {
        this.checkedTagColor = checkedColor;
    }
    public void setTagEnable(boolean enable) {
        tagEnable = enable;
    }
    /**
     * Padding and margin setters only change fields; they take effect on tag views built later by
     * addTagViews, and existing children keep their old values.
     */
    public void setTagPadding(int padding) {
        tagPaddingTop = padding;
        tagPaddingLeft = padding;
        tagPaddingRight = padding;
        tagPaddingBottom = padding;
    }
    public void setTagPaddingTop(int tagPaddingTop) {
        this.tagPaddingTop = tagPaddingTop;
    }
    public void setTagPaddingLeft(int tagPaddingLeft) {
        this.tagPaddingLeft = tagPaddingLeft;
    }
    public void setTagPaddingRight(int tagPaddingRight) {
        this.tagPaddingRight = tagPaddingRight;
    }
    public void setTagPaddingBottom(int tagPaddingBottom) {
        this.tagPaddingBottom = tagPaddingBottom;
    }
    public void setTagMargin(int margin) {
        tagMarginTop = margin;
        tagMarginLeft = margin;
        tagMarginRight = margin;
        tagMarginBottom = margin;
    }
    public void setTagMarginTop(int margin) {
        tagMarginTop = margin;
    }
    public void setTagMarginLeft(int margin) {
        tagMarginLeft = margin;
    }
    public void setTagMarginRight(int margin) {
        tagMarginRight = margin;
    }
    public void setTagMarginBottom(int margin) {
        tagMarginBottom = margin;
    }
    public void setTagBackground(int background) {
        tagBackground = background;
    }
    public void setRandomTagBackground(int random_background) {
        randomTagBackground = random_background;
    }
    /**
     * Changing the model does not restyle existing children until setTagProperties runs again. The
     * follow-up call only stores a count when the model is 2, so switching to mode 2 resets the
     * highlight count to 3.
     */
    public void setTagStyleModel(int model) {
        styleModel = model;
        setTagRandomFontCount(DEFAULT_STYLE_COUNT);
    }
    public void setTagRandomFontCount(int randomCount) {
        if(styleModel == 2){
            randomFontCount = randomCount;
        }
    }
    /**
     * Only the upper bound is checked; the message reports childCount - 1 as the largest valid
     * index.
     */
    public void updateTagAtLocation(String tag, int location) {
        int childCount = getChildCount();
        if (location >= childCount) {
            throw new ArrayIndexOutOfBoundsException("Current max index is " + (--childCount) + ",value is " + location);
        }
        TextView tagView = (TextView) getChildAt(location);
        tagView.setText(tag);
    }
    /**
     * Loops over the children, not the list, so the list must hold at least as many entries as
     * there are children; extra entries are ignored and styles stay unchanged.
     */
    public void updateTags(List<String> tags) {
        if(tags == null || tags.size() == 0) return;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView tagView = (TextView) getChildAt(i);
            String tag = tags.get(i);
            tagView.setText(tag);
        }
    }

    /**
     * Rebuilds the children from the stored tag list after clearing them.
     */
    private void resetTagViews(){
        removeAllViews();
        addTagViewInternal();
    }
    /**
     * Appends views without removing existing ones, so a second addTagViews call adds its tags
     * after the first list's views, and setTagProperties then restyles every child.
     */
    private void addTagViewInternal(){
        if (tags == null || tags.size() == 0) {
            return;
        }
        /* must invalidate */
        requestLayout();
        invalidate();
        for (String tag : tags) {
            TextView tagView = new TextView(getContext());
            // 直接通过画笔设置字号（像素值）
            tagView.getPaint().setTextSize(tagTextSize);
            tagView.setText(tag);
            // Enabled and clickable state come from tagEnable at build time; setTagEnable does not
            // change views already created.
            tagView.setEnabled(tagEnable);
            tagView.setClickable(tagEnable);
            tagView.setGravity(Gravity.CENTER);
            tagView.setPadding(tagPaddingLeft, tagPaddingTop, tagPaddingRight, tagPaddingBottom);
            // Children must carry MarginLayoutParams because onMeasure and onLayout cast to that
            // type.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lp.setMargins(tagMarginLeft, tagMarginTop, tagMarginRight, tagMarginBottom);
            tagView.setLayoutParams(lp);

            addView(tagView);
        }
        setTagProperties();
    }

    /**
     * 添加标签内容，并更新标签属性
     *
     * @param tags
     */
    public void addTagViews(List<String> tags) {
        // Keeps a reference to the caller's list, which getRandomFontCount and getTags later read.
        this.tags = tags;
        addTagViewInternal();
    }

    /***
     * 更新标签属性
     */
    private void setTagProperties() {
        // styleCount is the current style slot and groupCount the number of tags already given
        // that slot.
        int styleCount = 0;
        int groupCount = 0;
        // Rolls the size of the first group before the loop.
        resetTagGroupCount();
        if(randomFontCounts == null){
            randomFontCounts = getRandomFontCount();
        }
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView tagView = (TextView) getChildAt(i);
            // Each listener holds the index i as it stands now; reordering children later would
            // not update it.
            if(tagEnable)
                tagView.setOnClickListener(new TagClickListener(i));

            if (styleModel  ==  0) {        //风格：1
                // Example with tagStyleCount 3 and a first group of 4: tags 0 to 3 get slot 0; at
                // tag 4 the group is full, so slot 1 starts with a newly rolled group size, and
                // after slot 2 the count wraps back to slot 0.
                if (groupCount == tagGroupCount) {
                    styleCount++;
                    groupCount = 0;
                    //重新获取一组标签显示个数，下一次再用
                    resetTagGroupCount();
                }
                if (styleCount  ==  tagStyleCount) {
                    styleCount = 0;
                }
                setTagTextBgAndTextColor(tagView,styleCount);
                groupCount++;
            } else if (styleModel   ==  1) { //风格：2
                setTagRandomRankStyle(tagView);
            } else if (styleModel   ==  2) { //风格：3
                setTagRandomFontStyle(tagView,this.randomFontCounts,i);
            } else {
                // In the plain mode only the first tag starts in the checked colour, and only when
                // a checked colour is set.
                if (checkedTagColor != 0 && i  ==  0) {
                    tagView.setTextColor(checkedTagColor);
                } else {
                    tagView.setTextColor(tagTextColor);
                }
            }
        }
    }

    private void resetTagGroupCount() {
        // nextInt(4) yields 0 to 3, so a group holds 3 to 6 tags.
        tagGroupCount = new Random().nextInt(4) + 3;
    }

    private void setTagRandomRankStyle(TextView tagView) {
        // Each tag draws its slot independently from 0 to tagStyleCount - 1, so neighbours may
        // share a style.
        setTagTextBgAndTextColor(tagView,new Random().nextInt(tagStyleCount));
    }

    /**
     * Sets a default background first and then overrides it. Positions in the list get
     * randomTagFontColor and randomTagBackground, falling back to tagTextColor and tagBackground
     * when those are 0; other tags get tagTextColor and tagBackground when it is nonzero.
     */
    private void setTagRandomFontStyle(TextView tagView,List<Integer> integers,int loction){
        tagView.setBackgroundResource(R.drawable.sh_book_search_tag_bg);
        if(integers.contains(loction)){
            if(randomTagFontColor != 0){
                tagView.setTextColor(randomTagFontColor);
            }else{
                tagView.setTextColor(tagTextColor);
            }
            if(randomTagBackground != 0){
                tagView.setBackgroundResource(randomTagBackground);
            }else{
                if(tagBackground != 0){
                    tagView.setBackgroundResource(tagBackground);
                }
            }
        }else{
            tagView.setTextColor(tagTextColor);
            if(tagBackground != 0){
                tagView.setBackgroundResource(tagBackground);
            }
        }


    }


    private void setTagTextBgAndTextColor(TextView tagView, int count) {
        tagView.setBackgroundResource(styleBackRes[count]);
        tagView.setTextColor(getResources().getColor(styleFontRes[count]));
    }
    /**
     * Normalises the count first. Example: 2 tags with count 3 gives 3 >= 2 and total <= 3, so
     * count becomes 1; 8 tags with count 10 becomes 3. A count of 0, the value unless set while in
     * mode 2, stays 0 and yields an empty list.
     */
    private List<Integer> getRandomFontCount() {
        List<Integer> result = new ArrayList<Integer>();
        int total = tags.size();
        if(randomFontCount >= total || randomFontCount < 0){
            if(total > DEFAULT_STYLE_COUNT){
                randomFontCount = DEFAULT_STYLE_COUNT;
            }else{
                randomFontCount = total - 1;
            }
        }
        int picked = 0;
        // Keeps drawing until it has that many distinct positions; the normalised count stays
        // below the tag total, so enough distinct indexes exist.
        while(picked != randomFontCount){
            // Truncating the product gives an index from 0 to total - 1.
            int ran = (int) (Math.random()*total);
            if(!result.contains(ran)){
                result.add(ran);
                picked++;
            }
        }
        return result;
    }




    public List<String> getTags() {
        return tags;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML also get MarginLayoutParams, which the measure and layout
        // casts need.
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass sets a provisional size that the final setMeasuredDimension call
        // replaces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int width = 0;
        // Vertical padding starts the height and horizontal padding starts each row's width.
        int height = getPaddingTop() + getPaddingBottom();
        int lineWidth = getPaddingLeft() + getPaddingRight();
        int lineHeight = 0;
        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            // measureChild takes off the parent's padding but not the child's margins, which are
            // added by hand below.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child
                    .getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin
                    + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin
                    + lp.bottomMargin;
            lineWidth = lineWidth + childWidth;

            // Records the first tag's full width, margins included, to indent the rows that
            // follow.
            if (firstTagHung && i  ==  0){
                hungWidth = childWidth;
            }
            // 换行
            if (lineWidth > sizeWidth) {
                // When this child overflows sizeWidth, the previous row closes at lineWidth minus
                // this child and the child opens a new row. Example: width 300, no padding,
                // children 120, 120 and 100: the third makes 340, so width becomes 220 and the new
                // row starts at 100, plus hungWidth when hung.
                width = Math.max(width, Math.max(lineWidth - childWidth, childWidth));
                if (firstTagHung){
                    lineWidth = childWidth + getPaddingLeft() + getPaddingRight() + hungWidth;
                }else{
                    lineWidth = childWidth + getPaddingLeft() + getPaddingRight();
                }
                // Adds the finished row's tallest height; the new row's height starts with this
                // child.
                height += lineHeight;
                lineHeight = childHeight;

            } else
            // 未换行
            {
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // 处理最后一行
            if (i  ==  cCount - 1) {
                // The last row is only added when the final child is reached; with no children the
                // height stays at the vertical padding and the width at 0.
                width = Math.max(width, lineWidth);
                height += lineHeight;
            }
        }
        // EXACTLY uses the given size; other modes use the computed size as it stands.
        setMeasuredDimension((modeWidth  ==  MeasureSpec.EXACTLY) ? sizeWidth
                : width, (modeHeight  ==  MeasureSpec.EXACTLY) ? sizeHeight
                : height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cleared on every pass so the lists describe only the current arrangement.
        mAllViews  .clear();
        mLineHeight.clear();
        mLineWidth .clear();

        // Rows wrap against the actual width using the same rule as onMeasure.
        int width = getWidth();

        int lineWidth = getPaddingLeft() + getPaddingRight();
        int lineHeight = 0;

        // 存储每一行所有的childView
        List<View> lineViews = new ArrayList<View>();
        int cCount = getChildCount();

        // 遍历所有的孩子
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child
                    .getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // 如果已经需要换行
            if (childWidth + lp.leftMargin + lp.rightMargin + lineWidth > width) {

                // 记录这一行所有的View以及最大高度
                mLineHeight.add(lineHeight);

                mLineWidth.add(lineWidth);

                mAllViews.add(lineViews);

                // Rows after a break reserve hungWidth, matching the indent applied when placing
                // children.
                if(firstTagHung)
                    lineWidth = hungWidth + getPaddingLeft() + getPaddingRight();
                else
                    lineWidth = getPaddingLeft() + getPaddingRight();

                // 重置view的集合
                lineViews = new ArrayList<View>();
            }
            lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
            lineHeight = Math.max(lineHeight, childHeight + lp.topMargin
                    + lp.bottomMargin);
            lineViews.add(child);

        }


        // 处理最后一行
        mAllViews.add(lineViews);
        // The last row is recorded even when it is empty, which happens when there are no
        // children.
        mLineWidth.add(lineWidth);
        mLineHeight.add(lineHeight);

        // oxLeft is the x offset within the current row; the left padding is added separately for
        // each child.
        int oxLeft = 0;
        int oxTop = getPaddingTop();
        // 设置子View的位置
        int lineNum = mAllViews.size();
        for (int i = 0; i < lineNum; i++) {
            // 这一行
            lineViews = mAllViews.get(i);
            lineWidth = mLineWidth.get(i);
            lineHeight = mLineHeight.get(i);

            int marginLeft = 0;
            if (alignmentPattern) {//对齐模式
                // lineWidth includes both paddings, and the left padding is added again per child.
                // Example: width 300, no padding, a row of 220 gives an offset of 40, so tags span
                // 40 to 260.
                marginLeft = (width - lineWidth) / 2;
            }

            for (int j = 0; j < lineViews.size(); j++) {
                View child = lineViews.get(j);
                // GONE children are skipped here but their measured widths were still counted in
                // the row widths above.
                if (child.getVisibility()  ==  View.GONE) {
                    continue;
                }

                MarginLayoutParams lp = (MarginLayoutParams) child
                        .getLayoutParams();

                int left = oxLeft + lp.leftMargin + marginLeft +getPaddingLeft();
                // Each child sits at the row top plus its own top margin, with no vertical
                // centring within the row.
                int top = lp.topMargin + oxTop;
                int right = left + child.getMeasuredWidth();
                int bottom = top + child.getMeasuredHeight();
                // 为子View进行布局
                child.layout(left, top, right, bottom);

                oxLeft += child.getMeasuredWidth() + lp.rightMargin
                        + lp.leftMargin;
            }
            // The next row begins after the hung first tag, or at the left edge.
            if (firstTagHung){
                oxLeft = hungWidth;
            }else{
                oxLeft = 0;
            }
            // Rows stack by the tallest child height recorded for each.
            oxTop += lineHeight;
        }
    }

    /**
     * Carries the position given to setTagProperties so the callback can report which tag was
     * clicked.
     */
    private final class TagClickListener implements View.OnClickListener {
        private int position;
        public TagClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onTagClick(v, position);

            // Recolouring runs after the callback, so the listener sees the old colours.
            resetTagTextColor(position);

        }
    }
    /**
     * Runs only when styleModel is -1 or a checked colour is set; the clicked tag takes
     * checkedTagColor and all others tagTextColor, replacing any colours set by the style modes.
     */
    private void resetTagTextColor(int position) {
        if(styleModel == -1 || checkedTagColor != 0){
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                TextView tagView = (TextView) getChildAt(i);
                if (i  ==  position) {
                    tagView.setTextColor(checkedTagColor);
                } else {
                    tagView.setTextColor(tagTextColor);
                }
            }
        }
    }
    /**
     * Receives the clicked view and its index among the children.
     */
    public interface OnTagClickListener {
        void onTagClick(View v, int position);
    }
}
