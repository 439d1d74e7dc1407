/*
 * Reads and writes rows of the _book table through an ORMLite Dao for Book. getDao fetches that
 * Dao from the injected DBHelper on first use, and every other method goes through getDao. Queries
 * mix ORMLite builders with raw SQL, and the string columns of raw rows are parsed by hand into id
 * lists, maps, partial Book objects or BookFileInfo records. Logical deletion sets primaryCategory
 * to 0, and getBookList filters those rows out. Group cleanup moves books to groupId 0. Saves
 * through saveBook are serialized on a static lock and confirmed by reading the row back by id.
 */
package com.pelverix.db;

import commonutil.FileUtil2;
import commonutil.NumberUtil;
import commonutil.StringUtil;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.Book;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 书籍db缓存操作类
 * Function: 接待所有的书籍查找与删除等操作啊
 *
 */
@Singleton
public class BookDao
{
	/**
	 * 增加锁，解决数据保存的多线程问题 
	 */
	private static final Object saveLock=new Object();
	
	@Inject
	DBHelper dbHelper;
	
	/**
	 * Null until the first getDao call, which caches it here.
	 */
	Dao<Book, String> dao=null;
	
	
	/**
	 * 获取分组下的书籍，如果strings中不包含该groupId，则返回所有书籍 <br/>
	 * 不在strings中的分组会被重置为0
	 * @param groupId
	 * @param strings 有效的分组ID
	 * @return
	 * @throws Exception
	 */
	public List<Book> getBookList(int groupId,Map<String,String> strings) throws Exception
	{
		Map<String,Object> map=new HashMap<String, Object>();
		
		// The group filter is applied only when groupId is one of the valid keys; otherwise the
		// map stays empty and all books are queried.
		if (strings!=null&&strings.containsKey(""+groupId))
		{
			map.put("groupId", groupId);
		}
		if (strings!=null&&strings.size()>0)
		{
			{
				try
				{
					// Any book whose groupId is not a valid key is moved to group 0 before the
					// read. A failure here is only printed, and the query still runs.
					String queryString = "update _book set groupId = '0' where groupId not in(?)";
					
					{
						// Builds one placeholder per valid id: with 3 keys, "in(?)" becomes
						// "in(?,?,?)", and the keys are bound in keySet order.
						StringBuilder stringBuilder=new StringBuilder();
						int size=strings.size();
						for (int i = 0; i < size; i++)
						{
							stringBuilder.append(",?");
						}
						queryString = queryString.replace("?", stringBuilder.substring(1));
					}
					getDao().updateRaw(queryString, strings.keySet().toArray(new String[strings.size()]));
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}
		List<Book> res=null;
		if (map.size()>0)
		{
			res=getDao().queryForFieldValues(map);
		}else
		{
			res=getDao().queryForAll();
		}
		List<Book> _L=new ArrayList<Book>();
		if (res!=null&&res.size()>0)
		{
			// Walks backward, so the result is in the reverse of query order. Books with
			// primaryCategory "0", which deleteBooksLogically produces, are dropped.
			for (int i = res.size()-1; i >=0; i--)
			{
				Book book=res.get(i);
				if ("0".equals(book.getPrimaryCategory()))
				{
					continue;
				}
				_L.add(book);
			}
		}
		res=_L;
		return res;
	}
	
	public List<String> getBookIdListByOnLine101() throws Exception
	{
		String sql="select bookID from _book where writestatus=101 or writestatus=102";
		// Raw results arrive as string arrays; tmp[0] is the single selected bookID column.
		GenericRawResults<String[]> genericRawResults=getDao().queryRaw(sql);
		List<String[]> vs=genericRawResults.getResults();
		List<String> ids=new ArrayList<String>();
		if (vs!=null&&vs.size()>0)
		{
			for (String[] tmp : vs)
			{
				ids.add(tmp[0]);
			}
		}
		return ids;
	}
	
	public List<String> getBookIdListByBuildIn() throws Exception
	{
		String sql="select bookID from _book where ebookURL=7";
		GenericRawResults<String[]> genericRawResults=getDao().queryRaw(sql);
		List<String[]> vs=genericRawResults.getResults();
		List<String> ids=new ArrayList<String>();
		if (vs!=null&&vs.size()>0)
		{
			for (String[] tmp : vs)
			{
				ids.add(tmp[0]);
			}
		}
		return ids;
	}
	
	public Map<String,Integer> getBookCountByGroup() throws Exception
	{
		// Keys are groupId values as text, and counts are parsed from their string form; groups
		// with no books do not appear.
		String sql="select groupId,count(groupId) from _book group by groupId";
		GenericRawResults<String[]> genericRawResults=getDao().queryRaw(sql);
		List<String[]> vs=genericRawResults.getResults();
		Map<String,Integer> ids=new HashMap<String,Integer>();
		if (vs!=null&&vs.size()>0)
		{
			for (String[] tmp : vs)
			{
				ids.put(tmp[0], Integer.parseInt(tmp[1]));
			}
		}
		return ids;
	}
	
	/**
	 * Rewrites the primary key of the matching row and returns the number of rows changed; 0 also
	 * when the update throws.
	 */
	public int updateBookId(String originId,String newId)
	{
		int r=0;
		try
		{
			String sql="update _book set bookID=? where bookID=?";
			r=getDao().updateRaw(sql, newId,originId);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * 根据书籍ID获取书籍信息
	 * @param bookIdList
	 * @return
	 * @throws Exception
	 */
	public  List<Book> getBookListByIds(List<String> bookIdList) throws Exception
	{
		// A null list gives null rather than an empty list.
		if (bookIdList==null)
		{
			return null;
		}
		QueryBuilder<Book, String> _Q= getDao().queryBuilder();
		_Q.setWhere(_Q.where().in("bookID", bookIdList));
		return _Q.query();
	}
	
	
	/**
	 * 根据书籍ID获取书籍信息
	 * @param bookIdList
	 * @return
	 * @throws Exception
	 */
	public  List<Book> getBookListByIds(List<String> bookIdList,int[] statusArray) throws Exception
	{
		QueryBuilder<Book, String> _Q= getDao().queryBuilder();
		// Boxes the primitive statuses so they can be passed to in().
		List<Integer> _L=new ArrayList<Integer>();
		if (statusArray!=null&&statusArray.length > 0)
		{
			for (int j : statusArray)
			{
				_L.add(j);
			}
		}
		// A book must match both an id and a status to be returned.
		_Q.setWhere(_Q.where().in("bookID", bookIdList).and().in("writestatus", _L));
		return _Q.query();
	}
	
	/**
	 * 根据bookID从数据库中返回book
	 * @param bookID
	 * @return
	 */
	public  Book getBook(String bookID) throws Exception
	{
		Book book=null;
		try
		{
			// A failed query is printed and gives null, the same result as a missing row.
			book = getDao().queryForId(bookID);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return book;
	}
	
	/**
	 * 保存一本书籍到数据库中
	 * @param book
	 * @return
	 * @throws Exception
	 */
	public boolean saveBook(Book book) throws Exception
	{
		
		synchronized (saveLock)
		{
			if (book==null)
			{
				return false;
			}
			// An id that is empty or only whitespace is rejected before any database access.
			if (book.getBookID()==null || book.getBookID().trim().length()==0)
			{
				return false;
			}
			// The description column is written as an empty string. The original is restored on
			// both the success and failure paths, so the caller's object keeps its description.
			String bookDescTmp=book.getBookDesc();
			book.setBookDesc("");
			try
			{
				// A zero or negative downloadTime is stamped with the current time in
				// milliseconds; a positive one is kept.
				if (book.getDownloadTime()<=0){
					book.setDownloadTime(System.currentTimeMillis());
				}
				getDao().createOrUpdate(book);
			} catch (Exception e)
			{
				e.printStackTrace();
				book.setBookDesc(bookDescTmp);
				return false;
			}
			book.setBookDesc(bookDescTmp);
			// Success means the write did not throw and a row with this id exists after it.
			Book newBook= getDao().queryForId(book.getBookID());
			return newBook!=null;
		}
	}
	
	/**
	 * 保存一本书籍到数据库中
	 * @param book
	 * @return
	 */
	public boolean saveBookThrowException(Book book,int groupId) throws Exception
	{
		if (book==null)
		{
			throw new RuntimeException("book is null");
		}
		if (book.getBookID()==null||book.getBookID().trim().length()==0)
		{
			throw new RuntimeException("book.id is null");
		}
		String bookDescTmp=book.getBookDesc();
		// Like saveBook, the row is written with an empty description, and the caller's value is
		// put back afterward.
		book.setBookDesc("");
		getDao().createOrUpdate(book);
		book.setBookDesc(bookDescTmp);
		Book newBook= getDao().queryForId(book.getBookID());
		if (newBook==null)
		{
			throw new RuntimeException("book insert failed");
		}
		// The row is already written when this check runs, so a groupId mismatch throws after the
		// save.
		if (newBook.getGroupId()!=groupId)
		{
			throw new RuntimeException("bk.getGroupId() != groupdId");
		}
		return true;
	}
	
	/**
	 * 返回书籍数量
	 * @return
	 */
	public long getBookCount()
	{
		long res=0;
		try
		{
			// Returns 0 when the count fails.
			Dao<Book, String> _D=getDao();
			res = _D.countOf();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}
	
	public Map<String, String> getAllBookIdMap() throws Exception
	{
		// Only rows with primaryCategory '1' are read. Ids are lowercased, and values are null, so
		// the map serves as a set for containsKey.
		GenericRawResults<String[]> result= getDao().queryRaw("select bookID from _book where primaryCategory = '1'");
		List<String[]> vs=result.getResults();
		
		Map<String, String> stringIds=new HashMap<String, String>();
		if (vs!=null&&vs.size()>0)
		{
			for (String[] tmp : vs)
			{
				stringIds.put(StringUtil.toLowerCase(tmp[0]), null);
			}
		}
		return stringIds;
	}
	
	/**
	 * 根据书籍ID数组删除对应的书籍
	 * @param idList
	 * @return
	 * @throws Exception
	 */
	public int deleteBooks(List<String> idList) throws Exception
	{
		// A null or empty list returns 0 without a query; otherwise the result is the number of
		// rows deleted.
		if (idList==null||idList.size()==0) return 0;
		return getDao().deleteIds(idList);
	}
	
	/**
	 * 根据书籍ID数组删除对应的书籍(逻辑删除)
	 * @return
	 * @throws Exception
	 */
	public int deleteBooksLogically(List<String> idList) throws Exception
	{
		if (idList==null||idList.size()==0) return 0;
		// Logical delete: the row stays, and primaryCategory becomes 0, which getBookList then
		// skips. Returns the number of rows updated.
		UpdateBuilder<Book, String> updateBookBuidler= getDao().updateBuilder().updateColumnValue("primaryCategory", 0);
		updateBookBuidler.setWhere(updateBookBuidler.where().in("bookID", idList));
		return updateBookBuidler.update();
	}
	
	public int updateBookWriteStatus(String id,int status) throws Exception
	{
		// Returns the number of rows updated; 0 when no book has this id.
		UpdateBuilder<Book, String> updateBookBuidler= getDao().updateBuilder().updateColumnValue("writestatus", status);
		updateBookBuidler.setWhere(updateBookBuidler.where().eq("bookID", id));
		return updateBookBuidler.update();
	}
	
	
	public boolean deleteBookById(String bookId) throws Exception
	{
		boolean res=false;
		try
		{
			Dao<Book, String> _D=getDao();
			// True only when at least one row was deleted; false also when the delete throws.
			res = (_D.deleteById(bookId) > 0);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * 删除指定大小的导入书籍
	 * @param bookSize
	 * @return
	 * @throws Exception
	 */
	public boolean deleteBookByBookSize(long bookSize) throws Exception
	{
		DeleteBuilder<Book, String> deleteBuilder= getDao().deleteBuilder();
		// Both conditions must hold: the size is equal, and bookFrom is 2, 3 or 10003.
		deleteBuilder.setWhere(deleteBuilder.where().eq("bookSize", bookSize).and().in("bookFrom", 2, 3, 10003));
		return deleteBuilder.delete() > 0;
	}
	
	public String getBookKey2ById(String bookId)
	{
		String bookKey2=null;
		try
		{
			// Takes the selected column of the first row only; the result stays null when there is
			// no match or the query fails.
			GenericRawResults<String[]> result= getDao().queryRaw("select bookKey2 from _book where bookID=?", bookId);
			List<String[]> vs=result.getResults();
			if (vs!=null&&vs.size()>0)
			{
				Iterator<String[]> iterator=vs.iterator();
				if (iterator.hasNext())
				{
					bookKey2=iterator.next()[0];
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bookKey2;
	}
	
	
	/**
	 * 根据书籍ID数组推荐到分组去
	 * @param ids
	 * @param groupId 
	 * @return
	 * @throws Exception
	 */
	public int updateBooksGroupId(List<String> ids, int groupId) throws Exception
	{
		if (ids==null||ids.size()==0) return 0;
		// Moves every listed book into groupId and returns the number of rows changed.
		UpdateBuilder<Book, String> updateBuidler= getDao().updateBuilder();
		Where<Book, String> where =updateBuidler.where().in("bookID", ids);
		updateBuidler.updateColumnValue("groupId", groupId).setWhere(where);
		return  updateBuidler.update();
	}
	
	
	public void updateBookGroupIdToZero(List<Integer> ids) throws Exception
	{
		if (ids==null||ids.size()==0) return;
		UpdateBuilder<Book, String> updateBuidler= getDao().updateBuilder();
		// Every book in any of the listed groups is moved to group 0.
		Where<Book, String> where =updateBuidler.where().in("groupId", ids);
		updateBuidler.updateColumnValue("groupId", 0).setWhere(where);
		updateBuidler.update();
	}
	
	public List<Book> queryBookListByGroupIds(List<Integer> ids) throws Exception
	{
		// Empty or null input gives null, not an empty list.
		if (ids==null||ids.size()==0) return null;
		QueryBuilder<Book, String> updateBuidler= getDao().queryBuilder();
		
		updateBuidler.setWhere(updateBuidler.where().in("groupId", ids));
		return updateBuidler.query();
	}
	
	public Map<String, String> queryForImported() throws Exception
	{
		// Builds one key set that holds each bookID and the suffix-less file names of bookURL and
		// ebookCoverURL. Blank names are skipped, and all values are null.
		GenericRawResults<String[]> result= getDao().queryRaw("select bookID,bookURL,ebookCoverURL from _book");
		List<String[]> vs=result.getResults();
		
		Map<String, String> stringIds=new HashMap<String, String>();
		if (vs!=null&&vs.size()>0)
		{
			for (String[] tmp : vs)
			{
				stringIds.put(tmp[0], null);
				String filePathStr=FileUtil2.getFileNameNoSuffix(tmp[1]);
				if (filePathStr!=null&&filePathStr.trim().length()>0)
				{
					stringIds.put(filePathStr, null);
				}
				String coverUrl=FileUtil2.getFileNameNoSuffix(tmp[2]);
				if (coverUrl!=null&&coverUrl.trim().length()>0)
				{
					stringIds.put(coverUrl, null);
				}
			}
		}
		return stringIds;
	}
	
	
	/**
	 * 查询导入字段
	 * @return
	 * @throws Exception
	 */
	public Map<String, BookFileInfo> getBookUrlMapFromDB() throws Exception
	{
		// Keyed by the suffix-less file name, so a later row with the same name replaces an
		// earlier one.
		Map<String, BookFileInfo> map=new HashMap<String, BookFileInfo>();
		String sql = "select bookURL,bookFrom,bookID,writestatus from _book";
		GenericRawResults<String[]> rawResults = getDao().queryRaw(sql);

		List<String[]> rList = rawResults.getResults();
		if (rList == null || rList.size() == 0)
		{
			return map;
		}
		for (String[] _ST : rList)
		{
			BookFileInfo bookFileInfo = new BookFileInfo();

			String writeStatusStr = _ST[3];
			// Null, blank or unparseable writestatus all end up as 0.
			if (writeStatusStr == null || writeStatusStr.trim().length() == 0)
			{
				bookFileInfo.setWritestatus(0);
			} else
			{
				int writeStatus = 0;
				try
				{
					writeStatus = Integer.parseInt(writeStatusStr);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				bookFileInfo.setWritestatus(writeStatus);
			}

			bookFileInfo.setBookId(_ST[2]);
			try
			{
				// An unparseable bookFrom is ignored, and the int field keeps its default of 0.
				bookFileInfo.setBookFrom(Integer.valueOf(_ST[1]));
			} catch (Exception e)
			{
			}
			String filePath = _ST[0];
			// A blank bookURL falls back to the bookId as the path.
			if (filePath == null || filePath.trim().length() == 0)
			{
				filePath = bookFileInfo.getBookId();
			}
			bookFileInfo.setFilePath(filePath);
			String fileName = FileUtil2.getFileNameNoSuffix(filePath);// 没有扩展名的文件名
			// Rows whose derived name is still blank are left out of the map.
			if (fileName == null || fileName.trim().length() == 0)
			{
				continue;
			}
			bookFileInfo.setFileName(fileName);
			map.put(fileName, bookFileInfo);
		}
		return map;
	}
	
	
	/**
	 * 获取所有需要下载的书籍
	 * @return
	 * @throws Exception
	 */
	public List<Book> getBookListByDownload() throws Exception
	{
		List<Book> _L=new ArrayList<Book>();
		// Returns partial Book objects with only bookID, bookKey2 and bookURL set, for rows with
		// bookFrom 0 or 1.
		String sql="select bookID,bookKey2,bookURL from _book where bookFrom=0 or bookFrom=1";
		GenericRawResults<String[]> result= getDao().queryRaw(sql);
		List<String[]> vs=result.getResults();
		if (vs!=null&&vs.size()>0)
		{
			for (String[] string : vs)
			{
				Book book=new Book();
				book.setBookID(string[0]);;
				book.setBookKey2(string[1]);;
				book.setBookURL(string[2]);;
				_L.add(book);
			}
		}
		return _L;
	}
	
	/**
	 * 获取wifi上传的书籍列表（名称与大小）
	 * @return
	 * @throws Exception 
	 */
	public List<Map<String, String>> getBookListByWifiUpload() throws Exception
	{
		List<Map<String, String>> listMap=new ArrayList<Map<String,String>>();
		Map<String,String> map=null;
		String sql="select bookTitle,bookSize from _book where bookFrom=4";
		GenericRawResults<String[]> rawResults = getDao().queryRaw(sql);
		List<String[]> rList = rawResults.getResults();
		if (rList != null && rList.size()>0)
		{
			for (String[] strings : rList)
			{
				map=new HashMap<String, String>();
				map.put("name", strings[0]);
				// Converts bytes to KB, then to MB once above 1024 KB: 3145728 bytes gives 3072
				// KB, then 3 MB. An unparseable size keeps the default label.
				String bookSize="未知";
				try
				{
					float _s=Float.valueOf(strings[1]);
					_s=_s/1024;
					bookSize=NumberUtil.formatNumber(_s, 1)+" KB";
					if (_s>1024)
					{
						_s/=1024;
						bookSize=NumberUtil.formatNumber(_s, 1)+"MB";
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				map.put("size", bookSize);
				listMap.add(map);
			}
		}
		return listMap;
	}
	
	public Book getBookByWifiAndTitle(String bookTitle) throws Exception
	{
		Map<String,Object> map=new HashMap<String, Object>();
		map.put("bookTitle", bookTitle);
		// bookFrom is matched as the string "4". The first match is returned, or null when none
		// matches.
		map.put("bookFrom", "4");
		List<Book> lbList=getDao().queryForFieldValues(map);
		return lbList!=null&&lbList.size()>0?lbList.get(0):null;
	}
	
	public Dao<Book, String> getDao() throws Exception
	{
		// Fetched from DBHelper on the first call and reused after that.
		if (dao==null)
		{
			dao=dbHelper.getDao(Book.class);
		}
		return dao;
	}
	
	/**
	 * One row of getBookUrlMapFromDB, carrying the path, suffix-less name, id, source and write
	 * status.
	 */
	public static class BookFileInfo
	{
		private String fileName;
		private String bookId;
		private String filePath;
		private int bookFrom;
		private int writestatus;

		public String getFileName()
		{
			return fileName;
		}

		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}

		public String getBookId()
		{
			return bookId;
		}

		public void setBookId(String bookId)
		{
			this.bookId = bookId;
		}

		public String getFilePath()
		{
			return filePath;
		}

		public void setFilePath(String filePath)
		{
			this.filePath = filePath;
		}

		public int getBookFrom()
		{
			return bookFrom;
		}

		public void setBookFrom(int bookFrom)
		{
			this.bookFrom = bookFrom;
		}

		public int getWritestatus()
		{
			return writestatus;
		}

		public void setWritestatus(int writestatus)
		{
			this.writestatus = writestatus;
		}

		/**
		 * 是否是外部文件导入的书籍（bookFrom为2、3、4或10003）
		 * @return
		 */
		public boolean isImportedBook()
		{
			// Counts bookFrom 4 as imported, along with 2, 3 and 10003, the values
			// deleteBookByBookSize uses.
			return this.bookFrom==4||this.bookFrom==2||this.bookFrom==3||this.bookFrom==10003;
		}
	}
	
	public Map<String, String> queryForImportedToBookReview() throws Exception
	{
		// Every bookID, kept as stored: not lowercased and not filtered by category. Values are
		// null.
		GenericRawResults<String[]> result= getDao().queryRaw("select bookID from _book");
		List<String[]> vs=result.getResults();
		
		Map<String, String> stringIds=new HashMap<String, String>();
		if (vs!=null&&vs.size()>0)
		{
			for (String[] tmp : vs)
			{
				stringIds.put(tmp[0], null);
			}
		}
		return stringIds;
	}
	
	/**
	 * 获取所有导入书籍的列表
	 */
	public List<Book> getBookListByImported() throws Exception
	{
		QueryBuilder<Book, String> _Q= getDao().queryBuilder();
		Where<Book, String> _W=_Q.where();
		// Matches books whose bookFrom is 2 or 4.
		_W.eq("bookFrom", 2).or().eq("bookFrom", 4);
		_Q.setWhere(_W);
		return _Q.query();
	}
	
}
