// Stand-in for the chat service the app talks to (WebSocket /chat, POST /upload, GET /file/%s and
// /captcha/%s on https://localhost:8443), written from what iloeApp, the call screens, RtcConnection
// and the upload and download tasks send and read.
package ru.obbeto.chat.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    // Latin letters that seven segments can show, and their segments.
    private static final String LETTERS = "ACEFHLPU";
    private static final int[] SEGMENTS = {0x77, 0x39, 0x79, 0x71, 0x76, 0x38, 0x73, 0x3E};

    private final MockWebServer server = new MockWebServer();
    private final Map<String, User> users = new HashMap<>();
    private final List<User> random = new ArrayList<>();
    private final Map<String, User> rooms = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> captchas = new HashMap<>();
    private String answer;

    public static ChatServer start() throws IOException {
        final ChatServer chat = new ChatServer();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(trust()).build();
        chat.server.useHttps(certificates.sslSocketFactory(), false);
        chat.server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        chat.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return chat.respond(request);
            }
        });
        chat.server.start(8443);
        return chat;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** Closes that user's connection from the server side ("going away"), as a restart would. */
    public synchronized void cut(String userId) {
        users.get(userId).socket.close(1001, null);
    }

    /** Sends that user a frame the service makes itself, beyond what it relays. */
    public synchronized void push(String userId, String... pairs) {
        users.get(userId).send(pairs);
    }

    /** The answer of the captcha drawn last. */
    public synchronized String captchaAnswer() {
        return answer;
    }

    // One certificate per JVM, even across class loaders: the default SSLContext reads the trust
    // store only once.
    private static synchronized HeldCertificate trust() throws IOException {
        char[] password = "changeit".toCharArray();
        String path = System.getProperty("javax.net.ssl.trustStore", "");
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            if (path.contains("chat-server")) {
                try (InputStream in = new FileInputStream(path)) {
                    keyStore.load(in, password);
                }
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate("localhost");
                return new HeldCertificate(new KeyPair(certificate.getPublicKey(),
                        (PrivateKey) keyStore.getKey("server", password)), certificate);
            }
            HeldCertificate held = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            keyStore.load(null, null);
            keyStore.setCertificateEntry("localhost", held.certificate());
            keyStore.setKeyEntry("server", held.keyPair().getPrivate(), password, new Certificate[] {held.certificate()});
            File store = File.createTempFile("chat-server", ".p12");
            store.deleteOnExit();
            try (OutputStream out = new FileOutputStream(store)) {
                keyStore.store(out, password);
            }
            System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return held;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private MockResponse respond(RecordedRequest request) {
        String path = request.getPath();
        if (path.equals("/chat") || path.startsWith("/chat?")) {
            return new MockResponse().withWebSocketUpgrade(new User());
        }
        if (path.equals("/upload")) {
            return upload(request);
        }
        byte[] body = null;
        synchronized (this) {
            if (path.startsWith("/file/")) {
                body = files.get(path.substring(6));
            } else if (path.startsWith("/captcha/")) {
                body = captchas.get(path.substring(9));
            }
        }
        if (body == null) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setBody(new Buffer().write(body));
    }

    private MockResponse upload(RecordedRequest request) {
        Map<String, byte[]> parts = parts(request);
        synchronized (this) {
            User user = users.get(field(parts, "i"));
            if (user == null || !user.token.equals(field(parts, "x"))) {
                return new MockResponse().setResponseCode(403);
            }
            String name = hex(16);
            byte[] file = parts.get("f");
            files.put(name, file);
            String type = field(parts, "t");
            String id = field(parts, "v");
            if (type.equals("1")) {
                user.toPeer("s", "6", "i", "1", "r", name, "h", id);
            } else if (type.equals("2")) {
                files.put(name + "t", parts.get("e"));
                user.toPeer("s", "6", "i", "2", "r", name, "h", id, "p", field(parts, "u"), "b", String.valueOf(file.length));
            } else if (type.equals("3")) {
                user.toPeer("s", "6", "i", "3", "r", name, "h", id, "p", field(parts, "p"), "v", field(parts, "d"));
            }
        }
        return new MockResponse();
    }

    private static String field(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> parts(RecordedRequest request) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(request.getHeader("Content-Type")));
        if (!boundary.find()) {
            return parts;
        }
        ByteString delimiter = ByteString.encodeUtf8("\r\n--" + boundary.group(1));
        ByteString blank = ByteString.encodeUtf8("\r\n\r\n");
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        Buffer body = new Buffer().writeUtf8("\r\n");
        try {
            body.writeAll(request.getBody().clone());
            body.skip(body.indexOf(delimiter) + delimiter.size());
            while (!body.rangeEquals(0, ByteString.encodeUtf8("--"))) {
                body.skip(2);
                String headers = body.readUtf8(body.indexOf(blank));
                body.skip(blank.size());
                byte[] content = body.readByteArray(body.indexOf(delimiter));
                body.skip(delimiter.size());
                Matcher matcher = name.matcher(headers);
                if (matcher.find()) {
                    parts.put(matcher.group(1), content);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return parts;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String encrypt(String key, String plain) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ByteString.decodeHex(key).toByteArray(), "AES"),
                    new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[16 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // Seven-segment letters, so no font is needed; g 2 and 3 ask for the night colours.
    private String captcha(User user, String style) {
        StringBuilder letters = new StringBuilder();
        BufferedImage image = new BufferedImage(160, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        boolean night = style.equals("2") || style.equals("3");
        g.setColor(night ? Color.BLACK : Color.WHITE);
        g.fillRect(0, 0, 160, 64);
        g.setColor(night ? Color.WHITE : Color.BLACK);
        for (int i = 0; i < 5; i++) {
            int letter = RANDOM.nextInt(LETTERS.length());
            letters.append(LETTERS.charAt(letter));
            int x = 10 + i * 30, y = 10, w = 20, h = 44, t = 4;
            int s = SEGMENTS[letter];
            if ((s & 1) != 0) g.fillRect(x, y, w, t);
            if ((s & 2) != 0) g.fillRect(x + w - t, y, t, h / 2);
            if ((s & 4) != 0) g.fillRect(x + w - t, y + h / 2, t, h / 2);
            if ((s & 8) != 0) g.fillRect(x, y + h - t, w, t);
            if ((s & 16) != 0) g.fillRect(x, y + h / 2, t, h / 2);
            if ((s & 32) != 0) g.fillRect(x, y, t, h / 2);
            if ((s & 64) != 0) g.fillRect(x, y + h / 2 - t / 2, w, t);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String name = hex(16);
        captchas.put(name, png.toByteArray());
        user.answer = letters.toString();
        answer = user.answer;
        return name;
    }

    private void pair(User a, User b) {
        a.peer = b;
        b.peer = a;
        String first = hex(16);
        String second = hex(16);
        for (User u : new User[] {a, b}) {
            u.call = false;
            u.mode = null;
            u.send("s", "0", "a", "1", "i", encrypt(u.exchange, first), "f", encrypt(u.exchange, second));
            u.send("s", "16", "t", "[\"0\",\"1\",\"1\",\"1\",\"1\"]");
        }
    }

    final class User extends WebSocketListener {
        final String exchange = hex(16);
        final String session = hex(16);
        final String room = String.valueOf(100000 + RANDOM.nextInt(900000));
        final String id = hex(8);
        final String token = hex(8);
        WebSocket socket;
        User peer;
        boolean call;
        String mode;
        String answer;
        boolean gone;

        void send(String... pairs) {
            JSONObject frame = new JSONObject();
            try {
                for (int i = 0; i < pairs.length; i += 2) {
                    frame.put(pairs[i], pairs[i + 1]);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            socket.send(frame.toString());
        }

        void toPeer(String... pairs) {
            if (peer != null) {
                peer.send(pairs);
            }
        }

        private void part() {
            random.remove(this);
            rooms.values().remove(this);
            if (peer != null) {
                peer.peer = null;
                peer = null;
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (ChatServer.this) {
                socket = webSocket;
                users.put(id, this);
                send("k", exchange, "v", session, "r", room, "u", id, "x", token);
                send("s", "0", "a", "0");
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (ChatServer.this) {
                try {
                    handle(new JSONObject(text));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private void handle(JSONObject o) throws JSONException {
            String s = o.optString("s");
            switch (o.getString("l")) {
                case "0":
                    toPeer("s", "5", "a", s);
                    return;
                case "1":
                    if (peer != null) {
                        signal(s, o);
                    }
                    return;
                case "2":
                    toPeer("s", "4", "m", o.getString("t"));
                    return;
                case "3": {
                    if (peer != null) {
                        peer.send("s", "9");
                    }
                    part();
                    // Room keys match whatever their case, as the waiting screen shows them lower-cased.
                    String g = o.getString("g").toLowerCase(Locale.ROOT);
                    User waiting = o.getString("p").equals("0") ? rooms.remove(g)
                            : random.isEmpty() ? null : random.remove(0);
                    if (waiting != null) {
                        pair(this, waiting);
                        return;
                    }
                    if (o.getString("p").equals("0")) {
                        rooms.put(g, this);
                    } else {
                        random.add(this);
                    }
                    send("s", "2");
                    return;
                }
                case "4":
                    toPeer("s", "9");
                    part();
                    return;
                case "6": {
                    String reply = o.optString("r").trim();
                    switch (s) {
                        case "1":
                        case "3":
                            send("s", "12", "i", "1", "r", captcha(this, o.optString("g")));
                            return;
                        case "2":
                        case "4":
                            if (!reply.equalsIgnoreCase(answer == null ? "" : answer)) {
                                send("s", "12", "i", "3", "r", captcha(this, o.optString("g")));
                                return;
                            }
                            answer = null;
                            if (s.equals("4")) {
                                send("s", "12", "i", "4");
                                return;
                            }
                            send("s", "12", "i", "2");
                            toPeer("s", "13");
                            part();
                            return;
                    }
                }
            }
        }

        // l=1: the secret panel (s=0) and the call signalling relayed to the peer as s=14.
        private void signal(String s, JSONObject o) throws JSONException {
            switch (s) {
                case "0":
                    secret(o.getString("d"));
                    return;
                case "1":
                    peer.send("s", "14", "t", "1", "m", o.getString("x"));
                    return;
                case "2":
                    peer.send("s", "14", "t", "2", "m", o.getString("x"));
                    return;
                case "3":
                    peer.send("s", "14", "t", "3", "m", o.getString("d"), "p", o.getString("p"), "x", o.getString("x"));
                    return;
                case "4":
                    // Both sides have built their connection before either is asked for the offer.
                    mode = o.getString("x");
                    if (peer.mode != null) {
                        send("s", "14", "t", "4", "x", peer.mode);
                        peer.send("s", "14", "t", "4", "x", mode);
                    }
                    return;
                case "5":
                    peer.send("s", "14", "t", "7", "x", o.getString("x"));
                    return;
                case "6":
                    if (call) {
                        peer.send("s", "14", "t", "5");
                        call = peer.call = false;
                    }
                    return;
                case "7":
                    peer.send("s", "14", "t", "11");
                    return;
                case "8":
                    peer.send("s", "14", "t", "10");
                    return;
            }
        }

        // d: 1 talk, 5 call, 2 cast (the peer watches), 3 watch (the peer casts), 9 lock.
        private void secret(String d) {
            String mine;
            String his;
            switch (d) {
                case "1":
                    mine = his = "1";
                    break;
                case "5":
                    mine = his = "5";
                    break;
                case "2":
                    mine = "3";
                    his = "2";
                    break;
                case "3":
                    mine = "2";
                    his = "3";
                    break;
                case "9":
                    send("s", "17");
                    return;
                default:
                    return;
            }
            if (call) {
                return;
            }
            call = peer.call = true;
            mode = peer.mode = null;
            send("s", "15", "a", mine, "t", "0", "e", token);
            peer.send("s", "15", "a", his, "t", "1", "e", peer.token);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            left();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            left();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            left();
        }

        private void left() {
            synchronized (ChatServer.this) {
                if (gone) {
                    return;
                }
                gone = true;
                users.remove(id);
                if (peer != null) {
                    peer.send("s", "0", "a", call ? "3" : "2", "i", "0");
                }
                part();
            }
        }
    }
}
