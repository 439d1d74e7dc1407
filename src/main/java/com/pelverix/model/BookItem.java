/*
 * Book record whose fields are filled by Gson, with row1 and row2 taken from the JSON keys
 * primePrice and preferentialPrice. toBook copies the record into a Book. After parsing, only the
 * two temp card fields can be changed, through their setters.
 */
package com.pelverix.model;

import com.google.gson.annotations.SerializedName;

import format.BookFormat;

import java.io.Serializable;
import java.util.List;

public class BookItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;

	private String img;

	private String title;

	private String author;

	private String desc;

	private String intro;

	private List<String> categories;
	
	private List<String> tags;

	private int subscript;

	private int replaceType;

	private int writingStatus;//写作状态

	private Object tempCard;//临时字段

	private String tempCardName;//临时字段

	private int format;//书籍格式

	/**
	 * Gson reads the JSON key "primePrice" into row1; the Java field name itself is not used as a
	 * key.
	 */
	@SerializedName(value = "primePrice")
	private String row1;

	/**
	 * Gson reads the JSON key "preferentialPrice" into row2.
	 */
	@SerializedName(value = "preferentialPrice")
	private String row2;

	public String getId() {
		return id;
	}

	public String getImg() {
		return img;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getDesc() {
		return desc;
	}

	public String getIntro() {
		return intro;
	}

	/**
	 * Only the first entry of categories and of tags is kept. A null or empty list leaves the
	 * Book's category or tag unset. subscript becomes the book tag. format is converted to a
	 * string (2 becomes "2") before BookFormat.convertFormat maps it.
	 */
	public Book toBook() {
		Book book = new Book();
		book.setBookID(this.getId());
		book.setBookCoverURL(this.getImg());
		book.setBookTitle(this.getTitle());
		book.setBookAuthor(this.getAuthor());
		book.setBookDesc(this.getDesc());
		book.setBookIntre(this.getIntro());
		if (categories != null && categories.size() > 0)
			book.setCategoryName(categories.get(0));
		book.setBookTag(subscript);
		if (tags != null && tags.size() > 0)
			book.setTags(tags.get(0));

		book.setTempRow1(getRow1());
		book.setTempRow2(getRow2());
		book.setTempCardName(getTempCardName());
		book.setTempCard(getTempCard());
		book.setRequestId(getRequestId());
		book.setWritestatus(writingStatus);
		book.setBookFormat(BookFormat.convertFormat(format + ""));
		book.setReplaceType(replaceType);

		return book;
	}

	public String getRow1() {
		return row1;
	}

	public String getRow2() {
		return row2;
	}
	/**
	 * requestId has no annotation and no setter, so Gson fills it from the key "requestId" and
	 * toBook passes it on.
	 */
	private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public String getTempCardName() {
        return tempCardName;
    }

    public void setTempCardName(String tempCardName) {
        this.tempCardName = tempCardName;
    }

    public Object getTempCard() {
        return tempCard;
    }

    public void setTempCard(Object tempCard) {
        this.tempCard = tempCard;
    }
}
