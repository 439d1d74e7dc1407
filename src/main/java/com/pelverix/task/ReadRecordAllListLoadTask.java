/*
 * Loads every reading record from the DAO and mirrors each one into a static map keyed by book id.
 * The static accessors let other code read and add to the same map, so it is shared by all
 * instances for the life of the process, and nothing in this class removes entries.
 */
package com.pelverix.task;

import android.content.Context;

import commonutil.StringUtil;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;

import java.util.HashMap;
import java.util.List;

public class ReadRecordAllListLoadTask extends BaseRoboAsyncTask {

	@Inject
	ReadRecordDao recordStore;

	public ReadRecordAllListLoadTask(Context context) {
		super(context);
	}

	private static HashMap<String, ReadRecord> readRecordCache=new HashMap<>();

	public static HashMap<String, ReadRecord> getReadRecordCache() {
		return readRecordCache;
	}

	/**
	 * An empty book id or a null record is ignored, and an id that is already present is
	 * overwritten.
	 */
	public static void putReadRecord(String bookId,ReadRecord readRecord){
		if(StringUtil.isEmpty(bookId)){
			return;
		}
		if(readRecord==null){
			return;
		}
		readRecordCache.put(bookId, readRecord);
	}

	public static ReadRecord getReadRecord(String bookId){
		return readRecordCache.get(bookId);
	}

	public List<ReadRecord> loadReadRecordList() throws Exception{
		List<ReadRecord> readRecordList = recordStore.getReadRecordList();
		if(readRecordList!=null&&readRecordList.size()>0){
			for(ReadRecord readRecord:readRecordList){
				// When two records share a book id, the later one in list order replaces the
				// earlier one.
				readRecordCache.put(readRecord.getBookId(),readRecord);
			}
		}
		return  readRecordList;
	}

	@Override
	public Object run() throws Exception {
		return loadReadRecordList();
	}
	
	
}
