package commonutil;

/**
 * Text files by path, as used for the app's small JSON caches.
 */
public class FileUtil {

    public static boolean fileExist(String path) {
        return FileUtil2.fileExist(path);
    }

    public static String getTextByFilePath(String path) {
        return FileUtil2.getFileForText(path);
    }

    public static boolean saveTextToFilePath(String path, String text) {
        return FileUtil2.saveFileForText(path, text);
    }
}
