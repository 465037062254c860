/*
 * Names each cache file from its key's hash and length inside cacheDir, which must be set before
 * any call, and writes or tests those files.
 */
package app.feed.util;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.core.util.ErrorLogger;

/**
 * Marker files of the thumbnail cache: one file per cached URI, in cacheDir (set at start).
 */
public class FileUtils {
    public static File cacheDir;

    public static boolean isCached(Uri uri) {
        return getCacheFile(uri.toString()).exists();
    }

    public static File getCacheFile(String key) {
        // E.g. key "abc": hashCode 96354, hex 17862, length 3, file 17862_3; keys with equal hash
        // and length share a file.
        return new File(cacheDir, Integer.toHexString(key.hashCode()) + "_" + key.length());
    }

    public static void saveCache(File file, String content) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            ErrorLogger.logException(ex);
        }
    }
}
