/*
 * Draws two music overlays from NowPlaying state: a fixed lyrics pill at the top centre, drawn by
 * the HUD layer through extractRenderState and ticker, and a movable card drawn by renderCard. The
 * card runs renderCard → fadeAlpha → LAYOUT.resolveX/Y → renderAt → renderScaled → drawCard.
 * drawCard works in unscaled design pixels inside a pushed pose matrix. Position and size live in
 * ClientSettings fields that LAYOUT reads and writes, so moving LAYOUT changes where the next
 * frame draws the card. Both overlays first require a world, music enabled, a visible HUD and a
 * usable licence.
 */
package com.tornevan.hud;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * "Now Playing" overlay driven by {@link NowPlaying}.
 *
 * <p>The HUD layer draws a small lyrics pill at the top centre of the screen: the playback time,
 * the cover art, the current lyric line (sung word by word) or, without a lyric line,
 * "Title · Artist", and a small animated equalizer.</p>
 *
 * <p>The separate movable card ({@link #renderCard}) is laid out like this (design-scaled by
 * {@link #getScale()}):</p>
 *
 * <pre>
 *   +-----------------------------------------------------------+
 *   |  [ art ]  NOW PLAYING                                     |
 *   |  [     ]  Song Title            (truncated with "...")    |
 *   |  [     ]  Artist                (truncated with "...")    |
 *   |  * Music  0:29 ==========------------------------ -3:14   |
 *   +-----------------------------------------------------------+
 * </pre>
 *
 * <p>The card has one position ({@code musicX}/{@code musicY}) and one size
 * ({@code musicScale}). The title/artist truncate against the available width so the card never
 * overflows.</p>
 */
public class NowPlayingHud implements HudElement {

    // ===== Card =====
    /** Fixed logical card width in raw GUI pixels (design-frame). */
    public static final int WIDTH = 272;
    /**
     * Design-frame card height; cardHeight returns it, and LAYOUT multiplies it by getScale to get
     * the on-screen height.
     */
    static final int HEIGHT = 108;
    /** Base card scale: the whole card (art, fonts, padding, bar) shrinks together. */
    public static final float SCALE = 0.6f;
    /**
     * Side of the square cover tile in design pixels; the text column starts 14 px to its right,
     * at x = 12 + 72 + 14 = 98.
     */
    static final int ART_SIZE = 72;
    private static final int BG_COLOR = 0xE60B0F18;      // dark translucent
    private static final int BORDER_COLOR = 0x30FFFFFF;   // ~19% white
    private static final int SUBTEXT_COLOR = 0xFF8A93A6;  // label grey

    /** Movable/resizable "Now Playing" card. */
    public static final HudLayout LAYOUT = new HudLayout() {
        @Override public String getLabel() { return "the Now Playing card"; }
        // Width and height use NowPlayingHud.getScale, which includes the base SCALE, while
        // getScale below returns only the user multiplier; with musicScale 1 the card spans 272 ×
        // 0.6 = 163.2 px.
        @Override public float getWidth() { return WIDTH * NowPlayingHud.getScale(); }
        @Override public float getHeight() { return cardHeight() * NowPlayingHud.getScale(); }
        @Override public float getRelX() { return ClientSettings.musicX; }
        @Override public float getRelY() { return ClientSettings.musicY; }
        // Writes straight into ClientSettings, so the next renderCard uses the new spot.
        @Override public void setPosition(float relX, float relY) {
            ClientSettings.musicX = relX;
            ClientSettings.musicY = relY;
        }
        @Override public float getScale() { return ClientSettings.musicScale; }
        @Override public void setScale(float scale) { ClientSettings.musicScale = scale; }
        // Defaults: horizontally centred in the free range, 2% down the free vertical range, user
        // multiplier 1.
        @Override public void resetLayout() {
            ClientSettings.musicX = 0.5f;
            ClientSettings.musicY = 0.02f;
            ClientSettings.musicScale = 1.0f;
        }

        // Goes to renderAt directly, skipping renderCard's world, toggle, licence and fade checks.
        @Override public void render(GuiGraphicsExtractor ctx, float x, float y) {
            NowPlayingHud.renderAt(ctx, x, y);
        }
    };

    /** HUD layer entry: draws the lyrics pill ({@link #ticker}). */
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, DeltaTracker delta) {
        // Drawn only with no screen open or with the chat screen open; other screens hide it.
        Screen sc = Minecraft.getInstance().gui.screen();
        // Any other open screen suppresses the pill; the remaining visibility checks are inside
        // ticker.
        if (sc == null || sc instanceof ChatScreen) {
            ticker(ctx);
        }
    }

    // ===== Lyrics ticker =====

    private static int tLine = -1;
    private static long tAt = 0;

    /**
     * Whole seconds as m:ss with unpadded minutes; negatives clamp to 0. Example: 75 500 ms → 75 s
     * → "1:15".
     */
    private static String mmss(long ms) {
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /**
     * The one place the lyric font is chosen; ticker measures and draws every lyric word with it.
     */
    public static Identifier getLyricFont() {
        return ColorUtil.FONT_REGULAR;
    }

    /** Top-centre Now Playing pill with the synced lyric line. */
    public static void ticker(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        // Only while actually in a world.
        if (mc.level == null || mc.player == null) return;
        // Master toggle.
        if (!ClientSettings.musicEnabled) return;
        // Hidden together with the rest of the HUD.
        if (mc.gui.hud.isHidden()) return;
        // Licence gate.
        if (!License.isVerifiedUsable()) return;

        // Needs active playback as well as a track, so a paused track hides the pill entirely,
        // while the card fades out instead.
        if (!NowPlaying.isPlaying() || !NowPlaying.getState().hasTrack()) return;
        // The user's lyricsOffset shifts the lookup. The same shifted value drives the time
        // readout and word highlighting, so all three stay in step.
        long pos = NowPlaying.pos() + ClientSettings.lyricsOffset;
        boolean hasLyrics = NowPlaying.hasLyrics();
        // -1 stands for both no lyrics and no line at pos; either way text stays null and the
        // title/artist branch runs.
        int line = hasLyrics ? NowPlaying.indexAt(pos) : -1;
        String text = line >= 0 ? NowPlaying.getLineText(line) : null;
        // A blank line counts as no line, so karaoke runs only with at least one word to draw.
        String[] ws = (text == null || text.isBlank()) ? null : WordTimings.splitWords(text);
        boolean karaoke = ws != null && ws.length > 0;
        long now = System.currentTimeMillis();
        WordTimings timing = karaoke ? WordTimings.forLines(NowPlaying.getLyrics()) : null;
        // This line's start and the next line's start bound the span that fallback word timings
        // are sliced from.
        long lstart = karaoke ? NowPlaying.getLineTimeMs(line) : 0, lend = karaoke ? NowPlaying.getLineTimeMs(line + 1) : 0;
        if (karaoke && lend <= lstart) lend = lstart + 3000; // no later stamp: assume the line lasts 3 s
        // A source colour of 0 means none and falls back to the default accent. This colour tints
        // the pill border, the art placeholder, the active word and the equalizer.
        int artCol = NowPlaying.getState().getSource().color == 0 ? 0xFF4D8BFF : NowPlaying.getState().getSource().color;

        // ===== Lyrics pill (top centre) =====
        float fs = 8f; // lyric font size
        Identifier lfont = getLyricFont();
        // 300 × 19 pill, horizontally centred, 6 px below the top edge.
        float pw = 300f, ph = 19;
        float prevAlpha = ColorUtil.globalAlpha;

        // cyl is the pill's vertical centre: the y for every text in the row and the reference for
        // the equalizer's bar bottoms.
        float px = graphics.guiWidth() / 2f - pw / 2f, py = 6, cyl = py + ph / 2f;
        ColorUtil.fillRoundedBordered(graphics, Math.round(px), Math.round(py), Math.round(pw), Math.round(ph), 11,
                0xCC000000, ColorUtil.withAlpha(artCol, 0.35f));

        // playback time on the left
        String time = mmss(pos);
        // The time's measured width pushes the art tile right, so the tile shifts as the readout
        // gains digits, e.g. 9:59 to 10:00.
        float tw = ColorUtil.measureText(time, 7, ColorUtil.FONT_REGULAR);
        ColorUtil.drawText(graphics, time, px + 8, cyl, 7, 0xFFB0B0B0, ColorUtil.FONT_REGULAR);

        // album art — small tile to the right of the time
        int art = 13, eqW = 14, pad = 8, gap = 6;
        // aY centres the 13 px tile in the 19 px pill: 6 + (19 − 13) / 2 = 9.
        float artX = px + 8 + tw + gap, aY = py + (ph - art) / 2f;
        // The cover's source size is floored at 1 before drawTexture; with no cover, an
        // accent-coloured rounded tile takes its place.
        Identifier cover = NowPlaying.getCurrentArt();
        if (cover != null)
            ColorUtil.drawTexture(graphics, cover, Math.round(artX), Math.round(aY), art, art,
                    Math.max(1, NowPlaying.getCurrentWidth()), Math.max(1, NowPlaying.getCurrentHeight()));
        else
            ColorUtil.fillRoundedRect(graphics, Math.round(artX), Math.round(aY), art, art, 4, artCol);
        // hairline frame around the art
        ColorUtil.fillRoundedBordered(graphics, Math.round(artX) - 1, Math.round(aY) - 1, art + 2, art + 2, 4, 0, 0xCC000000);
        ColorUtil.fillRoundedBordered(graphics, Math.round(artX) - 1, Math.round(aY) - 1, art + 2, art + 2, 4, 0, 0xCC000000);

        // lyric — centered in the remaining middle band; shrinks when longer than it.
        // The area excludes the equalizer on the right.
        float lyricLeft = artX + art + gap, lyricRight = px + pw - pad - eqW - gap;
        // The band ends 28 px before the pill's right edge (8 padding, 14 equalizer, 6 gap). The
        // 40 px floor keeps a band when a long time string pushes the art far right.
        float lyricArea = Math.max(40, lyricRight - lyricLeft); // at least 40 px wide
        if (karaoke) {
            // The whole current line: sung words turn white, the active word takes the accent
            // colour, bounces and grows slightly. Shrinks to fit the band.
            float space = ColorUtil.measureText(" ", fs, lfont), lineW = 0f;
            // First pass measures every word so the line can be shrunk as a whole and centred
            // before anything is drawn; the draw loop reuses these widths.
            float[] ww = new float[ws.length];
            for (int i = 0; i < ws.length; i++) {
                ww[i] = ColorUtil.measureText(ws[i], fs, lfont);
                lineW += ww[i] + (i < ws.length - 1 ? space : 0);
            }
            // Only shrinks, never enlarges: a 200 px line in a 150 px band gets 0.75 and is drawn
            // 150 px wide starting at lyricLeft.
            float lscale = (lineW > lyricArea && lineW > 0) ? lyricArea / lineW : 1f;
            float drawW = lineW * lscale;
            float x = lyricLeft + (lyricArea - drawW) / 2;
            long lineEnd = lend > lstart ? lend : lstart + 3000;
            for (int i = 0; i < ws.length; i++) {
                // The start comes from WordTimings when it has an entry for this line and word;
                // otherwise the span is split evenly. Example: 4 words spanning 1000–5000 ms, word
                // 2 starts at 1000 + 2/4 × 4000 = 3000.
                long wt = timing != null && line < timing.wordStarts.length && i < timing.wordStarts[line].length
                        ? timing.wordStarts[line][i] : lstart + (long) ((float) i / ws.length * (lend - lstart));
                // The next word's start ends this word. For the last word, or without timings, the
                // word ends at lineEnd but lasts at least 400 ms and at most 4 s.
                long wnext = timing != null && line < timing.wordStarts.length && i + 1 < timing.wordStarts[line].length
                        ? timing.wordStarts[line][i + 1] : Math.max(wt + 400, Math.min(lineEnd, wt + 4000));
                // Words not yet reached are grey, the word whose span holds pos takes the accent,
                // and earlier words are white.
                boolean sung = pos >= wt, active = pos >= wt && pos < wnext;
                int col = active ? artCol : (sung ? 0xFFFFFFFF : 0xFF848484);
                // prog runs 0 to 1 across the active word. sin(prog·π) peaks at its midpoint,
                // where the word is lifted 2.5 px and enlarged by 14%; at both ends it is at rest.
                float prog = active && wnext > wt ? (float) (pos - wt) / (wnext - wt) : 0f;
                float bounce = active ? -2.5f * (float) Math.sin(prog * 3.1416) : 0; // lift while active
                float wfs = fs * lscale * (active ? 1f + 0.14f * (float) Math.sin(prog * 3.1416) : 1);
                ColorUtil.drawText(graphics, ws[i], x, cyl + bounce, wfs, col, lfont);
                // The advance uses the measured width plus one space, times lscale, so enlarging
                // the active word never shifts its neighbours.
                x += (ww[i] + space) * lscale;
            }
        } else {
            // No lyric line: centered "Title  ·  Artist", shrunk to fit, with a slowly pulsing title.
            String lt = NowPlaying.getState().getTitle() == null ? "" : NowPlaying.getState().getTitle();
            String la = NowPlaying.getState().getArtist() == null ? "" : NowPlaying.getState().getArtist();
            float tfs = 8.5f; // slightly above the lyric size
            String sep = la.isEmpty() ? "" : "  ·  ";
            float tW = ColorUtil.measureText(lt, tfs, ColorUtil.HEADING_FONT);
            float sW = ColorUtil.measureText(sep + la, tfs, ColorUtil.FONT_REGULAR);
            // Floored at 1 so an empty title and artist don't divide by zero in the shrink below.
            float totW = Math.max(1, tW + sW);
            float ts = totW > lyricArea ? lyricArea / totW : 1f;
            float tx = lyricLeft + (lyricArea - totW * ts) / 2;
            // Title alpha swings between 0.64 and 1.0 on a 2.2 s sine cycle; the artist text stays
            // steady.
            float pulse = 0.82f + 0.18f * (float) Math.sin((now % 2200) / 2200.0 * 6.2832);
            ColorUtil.drawText(graphics, lt, tx, cyl, tfs * ts, ColorUtil.withAlpha(0xFFFFFFFF, pulse), ColorUtil.HEADING_FONT);
            // The artist starts right after the scaled title width, so both pieces shrink together
            // and stay joined.
            if (!la.isEmpty()) ColorUtil.drawText(graphics, sep + la, tx + tW * ts, cyl, tfs * ts, SUBTEXT_COLOR, ColorUtil.FONT_REGULAR);
        }

        // tiny four-bar equalizer; bar heights follow per-bar sine phases
        float ex = px + pw - pad - eqW;
        // Each bar is 2 px wide on a 4 px pitch, filling the 14 px slot. Heights range 3–10 px
        // with bottoms aligned at cyl + 5, on a one-second cycle with a 1.3 rad phase shift per
        // bar.
        for (int i = 0; i < 4; i++) {
            float phase = (now % 1000) / 1000f * 6.2832f + i * 1.3f;
            int bh = Math.round(3 + 7 * (0.5f + 0.5f * (float) Math.sin(phase)));
            ColorUtil.fillRect(graphics, Math.round(ex + i * 4), Math.round(cyl + 5 - bh), 2, bh, artCol);
        }

        ColorUtil.globalAlpha = prevAlpha;
    }

    /** The movable Now Playing card, faded in and out with playback. */
    public static void renderCard(GuiGraphicsExtractor ctx) {
        // Unlike the pill, the card also needs the musicHud toggle but not active playback;
        // fadeAlpha decides whether it shows.
        Minecraft mc = Minecraft.getInstance();
        // Only while actually in a world.
        if (mc.level == null || mc.player == null) return;
        // Master toggles.
        if (!ClientSettings.musicEnabled || !ClientSettings.musicHud) return;
        if (!License.isVerifiedUsable()) return;
        // Hidden together with the rest of the HUD.
        if (mc.gui.hud.isHidden()) return;

        if (!NowPlaying.getState().hasTrack()) return;
        float alpha = fadeAlpha();
        // Near-zero opacity skips drawing entirely.
        if (alpha <= 0.01f) return;
        float prev = ColorUtil.globalAlpha;
        // Multiplies the shared alpha rather than replacing it, so an outer fade still applies. It
        // is restored after drawing so later HUD drawing isn't dimmed.
        ColorUtil.globalAlpha = prev * alpha;

        renderAt(ctx, LAYOUT.resolveX(ctx.guiWidth()), LAYOUT.resolveY(ctx.guiHeight()));
        ColorUtil.globalAlpha = prev;
    }

    /**
     * Card opacity now: fades in over 500 ms after a track change; once playback stops it stays
     * full for 3.5 s, then eases to 0 over 1.5 s.
     */
    static float fadeAlpha() {
        // Takes the lower of a fade-in and a stop fade-out. Example: 250 ms after a change, inK is
        // 0.5 and fadeIn is 1 − 0.5³ = 0.875. Stopped 4 250 ms after the later timestamp, vis is 1
        // − 750/1500 = 0.5, so the card shows at 0.5.
        long now = System.currentTimeMillis();
        if (!NowPlaying.isPlaying()) {
            // Not playing since before the last change: stay hidden
            if (NowPlaying.getPlayingAtMs() < NowPlaying.getChangedAtMs()) return 0f;
        }
        // Fade the card in over 500 ms after each change (ease-out cubic)
        float inK = Math.max(0f, Math.min(1f, (now - NowPlaying.getChangedAtMs()) / 500f));
        float fadeIn = 1f - (float) Math.pow(1f - inK, 3);
        float vis = 1f;
        if (!NowPlaying.isPlaying()) {
            // Counting from the later of the last playing time and the last change means a track
            // change while stopped restarts the 3.5 s hold.
            long base = Math.max(NowPlaying.getPlayingAtMs(), NowPlaying.getChangedAtMs());
            long since = now - base;
            vis = since <= 3500 ? 1f : since >= 5000 ? 0f : 1f - (since - 3500) / 1500f;
        }
        return Math.min(fadeIn, vis);
    }

    /** Scaled size the card actually renders at. */
    public static float getScale() {
        // Base 0.6 times the user multiplier: musicScale 1.5 draws the 272 px card 244.8 px wide.
        return SCALE * ClientSettings.musicScale;
    }

    /** Card content height in unscaled design pixels. */
    static int cardHeight() { return HEIGHT; }

    /** Draws the card scaled by {@link #getScale()} with its top-left at {@code (x, y)} in GUI space. */
    public static void renderAt(GuiGraphicsExtractor ctx, float x, float y) {
        renderScaled(ctx, x, y, getScale());
    }

    /** Draws the card at an explicit scale. */
    public static void renderScaled(GuiGraphicsExtractor ctx, float x, float y, float scale) {
        // The push must be paired with popMatrix, or the card's offset and scale would leak into
        // everything drawn after it; inside, drawCard uses plain design coordinates.
        Matrix3x2fStack m = ctx.pose();
        m.pushMatrix();
        m.translate(x, y);
        m.scale(scale);
        drawCard(ctx);
        m.popMatrix();
    }

    /** Unscaled card geometry + content (coords are in the card's own design pixels). */
    static void drawCard(GuiGraphicsExtractor graphics) {
        NowPlaying.PlaybackState s = NowPlaying.getState();
        // One state object is read and used for every field drawn in this frame.
        int artCol = s.getSource().color == 0 ? 0xFF4D8BFF : s.getSource().color;

        // Background + hairline border
        ColorUtil.fillRoundedBordered(graphics, 0, 0, WIDTH, HEIGHT, 14, BG_COLOR, BORDER_COLOR);

        // Album art (left), positioned absolutely so it doesn't reflow the text column
        int ax = 12, ay = 12;
        Identifier art = NowPlaying.getCurrentArt();
        // Art tile backdrop, drawn with or without a cover
        ColorUtil.fillRoundedRect(graphics, ax, ay, ART_SIZE, ART_SIZE, 10, 0xFF05070C);
        // A cover crossfades in over the dark backdrop; without one, a tile blended from accent
        // and backdrop holds a centred icon glyph.
        if (art != null) {
            int iw = Math.max(1, NowPlaying.getCurrentWidth()), ih = Math.max(1, NowPlaying.getCurrentHeight());
            // Crossfade previous -> current cover over 420 ms, ease-out cubic
            long since = System.currentTimeMillis() - NowPlaying.getArtLoadedAtMs();
            // Ease-out cubic: 210 ms after loading, k = 1 − 0.5³ = 0.875. From 420 ms on, the new
            // cover is fully opaque and the previous one is no longer drawn.
            float k = since >= 420 ? 1f : (1f - (float) Math.pow(1f - since / 420f, 3));
            // Art layers are multiplied by the current global alpha so they follow the card fade.
            float gh = ColorUtil.globalAlpha;
            Identifier prev = NowPlaying.getPreviousArt();
            // The previous cover stays at full card opacity underneath while the new one fades in
            // over it, so the backdrop doesn't show through mid-crossfade.
            if (prev != null && k < 1f)
                ColorUtil.drawImageTinted(graphics, prev, ax, ay, ART_SIZE, ART_SIZE, Math.max(1, NowPlaying.getPreviousWidth()), Math.max(1, NowPlaying.getPreviousHeight()), ColorUtil.withAlpha(0xFFFFFFFF, gh));
            ColorUtil.drawImageTinted(graphics, art, ax, ay, ART_SIZE, ART_SIZE, iw, ih, ColorUtil.withAlpha(0xFFFFFFFF, k * gh));
            // Subtle rounded border around the art (same corner radius as the tile)
            ColorUtil.fillRoundedBordered(graphics, ax, ay, ART_SIZE, ART_SIZE, 10, 0x00000000, 0x22FFFFFF);
        } else {
            ColorUtil.fillRoundedRect(graphics, ax, ay, ART_SIZE, ART_SIZE, 10, ColorUtil.blendColors(artCol, 0xFF05070C, 0.55f));
            ColorUtil.drawIcon(graphics, 0xEAFC, ax + ART_SIZE / 2f, ay + ART_SIZE / 2f, 30f, 0xCCFFFFFF);
        }

        // The text column starts at 98 and is 160 px wide (272 − 98 − 14); title and artist are
        // cut to that width.
        int tx = ax + ART_SIZE + 14;
        int maxW = WIDTH - tx - 14;

        // "NOW PLAYING" tag (accented)
        ColorUtil.drawText(graphics, "NOW PLAYING", tx, 22, 8, ColorUtil.withAlpha(artCol, 0.85f), ColorUtil.HEADING_FONT);

        // Title and artist (truncate with "..." if too long)
        ColorUtil.drawText(graphics, fitText(s.getTitle(), 15, ColorUtil.HEADING_FONT, maxW), tx, 42, 15, 0xFFFFFFFF, ColorUtil.HEADING_FONT);
        // An empty artist shows as "Unknown artist"; title and artist are truncated at their own
        // font sizes against the same maxW.
        ColorUtil.drawText(graphics, fitText(s.getArtist().isEmpty() ? "Unknown artist" : s.getArtist(), 11, ColorUtil.FONT_REGULAR, maxW), tx, 60, 11, SUBTEXT_COLOR, ColorUtil.FONT_REGULAR);

        // Source row: accent dot + label
        ColorUtil.fillCircle(graphics, ax + 4, 92, 3.5f, artCol);
        // An empty source label falls back to "Music".
        ColorUtil.drawText(graphics,
                s.getSource().label.isEmpty() ? "Music" : s.getSource().label,
                ax + 11, 92, 9, SUBTEXT_COLOR, ColorUtil.FONT_REGULAR);

        // Progress bar + timestamps (timestamps only when a duration is known)
        long dur = s.getDurationMs();
        // With a duration, the bar spans x 120–230, leaving 28 px for the remaining time
        // right-aligned at 258 (WIDTH − 14); without one it runs to 258. Width floors at 8.
        int barY = 92, barL = tx + 22, barR = WIDTH - 14 - (dur > 0 ? 28 : 0), barW = Math.max(8, barR - barL);
        ColorUtil.fillRoundedRect(graphics, barL, barY - 1, barW, 3, 1, 0x33FFFFFF); // track
        if (dur > 0) {
            long pos = NowPlaying.pos();
            // Clamped to 0–1 so a position past the duration can't overrun the bar. Example: 30 s
            // into 2 min gives 0.25 and a fill of round(110 × 0.25) = 28 px.
            float frac = Math.max(0, Math.min(1, (float) pos / dur));
            // "elapsed" left, "-remaining" right
            ColorUtil.drawText(graphics, formatTime(pos), tx, barY, 7.5f, SUBTEXT_COLOR, ColorUtil.FONT_REGULAR);
            // At 0 nothing is filled; once started, the fill is at least 2 px so it stays visible.
            if (frac > 0) {
                ColorUtil.fillRoundedRect(graphics, barL, barY - 1, Math.max(2, Math.round(barW * frac)), 3, 1, artCol);
                ColorUtil.fillCircle(graphics, barL + barW * frac, barY + 0.5f, 2.6f, 0xFFFFFFFF); // scrubber dot
            }
            // Right-aligned at barR + 28, the card's inner right edge; formatTime clamps the
            // remainder to 0:00 once pos passes dur.
            ColorUtil.drawTextRight(graphics, "-" + formatTime(dur - pos), barR + 28, barY, 7.5f, SUBTEXT_COLOR, ColorUtil.FONT_REGULAR);
        }
    }

    /** Truncates {@code s} so its rendered width at {@code size}/{@code font} fits {@code maxW}. */
    private static String fitText(String s, float size, Identifier font, float maxW) {
        // Text that fits is returned untouched. Otherwise trailing characters are dropped one at a
        // time until text plus "..." fits or one character is left, then trailing spaces are
        // trimmed before adding the ellipsis.
        if (ColorUtil.measureText(s, size, font) <= maxW) return s;
        String ell = "...";
        while (s.length() > 1 && ColorUtil.measureText(s + ell, size, font) > maxW) s = s.substring(0, s.length() - 1);
        return s.trim() + ell;
    }

    /** Formats a millisecond duration as {@code m:ss}. */
    private static String formatTime(long ms) {
        // Same rules as mmss: negatives clamp to 0:00 and minutes are not padded.
        if (ms < 0) ms = 0;
        long s = ms / 1000;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }
}
