/*
 * Carries one book's fields and copies them into a Book through toBook(), renaming several on the
 * way, such as price to the book score, subscript to the book tag and flag to the purchase flag.
 * Numeric format codes become format names through convertFormat, the tag list is joined into one
 * comma-separated string, and only the first category is kept as the category name.
 */
package app.stats;

import commonutil.StringUtil;

import com.pelverix.model.Book;

import java.io.Serializable;
import java.util.List;

public class BookItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String title;

    private String desc;

    private String format;

    private String formatId;

    private String author;

    private int status;

    private String url;

    private String img;

    private int price;

    private int flag;

    private int size;

    private int rating;

    private String primaryCategory;

    private String bookLastUpdateDate;

    private int writingStatus;
    private int words;

    private String partner;

    private int originalScore;

    private List<String> categories;

    private List<String> tags;

    private String endDate;

    private String intro;

    private String primePrice;
    private String preferentialPrice;
    private int discount;
    private int isDaKa;

    private int payWay;

    private String originalFileName;

    private String freeExpire;

    private int subscript;

    private int commentsNum;

    private String chapterLastUpDate;

    private String requestId;
    private int preferentialChapterPrice;
    private int freeChaperNum;
    private int preferentialBookGoldNum;

    public Book toBook() {
        Book book = new Book();

        book.setBookID(id);
        book.setBookTitle(title);
        book.setBookDesc(desc);
        book.setBookAuthor(author);
        book.setBookScore(price);
        book.setBookCoverURL(img);
        book.setBookURL(url);
        book.setBookOriginalFileName(originalFileName);

        // Both checks can fire: when format and formatId are both non-empty, formatId is applied
        // second and its converted name wins; when both are empty the book format is left unset.
        if (StringUtil.isNotEmpty(format))
            book.setBookFormat(convertFormat(format));
        if (StringUtil.isNotEmpty(formatId))
            book.setBookFormat(convertFormat(formatId));

        book.setBookStatus(status);
        book.setBookSize(size);
        book.setBookAverageRating(rating);

        book.setPrimaryCategory(primaryCategory);
        book.setBookLastUpdateDate(bookLastUpdateDate);
        book.setLastUpdateTimeForOnLine(chapterLastUpDate);
        book.setWritestatus(writingStatus);
        book.setBookWords(words);
        book.setPurchaseFlag(flag);
        book.setBookTag(subscript);

        book.setBookPartner(partner);
        book.setBookOriginalScore(originalScore);
        // endDate takes priority; freeExpire is used only when endDate is empty, and with both
        // empty the end date is not set at all.
        if (StringUtil.isNotEmpty(endDate))
            book.setEndDate(endDate);
        else
            if (StringUtil.isNotEmpty(freeExpire))
                book.setEndDate(freeExpire);
        book.setBookIntre(intro);
        book.setTempRow1(primePrice);
        book.setTempRow2(preferentialPrice);
        book.setPayWay(payWay);
        book.setIsDaKa(isDaKa);

        // A null or empty tag list leaves the book tags unset instead of writing an empty string.
        if (tags != null && tags.size() > 0) {
            // The local buffer shadows the tags field, which is why the list is read through
            // this.tags; a comma goes only between items, so ["a","b","c"] becomes "a,b,c".
            StringBuffer tags = new StringBuffer();
            int size = this.tags.size();
            for (int i = 0; i < size; i++) {
                tags.append(this.tags.get(i));
                if (i != size - 1)
                    tags.append(",");
            }
            book.setTags(tags.toString());
        }
        book.setBookCommentsNum(commentsNum);
        // Only the first category becomes the category name; the rest are dropped.
        if (this.categories != null && this.categories.size() > 0) {
            book.setCategoryName(this.categories.get(0));
        }
        book.setDiscount(discount);
        book.setPreferentialChapterPrice(preferentialChapterPrice);
        book.setFreeChaperNum(freeChaperNum);
        book.setPreferentialBookGoldNum(preferentialBookGoldNum);
        book.setRequestId(requestId);

        return book;
    }

    /**
     * Trims the code and maps 1 to 7, in one-digit or zero-padded two-digit form, to a format
     * name; for example " 02 " becomes "pdf". Any other code comes back trimmed but otherwise
     * unchanged, so "8" stays "8" and "007" stays "007", while null or empty input gives "".
     */
    public static String convertFormat(String formatId) {
        if (StringUtil.isEmpty(formatId)) {
            return "";
        }
        formatId = formatId.trim();
        if (formatId.equals("1") || formatId.equals("01")) {
            return "epub";
        } else if (formatId.equals("2") || formatId.equals("02")) {
            return "pdf";
        } else if (formatId.equals("3") || formatId.equals("03")) {
            return "txt";
        }
        else if (formatId.equals("4") || formatId.equals("04")) {
            return "online";
        } else if (formatId.equals("5") || formatId.equals("05")) {
            return "h5";
        } else if (formatId.equals("6") || formatId.equals("06")) {
            return "cartoon";
        } else if (formatId.equals("7") || formatId.equals("07")) {
            return "mp3";
        }
        return formatId;
    }

}
