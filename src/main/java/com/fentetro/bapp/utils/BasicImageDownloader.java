/*
 * Fetches an image URL into memory on the AsyncTask thread pool, decodes it to a Bitmap and hands
 * the result, progress or error to an ImageDownloadListener on the main thread. writeToDisk
 * compresses a Bitmap to a file in the same background style and reports to a BitmapSaveListener.
 * Each call starts its own task, so several downloads or saves can run at once. Every failure
 * reaches a listener as an ImageError, which carries either a message or the thrown exception.
 */
package com.fentetro.bapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image on a background thread and reports back on the main thread. writeToDisk
 * saves a bitmap the same way.
 */
public class BasicImageDownloader {

    /**
     * Receives every callback of every download started by this instance, always on the main
     * thread.
     */
    public final ImageDownloadListener listener;

    public BasicImageDownloader(ImageDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * With displayProgress set, onProgress gets the percentage read whenever the server sends a
     * content length.
     */
    @SuppressWarnings("deprecation")
    public void download(final String imageUrl, final boolean displayProgress) {
        // Each call builds a fresh task, and executeOnExecutor with THREAD_POOL_EXECUTOR lets
        // tasks run in parallel rather than one after another.
        new AsyncTask<Void, Integer, Bitmap>() {
            // Set on the background thread and read in onPostExecute; when it is non-null,
            // onComplete is skipped and onError is called instead.
            public ImageError error;

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    // Is -1 when the server sends no length, and that turns progress reporting off
                    // below.
                    int length = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    // The whole body is buffered before decoding, because decodeByteArray needs
                    // all the bytes at once.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        if (displayProgress && length > 0) {
                            // Gives the percentage of bytes read so far: with length 20000, the
                            // first 8192-byte read gives 8192*100/20000 = 40, the next gives 81,
                            // and the last gives 100.
                            publishProgress(out.size() * 100 / length);
                        }
                    }
                    in.close();
                    connection.disconnect();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                    // decodeByteArray returns null for data it cannot decode, so a successful HTTP
                    // read can still end in onError.
                    if (bitmap == null) {
                        error = new ImageError("not an image: " + imageUrl);
                    }
                    return bitmap;
                } catch (Exception e) {
                    // Any failure, such as a malformed URL or an I/O error, becomes an ImageError
                    // that wraps the exception, and no bitmap is returned.
                    error = new ImageError(e);
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the main thread; each publishProgress call above passes exactly one
                // value.
                listener.onProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An existing file is replaced only when shouldOverwrite is set; otherwise onSaveError.
     */
    @SuppressWarnings("deprecation")
    public static void writeToDisk(final File imageFile, final Bitmap image, final BitmapSaveListener listener,
                                   final Bitmap.CompressFormat format, final boolean shouldOverwrite) {
        // The check runs on the calling thread, so for an existing file onSaveError is called
        // before writeToDisk returns and no task is started.
        if (imageFile.exists() && !shouldOverwrite) {
            listener.onSaveError(new ImageError("file already exists: " + imageFile.getAbsolutePath()));
            return;
        }
        new AsyncTask<Void, Void, ImageError>() {
            @Override
            protected ImageError doInBackground(Void... params) {
                // try-with-resources closes the stream whether or not compress throws; with
                // shouldOverwrite set, an existing file is truncated and rewritten.
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    // 100 is the highest quality setting; lossless formats ignore the value.
                    image.compress(format, 100, out);
                    return null;
                } catch (Exception e) {
                    // The error is returned rather than thrown, so that onPostExecute on the main
                    // thread can pass it to the listener.
                    return new ImageError(e);
                }
            }

            @Override
            protected void onPostExecute(ImageError error) {
                if (error == null) {
                    listener.onSaved();
                } else {
                    listener.onSaveError(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface ImageDownloadListener {
        void onComplete(Bitmap result);

        void onProgress(int progress);

        void onError(ImageError error);
    }

    public interface BitmapSaveListener {
        void onSaved();

        void onSaveError(ImageError error);
    }

    /**
     * Extends Throwable so it can hold a message or a cause and be handed to listeners without
     * being thrown.
     */
    public static class ImageError extends Throwable {
        public ImageError(String message) {
            super(message);
        }

        public ImageError(Throwable cause) {
            super(cause);
        }
    }
}
