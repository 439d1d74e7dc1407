/*
 * Works out which chapters of one book to cache ahead, and reports whether the stored copy of that
 * book counts as paid. cacheChapters() first resolves the paid flag, then fetches the chapter
 * list. Only on a non-mobile connection with a non-zero configured count does it collect uncached
 * chapters into chapterList, which getChapterList() returns.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.VipInfo;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取指定书籍需要缓存的章节列表<br>
 *
 */
public class CacheChaptersTask extends BaseRoboAsyncTask {

	@Inject
	BookDao bookDao;

	private Book book;

	private List<BookChapter> chapterList = null;

	@Override
	public Object run() throws Exception {
		return cacheChapters();
	}

	public CacheChaptersTask(Context context, Book book) {
		super(context);
		this.book = book;
	}

	/**
	 * checkPaid() sets both flags together, so a later cacheChapters() call on the same task
	 * reuses the stored result instead of querying the database again.
	 */
	volatile boolean paidChecked=false;
	volatile boolean paid=false;
	
	protected boolean checkPaid(){
		boolean b=false;
		Book bb=null;
		try {
			bb=bookDao.getBook(book.getBookID());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(bb==null){
			b=false;
		}else{
			// Any category other than "0" after trimming counts as paid, including a null
			// category. A missing stored book or a failed lookup counts as unpaid.
			b="0".equals(StringUtil.replaceTrim_R_N(bb.getPrimaryCategory()))==false;
		}
		paidChecked=true;
		paid=b;
		return b;
	}
	
	public Boolean cacheChapters() throws Exception {
		boolean retHaspay = false;
		if (paidChecked) {
			retHaspay = paid;
		} else {
			retHaspay = checkPaid();
		}
		try {
			List<BookChapter> bookChapterList=DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(book.getBookID());
			// Each early return leaves chapterList null, so callers must expect null as well as a
			// list.
			if(bookChapterList==null||bookChapterList.size()==0)return retHaspay;
			
		    if (NetworkUtil.isAvailable(SupperApplication.getInstance()) == false)return retHaspay;
		    if (NetworkUtil.isGPRS(SupperApplication.getInstance()))return retHaspay;	
		    
			AppConfig3 config = AppPreferences.getUmengConfig();
			int mCacheCount = config.getChapterCacheByWifi();
			int gCacheCount = config.getChapterCacheBy3g();
			
			// The wifi count applies on wifi and the 3g count otherwise. For example, a wifi count
			// of 5 allows at most five chapters to be collected.
			int cacheCount = NetworkUtil.isWifi(SupperApplication.getInstance()) ? mCacheCount : gCacheCount;
			
			if (cacheCount == 0)return retHaspay;

			chapterList = new ArrayList<BookChapter>();

			boolean isFreeVipTime = hasVipFreeTime();
			for (BookChapter chapter : bookChapterList) {
				// Already cached chapters are skipped before both checks below, so a cached paid
				// chapter does not end the loop.
				if (isChapterCached(chapter))continue;
				// 收费章节
				if (chapter.getCoin() > 0) {
					// 如果在免费时间内，也缓存
					if (isFreeVipTime) {
						chapterList.add(chapter);
					}
				} else {
					chapterList.add(chapter);
				}
				// 如果已经够了，退出
				if (chapterList.size() >= cacheCount) {
					break;
				}
				// 收费章节，直接退出
				if (chapter.getCoin() > 0) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retHaspay;
	}

	private boolean hasVipFreeTime() {
		long allVipCanReadTime = 0;
		if (book != null && book.isVip() == true) {
			VipInfo vipInfo = AppPreferences.getVipInfo();
			if (vipInfo != null) {
				allVipCanReadTime = vipInfo.getVipFreeTime();
			}
		}
		return (allVipCanReadTime > 0);
	}

	private boolean isChapterCached(BookChapter chapter) {
		File file = new File(PathUtil.getOnlineDatPath(
				book.getBookID(), chapter.getId()));
		if (!file.exists()) {
			return  false;
		}
		if (!file.isFile()) return false;
		// A chapter counts as cached only when its file exists, is a regular file and is longer
		// than 10 bytes.
		return file.length()>10;
	}

	public List<BookChapter> getChapterList() {
		return chapterList;
	}

    @Override
    protected boolean isOpened() {
	  return false;
    }
}
