/*
 * Keeps one WebSocket connection to a configured relay server and turns the newline-separated JSON
 * it sends into a bounded chat history, per-platform viewer counts and per-platform statuses that
 * other code reads through the static getters. refresh is the periodic entry point: it compares
 * the current settings key with the key the socket was opened with, disconnects when the relay
 * should be off or the settings changed, and calls connect once the retry time has passed. connect
 * opens the socket asynchronously, and RelayListener assembles text frames in the shared buffer
 * before passing each line to handleMessage. Failures go through markFailed, which schedules a
 * retry with growing backoff, while disconnect clears all connection and platform state.
 */
package com.tornevan.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ChatRelay {

    private static final String[] NO_STRINGS = new String[0];
    private static final EmoteRange[] NO_EMOTES = new EmoteRange[0];
    /**
     * Declared public and constant, but nothing in this class reads it.
     */
    public static final boolean DEBUG = false;

    // Status of a single platform.
    public static final int STATUS_OFF = 0;
    public static final int STATUS_WAIT = 1;
    public static final int STATUS_ON = 2;
    public static final int STATUS_ERR = 3;

    /**
     * Cap on the lines deque; handleMessage drops the oldest entries once it holds more than this.
     */
    private static final int MAX_LINES = 200;

    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * Shared between the socket callback thread that appends and the readers that copy, so every
     * access synchronizes on the deque itself.
     */
    private static final Deque<ChatLine> lines = new ArrayDeque<>();

    /** Viewer counts. -1 = not present yet, >= 0 = current count. */
    private static volatile long twitchViewers = -1;
    private static volatile long youtubeViewers = -1;
    private static volatile long tiktokViewers = -1;

    /** Per-platform status, see STATUS_* constants. */
    private static volatile int twitchStatus = STATUS_OFF;
    private static volatile int youtubeStatus = STATUS_OFF;
    private static volatile int tiktokStatus = STATUS_OFF;

    private ChatRelay()
    {
    }

    /**
     * Returns one of the private STATE_* values: 0 off, 1 connecting, 2 connected, 3 failed.
     */
    public static int getState()
    {
        return state;
    }

    /**
     * Empty while off; otherwise a short message set by connect or markFailed, for example
     * "Connected" or "Can't reach server".
     */
    public static String getStatusText()
    {
        return statusText;
    }

    public static long getTwitchViewers()
    {
        return twitchViewers;
    }

    public static long getYoutubeViewers()
    {
        return youtubeViewers;
    }

    public static long getTiktokViewers()
    {
        return tiktokViewers;
    }

    public static int getTwitchStatus()
    {
        return twitchStatus;
    }

    public static int getYoutubeStatus()
    {
        return youtubeStatus;
    }

    public static int getTiktokStatus()
    {
        return tiktokStatus;
    }

    /** Sum of all platforms that report a viewer count; 0 if none yet. */
    public static long getTotalViewers()
    {
        // Negative counts mean "not reported" and are skipped. For example, twitch 120, youtube -1
        // and tiktok 30 give 150.
        long total = 0;
        if (twitchViewers >= 0)
        {
            total += twitchViewers;
        }
        if (youtubeViewers >= 0)
        {
            total += youtubeViewers;
        }
        if (tiktokViewers >= 0)
        {
            total += tiktokViewers;
        }
        return total;
    }

    /** Returns up to {@code count} of the most recent lines, oldest first. */
    public static ChatLine[] getRecentLines(int count)
    {
        synchronized (lines)
        {
            int size = lines.size();
            // count must not be negative, because the array below is sized from it. With 5 stored
            // lines and count 3, take is 3 and skip is 2, so the last three lines are returned in
            // their stored order.
            int take = Math.min(count, size);
            ChatLine[] out = new ChatLine[take];
            int skip = size - take;
            int index = 0;
            int outIndex = 0;
            // An ArrayDeque cannot be indexed, so the loop walks from the oldest entry and skips
            // the first size - take elements.
            for (ChatLine line : lines)
            {
                if (index++ < skip)
                {
                    continue;
                }
                out[outIndex++] = line;
            }
            return out;
        }
    }

    /** Current stored line count. */
    public static int getLineCount()
    {
        synchronized (lines)
        {
            return lines.size();
        }
    }

    /** One chat message. */
    public static final class ChatLine
    {
        public final String platform;
        public final String author;
        public final String text;
        /**
         * ARGB value from parseColor, 0 (fully transparent) when the server sent no usable color.
         */
        public final int color;
        /**
         * Local receive time, not a time sent by the server.
         */
        public long timestamp;
        /** Badge roles (e.g. moderator, member). */
        public String[] badgeRoles = NO_STRINGS;
        /** Raw Twitch badge keys, e.g. "moderator/1". */
        public String[] badgeKeys = NO_STRINGS;
        /** Room id sent with the message. */
        public String roomId = "";
        /** Emote ranges inside this message. */
        public EmoteRange[] emotes = NO_EMOTES;

        ChatLine(String platform, String author, String text, int color)
        {
            this.platform = platform;
            this.author = author;
            this.text = text;
            this.color = color;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /** A contiguous emote span + emote id. */
    public static final class EmoteRange
    {
        public final int start;
        public final int end;
        public final String emoteId;

        EmoteRange(int start, int end, String emoteId)
        {
            this.start = start;
            this.end = end;
            this.emoteId = emoteId;
        }
    }

    // -----------------------------------------------------------------
    // Config helpers
    // -----------------------------------------------------------------

    private static final int STATE_OFF = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_FAILED = 3;

    /**
     * Connection state, written by the tick thread in refresh, connect and disconnect, and by
     * WebSocket callback threads through markFailed and the connect completion handler, hence
     * volatile.
     */
    private static volatile int state = STATE_OFF;
    private static volatile String statusText = "";

    /**
     * Assigned only after a handshake completes with settings that are still current, and cleared
     * by disconnect and markFailed, so a non-null value means a live, current socket.
     */
    private static volatile WebSocket socket;
    /**
     * True while a handshake is in flight. This stops refresh from starting a second connect
     * before socket is set.
     */
    private static final AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * The settings the relay should use now. connectKey is the settings the current socket was
     * opened with; a difference between them forces a reconnect.
     */
    private static volatile String settingsKey = "";
    private static volatile String connectKey = "";
    /**
     * Epoch millis before which refresh will not reconnect. It is set by markFailed and reset to 0
     * by disconnect, which allows an immediate retry.
     */
    private static long retryAt;
    private static int backoffSeconds;

    /** Tick loop: decide whether to be online, and connect when it is time. */
    public static void refresh()
    {
        // Online while stream chat is on and at least one channel is set.
        boolean active = ClientSettings.streamEnabled && hasChannel();
        // The key is built only while active, so an inactive relay always has an empty key.
        settingsKey = active ? buildSettingsKey() : "";

        if (!active)
        {
            // The state check also covers a failed or connecting relay with no socket, so leaving
            // the active state always resets the status text and backoff.
            if (socket != null || state != STATE_OFF)
            {
                disconnect("off");
            }
            return;
        }

        // A change to the server or to any channel changes the key, so the old socket is closed
        // and a new one is opened below on this same tick.
        if (socket != null && !settingsKey.equals(connectKey))
        {
            disconnect("reconnect");
        }

        if (socket == null && !connecting.get())
        {
            long now = System.currentTimeMillis();
            if (now >= retryAt)
            {
                connect();
            }
        }
    }

    private static boolean hasChannel()
    {
        return !ClientSettings.streamTwitch.trim().isEmpty()
                || !ClientSettings.streamYoutube.trim().isEmpty()
                || !ClientSettings.streamTiktok.trim().isEmpty();
    }

    private static String buildSettingsKey()
    {
        // Joins the server and the trimmed channel names with "|", so a change to any one of them
        // gives a different key.
        return ClientSettings.streamServer + "|"
                + ClientSettings.streamTwitch.trim() + "|"
                + ClientSettings.streamYoutube.trim() + "|"
                + ClientSettings.streamTiktok.trim();
    }

    // -----------------------------------------------------------------
    // Connection
    // -----------------------------------------------------------------

    private static URI buildUri()
    {
        String base = ClientSettings.streamServer.trim();
        StringBuilder query = new StringBuilder();
        // Only channels that are not blank become parameters; with none, the URL is the bare
        // server base with no "?".
        appendQueryParam(query, "twitch", ClientSettings.streamTwitch);
        appendQueryParam(query, "youtube", ClientSettings.streamYoutube);
        appendQueryParam(query, "tiktok", ClientSettings.streamTiktok);
        String url = base + (query.length() > 0 ? "?" + query : "");
        // URI.create throws on malformed syntax; connect catches this and reports "Bad server
        // URL".
        return URI.create(url);
    }

    private static void appendQueryParam(StringBuilder query, String name, String val)
    {
        val = val == null ? "" : val.trim();
        if (val.isEmpty())
        {
            return;
        }
        if (query.length() > 0)
        {
            query.append('&');
        }
        query.append(name).append('=').append(urlEncode(val));
    }

    private static String urlEncode(String text)
    {
        StringBuilder out = new StringBuilder();
        // Percent-encodes every UTF-8 byte outside the unreserved set (letters, digits, "-", "_",
        // ".", "~"). A space, byte 0x20, becomes "%20", and Character.forDigit gives lowercase hex
        // digits, so byte 0xC3 becomes "%c3".
        for (byte raw : text.getBytes(StandardCharsets.UTF_8))
        {
            int code = raw & 0xFF;
            if ((code >= 'A' && code <= 'Z')
                    || (code >= 'a' && code <= 'z')
                    || (code >= '0' && code <= '9')
                    || code == '-' || code == '_' || code == '.' || code == '~')
            {
                out.append((char) code);
            }
            else
            {
                out.append('%').append(Character.forDigit(code >> 4, 16))
                        .append(Character.forDigit(code & 0xF, 16));
            }
        }
        return out.toString();
    }

    private static void connect()
    {
        // Sets the in-flight flag atomically, so only one handshake can run at a time; every exit
        // path below clears it again.
        if (!connecting.compareAndSet(false, true))
        {
            return;
        }
        // The key is captured here so the completion handler can tell whether the settings changed
        // while the handshake was in flight.
        final String openingKey = settingsKey;
        connectKey = openingKey;
        state = STATE_CONNECTING;
        statusText = "Connecting…";
        resetStatus();
        // Drops any partial frame left by the previous socket, so it cannot prefix the first
        // message of the new one.
        synchronized (buffer)
        {
            buffer.setLength(0);
        }

        URI uri;
        try
        {
            uri = buildUri();
        }
        catch (Exception e)
        {
            connecting.set(false);
            markFailed("Bad server URL");
            return;
        }

        final WebSocket.Listener listener = new RelayListener();
        client.newWebSocketBuilder()
                .buildAsync(uri, listener)
                .whenComplete((ws, err) ->
                {
                    // The flag is cleared before any outcome, so a failed or stale attempt never
                    // blocks the next refresh.
                    connecting.set(false);
                    if (err != null)
                    {
                        markFailed("Can't reach server");
                        return;
                    }
                    // Settings changed or streaming was turned off during the handshake, so the
                    // new socket is closed at once and never stored; a later refresh connects
                    // again with the current key.
                    if (!openingKey.equals(settingsKey) || !ClientSettings.streamEnabled)
                    {
                        try { ws.sendClose(WebSocket.NORMAL_CLOSURE, "stale"); } catch (Exception ignored) { }
                        return;
                    }
                    socket = ws;
                    state = STATE_CONNECTED;
                    statusText = "Connected";
                    // A successful connection resets the backoff, so the next failure waits 3
                    // seconds again.
                    backoffSeconds = 0;
                });
    }

    private static void markFailed(String why)
    {
        state = STATE_FAILED;
        statusText = why;
        // Clearing socket lets refresh start a new connect once retryAt passes.
        socket = null;
        // The delay doubles from 3 seconds up to a 30-second cap: 3, 6, 12, 24, 30, 30 and so on.
        backoffSeconds = Math.min(30, backoffSeconds == 0 ? 3 : backoffSeconds * 2);
        retryAt = System.currentTimeMillis() + backoffSeconds * 1000L;
    }

    private static void disconnect(String reason)
    {
        WebSocket ws = socket;
        // socket is cleared before the close is sent, so the close callback for this socket no
        // longer matches it and does not call markFailed.
        socket = null;
        state = STATE_OFF;
        statusText = "";
        resetStatus();
        connectKey = "";
        backoffSeconds = 0;
        retryAt = 0;
        if (ws != null)
        {
            try { ws.sendClose(WebSocket.NORMAL_CLOSURE, reason); } catch (Exception ignored) { }
        }
    }

    private static void resetStatus()
    {
        twitchViewers = youtubeViewers = tiktokViewers = -1;
        twitchStatus = youtubeStatus = tiktokStatus = STATUS_OFF;
    }

    // -----------------------------------------------------------------
    // Protocol
    // -----------------------------------------------------------------

    public static void clearLines()
    {
        synchronized (lines)
        {
            lines.clear();
        }
    }

    private static void handleMessage(String json)
    {
        JsonObject obj;
        try
        {
            // Malformed JSON, or JSON that is not an object, is dropped without any effect.
            obj = JsonParser.parseString(json).getAsJsonObject();
        }
        catch (Exception e)
        {
            return;
        }

        // getJsonString returns "" for a missing type, which matches no case, so unknown message
        // types are ignored.
        switch (getJsonString(obj, "type"))
        {
            case "chat":
            {
                String platform = getJsonString(obj, "platform");
                String user = getJsonString(obj, "name");
                String text = getJsonString(obj, "text");
                // Empty chat text is dropped before any badge or emote parsing.
                if (text.isEmpty())
                {
                    return;
                }
                int argb = parseColor(getJsonString(obj, "color"));
                ChatLine line = new ChatLine(platform, user, text, argb);
                line.roomId = getJsonString(obj, "roomId");
                parseBadges(obj, platform, line);
                line.emotes = parseEmotes(getJsonString(obj, "emotes"));
                synchronized (lines)
                {
                    lines.addLast(line);
                    // Keeps only the newest MAX_LINES messages, dropping from the oldest end.
                    while (lines.size() > MAX_LINES)
                    {
                        lines.removeFirst();
                    }
                }
                // Called after the lock is released, so SpinGame.onMessage runs without holding
                // the lines lock.
                SpinGame.onMessage(platform, user, text);
                break;
            }
            case "viewers":
            {
                // A missing or non-primitive count stores -1, which returns that platform to "not
                // reported". An unknown platform changes nothing.
                long count = obj.has("count") && obj.get("count").isJsonPrimitive()
                        ? obj.get("count").getAsLong() : -1L;
                switch (getJsonString(obj, "platform"))
                {
                    case "twitch": twitchViewers = count; break;
                    case "youtube": youtubeViewers = count; break;
                    case "tiktok": tiktokViewers = count; break;
                }
                break;
            }
            case "status":
            {
                int status;
                switch (getJsonString(obj, "state"))
                {
                    case "wait": status = STATUS_WAIT; break;
                    case "on": status = STATUS_ON; break;
                    case "err": status = STATUS_ERR; break;
                    // Any state other than wait, on or err, including a missing one, counts as
                    // off.
                    default: status = STATUS_OFF; break;
                }
                switch (getJsonString(obj, "platform"))
                {
                    case "twitch": twitchStatus = status; break;
                    case "youtube": youtubeStatus = status; break;
                    case "tiktok": tiktokStatus = status; break;
                }
                break;
            }
        }
    }

    private static void parseBadges(JsonObject obj, String platform, ChatLine line)
    {
        try
        {
            if ("twitch".equals(platform))
            {
                String raw = getJsonString(obj, "badges");
                if (raw.isEmpty())
                {
                    return;
                }
                // A twitch badge string such as "moderator/1,subscriber/12" gives the keys
                // ["moderator/1", "subscriber/12"] and the roles ["moderator", "subscriber"].
                String[] parts = raw.split(",");
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> roles = new ArrayList<>();
                for (String part : parts)
                {
                    part = part.trim();
                    if (part.isEmpty())
                    {
                        continue;
                    }
                    keys.add(part);
                    int slash = part.indexOf('/');
                    // A part with no slash, or one that starts with a slash, keeps the whole part
                    // as its role.
                    roles.add(slash > 0 ? part.substring(0, slash) : part);
                }
                // The arrays are assigned only after the loop, so a failure partway leaves the
                // line's badge fields empty.
                line.badgeKeys = keys.toArray(new String[0]);
                line.badgeRoles = roles.toArray(new String[0]);
            }
            else if (obj.has("badges") && obj.get("badges").isJsonArray())
            {
                JsonArray arr = obj.getAsJsonArray("badges");
                ArrayList<String> roles = new ArrayList<>();
                for (int index = 0; index < arr.size(); index++)
                {
                    String role = arr.get(index).getAsString();
                    // Other platforms send badges as a JSON array; "mod" and "sub" are mapped to
                    // the twitch-style names "moderator" and "member", and other roles pass
                    // through unchanged.
                    roles.add("mod".equalsIgnoreCase(role) ? "moderator"
                            : "sub".equalsIgnoreCase(role) ? "member" : role);
                }
                line.badgeRoles = roles.toArray(new String[0]);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /** Parses an emote tag ("id:start-end,start-end/id:...") into ranges. */
    private static EmoteRange[] parseEmotes(String raw)
    {
        if (raw == null || raw.isEmpty())
        {
            return NO_EMOTES;
        }
        ArrayList<EmoteRange> out = new ArrayList<>();
        try
        {
            // For "25:0-4,12-16/1902:6-10" the result after sorting is (0,4,25), (6,10,1902),
            // (12,16,25). Groups without an id before the colon, and ranges without a number
            // before the dash, are skipped.
            for (String grp : raw.split("/"))
            {
                int colon = grp.indexOf(':');
                if (colon <= 0)
                {
                    continue;
                }
                String id = grp.substring(0, colon);
                for (String range : grp.substring(colon + 1).split(","))
                {
                    int dash = range.indexOf('-');
                    if (dash <= 0)
                    {
                        continue;
                    }
                    int start = Integer.parseInt(range.substring(0, dash).trim());
                    int end = Integer.parseInt(range.substring(dash + 1).trim());
                    if (end >= start)
                    {
                        out.add(new EmoteRange(start, end, id));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // One non-numeric bound drops all emotes for the message, not only the bad range.
            return NO_EMOTES;
        }
        out.sort((first, second) -> Integer.compare(first.start, second.start));
        return out.toArray(new EmoteRange[0]);
    }

    // -----------------------------------------------------------------

    private static final class RelayListener implements WebSocket.Listener
    {
        @Override
        public void onOpen(WebSocket webSocket)
        {
            // The Java WebSocket delivers messages only after request; one is requested at a time,
            // and onText asks for the next one.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
        {
            // A message may arrive in several parts: accumulate until the last, then split on newlines.
            synchronized (buffer)
            {
                // The text is copied into the buffer because returning null from onText allows the
                // library to reuse data once the method returns.
                buffer.append(data);
                if (last)
                {
                    String whole = buffer.toString();
                    buffer.setLength(0);
                    // One complete message may hold several JSON objects separated by newlines,
                    // and each one is handled on its own.
                    for (String part : whole.split("\n"))
                    {
                        part = part.trim();
                        if (!part.isEmpty())
                        {
                            handleMessage(part);
                        }
                    }
                }
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
        {
            // The identity check ignores callbacks from sockets that were replaced or closed by
            // disconnect, so they cannot mark the current connection failed.
            if (webSocket == socket)
            {
                markFailed("Disconnected");
            }
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error)
        {
            if (webSocket == socket)
            {
                markFailed("Connection lost");
            }
        }
    }

    /**
     * Holds the parts of a text message until its last part arrives. connect clears it, and onText
     * takes its lock.
     */
    private static final StringBuilder buffer = new StringBuilder();

    // -----------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------

    private static String getJsonString(JsonObject obj, String key)
    {
        try
        {
            // Missing keys and JSON null give "". A value that cannot be read as a string, such as
            // an object, also gives "" through the catch.
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /** Parses "#RRGGBB" into 0xAARRGGBB; falls back to transparent on bad input. */
    private static int parseColor(String hex)
    {
        if (hex == null)
        {
            return 0x00000000;
        }
        hex = hex.trim();
        if (hex.startsWith("#"))
        {
            hex = hex.substring(1);
        }
        if (hex.length() != 6)
        {
            return 0x00000000;
        }
        try
        {
            // "#FF8800" becomes 0xFFFF8800 with full alpha; "abc" fails the length check and gives
            // 0, fully transparent.
            return 0xFF000000 | Integer.parseInt(hex, 16);
        }
        catch (Exception e)
        {
            return 0x00000000;
        }
    }
}
