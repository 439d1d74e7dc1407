/*
 * Saves purchase records and checks whether a user has bought a book, through an ORMLite Dao for
 * BookBuyRecord fetched lazily from DBHelper.
 */
package com.pelverix.db;

import commonutil.StringUtil;

import com.google.inject.Inject;
import com.pelverix.model.BookBuyRecord;
import com.j256.ormlite.dao.Dao;

public class BuyRecordDao
{
	@Inject
	DBHelper dbHelper;
	
	Dao<BookBuyRecord, String> dao=null;
	

	
	
	public Dao<BookBuyRecord, String> getDao() throws Exception
	{
		if (dao==null)
		{
			dao=dbHelper.getDao(BookBuyRecord.class);
		}
		return dao;
	}
	
	
	public boolean saveOrUpdate(BookBuyRecord bookBuyRecord)
	{
		boolean res=true;
		try
		{
			getDao().createOrUpdate(bookBuyRecord);
			
		} catch (Exception e)
		{
			e.printStackTrace();
			res=false;
		}
		return res;
	}

	public boolean isBuyed(String bookId,String userId)
	{
		long res=0L;
		try
		{
			bookId=StringUtil.toLowerCase(bookId);
			userId=StringUtil.toLowerCase(userId);
			// Both inputs are lowercased and compared against LOWER() of the columns, so matching
			// ignores case. Any positive count means bought, and a failed query counts as not
			// bought.
			res= getDao().queryRawValue("select count(1) from _bk_extra_info_buy_record where LOWER(bookId)=? and LOWER(userId)=?", bookId,userId);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return res>0L;
	}
}
