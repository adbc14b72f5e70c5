/*
 * Builder-style downloader: the setters store url, target file, optional md5 and listener, and
 * start() enqueues one call on the shared client. The body is streamed to the file on OkHttp's
 * thread while an MD5 digest is updated chunk by chunk. Every listener call is posted to the main
 * thread. A failure while building the request, in the network, in the HTTP status, in writing or
 * in the md5 check ends in fail(), which reports onError and then onEnd.
 */
package com.lanbero.gamesdk.common.network.request;

import android.text.TextUtils;

import com.lanbero.gamesdk.common.network.EasyHttp;
import com.lanbero.gamesdk.common.network.listener.OnDownloadListener;
import com.lanbero.gamesdk.common.network.model.HttpMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Writes the url's body into file (its folders are created). When an md5 is given, a file whose
 * md5 differs is deleted and reported as an error; so is a partly written one.
 */
public final class DownloadRequest {
    /**
     * start() passes a null body, so the method must be one OkHttp allows without a body;
     * otherwise building throws and goes to fail().
     */
    private HttpMethod mMethod = HttpMethod.GET;
    private File mFile;
    private String mUrl;
    /**
     * Compared case-insensitively with the 32-digit hex digest; null or empty skips the check.
     */
    private String mMd5;
    private OnDownloadListener mListener;

    public DownloadRequest method(HttpMethod method) {
        mMethod = method;
        return this;
    }

    public DownloadRequest file(File file) {
        mFile = file;
        return this;
    }

    public DownloadRequest url(String url) {
        mUrl = url;
        return this;
    }

    public DownloadRequest md5(String md5) {
        mMd5 = md5;
        return this;
    }

    public DownloadRequest listener(OnDownloadListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * onStart is posted before the request is built, so it is queued ahead of any error or
     * completion posted later.
     */
    public void start() {
        EasyHttp.runOnMain(() -> mListener.onStart(mFile));
        Request request;
        try {
            // A bad url, or a failure in the url rewriting, throws here; the catch reports it
            // without deleting anything, since nothing was written yet.
            request = new Request.Builder().url(EasyHttp.getUrl(mUrl)).method(mMethod.name(), null).build();
        } catch (Exception e) {
            fail(e);
            return;
        }
        EasyHttp.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any exception after the file may have been opened leads to mFile.delete(),
                    // so a partial or mismatched file is removed before onError.
                    save(response);
                } catch (Exception e) {
                    mFile.delete();
                    fail(e);
                    return;
                }
                EasyHttp.runOnMain(() -> {
                    mListener.onComplete(mFile);
                    mListener.onEnd(mFile);
                });
            }
        });
    }

    private void save(Response response) throws Exception {
        // try-with-resources closes the body on every path, including the early HTTP status error.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code());
            File parent = mFile.getParentFile();
            if (parent != null)
                parent.mkdirs();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // contentLength is -1 when the server sends no length; then onProgress never fires,
            // but onByte still runs with total -1.
            final long total = body.contentLength();
            long current = 0;
            // Starting at -1 makes the first chunk report its percentage, even when that is 0.
            int progress = -1;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(mFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    current += n;
                    final long now = current;
                    // Copied into a final local because the lambda runs later on the main thread
                    // while current keeps growing.
                    EasyHttp.runOnMain(() -> mListener.onByte(mFile, now, total));
                    // Example: total 1000 read in chunks of 300, 300, 300 and 100 gives 30, 60, 90
                    // and 100; a chunk that leaves the percentage unchanged posts no onProgress.
                    if (total > 0 && (int) (current * 100 / total) != progress) {
                        progress = (int) (current * 100 / total);
                        final int percent = progress;
                        EasyHttp.runOnMain(() -> mListener.onProgress(mFile, percent));
                    }
                }
            }
            if (!TextUtils.isEmpty(mMd5)) {
                // BigInteger with signum 1 reads the digest as positive, and %032x left-pads with
                // zeros, so a digest starting with zero bytes still gives 32 digits.
                String md5 = String.format("%032x", new BigInteger(1, digest.digest()));
                if (!md5.equalsIgnoreCase(mMd5))
                    throw new IOException("md5 mismatch: " + md5);
            }
        }
    }

    /**
     * onError and onEnd share one runnable, so onEnd always follows onError with nothing between
     * them.
     */
    private void fail(Exception e) {
        EasyHttp.runOnMain(() -> {
            mListener.onError(mFile, e);
            mListener.onEnd(mFile);
        });
    }
}
