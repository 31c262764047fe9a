/*
 * Caches downloaded ad files under a bravator folder in the app cache directory, each file named
 * from its URL through AdUtils.toFolderName. writeCache fetches over HTTP into a temporary file
 * and renames it into place, so isFileCached only sees complete downloads, while readCache just
 * computes the path and never touches the disk. setDownloadEnabled gates writeCache only;
 * wqDownload hands a URL to the system DownloadManager instead.
 */
package com.bravator.sdk.core;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import com.bravator.sdk.core.util.AdUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 广告文件的下载缓存
 */
public class AdStore {
    private final Context context;
    private final File cacheDir;
    private boolean downloadEnabled = true;

    public AdStore(final Context context) {
        this.context = context;
        this.cacheDir = new File(context.getCacheDir(), "bravator");
    }

    public boolean isFileCached(final String url) {
        // True once writeCache has renamed a finished download into place, or when any file
        // already sits at that path.
        return new File(this.readCache(url)).exists();
    }

    /**
     * 下载文件到缓存
     *
     * @return 下载成功时为true，禁止下载时为false
     */
    public boolean writeCache(final String url) {
        if (!this.downloadEnabled) {
            return false;
        }
        final File file = new File(this.readCache(url));
        final File tempFile = new File(file.getPath() + ".tmp");
        try {
            // The mkdirs result is not checked; if the folder cannot be made, opening the temp
            // file throws and the method returns false.
            this.cacheDir.mkdirs();
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(tempFile);
                try {
                    AdUtils.copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            // The result of renameTo is returned, so a failed move reports false like a failed
            // download.
            return tempFile.renameTo(file);
        } catch (final IOException e) {
            // Removes the partial temp file after any IOException.
            tempFile.delete();
            return false;
        }
    }

    /**
     * @return 缓存文件的路径
     */
    public String readCache(final String url) {
        return new File(this.cacheDir, AdUtils.toFolderName(url)).getPath();
    }

    public void setDownloadEnabled(final boolean enabled) {
        this.downloadEnabled = enabled;
    }

    /**
     * 删除文件夹和其中的一切
     */
    public void deleteDir(final String path) {
        // Children go first, then the emptied folder; listFiles returns null for a plain file or a
        // missing path, which ends the recursion there.
        final File dir = new File(path);
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                this.deleteDir(file.getPath());
            }
        }
        dir.delete();
    }

    /**
     * 用系统的下载管理下载
     */
    public void wqDownload(final String url) {
        final DownloadManager manager = (DownloadManager) this.context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned by enqueue is discarded, so the download cannot be tracked from here.
        manager.enqueue(new DownloadManager.Request(Uri.parse(url)));
    }
}
