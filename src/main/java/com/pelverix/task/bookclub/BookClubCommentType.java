package com.pelverix.task.bookclub;

/**
 * 书友圈内容的类别: a book comment, a book request (求书) or a chapter discussion.
 */
public enum BookClubCommentType {
    Comment,
    Seek,
    Chapter
}
