package util;

import java.io.File;

/**
 * Told how far an upload of a file has come, in bytes.
 */
public interface ProgressListener {
    void onProgress(long current, long total, File file);
}
