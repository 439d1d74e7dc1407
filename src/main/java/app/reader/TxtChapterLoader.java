/*
 * Loads plain-text books by cutting the file into fixed 20480-byte windows, each treated as one
 * chapter. It turns a window's text into paragraph elements, sometimes followed by an ad.
 * initSpacing sets up the state the other methods read: it detects the charset, builds the chapter
 * list from the file length, then loads the current chapter and its neighbours through the
 * inherited loadChapter. readChapter decodes one window in that charset. buildShowables splits the
 * text into paragraphs and uses getChapterAdvCount to decide whether to append an ad element.
 */
package app.reader;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.gson.Gson;
import com.pelverix.activity.MainActivity;
import com.pelverix.core.BookChapter;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.Book;
import com.pelverix.model.ChatMessage;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.CharsetDetector;
import com.pelverix.util.PathUtil;
import com.yq.adt.ADRunnable;
import com.yq.adt.NativeAdResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class TxtChapterLoader extends PageBuilder
{

	private final String filePath;

	/**
	 * Used when charset detection returns nothing.
	 */
	protected String charset = "GBK";

	public TxtChapterLoader(Context context, ReaderStyle settings, ReadRecord progress,String filePath,Book book)
	{
		super(context,settings,progress,book);
		this.filePath = filePath;
	}

	/**
	 * The charset must be set before any chapter is read, and the chapter list must exist before
	 * syncOffsets checks it, so the order of these three calls matters.
	 */
	public void initSpacing() throws Exception
	{
		getLastShowableContent();

		resetPageOffsets();
		syncOffsets();
	}
	
	private void syncOffsets()throws Exception{
		// A zero-length file yields no chapters, so nothing is preloaded.
		if(chapters==null||chapters.size()==0)return;
		
		int chapterIndex = progress.getChapterIndex();

		// Loads the current chapter, then the next and the previous one. At either end of the book
		// the neighbour index is -1 or one past the last chapter.
		loadChapter(true,chapterIndex);
		loadChapter(true,chapterIndex+1);
		loadChapter(true,chapterIndex-1);
	}

	public void resetPageOffsets() throws Exception
	{
		this.chapters = splitFileIntoChapters(filePath,book.getBookID());
	}

	@Override
	public String readChapter(int chapterIndex) throws Exception
	{

		// Example: chapter 2 covers bytes 40960 up to 61440; the last window is clipped to the
		// file length.
		final int len = 20*1024;
		int readStart = chapterIndex * len;
		long readEnd = (chapterIndex + 1) * len;

		File file  = new File(filePath);
		if(readEnd>file.length()) readEnd = file.length();

		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;

		try
		{
			FileInputStream fin = new FileInputStream(file);
			// A buffer size of 1 keeps BufferedReader itself from reading ahead, so the channel
			// position checked in the loop stays closer to the text already returned.
			reader = new BufferedReader(new DecodingReader(fin,charset), 1);
			FileChannel fc = fin.getChannel();
			// A window that starts right after a plain "\n", or a "\r" that no "\n" follows, starts
			// a line that the previous chapter, stopping at its window's end, did not read. The
			// bytes around it are decoded in the book's charset: a UTF-16 "\n" is two bytes.
			boolean ownFirstLine = chapterIndex==0;
			if(!ownFirstLine){
				// Reads 8 bytes starting 4 before the window: the first 4 end the previous window
				// and the last 4 begin this one. For chapter 1 that is bytes 20476 to 20483.
				byte[] before = new byte[8];
				fc.position(readStart - 4);
				fin.read(before);
				String end = new String(before, 0, 4, charset);
				ownFirstLine = end.endsWith("\n")&&!end.endsWith("\r\n")||end.endsWith("\r")&&!new String(before, 4, 4, charset).startsWith("\n");
			}
			// The 8-byte peek moved the channel, so it is rewound to the window start before
			// reading.
			fc.position(readStart);

			int lineNumber = 0;
			String line = null;
			
			// The window end is checked only before each line, so a line that begins before
			// readEnd is read whole even when it runs past it. That is the line the next chapter
			// drops.
			while(fc.position()<readEnd&&(line = reader.readLine()) != null)
			{
				// Every other chapter drops its first line. The window may start mid-line, and
				// the previous chapter has already read that line to its end.
				if((ownFirstLine&&lineNumber==0)||lineNumber>0)
				{
					// readLine strips the terminator, so every kept line, the last one included,
					// ends with a single \n.
					line = line + "\n";
					sb.append(line);
				}
				lineNumber++;
			}
			// A byte-order mark opens the file, not its text: the decoder hands it on as U+FEFF.
			if(chapterIndex==0&&sb.length()>0&&sb.charAt(0)=='\uFEFF')sb.deleteCharAt(0);

		}
		finally
		{
			if(reader != null)
				try
				{
					reader.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
		}

		return sb.toString();
	}
	

	@Override
	public ArrayList<Showable> buildShowables(String content,int chapterIndex) throws Exception
	{
		
		// Blank text becomes two ideographic spaces, so the chapter still has one body paragraph.
		if(content==null||content.trim().length()==0)content = "　　";
		ArrayList<Showable> showableList = new ArrayList<>();
		// The book title is added first, ahead of all body text, through the overload with the
		// extra argument 3.
		addParagraph(showableList,book.getBookTitle(),3);

		// 过滤文本中的html标签
		String[] lines = content.replaceAll("[\n\r]", "##p#").replaceAll("<[a-zA-Z]+[1-9]?[^><]*>", "").replaceAll("</([^>]*)>", "").split("##p#");
		for(String line : lines)
		{
			if(line==null||line.trim().length()==0)
				line = "　　";
			// Long lines are cut into 2000-char pieces: a 4500-char line gives pieces of 2000,
			// 2000 and 500.
			if(line.length()>2000)
			{
				for(int i=0;i<line.length();)
				{
					int to = i + 2000;
					if(to>line.length())
						to = line.length();
					if(i==to)
						break;
					String part = line.substring(i,to);
					addParagraph(showableList,part);
					i = to;
				}
			}
			else
			{
				addParagraph(showableList,line);
			}
		}

		BookChapter chapter = getChapter(chapterIndex);
		int advType = getChapterAdvCount(book,chapter);
		// Any positive code, or -1024, means an ad is shown; every other negative code means none.
		boolean isShowAdv = advType==-1024||advType>0;

		// No ad follows the last chapter.
		boolean isLastChapter = chapterIndex>=getChapterCount()-1;
		if(!isLastChapter&&isShowAdv){
			ADRunnable ar = MainActivity.getAdByWifi();
			if(ar!=null){
				NativeAdResponse advertEntity = null;
				String adZoneId = getChapterId(chapterIndex);
				boolean isVideo = false;
				// The ad is looked up by chapter id, first with the TXT_VIDEO_ prefix. When the
				// video source returns nothing, the normal source is asked for a TXT_IMG_ entry
				// instead. isVideo is true only when the video source itself supplied the entry.
				advertEntity = ar.getAdvertEntity("TXT_VIDEO_"+adZoneId,null);
				if(advertEntity!=null){
					if(ar==MainActivity.getC2CVideoAd()){
						isVideo = true;
					}
				}else if(ar==MainActivity.getC2CVideoAd()){
					Logger.e("FLAG_CHAPTER_MIDDLE_TAG","createShowableList(R),视频获取失败，偿试获取大图");
					ar = MainActivity.getC2CNormalAd();
					advertEntity = ar.getAdvertEntity("TXT_IMG_"+adZoneId,null);
				}
				if(advertEntity!=null){
					// The ad entity is serialised to JSON and wrapped as the chapter's last
					// element.
					Gson gson = JsonUtil.getGson();
					String advJSON = gson.toJson(advertEntity);
					ChatMessage cm = new ChatMessage(advJSON,isVideo);
					showableList.add(cm);
				}else{
					Logger.e(tag,"createShowableList(),ar.getAdvertEntity() is null");
				}
			}else{
				Logger.e(tag,"createShowableList(),ar is null");
			}
		}
		
		return showableList;
	}

	private void getLastShowableContent()
	{

		String tempCharset = com.pelverix.util.CharsetDetector.detectCharset(filePath);
		// An empty detection result keeps the current charset.
		if(StringUtil.isNotEmpty(tempCharset))
			charset = tempCharset;
	}

	/**
	 * Builds the chapter list from the file length alone, without reading any content. Example: a
	 * 50000-byte file gives 3 chapters starting at 0, 20480 and 40960. Each end index is its start
	 * plus 20480, even for the shorter last chapter.
	 */
	public static ArrayList<BookChapter> splitFileIntoChapters(String filePath,String bookId) throws Exception
	{
		File file = new File(filePath);
		RandomAccessFile f = new RandomAccessFile(file,"r");
		f.seek(0);

		int nextStart = 0;
		ArrayList<BookChapter> chapters = new ArrayList<BookChapter>();
		int avgSize = 20*1024;
		long pageCount = file.length() / avgSize;
		if(file.length() % avgSize != 0)
			pageCount += 1;
		for(int page = 1;page <= pageCount;page++)
		{
			BookChapter bc = new BookChapter();
			bc.setBookId(bookId);
			bc.setBookTitle("章节-"+page);
			nextStart = (page - 1) * avgSize;
			bc.setStartIndex(nextStart);
			bc.setEndIndex(bc.getStartIndex() + 20480L);
			chapters.add(bc);
		}

		f.close();

		return chapters;
	}

	/**
	 * Returns a code: positive or -1024 means ads are shown, and the other negatives give the
	 * reason none are. The checks run in order: global free, ad preference, ad source, missing
	 * book, then a VIP reader on a VIP book.
	 */
	@Override public int getChapterAdvCount(Book b,BookChapter c){
		if(UserInfo2.hasGlobalFree()){
			return -7;
		}
		boolean isNeedShowAdv2 = AppPreferences.isNeedShowAdv2();
		if(!isNeedShowAdv2)return -1;
		if(!AppPreferences.hasAdvertGdt()){
			return -2;
		}
		if(b==null)return -3;//无书

		VipMembership vipInfo = AppPreferences.getVipInfo();
		boolean isVip = vipInfo!=null&&vipInfo.getVipFreeTime()>0;
		if(isVip&&b.isVip()){
			return -4;
		}

		// A score of zero or below gives 1, hasFree gives 2, a purchased book gives 1024, and
		// anything else gives -1024.
		if(b.getBookScore()<=0)return 1;
		if(b.hasFree())return  2;
		if(PathUtil.isBookPurchased(b.getBookID())){
			return 1024;
		}
		return -1024;
	}
	
	
	
}
