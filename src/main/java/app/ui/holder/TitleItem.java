/*
 * Holds a single title string that is set once at construction.
 */
package app.ui.holder;

public class TitleItem 
{
	private String title;

	public TitleItem(String title)
	{
		this.title=title;
	}

	public String getTitle() {
		return title;
	}
}
