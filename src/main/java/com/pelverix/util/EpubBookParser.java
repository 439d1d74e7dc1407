/*
 * Reads an EPUB archive for one book. The constructor opens the book's zip file and reuses a
 * cached book_info JSON when it holds metadata and a chapter list. Otherwise it parses
 * container.xml, the OPF package and its table of contents with SAX, then writes the cache. The
 * resulting EpubBookInfo drives the rest: getChapters turns its chapter maps into BookChapter
 * objects, while openChapter, preloadChapters, getCoverBitmap and the image methods resolve entry
 * names against the same open ZipFile. When PathUtil.getBookKeyPath yields a non-blank key,
 * container.xml and chapter bytes are decrypted before they are read. The zip stays open until
 * release, which must be the last call.
 */
package com.pelverix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Xml;

import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.BookChapter;
import com.pelverix.model.Book;
import com.pelverix.model.EpubBookInfo;
import commonutil.ErrorUtils;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.BitmapUtils;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.old.BookKeyUtil;
import com.core.sdk.core.Logger;
import com.umeng.analytics.MobclickAgent;
import app.exception.KeyedException;
import app.reader.EpubAnalyzer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;

public class EpubBookParser
{
    /**
     * Opened by the constructor and shared by every read. It is closed by release, or by the
     * constructor when loading fails.
     */
    private ZipFile zipFile;
    /**
     * Metadata and chapter lists, loaded from the cache or parsed. It is null after release.
     */
    private EpubBookInfo bookInfo =null;
    /**
     * Archive path of the OPF package as given by container.xml. Its directory, taken by
     * getBasePath, prefixes every image path.
     */
    private String opfPath;
    private Book book =null;
    /**
     * Opens the book file as a zip before anything else, because both the cache check and
     * findOpfPath read entries from it. If loading fails, the zip is closed and the exception is
     * rethrown, so a failed construction leaves no open file.
     */
    public EpubBookParser(Book book) throws Exception {
        this.book=book;
        zipFile=new ZipFile(PathUtil.getBookFilePath(book));
        try {
        this.bookInfo = loadBookInfo();
        boolean hasChapterList=bookInfo!=null&&bookInfo.getBookChapter()!=null&&bookInfo.getBookChapter().size()>0;
        boolean hasSpineCharpterList=bookInfo!=null&&bookInfo.getSpineCharpterList()!=null&&bookInfo.getSpineCharpterList().size()>0;
        // The cache counts as usable only if it has a non-empty extra map and at least one of the
        // two chapter lists. A cache written without chapters is therefore parsed again on every
        // open.
        if(bookInfo==null
                ||bookInfo.getExtraMap()==null
                ||bookInfo.getExtraMap().size()==0
                ||(!hasChapterList&&!hasSpineCharpterList))
        {
            // Parsing also sets opfPath as a side effect, so the cached branch below has to find
            // it separately.
            bookInfo = parseBookInfo();
            saveBookInfo();
        }
        else
            opfPath=findOpfPath();
        } catch (Exception e) {
            zipFile.close();
            throw e;
        }
    }

    /**
     * Serializes bookInfo with Gson to the book's book_info file. A write failure is ignored,
     * which only means the next open parses the archive again.
     */
    private void saveBookInfo(){
        if(bookInfo==null){
            return;
        }
        String bookInfoStr=JsonUtil.getGson().toJson(bookInfo);
        String path=PathUtil.getOnlineDatPath(book.getBookID(), "book_info");
        try {
            FileUtil.saveTextToFilePath(path, bookInfoStr);
        }catch (Exception e){

        }
    }

    /**
     * Returns null when the cache file is missing, unreadable, empty or not valid JSON. Each of
     * these cases sends the constructor into a full parse.
     */
    private EpubBookInfo loadBookInfo(){
        String path=PathUtil.getOnlineDatPath(book.getBookID(), "book_info");
        String bookInfoStr=null;
        try {
            bookInfoStr=FileUtil.getTextByFilePath(path);
        }catch (Exception e){

        }
        if(StringUtil.isEmpty(bookInfoStr)){
            return null;
        }
        Type type= new TypeToken<EpubBookInfo>(){}.getType();
        EpubBookInfo info=null;
        try {
            info=JsonUtil.getGson().fromJson(bookInfoStr,type);
        }catch (Exception e){

        }
        return info;
    }

    /**
     * Reads the stream to its end and decodes the bytes with the platform default charset, as
     * ByteArrayOutputStream.toString does.
     */
    private String readStreamAsString(InputStream is) throws IOException{
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int read = -1;
        byte[] cache = new byte[1024];
        while ((read=is.read(cache))!=-1){
            result.write(cache,0,read);
        }
        return result.toString();
    }

    /**
     * Resolves an entry name to an open stream, which the caller must close. It returns null when
     * the zip is null, when no names are given, or when nothing matches. replace removes every
     * "../" in the first name, not only a leading one, so "../Text/ch1.html" becomes
     * "Text/ch1.html".
     */
    private InputStream openEntryStream(String...fileNames) throws Exception {

        if(zipFile==null||fileNames==null||fileNames.length==0) return null;
        String fileName=fileNames[0];
        fileName=fileName.replace("../","");
        String fileName2=null;
        if(fileNames.length>1){
            fileName2=fileNames[1];
        }
        // The entry of exactly this name comes first: "2.html" is not "12.html".
        ZipEntry zipEntry=zipFile.getEntry(fileName);
        if(zipEntry!=null){
            return zipFile.getInputStream(zipEntry);
        }
        Enumeration<? extends ZipEntry> zes =  zipFile.entries();
        while (zes.hasMoreElements()){
            zipEntry=zes.nextElement();
            String fName=zipEntry.getName();
            // Without an exact match, any entry whose name ends with the requested name matches,
            // and the first such entry in zip order wins. Only the first name has "../" removed,
            // and the second name must match exactly.
            if(fileName.equals(zipEntry.getName())||fName.endsWith(fileName)){
                return zipFile.getInputStream(zipEntry);
            }
            if(fileName2!=null){
                if(fileName2.equals(zipEntry.getName())){
                    return zipFile.getInputStream(zipEntry);
                }
            }
        }
        return null;
    }


    /**
     * Returns {width, height} without decoding pixels. The path is made relative to the OPF
     * directory: with opfPath "OEBPS/content.opf", "../Images/a.jpg" becomes "OEBPS/Images/a.jpg".
     * The result stays {0, 0} when the path is empty or the entry cannot be read.
     */
    public int[] getImageSize(String imagePath){

        int[] size = new int[]{0, 0};

        imagePath = stripParentPrefix(imagePath);
        String path = getBasePath(opfPath) + imagePath;

        if (StringUtil.isNotEmpty(imagePath)) {
            byte[] bs = readEntryBytes(path);
            if (bs != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the image header is decoded here, so outWidth and outHeight are filled in
                // and no bitmap is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bs, 0, bs.length, options);
                size[0] = options.outWidth;
                size[1] = options.outHeight;
            }
        }

        return size;
    }

    /**
     * Same bounds-only decode as getImageSize, but for a file on disk. Any read error is printed
     * and the result stays {0, 0}.
     */
    public static int[] getImageSizeFromFile(String filePath){

        int[] size = new int[]{0, 0};

        if (StringUtil.isNotEmpty(filePath)) {
            try {
                byte[] bs = FileUtil2.getFileForBytes(filePath);
                if (bs != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bs, 0, bs.length, options);
                    size[0] = options.outWidth;
                    size[1] = options.outHeight;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        return size;
    }

    /**
     * Reads a whole entry into memory. It returns null when the zip is null, when no entry
     * matches, or when reading fails. The stream is closed in every case.
     */
    private byte[] readEntryBytes(String entryName){

        if(this.zipFile==null){
            return null;
        }

        byte[] result = null;
        InputStream inputStream=null;

        try {
            inputStream=openEntryStream(entryName);
            if(inputStream!=null){
                // available() only sizes the initial buffer, and the loop below still reads until
                // end of stream.
                ByteArrayOutputStream baos=new ByteArrayOutputStream(inputStream.available());
                byte[] cache = new byte[2048];
                int read=-1;
                while ((read=inputStream.read(cache))!=-1){
                    baos.write(cache,0,read);
                }
                result = baos.toByteArray();
                baos.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;

    }

    /**
     * Only a name that starts with "../" is changed, and then every "../" in it is removed:
     * "../../img/a.png" becomes "img/a.png".
     */
    private static  String stripParentPrefix(String imgSrc) {
        if (StringUtil.isNotEmpty(imgSrc)) {
            if (imgSrc.startsWith("../")) {
                imgSrc = imgSrc.replace("../", "");
            }
        }
        return imgSrc;
    }

    /**
     * Resolves the path as getImageSize does and hands the bytes and the requested width and
     * height to BitmapUtils.getBitmap. It returns null when the path is empty or the entry is
     * missing.
     */
    public Bitmap getImageBitmap(String imagePath, int width, int height) throws Exception {

        imagePath = stripParentPrefix(imagePath);
        String path = getBasePath(opfPath) + imagePath;

        if (StringUtil.isNotEmpty(imagePath)) {
            byte[] bs = readEntryBytes(path);
            if (bs != null) {
                return BitmapUtils.getBitmap(bs,width,height);
            }
        }

        return null;

    }

    /**
     * cover_path already includes the OPF directory, so it is looked up as it stands. Any failure,
     * including a missing cover, yields null.
     */
    public Bitmap getCoverBitmap() {

        Bitmap bitmap = null;
        try {
            String coverPath = bookInfo.getExtraMap().get("cover_path");
            if (coverPath != null && coverPath.trim().length() != 0) {
                InputStream is = openEntryStream(coverPath);
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return bitmap;

    }

    /**
     * Prefers the table-of-contents list and uses the spine-derived list only when that list is
     * null or empty. Entries from the spine list carry no playOrder or NavLevel, so those fields
     * are set to null on their BookChapter objects.
     */
    public ArrayList<BookChapter> getChapters() throws Exception {
        ArrayList<HashMap<String, String>> chapters = bookInfo.getBookChapter();
        if(chapters==null||chapters.size()==0){
            chapters=bookInfo.getSpineCharpterList();
        }
        ArrayList<BookChapter> _chapters =new ArrayList<BookChapter>();
        if(chapters!=null){
            for(HashMap<String ,String> map: chapters){
                BookChapter bc=new BookChapter();
                bc.setBookId(book.getBookID());
                String title=map.get("title");
                String src=map.get("src");
                String order=map.get("order");
                String playOrder=map.get("playOrder");
                String navLevel=map.get("NavLevel");
                bc.setBookTitle(title);
                bc.setSrc(src);
                bc.setOrder(order);
                bc.setPlayOrder(playOrder);
                bc.setNavLevel(navLevel);
                _chapters.add(bc);
            }
        }
        return _chapters;
    }

    /**
     * Reads up to readCharptCount chapters starting at startIndex into a map keyed by the chapter
     * index as a string. With 4 chapters, startIndex 3 and count 2, only key "3" is read. It
     * returns null when startIndex is outside the list. Errors are reported and then rethrown.
     */
    public HashMap<String,String> preloadChapters(int startIndex,int readCharptCount) throws Exception {
        long startReadTime=System.currentTimeMillis();
        HashMap<String,String> chapterMap =new HashMap<String, String>();
        try {
            String key=PathUtil.getBookKeyPath(book);
            ArrayList<HashMap<String, String>> chapters = bookInfo.getBookChapter();
            // Unlike getChapters, only a null list falls back to the spine list. An empty list
            // gives a chapter count of 0, so the call returns null.
            if(chapters==null){
                chapters=bookInfo.getSpineCharpterList();
            }
            int chapterCount=chapters.size();
            if(startIndex<0||startIndex>=chapterCount){
                return null;
            }

            for (int i=startIndex;i<chapterCount;i++){
                if(i>=(startIndex+readCharptCount)){
                    break;
                }
                String indexStr=String.valueOf(i);
                InputStream inputStream=openChapterStream(i,chapters);
                // The key must be at least 16 characters long, because its first 16 are passed to
                // BookKeyUtil.decrypt. The decrypted bytes then replace the original stream.
                if(key!=null&&key.trim().length()>0){
                    byte[] bytes= EpubAnalyzer.readAllBytes(inputStream);
                    BookKeyUtil.decrypt(bytes,key.substring(0,16));
                    inputStream=new ByteArrayInputStream(bytes);
                }
                // A chapter whose stream cannot be opened is simply left out of the map, and the
                // loop goes on to the next index.
                if(inputStream!=null){
                    String content=readStreamAsString(inputStream);
                    chapterMap.put(indexStr,content);
                    inputStream.close();
                }


            }
        }catch (Exception e){
            reportError(e,"预加载章节出错1");
            throw e;
        }
        Logger.i("chapterMap","totalTime="+(System.currentTimeMillis()-startReadTime)+";size="+chapterMap.size());
        return chapterMap;
    }

    /**
     * Opens the entry named by the chapter's src. The name is first percent-decoded, or kept raw
     * if decoding throws, and any "#fragment" is cut off: "Text/ch%202.html#s1" becomes "Text/ch
     * 2.html". It returns null for a bad index or an empty list. The caller must close the stream.
     */
    public InputStream openChapterStream(int chapterIndex,ArrayList<HashMap<String, String>> chapters){

        if(chapters==null||chapters.size()==0||chapterIndex<0||chapterIndex>=chapters.size()){
            return null;
        }

        InputStream result =null;

        try {
            String fileName=chapters.get(chapterIndex).get("src");
            try {
                fileName=Uri.decode(fileName);
            }catch (Exception e){
                fileName=chapters.get(chapterIndex).get("src");
            }

            int poundPos = fileName.indexOf("#");

            String cpathName;

            if (poundPos>=0)
            {
                cpathName=fileName.substring(0, poundPos);
            }
            else
            {
                cpathName=fileName;
            }

            result =this.openEntryStream(cpathName);

            if(result!=null){
                return result;
            }

            // If the entry cannot be found, the following chapter's src is tried. That name is
            // used as stored, without percent-decoding or removing its fragment.
            try {
                String nextFileName=null;
                if (chapters.size() - 1 >= (chapterIndex + 1))
                {
                    nextFileName = chapters.get(chapterIndex + 1).get("src");
                }
                // with no next chapter the lookup fails on the null name and is reported below
                return this.openEntryStream(nextFileName);
            }catch (Exception e){
                reportError(e,"预加载章节出错3");
                e.printStackTrace();
            }

        }catch (Exception e){
            reportError(e,"预加载章节出错3");
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Picks the chapter list in the same way as preloadChapters and returns null after reporting
     * any error. The caller owns the returned stream.
     */
    public InputStream openChapter(int chapterIndex){
        InputStream result=null;
        try {
            ArrayList<HashMap<String, String>> chapters = bookInfo.getBookChapter();
            if(chapters==null){
                chapters=bookInfo.getSpineCharpterList();
            }
            result=openChapterStream(chapterIndex,chapters);
        } catch (Exception e){
            reportError(e,"预加载章节出错2");
        }
        return result;
    }

    /**
     * Finds META-INF/container.xml by a case-insensitive name comparison, decrypts it when a book
     * key exists, and returns the first non-blank rootfile full-path. It returns null when the
     * archive has no container.xml.
     */
    private String findOpfPath() throws Exception{

        Enumeration<? extends ZipEntry> zes = zipFile.entries();
        InputStream is=null;

        while(zes.hasMoreElements()){
            ZipEntry entry = zes.nextElement();
            if(!"META-INF/container.xml".equalsIgnoreCase(entry.getName())) continue;
            is=zipFile.getInputStream(entry);
            String key=PathUtil.getBookKeyPath(book);
            if(key!=null&&key.trim().length()>0){
                byte[] bytes= EpubAnalyzer.readAllBytes(is);
                BookKeyUtil.decrypt(bytes,key.substring(0,16));
                is=new ByteArrayInputStream(bytes);
            }
            String text=parseRootFilePath(is);
            is.close();
            return text;
        }

        return null;

    }

    /**
     * Makes two SAX passes. The first, with BookListResult, reads the OPF for metadata, manifest,
     * spine, table-of-contents href and cover href. The second, with CheckableItem, reads the
     * table-of-contents file for its nav points. It throws when no OPF path is found.
     */
    private EpubBookInfo parseBookInfo() throws Exception
    {
        EpubBookInfo epubBookInfo=new EpubBookInfo();
        Map<String, String> params=epubBookInfo.getExtraMap();

        SAXParserFactory factory = SAXParserFactory.newInstance();

        InputStream is=null;
        String opfPath=findOpfPath();
        if (StringUtil.isEmpty(opfPath))
            throw new Exception("opfURL is null");
        // The OPF path is stored in the field, which the image methods rely on. The local variable
        // is reused for the table-of-contents path further down.
        this.opfPath=opfPath;
        String opfDirPath=getBasePath(opfPath);
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        // book files never need external entities
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // nor the DTD that a table of contents names in its DOCTYPE (set last: not every parser knows it)
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }catch (Exception e){
            // the parser does not support these features
        }
        BookListResult handle = new BookListResult(opfDirPath);
        reader.setContentHandler(handle);

        Enumeration<? extends ZipEntry> zes = zipFile.entries();
        while(zes.hasMoreElements()){
            ZipEntry entry = zes.nextElement();
            if(!opfPath.equals(entry.getName())) continue;
            is=zipFile.getInputStream(entry);
            try {
                // If the plain parse fails, the entry is reopened and parsed again with its entity
                // references removed, using the same handler. readStreamForRetry closes that
                // second stream itself.
                reader.parse(new InputSource(is));
            }catch (Exception e){
                reader.setContentHandler(handle);
                readStreamForRetry(zipFile.getInputStream(entry),reader);
            }
            if(is!=null){
                is.close();
            }
            break;
        }

        ArrayList<HashMap<String, String>> bookslist = handle.getSpineItems();
        HashMap<String, HashMap<String, String>> spineslist = handle.getManifestItems();
        // From here on, opfPath names the table-of-contents file, resolved against the OPF
        // directory. The field this.opfPath keeps the OPF path.
        opfPath=opfDirPath + handle.getTocHref();
        //---save_item_data
        params.put("author",handle.getAuthor());
        params.put("title",handle.getTitle());
        params.put("summary",handle.getSummary());
        params.put("publisher",handle.getPublisher());
        params.put("language",handle.getLanguage());
        params.put("subject",handle.getSubject());
        params.put("update_date",handle.getUpdateDate());
        String coverPath=opfDirPath + handle.getCoverHref();
        params.put("cover_path",coverPath);
        // 将book与spine构成联系，生成新的列表
        ArrayList<HashMap<String,String>> _spine_charpter_list=new ArrayList<HashMap<String, String>>();
        if (bookslist != null && spineslist != null)
        {
            int playOrder=0;
            for (HashMap<String, String> spinemap : bookslist)
            {
                if (spinemap == null)
                    continue;
                String mediaID=spinemap.get("id");
                HashMap<String, String> spine = spineslist.get(""+mediaID);
                if (spine == null)
                    continue;
                HashMap<String,String> thMap=new HashMap<String, String>();
                thMap.put("id",spine.get("id"));
                thMap.put("title",spine.get("title"));
                thMap.put("src",spine.get("src"));
                thMap.put("order",""+playOrder);
                _spine_charpter_list.add(thMap);
                ++playOrder;
            }
        }

        if(_spine_charpter_list.size()>0){
            epubBookInfo.setSpineCharpterList(_spine_charpter_list);
        }

        CheckableItem item = new CheckableItem(opfDirPath);
        reader.setContentHandler(item);

        zes = zipFile.entries();
        while(zes.hasMoreElements()){
            ZipEntry entry = zes.nextElement();
            if(!opfPath.equals(entry.getName())) continue;
            is=zipFile.getInputStream(entry);
            try {
                reader.parse(new InputSource(is));
            }catch (Exception e){
                readStreamForRetry(zipFile.getInputStream(entry),reader);
            }
            is.close();
            break;
        }

        ArrayList<HashMap<String, String>> titleList = item.getNavPoints();

        // The nav list is replaced by a spine-based merge when it is empty, or when it has more
        // than 5 fewer entries than the spine list. With 20 spine chapters, 14 nav points trigger
        // the merge (14+5 < 20), but 15 do not.
        if (titleList == null||titleList.size()<1)
        {
            titleList=mergeChapters(bookslist, spineslist,titleList);
        }
        else if((titleList.size()+5) < _spine_charpter_list.size()){
            titleList=mergeChapters(bookslist,spineslist,titleList);
        }

        // An empty result leaves the book chapter list unset, so readers fall back to the spine
        // list.
        if(titleList!=null&&titleList.size()>0){
            epubBookInfo.setBookChapter(titleList);
        }

        String src=params.get("cover_path");
        String outPath=PathUtil.getCoverPath(book);
        // The cover entry is also copied to the book's cover file. Failures are ignored because
        // the book can still be read without it.
        if(StringUtil.isNotEmpty(src)){
            try {
                InputStream fileInputStream=openEntryStream(src);
                FileUtil2.saveFileForInputStream(outPath,fileInputStream);
            }catch (Exception e){

            }

        }



        return epubBookInfo;
    }

    /**
     * Sends the exception's stack trace as an analytics event through MobclickAgent. The event key
     * comes from a KeyedException built from alertTitle, and the trace goes in the "err_msg" extra
     * with the value 1.
     */
    private void reportError(Exception e,String alertTitle){
        String msg= ErrorUtils.getStackTrace(e);
        KeyedException keyedException=new KeyedException(alertTitle,msg);
        keyedException.setDetail(alertTitle);
        Map<String,String> extras=keyedException.getExtras();
        if(extras==null){
            extras=new HashMap<String,String>();
        }
        extras.put("err_msg",msg);
        MobclickAgent.onEventValue(SupperApplication.getInstance(), keyedException.getKey(), extras, 1);
    }

    /**
     * Parses container.xml as UTF-8 and returns the full-path attribute of the first rootfile tag,
     * matched case-insensitively, whose value is not blank. A blank value keeps the scan going.
     * Parse errors are printed, and then whatever was found so far, possibly null, is returned.
     */
    private String parseRootFilePath(InputStream is) throws IOException {
        if(is==null) return null;
        String rootPath = null;
        try{
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if ((eventType == XmlPullParser.START_TAG) && parser.getName().equalsIgnoreCase("rootfile")) {
                    rootPath = parser.getAttributeValue(null, "full-path");
                }

                if (rootPath != null && rootPath.trim().length() > 0) {
                    return rootPath;
                }

                eventType = parser.next();
            }

            return rootPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootPath;
    }

    /**
     * 补全目录列表，不会对原有列表进行修改
     */
    private  ArrayList<HashMap<String, String>> mergeChapters(ArrayList<HashMap<String, String>> bookslist, HashMap<String, HashMap<String, String>> spineslist, ArrayList<HashMap<String, String>> titleList) {
        // A nav lookup map is built only when the manifest size and the nav list size differ by
        // more than 5. Otherwise every title comes from the manifest entry.
        ArrayList<HashMap<String, String>> resultChapt = new ArrayList<HashMap<String, String>>();
        if (bookslist != null && spineslist != null)
        {
            int playOrder=0;
            Map<String,HashMap<String, String>> navMap=new HashMap<String,HashMap<String, String>>();
            if(titleList!=null&&titleList.size()>0&&Math.abs(spineslist.size()-titleList.size())>5){
                for (HashMap<String, String> tile : titleList)
                {
                    // Keys are file names without their directory or fragment: "Text/ch3.html#p1"
                    // becomes "ch3.html". A later nav entry for the same file overwrites an
                    // earlier one.
                    String src = StringUtil.replaceTrim_R_N(tile.get("src"));
                    src=src.substring(src.lastIndexOf("/")+1);
                    if(src.contains("#")){
                        src=src.substring(0,src.indexOf("#"));
                    }
                    navMap.put(src,tile);
                }
            }
            String currTitle="";
            int NavLevel=1;
            for (HashMap<String, String> spinemap : bookslist)
            {
                HashMap<String, String> _spine_charpter_map = new HashMap<String, String>();
                if (spinemap == null)
                    continue;
                String idref = ""+spinemap.get("id");
                HashMap<String, String> spine = spineslist.get(idref);
                if (spine == null)
                    continue;
                // Spine files without a nav entry inherit the last matched title, with a counter
                // that starts at 2. If ch3 matches "Part 1", ch3 gets "Part 1", then ch4 gets two
                // ideographic spaces + "Part 1~2" and ch5 gets the same with "~3". Files before
                // the first match keep their idref as the title.
                String title=idref;
                if(navMap.size()>0){
                    String file=StringUtil.replaceTrim_R_N(spine.get("src"));
                    Map<String, String> tile=navMap.get(file.substring(file.lastIndexOf("/")+1));
                    if (tile != null)
                    {
                        title = tile.get("title");
                        title = StringUtil.replaceTrim_R_N(title);
                        title=title.replace("\u3000","");
                        currTitle="\u3000\u3000"+title;
                        NavLevel=1;
                    }else if(!StringUtil.isEmpty(currTitle)){
                        NavLevel++;
                        title=currTitle+"~"+NavLevel;
                    }
                }else{
                    title=spine.get("title");
                }
                _spine_charpter_map.put("id", spine.get("id"));
                _spine_charpter_map.put("title", title);
                _spine_charpter_map.put("src", spine.get("src"));
                _spine_charpter_map.put("order",""+playOrder);
                _spine_charpter_map.put("playOrder",""+playOrder);
                // Every merged entry is flat: NavLevel is always stored as "0", whatever the local
                // counter reached.
                _spine_charpter_map.put("NavLevel","0");
                resultChapt.add(_spine_charpter_map);
                ++playOrder;
            }
        }
        return resultChapt;
    }

    /**
     * Returns everything up to and including the last "/", so "OEBPS/content.opf" gives "OEBPS/".
     * A path with no slash, or an empty one, gives "".
     */
    private String getBasePath(String path){
        String dir="";
        if (StringUtil.isNotEmpty(path) && path.contains("/")){
            dir = path.substring(0, path.lastIndexOf("/") + 1);
        }
        return dir;
    }

    /**
     * Re-parses an entry after its entity references have been stripped, reading and re-encoding
     * the text with the platform default charset. Text of 10 characters or fewer is not parsed at
     * all. Any failure is logged and rethrown as a new Exception carrying the original message,
     * and both the reader and the stream are closed.
     */
    private void readStreamForRetry(InputStream is, XMLReader reader) throws Exception {
        StringBuilder sb=new StringBuilder();
        BufferedReader br=null;
        try {
            br=new BufferedReader(new InputStreamReader(is));
            String line=null;
            while ((line=br.readLine())!=null){
                // Drops named entity references of up to 8 characters and numeric ones of up to 5
                // digits, such as "&nbsp;" and "&#160;", so the retry parse does not fail on
                // undefined entities. Lines are joined with line breaks.
                line=line.replaceAll("&[a-z|A-Z|0-9]{1,8};","").replaceAll("&#[0-9]{1,5};","");
                sb.append(line).append('\n');
            }
            if(sb.length()>10){
                reader.parse(new InputSource(new ByteArrayInputStream(sb.toString().getBytes())));
            }
        }catch (Exception e){
            Logger.e("AnalysisEpub","processRetryErr:"+e.getMessage());
            throw new Exception("解析书籍信息出错！errMsg="+e.getMessage());
        }finally {
            if(br!=null){
                try {
                    br.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }

            if(is!=null){
                try {
                    is.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Clears the metadata and chapter lists, then closes the zip. A second call returns at once
     * because bookInfo is already null. The parser must not be used after release, since most
     * methods read bookInfo.
     */
    public void release(){

        if(this.bookInfo==null){
            return;
        }

        if(this.bookInfo.getExtraMap()!=null){
            this.bookInfo.getExtraMap().clear();
        }
        if(this.bookInfo.getBookChapter()!=null){
            this.bookInfo.getBookChapter().clear();
        }
        this.bookInfo=null;

        if(zipFile!=null){
            try {
                zipFile.close();
            } catch (IOException e) {

            }
        }

    }


}
