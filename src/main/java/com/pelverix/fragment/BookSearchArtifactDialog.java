/*
 * Lets the user pick three book tags from a list supplied through setTags, then hands the chosen
 * tags to a TagsChangedListener when the search button is pressed. The selection is kept in two
 * places that move together: the checked flag on each BookTag and the selectedTags map keyed by
 * list index. Tapping toggles a tag and trims the map to three; the exchange button replaces the
 * selection with three random tags that were not selected before. Dismissing without confirming
 * resets every tag's checked flag to the state captured when the view was built. Clicks and the
 * dialog view are recorded as StatRecord events.
 */
package com.pelverix.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import commonutil.JsonUtil;

import com.pelverix.R;
import com.pelverix.adapter.BookTagsAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.model.BookTag;
import com.pelverix.util.ValueUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class BookSearchArtifactDialog extends DialogFragment{

	/**
	 * Keyed by index into tags and kept in access order, so its first entry is the tag touched
	 * longest ago; trimSelection relies on this to drop the oldest pick.
	 */
	private LinkedHashMap<Integer,BookTag> selectedTags;
	private BookTagsAdapter tagsAdapter;
	private TagsChangedListener changeListener;
	/**
	 * Indexes that were checked when the view was created; onDismiss uses them to undo changes if
	 * the search button was never pressed.
	 */
	private Set<Integer> checkedIndexes;
	/**
	 * Set only by the search button while a listener is attached.
	 */
	private boolean confirmed=false;
	private TextView currentTagsView;
	private Button searchButton;
	private WrapRecyclerView tagRecyclerView;
	/**
	 * Serves as the lower bound that enables searching, the upper bound trimSelection enforces,
	 * and the count shuffleTags picks.
	 */
	private int minTagCount=3;

	private List<BookTag> tags;

	/**
	 * DialogFragment needs a public no-argument constructor; the tags and the listener arrive
	 * through the setters instead.
	 */
	public BookSearchArtifactDialog(){

	}

	/**
	 * Must be called before the view is created, because onCreateView reads this list. The dialog
	 * changes the checked flags on these BookTag objects directly.
	 */
	public void setTags(List<BookTag> tags){
		this.tags=tags;
	}

	public void setTagsChangedListener(TagsChangedListener changeListener){
		this.changeListener=changeListener;
	}

	public float getDimAmount(){
		return 0.6f;
	}

	public boolean isCanceledOnTouchOutside(){
		return true;
	}

	public int getGravity(){
		return Gravity.TOP ;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SideFromTopDialog);
		this.selectedTags=new LinkedHashMap<Integer,BookTag>(3,0.75f,true);
		this.checkedIndexes =new HashSet<Integer>(3);
	}

	/**
	 * @return -2,表示内容高度
	 */
	public int getWindowHeight(){
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	public int getWindowWidth(){
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Window window = getDialog().getWindow();
		if (window != null) {
			window.requestFeature(Window.FEATURE_ACTION_BAR);
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		getDialog().setCanceledOnTouchOutside(isCanceledOnTouchOutside());

		View v=inflater.inflate(R.layout.layout_book_search_artifact, container, false);


		currentTagsView=(TextView)v.findViewById(R.id.dialog_current_tags_tv);
		tagRecyclerView=(WrapRecyclerView)v.findViewById(R.id.layout_search_artifact_rcv);
		searchButton=(Button)v.findViewById(R.id.dialog_search_tags_trigger);
		tagsAdapter=new BookTagsAdapter(getContext());

		tagRecyclerView.setAdapter(tagsAdapter);

		v.findViewById(R.id.dialog_search_tags_exchange).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shuffleTags(minTagCount);
				// The exchange always yields minTagCount tags, so searching becomes possible right
				// away.
				if(!searchButton.isEnabled()){
					searchButton.setEnabled(true);
				}
				StatUploader.addToDB(buildEvent(ActionType.click, "换一换_button", null,null));
			}
		});
		v.findViewById(R.id.dialog_search_tags_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				StatUploader.addToDB(buildEvent(ActionType.click,"关闭_button",null,null));
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no listener attached, the press does nothing and confirmed stays false.
				if(changeListener!=null){
					confirmed=true;
					// values() is a live view of the map, so the listener also sees any later
					// changes to the selection.
					changeListener.onTagsChanged(BookSearchArtifactDialog.this, selectedTags.values());
					Map<String,Object> map=new HashMap<String,Object>();
					map.put("label", joinTagNames(selectedTags.values()));
					StatUploader.addToDB(buildEvent(ActionType.click, "开始_button",map,null));
				}
			}
		});

		ItemClickListener itemClickListener=new ItemClickListener() {
			@Override
			public void onItemClick(AdapterItem adapterItem, View view, int... extParams) {
				Object obj=adapterItem.getData();
				if(obj instanceof BookTag){
					// extParams[0] is taken as the tag's position in tags, which is also its key
					// in selectedTags.
					toggleTag(extParams[0], (BookTag) obj);
					currentTagsView.setText(buildSelectedLabel());
					searchButton.setEnabled(selectedTags.size() >= minTagCount);

					BookTag tag= (BookTag) obj;

					// The flag has already been flipped by toggleTag, so only a tap that selects a
					// tag is recorded.
					if(tag.isChecked()){
						Map<String,Object> map=new HashMap<String,Object>();
						map.put("label",tag.name);
						StatUploader.addToDB(buildEvent(ActionType.click,"自由组合标签_button",map,null));
					}

				}
			}
		};

		// The initial selection comes from tags already flagged as checked, keyed by their list
		// position, and is then copied into checkedIndexes.
		if(ValueUtil.isCollectionNotEmpty(tags)){
			int tagSize=tags.size();
			for(int i=0;i<tagSize;i++){
				tagsAdapter.addItem(tags.get(i),null,itemClickListener);
				if(tags.get(i).isChecked()){
					selectedTags.put(i, tags.get(i));
				}
			}
			tagsAdapter.notifyDataSetChanged();
		}

		saveCheckedIndexes();
		currentTagsView.setText(buildSelectedLabel());

		Map<String,Object> map=new HashMap<String,Object>();
		map.put("label", joinTagNames(selectedTags.values()));
		// The starting selection's label goes in as a page parameter on both events, not as an
		// action parameter.
		StatUploader.addToDB(buildEvent(ActionType.click, "重新找书_button",null,map));
		StatUploader.addToDB(buildEvent(ActionType.view, "标签悬浮框",null,map));

		return v;
	}

	/**
	 * Joins the names with commas and drops the final comma when at least one name was added. For
	 * example, A and B give "A,B", and an empty collection gives "".
	 */
	private String joinTagNames(Collection<BookTag> bookTags){
		StringBuilder sb=new StringBuilder();
		for(BookTag t:bookTags){
			sb.append(t.name);
			sb.append(",");
		}
		if(sb.length()>0){
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		if(window==null)throw new NullPointerException("can`t get window attach to this dialog");
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.dimAmount=getDimAmount();
		wlp.width = getWindowWidth();
		// getWindowHeight returns WRAP_CONTENT (-2), so the else branch runs. MATCH_PARENT (-1) or
		// a pixel height would be used as given.
		if(getWindowHeight()>-2){
			wlp.height=getWindowHeight();
		}else{
			wlp.height=ViewGroup.LayoutParams.WRAP_CONTENT;

		}
		wlp.gravity =getGravity();
		window.setAttributes(wlp);
	}


	/**
	 * 随机抽数
	 * @param randomCount 随机生成标签数量
	 */
	private void shuffleTags(int randomCount){
		// Clears the selection and unchecks those tags, then draws random indexes until
		// randomCount new tags are checked, skipping any index that was selected before or already
		// drawn in this round. With tags 0 to 9 and 2, 5 and 7 selected, one result could be 1, 4
		// and 8. The loop only ends once that many unused indexes are found.
		Random random=new Random();
		Set<Integer> allSelectedIndexs=new HashSet<Integer>(selectedTags.keySet());
		selectedTags.clear();

		for(Integer index:allSelectedIndexs){
			tags.get(index).setChecked(false);
		}

		int currentCount=0;
		for(;currentCount<randomCount;){
			int index=random.nextInt(tags.size());
			if(allSelectedIndexs.contains(index)){
				continue;
			}
			selectedTags.put(index, tags.get(index));
			tags.get(index).setChecked(true);
			allSelectedIndexs.add(index);
			currentCount++;
		}

		currentTagsView.setText(buildSelectedLabel());
		tagsAdapter.notifyDataSetChanged();

	}


	private void saveCheckedIndexes(){
		checkedIndexes.addAll(selectedTags.keySet());
	}
	/**
	 * Sets each tag's flag to checked if its index was captured and to unchecked otherwise.
	 * selectedTags itself is not changed.
	 */
	private void restoreCheckedIndexes(){
		int allTagSize=tags.size();
		for(int i=0;i<allTagSize;i++){
			tags.get(i).setChecked(false);
			if(this.checkedIndexes.contains(i)){
				tags.get(i).setChecked(true);
			}
		}
	}

	/**
	 * Builds "已选：" followed by the names joined with "+"; for example, A and B give "已选：A+B". The
	 * deletion removes the "+" left after the last name.
	 */
	private String buildSelectedLabel(){
		StringBuilder sb=new StringBuilder("已选：");
		for(BookTag tag:selectedTags.values()){
			sb.append(tag.name);
			sb.append("+");
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(!this.confirmed){
			restoreCheckedIndexes();
		}
	}

	/**
	 * Removes the first entry, which in access order is the one touched longest ago, until the
	 * size is at most maxSelection. With 2, 5 and 7 picked in that order, tapping 9 makes four
	 * entries, so 2 is removed and unchecked, leaving 5, 7 and 9.
	 */
	private void trimSelection(int maxSelection){
		int currentCount=selectedTags.size();
		for(;currentCount>maxSelection;){
			Map.Entry<Integer,BookTag> e=selectedTags.entrySet().iterator().next();
			int index=e.getKey();
			BookTag t=e.getValue();
			this.selectedTags.remove(index);
			this.uncheckTag(index,t);
			currentCount=selectedTags.size();
		}
	}

	void uncheckTag(int index,BookTag t){
		t.setChecked(false);
		tagsAdapter.notifyItemChanged(index);
	}

	void toggleTag(int index,BookTag t){

		// The map follows the flag before it flips: a checked tag is removed and an unchecked one
		// is added. Trimming runs afterwards, so a fourth pick pushes out the oldest.
		if(t.isChecked()){
			selectedTags.remove(index);
		}else{
			selectedTags.put(index, t);
		}

		t.toggle();
		tagsAdapter.notifyItemChanged(index);
		trimSelection(minTagCount);
	}

	public interface TagsChangedListener{
		void onTagsChanged(DialogFragment fragment, Collection<BookTag> newTags);
	}

	/**
	 * Action params are turned into JSON with Gson and page params are attached to the page. The
	 * page is always zhao_shu_shen_qi, and the parent page is the host activity's local class
	 * name.
	 */
	private StatRecord buildEvent(ActionType actionType,String target,Object params,Map<String,Object> pageParams){

		StatRecord record=StatRecord.getNewInstance();
		record.setAction(actionType.name());
		record.setTarget(target);
		record.setParentPage(getParentPageName());
		if(params!=null){
			record.setActionParams(JsonUtil.getGson().toJson(params));
		}

		record.setPage(PageName.zhao_shu_shen_qi.name());
		if(pageParams!=null){
			record.addParamForPage(pageParams);
		}

		return record;
	}

	private String getParentPageName(){
		return getActivity().getLocalClassName();
	}
}
