/*
 * Holds a list row's selection flag, which can change, and whether its divider is drawn, which is
 * fixed at construction.
 */
package holder;

/**
 * 列表项的状态:是否选中,是否显示分隔线
 */
public class ItemState {
	private boolean selected;
	private boolean showLine;

	public ItemState(boolean selected, boolean showLine) {
		this.selected = selected;
		this.showLine = showLine;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isShowDivider() {
		return showLine;
	}
}
