/*
 * Maps one reading position of a book to a row of "_book_read_record", keyed by a uuid. It stores
 * chapter, page, showable index and offset within it, progress, and the last read time both as
 * text and as millis. The dirty, synced, uploaded and jump flags are not annotated, so they live
 * only in memory. newRecord starts a position at the beginning of a book, toKey names a position,
 * and copy duplicates a record.
 */
package com.pelverix.core;

import commonutil.DateUtil2;
import commonutil.StringUtil;

import com.core.sdk.core.Logger;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

@DatabaseTable(tableName = "_book_read_record")
public class ReadRecord implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(columnName = "userId")
	private String userId = "";

	@DatabaseField(columnName = "uuid", id = true)
	private String uuid;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@DatabaseField(columnName = "bookID")
	private String bookId;

	@DatabaseField(columnName = "chapterIndex")
	private int chapterIndex = 0;

	@DatabaseField(columnName = "pageIndex")
	private int pageIndex = 0;

	@DatabaseField(columnName = "progressOfChapter")
	private float progressOfChapter = 0;

	@DatabaseField(columnName = "progressOfAll")
	private float progressOfAll = 0;

	@DatabaseField(columnName = "lastReadDate")
	private String lastReadDate;

	@DatabaseField(columnName = "isDelLogically")
	private int delLogically = 0;

	@DatabaseField(columnName = "showableIndex", defaultValue = "-1")
	private int showableIndex = 0;

	@DatabaseField(columnName = "indexOfShowable", defaultValue = "-1")
	private int indexOfShowable = 0;

	/**
	 * The dirty, synced and uploaded flags are not columns and read false on a record loaded from
	 * the table.
	 */
	private boolean dirty = false;

	private boolean synced = false;

	private boolean uploaded = false;

	/**
	 * Set when the record was made to jump to a chosen chapter; not a column either.
	 */
	private boolean jumpFlag = false;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	/**
	 * Negative stored values read as 0: a stored -3 reads as 0. The setter refuses negatives
	 * outright.
	 */
	public int getPageIndex() {
		return Math.max(pageIndex, 0);
	}

	public void setPageIndex(int pageIndex) {
		if (pageIndex < 0) {
			throw new IllegalArgumentException("pageIndex = " + pageIndex);
		}
		this.pageIndex = pageIndex;
	}

	public float getProgressOfChapter() {
		return progressOfChapter;
	}

	public void setProgressOfChapter(float progressOfChapter) {
		this.progressOfChapter = progressOfChapter;
	}

	public float getProgressOfAll() {
		return progressOfAll;
	}

	public void setProgressOfAll(float progressOfAll) {
		this.progressOfAll = progressOfAll;
	}

	public String getLastReadDate() {
		return lastReadDate;
	}

	public void setLastReadDate(String lastReadDate) {
		this.lastReadDate = lastReadDate;
		// Keeps the millis column in step with the text; text that fails to parse sets it to 0.
		this.lastReadDateMillis = parseDateMillis(this.lastReadDate);
	}

	public void setDelLogically(int delLogically) {
		this.delLogically = delLogically;
	}

	public int getShowableIndex() {
		return showableIndex;
	}

	public void setShowableIndex(int showableIndex) {
		this.showableIndex = showableIndex;
	}

	public int getIndexOfShowable() {
		return indexOfShowable;
	}

	public void setIndexOfShowable(int indexOfShowable) {
		this.indexOfShowable = indexOfShowable;
	}

	/**
	 * The position inside the chapter: the showable index, which for an audio book is the play
	 * position.
	 */
	public int getPosition() {
		return showableIndex;
	}

	/**
	 * Writes the same field as setShowableIndex and setShowableIndexValue.
	 */
	public void setPosition(int position) {
		this.showableIndex = position;
	}

	public void setJumpFlag(boolean jumpFlag) {
		this.jumpFlag = jumpFlag;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Fields not set here keep their defaults: userId "", page index 0, overall progress 0 and no
	 * last read date.
	 */
	public static ReadRecord newRecord(String bookID) {
		ReadRecord readRecord = new ReadRecord();
		readRecord.setUuid(UUID.randomUUID().toString());
		readRecord.setBookId(bookID);
		readRecord.setChapterIndex(0);
		readRecord.setIndexOfShowable(0);
		readRecord.setProgressOfChapter(0);
		readRecord.setShowableIndex(0);
		return readRecord;
	}

	public void logRecord(String tag) {
		Logger.e(tag, "rr=" + toKey());
	}

	/**
	 * Chapter 3, showable 12, offset 40 give "3-12-40". Page index and progress are left out, so
	 * records differing only in those share a key.
	 */
	public String toKey() {
		return getChapterIndex() + "-" + getShowableIndex() + "-" + getIndexOfShowable();
	}

	/**
	 * Copies every field, including uuid, so saving the copy writes to the same row. The class
	 * implements Cloneable, so super.clone does not throw here.
	 */
	public ReadRecord copy() {
		ReadRecord result;
		try {
			result = (ReadRecord) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	/**
	 * The ...Value accessors read and write the same fields as the plain ones, with no extra
	 * logic.
	 */
	public void setShowableIndexValue(int showableIndex) {
		this.showableIndex = showableIndex;
	}

	public int getShowableIndexValue() {
		return this.showableIndex;
	}

	public void setIndexOfShowableValue(int indexOfShowable) {
		this.indexOfShowable = indexOfShowable;
	}

	public int getIndexOfShowableValue() {
		return this.indexOfShowable;
	}

	@DatabaseField(columnName = "lastReadDate_millis")
	private long lastReadDateMillis;

	/**
	 * Parses the text lazily when millis is 0. Text that parses to 0 is parsed again on each call.
	 */
	public long getLastReadMillis() {
		if (lastReadDateMillis == 0 && StringUtil.isNotEmpty(lastReadDate)) {
			this.lastReadDateMillis = parseDateMillis(this.lastReadDate);
		}
		return lastReadDateMillis;
	}

	public void setLastReadMillis(long lastReadMillis) {
		this.lastReadDateMillis = lastReadMillis;
	}

	/**
	 * Any failure, including null or text not in this format, yields 0.
	 */
	private long parseDateMillis(String date) {
		long millis = 0;
		try {
			millis = DateUtil2.getMillonsByDateStr(date, "yyyy-MM-dd HH:mm:ss");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return millis;
	}
}
