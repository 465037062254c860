package app.core.util;

import android.webkit.MimeTypeMap;

public class MimeUtils {

    /**
     * The MIME type of the file's extension; null when it has none or it is unknown.
     */
    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
