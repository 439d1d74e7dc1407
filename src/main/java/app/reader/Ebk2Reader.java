/*
 * Reads EBK2 books for the paged reader. resetPageOffsets loads the book through EbkBook with a
 * cache file named from an MD5 of the book file, sets the title and builds the chapter list.
 * initSpacing runs it first, then loads the current chapter and its neighbours. readChapter
 * decodes a chapter's bytes from the cache file, buildShowables strips tags and splits the text
 * into paragraphs, and getChapterAdvCount returns an ad code. resetPageOffsets must run before
 * readChapter, because it sets ebkBook and cacheFile.
 */
package app.reader;

import commonutil.Md5Util;
import commonutil.StringUtil;

import android.content.Context;

import com.pelverix.core.BookChapter;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.Book;
import com.pelverix.model.EbkBook;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class Ebk2Reader extends PageBuilder {
    EbkBook ebkBook=null;
    File bookFile=null;
    File cacheFile=null;

    public Ebk2Reader(Context context, ReaderStyle readerStyle, ReadRecord record, Book book) {
        super(context, readerStyle, record, book);
    }

    public void initSpacing() throws Exception{
        resetPageOffsets();
        // Runs after resetPageOffsets so that chapters is already filled; otherwise nothing is
        // loaded.
        syncOffsets();
    }

    private void syncOffsets() throws Exception {
        if (chapters != null && chapters.size() != 0)// Book file has been parsed
        {
            int startChapter = progress.getChapterIndex();
            // load the current chapter and its neighbours
            loadChapter(true,startChapter,new String[0]);
            loadChapter(true,startChapter+1,new String[0]);
            loadChapter(true,startChapter-1,new String[0]);
        }
    }

    public void resetPageOffsets() throws Exception {
        bookFile = new File(PathUtil.getBookFilePath(book));
        cacheFile=new File(PathUtil.getCachePath()+ Md5Util.toMd5(bookFile));
        this.ebkBook=EbkBook.loadFile(bookFile,cacheFile.getAbsolutePath());
        book.setBookTitle(StringUtil.replaceTrim_R_N(ebkBook.getBookName()));
        List<EbkBook.EbkChapter> lst=ebkBook.getChapterList();
        chapters = new ArrayList<BookChapter>();
        for(EbkBook.EbkChapter chapter:lst){
            BookChapter bookChapter=new BookChapter();
            bookChapter.setBookTitle(chapter.getChapterName());
            bookChapter.setStartIndex(chapter.getOffset());
            bookChapter.setEndIndex(chapter.getLength());
            bookChapter.setBookId(book.getBookID());
            chapters.add(bookChapter);
        }
    }


    @Override
    public String readChapter(int chapterIndex) throws Exception {
        DataInputStream dataInputStream=null;
        byte[] data=new byte[0];
        int len=0;
        try {
            // Chapter offsets point into the cache file, not the original book file.
            dataInputStream = new DataInputStream(new FileInputStream(cacheFile));
            EbkBook.EbkChapter ch=ebkBook.getChapterList().get(chapterIndex);
            dataInputStream.skipBytes(ch.getOffset());
            data=new byte[ch.getLength()];
            // Only the bytes actually read are decoded. Any exception sets len to 0, so a failed
            // read gives an empty string.
            len =dataInputStream.read(data);
        } catch (Exception e) {
            e.printStackTrace();
            len=0;
        } finally {
            if(dataInputStream!=null){
                dataInputStream.close();
            }
        }
        return new String(data,0,len, EbkBook.getEbk2Charset());
    }


    @Override
    public ArrayList<Showable> buildShowables(String rawContent, int chapterBit) throws Exception {
        if (rawContent == null || rawContent.trim().length() == 0)
            rawContent = "\u3000\u3000";
        ArrayList<Showable> list = new ArrayList<Showable>();
        // Matches opening tags such as "<h2 class=x>": letters, an optional digit from 1 to 9,
        // then anything but angle brackets. part2 matches closing tags such as "</p>".
        String part = "<[a-zA-Z]+[1-9]?[^><]*>";
        String part2 = "</([^>]*)>";
        // Line breaks become a marker before the tags are removed, and the text is split on that
        // marker afterwards. For example, "a<b>x</b>\nc" becomes "ax##p#c", which gives the
        // paragraphs "ax" and "c".
        rawContent = rawContent.replaceAll("[\n\r]", "##p#");
        rawContent=rawContent.replaceAll(part,"");
        rawContent=rawContent.replaceAll(part2,"");
        String[] arr = rawContent.split("##p#");
        for (String str : arr) {
            if (str == null || str.trim().length() == 0)
                str = "\u3000\u3000";
            // Long paragraphs are cut into pieces of 2000 characters. A 4500-character paragraph
            // gives pieces of 2000, 2000 and 500.
            if (str.length() > 2000) {
                int end = 0, start = 0;
                while (start < str.length()) {
                    end = start + 2000;
                    if (end > str.length())
                        end = str.length();
                    if (start == end)
                        break;
                    String subStr = str.substring(start, end);
                    addParagraph(list, subStr);
                    start = end;
                }
            } else {
                addParagraph(list, str);
            }
        }
        return list;
    }

    @Override
    public int getChapterAdvCount(Book book, BookChapter bookChapter) {
        // The first matching check wins. -7 means global free, -1 means ads are turned off, -2
        // means no GDT advert, -3 means a null book, -4 means a VIP book while VIP free time
        // remains, and 1 means show ads.
        if (UserInfo2.hasGlobalFree()) {
            return -7;
        }
        if (!AppPreferences.isNeedShowAdv2()) {
            return -1;
        }


        if (!AppPreferences.hasAdvertGdt()) {
            return -2;
        }

        if (book == null) {
            return -3;
        }
        VipMembership vipMembership=AppPreferences.getVipInfo();

        // Missing VIP info counts as having no free time.
        boolean hasFreeTime=vipMembership!=null && vipMembership.getVipFreeTime()>0L;

        if (hasFreeTime && book.isVip()) {
            return -4;
        }
        return 1;
    }
}
