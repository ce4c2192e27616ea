/*
 * Keeps one process-wide WebSocket connection to the chat server and the session state it reports,
 * together with the AES helpers, file wiping and device checks the chat screens use. connect
 * builds the URL and opens a socket. The first text frame is a JSON hello whose fields fill the
 * session. Later frames go to the installed listener, or queue in pending while none is set.
 * Socket callbacks take the class lock, ignore sockets that are no longer current, and post
 * listener events to the main looper. A lost connection is retried up to three times, two seconds
 * apart, before url is cleared and the listener is told.
 */
package ru.obbeto.chat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade over the chat server connection, the session state and keys, the crypto and the
 * file helpers. Listener callbacks always arrive on the main thread.
 */
final class ChatHelper {
    /**
     * Callbacks of the one installed listener. A reconnect is tried after a lost connection until
     * the attempts run out.
     */
    interface HelperListener {
        /**
         * Every callback defaults to doing nothing, so a listener overrides only the events it
         * handles.
         */
        default void onEstablishSuccess(String sessionId) {}
        default void onEstablishFail(String reason) {}
        default void onMessageReceived(String message) {}
        default void onReconnecting(int attempt) {}
        default void onDisconnected() {}
        default void onConnectFailed() {}
    }

    /**
     * Counts consecutive reopen tries. A parsed hello, finishHandshake or a new connect sets it
     * back to zero.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static final SecureRandom random = new SecureRandom();
    /**
     * Both listener events and the delayed reopen run on the main looper.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Properties values;
    private static OkHttpClient client;
    private static WebSocket socket;
    private static HelperListener listener;
    /**
     * Filled by deliver on the main thread. setListener drains it in arrival order.
     */
    private static final List<String> pending = new ArrayList<>();
    /**
     * Non-null while reconnection is wanted. release and a final failure clear it, which cancels
     * any scheduled reopen.
     */
    private static String url;
    private static int attempts;
    private static boolean established;

    private static int chatState;
    private static int gender;
    private static String sessionId;
    private static String roomId;
    private static String userId;
    private static String token;
    private static String exchangeKey;
    private static String sessionKey;
    private static String peerKey;

    private ChatHelper() {}

    /**
     * Loads settings.properties beside this class on the first call and caches it. If loading
     * fails, the error is printed and the empty Properties stays cached, so every later lookup
     * returns null. A key is the decimal number as text: 4 looks up "4".
     */
    static synchronized String getValue(int n) {
        if (values == null) {
            values = new Properties();
            try (InputStream in = ChatHelper.class.getResourceAsStream("settings.properties")) {
                values.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values.getProperty(String.valueOf(n));
    }

    // connection

    static synchronized void connect(String address, String endpoint, HelperListener helperListener) {
        listener = helperListener;
        // Gender is read now, so setGender must come before connect. For endpoint "e1" and gender
        // 2 the query is ?d=e1&g=2.
        url = address + "?d=" + endpoint + "&g=" + gender;
        // A fresh connect gets the full three retries.
        attempts = 0;
        // Replacing socket makes callbacks from any earlier socket return at their identity
        // checks.
        open();
    }

    private static synchronized void open() {
        // One client is shared by every socket. shutdown clears it, so the next open builds a new
        // one.
        if (client == null) {
            client = new OkHttpClient();
        }
        // Cleared so the first frame of the new socket is parsed as the hello.
        established = false;
        socket = client.newWebSocket(new Request.Builder().url(url).build(), new SocketListener());
    }

    private static final class SocketListener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (ChatHelper.class) {
                if (webSocket != socket) return;
                // After the hello, frames pass through to the listener unparsed.
                if (established) {
                    deliver(text);
                    return;
                }
                try {
                    JSONObject hello = new JSONObject(text);
                    // All five keys k, v, r, u and x are required. A missing key throws before
                    // established is set, so no event is posted and the next frame is tried as the
                    // hello.
                    exchangeKey = hello.getString("k");
                    sessionId = hello.getString("v");
                    roomId = hello.getString("r");
                    userId = hello.getString("u");
                    token = hello.getString("x");
                    established = true;
                    attempts = 0;
                    // Captured so the event reports this hello's id even if sessionId changes
                    // before it runs.
                    final String id = sessionId;
                    post(new Event() {
                        void on(HelperListener l) { l.onEstablishSuccess(id); }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, final String reason) {
            synchronized (ChatHelper.class) {
                if (webSocket != socket) return;
                // Answers the server's close with the normal code 1000.
                webSocket.close(1000, null);
                // The server's own close codes (4000 and up) refuse the session: no reconnect.
                if (code >= 4000) {
                    socket = null;
                    post(new Event() {
                        void on(HelperListener l) { l.onEstablishFail(reason); }
                    });
                } else {
                    // Codes below 4000 take the retry path like a failure.
                    lost(webSocket);
                }
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            lost(webSocket);
        }
    }

    private static synchronized void lost(WebSocket webSocket) {
        // Also makes a second report for the same socket (onClosing then onFailure) do nothing,
        // since socket is already null.
        if (webSocket != socket) return;
        socket = null;
        // Read before clearing, so the final event can tell a dropped session from one that never
        // began.
        final boolean wasEstablished = established;
        established = false;
        if (attempts < MAX_ATTEMPTS) {
            // Attempts are numbered from 1. The third loss reports 3, and a fourth loss with no
            // reset in between gives up.
            final int attempt = ++attempts;
            post(new Event() {
                void on(HelperListener l) { l.onReconnecting(attempt); }
            });
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (ChatHelper.class) {
                        // Reopens only if release has not cleared url and no other socket was
                        // opened during the delay.
                        if (url != null && socket == null) open();
                    }
                }
            }, 2000);
            return;
        }
        url = null;
        post(new Event() {
            void on(HelperListener l) {
                // sessionId is checked when the event runs. A session set by a hello or by
                // setSessionId yields onDisconnected, otherwise onConnectFailed.
                if (wasEstablished || sessionId != null) l.onDisconnected();
                else l.onConnectFailed();
            }
        });
    }

    private abstract static class Event implements Runnable {
        abstract void on(HelperListener l);

        @Override
        public final void run() {
            // The listener is read when the event runs. With none installed the event is dropped,
            // unlike frames, which queue.
            HelperListener l = listener;
            if (l != null) on(l);
        }
    }

    private static void post(Runnable r) {
        main.post(r);
    }

    // Frames that come while no listener is installed wait for the next one.
    private static void deliver(final String text) {
        main.post(new Runnable() {
            @Override
            public void run() {
                HelperListener l = listener;
                if (l == null) {
                    pending.add(text);
                } else {
                    l.onMessageReceived(text);
                }
            }
        });
    }

    static synchronized void send(String json) {
        // With no socket, including during the two seconds before a reopen, the frame is dropped.
        if (socket != null) socket.send(json);
    }

    static synchronized boolean isConnected() {
        // An open socket that has not yet delivered its hello counts as not connected.
        return socket != null && established;
    }

    /**
     * Replays queued frames in order. A listener that clears itself during a callback stops the
     * replay.
     */
    static void setListener(HelperListener helperListener) {
        listener = helperListener;
        while (listener != null && !pending.isEmpty()) {
            listener.onMessageReceived(pending.remove(0));
        }
    }

    /**
     * Only detaches the listener: frames then queue and events are dropped.
     */
    static void suspend(Context context) {
        listener = null;
    }

    /**
     * Stops reconnection, closes the socket and drops queued frames. Session fields, keys and the
     * client are kept.
     */
    static synchronized void release() {
        url = null;
        if (socket != null) {
            socket.close(1000, null);
            socket = null;
        }
        established = false;
        pending.clear();
    }

    /**
     * Stops OkHttp's dispatcher threads and evicts pooled connections. socket is left to release.
     */
    static synchronized void shutdown() {
        if (client != null) {
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
            client = null;
        }
    }

    /**
     * Pairs keys[i] with items[i], so items must be at least as long as keys. {"a","b"} with
     * {"1","2"} gives {"a":"1","b":"2"}. A repeated key keeps the later value, and a null item
     * leaves its key out.
     */
    static String buildQuery(String[] keys, String[] items) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                object.put(keys[i], items[i]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    // session state

    static void setChatState(int state) { chatState = state; }

    static int getChatState() { return chatState; }

    static String getSessionId() { return sessionId; }

    static void setSessionId(String id) { sessionId = id; }

    static String getRoomId() { return roomId; }

    static void setGender(int g) { gender = g; }

    static int getGender() { return gender; }

    static String getUserId() { return userId; }

    static String getToken() { return token; }

    static void setReconnectInfo(String newToken) { token = newToken; }

    static String getExchangeKey() { return exchangeKey; }

    static void setKeys(String first, String second, boolean hasOption) {
        sessionKey = first;
        peerKey = second;
    }

    static String getSessionKey() { return sessionKey; }

    // A short code both sides derive from the second chat key.
    static String getPeerName() { return peerKey == null ? "" : peerKey.substring(0, 6); }

    // A control message confirmed the session, so a later loss starts counting attempts anew.
    static synchronized void finishHandshake() { attempts = 0; }

    // Service text from the server ("m") is shown as a toast.
    static void handleServiceMessage(JSONObject object, final Context context) {
        // optString gives "" for a missing "m", so no toast is shown.
        final String text = object.optString("m");
        if (text.isEmpty()) return;
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    // crypto

    private static byte[] hex(String s) {
        // Two characters per byte: "0a1f" gives {0x0a, 0x1f}. A key of 32, 48 or 64 hex characters
        // selects AES-128, -192 or -256. A non-hex pair throws.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(hex(key), "AES"), new IvParameterSpec(iv));
        return c;
    }

    static String encrypt(String key, String plain) {
        try {
            // A fresh 16-byte IV is prepended. The result is Base64 of IV followed by ciphertext:
            // 5 plaintext bytes pad to 16, giving 32 bytes and 44 characters.
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes("UTF-8"));
            byte[] out = new byte[16 + body.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(body, 0, out, 16, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a key of the wrong length, is printed and returns null.
            return null;
        }
    }

    static String decrypt(String key, String data) {
        try {
            // Expects the layout encrypt writes. Short input, a wrong key or bad padding all
            // return null without logging.
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            byte[] iv = new byte[16];
            System.arraycopy(in, 0, iv, 0, 16);
            return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // The plain layer under the keyed one.
    static String encode(String plain) {
        try {
            // Base64 of the UTF-8 bytes with no key: "hi" gives "aGk=".
            return Base64.encodeToString(plain.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    static String decode(String data) {
        try {
            // Malformed Base64 throws inside the try and yields null.
            return new String(Base64.decode(data, Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static void transformFile(int mode, String key, String fileId, String src, String dst) {
        // The fileId's hex bytes are the IV, so it must be 32 hex characters, as newId makes. The
        // stream is copied in 8 KB chunks, and padding is handled when the stream ends.
        try (InputStream in = new CipherInputStream(new FileInputStream(src), cipher(mode, key, hex(fileId)));
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void encryptFile(String key, String fileId, String src, String dst) {
        transformFile(Cipher.ENCRYPT_MODE, key, fileId, src, dst);
    }

    static void decryptFile(String key, String fileId, String src, String dst) {
        transformFile(Cipher.DECRYPT_MODE, key, fileId, src, dst);
    }

    static String newId() {
        // 16 random bytes become 32 lowercase hex characters, the length hex() turns back into a
        // 16-byte IV.
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // A negative byte is printed as its unsigned value, so -1 gives "ff".
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // files

    // Overwrites the file's bytes with zeros.
    static void wipe(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            byte[] zeros = new byte[8192];
            // The file is overwritten in place, so its length stays the same.
            long left = raf.length();
            while (left > 0) {
                // The final chunk is the remainder: 10000 bytes are written as 8192 then 1808.
                int n = (int) Math.min(left, zeros.length);
                raf.write(zeros, 0, n);
                left -= n;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void deleteFile(String path) {
        // A null path or a missing file does nothing. Otherwise the bytes are zeroed before the
        // file is removed.
        if (path == null) return;
        File file = new File(path);
        if (!file.exists()) return;
        wipe(file);
        file.delete();
    }

    static boolean hasSpace(long bytes) {
        // Strictly greater, so exactly the requested free space returns false.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() > bytes;
    }

    // helpers

    static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from 36 choices.
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static int randomInt(int bound) {
        // bound must be positive, or nextInt throws.
        return random.nextInt(bound);
    }

    // The largest power of two that keeps both sides at or above the requested size.
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A 4000x3000 image requested at 1000x1000 passes at 2 (2000x1500) but stops at 4, since
        // the height would be 750, so 2 is returned. An image smaller than requested gives 1.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Folds the recording levels (0..70, one per 100 ms) into at most 25 bars of height 0..9.
     */
    static int[] buildWave(List<Integer> levels) {
        int bars = Math.min(25, levels.size());
        int[] wave = new int[bars];
        for (int i = 0; i < levels.size(); i++) {
            // Levels are spread evenly over the bars, and each bar keeps its loudest level. With
            // 50 levels, each of the 25 bars covers two. A level of 70 scales to 9 and 35 to 4. An
            // empty list gives an empty wave.
            int bar = i * bars / levels.size();
            wave[bar] = Math.max(wave[bar], levels.get(i) * 9 / 70);
        }
        return wave;
    }

    static String encodeWave(int[] wave) {
        StringBuilder sb = new StringBuilder();
        for (int bar : wave) {
            // Concatenates with no separator: {0, 4, 9} gives "049", which AudioMessageTask reads
            // back one character per bar.
            sb.append(bar);
        }
        return sb.toString();
    }

    // device

    static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getSuffix() {
        // API level 21 gives "a21".
        return "a" + Build.VERSION.SDK_INT;
    }

    static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isEmulator() {
        // True if any one of these build-field patterns matches.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    // A debuggable install is not the released build.
    static boolean isModified(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static boolean isVideoSupported() {
        // LOLLIPOP is API level 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // Older cameras report video sizes they cannot record, so those use 640x480.
    static boolean useFixedVideoSize() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
