package ru.obbeto.chat;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;


/**
 * FileDownloadTask download file from specified location by URL
 */
final class FileDownloadTask extends AsyncTask {
    /**
     * URL
     */
    private String url;
    /**
     * Path of the output file
     */
    private String filePath;
    /**
     * Opaque tag passed back unchanged to onDownloaded so the caller can match the result.
     */
    private String resultTag;
    private DownloadCallback callback;
    /**
     * Last percent reported, used to skip repeated progress values.
     */
    private int lastPercent = 0;
    private boolean cancelled = false;

    /**
     * Creates the task
     * @param url url
     * @param filePath of the file
     * @param resultTag result tag
     * @param onDownloaded method to execute
     */
    FileDownloadTask(String url, String filePath, String resultTag, DownloadCallback onDownloaded){
        this.url = url;
        this.resultTag = resultTag;
        this.filePath = filePath;
        this.callback = onDownloaded;
    }

    /**
     * Returns false on a non-200 response or an IOException. A cancelled download returns true
     * after its partial file is deleted.
     */
    private Boolean downloadFile(){
        HttpsURLConnection conn = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL u = new URL(url);
            // The cast requires an https URL.
            conn = (HttpsURLConnection) u.openConnection();
            // Allows 15 s to connect and 20 s between reads.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            long fileLength = conn.getContentLength();
            input = conn.getInputStream();
            output = new FileOutputStream(filePath);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // checking cancelled
                if (isCancelled()) {
                    cancelled = true;
                    break;
                }
                total += count;
                // receive progress
                if (fileLength > 0) {
                    publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                }
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            conn.disconnect();
            // The partial file is removed so a cancelled download leaves nothing behind.
            if(cancelled) {
                ChatHelper.deleteFile(filePath);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // A failed read or write, or a refused answer, still lets go of the file and the link.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected Boolean doInBackground(Object[] params) {
        return downloadFile();
    }

    /**
     * Completion event
     * @param result result of the async task
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute((Boolean) result);
        // The callback fires whatever the result, so the receiver must check the file itself.
        callback.onDownloaded(filePath, resultTag);
    }

    /**
     * Change of progress
     * @param values progress
     */
    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate((Integer[]) values);
        // Only a change in percent is forwarded. After 100 the stored value resets to 0.
        if(lastPercent!=((Integer[]) values)[0]) {
            lastPercent = ((Integer[]) values)[0];
            if(lastPercent == 100){
                lastPercent = 0;
            }
            callback.onProgress(((Integer[]) values)[0]);
        }
    }

    /**
     * Callback Interface
     */
    interface DownloadCallback{
        void onProgress(int percent);
        void onDownloaded(String filePath,String resultTag);
    }

}
