/*
 * Declares loading a chapter's text by index and splitting it into display elements.
 */
package app.reader;

import java.util.ArrayList;

public interface ChapterSource
{
	public String readChapter(int chapterIndex) throws Exception;

	public ArrayList<Showable> buildShowables(String content, int chapterIndex) throws Exception;
}
