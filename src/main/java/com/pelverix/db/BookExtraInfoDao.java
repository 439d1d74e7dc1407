/*
 * Saves and loads BookExtraInfo rows by book id through an ORMLite Dao fetched lazily from the
 * injected DBHelper. Failures are printed and reported as false or null rather than thrown.
 */
package com.pelverix.db;

import com.google.inject.Inject;
import com.pelverix.model.BookExtraInfo;
import com.j256.ormlite.dao.Dao;

public class BookExtraInfoDao
{
	@Inject
	DBHelper dbHelper;
	
	Dao<BookExtraInfo, String> dao=null;
	


	public Dao<BookExtraInfo, String> getDao() throws Exception
	{
		if (dao==null)
		{
			dao=dbHelper.getDao(BookExtraInfo.class);
		}
		return dao;
	}
	
	
	public boolean saveOrUpdate(BookExtraInfo bookExtraInfo)
	{
		boolean res=true;
		try
		{
			getDao().createOrUpdate(bookExtraInfo);
			
		} catch (Exception e)
		{
			e.printStackTrace();
			res=false;
		}
		return res;
	}


	/**
	 * 获取书籍的所有记录信息
	 * @param bookId
	 * @return
	 */
	public BookExtraInfo getBookExtraInfo(String bookId)
	{
		BookExtraInfo bookExtraInfo=null;
		try
		{
			bookExtraInfo=getDao().queryForId(bookId);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bookExtraInfo;
	}
	
}
