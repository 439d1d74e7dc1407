/*
 * Stores per-book feed records through an ORMLite Dao and keeps a static in-memory map from book
 * id to BookFeed. saveOrUpdate and deleteById keep that map in step with single writes. queryAll
 * joins _bk_feed with _book, clears the map and refills it from the result. The static lookups
 * read only this map, so they reflect what those methods last put there. queryPoolIn runs the same
 * join limited to feedPool 1 and leaves the map alone.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.pelverix.model.Book;
import com.pelverix.model.BookFeed;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookFeedDao
{
	@Inject
	DBHelper dbHelper;
	
	Dao<BookFeed, String> dao=null;
	
	/**
	 * Static, so it is shared by every instance and by the static lookups; keyed by book id.
	 */
	private volatile static Map<String, BookFeed> bookFeedAllMap = new HashMap<String, BookFeed>();
	
	
	public Dao<BookFeed, String> getDao() throws Exception
	{
		if (dao==null)
		{
			dao=dbHelper.getDao(BookFeed.class);
		}
		return dao;
	}
	
	
	public boolean saveOrUpdate(BookFeed bookFeed)
	{
		boolean res=true;
		try
		{
			Dao.CreateOrUpdateStatus cuss=getDao().createOrUpdate(bookFeed);
			// The cache is updated only when ORMLite reports that a row was created or updated.
			if (cuss.isCreated() || cuss.isUpdated())
				bookFeedAllMap.put(bookFeed.getBookId(), bookFeed);
		} catch (Exception e)
		{
			e.printStackTrace();
			res = false;
		}
		return res;
	}


	/**
	 * 获取书籍的所有记录信息
	 * @param bookId
	 * @return
	 */
	public BookFeed getBookFeed(String bookId)
	{
		BookFeed bookFeed=null;
		try
		{
			bookFeed=getDao().queryForId(bookId);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bookFeed;
	}
	
	/**
	 * 查询放入小说池的书籍
	 */
	public List<BookFeed> queryPoolIn() throws Exception
	{
		// The mapper reads columns by position: 0 to 4 come from _book, 5 to 9 are feed fields,
		// then bookFormat, fatenedTime, writestatus and fatenedLocalTime at 10 to 13. Reordering
		// the select breaks the mapping. The inner join drops feed rows that have no matching
		// book.
		StringBuilder sq=new StringBuilder();
		sq.append("select a.bookID,a.bookTitle,a.bookAuthor,a.bookURL,a.bookCoverURL,");
		sq.append("t.feedPool,t.feedStatus,t.feedChapters,t.feedChapterStart,");
		sq.append("t.maxChapters,a.bookFormat,t.fatenedTime,a.writestatus,t.fatenedLocalTime ");
		sq.append("FROM _book AS a INNER JOIN _bk_feed as t ");
		sq.append("ON a.bookID = t.bookID and t.feedPool=1 ");
		sq.append("ORDER BY t.feedStatus DESC, t.fatenedTime DESC");
		
		// Numeric columns are parsed with Integer.valueOf and Long.valueOf, so each must hold a
		// number or the row throws. Rows are ordered by feedStatus and then fatenedTime, both
		// descending.
		return getDao().queryRaw(sq.toString(), new RawRowMapper<BookFeed>()
		{
			@Override
			public BookFeed mapRow(String[] columnNames, String[] resultColumns)
				throws SQLException
			{
				Book bk=new Book();
				bk.setBookID(resultColumns[0]);
				bk.setBookTitle(resultColumns[1]);
				bk.setBookAuthor(resultColumns[2]);
				bk.setBookURL(resultColumns[3]);
				bk.setBookCoverURL(resultColumns[4]);
				bk.setBookFormat(resultColumns[10]);
				bk.setWritestatus(Integer.valueOf(resultColumns[12]));
				
				BookFeed bf=new BookFeed();
				bf.setBookId(bk.getBookID());
				bf.setFeedPool(Integer.valueOf(resultColumns[5]));
				bf.setFeedStatus(Integer.valueOf(resultColumns[6]));
				bf.setFeedChapters(Integer.valueOf(resultColumns[7]));
				bf.setFeedChapterStart(Integer.valueOf(resultColumns[8]));
				bf.setMaxChapters(Integer.valueOf(resultColumns[9]));
				bf.setFatenedTime(Long.valueOf(resultColumns[11]));
				bf.setFatenedLocalTime(Long.valueOf(resultColumns[13]));
				bf.setBook(bk);
				return bf;
			}
		}).getResults();
	}
	
	
	/**
	 * 查询所有书籍的追更信息，并刷新缓存
	 */
	public List<BookFeed> queryAll() throws Exception
	{
		StringBuilder sq=new StringBuilder();
		sq.append("select a.bookID,a.bookTitle,a.bookAuthor,a.bookURL,a.bookCoverURL,");
		sq.append("t.feedPool,t.feedStatus,t.feedChapters,t.feedChapterStart,");
		sq.append("t.maxChapters,a.bookFormat,t.fatenedTime,a.writestatus,t.fatenedLocalTime ");
		sq.append("FROM _book AS a INNER JOIN _bk_feed as t ");
		sq.append("ON a.bookID = t.bookID ");
		sq.append("ORDER BY t.feedStatus DESC,t.fatenedTime DESC");
		
		GenericRawResults<BookFeed> res=getDao().queryRaw(sq.toString(), new RawRowMapper<BookFeed>()
		{
			@Override
			public BookFeed mapRow(String[] columnNames, String[] resultColumns)
				throws SQLException
			{
				Book bk=new Book();
				bk.setBookID(resultColumns[0]);
				bk.setBookTitle(resultColumns[1]);
				bk.setBookAuthor(resultColumns[2]);
				bk.setBookURL(resultColumns[3]);
				bk.setBookCoverURL(resultColumns[4]);
				bk.setBookFormat(resultColumns[10]);
				bk.setWritestatus(Integer.valueOf(resultColumns[12]));
				
				BookFeed bf=new BookFeed();
				bf.setBookId(bk.getBookID());
				bf.setFeedPool(Integer.valueOf(resultColumns[5]));
				bf.setFeedStatus(Integer.valueOf(resultColumns[6]));
				bf.setFeedChapters(Integer.valueOf(resultColumns[7]));
				bf.setFeedChapterStart(Integer.valueOf(resultColumns[8]));
				bf.setMaxChapters(Integer.valueOf(resultColumns[9]));
				bf.setFatenedTime(Long.valueOf(resultColumns[11]));
				bf.setFatenedLocalTime(Long.valueOf(resultColumns[13]));
				bf.setBook(bk);
				return bf;
			}
		});
		
		// The map is cleared before the results are read, so it stays empty if reading them
		// throws.
		bookFeedAllMap.clear();
		List<BookFeed> list = res.getResults();
		if (list!=null)
		{
			for (BookFeed bf : list)
			{
				bookFeedAllMap.put(bf.getBookId(), bf);
			}
		}
		
		return list;
	}
	
	public static boolean checkBookFattened(Book book)
	{
		BookFeed bf=bookFeedAllMap.get(book.getBookID());
		// False for a book missing from the cache. True only when the cached feed has pool
		// POOL_OUT and status STAUTS_FATTENED.
		return bf!=null &&  bf.getFeedPool() == BookFeed.POOL_OUT && bf.getFeedStatus() == BookFeed.STAUTS_FATTENED;
	}
	
	public static Map<String, BookFeed> getAllMap()
	{
		// Returns the live map rather than a copy, so changes made by callers affect every lookup.
		return bookFeedAllMap;
	}
	
	public static BookFeed getBookFeedById(String bookId)
	{
		BookFeed bkFeed=null;
		if (bookFeedAllMap!=null)
			bkFeed=bookFeedAllMap.get(bookId);
		return bkFeed;
	}
	
	/**
	 * 根据书籍ID，删除缓存信息
	 * @param bookId
	 * @return
	 * @throws Exception
	 */
	public int deleteById(String bookId) throws Exception
	{
		// Deletes the database row first, then the cache entry, and returns the number of rows
		// deleted.
		int res=getDao().deleteById(bookId);
		if (bookFeedAllMap!=null)
			bookFeedAllMap.remove(bookId);
		return res;
	}
}
