/*
 * Sends one multipart/form-data POST over HTTPS from AsyncTask's background thread: text fields
 * first, then each file in 8 KB chunks, then the closing boundary. File lengths are summed before
 * anything is written, so each chunk can publish a percent. AsyncTask hands that percent to
 * Callback.onProgress on the UI thread. The Boolean result then picks onComplete or onFailed.
 */
package ru.obbeto.chat;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Uploads the form fields and files as one multipart HTTPS POST. Progress is the percent of file
 * bytes written; a cancelled task reports nothing more.
 */
final class TransferListener extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Static, so it is built once per class load and every upload in the process uses the same
     * boundary.
     */
    private static final String BOUNDARY = "iloe" + ChatHelper.randomString(16);
    private final String url;
    private final HashMap<String, String> params;
    private final HashMap<String, String> files;
    private final Callback callback;

    TransferListener(String url, HashMap<String, String> params, HashMap<String, String> files, Callback callback) {
        this.url = url;
        this.params = params;
        this.files = files;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            // The body is streamed as it is written rather than buffered whole, so no total length
            // is needed up front.
            conn.setChunkedStreamingMode(8192);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The file lengths summed here are the 100% mark; File.length gives 0 for a path that
            // does not exist.
            long total = 0;
            for (String path : files.values()) {
                total += new File(path).length();
            }
            long sent = 0;
            OutputStream out = conn.getOutputStream();
            for (Map.Entry<String, String> field : params.entrySet()) {
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                // The map key serves as both the part name and the filename.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + file.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file.getValue());
                byte[] data = new byte[8192];
                int count;
                while ((count = in.read(data)) != -1) {
                    // A cancel is seen only between chunks. After it AsyncTask calls onCancelled,
                    // not onPostExecute, so the callback gets no final call.
                    if (isCancelled()) {
                        in.close();
                        conn.disconnect();
                        return false;
                    }
                    out.write(data, 0, count);
                    sent += count;
                    // Example: files totalling 204800 bytes with 51200 sent give 51200*100/204800
                    // = 25. Math.max keeps a zero total from dividing by zero.
                    publishProgress((int) (sent * 100 / Math.max(total, 1)));
                }
                in.close();
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Only status 200 counts as success. Any other code, or any exception such as a
            // timeout or a missing file, returns false and leads to onFailed.
            boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            conn.disconnect();
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        callback.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            callback.onComplete();
        } else {
            callback.onFailed();
        }
    }

    /**
     * onProgress and onPostExecute's choice reach these methods on the UI thread.
     */
    interface Callback {
        void onComplete();

        void onProgress(int percent);

        void onFailed();
    }
}
