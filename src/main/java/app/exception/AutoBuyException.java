/*
 * Unchecked exception reporting that a chapter could not be bought automatically. It holds a
 * status, the chapter and its index, and builds a fallback message from them.
 */
package app.exception;

import com.pelverix.model.BookChapter;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;

import commonutil.StringUtil;

public class AutoBuyException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    /**
     * Defaults to the download task's OK status, but the only constructor always overwrites it.
     */
    private int status=DownloadOnlineFreeBookTask.STATUS_OK;
    private BookChapter chapter=null;
    private int index=-1;
    
    public AutoBuyException(int status,BookChapter chapter,int index){
    	this.status=status;
    	this.chapter=chapter;
    	this.index=index;
    }
    
	public int getStatus() {
		return status;
	}
	public BookChapter getChapter() {
		return chapter;
	}
	public int getIndex() {
		return index;
	}
	
    @Override
    public String getMessage() {
    	// The constructor passes no message to the superclass, so the inherited message is null
    	// and the fallback below is built.
    	String msg=super.getMessage();
    	if(StringUtil.isEmpty(msg)){
        	String title="";
        	int price=0;
        	// A null chapter leaves the title empty and the price 0. For example, status 2 and
        	// index 5 give code=2,index=5,title=,price=0.
        	if(chapter!=null){
        		title=chapter.getName();
        		price=chapter.getCoin();
        	}
    		msg="不能自动购买,code="+status+",index="+index+",title="+title+",price="+price;
    	}
    	return msg;
    }
    
}
