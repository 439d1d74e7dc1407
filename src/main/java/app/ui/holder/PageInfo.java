/*
 * Holds paging state: whether more pages exist, and the current page index, which defaults to 1.
 */
package app.ui.holder;

public class PageInfo 
{
	private boolean hasMore;
	
	private int pageIndex=1;
	
	public PageInfo()
	{
		
	}

	public PageInfo(boolean hasMore,int pageIndex) 
	{
		this.hasMore=hasMore;
		this.pageIndex=pageIndex;
	}

	public boolean getHasMore() {
		return hasMore;
	}

	public int getPageIndex() {
		return pageIndex;
	}
	
}
