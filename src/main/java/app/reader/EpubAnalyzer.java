/*
 * Turns an EPUB book into lists of displayable items for the reader. The constructor opens the
 * book with EpubBookParser and, for ".ylepub" files, chooses a decryption key. initSpacing() saves
 * the cover, loads the chapter list and hands the current chapter and the neighbours the user may
 * read to loadChapter. readChapter() checks paid access, pulls one chapter's HTML (decrypting it
 * when needed) and trims it to the span between its own anchor and the next chapter's anchor.
 * buildShowables() reduces that HTML to text with "##p#" and "##i#" markers, then splits it into
 * paragraphs, images and an optional ad item. The lazily loaded bookExtraInfo and the buy records
 * feed every access check.
 */
package app.reader;

import android.content.Context;
import android.graphics.Bitmap;

import app.api.BookApi;
import app.exception.ErrorCodeException;
import com.core.sdk.core.Logger;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.R2aActivity;
import com.pelverix.core.BookChapter;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookExtraInfo;
import com.pelverix.model.ChatMessage;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.pelverix.util.EpubBookParser;
import com.pelverix.util.old.BookKeyUtil;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.yq.adt.ADRunnable;
import com.yq.adt.NativeAdResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.HtmlCleaner;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Node;

public class EpubAnalyzer extends PageBuilder {

    /**
     * Set only through setBookKey from the constructor. While it is null, readChapter returns a
     * blank placeholder for ".ylepub" books instead of reading them.
     */
    private String decryptKey = null;
    /**
     * Chosen from the book file's extension, ignoring case and surrounding spaces. It selects the
     * decrypting branch in readChapter.
     */
    private boolean isYlepub = false;
    /**
     * Holds the free chapter count and is loaded on first need. syncOffsets and getDownloadStatus
     * treat null as no limit, while readChapter treats null as no free chapters.
     */
    BookExtraInfo bookExtraInfo = null;
    final BookExtraInfoDao bookInfoDao;
    final BuyRecordDao buyRecordDao;

    public EpubAnalyzer(Context context, ReaderStyle readerStyle, ReadRecord readRecord, Book book, BookExtraInfoDao bookExtraInfoDao, BuyRecordDao buyRecordDao) throws Exception {
        super(context, readerStyle, readRecord, book);
        long time = System.currentTimeMillis();
        this.epubParser = new EpubBookParser(this.book);
        Logger.i(this.tag, "new AnalysisEpub(),usedTime=" + (System.currentTimeMillis() - time));
        String s = PathUtil.getBookFilePath(book);
        this.isYlepub = s.toLowerCase().trim().endsWith(".ylepub");
        this.bookInfoDao=bookExtraInfoDao;
        this.buyRecordDao=buyRecordDao;
        if(this.isYlepub) {
            // The key is picked in this order: getNbk(), then getBookKey2() only if it is longer
            // than 10 characters, then the default key from PathUtil.
            String key = this.book.getNbk();
            if (StringUtil.isEmpty(key)) {
                String bookKey2 = book.getBookKey2();
                if (bookKey2 != null && bookKey2.length() > 10) {
                    key = book.getBookKey2();
                }
            }
            if (StringUtil.isEmpty(key)) {
                key = PathUtil.getBookKeyPath(this.book);
            }
            setBookKey(key);
        }
    }

    /**
     * The order matters: resetPageOffsets fills this.chapters. syncOffsets returns early when the
     * list is null or empty, so running it first would load nothing.
     */
    public void initSpacing() throws Exception {
        resetPageOffsets();
        syncOffsets();
    }

    /**
     * 装载当前章节，并在可读时预装载前后相邻章节
     *
     * @throws Exception
     */
    private void syncOffsets() throws Exception {
        if (this.chapters == null || this.chapters.size() == 0) return;
        final int _pos = this.progress.getChapterIndex();
        loadChapter(true, _pos);
        // Extra info is only looked up for paid books, meaning a score above 0.
        if (bookExtraInfo == null && book.getBookScore() > 0) {
            bookExtraInfo = bookInfoDao.getBookExtraInfo(book.getBookID());
        }
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        VipMembership vipInfo = AppPreferences.getVipInfo();
        // isBuy starts true when VIP free time covers a VIP book. Otherwise a logged-in user's buy
        // record decides it, and with no user it stays false.
        boolean isVipFree = book.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0;
        boolean isBuy = isVipFree;
        if (userInfo != null && !isVipFree) {
            String userId = userInfo.getUserID();
            isBuy = buyRecordDao.isBuyed(book.getBookID(), userId);
        }
        // Neighbours are preloaded only when they are free or bought. Example with freeCount 5 and
        // _pos 4: the next index, 5, is not below 5, so it is skipped unless bought, while the
        // previous index, 3, is loaded.
        if (isBuy || (bookExtraInfo == null || book.getBookScore() <= 0 || _pos + 1 < bookExtraInfo.getFreeCount()))
            loadChapter(true, _pos + 1);
        if (isBuy || (bookExtraInfo == null || book.getBookScore() <= 0 || _pos - 1 < bookExtraInfo.getFreeCount()))
            loadChapter(true, _pos - 1);
    }


    /**
     * Writes the cover at quality 90 only when no file exists yet at the cover path. The book's
     * cover URL changes only if that save succeeds, and save errors are printed and ignored. The
     * chapter list is replaced in every case.
     */
    public void resetPageOffsets() throws Exception {
        long time = System.currentTimeMillis();
        Bitmap bm;
        String _coverPath = PathUtil.getCoverPath(this.book);
        if (!FileUtil2.fileExist(_coverPath)) {
            bm = this.epubParser.getCoverBitmap();
            if (bm != null) {
                boolean isSuc = false;
                try {
                    isSuc = FileUtil2.saveBitmap(_coverPath, bm, 90);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isSuc) {
                    this.book.setBookCoverURL(_coverPath);
                }
            }
        }
        this.chapters = this.epubParser.getChapters();
        Logger.i(this.tag, "loadChapterInfoList(),usedTime=" + (System.currentTimeMillis() - time));
    }

    @Override
    public String readChapter(int chapterIndex) throws Exception {
        String bookId = this.book.getBookID();
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        String userId = userInfo != null ? userInfo.getUserID() : null;
        // Looks up the free count in the DAO first, then asks BookApi. A result is stored only
        // when it is above 0, so a 0 leaves bookExtraInfo null and the lookup runs again on the
        // next call.
        if (bookExtraInfo == null && book.getBookScore() > 0) {
            try {
                bookExtraInfo = bookInfoDao.getBookExtraInfo(bookId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bookExtraInfo == null) {
                int freeCount = 0;
                try {
                    BookApi bookApi=new BookApi();
                    freeCount = bookApi.getStartChapter(bookId);
                    if (freeCount > 0) {
                        bookExtraInfo = new BookExtraInfo();
                        bookExtraInfo.setBookId(bookId);
                        bookExtraInfo.setFreeCount(freeCount);
                        bookInfoDao.saveOrUpdate(bookExtraInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        VipMembership vipInfo = AppPreferences.getVipInfo();
        // VIP free time on a VIP book, or global free, skips the purchase check. Otherwise a paid
        // book with a pay number above 0 needs a buy record or an index below freeCount. Example
        // with freeCount 3: an unbought chapter 2 passes, while chapter 3 throws with the chapter
        // index attached.
        if (this.book.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0) {
        } else if (UserInfo2.hasGlobalFree()) {
        } else if (this.book.getBookScore() > 0L && R2aActivity.calcBookPayInfo(this.book).getPayNum() > 0) {
            boolean hasBuy = false;
            if (buyRecordDao != null) {
                hasBuy = buyRecordDao.isBuyed(bookId, userId);
            }
            hasBuy = UserInfo2.hasGlobalFree() ? true : hasBuy;
            if ((bookExtraInfo == null || bookExtraInfo != null && chapterIndex >= bookExtraInfo.getFreeCount()) && !hasBuy) {
                throw new ErrorCodeException("需要购买!", chapterIndex);
            }
        }
        long bt = System.currentTimeMillis();
        String s = null;
        int chapterCount = this.chapters.size();
        // Out-of-range indexes are clamped. With 10 chapters, -2 becomes 0 and 12 becomes 9.
        if (chapterIndex < 0) chapterIndex = 0;
        else if (chapterIndex >= chapterCount) {
            chapterIndex = chapterCount - 1;
        }
        if (chapterCount > 0 && chapterIndex >= (chapterCount - 1)) {
            chapterIndex = chapterCount - 1;
        }
        // 锚点：本章在文件中的起点，以及下一章的起点（即本章终点）
        String cTitle1 = this.chapters.get(chapterIndex).getSrc();
        String loadNextC = null;
        String loadPreC = null;
        // A src such as "ch1.html#s2" gives "s2" as the anchor where this chapter starts. In spite
        // of their names, loadNextC is this chapter's start and loadPreC is the next chapter's
        // start.
        int tmpIdx = cTitle1.indexOf("#");
        if (tmpIdx >= 0) {
            loadNextC = cTitle1.split("#")[1];
        }
        int nextChapterIdx = chapterIndex + 1;
        // The last chapter has no next chapter, so loadPreC stays null and its content runs to the
        // end of the file.
        if (nextChapterIdx <= (chapterCount - 1)) {
            String nextHref = this.chapters.get(nextChapterIdx).getSrc();
            if (nextHref != null && nextHref.contains("#")) {
                loadPreC = nextHref.split("#")[1];
            }
        }
        InputStream inputStream = null;
        try {
                inputStream = epubParser.openChapter(chapterIndex);
                // Lines are joined without separators, so this text carries no line breaks into
                // later steps. A read error is logged and leaves s null.
                if (!isYlepub) {
                    InputStreamReader reader = null;
                    BufferedReader bufferedReader = null;
                    try {
                        reader = new InputStreamReader(inputStream);
                        bufferedReader = new BufferedReader(reader, 16 * 1024);
                        StringBuilder sb = new StringBuilder();
                        String tmpLine = null;
                        while ((tmpLine = bufferedReader.readLine()) != null) {
                            sb.append(tmpLine);
                        }
                        s = sb.toString();
                    } catch (Exception e) {
                        Logger.e(this.tag, "Exception", e);
                    } finally {
                        if (bufferedReader != null) bufferedReader.close();
                        if (reader != null) reader.close();
                    }
                } else {
                    InputStreamReader reader = null;
                    // The whole chapter is read into memory, decrypted in place with the first 16
                    // characters of the key, and decoded with the platform default charset. A key
                    // shorter than 16 characters throws in substring; that error is caught and
                    // leaves s null.
                    if (decryptKey != null) {
                        try {
                            reader = new InputStreamReader(inputStream);
                            byte[] b = readAllBytes(inputStream);
                            try {
                                String _key = decryptKey.substring(0, 16);
                                BookKeyUtil.decrypt(b, _key);
                                s = new String(b);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } finally {
                            try {
                                if (reader != null) reader.close();
                            } catch (Exception e) {
                                Logger.e(this.tag, "IO Close Exception", e);
                            }
                        }
                    } else {
                        // With no key, a blank placeholder is returned before any trimming or
                        // timing log. The finally block still closes the stream.
                        return "　　";
                    }
                }
            if (s != null) {
                // The file is cleaned by HtmlCleaner and reparsed by Jsoup. The children of body
                // (or of the one element that wraps all of it) are checked for the anchors' ids,
                // on themselves or inside them (<h2><a id="s2"/>...).
                if (loadNextC != null || loadPreC != null) {
                    StringBuffer strResultBuffer = new StringBuffer();
                    try {
                        HtmlCleaner clean = new HtmlCleaner();
                        org.jsoup.nodes.Document doc = Jsoup.parse(clean.getInnerHtml(clean.clean(s)));
                        String value = null;
                        org.jsoup.nodes.Element body = doc.body();
                        // Steps down through single wrappers that have no text of their own. For
                        // example, body > div > (h2, p, p) ends on the div, so its three children
                        // are scanned.
                        while (body.children().size() == 1 && body.ownText().trim().isEmpty()) {
                            body = body.child(0);
                        }
                        List<org.jsoup.nodes.Node> nNodes = body.childNodes();
                        // With no start anchor, copying begins at the first node.
                        boolean startAdd = loadNextC == null;
                        for (Node _node : nNodes) {
                            value = _node.attr("id");
                            for (String anchor : new String[]{loadNextC, loadPreC}) {
                                if (StringUtil.isEmpty(value) && anchor != null && _node instanceof org.jsoup.nodes.Element
                                        && ((org.jsoup.nodes.Element) _node).getElementById(anchor) != null) {
                                    value = anchor;
                                }
                            }
                            // The start check runs before the skip and the end check runs before
                            // the append, so the end node is never copied. Example: nodes h2#s1,
                            // p, h2#s2, p with start s1 and end s2 give h2#s1 and the first p.
                            if (loadNextC != null && StringUtil.isNotEmpty(value) && value.equalsIgnoreCase(loadNextC)) {
                                startAdd = true;
                            }
                            if (!startAdd) {
                                continue;
                            }
                            if (loadPreC != null && StringUtil.isNotEmpty(value) && value.equalsIgnoreCase(loadPreC)) {
                                break;
                            }
                            String t = _node.toString();
                            if (t == null) continue;
                            // Nodes that are only whitespace are dropped. The others are trimmed
                            // and concatenated with nothing in between.
                            if ((t.trim()).length() > 0) {
                                t = t.trim();
                            } else {
                                continue;
                            }
                            strResultBuffer.append(t);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If nothing was collected, for example because the anchor was missing or
                    // parsing failed, the full chapter text is kept.
                    if (strResultBuffer.length() > 0) {
                        s = strResultBuffer.toString();
                    }
                }
            }
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Logger.e(this.tag, "IO Close Exception", e);
            }
        }
        Logger.i(this.tag, "loadChapterContet(" + chapterIndex + "),usedTime=" + (System.currentTimeMillis() - bt));
        return s;
    }

    /**
     * Starts with the book title as a paragraph, then alternates text and images in the order of
     * the "##i#" markers, and may end with an ad item.
     */
    @Override
    public ArrayList<Showable> buildShowables(String chapterContent, int idx) throws Exception {
        long btime = System.currentTimeMillis();
        ArrayList<Showable> showAbles = new ArrayList<Showable>();
        String _sTitle = book.getBookTitle();
        addParagraph(showAbles, _sTitle, 3);
        Queue<String> imgUrls = new ConcurrentLinkedQueue<String>();
        if (chapterContent == null)
            chapterContent = "　　";
        String tmpStr = null;
        int imgStartIdx = 0;
        // Keeps only the inside of body. The start is found only for "<body" or "<BODY" (any other
        // case falls back to 0), and the end is the last "</body>" or "</BODY>", else the end of
        // the string.
        imgStartIdx = chapterContent.indexOf("<body");
        if (imgStartIdx > -1) {
            imgStartIdx = chapterContent.indexOf(">", imgStartIdx);
            imgStartIdx++;
        } else {
            imgStartIdx = chapterContent.indexOf("<BODY");
            if (imgStartIdx > -1) {
                imgStartIdx = chapterContent.indexOf(">", imgStartIdx);
                imgStartIdx++;
            } else {
                imgStartIdx = 0;
            }
        }
        int imgEndIdx = chapterContent.lastIndexOf("</body>");
        if (imgEndIdx == -1) {
            imgEndIdx = chapterContent.lastIndexOf("</BODY>");
        }
        if (imgEndIdx == -1) {
            imgEndIdx = chapterContent.length();
        }
        chapterContent = chapterContent.substring(imgStartIdx, imgEndIdx);
        chapterContent = chapterContent.trim();
        // Image sources are keyed "0", "1", and so on: every <img> first, then every <image
        // xlink:href>. Segment i of the split text is followed by the image with key i.
        String imgRegex = "<img[^>]*\\s+src\\s*=\\s*['\"]*([^'\"]+)['\"]*[^>]*>";
        Pattern p = Pattern.compile(imgRegex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(chapterContent);
        Map<String, String> img_key_maps = new HashMap<String, String>();
        int _idx = 0;
        while (m.find()) {
            tmpStr = null;
            tmpStr = m.group(1);
            imgUrls.add(tmpStr);
            img_key_maps.put(_idx + "", tmpStr);
            _idx++;
        }
        String regex = "<image[^>]*\\s+xlink:href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
        Pattern p2 = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        m = p2.matcher(chapterContent);
        while (m.find()) {
            tmpStr = null;
            tmpStr = m.group(1);
            imgUrls.add(tmpStr);
            img_key_maps.put(_idx + "", tmpStr);
            _idx++;
        }
        // Each image tag becomes "##i#". So "a##i#b##i#c" splits into a, b and c, with image 0
        // after a and image 1 after b.
        chapterContent = setInsertAdv2(chapterContent);
        int startIdx = 0;
        // When the text opens with an image, the "..." prefix yields an empty-ish first segment
        // that is skipped through startIdx 1, and image 0 is added first from the queue. Example:
        // "##i#a##i#b" gives image 0, a, image 1, b.
        if (chapterContent.startsWith("##i#")) {
            chapterContent = "..." + chapterContent;
            if (imgUrls.size() > 0) {
                String imgUrl = imgUrls.poll();
                if (StringUtil.isNotEmpty(imgUrl)) {
                    TextContent ih = new TextContent(imgUrl);
                    showAbles.add(ih);
                    showAbles.add(new TextShowable("　　"));
                }
            }
            startIdx = 1;
        }
        String[] segments = null;
        segments = chapterContent.split("##i#");
        if (segments != null) {
            String[] pStrs = null;
            for (int i = startIdx; i < segments.length; i++) {
                if (StringUtil.isNotEmpty(segments[i])) {
                    pStrs = segments[i].split("##p#");
                    for (String p_str : pStrs) {
                        // An empty piece between two consecutive "##p#" markers becomes a blank
                        // full-width-space paragraph.
                        if (p_str == null || p_str.length() == 0) {
                            p_str = "　　";
                        }
                        // Long paragraphs are cut into 2000-character chunks. A 4500-character
                        // paragraph gives 0–2000, 2000–4000 and 4000–4500.
                        if (p_str.length() > 2000) {
                            int _lastIdx = 0;
                            while (_lastIdx < p_str.length()) {
                                int startIdx2 = _lastIdx;
                                int endIdx = _lastIdx + 2000;
                                if (endIdx > p_str.length()) {
                                    endIdx = p_str.length();
                                }
                                if (startIdx2 == endIdx) {
                                    break;
                                } else {
                                    _lastIdx = endIdx;
                                }
                                addParagraph(showAbles, p_str.substring(startIdx2, endIdx));
                            }
                        } else {
                            addParagraph(showAbles, p_str);
                        }
                    }
                }
                String imgUrl = img_key_maps.get(i + "");
                if (StringUtil.isNotEmpty(imgUrl)) {
                    TextContent ih = new TextContent(imgUrl);
                    showAbles.add(ih);
                    showAbles.add(new TextShowable("　　"));
                }
            }
        }
        Logger.e(this.tag, "createShowableList(),chapterIndex=" + idx + ",usedTime=" + (System.currentTimeMillis() - btime));
        if (showAbles.size() == 0) {
            showAbles.add(new TextShowable("　　"));
        }

        int imgAdvID=getChapterAdvCount(this.book,getChapter(idx));
        // 状态为 -1024 或正值时插入章节广告
        boolean needShowAd=imgAdvID==-1024||imgAdvID>0;



        boolean isLastChapter = idx >= (getChapterCount() - 1);
        if (!isLastChapter&&needShowAd) {
            // Tries a video-keyed ad "EPUB_VIDEO_"+title first. If that fails and the source is
            // the video ad, it tries the normal ad with "EPUB_IMG_"+title. withVideo is true only
            // when the ad came from the video source. The ad goes in as JSON inside a ChatMessage
            // after the content.
            ADRunnable ar= MainActivity.getAdByWifi();
            boolean withVideo = false;
            if(ar!=null) {
                String advKey = getChapterTitle(idx);
                NativeAdResponse advert = ar.getAdvertEntity("EPUB_VIDEO_" + advKey,null);
                if (advert != null) {
                    withVideo = (ar == MainActivity.getC2CVideoAd());
                } else {
                    if(ar==MainActivity.getC2CVideoAd()){
                        Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "createShowableList(R),视频获取失败，偿试获取大图");
                        ADRunnable imgAr=MainActivity.getC2CNormalAd();
                        advert=imgAr.getAdvertEntity( "EPUB_IMG_" + advKey,null);
                    }
                }
                if (advert != null) {
                    String json = JsonUtil.getGson().toJson(advert);
                    ChatMessage cm = new ChatMessage(json,withVideo);
                    showAbles.add(cm);
                }else{
                    Logger.e(this.tag, "createShowableList(),ar.getAdvertEntity() is null");
                }
            }else{
                Logger.e(this.tag, "createShowableList(),ar is null");
            }
        }
        return showAbles;
    }

    private void setBookKey(String nbk) {
        this.decryptKey = nbk;
    }

    /**
     * Copies the stream in 16 KB chunks until read returns -1 and leaves the input stream open for
     * the caller. An empty stream gives an empty array. ByteArrayOutputStream keeps its bytes
     * after close, so toByteArray at the end still works.
     */
    public static byte[] readAllBytes(InputStream is) throws Exception {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream(16 * 1024);
            dos = new DataOutputStream(bos);
            byte[] b = new byte[16 * 1024];
            int l = is.read(b);
            while (l != -1) {
                dos.write(b, 0, l);
                l = is.read(b);
            }
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception e) {
            }
        }
        return bos.toByteArray();
    }

    /**
     * Reduces HTML to plain text in which "##p#" marks a paragraph break and "##i#" marks an
     * image. The order of the replacements matters.
     */
    public static String setInsertAdv2(String source) {
        String text = source;
        text = text.replaceAll("(<script[\\s\\S]+?</script *>)|( no[^<>=]*=(?=[^<>]*>))|(<iframe[\\s\\S]+?</iframe *>)|(<frameset[\\s\\S]+?</frameset *>)|(<style[\\s\\S]+?</style *>)", "");//去掉 iframe 框架、 js 脚本，css 样式也去了。
        // Image tags must turn into markers before the generic tag removal further down. Otherwise
        // images would disappear without leaving a marker.
        text = text.replaceAll("<image[^>]*\\s+xlink:href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", "##i#");
        text = text.replaceAll("<img[^>]*\\s+src\\s*=\\s*['\"]*([^'\"]+)['\"]*[^>]*>", "##i#");
        text = text.replaceAll("<image.*src=(.*?)[^>]*?>", "##i#");
        text = text.replaceAll("<img.*src=(.*?)[^>]*?>", "##i#");
        // Opening heading tags are removed, while closing ones become "##p#" further down, so a
        // heading ends as its own paragraph.
        text = text.replaceAll("<[h|H]+[0-9]([^/]*)>", "");
        text = text.replaceAll("</p>", "##p#");
        text = text.replaceAll("<[p|P](.*?)>", "##p#");
        text = (text.replaceAll("<(?i)p[/]?>", "##p#"));
        text = text.replaceAll("<(?i)b[/]?>", "##p#");
        text = text.replaceAll("<(?i)br\\s*[/]?>", "##p#");
        text = text.replaceAll("</(h|H)[0-9]>", "##p#");
        // All remaining closing tags are removed, then all remaining opening tags, and then line
        // breaks become paragraph marks.
        text = text.replaceAll("</([^>]*)>", "");
        text = text.replaceAll("<div(/s)*[^>]*>", "");
        text = (text.replaceAll("<p(/s)*[^>]*>", "##p#"));
        text = text.replaceAll("<[a-zA-Z]+[1-9]?[^><]*>", "");
        text = text.replaceAll("[\n\r]", "##p#");
        text = text.replaceAll("&(quot|#34);", "\"");
        text = text.replaceAll("&(lt|#60);", "<");
        text = text.replaceAll("&(gt|#62);", ">");
        text = text.replaceAll("&(nbsp|#160);", " ");
        text = text.replaceAll("&(iexcl|#161);", "\u00a1");
        text = text.replaceAll("&(cent|#162);", "\u00a2");
        text = text.replaceAll("&(pound|#163);", "\u00a3");
        text = text.replaceAll("&(yen|#165);", "\u00a5");
        text = text.replaceAll("&(copy|#169);", "\u00a9");
        text = text.replaceAll("&(trade|#153);", "\u2122");
        text = text.replaceAll("&145;", "\u2018");
        text = text.replaceAll("&146;", "\u2019");
        text = text.replaceAll("&147;", "\u201c");
        text = text.replaceAll("&148;", "\u201d");
        text = text.replaceAll("&ldquo;", "\u201c");
        text = text.replaceAll("&rdquo;", "\u201d");
        text = text.replaceAll("&middot;", "\u00b7");
        text = text.replaceAll("&(raquo|#187);", "\u00bb");
        text = text.replaceAll("&(frac14|#188);", "\u00bc");
        text = text.replaceAll("&(frac12|#189);", "\u00bd");
        text = text.replaceAll("&(frac34|#190);", "\u00be");
        text = text.replaceAll("&(iquest|#191);", "\u00bf");
        // Numeric entities without a mapping above are dropped, so "&#8212;" disappears entirely.
        text = text.replaceAll("&#(\\d+);", "");
        text = text.replaceAll("&(\\d+);", "");
        // This runs last, so "&amp;lt;" becomes the text "&lt;".
        text = text.replaceAll("&(amp|#38);", "&");
        return text.trim();
    }

    /**
     * Releases the parser after the parent's reset.
     */
    @Override
    public void reset() {
        super.reset();
        if (this.epubParser != null) {
            this.epubParser.release();
        }
    }

    /**
     * Returns STATUS_NOT_AUTO_BUY only for a paid book without VIP free time whose chapter is at
     * or past freeCount and has no buy record. Missing extra info or any exception gives
     * STATUS_OK. Example with freeCount 5: chapter 4 is OK, and an unbought chapter 5 is not.
     */
    @Override
    public int getDownloadStatus(int chapterIndex) {
        int result = DownloadOnlineFreeBookTask.STATUS_OK;
        try {
            if (bookExtraInfo == null && book.getBookScore() > 0) {
                bookExtraInfo = bookInfoDao.getBookExtraInfo(book.getBookID());
            }
            VipMembership vipInfo = AppPreferences.getVipInfo();
            if (book.getBookScore() <= 0L) return result;
            if (book.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0)
                return result;
            if (bookExtraInfo == null || chapterIndex < bookExtraInfo.getFreeCount()) return result;
            UserInfo2 userInfo = AppPreferences.getUserInfo();
            String userid = userInfo != null ? userInfo.getUserID() : null;
            if (!buyRecordDao.isBuyed(book.getBookID(), userid)) {
                result = DownloadOnlineFreeBookTask.STATUS_NOT_AUTO_BUY;
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The checks run in order and the first match returns. buildShowables adds an ad only for
     * positive values or -1024, so a free book (1), a book with free content (2) and both outcomes
     * of the final flag do, and every other negative result does not.
     */
    @Override
    public int getChapterAdvCount(Book book, BookChapter chapter) {
        if(UserInfo2.hasGlobalFree()){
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
        VipMembership vipInfo = AppPreferences.getVipInfo();
        boolean isVipFree = vipInfo != null && vipInfo.getVipFreeTime() > 0;
        if (isVipFree && book.isVip()) {
            return -4;
        }
        float bookScore = book.getBookScore();
        if (bookScore <= 0) {
            return 1;
        }
        if (book.hasFree()) {
            return 2;
        }
        boolean isBuyed = false;
        try {
            UserInfo2 userInfo = AppPreferences.getUserInfo();
            String userId = userInfo != null ? userInfo.getUserID() : null;
            isBuyed = buyRecordDao.isBuyed(book.getBookID(), userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isBuyed) {
            return -5;
        }
        boolean hasImg = PathUtil.getAdvertAutoBuyFlag(book.getBookID());
        if (hasImg) {
            return 1024;
        } else {
            return -1024;
        }
    }

}
