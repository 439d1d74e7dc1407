/*
 * Book is both an ORMLite row and the object the UI lists and passes around. Fields annotated
 * @DatabaseField are columns; replaceType and the temp fields are not, so they are lost when a
 * book is reloaded from the table. Derived methods read the raw columns: bookFormat and
 * writestatus through getBookType decide whether a book is online, bookFrom gives its origin,
 * bookTag and endDate decide the promotions, and purchaseFlag and payWay decide how it is paid.
 * buildParamsMap and the bookSF helpers turn the same state into request parameters and source
 * text.
 */
package com.pelverix.model;

import app.stats.TimedCode;

import com.core.sdk.ui.adapter.ListItem;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import commonutil.DateUtil2;
import commonutil.Md5Util;
import commonutil.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 书籍实体。Persisted through ORMLite in _book, one row per bookID; the server's JSON uses the
 * same names as the columns.
 */
@DatabaseTable(tableName = "_book")
public class Book implements ListItem, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * 书籍类型. bookFormat holds either one of these names (local books) or the server's format
	 * name ("txt", "epub", "pdf", "online", "h5", "cartoon", "mp3").
	 */
	public enum BookType {
		/**
		 * PDFV2 comes only from getBookTypeByBookURL (a local .pdf), while a server "pdf" gives
		 * PDF. UNKNOW is returned for an empty or unrecognised format.
		 */
		TXT, EPUB, UMD, PDF, PDFV2, EBK2, ONLINE, UNKNOW
	}

	/**
	 * The primary key. eq compares only this field, and getBookID, getBookId and getId all return
	 * it.
	 */
	@DatabaseField(columnName = "bookID", id = true)
	private String bookID;

	@DatabaseField(columnName = "bookIdBak")
	private String bookIdBak;

	@DatabaseField(columnName = "bookTitle")
	private String bookTitle;

	@DatabaseField(columnName = "bookAuthor")
	private String bookAuthor;

	@DatabaseField(columnName = "bookDesc")
	private String bookDesc;

	@DatabaseField(columnName = "bookIntre")
	private String bookIntre;

	@DatabaseField(columnName = "bookURL")
	private String bookURL;

	@DatabaseField(columnName = "bookCoverURL")
	private String bookCoverURL;

	@DatabaseField(columnName = "ebookURL")
	private String ebookURL;

	@DatabaseField(columnName = "ebookCoverURL")
	private String ebookCoverURL;

	/**
	 * getBookType trims this and compares it without regard to case. isCartoonBook and isMp3Book
	 * ignore case but do not trim, so " mp3" is an online book there but not an mp3 book.
	 */
	@DatabaseField(columnName = "bookFormat")
	private String bookFormat;

	@DatabaseField(columnName = "bookOriginalFileName")
	private String bookOriginalFileName;

	@DatabaseField(columnName = "oldBookFileName")
	private String oldBookFileName;

	@DatabaseField(columnName = "tmpImportFilePath")
	private String tmpImportFilePath;

	/**
	 * 0 scanned, 1 from the server's store (a book the app builds from a server reply), 2 and 4
	 * imported.
	 */
	@DatabaseField(columnName = "bookFrom")
	private int bookFrom = 1;

	@DatabaseField(columnName = "bookSize")
	private int bookSize;

	@DatabaseField(columnName = "bookScore")
	private int bookScore;

	/**
	 * The column name starts with a capital B, unlike the field; the table uses the column name.
	 */
	@DatabaseField(columnName = "BookOriginalScore")
	private int bookOriginalScore;

	@DatabaseField(columnName = "bookAverageRating")
	private int bookAverageRating;

	@DatabaseField(columnName = "bookStatus")
	private int bookStatus;

	@DatabaseField(columnName = "bookWords")
	private int bookWords;

	@DatabaseField(columnName = "bookCommentsNum")
	private int bookCommentsNum;

	@DatabaseField(columnName = "bookLastUpdateDate")
	private String bookLastUpdateDate;

	/**
	 * The column name differs from the field name. It is stored as a String, and
	 * convertToLongByBookLastUpdateTime parses it to a long, giving 0 when it is not a number.
	 */
	@DatabaseField(columnName = "last_update_time_online")
	private String lastUpdateTimeForOnLine;

	@DatabaseField(columnName = "last_update_chapter_order")
	private int lastUpdateChapterOrder;

	/**
	 * 101 and 102 mark online books.
	 */
	@DatabaseField(columnName = "writestatus")
	private int writestatus;

	/**
	 * A value of 1 means coins only (paySupportCoinOnly). Any other value lets coupons count in
	 * canBuy.
	 */
	@DatabaseField(columnName = "purchaseFlag")
	private int purchaseFlag;

	/**
	 * 3 限免, 4 VIP, 6 first chapters free, 7 preferential price, 8 discount.
	 */
	@DatabaseField(columnName = "bookTag")
	private int bookTag;

	@DatabaseField(columnName = "bookPartner")
	private String bookPartner;

	/**
	 * End of the promotion, "yyyy-MM-dd HH:mm:ss".
	 */
	@DatabaseField(columnName = "endDate")
	private String endDate;

	@DatabaseField(columnName = "primaryCategory")
	private String primaryCategory;

	@DatabaseField(columnName = "categoryName")
	private String categoryName;

	/**
	 * Comma separated.
	 */
	@DatabaseField(columnName = "tags")
	private String tags;

	@DatabaseField(columnName = "groupId")
	private int groupId;

	@DatabaseField(columnName = "bookKey2")
	private String bookKey2;

	@DatabaseField(columnName = "bk3")
	private String bk3;

	@DatabaseField(columnName = "nbk")
	private String nbk;

	/**
	 * hasDiscount does not read this; it goes by bookTag 7 and endDate.
	 */
	@DatabaseField(columnName = "discount")
	private int discount;

	/**
	 * getDiscountGoldNum returns this same value.
	 */
	@DatabaseField(columnName = "preferentialChapterPrice")
	private int preferentialChapterPrice;

	@DatabaseField(columnName = "freeChaperNum")
	private int freeChaperNum;

	@DatabaseField(columnName = "preferentialBookGoldNum")
	private int preferentialBookGoldNum;

	/**
	 * buildParamsMap sends this as trace_info, and only when it is not empty.
	 */
	@DatabaseField(columnName = "requestId")
	private String requestId;

	/**
	 * 1 whole-book purchase.
	 */
	@DatabaseField(columnName = "payWay")
	private int payWay;

	@DatabaseField(columnName = "isDaKa")
	private int isDaKa;

	@DatabaseField(columnName = "bookUploadedUserName")
	private String bookUploadedUserName;

	@DatabaseField(columnName = "downloadStatus")
	private int downloadStatus;

	@DatabaseField(columnName = "downloadTime")
	private long downloadTime;

	@DatabaseField(columnName = "lastReadTime")
	private long lastReadTime;

	@DatabaseField(columnName = "lastReadingChapter")
	private int lastReadingChapter;

	@DatabaseField(columnName = "lastLoadedTime")
	private String lastLoadedTime;

	/**
	 * Where the book came from (code and time), kept for the purchase records.
	 */
	@DatabaseField(columnName = "bookSF", dataType = DataType.SERIALIZABLE)
	private TimedCode bookSF;

	/**
	 * Not a column, so reloading from the table resets it to 0. Java serialization keeps it, and
	 * buildParamsMap sends it as repeat.
	 */
	private int replaceType;

	/**
	 * Not columns: these temp values live only in memory and in Java serialization.
	 */
	private int tempInfoIsFull;

	private String tempRow1;

	private String tempRow2;

	private String tempCardName;

	/**
	 * Transient and not a column, so it is null after deserialization or a reload. Being an
	 * Object, it holds whatever the caller set.
	 */
	private transient Object tempCard;

	/**
	 * The no-argument constructor is the one ORMLite uses to build rows it reads.
	 */
	public Book() {
	}

	public String getBookID() {
		return bookID;
	}

	public void setBookID(String bookID) {
		this.bookID = bookID;
	}

	/**
	 * getBookId and getId both return the same bookID as getBookID.
	 */
	public String getBookId() {
		return bookID;
	}

	public String getId() {
		return bookID;
	}

	public void setBookIdBak(String bookIdBak) {
		this.bookIdBak = bookIdBak;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String bookTitle) {
		this.bookTitle = bookTitle;
	}

	/**
	 * Returns the title under another name.
	 */
	public String getName() {
		return bookTitle;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	public String getBookDesc() {
		return bookDesc;
	}

	public void setBookDesc(String bookDesc) {
		this.bookDesc = bookDesc;
	}

	public String getBookIntre() {
		return bookIntre;
	}

	public void setBookIntre(String bookIntre) {
		this.bookIntre = bookIntre;
	}

	public String getBookURL() {
		return bookURL;
	}

	public void setBookURL(String bookURL) {
		this.bookURL = bookURL;
	}

	/**
	 * Returns bookURL under another name.
	 */
	public String getUrl() {
		return bookURL;
	}

	public String getBookCoverURL() {
		return bookCoverURL;
	}

	public void setBookCoverURL(String bookCoverURL) {
		this.bookCoverURL = bookCoverURL;
	}

	public void setEbookCoverURL(String ebookCoverURL) {
		this.ebookCoverURL = ebookCoverURL;
	}

	public String getBookFormat() {
		return bookFormat;
	}

	public void setBookFormat(String bookFormat) {
		this.bookFormat = bookFormat;
	}

	public void setBookOriginalFileName(String bookOriginalFileName) {
		this.bookOriginalFileName = bookOriginalFileName;
	}

	public String getOldBookFileName() {
		return oldBookFileName;
	}

	public String getTmpImportFilePath() {
		return tmpImportFilePath;
	}

	public void setTmpImportFilePath(String tmpImportFilePath) {
		this.tmpImportFilePath = tmpImportFilePath;
	}

	public int getBookFrom() {
		return bookFrom;
	}

	public void setBookFrom(int bookFrom) {
		this.bookFrom = bookFrom;
	}

	public int getBookSize() {
		return bookSize;
	}

	public void setBookSize(int bookSize) {
		this.bookSize = bookSize;
	}

	public int getBookScore() {
		return bookScore;
	}

	public void setBookScore(int bookScore) {
		this.bookScore = bookScore;
	}

	public void setBookOriginalScore(int bookOriginalScore) {
		this.bookOriginalScore = bookOriginalScore;
	}

	public int getBookAverageRating() {
		return bookAverageRating;
	}

	public void setBookAverageRating(int bookAverageRating) {
		this.bookAverageRating = bookAverageRating;
	}

	public void setBookStatus(int bookStatus) {
		this.bookStatus = bookStatus;
	}

	public void setBookWords(int bookWords) {
		this.bookWords = bookWords;
	}

	public void setBookCommentsNum(int bookCommentsNum) {
		this.bookCommentsNum = bookCommentsNum;
	}

	public void setBookLastUpdateDate(String bookLastUpdateDate) {
		this.bookLastUpdateDate = bookLastUpdateDate;
	}

	public String getLastUpdateTimeForOnLine() {
		return lastUpdateTimeForOnLine;
	}

	public void setLastUpdateTimeForOnLine(String lastUpdateTimeForOnLine) {
		this.lastUpdateTimeForOnLine = lastUpdateTimeForOnLine;
	}

	public int getLastUpdateChapterOrder() {
		return lastUpdateChapterOrder;
	}

	public void setLastUpdateChapterOrder(int lastUpdateChapterOrder) {
		this.lastUpdateChapterOrder = lastUpdateChapterOrder;
	}

	public int getWritestatus() {
		return writestatus;
	}

	public void setWritestatus(int writestatus) {
		this.writestatus = writestatus;
	}

	public void setPurchaseFlag(int purchaseFlag) {
		this.purchaseFlag = purchaseFlag;
	}

	public int getBookTag() {
		return bookTag;
	}

	public void setBookTag(int bookTag) {
		this.bookTag = bookTag;
	}

	public void setBookPartner(String bookPartner) {
		this.bookPartner = bookPartner;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getPrimaryCategory() {
		return primaryCategory;
	}

	public void setPrimaryCategory(String primaryCategory) {
		this.primaryCategory = primaryCategory;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getBookKey2() {
		return bookKey2;
	}

	public void setBookKey2(String bookKey2) {
		this.bookKey2 = bookKey2;
	}

	public String getBk3() {
		return bk3;
	}

	public void setBk3(String bk3) {
		this.bk3 = bk3;
	}

	public String getNbk() {
		return nbk;
	}

	public void setNbk(String nbk) {
		this.nbk = nbk;
	}

	public int getDiscount() {
		return discount;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public int getPreferentialChapterPrice() {
		return preferentialChapterPrice;
	}

	public void setPreferentialChapterPrice(int preferentialChapterPrice) {
		this.preferentialChapterPrice = preferentialChapterPrice;
	}

	public int getFreeChaperNum() {
		return freeChaperNum;
	}

	public void setFreeChaperNum(int freeChaperNum) {
		this.freeChaperNum = freeChaperNum;
	}

	public int getPreferentialBookGoldNum() {
		return preferentialBookGoldNum;
	}

	public void setPreferentialBookGoldNum(int preferentialBookGoldNum) {
		this.preferentialBookGoldNum = preferentialBookGoldNum;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setPayWay(int payWay) {
		this.payWay = payWay;
	}

	public void setIsDaKa(int isDaKa) {
		this.isDaKa = isDaKa;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public long getDownloadTime() {
		return downloadTime;
	}

	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public int getLastReadingChapter() {
		return lastReadingChapter;
	}

	public void setLastReadingChapter(int lastReadingChapter) {
		this.lastReadingChapter = lastReadingChapter;
	}

	public String getLastLoadedTime() {
		return lastLoadedTime;
	}

	public void setLastLoadedTime(String lastLoadedTime) {
		this.lastLoadedTime = lastLoadedTime;
	}

	public TimedCode getBookSF() {
		return bookSF;
	}

	public void setBookSF(TimedCode bookSF) {
		this.bookSF = bookSF;
	}

	/**
	 * Keeps a source already set; only a book without one takes the given source.
	 */
	public void setBookSF2(TimedCode bookSF) {
		// Unlike setBookSF, passing null here never clears an existing source.
		if (this.bookSF == null) {
			this.bookSF = bookSF;
		}
	}

	/**
	 * The source code of bookSF, "0" when there is none.
	 */
	public String getFromSource() {
		return bookSF == null ? "0" : bookSF.getCode();
	}

	public Map<String, String> getFromMap() {
		// Null when the book has no source; otherwise the map held by bookSF.
		return bookSF == null ? null : bookSF.getMap();
	}

	public int getReplaceType() {
		return replaceType;
	}

	public void setReplaceType(int replaceType) {
		this.replaceType = replaceType;
	}

	public int getTempInfoIsFull() {
		return tempInfoIsFull;
	}

	public void setTempInfoIsFull(int tempInfoIsFull) {
		this.tempInfoIsFull = tempInfoIsFull;
	}

	public String getTempRow1() {
		return tempRow1;
	}

	public void setTempRow1(String tempRow1) {
		this.tempRow1 = tempRow1;
	}

	public String getTempRow2() {
		return tempRow2;
	}

	public void setTempRow2(String tempRow2) {
		this.tempRow2 = tempRow2;
	}

	public String getTempCardName() {
		return tempCardName;
	}

	public void setTempCardName(String tempCardName) {
		this.tempCardName = tempCardName;
	}

	public void setTempCard(Object tempCard) {
		this.tempCard = tempCard;
	}

	public boolean eq(Book o) {
		// A null bookID never matches, not even the same book. Book does not override equals, so
		// this is the id comparison; collections still compare by identity.
		return o != null && bookID != null && bookID.equals(o.getBookID());
	}

	public String getMd5BookId() {
		return Md5Util.toMd5(bookID);
	}

	/**
	 * The type named by bookFormat. Server formats other than txt, epub and pdf read online.
	 */
	public BookType getBookType() {
		// Example traces: " Online " gives ONLINE, "txt" gives TXT, and "mobi" makes valueOf
		// throw, which gives UNKNOW.
		if (StringUtil.isEmpty(bookFormat)) {
			return BookType.UNKNOW;
		}
		String f = bookFormat.trim().toUpperCase();
		// These four server names all map to ONLINE before the enum lookup, so "h5", "cartoon" and
		// "mp3" never reach valueOf.
		if (f.equals("ONLINE") || f.equals("H5") || f.equals("CARTOON") || f.equals("MP3")) {
			return BookType.ONLINE;
		}
		// valueOf throws IllegalArgumentException for any name outside the enum; it is caught here
		// instead of reaching the caller.
		try {
			return BookType.valueOf(f);
		} catch (IllegalArgumentException e) {
			return BookType.UNKNOW;
		}
	}

	/**
	 * The type of a local file by its extension; a local PDF is PDFV2.
	 */
	public BookType getBookTypeByBookURL(String url) {
		// Looks only at the argument, never at this book's fields.
		if (StringUtil.isEmpty(url)) {
			return BookType.UNKNOW;
		}
		// Trimmed and lower-cased first, so "/sdcard/A.PDF" gives PDFV2. Both ".ebk2" and ".ebk"
		// give EBK2.
		String u = url.trim().toLowerCase();
		if (u.endsWith(".txt")) {
			return BookType.TXT;
		} else if (u.endsWith(".epub")) {
			return BookType.EPUB;
		} else if (u.endsWith(".umd")) {
			return BookType.UMD;
		} else if (u.endsWith(".pdf")) {
			return BookType.PDFV2;
		} else if (u.endsWith(".ebk2") || u.endsWith(".ebk")) {
			return BookType.EBK2;
		}
		return BookType.UNKNOW;
	}

	public boolean isCartoonBook() {
		return "cartoon".equalsIgnoreCase(bookFormat);
	}

	public boolean isMp3Book() {
		return "mp3".equalsIgnoreCase(bookFormat);
	}

	public boolean isOnLineBook() {
		// Either test is enough, so a "txt" book with writestatus 101 still counts as online.
		return writestatus == 101 || writestatus == 102 || getBookType() == BookType.ONLINE;
	}

	public boolean isDownloadBook() {
		// 1 is the field's default, so a new Book counts as a download book until bookFrom is set.
		return bookFrom == 1;
	}

	public boolean isImportedBook() {
		// bookFrom 0 is neither a download book nor an imported one.
		return bookFrom == 2 || bookFrom == 4;
	}

	/**
	 * Online books open straight in the reader; others, audio books and comics too, go through the
	 * details page.
	 */
	public boolean canReading() {
		// Cartoon and mp3 books are ONLINE by getBookType, but they are excluded here.
		return isOnLineBook() && !isMp3Book() && !isCartoonBook();
	}

	/**
	 * A serial still being written (101): the feed pool waits for its new chapters, and refuses a
	 * finished one.
	 */
	public boolean isFeedAble() {
		// A 102 book is online but not feedable, and an imported book is never feedable even with
		// 101.
		return writestatus == 101 && !isImportedBook();
	}

	public boolean isVip() {
		return bookTag == 4;
	}

	public boolean isNeedBuyAll() {
		return payWay == 1;
	}

	/**
	 * 限免 and 打折 books are not sold in batches: their price is per chapter (R2aActivity.calcBatchPayInfo).
	 */
	public boolean notBatchBuy() {
		// Both checks honour endDate, so once it has passed, a tag 3 or tag 7 book can be bought
		// in batches again.
		return hasFree() || hasDiscount();
	}

	/**
	 * Coins only, when purchaseFlag is 1; otherwise coupons count too.
	 */
	public boolean paySupportCoinOnly() {
		return purchaseFlag == 1;
	}

	public boolean paySupportAll() {
		return !paySupportCoinOnly();
	}

	public boolean canBuy(int goldNum, int couponNum, int payNum) {
		// Example: gold 50, coupons 30, price 70. With purchaseFlag 0 the balance is 80 ≥ 70,
		// which is true. With purchaseFlag 1 it is 50 < 70, which is false.
		int balance = goldNum + (paySupportAll() ? couponNum : 0);
		return balance >= payNum;
	}

	/**
	 * 0 when there is no end date or it can't be read.
	 */
	public long getMillisByEndDate() {
		if (StringUtil.isEmpty(endDate)) {
			return 0;
		}
		// Any exception from parsing is swallowed and reported as 0, the same as a missing date.
		try {
			return DateUtil2.getMillonsByDateStr(endDate, "yyyy-MM-dd HH:mm:ss");
		} catch (Exception e) {
			return 0;
		}
	}

	private boolean inPromotion() {
		long end = getMillisByEndDate();
		// A result of 0 counts as no limit, so a missing or unreadable endDate keeps the promotion
		// running. Otherwise the end must be strictly after now.
		return end == 0 || end > System.currentTimeMillis();
	}

	/**
	 * 有优惠: tags 3 to 8 and 101 to 199.
	 */
	public boolean hasYouHui() {
		// Does not look at endDate, unlike hasFree and hasDiscount. Example: tag 7 is true, 100 is
		// false and 150 is true.
		return (bookTag >= 3 && bookTag <= 8) || (bookTag >= 101 && bookTag <= 199);
	}

	/**
	 * 限免, until the end date.
	 */
	public boolean hasFree() {
		return bookTag == 3 && inPromotion();
	}

	/**
	 * 打折: the preferential chapter price applies until the end date.
	 */
	public boolean hasDiscount() {
		return bookTag == 7 && inPromotion();
	}

	public int getDiscountGoldNum() {
		return preferentialChapterPrice;
	}

	/**
	 * The time left before the end date, "" when it has passed.
	 */
	public String getFreeTimeOnCoupon() {
		// With no end date, getMillisByEndDate gives 0, so left is negative and the result is "".
		long left = getMillisByEndDate() - System.currentTimeMillis();
		if (left <= 0) {
			return "";
		}
		long day = 1000L * 3600 * 24;
		long hour = 1000L * 3600;
		// Example: left = 90,061,000 ms gives 1 day. The 3,661,000 ms remainder gives 1 hour, and
		// 61,000 ms gives 1 minute, so "还剩1天1时1分". Seconds are dropped.
		return "还剩" + (left / day) + "天" + ((left % day) / hour) + "时" + ((left % hour) / 60000) + "分";
	}

	public long convertToLongByBookLastUpdateTime() {
		try {
			// A null or non-numeric value throws, and the exception is caught as 0.
			return Long.parseLong(lastUpdateTimeForOnLine);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The cover to load: the server's cover URL, or the e-book cover.
	 */
	public String getGenericBookCoverURL() {
		// If both are empty, this returns ebookCoverURL as it is, which may be null or "".
		return StringUtil.isNotEmpty(bookCoverURL) ? bookCoverURL : ebookCoverURL;
	}

	public String getFirstTagFromTags() {
		if (StringUtil.isEmpty(tags)) {
			return null;
		}
		// Nothing is trimmed. "a,b" gives "a", ",b" gives "", and a string without commas comes
		// back whole.
		return tags.split(",")[0];
	}

	/**
	 * The description split into its lines; null when there is none.
	 */
	public String[] splitBookDesc() {
		if (StringUtil.isEmpty(bookDesc)) {
			return null;
		}
		// Splits on "\n" only, so "\r\n" text keeps a trailing "\r" on each line. String.split
		// also drops trailing empty lines.
		return bookDesc.split("\n");
	}

	/**
	 * 购买单位, of the chapters counted: 话 for cartoons, else 章 (a book sold whole too).
	 */
	public String getUnit1() {
		// Mp3 books give 集. getUnit2 differs only in the plain case, where it gives 章节 instead of
		// 章.
		return isCartoonBook() ? "话" : isMp3Book() ? "集" : "章";
	}

	public String getUnit2() {
		return isCartoonBook() ? "话" : isMp3Book() ? "集" : "章节";
	}

	/**
	 * The source text of a built-in book: its source code and time.
	 */
	public String getBuiltText() {
		// Joins the code and the string form of getTime with "_". It is "" when there is no
		// source.
		return bookSF == null ? "" : bookSF.getCode() + "_" + bookSF.getTime();
	}

	public Map<String, Object> buildParamsMap() {
		// A new map on each call. book_id and repeat are always put, book_id even when null, and
		// repeat as a boxed int.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("book_id", bookID);
		if (StringUtil.isNotEmpty(requestId)) {
			map.put("trace_info", requestId);
		}
		map.put("repeat", replaceType);
		return map;
	}

	public Book toBookItem() {
		// Returns this book, not a copy, so changes made through the result change this book.
		return this;
	}

	/**
	 * A shallow copy of the book.
	 */
	@Override
	public Book clone() {
		try {
			// Shallow: bookSF and tempCard are shared by the copy and the original. Book
			// implements Cloneable, so the catch below is not reached.
			return (Book) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
