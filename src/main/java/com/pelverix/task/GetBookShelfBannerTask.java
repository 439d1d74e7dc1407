/*
 * Loads the bookshelf banners and works out which unexpired promoted books also appear in the
 * local book list. run returns the online banner list. The matching promoted books go into a
 * static map shared by every instance, which the static accessors read and edit under a lock on
 * that map. Each run also sets bannerTitle and bannerCount, so their getters are meaningful only
 * after a run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import com.google.inject.Inject;
import com.core.sdk.core.Logger;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BannerItem;
import com.pelverix.model.UserInfo2;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AppPreferences;
import commonutil.StringUtil;
import ads.BookCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GetBookShelfBannerTask extends BaseRoboAsyncTask
{

	private static final String tag = GetBookShelfBannerTask.class.getSimpleName();

	@Inject
	BookApi contentService;

	@Inject
	BookDao bookDao;

	@Inject
	BuyRecordDao purchaseDao;

	/**
	 * volatile so values written by the task thread are seen by the thread that calls the getters.
	 */
	private volatile String bannerTitle = null;

	private volatile int bannerCount = 0;

	private static final LinkedHashMap<String, Book> cachedBanners = new LinkedHashMap<String, Book>();

	@Override
	protected Object run() throws Exception
	{
		return loadBookShelfBanner();
	}

	public GetBookShelfBannerTask(Context context)
	{
		super(context);
	}

	protected List<BannerItem> loadBookShelfBanner() throws Exception
	{
		List<BannerItem> lstBanner = null;
		try{
			// Banners are requested only when the guide flag is set; otherwise, or if the request
			// throws, lstBanner stays null and null is returned.
			boolean flag = AppPreferences.getGuideFlag();
			if (flag)
			{
				lstBanner = this.contentService.getBookshelfBanners();
			}
			int lstSize = lstBanner != null ? lstBanner.size() : -1;
			Logger.e(tag, "lstSize=" + lstSize);
		}catch (Exception e){
			e.printStackTrace();
		}

		boolean onlineBannerShow = lstBanner != null && lstBanner.size() > 0;

		List<Book> couponBookList = null;
		try{
			BookCollection lstBook = null;

			// With global free access no promotional books are fetched, so the cache ends up
			// empty.
			if (!UserInfo2.hasGlobalFree())
				lstBook = this.contentService.getHomeTimeBooks();
			if (lstBook == null)
			{
				Logger.e(tag, "lstBook is null");
				couponBookList = null;
			}else{
				couponBookList = lstBook.getBooks();
				int size = couponBookList!=null?couponBookList.size():-1;
				Logger.e(tag, "couponBookList.size()=" + size);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		Map<String, Book> temp = new HashMap<String, Book>();
		if (couponBookList != null && couponBookList.size() > 0)
		{
			List<Book> lstAll = this.bookDao.getBookList(-1, null);
			if (lstAll != null && lstAll.size() > 0)
			{
				long timePoint = System.currentTimeMillis();
				Map<String, Book> couponMap = new HashMap<String, Book>();

				for (Book tmpBook : couponBookList)
				{
					tmpBook.setTempInfoIsFull(0);
					boolean isBuyedAll = isBookPurchased(tmpBook);
					// A promotion is dropped only when the book counts as purchased and
					// isNeedBuyAll is true; purchased books without that flag stay eligible.
					if(isBuyedAll&&tmpBook.isNeedBuyAll())
						continue;
					String bookId = tmpBook.getBookID();
					long endMills = tmpBook.getMillisByEndDate();
					if (endMills < timePoint)
						continue;
					couponMap.put(bookId, tmpBook);
				}

				String bookName = null;

				// Walking the local list keeps only promoted books present locally, and the
				// promoted Book is stored, so its end date and tag are what the static accessors
				// later read.
				for (Book item : lstAll)
				{
					String bookId = item.getBookID();
					if (!couponMap.containsKey(bookId))
						continue;
					Book sourceBook = couponMap.get(bookId);

					if (sourceBook == null)
					{
						continue;
					}
					// The title comes from the first matching local book; after trimming line
					// breaks, a 10-character title becomes its first 7 characters plus "...".
					if (StringUtil.isEmpty(bookName))
					{
						bookName = item.getBookTitle();

						bookName = StringUtil.replaceTrim_R_N(bookName);
						if (bookName.length() > 8)
						{
							bookName = bookName.substring(0, 7) + "...";
						}
					}
					temp.put(bookId, sourceBook);

				}
				if (StringUtil.isNotEmpty(bookName))
				{
					if (AppPreferences.getGuideFlag())
						this.bannerTitle = bookName;
				}
			}
		}

		// The clear and refill happen under one lock, so readers never see a half-updated cache.
		synchronized (cachedBanners){
			cachedBanners.clear();
			if(temp.size()>0){
				cachedBanners.putAll(temp);
			}
		}

		// One slot for online banners if any, plus one for a title: banners present and a title
		// set gives 2.
		bannerCount = onlineBannerShow ? 1 : 0;

		if (StringUtil.isNotEmpty(this.bannerTitle))
		{
			bannerCount++;
		}
		return lstBanner;
	}

	/**
	 * Online books count as purchased when getBuyedList returns a non-empty list, and a failure
	 * there counts as not purchased. Other books are looked up in BuyRecordDao with the stored
	 * user id, or with "" when no user info exists.
	 */
	private boolean isBookPurchased(Book book){
		boolean alreadyPurchasedAllBook = false;
		String bookId = book.getBookID();
		if (book.getBookType() == Book.BookType.ONLINE)
		{
			try
			{
				List<String> mBookIds = DownloadOnlineFreeBookTask.getBuyedList(bookId);
				if (mBookIds != null && mBookIds.size() > 0)
					alreadyPurchasedAllBook = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			UserInfo2 userInfo = AppPreferences.getUserInfo();
			String mUserID = "";
			if (userInfo != null)
			{
				mUserID = userInfo.getUserID();
			}

			boolean isBuyed = this.purchaseDao.isBuyed(bookId, mUserID);
			alreadyPurchasedAllBook = isBuyed;
		}

		return alreadyPurchasedAllBook;
	}

	/**
	 * 获取banner数量
	 */
	public int getBannerCount()
	{
		return bannerCount;
	}

	/**
	 * 获取banner标题
	 */
	public String getBannerTitle()
	{
		return bannerTitle;
	}

	/**
	 * 获取缓存的banner书籍列表
	 */
	public static List<Book> getCachedBanners()
	{
		synchronized (cachedBanners){
			if(cachedBanners.size()==0)
				return new ArrayList<Book>();
			// Returns a copy so callers iterate without holding the lock.
			return new ArrayList<Book>(cachedBanners.values());
		}
	}

	/**
	 * 移除某个banner书
	 */
	public static void removeCachedBanner(String bookId)
	{
		synchronized (cachedBanners){
			if(cachedBanners.size()==0)
				return;
			if (cachedBanners.containsKey(bookId))
				cachedBanners.remove(bookId);
		}

	}

	/**
	 * 获取缓存书籍的促销标签（限免、优惠）
	 */
	public static String getBookPromotionLabel(String bookId)
	{
		String label = null;

		// Returns null under global free access, for uncached books and once the end time has
		// passed; otherwise the first label applies, replaced by the second when getBookTag() is
		// 3.
		boolean hasGlobal = UserInfo2.hasGlobalFree();
		if (hasGlobal)
			return label;
		Book book;
		synchronized (cachedBanners){
			book = cachedBanners.get(bookId);
		}
		if (book == null)
			return label;
		long millis = book.getMillisByEndDate();
		if(System.currentTimeMillis()>=millis)
			return label;
		label = "优惠";
		if (book.getBookTag() == 3)
		{
			label = "限免";
		}
		return label;
	}
	
	public static boolean containsCachedBook(String bookId){
		synchronized (cachedBanners){
			return cachedBanners.containsKey(bookId);
		}
	}
	
	
	public static int getCachedBannerCount(){
		synchronized (cachedBanners){
			return cachedBanners.size();
		}
	}
}
