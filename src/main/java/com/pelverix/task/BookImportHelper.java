/*
 * Static helpers that turn a local file into a Book record and check whether a file has already
 * been imported. createBookFromFile builds the base record; its ID is derived from the path, and
 * its title is the file name. applyFileInfo then sets the format, the placeholder author and the
 * import source from the file suffix. buildBookKey is the shared path-to-ID rule that
 * createBookFromFile and isAlreadyImported both rely on.
 */
package com.pelverix.task;

import com.pelverix.model.Book;
import com.pelverix.model.EbkBook;
import com.pelverix.util.old.FileNameUtil;

import commonutil.FileUtil2;
import commonutil.StringUtil;

import java.io.File;
import java.util.Map;

/**
 * 本地书籍导入助手
 *
 */
public class BookImportHelper {

    /**
     * Overwrites the title with fileName. The suffix test uses path, not fileName.
     */
    public static void applyFileInfo(String path, String fileName, Book book){
        book.setDownloadStatus(1);
        book.setBookTitle(fileName);
        book.setBookFrom(2);
        // Spaces are removed as well as case, so "a.EP UB" still matches ".epub".
        String pathLowerCase = path.toLowerCase();
        pathLowerCase = pathLowerCase.replace(" ", "");
        if (pathLowerCase.endsWith(".txt")) {
            book.setBookFormat("txt");
            book.setBookAuthor("匿名");
        } else if (pathLowerCase.endsWith(".epub")) {
            // For epub the author is left as it is, so the placeholder set by createBookFromFile
            // stays unless something else changed it.
            book.setBookFormat("epub");
        } else if (pathLowerCase.endsWith(".pdf")) {
            book.setBookFormat("pdf");
            book.setBookAuthor("匿名");
        } else if (pathLowerCase.endsWith(".ebk2")) {
            book.setBookFormat("ebk2");
            book.setBookAuthor("匿名");
            // The title read from the ebk2 file replaces the file name only when it is not empty.
            String ebkTitle = EbkBook.loadFileName(new File(path));
            if (StringUtil.isNotEmpty(ebkTitle)) {
                book.setBookTitle(ebkTitle);
            }
        } else if (pathLowerCase.endsWith(".umd")) {
            // A path with any other suffix leaves the format unset. It still gets status 1, source
            // 2 and a download time.
            book.setBookFormat("umd");
            book.setBookAuthor("匿名");
        }
        book.setDownloadTime(System.currentTimeMillis());
    }

    /**
     * The ID, URL and temporary import path all come from the absolute path, so the same file
     * always maps to the same ID.
     */
    public static Book createBookFromFile(File file){
        String bookKey = buildBookKey(file);

        Book b = new Book();
        b.setBookID(bookKey);
        String absolutePath = file.getAbsolutePath();
        b.setBookURL(absolutePath);
        // The length is narrowed to int, so a file larger than Integer.MAX_VALUE bytes gets a
        // wrapped size.
        b.setBookSize(Long.valueOf(file.length()).intValue());
        b.setBookFrom(2);
        b.setTmpImportFilePath(absolutePath);
        String name = file.getName();
        if (StringUtil.isNotEmpty(name)) {
            try {
                // Both slash kinds become '#', and the text after the last '#' becomes the title.
                // For example, "dir\book.txt" becomes "book.txt". A name that already contains '#'
                // is cut the same way.
                name = name.replace("\\", "#");
                name = name.replace("\\\\", "#");
                name = name.replace("/", "#");
                name = name.replace("//", "#");
                if (name.contains("#")) {
                    int index = name.lastIndexOf("#");
                    name = name.substring(index + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        b.setBookTitle(name);
        b.setBookAuthor("匿名");

        b.setDownloadTime(System.currentTimeMillis());
        return b;
    }

    /**
     * The path is lower-cased and its spaces removed before hashing, so "/SD/My Book.TXT" and
     * "/sd/mybook.txt" give the same key.
     */
    public static String buildBookKey(File file){
        String bookUrl = file.getAbsolutePath().toLowerCase();
        bookUrl = bookUrl.replace(" ", "");
        return FileNameUtil.toLowerMd5(bookUrl);
    }

    /**
     * Returns true when the map holds either the path key or the file name without its suffix.
     */
    public static boolean isAlreadyImported(File file, Map<String, String> old){
        String fileName = FileUtil2.getFileNameNoSuffix(file);
        boolean isOld = false;
        String bookKey = buildBookKey(file);
        if (old.containsKey(bookKey)) {
            isOld = true;
        } else if (old.containsKey(fileName)) {
            isOld = true;
        }
        return isOld;
    }
}
