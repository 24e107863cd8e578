/*
 * Spawns lyric fragments as floating text in the 3D world around the player and draws them every
 * frame. render drives one pass: renderWords tracks the current track and line in static fields,
 * spawnLine splits the active lyric line into groups and spawns each group once its start time
 * arrives, spawnWord picks a low-overlap spot in front of the camera, and drawWords builds a
 * matrix per word and emits shadow, glow and main text through TextDrawer. When the track has no
 * lyrics, title and artist are shown in a repeating cycle instead. All state is static and
 * unsynchronized, shared by every call.
 */
package com.tornevan.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class LyricWordRenderer {
    /**
     * Base angular offsets in degrees, yaw then pitch, one per placement slot; spawnWord adds
     * random jitter of up to ±3.5° yaw and ±3° pitch around the chosen slot.
     */
    private static final float[][] OFFSETS = {
            {-22f, 7f}, {20f, -4f}, {-6f, -12f}, {16f, 12f},
            {-26f, -8f}, {8f, 4f}, {-14f, 14f}, {26f, 6f},
            {2f, -16f}, {-18f, 0f}, {12f, -10f}, {-8f, 9f}
    };
    /**
     * Blocks per font pixel before the size setting; used both for the overlap half-width in
     * spawnWord and for the matrix scale in drawWords, so placement boxes match drawn size.
     */
    private static final float WORLD_SCALE = 0.062F;
    private static final long LEAD_TIME_MS = 200L; // start letters early.
    private static final int[] COLORS = { // lyric color choices.
            0xC9BAFF, 0xFFFFFF, 0xFF9B98, 0x8AD3FF,
            0x8CFFC8, 0xFFD8BA, 0xFF7A7A, 0xB19DFF
    };

    /**
     * Ordered oldest first; spawnWord trims from index 0 when more than 7 exist.
     */
    private static final List<FloatingWord> words = new ArrayList<>(); // 3D words in world
    /**
     * Keys are line * 64 + group index; a key present means that group was already spawned;
     * cleared on track change, reset, or a backward seek of more than 3 s.
     */
    private static final Set<Integer> spawnedKeys = new HashSet<>(); // words already spawned
    private static final Random random = new Random();
    /**
     * Track currently shown; a different id from NowPlaying wipes words and spawn keys.
     */
    private static String trackId = "";
    /**
     * Earliest time in ms when title and artist may spawn again in the no-lyrics mode.
     */
    private static long titleAt = 0L;
    /**
     * Lyric position of the previous frame, compared against the current one to detect backward
     * seeks.
     */
    private static long lastPos = Long.MIN_VALUE;
    private static int activeLine = -1;
    private static int activeSlot = -1;
    private static int lastSlot = -1; // slot used by last word
    private static int prevSlot = -1; // prev slot used

    // styled components cached by text.
    private static final Map<String, Component> componentCache = new HashMap<>();
    /**
     * Scratch matrices reused for every word and glyph; each is overwritten by set before use, so
     * its contents only last until the next draw.
     */
    private static final Matrix4f tempModel = new Matrix4f();
    private static final Matrix4f tempRot = new Matrix4f();
    private static final Matrix4f tempWorld = new Matrix4f();
    private static final Matrix4f tempLocal = new Matrix4f();

    public static int colorCount() {
        return COLORS.length;
    }

    /**
     * Wraps any index into range, e.g. colorAt(-1) gives the last color and colorAt(8) the first.
     */
    public static int colorAt(int i) {
        return COLORS[Math.floorMod(i, COLORS.length)];
    }

    /**
     * Unlike colorAt, an out-of-range config index falls back instead of wrapping.
     */
    static int currentColor() { // active lyric color.
        int i = ClientSettings.lyricsColor;
        return i >= 0 && i < COLORS.length ? COLORS[i] : 0xFFFFFF; // white is default.
    }

    private LyricWordRenderer() {
    }

    // renders 3D words flying in the world.
    public static void render(LevelRenderContext ctx) {
        // Any failure while spawning or drawing drops all words so a broken state is not redrawn;
        // the finally block still submits whatever text was queued this frame to the node
        // collector.
        try {
            renderWords(ctx);
        } catch (Throwable ignored) {
            words.clear();
        } finally {
            GeometryBatcher.INSTANCE.flush(ctx.submitNodeCollector());
        }
    }

    // clears all words and line state.
    public static void reset() {
        // trackId, lastPos and titleAt are kept, so the same track resumes without being treated
        // as new.
        words.clear();
        spawnedKeys.clear();
        activeLine = -1;
        activeSlot = -1;
    }

    private static void renderWords(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        // Every frame with the feature off, the HUD hidden or no player or level clears the words,
        // so nothing lingers when it turns back on.
        if (!ClientSettings.skyLyrics || !ClientSettings.musicEnabled || !License.isVerifiedUsable() || mc.gui.hud.isHidden() || mc.player == null || mc.level == null) {
            reset(); // disabled or hidden.
            return;
        }

        // Each word's camera-relative transform is multiplied onto this copy in drawWords.
        Matrix4f base = new Matrix4f(ctx.poseStack().last().pose()); // 3D pose.
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // True when the block above the player's head cannot see the sky; drawWords then draws in
        // see-through mode.
        boolean see = !mc.level.canSeeSky(mc.player.blockPosition().above()); // under a roof.
        long now = System.currentTimeMillis();

        boolean active = false; // a lyric line is active this frame.

        if (NowPlaying.isPlaying() && NowPlaying.hasLyrics() && NowPlaying.isActive()) {
            String id = NowPlaying.getState().getTrackKey();
            // A new track drops all words and spawn keys so fragments of the old lyrics do not
            // carry over.
            if (!id.equals(trackId)) {
                trackId = id;
                words.clear();
                spawnedKeys.clear();
                activeLine = -1;
                activeSlot = -1;
            }

            // Effective lyric position in ms: playback time plus the user offset plus the lead
            // constant.
            long pos = NowPlaying.pos() + ClientSettings.lyricsOffset + LEAD_TIME_MS;
            // A jump back of more than 3 s clears spawn keys so groups already shown can spawn
            // again; smaller jitter is ignored.
            if (pos < lastPos - 3000L) spawnedKeys.clear(); // seeked backwards.
            lastPos = pos;

            // spawn words of the current line.
            int line = NowPlaying.indexAt(pos);
            // Spawning continues up to 450 ms past the line's end, e.g. a line ending at 5000 ms
            // still spawns groups at pos 5400.
            if (line >= 0 && line < NowPlaying.getLyricCount() && pos <= lineEnd(line) + 450L) {
                active = spawnLine(mc, line, pos, cam, pt, now);
            }

        } else if (NowPlaying.isPlaying() && NowPlaying.isActive()) {
            String id = NowPlaying.getState().getTrackKey();
            if (!id.equals(trackId)) {
                trackId = id;
                words.clear();
                spawnedKeys.clear();
                activeLine = -1;
                activeSlot = -1;
                // Zeroing titleAt makes the new title appear on the next frame.
                titleAt = 0L;
            }
            // no lyrics: show title and artist instead.
            if (words.isEmpty() && now >= titleAt) {
                // The title cycle repeats: with no active line the new words start fading in this
                // same frame and are removed after 2200 ms; once the list is empty and 2600 ms
                // have passed, title and artist spawn again.
                String title = NowPlaying.getState().getTitle();
                String artist = NowPlaying.getState().getArtist();
                if (title != null && !title.isEmpty()) {
                    spawnWord(title, mc, cam, pt, now);
                    if (artist != null && !artist.isEmpty()) spawnWord(artist, mc, cam, pt, now);
                    titleAt = now + 2600L;
                }
            }
        }

        // start fading words when no line is active.
        if (!active) {
            // fadeStart is set only once per word, so the fade timeline does not restart every
            // frame.
            for (FloatingWord word : words) {
                if (word.fadeStart != 0L) continue;
                word.fadeStart = now;
            }
        }

        // remove words that have fully faded.
        words.removeIf(w -> w.fadeStart != 0L && now - w.fadeStart > 2200f);
        // The same 2200 ms is the fade length in drawWords, so a word reaches zero alpha just as
        // removeIf drops it.
        drawWords(mc, base, cam, pt, now, 2200f, see);
    }

    /**
     * End of line i is the next line's start; if that time is negative, it falls back to 3000 ms
     * after line i starts.
     */
    private static long lineEnd(int i) {
        long t = NowPlaying.getLineTimeMs(i + 1);
        return t >= 0L ? t : NowPlaying.getLineTimeMs(i) + 3000L;
    }

    // find each word's start time and spawn groups of words at once.
    private static boolean spawnLine(Minecraft mc, int line, long pos, Vec3 cam, float pt, long now) {
        String text = NowPlaying.getLineText(line);
        // Blank lines report no active line, so current words begin fading.
        if (text == null || text.isBlank()) return false;
        String[] ws = WordTimings.splitWords(text);
        if (ws.length == 0) return false;
        activeLine = line;

        // split the line into groups of up to 4 words.
        int[] sizes = splitGroups(ws.length);
        // startIdx holds the first word index of each group, e.g. sizes [3, 4] give [0, 3].
        int nc = sizes.length;
        int[] startIdx = new int[nc]; // first word idx in each piece.
        int cursor = 0;
        for (int idx = 0; idx < nc; idx++) {
            startIdx[idx] = cursor;
            cursor += sizes[idx];
        }

        // per-word start times, if available.
        WordTimings timing = WordTimings.forLines(NowPlaying.getLyrics());
        long lstart = NowPlaying.getLineTimeMs(line);
        long lend = Math.max(lstart + 1L, lineEnd(line));
        for (int idx = 0; idx < nc; idx++) {
            // The fallback spreads groups by word index: for a line from 1000 to 4000 ms with 7
            // words, the group at index 3 starts at 1000 + 3/7 × 3000 = 2285 ms after truncation.
            long ct = timing != null && line < timing.wordStarts.length
                    && startIdx[idx] < timing.wordStarts[line].length
                    ? timing.wordStarts[line][startIdx[idx]]
                    : lstart + (long) ((float) startIdx[idx] / ws.length * (lend - lstart)); // spread evenly otherwise.
            // spawn selected chunk in the air.
            if (ct <= pos && ct >= pos - 1400L && spawnedKeys.add(line * 64 + idx)) {
                spawnWord(joinWords(ws, startIdx[idx], startIdx[idx] + sizes[idx]), mc, cam, pt, now);
            }
        }
        // True keeps the current words from fading while the line runs, even if no group spawned
        // this frame.
        return true;
    }

    // chunk words in groups.
    static int[] splitGroups(int n) {
        // Zero or negative counts give no groups.
        if (n <= 0) return new int[0];
        ArrayList<Integer> out = new ArrayList<>();
        for (int i = 0; i < n; ) { // groups of 3, the last group takes up to 4.
            int rem = n - i, take;
            // Takes 3 until 4 or fewer remain, then takes the rest: 7 gives [3, 4], 8 gives [3, 3,
            // 2], 4 gives [4].
            take = rem <= 4 ? rem : 3;
            out.add(take);
            i += take;
        }
        int[] result = new int[out.size()];
        for (int idx = 0; idx < result.length; idx++) result[idx] = out.get(idx);
        return result;
    }

    private static String joinWords(String[] ws, int from, int to) {
        StringBuilder sb = new StringBuilder();
        // The range is also bounded by the array length, so an oversized end stops at the last
        // word.
        for (int i = from; i < to && i < ws.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(WordFilter.censor(ws[i])); // filtered per word.
        }
        return sb.toString();
    }

    // word size setting, slightly reduced.
    private static float scale() {
        return ClientSettings.lyricsSize * 0.94F;
    }

    // places a word in the world in front of the player.
    private static void spawnWord(String str, Minecraft mc, Vec3 cam, float pt, long now) {
        if (str == null || str.isEmpty()) return;
        // aim slightly above the view direction.
        float yaw = mc.player.getViewYRot(pt);
        // Player pitch is negated so positive means up, then raised 12° so words sit above the
        // view center.
        float pitch = -mc.player.getViewXRot(pt) + 12f;

        // Full string width in font pixels, used for the overlap box.
        int pxW = textWidth(str);
        // try 28 place spots and pick the smallest overlap.
        double best = Double.MAX_VALUE;
        double bYaw = 0, bPitch = 0, bDist = 8, bScale = 1, bHalfW = 1, bHalfH = 1;
        int bSlot = 0;
        // Each try draws a slot, a distance of 6.5 to 15 blocks and a size factor of 0.82 to 1.32;
        // the lowest score wins, and a score of 0 ends the search early.
        for (int it = 0; it < 28; it++) {
            int slot; // avoid the two most recently used slots.
            // Rerolls while the slot matches one of the last two used; after 12 rerolls the last
            // roll is kept even if it repeats.
            for (int guard = 0; (slot = random.nextInt(OFFSETS.length)) == lastSlot || slot == prevSlot; ) {
                if (++guard >= 12) break; // give up after a few tries.
            }
            // yaw spread around center, pitch around up/down.
            double sy = Math.toRadians(yaw + (OFFSETS[slot][0] + (random.nextFloat() - 0.5f) * 7f));
            double sp = Math.toRadians(pitch + (OFFSETS[slot][1] + (random.nextFloat() - 0.5f) * 6f));
            double dist = 6.5 + random.nextDouble() * 8.5;
            float sc = 0.82f + random.nextFloat() * 0.5f; // random size.
            // Half-width in blocks, e.g. a 40-pixel word at size setting 1 and sc 1: 40 × 0.062 ×
            // 0.94 × 0.5 × 0.95 ≈ 1.11.
            double halfW = pxW * WORLD_SCALE * scale() * sc * 0.5 * 0.95; // slight space between words too.
            double halfH = 0.682F * scale() * sc * 0.5;
            double score = score(sy, sp, dist, halfW, halfH, cam); // overlap with existing words.
            if (score < best) {
                best = score;
                bYaw = sy;
                bPitch = sp;
                bDist = dist;
                bScale = sc;
                bHalfW = halfW;
                bHalfH = halfH;
                bSlot = slot;
            }
            if (score <= 0) break;
        }
        // Shifts the history so the next spawn avoids the two most recent slots.
        prevSlot = lastSlot;
        lastSlot = bSlot;

        // Unit direction from the chosen yaw and up-positive pitch, the same convention drawWords
        // uses for the camera forward vector.
        double dx = -Math.sin(bYaw) * Math.cos(bPitch);
        double dy = Math.sin(bPitch);
        double dz = Math.cos(bYaw) * Math.cos(bPitch);
        double x = cam.x + dx * bDist;
        double y = cam.y + dy * bDist;
        double z = cam.z + dz * bDist;

        // horizontal direction back toward the camera.
        double horiz = Math.sqrt(dx * dx + dz * dz);
        double nx, nz;
        // Looking straight up or down, the horizontal part vanishes, so the facing falls back to
        // the reverse of the player's yaw instead of dividing by near zero.
        if (horiz < 1e-4) {
            double rad = Math.toRadians(yaw);
            nx = Math.sin(rad);
            nz = -Math.cos(rad);
        } else {
            nx = -dx / horiz;
            nz = -dz / horiz;
        }
        // random tilt, pitch and roll.
        float tilt = (float) Math.toRadians((random.nextBoolean() ? 1 : -1) * (10f + random.nextFloat() * 22f));
        float pitchR = (float) Math.toRadians((random.nextFloat() - 0.5f) * 14f);
        float roll = (float) Math.toRadians((random.nextFloat() - 0.5f) * 8f);

        // Only the newest word stays fully visible; every other word starts fading at this spawn.
        for (FloatingWord wrd : words) {
            if (wrd.fadeStart != 0L) continue;
            wrd.fadeStart = now; // older words start fading.
        }

        // After adding, at most 7 words remain, with the oldest dropped first.
        words.add(new FloatingWord(str, x, y, z, nx, nz, tilt, pitchR, roll,
                (float) bScale, (float) bHalfW, (float) bHalfH, now));
        while (words.size() > 7) words.remove(0); // keep at most 7 words.
    }

    // overlap score from angular sizes; 0 means a free spot.
    private static double score(double yaw, double pitch, double dist, double halfW, double halfH, Vec3 cam) {
        // Each existing word is turned into yaw and pitch angles seen from the camera and compared
        // against the candidate's angular box, whose half-sizes are halfW and halfH divided by
        // distance.
        double sum = 0;
        double aw = halfW / dist, ah = halfH / dist; // words subtend box.
        for (FloatingWord wrd : words) {
            double dx = wrd.x - cam.x, dy = wrd.y - cam.y, dz = wrd.z - cam.z;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Words within 0.5 blocks of the camera are skipped, where their angles are unstable.
            if (len < 0.5) continue;
            // atan2(-dx, dz) matches spawnWord's direction convention, where dx = -sin(yaw).
            double wy = Math.atan2(-dx, dz);
            double wp = Math.asin(Math.max(-1.0, Math.min(1.0, dy / len)));
            // Yaw difference wrapped into 0 to π, so 350° and 10° differ by 20°, then scaled by
            // cos(pitch) because yaw steps shrink toward straight up.
            double ddy = Math.abs(((yaw - wy) % (Math.PI * 2) + Math.PI * 3) % (Math.PI * 2) - Math.PI) * Math.cos(pitch);
            double ddp = Math.abs(pitch - wp);

            double limW = aw + wrd.halfW / len + 0.035; // near words need more clearance.
            double limH = ah + wrd.halfH / len + 0.03;
            // An overlap adds 0.5 plus up to 1 per axis by depth: with ddy at half of limW and ddp
            // zero it adds 0.5 + 1 + 0.5 = 2.
            if (ddy < limW && ddp < limH) {
                sum += (1 - ddy / limW) + (1 - ddp / limH) + 0.5;
            }
        }
        return sum;
    }

    private static float clamp01(float f) {
        return f < 0f ? 0f : Math.min(f, 1f);
    }

    // cubic ease-out.
    private static float easeOut(float f) {
        // f = 0.5 gives 1 − 0.125 = 0.875.
        float inv = 1f - f;
        return 1f - inv * inv * inv;
    }

    // draws all words at their positions.
    private static void drawWords(Minecraft mc, Matrix4f base, Vec3 cam, float pt,
                                  long now, float gone, boolean see) {
        if (words.isEmpty()) return;
        Font font = mc.font;
        int color = currentColor();

        int quality = 3; // glow offset taps, cheap per word
        Font.DisplayMode mode = see ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL;
        float beat = 0;

        // camera forward direction for culling.
        double viewYaw = Math.toRadians(mc.player.getViewYRot(pt));
        double viewPitch = Math.toRadians(mc.player.getViewXRot(pt));
        double fwdVX = -Math.sin(viewYaw) * Math.cos(viewPitch);
        double fwdVY = -Math.sin(viewPitch);
        double fwdVZ = Math.cos(viewYaw) * Math.cos(viewPitch);

        for (FloatingWord wrd : words) {
            long age = now - wrd.bornAt;
            // Fades in linearly over the first 70 ms.
            float alpha = clamp01(age / 70f);
            float shrink = 1f;
            boolean alive = wrd.fadeStart == 0L;

            if (!alive) {
                // Fraction of the fade over gone ms; alpha is scaled by 1 − fade², so halfway
                // through it keeps 75%.
                float fade = (now - wrd.fadeStart) / gone;
                if (fade >= 1f) continue; // fully faded
                alpha *= 1f - fade * fade;
                // Shrink falls from 1 to 0.5 in the first 240 ms of fading, e.g. at 120 ms
                // easeOut(0.5) = 0.875 gives 0.5625; it also weights the color blend below.
                shrink = 1f - 0.5f * easeOut(clamp01((now - wrd.fadeStart) / 240f));
            }

            // words slowly float upward.
            double rise = Math.min((age / 1000.0) * 0.25, 1.0);

            // skip faint words and words behind the camera.
            double dx = wrd.x - cam.x, dy = wrd.y + rise - cam.y, dz = wrd.z - cam.z;
            // Words rise 0.25 blocks per second up to 1 block after 4 s; dy includes that rise for
            // culling and translation alike.
            if (alpha < 0.03f) continue;
            // Skipped unless the word lies at least 0.3 blocks ahead along the view direction,
            // which drops words behind the camera.
            if (dx * fwdVX + dy * fwdVY + dz * fwdVZ < 0.3) continue;

            // build the word's axes from its facing normal, tilt, pitch and roll.
            Matrix4f model;
            // Tilt rotates the stored horizontal normal around the vertical axis; right is that
            // normal turned 90° in the horizontal plane.
            double ct0 = Math.cos(wrd.tilt), st0 = Math.sin(wrd.tilt);
            double nx = wrd.nx * ct0 - wrd.nz * st0;
            double nz = wrd.nx * st0 + wrd.nz * ct0, ny = 0.0;
            double rgX = nz, rgY = ny, rgZ = -nx;   // screen right dir
            double upX = 0, upY = 1, upZ = 0;         // readable up dir.
            double ptX = nx, ptY = 0, ptZ = nz;      // facing dir

            // Pitch rotates up and facing together about the right axis.
            double cosf = Math.cos(wrd.pitch), sinf = Math.sin(wrd.pitch);
            double tiU = upX * cosf + ptX * sinf, tiV = upY * cosf + ptY * sinf, tiW = upZ * cosf + ptZ * sinf;
            double toU = ptX * cosf - upX * sinf, toV = ptY * cosf - upY * sinf, toW = ptZ * cosf - upZ * sinf;

            // Roll then rotates right and the pitched up about the facing axis.
            double cosr = Math.cos(wrd.roll), sinr = Math.sin(wrd.roll);
            double rX = rgX * cosr + tiU * sinr, rY = rgY * cosr + tiV * sinr, rZ = rgZ * cosr + tiW * sinr;
            double uX = tiU * cosr - rgX * sinr, uY = tiV * cosr - rgY * sinr, uZ = tiW * cosr - rgZ * sinr;
            double fX = toU, fY = toV, fZ = toW;

            // flip so the text faces the camera.
            if (dx * fX + dy * fY + dz * fZ > 0.0) { // facing away.
                rX = -rX; rY = -rY; rZ = -rZ;
                fX = -fX; fY = -fY; fZ = -fZ;
            }

            // scale pop right after spawning.
            float pop = 1f + 0.22f * (1f - easeOut(clamp01(age / 200f)));
            if (alive) pop += 0.06f * beat;

            // scaled axes, placed relative to the camera.
            float s = WORLD_SCALE * scale() * wrd.size * pop;
            // JOML's set takes columns: right, up negated because font y grows downward, forward,
            // then the camera-relative position; each axis is scaled to blocks per font pixel.
            model = tempModel.set(base).mul(tempRot.set(
                    (float) rX * s, (float) rY * s, (float) rZ * s, 0f,
                    (float) -uX * s, (float) -uY * s, (float) -uZ * s, 0f,
                    (float) fX * s, (float) fY * s, (float) fZ * s, 0f,
                    (float) dx, (float) dy, (float) dz, 1f));

            String str = wrd.text;
            // reveals the letters over 85 ms.
            int fullW = textWidth(str);
            // At least one character shows; a 17-character word at 42 ms shows ceil(17 × 0.494) =
            // 9.
            int reveal = Math.max(1, (int) Math.ceil(str.length() * clamp01(age / 85f)));
            Component comp = component(str.substring(0, Math.min(str.length(), reveal)));

            Matrix4f worldMatrix = tempWorld.set(model);
            // The full width is used even while letters are revealed, so the text stays centered
            // on its final spot.
            worldMatrix.translate(-fullW / 2f, -4.5f, 0); // center text.

            // Both colors use shrink as the blend weight between a fixed grey and the lyric color,
            // so they change while a word fades.
            int mainColor = ColorUtil.blendColors(0x8C8CA0, color, shrink);
            int glowCol = ColorUtil.blendColors(0x8C8CA0, color, shrink);
            // dark offset shadow.
            drawGlyph(font, worldMatrix, comp, 0.7f, 0.9f, -0.5f, 0x050408, alpha * 0.55f, mode); // gentle faint shade.

            // glow power, stronger when alive.
            float gstr = alpha * shrink * 0.2f * (alive ? 1.3f : 0.8f);
            // Three glow copies sit on a 1.1-pixel circle 120° apart, starting at 0.3927 rad, just
            // in front of the shadow; their alpha is divided by the tap count.
            for (int i = 0; i < quality; i++) {
                double ang = i * Math.PI * 2 / quality + 0.3927;
                drawGlyph(font, worldMatrix, comp, (float) Math.cos(ang) * 1.1f,
                        (float) Math.sin(ang) * 1.1f, 0.1f, glowCol, gstr * 6f / quality, mode);
            }
            // Main text is drawn last and furthest forward on z, ahead of shadow at -0.5 and glow
            // at 0.1.
            drawGlyph(font, worldMatrix, comp, 0f, 0f, 0.3f, mainColor, alpha, mode);
        }
    }

    // draws the text once at an offset with the given alpha.
    private static void drawGlyph(Font font, Matrix4f matrix, Component comp,
                                  float x, float y, float z, int rgb, float alpha, Font.DisplayMode mode) {
        // Copies at or below this alpha are skipped entirely.
        if (alpha <= 0.03f) return;
        Matrix4f translated = tempLocal.set(matrix).translate(x, y, z);
        // Alpha is clamped to 0..1, scaled to 0..255 and placed in the top byte above the low 24
        // color bits.
        int argb = Math.round(Math.max(0, Math.min(1, alpha)) * 255.0F) << 24 | (rgb & 0xFFFFFF);
        // no built-in shadow.
        TextDrawer.drawText(font, comp, 0f, 0f, argb, false, translated, GeometryBatcher.INSTANCE,
                mode, 0xF000F0);
    }

    private static int textWidth(String s) {
        // Measured on the cached normalized component, so the width matches what is drawn.
        return Minecraft.getInstance().font.width(component(s));
    }

    // components cached per text; cleared when the cache grows large.
    private static Component component(String s) {
        // Past 600 entries the whole cache is dropped at once rather than evicting single entries.
        if (componentCache.size() > 600) componentCache.clear();
        // The key is the raw string, while the component holds its normalized text.
        return componentCache.computeIfAbsent(s, k ->
                Component.literal(normalize(k)).withStyle(st ->
                        st.withFont(new FontDescription.Resource(ColorUtil.DEFAULT_FONT))));
    }

    // maps typographic quotes, dashes, spaces and ellipses to plain ASCII.
    static String normalize(String s) {
        // Null and empty both give an empty string; other characters not listed pass through
        // unchanged.
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                // apostrophes
                case '`', '´', '′', '‘', '’', 'ʼ' -> out.append('\'');
                // quotes
                case '“', '”', '″' -> out.append('"');
                // dashes
                case '‐', '‑', '‒', '–', '—', '―' -> out.append('-');
                // non-breaking and figure spaces
                case '\u00A0', '\u2007', '\u202F' -> out.append(' ');
                // ellipsis
                case '…' -> out.append("...");
                default -> out.append(ch);
            }
        }
        return out.toString();
    }

    // decaying pulse that repeats every 480 ms from the line start.
    static float phase(long pos, long lineStart) {
        long period = 480L;
        // e.g. 240 ms into a period gives 0.5 and a pulse of 0.5^2.4 ≈ 0.19; floorMod keeps
        // positions before the line start in range too.
        float rawPhase = (float) Math.floorMod(pos - lineStart, period) / period;
        return (float) Math.pow(1.0 - rawPhase, 2.4);
    }

    /**
     * A spawned word with fixed placement; only fadeStart changes, from 0 while alive to the time
     * fading began.
     */
    private static final class FloatingWord {
        final String text;
        final double x, y, z, nx, nz; // position and horizontal facing normal.
        final float tilt, pitch, roll, size, halfW, halfH; // halfW/halfH used for overlap scoring.
        final long bornAt;
        long fadeStart = 0L;

        FloatingWord(String text, double x, double y, double z, double nx, double nz,
                     float tilt, float pitch, float roll, float size, float halfW, float halfH, long bornAt) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.z = z;
            this.nx = nx;
            this.nz = nz;
            this.tilt = tilt;
            this.pitch = pitch;
            this.roll = roll;
            this.size = size;
            this.halfW = halfW;
            this.halfH = halfH;
            this.bornAt = bornAt;
        }
    }
}
