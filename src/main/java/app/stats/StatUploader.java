/*
 * Queues statistics records for background upload, and sends purchase records and error requests
 * through their own executor tasks. addToDB and addToDB2 drop records failing isTempValid, then
 * submit an UploadTask that may store the record and prune the store and, with network available,
 * runs one pass over waiting records and up to three retry passes over failed ones. Each pass is
 * runChild, which under db_lock takes a batch and marks it in progress, uploads it, then deletes
 * it on success or marks it failed with a higher submit count.
 */
package app.stats;

import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import com.core.sdk.core.Logger;
import com.core.sdk.task.TaskService;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.StatRecordDao;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.BaseRequest;
import com.pelverix.util.AppPreferences;

import analytics.ActionType;
import analytics.StatRecord;
import app.api.UserService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatUploader implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Held while runChild reads a batch and changes or deletes its rows, so those steps of one
	 * call do not interleave with another concurrent call's.
	 */
	private static final Object db_lock=new Object();

	private static final Map<String,String> tmp_record_map  = new HashMap<>();
	
	public static Map<String, String> createMap(String adId){
		Map<String, String> map=new HashMap<>();
		if(StringUtil.isNotEmpty(adId)){
			map.put("adID", adId);
		}
		return map;
	}
	
	public static Map<String, Object> createMapObj(String adId){
		Map<String, Object> map=new HashMap<>();
		if(StringUtil.isNotEmpty(adId)){
			map.put("adID", adId);
		}
		return map;
	}

	public static void submit(PurchaseRecord purchaseRecord)
	{
		if (purchaseRecord == null)
		{
			return;
		}
		TaskService.getExecutorA().submit(new SubmitTask(purchaseRecord));
	}

	/**
	 * Uses upload_max, so runChild uploads only once a full batch is waiting, and pruning plus the
	 * retry passes run on about one call in ten.
	 */
	public static void addToDB(StatRecord sr)
	{
		if(sr!=null){
			if(!sr.isTempValid()){
				return;
			}
			try
			{
				// filterPrint sits in the same try before the submit, so an exception from it also
				// leaves the record unqueued.
				filterPrint(sr);
				TaskService.getExecutorA().submit(new UploadTask(sr, UploadMode.upload_max));
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses upload_any: whatever is waiting is uploaded even below a full batch, and pruning and
	 * the retry passes run every time.
	 */
	public static void addToDB2(StatRecord sr)
	{
		if(sr!=null){
			if(!sr.isTempValid()){
				return;
			}
			try
			{
				filterPrint(sr);
				TaskService.getExecutorA().submit(new UploadTask(sr, UploadMode.upload_any));
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Debug mode only: logs records under a tag chosen by target, action and position, and for
	 * several targets also warns when adID is empty; one record can match several checks and be
	 * logged more than once.
	 */
	private static void filterPrint(StatRecord sr){
		if(sr==null){
			return;
		}
		if(! AppConfig2.isDebugModel()){
			return;
		}
		String target=sr.getTarget();
		String page=sr.getPage();

		Object posObj = sr.getActionParamValue("position");
		String pos=posObj!=null?posObj.toString():target;

		if("书架书封".equalsIgnoreCase(pos)){
			if("拉取SDK广告".equals(target)){
				String status=(String) sr.getActionParamValue("status");
				if("成功".equalsIgnoreCase(status)){
					Logger.e("SFHELPER_bottom_banner_pull","filterPrint(),sr="+ JsonUtil.getGson().toJson(sr));
				}
			}
			else{
				Logger.e("SFHELPER_bottom_banner_view","filterPrint(),sr="+ JsonUtil.getGson().toJson(sr));
			}
		}

		if("拉取SDK广告".equals(target)){
			Logger.e("SFHELPER_PULL_SDK","filterPrint(),sr="+ JsonUtil.getGson().toJson(sr));
			checkHasAdId(sr);
		}
		if("广告".equals(target)&& ActionType.view.name().equalsIgnoreCase(sr.getAction())){
			Logger.e("SFHELPER_ADV_VIEW","filterPrint(),sr="+ JsonUtil.getGson().toJson(sr));
			checkHasAdId(sr);
		}
		if("广告".equals(target)&&ActionType.click.name().equalsIgnoreCase(sr.getAction())){
			Logger.e("SFHELPER_ADV_CLICK","filterPrint(),sr="+ JsonUtil.getGson().toJson(sr));
			checkHasAdId(sr);
		}
		if("列表信息流（搜索）".equals(target)&&ActionType.view.name().equalsIgnoreCase(sr.getAction())){
			Logger.e("SFHELPER_SEARCH_VIEW","filterPrint(),sr="+ JsonUtil.getGson().toJson(sr));
			checkHasAdId(sr);
		}
		if("列表信息流（搜索）".equals(target)&&ActionType.click.name().equalsIgnoreCase(sr.getAction())){
			Logger.e("SFHELPER_SEARCH_CLICK","filterPrint(),sr="+ JsonUtil.getGson().toJson(sr));
			checkHasAdId(sr);
		}
		if("列表信息流（书库）".equals(target)&&ActionType.view.name().equalsIgnoreCase(sr.getAction())){
			Logger.e("SFHELPER_LST_VIEW","filterPrint(),sr="+ JsonUtil.getGson().toJson(sr));
			checkHasAdId(sr);
		}
		if("列表信息流（书库）".equals(target)&&ActionType.click.name().equalsIgnoreCase(sr.getAction())){
			Logger.e("SFHELPER_LST_CLICK","filterPrint(),sr="+ JsonUtil.getGson().toJson(sr));
			checkHasAdId(sr);
		}
	}

	private static void checkHasAdId(StatRecord sr){
		if(sr==null){
			return;
		}
		String adId=(String) sr.getActionParamValue("adID");
		if(StringUtil.isEmpty(adId)){
			Logger.e("SFHELPER_NO_ADV_ID","filterPrint(),sr="+ JsonUtil.getGson().toJson(sr));
		}
	}
	
	/**
	 * Submits a task with no record in upload_any mode, so it only prunes and runs the upload and
	 * retry passes over stored rows.
	 */
	public static void submitForStatRecord()
	{
		try
		{
			TaskService.getExecutorA().submit(new UploadTask(null, UploadMode.upload_any));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void uploadToServer(UploadMode mode)
	{
		String resultMsg = runChild(UploadStatus.upload_wait, 0, mode);
	}

	/**
	 * Three passes over failed records, one per submit count 1, 2 and 3, always in upload_any
	 * mode; runChild's delay check decides which are due.
	 */
	private static void retryToServer()
	{
		for (int i = 1; i <= 3; i++)
		{
			String resultMsg = runChild(UploadStatus.upload_fail, i, UploadMode.upload_any);
		}
	}

	/**
	 * Uploads the stored records with the given status and submit count in batches.
	 *
	 * @return a summary of the result code and the number of uploaded records
	 */
	private static String runChild(UploadStatus uploadStatus,int nowSubmitCount,UploadMode uploadMode)
	{
		boolean isDebugModel=AppConfig2.isDebugModel();
		// 执行结果状态码
		int resultCode = 0;
		// 尝试提交次数
		int nowTimes = 0;
		// 批量大小
		long batchCount = 0;
		// 成功提交的记录数
		int successTotalCount = 0;
		// 本轮异常数量
		int errorInThisTime = 0;
		
		// Minimum time since the last submit before a failed record goes again: 10 minutes, 1 hour
		// and 24 hours for counts 1, 2 and 3, or 1, 2 and 3 minutes in debug mode. A record that
		// failed once 6 minutes ago has count 1 and waits 4 more minutes.
		long tenMinute= isDebugModel?1*60*1000:10*60*1000;
		long oneHour= isDebugModel ?2*60*1000:60*60*1000;
		long day= isDebugModel ?3*60*1000:24*oneHour;
		int maxTry=3;

		int statusInt = uploadStatus.value;

		AppConfig3 appConfig3 = AppPreferences.getUmengConfig();
		// 批量更新大小
		batchCount = isDebugModel ? 1 : appConfig3.getA16();
		if (batchCount < 1)
		{
			batchCount = 1;
		}

		// Each iteration handles one batch. Exits: -1 nothing stored for this status and count, -2
		// upload_max finds less than a batch, -3 nothing due, -5 ten uploads, -7 two upload
		// exceptions, -6 any other exception; an upload_max stop after success keeps 0 or an
		// earlier -4, and -4 alone does not end the loop.
		while (true)
		{
			try
			{
				// 本批次准备上传的列表
				List<String> list = new ArrayList<>();
				// 本批次准备删除的列表
				List<String> deleteList = new ArrayList<>();
				// 本批次实际上传的对象列表
				List<StatRecord> lstUploadTemp = new ArrayList<>();
				int submitCount;
				// 从数据库获取本次批量执行的数据
				synchronized (db_lock){
					List<StatRecord> lst = StatRecordDao.getWaitUploadList(statusInt, nowSubmitCount);
					if (lst == null || lst.size() <= 0)
					{
						resultCode=-1;
						break;
					}
					if(uploadMode==UploadMode.upload_max){
						if(lst.size()<batchCount){
							resultCode=-2;
							break;
						}
					}
					long now = System.currentTimeMillis();

					// The first record's submit count decides the delay check for the whole list
					// and is the base for the count written back on failure.
					submitCount = lst.get(0).getTempSubmitCount();

					for (StatRecord statTemp : lst)
					{
						long ms = Math.abs(now - statTemp.getTempSubmitTime());
						boolean isOk = true;
						// 尝试第一次，判断是否在10分钟后
						if (submitCount == 1)
						{
							isOk = ms >= tenMinute;
						}
						// 尝试第二次，判断是否在一个小时后
						else if (submitCount == 2)
						{
							isOk = ms >= oneHour;
						}
						else if (submitCount == 3)
						{
							isOk = ms >= day;
						}

						if (!isOk)
						{
							continue;
						}

						// 有几个超过了3次，直接删除不再继续尝试
						if (submitCount > maxTry)
						{
							deleteList.add(statTemp.getTempRid());
						}
						else
						{
							list.add(statTemp.getTempRid());
							lstUploadTemp.add(statTemp);
							if(AppConfig2.isDebugModel()){
								if(tmp_record_map.containsKey(statTemp.getTempRid())){
									Logger.e("SFHelper","上传重复,stat="+JsonUtil.getGson().toJson(statTemp));
								}
								else{
									tmp_record_map.put(statTemp.getTempRid(),"");
								}
							}
						}
						// Only sent records count toward the batch: with batchCount 50 and 120 due
						// records, 50 are sent, and over-limit records met before the break are
						// deleted as well.
						if (list.size() >= batchCount)
						{
							break;
						}
					}

					if (list.size() > 0)
					{
						// The batch is marked upload_ing before the lock is released and before
						// the network call, so its rows no longer carry the status value this pass
						// reads by.
						StatRecordDao.updateStatusByIds(UploadStatus.upload_ing.getValue(), list);
					}

					if (deleteList.size() > 0)
					{
						StatRecordDao.deleteByIds(deleteList);
					}
				}

				// 如果本次没有可以提交的，直接跳出循环
				if (lstUploadTemp.size() <= 0)
				{
					resultCode=-3;
					break;
				}

				boolean resultFag = false;

				Map<String, String> errParams = new HashMap<>();

				try
				{
					resultFag = UserService.getInstance().uploadStats(lstUploadTemp);
				} catch (Exception c)
				{
					errorInThisTime++;
					errParams.put("err_msg", c.getMessage());
				}

				++nowTimes;
				boolean uploadResult = resultFag;

				if (uploadResult)
				{
					// On success the sent rows are deleted; upload_max stops once fewer than a
					// full batch remain with this status, while upload_any goes on until nothing
					// is left or due.
					successTotalCount += list.size();
					StatRecordDao.deleteByIds(list);
					if(uploadMode==UploadMode.upload_max){
						long dbCount=StatRecordDao.getCountByStatus(statusInt);
						if(dbCount < batchCount)
						{
							break;
						}
					}
				}
				else
				{
					resultCode=-4;
					UploadStatus uploadFail = UploadStatus.upload_fail;
					// The failed batch gets status upload_fail, count one higher and the current
					// time, which the retry passes and their delays read; a first failure from
					// count 0 gives count 1, picked up by retry pass 1 after 10 minutes.
					StatRecordDao.updateStatusByIds(uploadFail.value, list, 1 + submitCount, System.currentTimeMillis());
				}

				if (nowTimes >= 10)
				{
					resultCode=-5;
					break;
				}

				if (errorInThisTime >= 2)
				{
					resultCode=-7;
					break;
				}
			}
			catch (Exception ex)
			{
				resultCode=-6;
				break;
			}
		}
		return "[" + resultCode + "|"+successTotalCount+"],UPLOAD_STATUS=" + uploadStatus.value + ",UPLOAD_MODE=" + uploadMode.name();
	}

	public static void uploadErrToServer(BaseRequest errRequest,String msg)
	{
		if(errRequest!=null)
		{
			try {
				TaskService.getExecutorA().submit(new ErrUploadTask(errRequest,msg));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class SubmitTask implements Runnable
	{

		private PurchaseRecord purchaseRecord;

		private SubmitTask(PurchaseRecord purchaseRecord)
		{
			this.purchaseRecord = purchaseRecord;
		}

		@Override
		public void run()
		{
			try
			{
				UserService.getInstance().createUserSource(purchaseRecord);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	private static class UploadTask implements Runnable
	{

		private StatRecord record;

		private final UploadMode uploadMode;

		private UploadTask(StatRecord record,UploadMode uploadMode)
		{
			this.record = record;
			this.uploadMode=uploadMode;
		}

		@Override
		public void run()
		{
			boolean isAvailable = true;
			try
			{
				isAvailable = NetworkUtil.isAvailable(SupperApplication.getInstance());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			boolean retry = false;
			AppConfig3 appConfig3 = AppPreferences.getUmengConfig();
			try
			{
				if (record != null)
				{
					// The record is stored only when getA18() returns 1; otherwise it is dropped,
					// though the upload pass still runs over stored rows.
					if (appConfig3.getA18() == 1)
					{
						StatRecordDao.create(record);
					}
				}

				// 非 upload_any 模式下只按约十分之一的概率清理并重试
				long now = System.currentTimeMillis();
				if (uploadMode == UploadMode.upload_any || now % 10 == 0)
				{
					retry = true;
					StatRecordDao.deleteInvalidIds();
					StatRecordDao.deleteInvalidIdsOnDataTooLarge(appConfig3.getA17());
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			finally {
				// Runs in finally so uploads happen even if storing or pruning threw; without
				// network nothing is sent and stored rows wait for a later task.
				if (isAvailable )
				{
					uploadToServer(uploadMode);
					if (retry)
						retryToServer();
				}
			}
		}
	}

	private static class ErrUploadTask implements Runnable
	{
		private final BaseRequest errRecord;
		private final String msg;

		public ErrUploadTask(BaseRequest reqErrRecord,String msg) {
			this.errRecord = reqErrRecord;
			this.msg=msg;
		}

		@Override
		public void run()
		{
			try {
				UserService.getInstance().uploadErrLog(this.errRecord,this.msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
