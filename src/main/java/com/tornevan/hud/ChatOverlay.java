/*
 * Draws a heads-up panel that mirrors live stream chat from up to three platforms: a header row of
 * per-platform status slots with a combined viewer-count pill, then the newest chat messages
 * stacked upward from the bottom. Each frame, renderPanel gets recent lines from ChatRelay, or
 * sample lines while the static DEMO_MODE flag is set by renderPreview. It turns each line into a
 * MessageBlock of badges, author name and word/emote tokens, word-wraps it with layoutMessage, and
 * draws as many blocks as fit with the chosen entrance animation. Chat style, animation, line
 * count and scale come from ClientSettings and are range-checked on every read. The OVERLAY layout
 * lets a HUD editor move and resize the panel.
 */
package com.tornevan.hud;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Holds no state apart from DEMO_MODE: every value is recomputed from ClientSettings and ChatRelay
 * each frame, so a settings change shows on the next frame.
 */
public class ChatOverlay implements HudElement {

    /**
     * Panel width in unscaled units; every x coordinate below, including the 12px side margins and
     * the right-aligned viewer pill, is laid out against it before renderScaled applies the scale.
     */
    public static final int WIDTH = 262;
    public static final float SCALE = 0.62f;

    /**
     * Height of the header row; the divider is drawn on its last pixel, and messages start 4px
     * below it.
     */
    static final int HEADER_HEIGHT = 44;

    /**
     * End colours of the background gradient, from a mostly opaque dark top to a faint light
     * bottom.
     */
    private static final int BG_TOP = 0xE60A0E16;
    private static final int BG_BOTTOM = 0x30FFFFFF;
    private static final int MUTED_COLOR = 0xFF8A93A6;
    private static final int DIM_COLOR = 0xFF5C6476;

    // Glyphs in the "icons_extra" font
    static final int VIEWER_ICON = 0xEA9A;
    static final int TWITCH_ICON = 0xED05;
    static final int YOUTUBE_ICON = 0xEC90;
    static final int TIKTOK_ICON = 0xEC73;

    /**
     * Platform colours tint the header glyphs, the inline icons and the Bubble tiles, and they are
     * the author-name colour when a line carries none.
     */
    public static final int TWITCH_COLOR = 0xFF9D6CFF;
    public static final int YOUTUBE_COLOR = 0xFFFF4D5A;
    public static final int TIKTOK_COLOR = 0xFF57E8E0;

    // Chat styles. Chunky and Bubble draw a box behind each message; Clean and
    // Twitch draw the lines flush.
    public static final int STYLE_CLEAN = 0;
    public static final int STYLE_CHUNKY = 1;
    public static final int STYLE_TWITCH = 2;
    public static final int STYLE_BUBBLE = 3;
    /**
     * The style constants index this array, so getChatStyle accepts exactly its index range; a new
     * style needs both a constant and a name here.
     */
    public static final String[] STYLE_NAMES = {"Clean", "Chunky", "Twitch", "Bubble"};

    // Entrance animations, run when a message first enters the list.
    public static final int ANIM_NONE = 0;
    public static final int ANIM_FADE = 1;
    public static final int ANIM_SLIDE = 2;
    public static final int ANIM_POP = 3;
    public static final int ANIM_DROP = 4;
    public static final int ANIM_TYPEWRITER = 5;
    /**
     * The animation constants index this array the same way, and getAnimStyle validates against
     * its length.
     */
    public static final String[] ANIM_NAMES = {"None", "Fade", "Slide", "Pop", "Drop", "Typewriter"};

    /**
     * Duration of every entrance animation except Typewriter, whose length scales with the message
     * instead: TYPEWRITER_CHAR_MS per reveal-char, so a 20-char message takes 1100 ms.
     */
    static final float FADE_MS = 300f;
    static final float TYPEWRITER_CHAR_MS = 55f;

    /**
     * True only while renderPreview runs; the header, the empty state and the message list then
     * show sample data instead of ChatRelay and ClientSettings values.
     */
    private static boolean DEMO_MODE;

    /**
     * layoutMessage measures with the same fonts that drawMessage draws with, so the wrap
     * positions match what is drawn.
     */
    private static final Identifier MEDIUM_FONT = ColorUtil.fontId("poppins_cmed");
    private static final Identifier SEMIBOLD_FONT = ColorUtil.fontId("poppins_csemi");

    // Strips glyphs the font can't draw (emoji etc.). Keeps Latin + common
    // symbols, drops everything else.
    static String stripUnsupported(String text) {
        // Works on code points rather than chars, so an emoji stored as a surrogate pair is
        // dropped whole instead of leaving half a pair; "hi " followed by a smiley emoji becomes
        // just "hi ".
        if (text == null || text.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(text.length());
        text.codePoints().forEach(cp -> {
            if (isSupportedCodePoint(cp)) sb.appendCodePoint(cp);
        });
        return sb.toString();
    }

    /**
     * Control characters below the space, tabs and newlines included, fall outside every range and
     * are dropped.
     */
    private static boolean isSupportedCodePoint(int cp) {
        if (cp == 0x20) return true;                       // space
        if (cp >= 0x21 && cp <= 0x7E) return true;         // ASCII
        if (cp >= 0x00A0 && cp <= 0x024F) return true;     // Latin-1 + Latin Extended
        if (cp >= 0x2010 && cp <= 0x2027) return true;     // general punctuation: dashes/quotes/ellipsis
        if (cp >= 0x2030 && cp <= 0x205E) return true;     // punctuation
        if (cp >= 0x20A0 && cp <= 0x20BF) return true;     // currency symbols
        if (cp == 0x2122 || cp == 0x2026) return true;     // trademark, ellipsis
        if (cp == 0x2605 || cp == 0x2764 || cp == 0x2022) return true; // star, heart, bullet
        return false;
    }

    /**
     * Runs each frame as part of the HUD pass; the panel is skipped whenever any screen is open,
     * so it never draws over menus.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor context, DeltaTracker deltaTracker) {
        // don't render the overlay while a GUI screen is open.
        if (Minecraft.getInstance().gui.screen() != null) return;
        renderInGame(context);
    }

    /**
     * Draws only in a world, with stream chat and its HUD on and the HUD not hidden, at the place
     * the OVERLAY layout holds.
     */
    public static void renderInGame(GuiGraphicsExtractor context) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!ClientSettings.streamEnabled || !ClientSettings.streamHud || mc.gui.hud.isHidden()) return;
        renderAt(context, OVERLAY.resolveX(context.guiWidth()), OVERLAY.resolveY(context.guiHeight()));
    }

    public static float getScale() {
        // Combined scale: the fixed base 0.62 times the user's stream scale, e.g. 0.62 × 1.5 =
        // 0.93.
        return SCALE * ClientSettings.streamScale;
    }

    // Draws a single glyph from the icon font, centred on (cx, cy).
    static void drawIcon(GuiGraphicsExtractor context, int codepoint, float cx, float cy, float size, int tint) {
        // Character.toChars also handles code points above 0xFFFF, which a plain char cast could
        // not hold.
        String icon = new String(Character.toChars(codepoint));
        ColorUtil.drawCenteredText(context, icon, cx, cy, size, tint, ColorUtil.fontId("icons_extra"));
    }

    public static int getMaxMessages() {
        // Clamps the configured count to 3..8, so 0 gives 3 and 12 gives 8; it sizes the message
        // area, and wrapped messages can take several of these rows.
        return Math.max(3, Math.min(8, ClientSettings.streamLines));
    }

    // Selected chat-style preset, validated so a bad config value can't crash.
    static int getChatStyle() {
        int t = ClientSettings.streamTheme;
        // Any value outside the array, e.g. 7 or -1, falls back to Clean.
        return (t >= 0 && t < STYLE_NAMES.length) ? t : STYLE_CLEAN;
    }

    static int getAnimStyle() {
        int a = ClientSettings.streamAnim;
        // Values outside the array fall back to no animation.
        return (a >= 0 && a < ANIM_NAMES.length) ? a : ANIM_NONE;
    }

    // One font size for every line (names, body, emotes), chosen by the chat style.
    static float getFontSize() {
        // This size is the row pitch used for both the panel height and the per-line height in
        // layoutMessage and drawMessage.
        switch (getChatStyle()) {
            case STYLE_CHUNKY: return 13f;
            case STYLE_TWITCH:  return 13f;
            case STYLE_BUBBLE:  return 12.5f;
            default:            return 12.5f; // Clean
        }
    }

    static int getMessageAreaHeight() {
        // Message-area height: one font-size row per allowed line plus 6px; 5 lines in Clean give
        // round(5 × 12.5) + 6 = 63 + 6 = 69.
        return Math.round(getMaxMessages() * getFontSize()) + 6;
    }

    // Fixed height so the tray doesn't grow/shrink as messages stream, sized to
    // the line-count slider (at the current chat-style font size) plus the header.
    public static int getPanelHeight() {
        // The extra 8px is bottom padding; 5 Clean lines give a panel 44 + 69 + 8 = 121 units tall
        // before scaling.
        return HEADER_HEIGHT + getMessageAreaHeight() + 8;
    }

    public static void renderAt(GuiGraphicsExtractor context, float x, float y) {
        renderScaled(context, x, y, getScale());
    }

    // Editor preview: render the panel at an explicit scale with sample
    // messages so the style picker is informative even with nothing live.
    public static void renderPreview(GuiGraphicsExtractor context, float x, float y, float scale) {
        // The finally clause clears the flag even if drawing throws, so a failed preview cannot
        // leave the live overlay showing sample data.
        DEMO_MODE = true;
        try {
            renderScaled(context, x, y, scale);
        } finally {
            DEMO_MODE = false;
        }
    }

    // Preview line set: older rows carry old timestamps so they are settled, the
    // last row restarts its entrance animation every cycle.
    private static ChatRelay.ChatLine[] buildDemoMessages() {
        long now = System.currentTimeMillis();
        long periodMs = 2200L;
        // Flooring to a multiple of 2200 ms makes the newest line's age climb from 0 to 2199 ms
        // and then reset, replaying its entrance each cycle; at now = 10_000 the timestamp is
        // 8_800 and the age is 1200.
        long t0 = now - (now % periodMs);  // floor to the cycle boundary
        int n = SAMPLE_MESSAGES.length;
        ChatRelay.ChatLine[] lines = new ChatRelay.ChatLine[n];
        for (int i = 0; i < n; i++) {
            String[] s = SAMPLE_MESSAGES[i];
            ChatRelay.ChatLine line = new ChatRelay.ChatLine(s[0], s[1], s[2], parseColor(s[3]));
            // With six samples, the first row is stamped 66 s ago and the fifth 61 s ago, far past
            // FADE_MS, so only the last row animates.
            line.timestamp = (i == n - 1) ? t0 : now - 60_000L - (n - i) * 1000L;  // last = t0 (newest), rest settled
            if (!s[4].isEmpty()) line.badgeRoles = new String[] {s[4]};
            // Give the Twitch sample one emote so the preview shows an emote icon.
            if ("twitch".equals(s[0]) && s[2].contains("Kappa")) {
                // The emote range end is inclusive, so k + 4 covers all five letters; in "lets
                // gooo Kappa" the range is 10..14, and buildTokens yields "lets", "gooo" and then
                // the emote.
                int k = s[2].indexOf("Kappa");
                line.emotes = new ChatRelay.EmoteRange[] {
                        new ChatRelay.EmoteRange(k, k + 4, "25") };
            }
            lines[i] = line;
        }
        return lines;
    }

    private static int parseColor(String hex) {
        try {
            // "#9D6CFF" becomes 0xFF9D6CFF; a string that does not parse gives 0, which
            // renderMessages treats as no colour and replaces with the platform colour.
            return 0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16);
        } catch (Exception e) {
            return 0;
        }
    }

    // Scale about the overlay origin.
    public static void renderScaled(GuiGraphicsExtractor context, float x, float y, float scale) {
        // Push and pop bracket the transform so the translate and scale affect only this panel;
        // renderPanel and everything under it draw in unscaled panel coordinates with (0,0) at the
        // top-left corner.
        Matrix3x2fStack pose = context.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale);
        renderPanel(context);
        pose.popMatrix();
    }

    static void renderPanel(GuiGraphicsExtractor context) {
        // The height comes from settings rather than content, so the panel stays the same size as
        // messages arrive.
        int panelHeight = getPanelHeight();
        // background
        ColorUtil.fillGradientRounded(context, 0, 0, WIDTH, panelHeight, 13, BG_TOP, BG_BOTTOM);
        // header (platform status icons + viewer badge), drawn in every state
        renderHeader(context);
        // divider under the header
        ColorUtil.fillRect(context, 12, HEADER_HEIGHT - 1, WIDTH - 24, 1, 0x14FFFFFF);

        // Messages area: the rest of the fixed-height panel.
        int messagesTop = HEADER_HEIGHT + 4;
        // The area spans getMessageAreaHeight, starting 4px below the header; renderMessages stacks blocks
        // upward from its bottom edge.
        int messagesArea = getMessageAreaHeight();

        // Empty states replace the message stream (header stays visible above).
        if (renderEmptyState(context, messagesTop, messagesArea)) return;

        renderMessages(context, messagesTop, messagesArea);
    }

    // Empty-state copy: connecting, error, or "add your handles". Centred in
    // the message area just below the header (x 131 = the panel centerline).
    private static boolean renderEmptyState(GuiGraphicsExtractor context, int messagesTop, int messagesArea) {
        // Returns false, letting messages draw, in demo mode, in relay state 2, or once any line
        // has arrived, so a chat that reconnects keeps its history on screen.
        if (DEMO_MODE || ChatRelay.getState() == 2 || ChatRelay.getLineCount() > 0) return false;
        String line;
        switch (ChatRelay.getState()) {
            case 1: // connecting
                line = "Connecting to your chat…";
                break;
            case 3: // error
                // In the error state the relay's own status text is shown.
                line = ChatRelay.getStatusText();
                break;
            default:
                // Any other state shows "Starting…" when at least one handle is set, and otherwise
                // a prompt to add handles.
                line = hasHandles() ? "Starting…" : "Add your handles in the Stream tab";
                break;
        }
        ColorUtil.drawCenteredText(context, line, WIDTH / 2f, messagesTop + messagesArea / 2f,
                9.5f, DIM_COLOR, ColorUtil.FONT_REGULAR);
        return true;
    }

    // Header: one status slot per platform with a handle set, plus a pill with
    // the combined viewer count on the right.
    private static void renderHeader(GuiGraphicsExtractor context) {
        // Header rows: glyphs centred at y 14, counts at y 28, and the viewer pill at y 20, all
        // inside the 44px header.
        float iconY = 14f;
        float countY = 28f;
        float startX = 12f;

        // Platform status icons, in the order Twitch, YouTube, TikTok. The
        // preview shows demo figures in every slot.
        float x = startX;
        // Each call returns the x where the next slot starts, so a platform with no handle takes
        // no space and the remaining slots pack leftward.
        x = renderPlatform(context, x, iconY, countY, TWITCH_ICON, TWITCH_COLOR, 0,
                DEMO_MODE ? "demo" : ClientSettings.streamTwitch);
        x = renderPlatform(context, x, iconY, countY, YOUTUBE_ICON, YOUTUBE_COLOR, 1,
                DEMO_MODE ? "demo" : ClientSettings.streamYoutube);
        x = renderPlatform(context, x, iconY, countY, TIKTOK_ICON, TIKTOK_COLOR, 2,
                DEMO_MODE ? "demo" : ClientSettings.streamTiktok);

        // With no handles set there are no platform glyphs, so a caption fills
        // the header instead.
        if (!DEMO_MODE && !hasHandles())
            ColorUtil.drawText(context, "LIVE CHAT", 12f, 20f, 9.5f, MUTED_COLOR, ColorUtil.HEADING_FONT);

        // Sets the pill's brightness and whether the pulsing dot shows; in demo mode it is always
        // on.
        boolean live = DEMO_MODE || isAnyLive();
        float pcy = 20f;
        // Filled eye pill: the viewer counts of all platforms in one figure.
        long total = DEMO_MODE ? 2847 : getTotalViewers();
        // Negative totals are clamped to 0 before formatting; the demo's 2847 shows as 2.8K.
        String vtxt = formatCount(Math.max(0, total));
        float vw = ColorUtil.measureText(vtxt, 10f, ColorUtil.HEADING_FONT);
        float pillW = vw + 24f;
        // Right-aligns the pill so its right edge sits 12px inside the panel at x 250; it grows
        // leftward as the count text widens.
        float pillX = WIDTH - 12f - pillW;
        ColorUtil.fillRoundedRect(context, Math.round(pillX), Math.round(pcy - 8f),
                Math.round(pillW), 16, 8, 0x22FFFFFF);
        drawIcon(context, VIEWER_ICON, pillX + 11f, pcy, 10f, live ? 0xFFE7EAF0 : MUTED_COLOR);
        ColorUtil.drawText(context, vtxt, pillX + 19f, pcy, 10f, live ? 0xFFFFFFFF : MUTED_COLOR, ColorUtil.HEADING_FONT);
        // Pulsing red live dot just left of the pill.
        if (live) {
            // Maps the sine to 0..1 with a period of 2π × 420 ms ≈ 2.6 s, so the dot's alpha
            // swings between 0.55 and 1.
            float phase = (float) ((Math.sin(System.currentTimeMillis() / 420.0) + 1) / 2);
            float a = 0.55f + 0.45f * phase;
            ColorUtil.fillCircle(context, pillX - 9f, pcy, 3f, ColorUtil.withAlpha(0xFFFF3B5C, a));
        }
    }

    // One platform status slot, drawn once a handle is set. Returns the next x,
    // or x unchanged if no handle is set.
    private static float renderPlatform(GuiGraphicsExtractor context, float x, float iconY, float countY,
                                        int icon, int color, int plat, String handle) {
        // A blank or whitespace-only handle leaves the slot out entirely.
        if (handle == null || handle.trim().isEmpty()) return x;
        boolean live = DEMO_MODE || isPlatformLive(plat);

        // Fixed demo figures per platform; otherwise the relay count, where a negative value means
        // unknown.
        long v = DEMO_MODE ? (plat == 0 ? 1623 : plat == 1 ? 842 : 382) : getPlatformCount(plat);

        // A platform that is not live gets its colour pulled 45% toward grey.
        int ic = live ? color : ColorUtil.blendColors(color, 0xFFAFB6C4, 0.45f);
        String cnt = v >= 0 ? formatCount(v) : "";
        float cw = cnt.isEmpty() ? 0 : ColorUtil.measureText(cnt, 8.5f, ColorUtil.HEADING_FONT);
        // Slot width is the wider of 18px and the count text, plus 12px; a count narrower than
        // 18px gives a 30px slot with the glyph centred 15px in, and the next slot starts 36px
        // later.
        float colW = Math.max(18f, cw) + 12f;
        float cx = x + colW / 2f;

        drawIcon(context, icon, cx, iconY, 12f, ic);
        // Green live dot just upper-right of the glyph.
        if (live) ColorUtil.fillCircle(context, cx + 7.5f, iconY - 5.5f, 2f, 0xFF4BE08A);

        // Viewer count, or a faint dash when there is none.
        if (v >= 0) {
            ColorUtil.drawCenteredText(context, cnt, cx, countY, 8.5f, 0xFFD3D8E2, ColorUtil.HEADING_FONT);
        } else {
            // A 6×1 line centred under the glyph stands in for an unknown count.
            ColorUtil.fillRoundedRect(context, Math.round(cx - 3f), Math.round(countY - 0.5f),
                    6, 1, 0, MUTED_COLOR);
        }
        return x + colW + 6f;
    }

    // This platform's viewer count; negative when there is none.
    private static long getPlatformCount(int plat) {
        // Platform indices are 0 Twitch, 1 YouTube, 2 TikTok, matching the order of the
        // renderPlatform calls in renderHeader.
        switch (plat) {
            case 0: return ChatRelay.getTwitchViewers();
            case 1: return ChatRelay.getYoutubeViewers();
            case 2: return ChatRelay.getTiktokViewers();
            default: return -1;
        }
    }

    private static void renderMessages(GuiGraphicsExtractor context, int messagesTop, int messagesArea) {
        int style = getChatStyle();
        long now = System.currentTimeMillis();

        // Computed once per frame and shared by every block in this pass.
        float wrapW = getWrapWidth(style);

        // Layout the retained window first (emotes need token parsing), then draw
        // the newest messages that fit.
        ChatRelay.ChatLine[] recent = DEMO_MODE ? buildDemoMessages() : ChatRelay.getRecentLines(getMaxMessages() + 6);
        // Six lines beyond the configured count are fetched because the bottom-up loop below
        // decides how many actually fit; every fetched line is laid out, even ones that end up
        // hidden.
        ArrayList<MessageBlock> blocks = new ArrayList<>();
        for (ChatRelay.ChatLine line : recent) {
            MessageBlock b = new MessageBlock();
            b.source = line;
            // Author names go through the same glyph filter, and a name left empty becomes "?" so
            // there is always something to draw.
            String name = stripUnsupported(line.author == null ? "" : line.author);
            b.name = name.isEmpty() ? "?" : name;
            // A relay colour of 0 means none was given, so the platform colour is used; any other
            // colour has its alpha byte forced opaque.
            b.nameColor = line.color != 0 ? toOpaque(line.color) : getPlatformColor(line.platform);
            b.platformIcon = getPlatformIcon(line.platform);
            b.accentColor = getPlatformColor(line.platform);
            b.badges = buildBadges(line);
            b.tokens = buildTokens(line);
            // Must run after the badges and tokens are built, because the layout places both.
            layoutMessage(b, style, wrapW);
            blocks.add(b);
        }

        // Bottom-up: newest at the bottom; a block is drawn only if the whole
        // thing fits the area. The loop ends at the first block that would
        // overflow, so older messages scroll off the top.
        float visibleBottom = messagesTop + messagesArea;
        // yy is the bottom edge available to the next block; each drawn block moves it up by the
        // block's height plus the style's gap.
        float yy = visibleBottom;
        for (int i = blocks.size() - 1; i >= 0; i--) {
            MessageBlock b = blocks.get(i);
            // With the area bottom at 48 + 69 = 117 and a 23-unit Chunky block, the block is drawn
            // at 94, and the next block must end by 90.
            float ty = yy - b.height;
            if (ty < messagesTop) break;   // remaining (older) lines are above the area, hidden
            renderAnimatedMessage(context, style, b, ty, now);
            yy = ty - getLineGap(style);
        }
    }

    // Draws one message block with its entrance animation, easing from 0 to 1 over
    // FADE_MS from when the line arrived.
    private static void renderAnimatedMessage(GuiGraphicsExtractor context, int th, MessageBlock b, float ty, long now) {
        // Age in ms since the line's timestamp; a timestamp in the future gives a negative age,
        // which the clamp below treats as the start of the animation.
        float age = now - b.source.timestamp;
        int anim = getAnimStyle();

        // Linear progress, eased with a cubic ease-out (fast in, settling at 1).
        float t = Math.max(0f, Math.min(1f, age / FADE_MS));
        // 150 ms into the 300 ms animation, t = 0.5 and ease = 1 − 0.5³ = 0.875.
        float ease = 1f - (float) Math.pow(1f - t, 3);

        float reveal = 1f; // Typewriter only, 1 = no text mask
        // The global alpha is saved and restored and the pose is pushed and popped, so one block's
        // animation never leaks into the next block.
        float baseAlpha = ColorUtil.globalAlpha;
        Matrix3x2fStack pose = context.pose();
        pose.pushMatrix();
        switch (anim) {
            case ANIM_FADE:
                ColorUtil.globalAlpha = baseAlpha * ease;
                break;
            case ANIM_SLIDE: { // ease in toward the left text column
                ColorUtil.globalAlpha = baseAlpha * ease;
                // The block starts 20 units left of its place and slides right; at ease 0.875 the
                // offset is 2.5 units.
                pose.translate(-(1f - ease) * 20f, 0f);
                break;
            }
            case ANIM_POP: { // fade in and scale up about the left edge
                ColorUtil.globalAlpha = baseAlpha * ease;
                // Pop scales by easeOutBack of the raw t, not by ease, so it can overshoot past
                // full size.
                float s = easeOutBack(t);
                float ax = 14f, ay = ty + b.height / 2f; // anchor at the left, mid-row
                // Translating to the anchor, scaling and translating back makes the scale act
                // about (14, mid-row) instead of the panel origin, so the block grows in place.
                pose.translate(ax, ay);
                pose.scale(s);
                pose.translate(-ax, -ay);
                break;
            }
            case ANIM_DROP: // fade in and settle down from above
                ColorUtil.globalAlpha = baseAlpha * ease;
                // The block starts 14 units above its place and settles down into it.
                pose.translate(0f, -(1f - ease) * 14f);
                break;
            case ANIM_TYPEWRITER: { // reveal the message a character at a time
                int chars = b.charCount;
                // Fraction of the message revealed, with no alpha change and no use of FADE_MS: a
                // 20-char message at age 550 ms has reveal = 550 / 1100 = 0.5, and a message with
                // no reveal-chars shows at once.
                reveal = chars == 0 ? 1f : Math.min(1f, age / (chars * TYPEWRITER_CHAR_MS));
                break;
            }
            default:
                break; // none: draw straight
        }
        drawMessage(context, th, b, ty, reveal);
        pose.popMatrix();
        ColorUtil.globalAlpha = baseAlpha;
    }

    // Greedy word-wrap into inline parts: badges, the author name, then words and emotes.
    private static void layoutMessage(MessageBlock b, int th, float wrapW) {
        float fontSize = getFontSize();
        float nameSize = getNameSize(th);
        float bodySize = getBodySize(th);
        float emoteSize = getEmoteSize(th);
        // Badge squares are body size plus 2, the same size drawMessage passes to drawBadge;
        // changing only one side would misplace the parts after the badges.
        float badgeSize = bodySize + 2f;           // inline badge is body text + 2px
        // The width of one space is the gap between tokens on a line.
        float spaceW = ColorUtil.measureText(" ", bodySize, MEDIUM_FONT);
        String nameSuffix = (th == STYLE_TWITCH) ? ":" : ""; // name + colon

        ArrayList<PlacedPart> placed = new ArrayList<>();
        int line = 0;
        float x = 0f;

        // Author badges first, each its own constant-size part (never split).
        for (BadgeInfo badge : b.badges) {
            // Wraps before a badge only when the line already holds something, so a badge wider
            // than the wrap width still stays on the current line.
            if (x + badgeSize > wrapW && x > 0f) { line++; x = 0f; }
            PlacedPart p = new PlacedPart();
            p.kind = 2; p.line = line; p.x = x; p.width = badgeSize;
            p.url = badge.url; p.color = badge.color; p.icon = badge.icon;
            placed.add(p);
            x += badgeSize + 2f; // badge gap
        }

        // Author name + separator, drawn as one atomic part before the body tokens.
        String nm = b.name + nameSuffix;
        // The name is never split or wrapped; it follows the badges on whatever line they ended
        // on, even if that overflows the wrap width.
        float nameW = ColorUtil.measureText(nm, nameSize, SEMIBOLD_FONT);
        PlacedPart namePart = new PlacedPart();
        namePart.kind = 3; namePart.line = line; namePart.x = x; namePart.width = nameW;
        namePart.text = nm; namePart.color = b.nameColor;
        placed.add(namePart);
        x += nameW + 5f; // name inline gap

        int chars = 0;
        for (Token token : b.tokens) {
            float uw = token.isEmote ? emoteSize : ColorUtil.measureText(token.text, bodySize, MEDIUM_FONT);
            // The fit test counts the space that would come before the token, and a token moved to
            // a fresh line gets no space; a single token wider than wrapW overflows its own line
            // rather than being split.
            if (x + spaceW + uw > wrapW && x > 0f) { // wrap if it would overflow (and it isn't the first token)
                line++;
                x = 0f;
            } else if (x > 0f) {
                x += spaceW; // add a space between tokens on the same line
            }
            PlacedPart p = new PlacedPart();
            p.kind = token.isEmote ? 1 : 0;
            p.line = line;
            p.x = x;
            p.width = uw;
            p.text = token.text;
            p.url = token.url;
            p.color = 0xFFE7EAF0;
            placed.add(p);
            x += uw;
            chars += token.isEmote ? 2 : token.text.length(); // count an emote as 2 reveal-chars
        }

        b.placed = placed;
        // line is zero-based, hence the + 1.
        b.lineCount = line + 1;
        // The Typewriter total: "lets gooo" plus one emote counts 4 + 4 + 2 = 10.
        b.charCount = chars;
        // The boxed presets (Chunky, Bubble) carry vertical padding.
        boolean boxed = (th == STYLE_CHUNKY || th == STYLE_BUBBLE);
        float pad = boxed ? 8f : 0f;
        // Rows × font size, plus 8 for the boxed styles and a 2px margin that drawMessage leaves
        // outside the box; a one-line Chunky message is 13 + 8 + 2 = 23, and a one-line Clean
        // message is 12.5 + 0 + 2 = 14.5.
        b.height = (b.lineCount * fontSize) + pad + 2f;
    }

    private static void drawMessage(GuiGraphicsExtractor context, int th, MessageBlock b, float ty, float reveal) {
        float fontSize = getFontSize();
        float bodySize = getBodySize(th);
        float emoteSize = getEmoteSize(th);
        boolean boxed = (th == STYLE_CHUNKY || th == STYLE_BUBBLE);
        float padX = boxed ? 8f : 0f;
        float padY = boxed ? 4f : 0f;
        boolean hasIcon = (th != STYLE_TWITCH);
        float iconW = hasIcon ? 15f : 0f;
        // Left edge of the text column: the 12px margin, 8px inner padding when boxed, and the
        // 15px icon column unless Twitch, so Chunky gives 35, Clean 27 and Twitch 12; getWrapWidth
        // subtracts the same amounts.
        float textLeft = 12f + padX + iconW;

        // Block background. Clean and Twitch have none; Chunky is a neutral
        // rounded box, Bubble a tile tinted with the platform's accent colour.
        if (th == STYLE_CHUNKY) {
            // The box is the block height minus the 2px margin, so adjacent boxes never touch.
            ColorUtil.fillRoundedRect(context, 12, Math.round(ty),
                    WIDTH - 24, Math.round(b.height - 2f), 7, 0xCC141A26);
        } else if (th == STYLE_BUBBLE) {
            // Bubble layers a flat 16% accent tint under a gradient from transparent at the top to
            // a 28% accent at the bottom.
            ColorUtil.fillRoundedRect(context, 12, Math.round(ty),
                    WIDTH - 24, Math.round(b.height - 2f), 9,
                    ColorUtil.withAlpha(b.accentColor, 0.16f));
            ColorUtil.fillGradientRounded(context, 12, Math.round(ty),
                    WIDTH - 24, Math.round(b.height - 2f), 9, 0,
                    ColorUtil.withAlpha(b.accentColor, 0.28f));
        }

        float textTop = ty + padY;
        // Each part's y is this centre plus its line × font size, so row n sits n font-size steps
        // lower.
        float lineCy = textTop + fontSize / 2f + 1f; // vertical centre of the first line

        // inline platform icon (Chunky/Clean/Bubble)
        if (hasIcon) {
            // The glyph is centred 6px into the icon column, on the first row only.
            drawIcon(context, b.platformIcon, 12f + padX + 6f, lineCy, 10f, b.accentColor);
        }

        // Typewriter reveals text progressively by counting "reveal-chars" (an
        // emote counts 2); a word is cut at the reveal budget.
        int revealBudget = (int) Math.ceil(reveal * b.charCount);
        int charsDrawn = 0;

        for (PlacedPart p : b.placed) {
            float px = textLeft + p.x;
            float py = lineCy + p.line * fontSize;
            switch (p.kind) {
                case 0: { // text
                    String drawn = p.text;
                    // Only body words and emotes are cut; the badges and the name always draw in
                    // full, even before the body starts revealing.
                    if (reveal < 1f) {
                        int remaining = revealBudget - charsDrawn;
                        // continue here skips to the next part in the for loop, not out of the
                        // switch, once the budget is spent.
                        if (remaining <= 0) continue;
                        // With 3 chars left, the word "gooo" draws as "goo".
                        if (drawn.length() > remaining) drawn = drawn.substring(0, remaining);
                        charsDrawn += drawn.length();
                    }
                    ColorUtil.drawText(context, drawn, px, py, bodySize, 0xFFE7EAF0, MEDIUM_FONT);
                    break;
                }
                case 1: // emote (counts 2 reveal-chars)
                    // An emote appears as soon as any budget remains, and then counts its full 2
                    // even if only 1 was left.
                    if (reveal >= 1f || charsDrawn < revealBudget) {
                        charsDrawn += 2;
                        drawEmote(context, p.url, px, py, emoteSize);
                    }
                    break;
                case 2: { // author badge, constant size, centred on the line
                    drawBadge(context, p.url, p.color, p.icon, px, py, bodySize + 2f);
                    break;
                }
                case 3: // author name, semibold, in its own colour
                    ColorUtil.drawText(context, p.text, px, py, getNameSize(th), p.color, SEMIBOLD_FONT);
                    break;
            }
        }
    }

    // Author badge, constant size, centred on its line. Draws the badge image
    // when loaded, else a coloured chiclet with a glyph centred on it.
    private static void drawBadge(GuiGraphicsExtractor context, String url, int chipColor, int glyph, float x, float cy, float s) {
        int bx = Math.round(x);
        // Rounding to whole pixels keeps the square aligned, and by puts the square's middle on
        // the line centre cy.
        int by = Math.round(cy - s / 2f);
        int bs = Math.round(s);
        float ccx = bx + bs / 2f, ccy = by + bs / 2f; // centre of the badge square
        // A null URL, as on every non-Twitch badge, goes straight to the chiclet.
        Identifier tex = url == null ? null : ChatAssetLoader.textureFor(url);
        if (tex != null) {
            ColorUtil.drawTexture(context, tex, bx, by, bs, bs,
                    ChatAssetLoader.widthOf(url), ChatAssetLoader.heightOf(url));
            return;
        }
        ColorUtil.fillRoundedRect(context, bx, by, bs, bs, 2, chipColor);
        // Glyph 0 means no glyph, leaving a plain coloured square; the glyph is 2.5 smaller than
        // the square so it fits inside it.
        if (glyph != 0) drawIcon(context, glyph, ccx, ccy, bs - 2.5f, 0xFFFFFFFF);
    }

    // Inline emote, image centred vertically on the line. Loaded texture, else a
    // faint placeholder, and skipped entirely once it has failed to load.
    private static void drawEmote(GuiGraphicsExtractor context, String url, float x, float cy, float s) {
        // Three outcomes: a ready texture is drawn, a URL still loading gets a faint square, and a
        // failed or null URL draws nothing.
        Identifier tex = url == null ? null : ChatAssetLoader.textureFor(url);
        if (tex != null) {
            ColorUtil.drawTexture(context, tex, Math.round(x), Math.round(cy - s / 2f),
                    Math.round(s), Math.round(s), ChatAssetLoader.widthOf(url), ChatAssetLoader.heightOf(url));
        } else if (url != null && !ChatAssetLoader.isLoadFailed(url)) {
            ColorUtil.fillRoundedRect(context, Math.round(x), Math.round(cy - s / 2f),
                    Math.round(s), Math.round(s), 2, 0x22FFFFFF);
        }
    }

    private static List<BadgeInfo> buildBadges(ChatRelay.ChatLine line) {
        ArrayList<BadgeInfo> out = new ArrayList<>();
        String[] keys = line.badgeKeys;
        String[] roles = line.badgeRoles;
        // Keys and roles are walked side by side up to the longer array, and a missing role
        // becomes "", which maps to the default colour and glyph; 5 keys and 2 roles give 3
        // badges, the third with the default role.
        int n = Math.max(keys.length, roles.length);
        for (int i = 0; i < n && out.size() < 3; i++) { // at most 3 badges per chatter
            String role = i < roles.length ? roles[i] : "";
            BadgeInfo b = new BadgeInfo();
            b.color = getBadgeColor(role);
            b.icon = getBadgeIcon(role);
            // Only Twitch badges have an image URL; the others stay null and draw the chiclet.
            if ("twitch".equals(line.platform) && i < keys.length) {
                // The image is looked up by the line's room id and the badge key at the same
                // index.
                b.url = TwitchBadges.getBadgeUrl(line.roomId, keys[i]);
            }
            out.add(b);
        }
        return out;
    }

    private static List<Token> buildTokens(ChatRelay.ChatLine line) {
        ArrayList<Token> out = new ArrayList<>();
        String text = line.text == null ? "" : line.text;
        ChatRelay.EmoteRange[] emotes = line.emotes;

        // No emotes: word-split.
        if (emotes.length == 0) {
            // Splitting on single spaces yields empty strings for runs of spaces; those, and words
            // made only of unsupported glyphs, are skipped.
            for (String w : text.split(" ")) {
                String cw = stripUnsupported(w);
                if (!cw.isEmpty()) out.add(Token.text(cw));
            }
            return out;
        }

        // Emote ranges are codepoint indices: emit each emote as an image token
        // and word-split the text runs between them.
        int[] cps = text.codePoints().toArray();
        int pos = 0;
        for (ChatRelay.EmoteRange emote : emotes) {
            // Ranges are handled in array order, and one that starts past the end of the text is
            // skipped.
            if (emote.start < 0 || emote.start > cps.length) continue; // out of range
            if (emote.start > pos) appendWords(out, cps, pos, Math.min(emote.start, cps.length));
            // end is inclusive and clamped to the last code point, and the next text run starts
            // just after it.
            int end = Math.min(emote.end, cps.length - 1);
            // Only the range's emote id goes into the image URL; the characters the range covers
            // never become a text token.
            out.add(Token.emote(EMOTE_BASE_URL + emote.emoteId + "/static/dark/1.0"));
            pos = end + 1;
        }
        // Text after the last emote is word-split as well.
        if (pos < cps.length) appendWords(out, cps, pos, cps.length);
        return out;
    }

    /**
     * Builds words from the code points from index from (inclusive) to index to (exclusive),
     * splitting on spaces and dropping unsupported glyphs; a run of spaces yields no empty tokens.
     */
    private static void appendWords(List<Token> out, int[] cps, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (cps[i] == ' ') {
                if (sb.length() > 0) { out.add(Token.text(sb.toString())); sb.setLength(0); }
            } else if (isSupportedCodePoint(cps[i])) { // strip unrenderable glyphs
                sb.appendCodePoint(cps[i]);
            }
        }
        if (sb.length() > 0) out.add(Token.text(sb.toString()));
    }

    // Fallback glyph drawn on a badge chiclet, by badge role.
    private static int getBadgeIcon(String role) {
        // Roles match case-insensitively; null and unknown roles get the same glyph as the
        // subscriber group.
        if (role == null) return 0xEB2E;
        switch (role.toLowerCase()) {
            case "broadcaster":
                return 0xED12;
            case "moderator":
                return 0xF030;
            case "vip":
                return 0xEB65;
            case "subscriber":
            case "founder":
            case "member":
                return 0xEB2E;
            case "verified":
            case "partner":
                return 0xF1F8;
            case "premium":
            case "turbo":
            case "prime":
                return 0xEA38;
            case "sub-gifter":
            case "sub_gifter":
            case "bits-leader":
                return 0xEB68;
            default:
                return 0xEB2E;
        }
    }

    // Chiclet colour of a badge, by badge role.
    private static int getBadgeColor(String role) {
        // Null and unknown roles share the grey default, and several role groups share one colour.
        if (role == null) return 0xFF808A9C;
        switch (role.toLowerCase()) {
            case "broadcaster":
                return 0xFFE91916;
            case "moderator":
                return 0xFF34AE4B;
            case "vip":
                return 0xFFE005B9;
            case "subscriber":
            case "founder":
            case "member":
                return 0xFF9147FF;
            case "verified":
            case "partner":
                return 0xFF9147FF;
            case "staff":
            case "admin":
            case "global_mod":
                return 0xFF6441A5;
            case "premium":
            case "turbo":
            case "prime":
                return 0xFF00A4FF;
            case "artist":
            case "artist-badge":
                return 0xFFEC4899;
            default:
                return 0xFF808A9C;
        }
    }

    /**
     * Preview rows: platform, author, text, name colour, and one badge role (empty for none). The
     * first row keeps "Kappa" for the preview's emote, and the last row is the one that animates.
     */
    private static final String[][] SAMPLE_MESSAGES = {
        {"twitch", "Ninja", "lets gooo Kappa", "#9D6CFF", "broadcaster"},
        {"youtube", "MrBeast", "first", "#FF4D5A", "member"},
        {"tiktok", "charli", "omg hi", "#57E8E0", ""},
        {"twitch", "pokimane", "that was so clean", "#FF69B4", "moderator"},
        {"youtube", "moonbyte", "ty for the follows!", "#FFCB3A", "moderator"},
        {"twitch", "xqc", "KEKW no way", "#00E0C6", "vip"},
    };

    // Twitch emote CDN; the emote id and size path are appended.
    private static final String EMOTE_BASE_URL = System.getProperty("tornevan.emoteServer", "https://static-cdn.jtvnw.net") + "/emoticons/v2/";

    /**
     * Per-frame layout record for one chat line: values taken from the ChatLine, then the placed
     * parts, row count, Typewriter length and height that layoutMessage fills in for drawMessage.
     */
    private static final class MessageBlock {
        ChatRelay.ChatLine source;
        String name;
        int nameColor;
        int platformIcon;
        int accentColor;
        List<BadgeInfo> badges;
        List<Token> tokens;
        /**
         * Set by layoutMessage; drawMessage walks it in list order, which is also the Typewriter
         * reveal order.
         */
        List<PlacedPart> placed;
        int lineCount;
        int charCount;
        /**
         * Includes the 2px margin; used both to stack blocks and to size the background box.
         */
        float height;
    }

    /**
     * One drawable piece at a fixed row and x; only the fields its kind uses are set.
     */
    private static final class PlacedPart {
        int kind; // 0 text, 1 emote, 2 badge, 3 author name
        int line;
        float x; // offset from the wrap origin
        float width;
        String text; // text/name
        String url;  // emote url, or badge image url
        int color;   // text/name/badge colour
        int icon;    // badge fallback glyph
    }

    private static final class BadgeInfo {
        String url;   // badge image URL (null if none)
        int color;    // chiclet fallback colour
        int icon;     // glyph drawn over the chiclet when there is no image
    }

    /**
     * A body word or an emote: text is null for emotes, and url is null for words.
     */
    private static final class Token {
        boolean isEmote;
        String text;
        String url;

        static Token text(String t) {
            Token token = new Token();
            token.text = t;
            return token;
        }

        static Token emote(String url) {
            Token token = new Token();
            token.isEmote = true;
            token.url = url;
            return token;
        }
    }

    /**
     * Checks whether the Twitch relay state is 2, the same value renderEmptyState checks on the
     * relay as a whole.
     */
    static boolean isTwitchConnected() {
        return ChatRelay.getTwitchStatus() == ChatRelay.STATUS_ON;
    }

    // Whether this platform counts as live (1 = YouTube, 2 = TikTok).
    static boolean isPlatformLive(int plat) {
        // TikTok counts as live either in state 2 or whenever a viewer count is known; any index
        // other than 1 or 2 returns false.
        switch (plat) {
            case 1:
                return ChatRelay.getYoutubeStatus() == ChatRelay.STATUS_ON;
            case 2:
                return ChatRelay.getTiktokStatus() == ChatRelay.STATUS_ON || ChatRelay.getTiktokViewers() >= 0;
            default:
                return false;
        }
    }

    /**
     * Sets the brightness of the viewer pill and whether the red dot shows.
     */
    static boolean isAnyLive() {
        return isPlatformLive(1) || isPlatformLive(2);
    }

    // Sum of the known viewer counts, 0 when none is known.
    static long getTotalViewers() {
        // A negative count means unknown and is left out; 1623, −1 and 382 sum to 2005.
        long total = 0;
        boolean any = false;
        if (ChatRelay.getTwitchViewers() >= 0) {
            total += ChatRelay.getTwitchViewers();
            any = true;
        }
        if (ChatRelay.getYoutubeViewers() >= 0) {
            total += ChatRelay.getYoutubeViewers();
            any = true;
        }
        if (ChatRelay.getTiktokViewers() >= 0) {
            total += ChatRelay.getTiktokViewers();
            any = true;
        }
        return any ? total : 0;
    }

    static int getPlatformIcon(String platform) {
        // Null and unknown platforms fall back to the Twitch glyph.
        switch (platform == null ? "" : platform) {
            case "twitch":
                return TWITCH_ICON;
            case "youtube":
                return YOUTUBE_ICON;
            case "tiktok":
                return TIKTOK_ICON;
            default:
                return TWITCH_ICON;
        }
    }

    static int getPlatformColor(String platform) {
        // Null and unknown platforms get a neutral grey.
        switch (platform == null ? "" : platform) {
            case "twitch":
                return TWITCH_COLOR;
            case "youtube":
                return YOUTUBE_COLOR;
            case "tiktok":
                return TIKTOK_COLOR;
            default:
                return 0xFFB7BECC;
        }
    }

    private static int toOpaque(int color) {
        // Keeps the RGB bits and sets the alpha to FF, so 0x009D6CFF becomes 0xFF9D6CFF.
        return 0xFF000000 | (color & 0x00FFFFFF);
    }

    private static boolean hasHandles() {
        // A handle counts only if it has a non-whitespace character.
        return !ClientSettings.streamTwitch.trim().isEmpty()
                || !ClientSettings.streamYoutube.trim().isEmpty()
                || !ClientSettings.streamTiktok.trim().isEmpty();
    }

    static String formatCount(long n) {
        // Examples: 1_500_000 gives 1.5M, 12_345 gives 12K through integer division with no
        // decimal, 2_847 gives 2.8K, and 999 gives 999.
        if (n >= 1_000_000) return String.format("%.1fM", n / 1_000_000.0);
        if (n >= 10_000) return (n / 1_000) + "K";
        if (n >= 1_000) return String.format("%.1fK", n / 1_000.0);
        return Long.toString(n);
    }

    public static Identifier getIconFont() {
        return ColorUtil.fontId("icons_extra");
    }

    // Per-style metrics / animation math
    private static float getNameSize(int th) {
        // Chunky uses 10 for both the name and the body, and every other style uses 9.5.
        return th == STYLE_CHUNKY ? 10f : 9.5f;
    }

    private static float getBodySize(int th) {
        return th == STYLE_CHUNKY ? 10f : 9.5f;
    }

    private static float getEmoteSize(int th) {
        // The chat-style font size, so emotes track the message text.
        return getFontSize();
    }

    // Max width a chat line may occupy, inside this preset's horizontal padding
    // and icon column. Twitch has no icon column; the others reserve 15px for it.
    private static float getWrapWidth(int th) {
        // Clean: 238 − 0 − 15 = 223; Chunky and Bubble: 238 − 16 − 15 = 207; Twitch: 238.
        float pad = (th == STYLE_CHUNKY || th == STYLE_BUBBLE) ? 16f : 0f;
        float icon = (th == STYLE_TWITCH) ? 0f : 15f;
        return (WIDTH - 24f) - pad - icon;
    }

    // Gap between messages.
    private static float getLineGap(int th) {
        // Added only between stacked blocks in renderMessages, never above the top block.
        switch (th) {
            case STYLE_CHUNKY: return 4f;
            case STYLE_TWITCH:  return 1f;
            case STYLE_BUBBLE:  return 4f;
            default:            return 2f;   // Clean
        }
    }

    // Back-out easing: overshoots slightly past 1 before settling, for the Pop scale.
    private static float easeOutBack(float t) {
        float c1 = 1.70158f, c3 = c1 + 1f;
        // At t = 0, v = 1 − 2.70158 + 1.70158 = 0, so the scale starts at 0.6; at t = 0.5, v ≈
        // 1.088 gives about 1.035; at t = 1, v = 1 and the scale is exactly 1.
        float v = 1f + c3 * (t - 1f) * (t - 1f) * (t - 1f) + c1 * (t - 1f) * (t - 1f);
        return 0.6f + 0.4f * Math.max(0f, Math.min(1.25f, v)); // 0.6 -> up to 1.1 -> settle 1
    }

    /**
     * Lets the HUD editor measure, move, rescale and reset the panel. Width and height report the
     * on-screen size with the base 0.62 factor, e.g. 262 × 0.62 ≈ 162.4 at user scale 1, while
     * getScale reports only the user setting.
     */
    public static final HudLayout OVERLAY = new HudLayout() {
        @Override public String getLabel() { return "your live chat overlay"; }
        @Override public float getWidth() { return WIDTH * ChatOverlay.getScale(); }
        @Override public float getHeight() { return ChatOverlay.getPanelHeight() * ChatOverlay.getScale(); }
        @Override public float getRelX() { return ClientSettings.streamX; }
        @Override public float getRelY() { return ClientSettings.streamY; }
        // Writes straight to the settings, which the next frame reads back.
        @Override public void setPosition(float fx, float fy) {
            ClientSettings.streamX = fx;
            ClientSettings.streamY = fy;
        }
        @Override public float getScale() { return ClientSettings.streamScale; }
        @Override public void setScale(float size) { ClientSettings.streamScale = size; }
        // Restores the default position of (0.02, 0.25) and a user scale of 1.
        @Override public void resetLayout() {
            ClientSettings.streamX = 0.02f;
            ClientSettings.streamY = 0.25f;
            ClientSettings.streamScale = 1f;
        }
        @Override public void render(GuiGraphicsExtractor context, float x, float y) {
            ChatOverlay.renderAt(context, x, y);
        }
    };
}
