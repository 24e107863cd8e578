/*
 * Holds the shared now-playing state, updated from other threads and read by the HUD: the latest
 * PlaybackState, a predictor clock that smooths the position, the lyrics list with its key and
 * status, and two alternating album-art textures. applyPlayback swaps in each poll, folds it into
 * the clock, and drops lyrics that belong to another track. LyricsFetcher reports its outcome
 * through markLoading, applyLyrics and setStatus. Fields are volatile and written without locks,
 * so readers take the lyrics reference once before indexing it. Cover images are decoded on the
 * calling thread and registered as textures on the render thread.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Shared "now playing" state: the latest playback snapshot, a smoothed
 * position clock, the loaded lyrics with their lookup status, and the
 * album art textures.
 */
public final class NowPlaying {

    /** Which app is playing — drives the HUD label tint. */
    public enum MediaSource {
        NONE("", 0),
        SPOTIFY("Spotify", 0xFF1DB954),
        APPLE("Apple Music", 0xFFFC3C44),
        OTHER("Media", 0xFF8A93A6);

        public final String label;
        public final int color; // ARGB

        MediaSource(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    /** Immutable snapshot of the media session at one poll. */
    public static final class PlaybackState {
        private final MediaSource source;
        private final String title;
        private final String artist;
        private final boolean playing;
        private final long rawPosMs;       // position as reported
        private final long durationMs;
        private final long playingSinceMs; // when rawPosMs was captured, while playing
        private final String trackKey;

        PlaybackState(MediaSource source, String title, String artist, boolean playing,
                      long rawPosMs, long durationMs, long playingSinceMs, String trackKey) {
            this.source = source;
            this.title = title;
            this.artist = artist;
            this.playing = playing;
            this.rawPosMs = rawPosMs;
            this.durationMs = durationMs;
            this.playingSinceMs = playingSinceMs;
            this.trackKey = trackKey;
        }

        /**
         * NONE source and a blank title make hasTrack false; used as the initial state and by
         * clear.
         */
        static final PlaybackState EMPTY = new PlaybackState(MediaSource.NONE, "", "", false, 0, 0, 0, "");

        public boolean hasTrack()    { return source != MediaSource.NONE && !title.isEmpty(); }
        /** Live position: reported value advanced by wall-clock while playing. */
        public long getPositionMs() {
            // Example: 30 000 ms reported, captured 1.5 s ago while playing, gives 31 500, capped
            // at the duration and floored at 0.
            long p = rawPosMs;
            if (playing) p += System.currentTimeMillis() - playingSinceMs;
            if (durationMs > 0) p = Math.min(p, durationMs);
            return Math.max(0, p);
        }
        public MediaSource getSource() { return source; }
        public String getTitle()    { return title; }
        public String getArtist()   { return artist; }
        public boolean isPlaying()  { return playing; }
        public long getRawPosMs()   { return rawPosMs; }
        public long getDurationMs() { return durationMs; }
        public long getPlayingSinceMs() { return playingSinceMs; }
        public String getTrackKey() { return trackKey; }
    }

    private static final AtomicReference<PlaybackState> state =
            new AtomicReference<>(PlaybackState.EMPTY);

    /**
     * Wall-clock times of the last playing-to-stopped edge, stopped-to-playing edge and track
     * change, set in applyPlayback; clear also sets stoppedAtMs.
     */
    private static volatile long stoppedAtMs;
    private static volatile long startedAtMs;
    private static volatile long changedAtMs;
    /** Last moment media was reported as playing. */
    private static volatile long playingAtMs;

    /** The predictor clock: the predicted position at {@code vAt}, advancing
     *  with wall-clock time while {@code vPlaying}. */
    private static volatile long vPos;
    private static volatile long vAt;
    private static volatile boolean vPlaying;
    /** A jump bigger than this against the predicted position is a real seek. */
    private static final long SEEK_MS = 2500;

    private NowPlaying() {
    }

    /**
     * Smoothed playback position from the predictor clock: each poll moves the
     * predicted position only 1/8 of the way toward the reported one, except
     * real seeks (delta past SEEK_MS) snap immediately and a play/pause flip
     * re-bases instead of extrapolating.
     */
    public static long pos() {
        long now = System.currentTimeMillis();
        // Same extrapolation clock uses for its prediction, capped by the current snapshot's
        // duration.
        long p = vPlaying ? vPos + (now - vAt) : vPos;
        long dur = state.get().getDurationMs();
        if (dur > 0) p = Math.min(p, dur);
        return Math.max(0, p);
    }

    /** Fold one poll into the predictor clock (see pos()). */
    private static void clock(PlaybackState was, PlaybackState ps, long now) {
        boolean playing = ps.isPlaying();
        // No track, or a different key, re-bases the clock on the reported position, so smoothing
        // never carries over between tracks.
        if (!ps.hasTrack() || !ps.getTrackKey().equals(was.getTrackKey())) {
            // new track: re-base on its reported position.
            vPos = Math.max(0, ps.getPositionMs());
            vAt = now;
            vPlaying = playing && ps.hasTrack();
            return;
        }
        long predicted = vPlaying ? vPos + (now - vAt) : vPos;
        long raw = ps.getPositionMs();
        if (!playing) {
            // paused: freeze at the predicted position, ignoring the reported one
            vPos = Math.max(0, vPlaying ? predicted : vPos);
            vAt = now;
            vPlaying = false;
            return;
        }
        if (!vPlaying) {
            // resumed: keep the predicted position unless the reported one
            // is ahead by more than a seek
            vPos = raw > predicted + SEEK_MS ? raw : predicted;
            vAt = now;
            vPlaying = true;
            return;
        }
        // Example: with 40 000 predicted, a report of 40 800 gives delta 800 and moves the clock
        // to 40 100; a report of 44 000 (delta 4000) snaps straight to it.
        long delta = raw - predicted;
        if (delta > SEEK_MS || delta < -SEEK_MS) {
            vPos = Math.max(0, raw);    // real seek: follow the source
        } else {
            vPos = Math.max(0, predicted + delta / 8);
        }
        // vAt advances on every branch, so the next prediction extrapolates only from this poll.
        vAt = now;
    }

    /** Flips the predictor clock between running and frozen. */
    public static void togglePredict() {
        long t = System.currentTimeMillis();
        if (vPlaying) {
            // Freezing folds the elapsed time into vPos. Resuming only moves vAt, so the clock
            // carries on from the frozen position.
            vPos = Math.max(0, vPos + (t - vAt));
            vAt = t;
            vPlaying = false;
        } else {
            vAt = t;
            vPlaying = true;
        }
    }

    public static PlaybackState getState()    { return state.get(); }
    public static boolean isPlaying()         { return state.get().isPlaying(); }
    public static long getStoppedAtMs()       { return stoppedAtMs; }
    public static long getStartedAtMs()       { return startedAtMs; }
    public static long getChangedAtMs()       { return changedAtMs; }
    public static long getPlayingAtMs()       { return playingAtMs; }

    /** True while playing, or for 4 s after a track stopped playing. */
    public static boolean isActive() {
        PlaybackState s = state.get();
        if (s.isPlaying()) return true;
        // stoppedAtMs changes only on a playing-to-stopped edge or in clear. A track that was
        // never playing here uses the older stored time, or 0, which is long past.
        return s.hasTrack() && System.currentTimeMillis() - stoppedAtMs < 4000;
    }

    /** Stores a newly polled state (nonnull) and updates the clock and timestamps. */
    static void applyPlayback(PlaybackState ps) {
        // getAndSet returns the previous snapshot atomically, and clock needs it to tell a new
        // track from the same one.
        PlaybackState was = state.getAndSet(ps);
        long now = System.currentTimeMillis();
        clock(was, ps, now);
        // Moves only when a track appears or its key changes; switching to no track keeps the old
        // time.
        if (ps.hasTrack() && (!was.hasTrack() || !ps.getTrackKey().equals(was.getTrackKey()))) {
            changedAtMs = now;
        }
        if (ps.isPlaying()) playingAtMs = now;
        if (was.isPlaying() && !ps.isPlaying()) {
            stoppedAtMs = now;
        }
        if (!was.isPlaying() && ps.isPlaying()) startedAtMs = now;
        // Clear lyrics as soon as the track CHANGES (not only once it stops).
        if (!ps.getTrackKey().equals(lyricsKey)) {
            // The check also runs when the new snapshot has no track, unless lyricsKey is empty
            // too. LOADING and MISSING are left alone.
            lyrics = List.of();
            // Drop a stale verdict too, so the previous track's result isn't shown.
            if (status == SYNCED || status == PLAIN) status = IDLE;
        }
    }

    // ---- lyrics status ----
    public static final int IDLE = 0;     // nothing requested
    public static final int LOADING = 1;  // fetch running
    public static final int SYNCED = 2;   // lyrics loaded

    public static boolean hasLyrics(){
        return !lyrics.isEmpty();
    }

    public static List<LyricsFetcher.LyricLine> getLyrics() {
        return lyrics;
    }

    public static int getLyricCount() {
        return lyrics.size();
    }

    /** Index of the last line starting at or before {@code posMs}, or -1. */
    public static int indexAt(long posMs) {
        // Linear scan that stops at the first line later than posMs, relying on time order as
        // parseLrc and estimateLines produce it. Example: times 0, 5000 and 9000 with posMs 6000
        // give 1; a position before the first line gives -1.
        List<LyricsFetcher.LyricLine> l = lyrics;
        int result = -1;
        int i = 0;
        while (i < l.size() && l.get(i).timeMs() <= posMs) {
            result = i++;
        }
        return result;
    }

    public static String getLineText(int i) {
        List<LyricsFetcher.LyricLine> l = lyrics;
        // Out-of-range indexes, including -1 from indexAt, give an empty string instead of
        // throwing.
        return (i >= 0 && i < l.size()) ? l.get(i).text() : "";
    }

    public static long getLineTimeMs(int i) {
        List<LyricsFetcher.LyricLine> l = lyrics;
        return (i >= 0 && i < l.size()) ? l.get(i).timeMs() : -1;
    }

    /** Reset the playback state to empty; loaded lyrics are kept. */
    static void clear() {
        // Lyrics, their key and their status are untouched; the next applyPlayback with a
        // different key clears them.
        PlaybackState was = state.getAndSet(PlaybackState.EMPTY);
        vPlaying = false;
        if (was.isPlaying()) stoppedAtMs = System.currentTimeMillis();
    }

    private static volatile List<LyricsFetcher.LyricLine> lyrics = List.of();
    private static volatile String lyricsKey = "";
    public static final int MISSING = 4;  // no lookup got an HTTP 200
    private static volatile int status = IDLE;
    public static final int PLAIN = 3;    // lookups answered, but no lyrics found
    public static int getStatus() { return status; }
    static void markLoading() { status = LOADING; }                  // fetch started
    /**
     * Storing the key as well lets applyPlayback tell which track the verdict belongs to.
     */
    static void setStatus(String key, int s) { lyricsKey = key; status = s; }
    static void applyLyrics(String track, List<LyricsFetcher.LyricLine> lines) {
        lyricsKey = track;
        lyrics = lines == null ? List.of() : lines;
        // Any non-empty list records SYNCED, including estimated-timing lines; a null or empty
        // list records PLAIN.
        status = lyrics.isEmpty() ? PLAIN : SYNCED;
    }

    // ---- album art ----
    // Two texture identifiers are used alternately so the previous cover stays
    // available while a new one is registered.

    private static final AtomicReference<String> coverKey = new AtomicReference<>("");

    private static final Identifier albumArtA = Identifier.fromNamespaceAndPath("tornevan", "album_art_a");

    private static final Identifier albumArtB = Identifier.fromNamespaceAndPath("tornevan", "album_art_b");

    // Current and previous art identifiers, so the HUD can crossfade between covers.
    private static volatile Identifier currentArt;  // null means no cover loaded yet.
    private static volatile int currentWidth, currentHeight;
    private static volatile Identifier previousArt;
    private static volatile int previousWidth, previousHeight;
    private static volatile long artLoadedAtMs;    // set when current art is swapped in

    public static Identifier getCurrentArt()    { return currentArt; }
    public static int getCurrentWidth()         { return currentWidth; }
    public static int getCurrentHeight()        { return currentHeight; }
    public static Identifier getPreviousArt()   { return previousArt; }
    public static int getPreviousWidth()        { return previousWidth; }
    public static int getPreviousHeight()       { return previousHeight; }
    public static long getArtLoadedAtMs()       { return artLoadedAtMs; }

    /** Loads a cover image file for a track whose cover isn't loaded yet. */
    static void loadLocalCover(String track, Path local) {
        // Skipped when coverKey already names this track. A read or decode failure is only logged,
        // and the art on screen stays.
        if (track == null || track.isEmpty() || track.equals(coverKey.get())) return;
        try {
            byte[] data = Files.readAllBytes(local);
            uploadCover(track, decodeImage(data));
        } catch (Exception e) {
            DebugLog.log("load local cover failed: " + e);
        }
    }

    /** No cover for this track — drop the old one instead of keeping a
     *  previous song's picture over the new music. */
    static void resetCover(String track) {
        // A repeated reset for the same track returns early. Nulling both identifiers leaves the
        // HUD nothing to fade from.
        if (track == null || track.equals(coverKey.get())) return;
        currentArt = null;
        previousArt = null;
        currentWidth = currentHeight = 0;
        coverKey.set(track);
    }

    static void applyDownloadedCover(String track, byte[] data) {
        // Unlike loadLocalCover, there is no coverKey check, so every call decodes and registers
        // the image.
        if (track == null || track.isEmpty() || data == null || data.length == 0) return;
        try {
            uploadCover(track, decodeImage(data));
        } catch (Exception e) {
            DebugLog.log("decode downloaded cover failed: " + e);
        }
    }

    /** Hops to the render thread to register the DynamicTexture, which
     *  needs the GL context. */
    private static void uploadCover(String key, NativeImage img) {
        // Decoding has already happened on the calling thread; only texture registration is
        // queued.
        Minecraft.getInstance().execute(() -> registerTexture(key, img));
    }

    private static NativeImage decodeImage(byte[] data) throws Exception {
        // ImageIO.read returns null when no reader recognises the bytes, and that is turned into
        // an exception for the caller to log.
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data));
        if (bi == null) throw new IOException("unsupported image");
        int w = bi.getWidth();
        int h = bi.getHeight();
        NativeImage img = new NativeImage(w, h, true);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha is forced opaque, so transparent parts of a cover are drawn solid.
                img.setPixel(x, y, 0xFF000000 | bi.getRGB(x, y));
            }
        }
        return img;
    }

    private static void registerTexture(String key, NativeImage img) {
        // Uses whichever identifier is not current, so the texture on screen is not replaced and
        // the previous cover stays drawable for a crossfade. Registering under that identifier
        // replaces the texture from two covers earlier.
        Identifier id = (currentArt == albumArtA) ? albumArtB : albumArtA;
        DynamicTexture tex = new DynamicTexture(() -> "Lethal Client album art", img);
        Minecraft.getInstance().getTextureManager().register(id, tex);
        previousArt = currentArt;
        previousWidth = currentWidth;
        previousHeight = currentHeight;
        currentArt = id;
        currentWidth = img.getWidth();
        currentHeight = img.getHeight();
        artLoadedAtMs = System.currentTimeMillis();
        // Set last, on the render thread, once the texture is registered.
        coverKey.set(key);
    }
}
