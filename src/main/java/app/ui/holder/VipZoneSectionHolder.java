/*
 * Builds one card of the VIP zone from an ExpiringBookGroup: the group name, a countdown when time
 * remains, and a book area whose arrangement depends on the group's layout number. Each bind
 * clears the content frame and the list of created list and grid views, then inflates a fresh
 * layout and adapters from the group's books. Taps on those list or grid items open the book's
 * details page and the more link opens a list for the whole group; both attach a page-source map
 * and record analytics events.
 */
package app.ui.holder;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.bookmodel.BookSummary;
import app.stats.StatUploader;
import app.stats.TimedCode;
import analytics.ActionType;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.core.sdk.ui.listview.ScrollbarListView;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.NewBookListActivity;
import com.pelverix.activity.VIPZoneActivity;
import com.pelverix.adapter.BookHotListAdapter;
import com.pelverix.adapter.VIPZoneCard2Adapter;
import com.pelverix.adapter.VipCardTypeListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.ExpiringBookGroup;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.TextTimer;
import com.yc.mxxs.R;
import commonutil.DensityUtil;
import commonutil.JsonUtil;
import drawable.ListDivider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * vip新版版区介绍
 *
 */
public class VipZoneSectionHolder extends AdvBaseViewHolder implements AdapterView.OnItemClickListener {
    /**
     * 上下文
     */
    private Context context=null;

    private LayoutInflater inflater=null;

    private TextView hobbyView;
    private TextView moreView;
    private TextTimer timerView;
    private FrameLayout contentContainer;

    /**
     * Set on each bind and read later by the more-link listener, so that listener acts on the most
     * recently bound group.
     */
    private ExpiringBookGroup section=null;

    private String sectionName;

    /**
     * Refilled on every bind with the views built in addSectionView; cleared and set to null in
     * onDestroy.
     */
    private ArrayList<AbsListView> listViews=new ArrayList<AbsListView>();

    /**
     * Horizontal spacing for the three-column grid: screen width minus two 9dp margins and three
     * 96dp columns, halved. For example a 360px screen at density 1 gives (360 - 18 - 288) / 2 =
     * 27px.
     */
    private final int itemWidth;

    public VipZoneSectionHolder(View inflateView, Context context) {
        super(inflateView, context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        DensityUtil.getDisplay(context).getMetrics(dm);
        itemWidth=(dm.widthPixels-DensityUtil.dip2px(context,9)*2-DensityUtil.dip2px(context,96)*3)/2;
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void initView(View convertView) {
        hobbyView= (TextView) findViewById(R.id.item_vip_zone_card1_hobby);
        moreView= (TextView) findViewById(R.id.item_vip_zone_card1_more);
        timerView= (TextTimer) findViewById(R.id.item_vip_zone_timer);
        contentContainer= (FrameLayout) findViewById(R.id.item_vip_zone_card1_content_container);
        moreView.setOnClickListener(moreClickListener);
    }

    @Override
    protected void renderAdv() {
        // Any exception from binding, such as data that is not an ExpiringBookGroup, is dropped
        // and the card stays as far as binding got.
        try
        {
            bindSection();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected void releaseResources()
    {
        // Rebinds the section the same way renderAdv does, dropping exceptions.
        try
        {
            bindSection();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected void onDestroy() {
        // After this getListViews returns null.
        listViews.clear();
        listViews=null;
    }

    public String getSectionName() {
        return sectionName;
    }

    /**
     * Returns the holder's own list, which the next bind clears and refills.
     */
    public ArrayList<AbsListView> getListViews() {
        return listViews;
    }

    /**
     * 绑定区域数据
     */
    private void bindSection()
    {
        // The position's data must be an ExpiringBookGroup. Otherwise the cast fails and the caller
        // swallows the exception.
        section=(ExpiringBookGroup) getAdvPos().getData();
        sectionName=section.getName();
        // The name is reported to VIPZoneActivity on every bind.
        VIPZoneActivity.addShownCard(sectionName);

        hobbyView.setText(section.getName());
        long dutaion=section.getResidualTime();
        // A countdown runs only for positive remaining time; otherwise the timer is made
        // INVISIBLE, which keeps its space in the layout.
        if(dutaion>0){
            timerView.setVisibility(View.VISIBLE);
            timerView.setRealDuration(dutaion);
        }else {
            timerView.setVisibility(View.INVISIBLE);
        }
        // Old content is removed before new is added so a rebind does not stack a second layout; a
        // null or empty book list leaves the frame empty.
        contentContainer.removeAllViews();
        listViews.clear();
        if(section.getBooks()!=null&&section.getBooks().size()>0){
            addSectionView(section.getLayout(),section.getBooks());
        }
    }

    /**
     * Layout 8 builds one vertical list of every book. Any other number builds a three-column
     * grid: layout 9 puts up to nine books in the grid alone, and the others put at most three in
     * the grid, except layout 6, which keeps every book there. Books past the third then go into a
     * list below the divider unless the layout is 6 or 7, with layout 5 listing only the fourth
     * and fifth.
     */
    private void addSectionView(int layoutType,List<BookSummary> books){
        View childView=null;
        if(layoutType==8){//纵向排列
            childView=inflater.inflate(R.layout.layout_vip_card_type,null);
            ScrollbarListView lv=(ScrollbarListView)childView;
            int padding=DensityUtil.dip2px(context,15);
            ListDivider listDivider=new ListDivider(DensityUtil.dip2px(context,3),DensityUtil.dip2px(context,2),0xFFE5E5E5,padding,0,padding,0);
            listDivider.setLineHeight(DensityUtil.dip2px(context,1));
            lv.setDivider(listDivider);
            lv.setOnItemClickListener(this);
            VipCardTypeListAdapter arrayAdapter=new VipCardTypeListAdapter(context);
            for (BookSummary book : books)
            {
                arrayAdapter.addData(book,null);
            }
            lv.setAdapter(arrayAdapter);
            listViews.add(lv);
        }else {
            childView=inflater.inflate(R.layout.layout_vip_card_type2,null);
            int count=books.size();
            if(count>0){//有相应书籍的时候
                ScrollbarGridView gv=(ScrollbarGridView)childView.findViewById(R.id.layout_vip_card_type2_gridView);
                gv.setOnItemClickListener(this);
                gv.setHorizontalSpacing(itemWidth);
                gv.setNumColumns(3);
                BookHotListAdapter gridAdapter=new BookHotListAdapter(context,3);
                listViews.add(gv);
                if(layoutType==9){//只有网格
                    childView.findViewById(R.id.layout_vip_card_type2_divider).setVisibility(View.INVISIBLE);
                    if(count>9)count=9;
                    for (int i=0;i<count;i++){
                        gridAdapter.addItem(books.get(i),null);
                    }
                    gv.setAdapter(gridAdapter);
                }else {//不止只有网格
                    boolean hint=false;
                    // For example with 8 books: layout 7 shows books 1-3 and no list, layout 5
                    // shows 1-3 in the grid and 4-5 in the list, and layout 6 shows all 8 in the
                    // grid with the divider hidden.
                    if(count>3&&layoutType!=6){//3个以上，且不是6个的布局
                        count=3;
                    }else if(layoutType==6&&count>3){//本来布局是6个布局，且元素多于3个
                        hint=true;//隐藏下面的分隔线
                    }
                    for(int i=0;i<count;i++){
                        gridAdapter.addItem(books.get(i),null);
                    }
                    gv.setAdapter(gridAdapter);
                    // With three or fewer books no list is built, whatever the layout.
                    if(!hint&&layoutType!=7&&books.size()>3){//纵向
                        childView.findViewById(R.id.layout_vip_card_type2_divider).setVisibility(View.VISIBLE);
                        ScrollbarListView listView=(ScrollbarListView)childView.findViewById(R.id.layout_vip_card_type2_listView);
                        VIPZoneCard2Adapter listAdapter=new VIPZoneCard2Adapter(context);
                        listView.setOnItemClickListener(this);
                        for (int i=3;i<books.size();i++){
                            if(layoutType==5&&i>4)break;//布局5，去掉第六格之后的数据
                            listAdapter.addItem(books.get(i),null);
                        }
                        listView.setAdapter(listAdapter);
                        listViews.add(listView);
                    }else {
                        childView.findViewById(R.id.layout_vip_card_type2_divider).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        contentContainer.addView(childView);
    }

    /**
     * Opens the rank list when the group's tag type is 1 and the general more list otherwise, both
     * keyed by the group id and name.
     */
    private View.OnClickListener moreClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v==moreView){
                String classId=section.getName();
                if(section.getTagType()==1){
                    Intent intent=NewBookListActivity.buildVipChannelRankIntent(context, section.getId(), classId);
                    // The page-source map pairs the fixed code "018" with the section name, as
                    // item clicks do.
                    SupperActivity.attachPageFrom(TimedCode.createTitleMap("018",sectionName),intent);
                    context.startActivity(intent);
                }else {
                    Intent intent= NewBookListActivity.buildVipChannelMoreIntent(context, section.getId(), classId);
                    SupperActivity.attachPageFrom(TimedCode.createTitleMap("018",sectionName),intent);
                    context.startActivity(intent);
                }
                trackEvent("VIP_More_Clicked",classId);
                // The page-track record is stored only when the context is a VIPZoneActivity,
                // labelled with the group name plus _更多.
                if(context instanceof VIPZoneActivity){
                    StatUploader.addToDB(((VIPZoneActivity) context).createPageTrack(ActionType.click,classId+"_更多"));
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The three adapters used in addSectionView expose items through different accessors, so
        // the book is read through the matching one; taps from any other adapter are ignored.
        Adapter adapter=parent.getAdapter();
        BookSummary book=null;
        if(adapter instanceof BookHotListAdapter){
            book=((BookHotListAdapter) adapter).getItem(position).getData();
        }else if(adapter instanceof VIPZoneCard2Adapter){
            book=((VIPZoneCard2Adapter)adapter).getItem(position).getData();
        }else if(adapter instanceof VipCardTypeListAdapter){
            book=(BookSummary) ((VipCardTypeListAdapter)adapter).getEntry(position).getData();
        }
        if(book==null)return;
        String bookName=book.getTitle();
        Intent intent= BookDetailsActivity.createIntent(context, book.getId(), bookName, VipZoneSectionHolder.class.getSimpleName());
        SupperActivity.attachPageFrom(TimedCode.createTitleMap("018",sectionName),intent);
        context.startActivity(intent);
        // Item-tap events use the section name with an _item suffix as their classification.
        String classId=sectionName+"_item";
        trackEvent("VIP_Card_Clicked",classId);
        if(context instanceof VIPZoneActivity){
            // The book's parameter map is serialised to JSON with the shared Gson instance and
            // stored with the click record.
            String params= JsonUtil.getGson().toJson(book.buildParamsMap());
            StatUploader.addToDB(((VIPZoneActivity) context).createPageTrack(ActionType.click,params,classId));
        }
    }

    /**
     * Sends one event whose single parameter uses the event id as key and the classification as
     * value, e.g. VIP_More_Clicked mapped to the group name.
     */
    private void trackEvent(String eventId,String classification){
        HashMap<String,String> hashMap=new HashMap<String, String>();
        hashMap.put(eventId,classification);
        DroidUtil.reportEventWithParams(getContext(),eventId,hashMap);
    }
}
