/*
 * Holds one laid-out reader page: its ordered Showable segments, display state such as zoom,
 * offsets, lock and hidden flags, the drawn bitmap, note regions grouped by region id, and header,
 * footer and title text. Text views are derived from the segments: plain text, HTML with img tags,
 * a native ad parsed from JSON, and a queue of per-showable selections. The tap index fields
 * change what isLocked and isSelectableContent report.
 */
package com.pelverix.core;

import app.reader.Showable;

import android.graphics.Bitmap;

import com.pelverix.model.Book;
import com.pelverix.model.BookNote;
import com.pelverix.model.NoteRegion;
import commonutil.JsonUtil;
import com.yq.adt.NativeAdResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class PageContent implements Serializable {

	private static final long serialVersionUID = 1L;
	private ArrayList<Showable> segments = new ArrayList<Showable>();
	private int pageNo = 0;

	private boolean locked = false;

	private boolean hidden = false;

	private boolean fullScreen = false;
	/**
	 * 缩放
	 */
	private float zoom;

	/**
	 * 偏移
	 */
	private float offsetX;
	private float offsetY;

	/**
	 * 选中文字开始位置和结束位置
	 */
	private int startOffset;
	private int endOffset;

	/**
	 * 该页面的图形对象
	 */
	private Bitmap image;

	/**
	 * 标注记录
	 */
	private LinkedHashMap<String, List<NoteRegion>> notes = null;

	/**
	 * 笔记数量
	 */
	private int noteCount = 0;

	/**
	 * 阅读记录
	 */
	private ReadRecord readRecord;

	/**
	 * 当前选中的内容
	 */
	private BookNote selection;

	/**
	 * 是否是自动阅读
	 */
	private boolean autoTurn;

	/**
	 * 是否已添加书签
	 */
	private boolean bookmarked;

	private boolean firstPage;

	/**
	 * 页面头部
	 */
	private String headerText;

	/**
	 * 页面底部
	 */
	private String footerText;

	/**
	 * 章节所在章
	 */
	private String chapterTitle;

	/**
	 * 显示在页顶
	 */
	private String pageTitle;

	/**
	 * 总页数
	 */
	private int totalPages;

	/**
	 * 字体大小
	 */
	private int fontSize;

	/**
	 * 文本
	 */
	private String text;

	/**
	 * 是否是高亮显示
	 */
	private boolean highlight;

	/**
	 * 该页对应的书籍
	 */
	private com.pelverix.model.BookChapter book;

	/**
	 * Returns the ad parsed from the first segment whose content type is 4. If that JSON fails to
	 * parse, the loop breaks, so later type-4 segments are not tried and null is returned.
	 */
	public NativeAdResponse getNativeAd() {
		if (segments != null && segments.size() > 0) {
			for (int i = 0; i < segments.size(); i++) {
				if (segments.get(i).getContentType() == 4) {
					try {
						String json = segments.get(i).getContent();
						return JsonUtil.getGson().fromJson(json, NativeAdResponse.class);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * 自定义广告
	 */
	private NativeAdResponse adResponse;

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isHighlight() {
		return highlight;
	}

	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	/**
	 * Joins segment contents in order, pictures left out. Returns an empty string when there are no
	 * segments.
	 */
	public String getPlainText() {
		if (segments == null || segments.size() == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (Showable st : segments) {
			// a picture (content type 2) holds its file's path, not text of the page
			if (st.getContentType() != 2) {
				buffer.append(st.getContent());
			}
		}
		return buffer.toString();
	}

	/**
	 * Picture segments (type 2) become img tags around their path; every other content is appended
	 * unescaped. Segments "Hi" then picture "a.png" give Hi<img src="a.png"/>.
	 */
	public String getHtmlText() {
		if (segments == null || segments.size() == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		for (Showable st : segments) {
			if (st.getContentType() == 2) {
				buffer.append("<img src=\"" + st.getContent() + "\"/>");
			} else {
				buffer.append(st.getContent());
			}
		}
		return buffer.toString();
	}

	public boolean isSingleImage() {
		return segments != null && segments.size() == 1
				&& segments.get(0).getCt() == 1;
	}

	public boolean endsWithImage(){
		return segments != null && segments.size() > 0
				&& segments.get(segments.size() - 1).getCt() == 1;
	}

	public boolean isSelectableContent() {
		// Tap index 1 returns true on its own, even for a page with no segments.
		if (getTapIndex() == 1) {
			return true;
		}

		// 含有 ct 为 1 或 1000 的内容时返回 true
		if (segments != null && segments.size() > 0) {
			for (int i = 0, size = segments.size(); i < size; i++) {
				int ct = segments.get(i).getCt();
				if (ct == 1 || ct == 1000) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public boolean isLocked() {
		// A pending tap index of 1 reports locked whatever setLocked stored, so setLocked(false)
		// has no effect while it stays 1.
		if (getPendingTapIndex() == 1) {
			return true;
		} else {
			return locked;
		}
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Builds one BookNote for each run of consecutive segments that share a showable index, in
	 * page order, skipping segments whose ct is 1. A hidden page or a page with no segments gives
	 * an empty queue. For showable indexes 5, 5, 6 the result is two notes: one holding the first
	 * two segments' text, then one for 6. Each note starts at its run's first segment and ends at
	 * its run's last.
	 */
	public Queue<BookNote> buildSelections() {
		Queue<BookNote> queue = new LinkedBlockingQueue<BookNote>();
		if (segments == null || segments.size() == 0) {
			return queue;
		}
		if (isHidden()) {
			return queue;
		}
		// The page start is taken from the first segment even when that segment has ct 1 and is
		// skipped below.
		int pageStartShowableIndex = segments.get(0).getShowableIndex();
		int pageStartIndexOfShowable = segments.get(0).getStartIndexOfShowable();
		BookNote currentSelection = null;
		StringBuffer selectText = null;
		Showable lastCtn = null;
		for (Showable st : segments) {
			if (st.getCt() == 1) {
				continue;
			}
			// A picture (content type 2) holds its file's path: it is read as the blank that
			// follows each picture, so speech goes on past it without saying the path.
			String text = st.getContentType() == 2 ? "\u3000\u3000" : st.getContent();
			int startShowableIndex = st.getShowableIndex();
			// A change of showable index closes the open note before a new one starts, so
			// returning to an earlier index later makes a separate note.
			if (currentSelection != null
					&& startShowableIndex != currentSelection.getStartShowableIndex()) {
				// lastCtn is non-null here because every iteration that opened a note also set it.
				currentSelection.setEndIndexOfShowable(lastCtn.getEndIndexOfShowable());
				currentSelection.setSelectText(selectText.toString());
				queue.offer(currentSelection);
				currentSelection = null;
				selectText = null;
			}
			if (currentSelection == null) {
				currentSelection = new BookNote();
				currentSelection.setStartShowableIndex(startShowableIndex);
				currentSelection.setStartIndexOfShowable(st.getStartIndexOfShowable());
				currentSelection.setEndShowableIndex(startShowableIndex);
				currentSelection.setPageStartShowableIndex(pageStartShowableIndex);
				currentSelection.setPageStartIndexOfShowable(pageStartIndexOfShowable);
			}
			if (selectText == null) {
				selectText = new StringBuffer();
			}
			selectText.append(text);
			lastCtn = st;
		}
		// Flushes the last run, which no later index change closed.
		if (currentSelection != null) {
			currentSelection.setEndIndexOfShowable(lastCtn.getEndIndexOfShowable());
			currentSelection.setSelectText(selectText.toString());
			queue.offer(currentSelection);
		}
		return queue;
	}

	public ArrayList<Showable> getSegments() {
		return segments;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	/**
	 * True while the page bitmap is drawn and not recycled; a page whose bitmap was recycled must
	 * be built again before it is shown.
	 */
	public boolean isReady() {
		return image != null && !image.isRecycled();
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	/**
	 * Returns null both when no notes exist and when the id has none.
	 */
	public List<NoteRegion> getNotesByRid(String rid) {
		if (notes == null || notes.size() == 0)
			return null;
		return notes.get(rid);
	}

	/**
	 * Groups regions by their rid in a lazily made LinkedHashMap, so findNoteAt scans groups in
	 * the order they were first added. Adding the same region twice stores it twice.
	 */
	public void addNote(NoteRegion nr) {
		if (notes == null) {
			notes = new LinkedHashMap<String, List<NoteRegion>>();
		}
		String rid = nr.getPpr().getRid();
		if (notes.containsKey(rid)) {
			notes.get(rid).add(nr);
		} else {
			List<NoteRegion> lstNote = new ArrayList<NoteRegion>();
			lstNote.add(nr);
			notes.put(rid, lstNote);
		}
	}

	/**
	 * Returns the first region that contains the point. A note tag gets a 40-unit margin on each
	 * side, and the top edge is exclusive. For a tag spanning x 100–200, y 50–60, the point (70,
	 * 95) hits: 70 ≥ 60, 70 ≤ 240, 95 > 10 and 95 ≤ 100.
	 */
	public NoteRegion findNoteAt(float x, float y) {
		if (notes == null || notes.size() == 0)
			return null;
		NoteRegion result = null;
		boolean findIt = false;
		for (List<NoteRegion> nrs : notes.values()) {
			if (nrs == null || nrs.size() == 0)
				continue;
			for (NoteRegion nr : nrs) {
				if (nr.isNoteTag()) {
					int ca = 40;
					if (x >= nr.getStartX() - ca && x <= nr.getEndX() + ca && y > nr.getStartY() - ca
							&& y <= nr.getEndY() + ca) {
						result = nr;
						findIt = true;
						break;
					}
				} else {
					if (x >= nr.getStartX() && x <= nr.getEndX() && y > nr.getStartY()
							&& y <= nr.getEndY()) {
						result = nr;
						findIt = true;
						break;
					}
				}
			}
			if (findIt)
				break;
		}
		return result;
	}

	public ReadRecord getReadRecord() {
		return readRecord;
	}

	public void setReadRecord(ReadRecord readRecord) {
		this.readRecord = readRecord;
	}

	public BookNote getSelection() {
		return selection;
	}

	public void setSelection(BookNote selection) {
		this.selection = selection;
	}

	public boolean isAutoTurn() {
		return autoTurn;
	}

	public void setAutoTurn(boolean autoTurn) {
		this.autoTurn = autoTurn;
	}

	public boolean isBookmarked() {
		return bookmarked;
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public void setFirstPage(boolean firstPage) {
		this.firstPage = firstPage;
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public String getFooterText() {
		return footerText;
	}

	public void setFooterText(String footerText) {
		this.footerText = footerText;
	}

	public void setChapterTitle(String chapterTitle) {
		this.chapterTitle = chapterTitle;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}

	/**
	 * Reads noteCount, which only setNoteCount changes, not the notes map filled by addNote.
	 */
	public boolean hasNotes() {
		return noteCount > 0;
	}

	public NativeAdResponse getAdResponse() {
		return adResponse;
	}

	public void setAdResponse(NativeAdResponse adResponse) {
		this.adResponse = adResponse;
	}

	/**
	 * <p>描述：标记是否是【书内广告】TAP点击产生.</p>
	 */
	private int tapIndex = -1;

	public int getTapIndex() {
		return tapIndex;
	}

	public void setTapIndex(int tapIndex) {
		this.tapIndex = tapIndex;
	}

	/**
	 * Starts at -1; isLocked checks only for the value 1.
	 */
	private int pendingTapIndex = -1;

	public int getPendingTapIndex() {
		return pendingTapIndex;
	}

	public void setPendingTapIndex(int pendingTapIndex) {
		this.pendingTapIndex = pendingTapIndex;
	}

	public com.pelverix.model.BookChapter getBook() {
		return book;
	}

	public void setBook(com.pelverix.model.BookChapter book) {
		this.book = book;
	}
}
