package app.ui.holder;

/**
 * State of one chapter row in the batch-download list: whether it is selected for download,
 * highlighted as the chapter being read, already downloaded, and whether selecting it is disabled.
 */
public class BatchDownChildExtra {

    private boolean selected;

    private final boolean highlighted;

    private final boolean downloaded;

    private boolean selectDisabled = false;

    public BatchDownChildExtra(boolean selected, boolean highlighted, boolean downloaded) {
        this.selected = selected;
        this.highlighted = highlighted;
        this.downloaded = downloaded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isSelectDisabled() {
        return selectDisabled;
    }
}
