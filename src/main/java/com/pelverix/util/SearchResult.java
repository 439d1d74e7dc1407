package com.pelverix.util;

import java.io.Serializable;

/**
 * The hits of a search inside a book.
 */
public class SearchResult {

    /**
     * One hit: the keyword, the text around it, the chapter's title, and where it stands (the
     * chapter's index and the keyword's index in the chapter's text) for the reader to open.
     */
    public static class SearchResultItem implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String keyword;
        private final String content;
        private final String title;
        private final int chapterIndex;
        private final int textIndex;

        public SearchResultItem(String keyword, String content, String title, int chapterIndex, int textIndex) {
            this.keyword = keyword;
            this.content = content;
            this.title = title;
            this.chapterIndex = chapterIndex;
            this.textIndex = textIndex;
        }

        public String getKeyword() {
            return keyword;
        }

        public String getContent() {
            return content;
        }

        public String getTitle() {
            return title;
        }

        public int getChapterIndex() {
            return chapterIndex;
        }

        public int getTextIndex() {
            return textIndex;
        }
    }
}
