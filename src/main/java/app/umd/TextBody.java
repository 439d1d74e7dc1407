/*
 * Serializable holder for the decoded text's offset bounds and the ordered list of chapters that
 * slice that text.
 */
package app.umd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TextBody implements Serializable {
    private static final long serialVersionUID = 1L;

    public int startOffset;
    public int endOffset;
    public int minOffset;
    public int maxOffset;

    public List<Chapter> chapters=new ArrayList<Chapter>();

}
