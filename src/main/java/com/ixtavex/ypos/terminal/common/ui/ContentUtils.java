/*
 * Checks whether a path is a web URL and downloads such URLs into the app's cache directory.
 * downloadFileAsync runs the blocking download on the io scheduler and delivers the saved file's
 * path, or the failure, on the main thread.
 */
package com.ixtavex.ypos.terminal.common.ui;

import com.ixtavex.ypos.terminal.common.application.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/** Remote pictures for the photo screens. */
public final class ContentUtils {
    private ContentUtils() {
    }

    public static boolean isUrl(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /**
     * Downloads the URL into the cache directory off the main thread, then gives the file's path
     * (or the error) on the main thread.
     */
    public static void downloadFileAsync(String url, Action1<String> onDone, Action1<Throwable> onError) {
        Observable.fromCallable(() -> download(url))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onDone, onError);
    }

    private static String download(String url) throws Exception {
        // The temp file gets a download_ prefix and the default .tmp suffix.
        File file = File.createTempFile("download_", null, Application.getInstance().getCacheDir());
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status or a missing body becomes an IOException naming the status and URL,
            // which reaches onError.
            if (!response.isSuccessful() || response.body() == null) {
                throw new java.io.IOException("HTTP " + response.code() + " for " + url);
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until the stream reports its end.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return file.getPath();
    }
}
