/*
 * Loads books stored as UMD files. The file is parsed once into a UmdBook whose chapters are
 * offset and length ranges into a single text. initSpacing builds the chapter list from those
 * ranges, saving the embedded cover image when no cover file exists yet, then preloads the current
 * chapter and its neighbours. readChapter cuts one chapter out of the shared text. buildShowables
 * turns that text into paragraph and image elements, downloading each image into the cache
 * directory before it is added.
 */
package app.reader;

import commonutil.FileUtil2;
import commonutil.Http;
import commonutil.HttpClient;
import commonutil.StringUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.umd.Chapter;
import app.umd.UmdBook;
import app.umd.UmdParser;

import com.core.sdk.core.Logger;
import com.pelverix.core.BookChapter;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.Book;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

public class UmdChapterLoader extends PageBuilder
{
	/**
	 * Parsed on first need by resetPageOffsets or readChapter and reused after that, so the file
	 * is parsed only once.
	 */
	UmdBook umdBook = null;
	private final String filePath;

	public UmdChapterLoader(Context context, ReaderStyle settings, ReadRecord progress,String filePath,Book book)
	{
		super(context,settings,progress,book);
		this.filePath = filePath;
	}

	public void initSpacing() throws Exception
	{
		resetPageOffsets();
		syncOffsets();
	}
	
	private void syncOffsets()throws Exception{
		if(chapters==null||chapters.size()==0)return;
		
		int chapterIndex = progress.getChapterIndex();

		loadChapter(true,chapterIndex);
		loadChapter(true,chapterIndex+1);
		loadChapter(true,chapterIndex-1);
	}

	public void resetPageOffsets() throws Exception
	{
		if(umdBook==null)umdBook=new UmdParser().parse(new File(filePath));
		List<Chapter> umdChapters = umdBook.getTextInfo().chapters;
		
		// An existing chapter list is kept and appended to.
		if(chapters==null){
			chapters =new ArrayList<>();
		}
		
		this.book.setBookTitle(umdBook.getTitle());
		this.book.setBookAuthor(umdBook.getAuthor());
		String coverPath = PathUtil.getCoverPath(this.book);
		// The cover is written only when no file exists at the cover path and the book carries
		// image bytes. The book's cover URL switches to that file only if saving succeeded, and
		// the bitmap is recycled either way.
		if(!FileUtil2.fileExist(coverPath)&&umdBook.getCoverImage()!=null){
			Bitmap bitmap = null;
			 bitmap = BitmapFactory.decodeByteArray(umdBook.getCoverImage(), 0,umdBook.getCoverImage().length);
			if(bitmap!=null){
				boolean isSuccess =false;
				try {
					isSuccess = FileUtil2.saveBitmap(coverPath, bitmap, 90);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isSuccess)
					this.book.setBookCoverURL(coverPath);
				bitmap.recycle();
			}
		}
		
		for(Chapter c : umdChapters){
			BookChapter bookChapter = new BookChapter();
			bookChapter.setBookId(this.book.getBookID());
			bookChapter.setBookTitle(c.title);
			bookChapter.setStartIndex(c.offset);
			// For UMD chapters the stored end index holds the chapter length.
			bookChapter.setEndIndex(c.length);

			chapters.add(bookChapter);
		}
	}

	@Override
	public String readChapter(int chapterIndex) throws Exception
	{
		if(umdBook==null)umdBook=new UmdParser().parse(new File(filePath));
		
		// Each missing part of the parsed book is reported with its own exception message.
		if(umdBook==null)throw new Exception("mUMD is null");
		if(umdBook.getTextInfo()==null)throw new Exception("mUMD Block is null");
		if(umdBook.getTextInfo().chapters==null||umdBook.getTextInfo().chapters.size()==0)throw new Exception("mUMD Block chapter is null");
		if(StringUtil.isEmpty(umdBook.getText()))throw new Exception("mUMD content is null");

		// An index outside the chapter list makes List.get throw IndexOutOfBoundsException.
		Chapter c = umdBook.getTextInfo().chapters.get(chapterIndex);
		
		// Offset 1200 with length 300 returns chars 1200 to 1499. UMD ends its paragraphs with
		// U+2029, read here as the line breaks that buildShowables splits paragraphs at.
		return umdBook.getText().substring(c.offset, c.offset+c.length).replace('\u2029', '\n');
	}

	@Override
	public ArrayList<Showable> buildShowables(String content,int chapterIndex) throws Exception
	{
		long s = System.currentTimeMillis();
		ArrayList<Showable> showableList = new ArrayList<Showable>();

		Queue<String> imgList = new ConcurrentLinkedQueue<String>();

		if(content==null){
			content = "　　";
		}

		int contentIndex = 0;
		// Keeps only the text between the '>' that closes the body start tag and the last closing
		// body tag, in lower or upper case. With neither tag present, the whole content is used.
		// If no '>' follows the start tag, the cut starts at 0.
		int bodyIndex = content.indexOf("<body");
		if(bodyIndex>-1){
			int end = content.indexOf(">", bodyIndex);
			contentIndex= end+1;
		}else{
			bodyIndex = content.indexOf("<BODY");
			if(bodyIndex>-1){
				int end = content.indexOf(">", bodyIndex);
				contentIndex= end+1;
			}
		}
		int len = content.lastIndexOf("</body>");
		if(len==-1)
			len = content.lastIndexOf("</BODY>");
		if(len==-1)
			len = content.length();
		content = content.substring(contentIndex, len).trim();
		content = content.replace("&gt;", ">");

		// Collects the src values of img tags and the xlink:href values of image tags. All img
		// sources are queued before all image ones, so when both kinds appear the images come in
		// that grouped order, not in their order in the text.
		Pattern p = Pattern.compile("<img[^>]*\\s+src\\s*=\\s*['\"]*([^'\"]+)['\"]*[^>]*>",Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(content);
		while(m.find()){
			imgList.add(m.group(1));
		}
		p = Pattern.compile("<image[^>]*\\s+xlink:href\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",Pattern.CASE_INSENSITIVE);
		m = p.matcher(content);
		while(m.find()){
			imgList.add(m.group(1));
		}
		String formatText = EpubAnalyzer.setInsertAdv2(content);
		boolean isImgAtFirst = false;
		int i=0;
		// When the text opens with the ##i# marker, a '...' placeholder is prepended and the loop
		// starts at 1, skipping it. The segment at index 1 then gets its image before its text
		// instead of after.
		if(formatText.startsWith("##i#")){
			formatText = "..."+formatText;
			isImgAtFirst= true;
			i=1;
		}
		// One queued image is placed after each ##i#-separated segment, and each segment is split
		// on ##p# into paragraphs.
		String[] imgSplit = formatText.split("##i#");

		for(;i<imgSplit.length;i++){
			String currText = imgSplit[i];
			// A blank segment is skipped together with the image that would follow it, so that
			// image goes to the next segment or to the leftover loop.
			if(currText.trim().length()<1)continue;
			String[] lines = currText.split("##p#");

			boolean isImgAtTail = true;

			if(i==1&&isImgAtFirst){
				isImgAtTail = false;
				String imgUrl_ = imgList.poll();
				if(imgUrl_!=null){
					Showable imageContent = new TextContent(imgUrl_);
					addShowable(imageContent, showableList);

					addShowable(new TextShowable("　　"),showableList);
				}
			}

			for(String line : lines)
			{
				// Only an empty line is replaced; a line made only of spaces is kept as it is.
				if(line==null||line.length()==0)
					line = "　　";
				// Same cutting as for plain text: a 2001-char line gives pieces of 2000 and 1.
				if(line.length()>2000)
				{
					for(int subI=0;subI<line.length();)
					{
						int to = subI + 2000;
						if(to>line.length())
							to = line.length();
						if(subI==to)
							break;
						String part = line.substring(subI,to);
						addParagraph(showableList,part);
						subI = to;
					}
				}
				else
				{
					addParagraph(showableList,line);
				}
			}

			// Each segment takes at most one queued image, followed by a blank paragraph.
			if(isImgAtTail){
				String imgUrl_ = imgList.poll();
				if(imgUrl_!=null){
					Showable imageContent = new TextContent(imgUrl_);
					addShowable(imageContent, showableList);

					addShowable(new TextShowable("　　"),showableList);
				}
			}
		}

		//把剩下的图片显示
		while(!imgList.isEmpty()){
			String imgUrl_ = imgList.poll();
			if(imgUrl_!=null){
				Showable imageContent = new TextContent(imgUrl_);
				addShowable(imageContent, showableList);

				addShowable(new TextShowable("　　"),showableList);
			}
		}

		long seq  = System.currentTimeMillis() - s;
		Logger.i(tag,"createShowableList(),mShowableList.size()="+showableList.size()+",usedTime="+seq);
		
		// An empty result still gets one blank element, so the chapter is never empty.
		if(showableList.size()==0){
		    addShowable(new TextShowable("　　"),showableList);
		}

		return showableList;
	}

	/**
	 * Image elements are downloaded into the image directory unless already there, and their
	 * content is switched to the local path. Any exception or failed download leaves the URL in place, and the
	 * element is added either way.
	 */
	private void addShowable(Showable showable, ArrayList<Showable> showableList) {

		// 图片先下载到本地，再以本地路径作为内容
		if(showable instanceof TextContent)
		{

			String imgUrl = showable.getContent();

			try
			{
				// The file name comes from the URL, so two URLs ending in the same name share one
				// cached file.
				String imgName = StringUtil.getFileName(imgUrl);
				String imgDir = PathUtil.getCachePath();
				String imgPath = imgDir + imgName;
				// A name that resolves outside the cache directory, for example one containing
				// ../, throws, and the catch below then keeps the URL.
				if(!isInsideDir(imgDir, imgPath)){
					throw new IOException("invalid image name: " + imgName);
				}
				// An image already on disk is reused without being downloaded again.
				if(!FileUtil2.fileExist(imgPath)){

					Response resp = HttpClient.execute(HttpClient.buildRequest(imgUrl, Http.HttpMethod.GET, null,null),null);
					try {
						if(resp!=null&&resp.isSuccessful()){
							InputStream is = resp.body().byteStream();
							FileUtil2.saveFileForInputStream(imgPath, is);
						}
					} finally {
						// The response is closed even when saving throws.
						if(resp!=null)resp.close();
					}

				}

				if(FileUtil2.fileExist(imgPath))showable.setContent(imgPath);

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}

		showableList.add(showable);
	}

	/**
	 * Compares canonical paths, so ../ segments and symbolic links are resolved first. The
	 * separator is added so that a sibling such as /cache2/x is not counted as inside /cache.
	 */
	private static boolean isInsideDir(String dir, String path) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}


	
	/**
	 * Runs the same checks as for plain text up to the VIP test. A book that passes all of them
	 * always gets 1, so ads are shown.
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

		return 1;
	}
	
	
	
}
