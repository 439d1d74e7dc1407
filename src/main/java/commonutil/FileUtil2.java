/*
 * Wraps java.io file work in static calls that report failure as false, null, 0 or an empty string
 * instead of throwing. Reads go through getFileForBytes. Writes of text, bytes, streams, bitmaps
 * and serialized objects open their target with openForWrite and release streams with the quiet
 * close helper in a finally block. Deletion recurses through directories, and deleteFileByRename
 * moves a file aside before removing it.
 */
package commonutil;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * File reading, writing and removal. Text is UTF-8. Writers create the parent directories.
 */
public class FileUtil2 {

    public static boolean fileExist(String path) {
        // Null and empty paths count as absent without touching the file system.
        return path != null && path.length() > 0 && new File(path).exists();
    }

    public static boolean mkDir(String path) {
        File dir = new File(path);
        // An existing directory counts as success; mkdirs also makes any missing parents.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static String getExternalStoragePath() {
        // The path ends with a slash so a file name can be appended directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public static long getFileSize(String path) {
        File f = new File(path);
        // A missing file reports 0, the same as an empty one.
        return f.exists() ? f.length() : 0;
    }

    public static String getFileName(File file) {
        return file.getName();
    }

    public static String getFileNameNoSuffix(File file) {
        return getFileNameNoSuffix(file.getName());
    }

    /**
     * "dir/a.txt" gives "a"; null (a book with no file) gives null.
     */
    public static String getFileNameNoSuffix(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole, so ".nomedia" stays ".nomedia", while
        // "a.tar.gz" gives "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getFileSuffix(File file) {
        return getFileSuffix(file.getName());
    }

    /**
     * The extension with its dot, e.g. "a/b.Epub" gives ".Epub"; "" when the name has none.
     */
    public static String getFileSuffix(String path) {
        String name = StringUtil.getFileName(path);
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, so "a.tar.gz" gives ".gz". A name starting with a dot is all
        // suffix here, unlike in getFileNameNoSuffix.
        return dot >= 0 ? name.substring(dot) : "";
    }

    public static boolean delete(String path) {
        return path != null && deleteFile(new File(path));
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children go first because File.delete fails on a non-empty directory. Their own results
        // are ignored, so the final delete reports the whole outcome.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteDir(String path) {
        return delete(path);
    }

    public static boolean deleteDir(File dir) {
        return deleteFile(dir);
    }

    /**
     * Renames the file first and deletes the renamed copy, so a new file may be written under the
     * old name at once.
     */
    public static boolean deleteFileByRename(String path) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        if (!f.exists()) {
            return false;
        }
        // The millisecond stamp gives each call its own temporary name, e.g. "book.txt" becomes
        // "book.txt.<millis>.del".
        File renamed = new File(path + "." + System.currentTimeMillis() + ".del");
        if (f.renameTo(renamed)) {
            return deleteFile(renamed);
        }
        // If the rename fails, the file is deleted where it is.
        return deleteFile(f);
    }

    /** Copies the file at from to the path to (the callers name the target first). */
    public static boolean copyFile(String to, String from) {
        try {
            // A missing source throws from FileInputStream and gives false. An opened source
            // stream is closed by saveFileForInputStream.
            return saveFileForInputStream(to, new FileInputStream(from));
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] getFileForBytes(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until read reports -1 at the end of the file.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            // Any read error, a missing file included, returns null; the stream is closed either
            // way.
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String getFileForText(String path) {
        byte[] bytes = getFileForBytes(path);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveFileForText(String path, String text) {
        try {
            // Null text writes an empty file.
            return saveFileForBytes(path, (text == null ? "" : text).getBytes("UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean saveFileForBytes(String path, byte[] bytes) {
        OutputStream out = null;
        try {
            // FileOutputStream replaces any existing contents of the file.
            out = openForWrite(path);
            out.write(bytes);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Copies the stream to the file and closes the stream.
     */
    public static boolean saveFileForInputStream(String path, InputStream in) {
        OutputStream out = null;
        try {
            out = openForWrite(path);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // True only after the whole stream is copied; both streams are closed even on failure.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(out);
            close(in);
        }
    }

    public static boolean saveBitmap(String path, Bitmap bitmap, int quality) {
        OutputStream out = null;
        try {
            out = openForWrite(path);
            // The data is always JPEG whatever the path's extension, and the result is compress's
            // own success flag.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            return false;
        } finally {
            close(out);
        }
    }

    public static boolean serialize(Serializable obj, String path) {
        ObjectOutputStream out = null;
        try {
            // The object stream wraps the file stream, so closing it also closes the file.
            out = new ObjectOutputStream(openForWrite(path));
            out.writeObject(obj);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Reads one serialized object and closes the stream; null when it cannot be read.
     */
    public static Object unSerialize(InputStream in) {
        ObjectInputStream oin = null;
        try {
            oin = new ObjectInputStream(in);
            return oin.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            close(oin);
            // in is closed separately so it is released even when building the ObjectInputStream
            // fails.
            close(in);
        }
    }

    private static OutputStream openForWrite(String path) throws java.io.IOException {
        File f = new File(path);
        File parent = f.getParentFile();
        // If the parent cannot be made, the FileOutputStream constructor throws and the calling
        // writer returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(f);
    }

    /**
     * Close errors are swallowed so they never replace a result already decided.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
