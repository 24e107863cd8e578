/*
 * Draws a scaled, rounded HUD panel with the player's face, the session profit from the
 * transaction totals, an optional win-streak tile with a short fading flash, and a balance figure
 * read from the tab list. The Fabric hook extractRenderState runs the visibility checks and works
 * out the anchor. The HUD editor calls the same renderPanel through ELEMENT with its own
 * coordinates. Position and size live in ClientSettings as relative fractions and a multiplier.
 * The face lookup and the balance are cached in static fields between frames, and flash stamps the
 * time that renderPanel compares against to animate the streak.
 */
package com.tornevan.hud;

import com.tornevan.auction.Auctions;
import com.tornevan.auction.Transactions;
import com.tornevan.mixin.TabOverlayAccessor;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Matrix3x2fStack;

/**
 * Compact HUD panel showing the running session profit, the win streak and the account balance.
 */
public class ProfitHud implements HudElement {

    /** Panel base size in its own coordinate space; the runtime size is scaled by {@link #scale()}. */
    public static final int WIDTH = 250, HEIGHT = 84;
    public static final float SCALE = 0.62f;

    private static final int UP_COLOR   = 0xFF45D483; // money up
    private static final int DOWN_COLOR = 0xFFFF5A5F; // money down / loss

    /** Drag anchor and scaler for the HUD editor. */
    public static final HudLayout ELEMENT = new HudLayout() {
        // Adapter the HUD editor uses to move and resize the panel; every getter and setter goes
        // straight to ClientSettings, so renderPanel picks up an edit on the next frame.
        @Override public String getLabel() { return "the profit display"; }
        // Reports the on-screen size, e.g. 250 × 0.54 = 135 px wide at a size setting of 1.
        @Override public float getWidth() { return WIDTH * scale(); }
        @Override public float getHeight() { return HEIGHT * scale(); }
        // The position is stored as a fraction of the free screen space, not in pixels; see
        // anchorX.
        @Override public float getRelX() { return ClientSettings.profitX; }
        @Override public float getRelY() { return ClientSettings.profitY; }
        @Override public void setPosition(float x, float y) { ClientSettings.profitX = x; ClientSettings.profitY = y; }
        @Override public float getScale() { return ClientSettings.profitScale; }
        @Override public void setScale(float s) { ClientSettings.profitScale = s; }
        // Puts the panel back near the left edge, about a third of the way down, at normal size.
        @Override public void resetLayout() {
            ClientSettings.profitX = 0.01f;
            ClientSettings.profitY = 0.32f;
            ClientSettings.profitScale = 1f;
        }
        // The editor passes its own pixel position, so the visibility checks of extractRenderState
        // are skipped on this path.
        @Override public void render(GuiGraphicsExtractor g, float x, float y) { renderPanel(g, x, y); }
    };

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // Each early return hides the panel for this frame: the setting is off,
        // License.isVerifiedUsable() is false, the HUD is hidden, or the editor screen is open and
        // draws its own copy through ELEMENT.
        if (!ClientSettings.profitHud) return;
        if (!License.isVerifiedUsable()) return;
        if (mc.gui.hud.isHidden()) return;
        if (mc.gui.screen() instanceof HudEditScreen) return;
        renderPanel(g, anchorX(g.guiWidth()), anchorY(g.guiHeight()));
    }

    /* ---------- win streak "+1" / "- All" flash ---------- */

    /** When the panel last flashed, and whether that flash was a win (+1) or a streak loss ("- All"). */
    public static long flashAt = 0L;
    /**
     * flashAt starts at 0, so the elapsed time in renderPanel is huge and no flash shows until
     * flash is first called.
     */
    public static boolean flashWin = true;

    /** Starts the win-streak flash: "+1" on a win, "- All" on a streak loss. */
    public static void flash(boolean win) { flashWin = win; flashAt = System.currentTimeMillis(); }

    /** The skin lookup is created once per player via the skin manager; falls back to the player's own
     *  skin when the lookup yields nothing. */
    private static Supplier<PlayerSkin> skinLookup;
    /**
     * skinFor remembers whose profile the cached lookup was built for.
     */
    private static UUID skinFor;
    private static PlayerSkin head(Minecraft mc) {
        try {
            if (mc.player != null) {
                // The lookup is rebuilt when none exists yet or the local player's UUID differs
                // from the cached one; otherwise the same supplier is asked again every frame.
                if (skinLookup == null || !mc.player.getUUID().equals(skinFor)) {
                    skinFor = mc.player.getUUID();
                    skinLookup = mc.getSkinManager().createLookup(mc.player.getGameProfile(), false);
                }
                // A null result and any exception both fall through to the fallback below.
                PlayerSkin sk = skinLookup.get();
                if (sk != null) return sk;
            }
        } catch (Throwable ignored) {}
        // With no player, the default skin for the client's own game profile is used.
        return mc.player != null
                ? mc.player.getSkin()
                : DefaultPlayerSkin.get(mc.getGameProfile());
    }

    // Balance read from the tab list: the first "$" figure, optionally with a k/m/b/t suffix.
    private static final Pattern BAL = Pattern.compile("\\$\\s*([0-9][0-9,]*(?:\\.[0-9]+)?\\s*[kmbtKMBT]?)");
    /**
     * balAt is the time of the last scan and balStr the last figure found; balStr is only replaced
     * by a non-null match, so once a balance is found it stays shown even when later scans find
     * nothing.
     */
    private static long balAt = 0; private static String balStr = "";
    private static String balIn(String s) {
        if (s == null) return null;
        Matcher m = BAL.matcher(s);
        // Spaces are removed and the suffix is upper-cased, e.g. "$ 1,234.5 k" becomes
        // "$1,234.5K"; text without a $ figure gives null.
        return m.find() ? "$" + m.group(1).replace(" ", "").toUpperCase(Locale.ROOT) : null;
    }
    /** Re-scans the tab list at most every 500 ms; otherwise returns the cached balance. */
    private static String balance(Minecraft mc) {
        long now = System.currentTimeMillis();
        // Within 500 ms of the last scan, the cached string is returned without touching the tab
        // list.
        if (now - balAt < 500) return balStr;
        // The timestamp is updated before scanning, so a failed or empty scan is also not retried
        // for 500 ms.
        balAt = now;
        try {
            if (mc.getConnection() == null || mc.player == null) return balStr;
            // The player's own tab-list entry is tried first.
            PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
            if (info != null && info.getTabListDisplayName() != null) {
                String b = balIn(info.getTabListDisplayName().getString());
                if (b != null) { balStr = b; return balStr; }
            }
            // Fall back to scanning the tab-list footer/header text.
            PlayerTabOverlay tab = mc.gui.hud.getTabList();
            // The footer, then the header, are read through the mixin accessor; a missing
            // component passes null to balIn, which returns null.
            String b = balIn(((TabOverlayAccessor) tab).tornevan$footer() != null
                    ? ((TabOverlayAccessor) tab).tornevan$footer().getString() : null);
            if (b == null) b = balIn(((TabOverlayAccessor) tab).tornevan$header() != null
                    ? ((TabOverlayAccessor) tab).tornevan$header().getString() : null);
            if (b != null) balStr = b;
        } catch (Throwable ignored) {}
        return balStr;
    }

    /** Render scale of the panel, from the user's size setting. */
    public static float scale() { return 0.54f * ClientSettings.profitScale; }

    /** Top-left position of the panel from its relative anchor and render size. */
    public static float anchorX(int gw) { return ClientSettings.profitX * Math.max(1f, gw - WIDTH * scale()); }

    /**
     * The relative position scales the room left after the panel. For example, a 240 px tall GUI
     * with an 84 × 0.54 ≈ 45.4 px panel leaves about 194.6 px, so profitY 0.32 puts the top near
     * 62 px. Math.max keeps that room at least 1 px when the panel is larger than the screen.
     */
    public static float anchorY(int gh) { return ClientSettings.profitY * Math.max(1f, gh - HEIGHT * scale()); }

    /**
     * Draws in panel coordinates (0..250 by 0..84) after translating to (x, y) and scaling by
     * scale(), so every constant below is in that unscaled space; the matrix pushed here must be
     * popped at the end.
     */
    public static void renderPanel(GuiGraphicsExtractor g, float x, float y) {
        Minecraft mc = Minecraft.getInstance();
        long[] session = Transactions.getTotals();
        // Profit is the first session total minus the second; zero counts as up and is drawn in
        // green with a plus sign.
        long profit = session[0] - session[1];
        boolean up = profit >= 0;
        int accent = up ? UP_COLOR : DOWN_COLOR;
        float s = scale();
        // Seconds within the current hour, so t stays below 3600 and keeps float precision for the
        // sine; the bloom alpha below pulses between 0.07 and 0.17, with one jump when the hour
        // wraps.
        float t = (System.currentTimeMillis() % 3_600_000L) / 1000f;

        Matrix3x2fStack p = g.pose();
        p.pushMatrix();
        p.translate(x, y);
        p.scale(s);

        // soft accent bloom behind the panel
        ColorUtil.fillRoundedRect(g, -2, -2, WIDTH + 4, HEIGHT + 4, 14, ColorUtil.withAlpha(accent, 0.12f + 0.05f * (float) Math.sin(t * 2f)));
        // panel + border + accent spine
        ColorUtil.fillRoundedBordered(g, 0, 0, WIDTH, HEIGHT, 12, 0xE60B0F18, ColorUtil.withAlpha(accent, 0.60f));
        // Accent strip on the left edge, 3 units wide, leaving 14 units free at the top and
        // bottom.
        ColorUtil.fillRoundedRect(g, 0, 14, 3, HEIGHT - 28, 1, accent);

        // avatar block
        ColorUtil.fillRoundedRect(g, 12, 12, 60, 60, 10, 0xFF101826);
        // The 48-unit face sits inside the 60-unit block with a 6-unit margin on each side.
        PlayerFaceExtractor.extractRenderState(g, head(mc), 18, 18, 48);

        ColorUtil.drawText(g, "SESSION PROFIT", 86, 22, 10.5f, 0xFF8A93A6, ColorUtil.LABEL_FONT);
        // The sign is added here and only the magnitude goes through Auctions.formatCoins.
        String amount = (up ? "+" : "-") + Auctions.formatCoins(Math.abs(profit));
        ColorUtil.drawText(g, amount, 86, 46, 22f, accent, ColorUtil.VALUE_FONT);

        // Win streak tile, right of the profit amount with clear space from it.
        if (ClientSettings.winStreakOn) {
            // The streak tile is centred at x = 214, to the right of the profit amount.
            int goldAccent = 0xFFFF8A3D;
            float wsCx = 214f;
            ColorUtil.drawCenteredText(g, "STREAK", wsCx, 22, 10.5f, ColorUtil.withAlpha(goldAccent, 0.9f), ColorUtil.LABEL_FONT);
            ColorUtil.drawCenteredText(g, Integer.toString(ClientSettings.winStreak), wsCx, 46, 22f, goldAccent, ColorUtil.VALUE_FONT);
            // "+1" on a win, "- All" on a streak loss — fades out over ~1.1 s.
            long since = System.currentTimeMillis() - flashAt;
            // A negative elapsed time, from the clock moving back after flash, shows nothing.
            // Example: 550 ms after a win, fade is 0.5, so "+1" is drawn at half alpha and 3 units
            // higher, at y = 60.
            if (since >= 0 && since < 1100) {
                float fade = 1f - since / 1100f;
                int col = flashWin ? 0xFF4DE07A : 0xFFFF5555;
                String txt = flashWin ? "+1" : "- All";
                ColorUtil.drawCenteredText(g, txt, wsCx, 63 - (1f - fade) * 6, 11f, ColorUtil.withAlpha(col, fade), ColorUtil.VALUE_FONT);
            }
        }

        // account balance in the bottom-right corner (read from the tab list),
        // with "Balance:" in grey just before the money amount.
        String bal = balance(mc);
        // balStr starts empty, so the corner stays blank until a balance has been found.
        if (bal != null && !bal.isEmpty()) {
            int money = 0xFF45D483;                 // green for the figure
            float valW = ColorUtil.measureText(bal, 11f, ColorUtil.VALUE_FONT);
            // Both strings are right-aligned: the figure ends 7 units from the right edge, and the
            // grey label ends the figure's measured width further left, where the figure begins.
            ColorUtil.drawTextRight(g, bal, WIDTH - 7, 74, 11f, money, ColorUtil.VALUE_FONT);
            ColorUtil.drawTextRight(g, "Balance: ", WIDTH - 7 - valW, 74, 11f, 0xFF6B7385, ColorUtil.VALUE_FONT);
        }

        // Undoes the translate and scale so that later HUD elements are drawn without them.
        p.popMatrix();
    }
}
