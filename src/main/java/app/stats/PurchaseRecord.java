/*
 * Serializable record of one purchase-related event: a book id, a numeric method, a source, a
 * timestamp string, money, gold and an optional JSON string of extra data. Each public createBy*3
 * factory converts its map to JSON with JsonUtil's Gson and passes it to a private builder. The
 * builder sets method to 1 (buy), 2 (recharge) or 3 (vip) and stamps the current device time as
 * yyyy-MM-dd HH:mm:ss.
 */
package app.stats;

import com.pelverix.model.Book;

import commonutil.DateUtil2;
import commonutil.JsonUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PurchaseRecord implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public PurchaseRecord() {
		super();
	}
	
	private String bookId;
	private int method;
	private String source;
	private String sourceDate;
	private float money;
	private int gold;
	
	private String mapStr;

	/**
	 * Money and gold are left at 0. Callers set them afterwards through the chaining setters.
	 */
	private static PurchaseRecord createByRecharge(String bookId,
			String source) {
		PurchaseRecord record=new PurchaseRecord();
		record.setBookId(bookId);
		record.setMethod(2);
		record.setSource(source);
		record.setSourceDate(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		return record;
	}
	
	private static PurchaseRecord createByVip(String bookId,String source){
		PurchaseRecord record=new PurchaseRecord();
		record.setBookId(bookId);
		record.setMethod(3);
		record.setSource(source);
		record.setSourceDate(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		return record;
	}
	
	private static PurchaseRecord createByBuy(String bookId,String source){
		PurchaseRecord record=new PurchaseRecord();
		record.setBookId(bookId);
		record.setMethod(1);
		record.setSource(source);
		record.setSourceDate(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		return record;
	}
	
	
	
	
	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public String getSource() {
		return source;
	}

	/**
	 * The setters for source, sourceDate, money and gold return this, so factory results can be
	 * chained, as in createByBuy3(...).setMoney(6f).setGold(600). The other setters return void.
	 */
	public PurchaseRecord setSource(String source) {
		this.source = source;
		return this;
	}

	public String getSourceDate() {
		return sourceDate;
	}

	public PurchaseRecord setSourceDate(String sourceDate) {
		this.sourceDate = sourceDate;
		return this;
	}

	public float getMoney() {
		return money;
	}

	public PurchaseRecord setMoney(float money) {
		this.money = money;
		return this;
	}

	public int getGold() {
		return gold;
	}

	public PurchaseRecord setGold(int gold) {
		this.gold = gold;
		return this;
	}

	public String getMapStr() {
		return mapStr;
	}

	public void setMapStr(String mapStr) {
		this.mapStr = mapStr;
	}
	
	
	private static PurchaseRecord createByRecharge2(String bookId,
			String source,String mapStr) {
		PurchaseRecord record=createByRecharge(bookId, source);
		record.setMapStr(mapStr);
		return record;
	}
	
	private static PurchaseRecord createByVip2(String bookId,String source,String mapStr){
		PurchaseRecord record=createByVip(bookId, source);
		record.setMapStr(mapStr);
		return record;
	}
	
	private static PurchaseRecord createByBuy2(String bookId,String source,String mapStr){
		PurchaseRecord record=createByBuy(bookId, source);
		record.setMapStr(mapStr);
		return record;
	}
	
	public static PurchaseRecord createByRecharge3(String bookId,
			String source,Map<String, String> mapData) {
		// A null map leaves mapStr null. An empty map becomes the JSON text {}.
		return createByRecharge2(bookId, source,mapData==null?null:JsonUtil.getGson().toJson(mapData));
	}
	
	/**
	 * Returns null for a null book. The book's from-map is the base, and entries in mapData
	 * replace keys it shares. Example: from-map {a:1} with mapData {a:2,b:3} gives
	 * {"a":"2","b":"3"}. Unlike the String overload, mapStr here is never null and is at least {}.
	 */
	public static PurchaseRecord createByRecharge3(Book book,
			Map<String, String> mapData) {
		if(book==null) return null;
		Map<String, String> fromMap=book.getFromMap();
		if(fromMap==null) fromMap=new HashMap<>();
		if(mapData!=null&&mapData.size()>0) fromMap.putAll(mapData);
		return createByRecharge2(book.getBookID(), book.getFromSource(),JsonUtil.getGson().toJson(fromMap));
	}
	
	/**
	 * Same null and empty map handling as the String-based recharge factory, but with method 3.
	 */
	public static PurchaseRecord createByVip3(String bookId,String source,Map<String, String> mapData){
		return createByVip2(bookId, source,mapData==null?null:JsonUtil.getGson().toJson(mapData));
	}
	
	/**
	 * Same null and empty map handling, with method 1.
	 */
	public static PurchaseRecord createByBuy3(String bookId,String source,Map<String, String> mapData){
		return createByBuy2(bookId,source,mapData==null?null:JsonUtil.getGson().toJson(mapData));
	}
	
}
