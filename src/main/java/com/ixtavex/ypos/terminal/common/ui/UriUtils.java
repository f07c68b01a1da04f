package com.ixtavex.ypos.terminal.common.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Paths of the URIs the photo screens get. */
public final class UriUtils {
    private UriUtils() {
    }

    /**
     * A file path for the URI: the path of a file URI, the URL itself for http(s), and for a
     * content URI a copy in the cache directory. Null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return uri.toString();
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return copy.getPath();
        } catch (Exception e) {
            return null;
        }
    }

    /** The file a file URI names (the output URIs of the crop screen are file URIs). */
    public static File getFile(Context context, Uri uri) {
        return uri == null || uri.getPath() == null ? null : new File(uri.getPath());
    }
}
