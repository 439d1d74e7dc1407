/*
 * A book summary entry used as a list item and filled from JSON through Gson annotations. Beyond
 * its getters and setters it answers display questions: getDesc chooses between intro and desc,
 * and isCartoonBook and isOnLineBook classify the book from its format, formatId and writingStatus
 * codes. buildParamsMap produces a small parameter map from the id, requestId and replaceType.
 * toBook converts the summary into a Book model, copying the temporary card fields and the two
 * price rows along with it.
 */
package app.bookmodel;

import commonutil.StringUtil;

import com.pelverix.model.Book;

import app.stats.BookItem;

import com.core.sdk.ui.adapter.ListItem;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书籍摘要信息
 */
public class BookSummary implements ListItem,Serializable {

    private static final long serialVersionUID = 1L;
    private String            id;
    private String            img;
    private String            title;
    private String            author;
    private String            desc;
    private String             intro;
    private int                downloadCount;
    private List<String>      tags;
    private List<String>      categories;
    private String            activeTime;
    private int               format;
    private int               subscript;                                  // 标签
    private int favouriteCount;
    private float               score;                                  // 评分
    /**
     * Gson fills this from the key "bookScore" or from its alternate "price". When neither key is
     * present the -1 initial value remains.
     */
    @SerializedName(alternate = "price",value = "bookScore")
    private float bookScore=-1f;
    private int replaceType;

    private int               currOrder;
    /**
     * Filled from the JSON keys primePrice and preferentialPrice. toBook passes row1 and row2 on
     * as TempRow1 and TempRow2.
     */
    @SerializedName("primePrice")
    private String row1;
    @SerializedName("preferentialPrice")
    private String row2;

    private String requestId;
    private int words;
    private int writingStatus;
    private LandInfo land;//书籍的落地页信息对象
    private String formatId;
    private Object tempCard;//临时字段
    private String tempCardName;//临时字段

    /**
     * 获取书籍ID
     *
     * @return
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LandInfo getLand() {
        return land;
    }

    /**
     * 书籍的封面图片
     *
     * @return
     */
    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * 书籍的名称
     *
     * @return
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 书籍作者名称
     *
     * @return
     */
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * @return the intro if present, otherwise the desc
     */
    public String getDesc() {
        if (StringUtil.isEmpty(intro)) {
            return desc;
        }
        return intro;
    }

    /**
     * @param desc
     *            the desc to set
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    /**
     *
     * 书籍的分类标签
     *
     * @return
     */
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * 是否是漫画
     *
     * @return
     */
    public boolean isCartoonBook() {
        // Checks the raw int format, not the converted Book format.
        return format == 6 || format == 5;
    }

    public int getSubscript() {
        return subscript;
    }

    public String getActiveTime() {
        return activeTime;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public float getScore() {
        return score;
    }

    public int getFavouriteCount() {
        return favouriteCount;
    }

    public int getCurrOrder() {
        return currOrder;
    }

    public void setCurrOrder(int currOrder) {
        this.currOrder = currOrder;
    }

    public String getRow1() {
        return row1;
    }

    public void setRow1(String row1) {
        this.row1 = row1;
    }

    public String getRow2() {
        return row2;
    }

    public void setRow2(String row2) {
        this.row2 = row2;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getWords() {
        return words;
    }

    public int getWritingStatus() {
        return writingStatus;}

    public boolean isOnLineBook() {
        // True if any one of these holds: writing status 101 or 102, format 4, or formatId equal
        // to the text "04". Because formatId is compared as a string, "4" does not match.
        return writingStatus==101||writingStatus==102||format==4||"04".equals(formatId);
    }

    public int getReplaceType() {
        return replaceType;
    }

    public float getBookScore() {
        return bookScore;
    }

    /**
     * Creates a new map on each call. book_id and repeat are always present, but trace_info is
     * added only when requestId is non-empty. For example, id "b1" with no request id and the
     * default replaceType gives {book_id=b1, repeat=0}.
     */
    public Map<String,Object> buildParamsMap(){
        Map<String,Object> paramsMap=new HashMap<String, Object>();
        paramsMap.put("book_id", getId());
        if(StringUtil.isNotEmpty(getRequestId())) {
            paramsMap.put("trace_info", getRequestId());
        }
        paramsMap.put("repeat", getReplaceType());
        return  paramsMap;
    }

    public void setTempCardName(String tempCardName) {
        this.tempCardName = tempCardName;
    }

    public void setTempCard(Object tempCard) {
        this.tempCard = tempCard;
    }

    /**
     * Copies the summary onto a Book as com.pelverix.model.BookItem.toBook does: only the first
     * category and first tag are kept, subscript becomes the book tag.
     */
    public Book toBook() {
        Book book = new Book();
        book.setBookID(id);
        book.setBookCoverURL(img);
        book.setBookTitle(title);
        book.setBookAuthor(author);
        // Copies the raw desc rather than getDesc(), so intro and desc reach the Book separately.
        book.setBookDesc(desc);
        book.setBookIntre(intro);
        // When categories or tags is null or empty, the matching Book field is left as the new
        // Book has it.
        if (categories != null && categories.size() > 0)
            book.setCategoryName(categories.get(0));
        book.setBookTag(subscript);
        if (tags != null && tags.size() > 0)
            book.setTags(tags.get(0));
        book.setTempRow1(row1);
        book.setTempRow2(row2);
        book.setTempCardName(tempCardName);
        book.setTempCard(tempCard);
        book.setRequestId(requestId);
        book.setWritestatus(writingStatus);
        book.setBookWords(words);
        // The int format is turned into decimal text before conversion, so 6 is passed as "6".
        book.setBookFormat(BookItem.convertFormat(format + ""));
        book.setReplaceType(replaceType);
        return book;
    }
}
