/*
 * A tag picker laid out as a RelativeLayout. The two-argument constructor reads the top-label
 * attribute and inflates the child layout. onFinishInflate looks up the trigger button and the
 * exchange view, then creates three tag TextViews. onLayout places those tags at fixed offsets
 * around the horizontal center. setTagsData fills the tag pool, and generateOrExchange picks up to
 * three distinct random tags and shows their names. The exchange view reshuffles them, and the
 * trigger button reports the chosen tags and their comma-joined names to SearchClickListener.
 * setTagsData must run before generateOrExchange can show anything.
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.model.BookTag;
import com.pelverix.util.ValueUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class TagsSearchView extends RelativeLayout {


    /**
     * Index order matters: onLayout places view 0 on the left, view 1 on the right and view 2 at
     * the top.
     */
    List<TextView> tagViews=new ArrayList<TextView>();

    List<BookTag> tags=new ArrayList<BookTag>();

    /**
     * Tags currently shown. Membership uses BookTag equality, and HashSet iteration order decides
     * which view gets which tag.
     */
    Set<BookTag> currTags=new HashSet<BookTag>(3);

    Button triggerBtn;

    private SearchClickListener mSearchClickListener;

    TextView exchangeTagsTv;

    boolean isShowTopLabel=false;

    public TagsSearchView(Context context) {
        super(context);
    }

    public TagsSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray tp=context.obtainStyledAttributes(attrs, R.styleable.TagsSearchView);
        // Reads entry 0 of the TagsSearchView styleable, defaulting to hidden.
        isShowTopLabel=tp.getBoolean(0,false);
        tp.recycle();
        LayoutInflater.from(context).inflate(R.layout.layout_tags_searchview,this,true);
    }

    public TagsSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,0);
    }

    /**
     * Applies the change at once if the label view already exists.
     */
    public void setShowTopLabel(boolean isShowTopLabel){
        this.isShowTopLabel=isShowTopLabel;
        View view=findViewById(R.id.view_search_tags_top_label);
        if(view!=null){
            view.setVisibility(isShowTopLabel?VISIBLE:GONE);
        }
    }

    public boolean isShowTopLabel() {
        return isShowTopLabel;
    }

    /**
     * Half the measured width, set in onMeasure and used as the anchor for all three tag
     * positions.
     */
    int centerX;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.triggerBtn= (Button) findViewById(R.id.view_search_tags_trigger);
        this.exchangeTagsTv= (TextView) findViewById(R.id.view_search_tags_exchange);
        findViewById(R.id.view_search_tags_top_label).setVisibility(isShowTopLabel?VISIBLE:GONE);

        this.exchangeTagsTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                generateOrExchange();
                if(mSearchClickListener!=null){
                    mSearchClickListener.onExchange();
                }
            }
        });


        // Creation order fixes position: tag3 goes left, tag2 goes right and tag1 goes top.
        attachTagViewSpecificBg(R.drawable.ic_book_search_tag3).setTextColor(Color.parseColor("#80E97C"));
        attachTagViewSpecificBg(R.drawable.ic_book_search_tag2).setTextColor(Color.parseColor("#C094FF"));
        attachTagViewSpecificBg(R.drawable.ic_book_search_tag1).setTextColor(Color.parseColor("#FF859D"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Enforces a minimum height of 198dp and keeps the parent's mode. Example: a 150dp AT_MOST
        // spec becomes 198dp AT_MOST.
        if(height<DensityUtil.dip2px(getContext(),198)){
            heightMeasureSpec=MeasureSpec.makeMeasureSpec(DensityUtil.dip2px(getContext(),198),mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        centerX=getMeasuredWidth()>>1;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // RelativeLayout lays out the children first, and then the three tags are moved to
        // hand-picked positions. tagViews must already hold three views, which onFinishInflate
        // ensures.
        super.onLayout(changed, left, top, right, bottom);
        layoutLeft(tagViews.get(0));
        layoutRight(tagViews.get(1));
        layoutTop(tagViews.get(2));

    }

    /**
     * The left tag's right edge is 44dp left of center and its top is 59dp down.
     */
    private void layoutLeft(View v){
        int offsetCenterX = DensityUtil.dip2px(getContext(),44);
        int l=centerX-offsetCenterX-v.getMeasuredWidth();
        int t=DensityUtil.dip2px(getContext(),59);
        v.layout(l,t,centerX-offsetCenterX,t+v.getMeasuredHeight());
    }

    /**
     * The top tag's left edge is 18dp left of center and its top is 21dp down.
     */
    private void layoutTop(View v){
        int offsetCenterX = DensityUtil.dip2px(getContext(),18);
        int l=centerX-offsetCenterX;
        int t=DensityUtil.dip2px(getContext(),21);
        v.layout(l,t,l+v.getMeasuredWidth(),t+v.getMeasuredHeight());
    }

    /**
     * The right tag's left edge is 48dp right of center and its top is 68dp down.
     */
    private void layoutRight(View v){
        int offsetCenterX = DensityUtil.dip2px(getContext(),48);
        int l=centerX+offsetCenterX;
        int t=DensityUtil.dip2px(getContext(),68);
        v.layout(l,t,l+v.getMeasuredWidth(),t+v.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }


    private TextView attachTagViewSpecificBg(int bg){
        TextView tagView=new TextView(getContext());
        tagView.setGravity(Gravity.CENTER);
        tagView.setSingleLine();
        tagView.setEllipsize(TextUtils.TruncateAt.END);
        tagView.setMinWidth(DensityUtil.dip2px(getContext(),54));
        tagView.setBackgroundResource(bg);
        addView(tagView,generateTagLp());
        tagViews.add(tagView);
        return tagView;
    }

    /**
     * Width wraps the text, with a minimum set in attachTagViewSpecificBg, and the height is fixed
     * at 35dp.
     */
    private LayoutParams generateTagLp(){
        LayoutParams tagLp=new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tagLp.height=DensityUtil.dip2px(getContext(),35);
        return tagLp;
    }

    /**
     * Adds to the pool, so repeated calls accumulate entries, including duplicates. A null or
     * empty list throws.
     */
    public void setTagsData(List<BookTag> data){
        if(!ValueUtil.isCollectionNotEmpty(data)){
            throw new IllegalArgumentException("data invalid!");
        }
        this.tags.addAll(data);
    }


    public void generateOrExchange(){
        if(!ValueUtil.isCollectionNotEmpty(tags)){
            return;
        }
        this.currTags.clear();
        Random random=new Random();
        // 不足3个不同标签时只取全部，避免死循环
        int targetSize=Math.min(3,new HashSet<BookTag>(tags).size());
        while (currTags.size()<targetSize){
            // Draws random indexes until enough distinct tags are picked, so a tag listed more
            // than once is more likely to be picked.
            int index=random.nextInt(tags.size());
            if(!currTags.contains(tags.get(index))){
                this.currTags.add(tags.get(index));
            }
        }
        bindTagsData(currTags);

    }


    /**
     * Fills views in set iteration order. With fewer than three tags, the remaining views keep
     * their earlier text.
     */
    private void bindTagsData(Collection<BookTag> currTags){
        Iterator<TextView> textViews=tagViews.iterator();
        for(BookTag bookTag:currTags){
            if(textViews.hasNext()){
                TextView tagView=textViews.next();
                tagView.setText(bookTag.name);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }


    /**
     * triggerBtn is assigned in onFinishInflate, so this must be called after inflation.
     */
    public void setOnSearchClickListener(SearchClickListener searchClickListener) {
        this.mSearchClickListener = searchClickListener;
        triggerBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSearchClickListener!=null){
                    // Marks each pool tag checked exactly when it is currently shown.
                    for(BookTag tag:TagsSearchView.this.tags){
                        tag.setChecked(currTags.contains(tag));
                    }
                    mSearchClickListener.onSearch(currTags,convertData());
                }
            }
        });
    }

    /**
     * Joins the shown tags' names with commas and removes the trailing comma. An empty set gives
     * "".
     */
    private String convertData(){
        StringBuilder builder=new StringBuilder();
        for (BookTag tag:currTags){
            builder.append(tag.name);
            builder.append(",");
        }
        if(builder.length()>0){
            builder.deleteCharAt(builder.length()-1);
        }
        return builder.toString();
    }

    public static interface SearchClickListener {

        void onSearch(Collection<BookTag> selectTags,String data);

        void onExchange();
    }

}
