/*
 * A second chat user built on an OkHttp WebSocket client. OkHttp's reader thread calls onMessage,
 * which queues each JSON frame under this object's monitor. next() takes the first queued or later
 * frame whose string fields match the given name/value pairs and leaves unmatched frames queued,
 * so tests can wait for frames out of arrival order. The constructor blocks until the first frame
 * (hello) arrives. paired() must run before sendText() or text(), because only it sets chatKey
 * from the hello's exchange key "k". Payloads are AES-CBC: a random 16-byte IV followed by the
 * ciphertext, Base64-encoded, with the key given as hex text.
 */
package ru.obbeto.chat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tests' second chat user: a raw WebSocket client that connects to the stand-in server like
 * the app and speaks its JSON frames.
 */
public final class Peer extends WebSocketListener {
    /**
     * The wait limit for one next() call, counted from that call.
     */
    static final long TIMEOUT_MS = 10000;

    /**
     * Guarded by this object's monitor. onMessage adds frames and next() removes them.
     */
    private final List<JSONObject> frames = new ArrayList<>();
    public final WebSocket socket;
    public final JSONObject hello;
    /**
     * Both keys stay null until paired() succeeds.
     */
    public String chatKey;
    public String secondKey;
    /**
     * The last transport error, attached as the cause when next() times out.
     */
    private Throwable failure;

    public Peer() {
        socket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("https://localhost:8443/chat?d=peer" + System.nanoTime() + "&g=0").build(), this);
        // next() with no pairs matches any frame, so hello is the first frame received.
        hello = next();
    }

    /** Joins random chat when key is null, else the room of that key. */
    public void join(String key) {
        // Waits for the frame with s=0 and a=0 before sending the join request.
        next("s", "0", "a", "0");
        try {
            // A null key sends the hello's own "r" with p=1, and a given key sends that key with
            // p=0. Both send the hello's "v".
            send("l", "3", "g", key == null ? hello.getString("r") : key, "v", hello.getString("v"), "p", key == null ? "1" : "0");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the pairing frame and decrypts both chat keys with the exchange key. */
    public JSONObject paired() {
        JSONObject frame = next("s", "0", "a", "1");
        try {
            // decrypt returns null rather than throwing, so a wrong exchange key leaves chatKey or
            // secondKey null.
            chatKey = decrypt(hello.getString("k"), frame.getString("i"));
            secondKey = decrypt(hello.getString("k"), frame.getString("f"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return frame;
    }

    public void sendText(String plain) {
        send("l", "2", "t", encrypt(chatKey, plain));
    }

    public String text() {
        try {
            // Waits for the next frame with s=4 and decrypts its "m" field with chatKey.
            return decrypt(chatKey, next("s", "4").getString("m"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public void typing(int state) {
        send("l", "0", "s", String.valueOf(state));
    }

    public void leave() {
        send("l", "4");
    }

    public void send(String... pairs) {
        JSONObject frame = new JSONObject();
        try {
            // Pairs are read as name, value. An odd count throws ArrayIndexOutOfBoundsException on
            // the last name.
            for (int i = 0; i < pairs.length; i += 2) {
                frame.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        socket.send(frame.toString());
    }

    /** Takes the first frame, kept or still to come, whose fields equal the given pairs. */
    public synchronized JSONObject next(String... pairs) {
        // The deadline is fixed once, so wake-ups for non-matching frames don't extend the wait.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            for (JSONObject frame : frames) {
                if (matches(frame, pairs)) {
                    // Returning right after the remove means the loop's iterator is never advanced
                    // again, so no ConcurrentModificationException is thrown.
                    frames.remove(frame);
                    return frame;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no frame " + Arrays.toString(pairs) + " in " + frames, failure);
            }
            try {
                // wait releases the monitor, which lets onMessage and onFailure add state and call
                // notifyAll.
                wait(left);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean matches(JSONObject frame, String[] pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            // A missing field gives null, which never equals a value, so that frame fails the
            // match.
            if (!pairs[i + 1].equals(frame.optString(pairs[i], null))) {
                return false;
            }
        }
        return true;
    }

    public void close() {
        // Code 1000 is a normal closure.
        socket.close(1000, null);
    }

    @Override
    public synchronized void onMessage(WebSocket webSocket, String text) {
        try {
            frames.add(new JSONObject(text));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        notifyAll();
    }

    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // This wakes next() but does not end it. It keeps waiting until the deadline and then
        // reports this failure as the cause.
        failure = t;
        notifyAll();
    }

    public static String encrypt(String key, String plain) {
        try {
            // The IV is fresh for every message, so equal texts encrypt differently.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            // Example: a 5-byte text pads to 16 bytes, giving 32 bytes with the IV and a
            // 44-character Base64 string.
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    public static String decrypt(String key, String sealed) {
        try {
            byte[] in = Base64.getDecoder().decode(sealed);
            // The first 16 bytes are the IV and the rest is ciphertext. Bad Base64, input shorter
            // than 16 bytes, a wrong key or bad padding all end in the catch and return null.
            return new String(cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is hex text, so 32 hex characters give a 16-byte AES-128 key.
        cipher.init(mode, new SecretKeySpec(ByteString.decodeHex(key).toByteArray(), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
