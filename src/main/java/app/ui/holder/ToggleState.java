/*
 * Holds three separate flags: expanded, editable and visible. Each constructor sets only some of
 * them and leaves the rest false.
 */
package app.ui.holder;

public class ToggleState
{
	private boolean expanded;
	
	private boolean editable;
	
	
	public boolean getEditable() 
	{
		return editable;
	}

	public void setEditable(boolean editable) 
	{
		this.editable = editable;
	}

	public boolean getVisible() 
	{
		return visible;
	}

	public void setVisible(boolean visible) 
	{
		this.visible = visible;
	}

	private boolean visible;
	
	
	public ToggleState(boolean editable,boolean visible)
	{
		this.editable=editable;
		this.visible=visible;
	}
	
	public ToggleState()
	{
		
	}
	
	public ToggleState(boolean expanded)
	{
		this.expanded=expanded;
	}
	
	/**
	 * expanded has no setter, so only the one-argument constructor can make it true.
	 */
	public boolean getExpanded() {
		return expanded;
	}
}
