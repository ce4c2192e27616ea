/*
 * Downloads one image off the UI thread and hands the decoded Bitmap to a callback on the UI
 * thread. doInBackground calls fetchBitmap, AsyncTask passes the result to onPostExecute, and
 * onPostExecute forwards it to the callback given at construction.
 */
package ru.obbeto.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

    interface BitmapCallback {
        void onBitmapLoaded(Bitmap b);
    }

    private BitmapCallback callback = null;

    BitmapLoadTask(BitmapCallback callback) { this.callback = callback; }

    /**
     * Only the first string is read. Any exception, including an empty argument array or a
     * malformed URL, is printed and becomes null, and decodeStream also yields null for
     * undecodable data, so the callback must accept null.
     */
    private static Bitmap fetchBitmap(String... urlStrings) {
        try {
            final URL url = new URL(urlStrings[0]);
            final URLConnection connection = url.openConnection();
            connection.connect();
            try (InputStream in = url.openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected final Bitmap doInBackground(String... params) {
        return fetchBitmap(params);
    }

    @Override
    protected final void onPostExecute(Bitmap result) {
        callback.onBitmapLoaded(result);
    }
}
