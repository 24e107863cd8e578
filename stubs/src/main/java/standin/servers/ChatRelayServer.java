/*
 * Stand-in for the stream chat relay (ClientSettings.streamServer, read by ChatRelay): a minimal
 * WebSocket server (RFC 6455 handshake, unmasked text frames out; masked frames in, answering close
 * and ping) on a plain ServerSocket at 127.0.0.1. It accepts any path and query (ChatRelay sends
 * ?twitch=..&youtube=..&tiktok=..) and sends to every connected client the lines the console gives
 * it: send(rawLine) as is, or chat / viewers / status built as the JSON objects ChatRelay parses.
 * stop() closes the listening socket and every client; start() listens again on the same port.
 */
package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ChatRelayServer {
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int OP_CONT = 0x0, OP_TEXT = 0x1, OP_BINARY = 0x2, OP_CLOSE = 0x8, OP_PING = 0x9, OP_PONG = 0xA;

    private volatile int port;
    private ServerSocket listener;
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();

    /** port 0 picks a free port on the first start; later starts reuse the port that was picked. */
    ChatRelayServer(int port) {
        this.port = port;
    }

    /** Starts listening (again), on the same port as before once one was picked. */
    public synchronized void start() throws IOException {
        if (listener != null) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        port = s.getLocalPort();
        listener = s;
        Thread t = new Thread(() -> acceptLoop(s), "stand-in relay accept");
        t.setDaemon(true);
        t.start();
    }

    /** Stops listening and closes every client (close frame 1001 "going away", then the socket). */
    public synchronized void stop() {
        if (listener == null) return;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        listener = null;
        for (Client c : clients) c.close(1001, "going away");
        clients.clear();
    }

    public synchronized boolean isRunning() {
        return listener != null;
    }

    public int port() {
        return port;
    }

    /** The address to put in ClientSettings.streamServer. */
    public String url() {
        return "ws://127.0.0.1:" + port + "/chat";
    }

    public int clientCount() {
        return clients.size();
    }

    /** The request target (path and query) each connected client opened, e.g. "/chat?twitch=foo". */
    public List<String> clientTargets() {
        List<String> out = new ArrayList<>();
        for (Client c : clients) out.add(c.target);
        return out;
    }

    /** Sends one text message, exactly as given, to every connected client; returns how many got it. */
    public int send(String rawLine) {
        int n = 0;
        for (Client c : clients) {
            if (c.sendText(rawLine)) n++;
        }
        return n;
    }

    /** {"type":"chat","platform":..,"name":..,"text":..} */
    public int chat(String platform, String name, String text) {
        return chat(platform, name, text, "", "", "", "");
    }

    /**
     * {"type":"chat",...} with all fields. color "#RRGGBB" (or ""); badges for twitch a comma list of
     * set/version ("moderator/1,subscriber/12"), for other platforms a comma list of roles sent as a
     * JSON array ("mod,sub"); emotes a Twitch emote tag ("25:0-4,12-16/1902:6-10"); roomId the
     * channel id TwitchBadges uses for channel badges. Empty values are left out.
     */
    public int chat(String platform, String name, String text, String color, String badges, String emotes, String roomId) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "chat");
        o.addProperty("platform", platform);
        o.addProperty("name", name);
        o.addProperty("text", text);
        if (!color.isEmpty()) o.addProperty("color", color);
        if (!badges.isEmpty()) {
            if ("twitch".equals(platform)) {
                o.addProperty("badges", badges);
            } else {
                JsonArray roles = new JsonArray();
                for (String r : badges.split(",")) {
                    if (!r.isBlank()) roles.add(r.trim());
                }
                o.add("badges", roles);
            }
        }
        if (!emotes.isEmpty()) o.addProperty("emotes", emotes);
        if (!roomId.isEmpty()) o.addProperty("roomId", roomId);
        return send(o.toString());
    }

    /** {"type":"viewers","platform":..,"count":n} */
    public int viewers(String platform, long count) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "viewers");
        o.addProperty("platform", platform);
        o.addProperty("count", count);
        return send(o.toString());
    }

    /** {"type":"status","platform":..,"state":..}; ChatRelay knows wait, on and err (anything else is off). */
    public int status(String platform, String state) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "status");
        o.addProperty("platform", platform);
        o.addProperty("state", state);
        return send(o.toString());
    }

    // -----------------------------------------------------------------

    private void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            Socket socket;
            try {
                socket = s.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(() -> serve(socket), "stand-in relay client");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket socket) {
        Client c = null;
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            List<String> head = readHead(in);
            if (head.isEmpty()) {
                socket.close();
                return;
            }
            String[] requestLine = head.get(0).split(" ");
            String key = header(head, "sec-websocket-key");
            String upgrade = header(head, "upgrade");
            if (requestLine.length < 3 || !requestLine[0].equals("GET") || key == null
                    || upgrade == null || !upgrade.equalsIgnoreCase("websocket")) {
                out.write(("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
                socket.close();
                return;
            }
            out.write(("HTTP/1.1 101 Switching Protocols\r\n"
                    + "Upgrade: websocket\r\n"
                    + "Connection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            c = new Client(socket, out, requestLine[1]);
            synchronized (this) {
                // A stop() that ran while this handshake was in progress closes this client too.
                if (listener == null) {
                    c.close(1001, "going away");
                    return;
                }
                clients.add(c);
            }
            readFrames(c, new DataInputStream(in));
        } catch (IOException ignored) {
        } finally {
            if (c != null) clients.remove(c);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The request line and header lines, up to the empty line. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int total = 0;
        for (int b; (b = in.read()) != -1; ) {
            if (++total > 16384) throw new IOException("request head too long");
            if (b == '\n') {
                String l = line.toString(StandardCharsets.ISO_8859_1);
                if (l.endsWith("\r")) l = l.substring(0, l.length() - 1);
                if (l.isEmpty()) return lines;
                lines.add(l);
                line.reset();
            } else {
                line.write(b);
            }
        }
        return List.of();
    }

    private static String header(List<String> head, String name) {
        for (int i = 1; i < head.size(); i++) {
            String l = head.get(i);
            int colon = l.indexOf(':');
            if (colon > 0 && l.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals(name)) {
                return l.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String accept(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + WS_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads client frames until close or end of stream: close is answered and ends, ping gets a pong. */
    private static void readFrames(Client c, DataInputStream in) throws IOException {
        while (true) {
            int b0, b1;
            try {
                b0 = in.readUnsignedByte();
                b1 = in.readUnsignedByte();
            } catch (EOFException e) {
                return;
            }
            int opcode = b0 & 0x0F;
            long len = b1 & 0x7F;
            if (len == 126) len = in.readUnsignedShort();
            else if (len == 127) len = in.readLong();
            if (len < 0 || len > (1 << 20)) {
                c.close(1009, "too big");
                return;
            }
            byte[] mask = new byte[4];
            if ((b1 & 0x80) != 0) in.readFully(mask);
            byte[] payload = new byte[(int) len];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
            switch (opcode) {
                case OP_CLOSE -> {
                    int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8 | (payload[1] & 0xFF)) : 1000;
                    c.close(code, "");
                    return;
                }
                case OP_PING -> c.sendFrame(OP_PONG, payload);
                case OP_TEXT, OP_BINARY, OP_CONT, OP_PONG -> {
                    // ChatRelay sends no data; anything else is read and dropped.
                }
                default -> {
                    c.close(1002, "bad opcode");
                    return;
                }
            }
        }
    }

    private static final class Client {
        final Socket socket;
        final OutputStream out;
        final String target;
        private boolean closed;

        Client(Socket socket, OutputStream out, String target) {
            this.socket = socket;
            this.out = out;
            this.target = target;
        }

        boolean sendText(String text) {
            return sendFrame(OP_TEXT, text.getBytes(StandardCharsets.UTF_8));
        }

        /** One unmasked, final frame; false if the client is gone. */
        synchronized boolean sendFrame(int opcode, byte[] payload) {
            if (closed) return false;
            try {
                ByteArrayOutputStream f = new ByteArrayOutputStream(payload.length + 10);
                f.write(0x80 | opcode);
                if (payload.length < 126) {
                    f.write(payload.length);
                } else if (payload.length < 65536) {
                    f.write(126);
                    f.write(payload.length >>> 8);
                    f.write(payload.length);
                } else {
                    f.write(127);
                    for (int i = 7; i >= 0; i--) f.write((int) ((long) payload.length >>> (8 * i)));
                }
                f.write(payload);
                out.write(f.toByteArray());
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /** Sends a close frame (once) and closes the socket. */
        void close(int code, String reason) {
            byte[] r = reason.getBytes(StandardCharsets.UTF_8);
            byte[] payload = new byte[2 + r.length];
            payload[0] = (byte) (code >>> 8);
            payload[1] = (byte) code;
            System.arraycopy(r, 0, payload, 2, r.length);
            sendFrame(OP_CLOSE, payload);
            synchronized (this) {
                closed = true;
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
