/*
 * Builds the decorations shown around player names: a rank badge glyph, an optional second badge,
 * a team or tab-list prefix, and a sticker glyph, each drawn in the nametag font. Data for the
 * local player comes from License and StickerCatalog.getSelected. Data for other players comes
 * from CapeSync, looked up by UUID. isActive, isStickerActive and isBadgeVisible are the switches
 * callers check before decorating. getCarryingPlayer finds which player an entity is riding or
 * resting on.
 */
package com.tornevan.hud;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;


public final class RankBadges {
    /**
     * Glyphs styled with this font identifier are drawn from its glyph set, not from the default
     * font.
     */
    private static final Identifier NAMETAG_FONT = Identifier.fromNamespaceAndPath("tornevan", "nametag");
    /**
     * Indexed by the RANK_ constants through getRankGlyph, which clamps out-of-range values.
     */
    private static final String[] BADGE_GLYPHS = {
        "\uE000",
        "\uE001",
        "\uE004",
        "\uE005",
        "\uE002",
        "\uE003"
    };

    /**
     * These values index RANK_NAMES and BADGE_GLYPHS.
     */
    public static final int RANK_MEMBER = 0, RANK_VIP = 1, RANK_STAFF = 2,
            RANK_MANAGER = 3, RANK_CREATOR = 4, RANK_OWNER = 5;
    private static final String[] RANK_NAMES =
            {"Member", "VIP", "Staff", "Manager", "Creator", "Owner"};

    private RankBadges() {
    }

    public static boolean isActive() {
        // Needs a usable licence state. Then the nametag-icon setting, or a licence rank below 4
        // (RANK_CREATOR's value), turns badges on.
        return License.isUsableState() && (ClientSettings.nametagIcon || License.getRank() < 4);
    }

    public static boolean isStickerActive() {
        // Stickers also need at least one nearby player reported by CapeSync.
        return isActive() && CapeSync.isAnyNearby();
    }

    /**
     * Matches exact lowercase names only, so "VIP", null or an unknown string all map to
     * RANK_MEMBER.
     */
    public static int rankToIndex(String n) {
        return switch (n == null ? "" : n) {
            case "vip" -> RANK_VIP;
            case "staff" -> RANK_STAFF;
            case "manager" -> RANK_MANAGER;
            case "creator" -> RANK_CREATOR;
            case "owner" -> RANK_OWNER;
            default -> RANK_MEMBER;
        };
    }

    public static String getRankName(int rank) {
        // Clamps to the table: -3 gives "Member" and 9 gives "Owner".
        return RANK_NAMES[Math.max(0, Math.min(RANK_NAMES.length - 1, rank))];
    }

    /**
     * The local player's rank is read from License, so it does not wait for sync; every other UUID
     * is looked up in CapeSync.
     */
    public static int getRankLevel(UUID id) {
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getUUID().equals(id)) {
            int r = License.getRank();
            return r;
        }
        return CapeSync.getRank(id);
    }

    public static int getSecondaryRank(UUID id) {
        var mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getUUID().equals(id)) return License.getRank2();
        return CapeSync.getSecondaryRank(id);
    }

    public static Identifier getNameTagFont() {
        return NAMETAG_FONT;
    }

    public static String getRankGlyph(int rank) {
        // Always returns one of the six entries; out-of-range ranks clamp the same way as
        // getRankName.
        return BADGE_GLYPHS[Math.max(0, Math.min(BADGE_GLYPHS.length - 1, rank))];
    }

    public static String getBadgeGlyph(int rank) {
        return getRankGlyph(rank);
    }

    /**
     * The local player's sticker is the current selection, while others are parsed from their
     * synced cosmetic string; no sticker gives an empty string.
     */
    public static String getStickerGlyph(UUID id) {
        var mc = Minecraft.getInstance();
        StickerCatalog.Sticker s = mc.player != null && mc.player.getUUID().equals(id)
                ? StickerCatalog.getSelected()
                : StickerCatalog.parseCosmetics(CapeSync.getCosmetic(id));
        return s == null ? "" : s.getGlyph();
    }

    /**
     * Forcing white keeps the glyph from taking the colour of the surrounding text.
     */
    public static MutableComponent styleGlyphs(String glyphs) {
        return Component.literal(glyphs).withStyle(st ->
                st.withFont(new FontDescription.Resource(NAMETAG_FONT))
                  .withColor(0xFFFFFF));
    }

    /**
     * Result order: badge, second badge when its rank is above 0, a space, prefix plus a space,
     * the name, then a space and the sticker. Example: "<badge><badge2> [VIP] Steve <sticker>".
     */
    public static Component decorateName(Component name, UUID id) {
        String badge = getRankGlyph(getRankLevel(id));
        int r2 = getSecondaryRank(id);
        String badge2 = r2 > 0 ? getRankGlyph(r2) : "";
        String sticker = getStickerGlyph(id);
        Component donut = getDisplayNameComponent(id);
        MutableComponent out = Component.empty();
        if (!badge.isEmpty()) {
            out.append(styleGlyphs(badge));
            if (!badge2.isEmpty()) out.append(styleGlyphs(badge2));
            out.append(" ");
        }
        if (donut != null) {
            out.append(donut).append(" ");
        }
        out.append(name);
        if (!sticker.isEmpty()) {
            out.append(" ").append(styleGlyphs(sticker));
        }
        return out;
    }

    /**
     * Gives the badge followed by a space, as a styled sequence for callers that draw
     * FormattedCharSequence instead of Component.
     */
    public static FormattedCharSequence getBadgeVisualOrder(UUID id) {
        String badge = getRankGlyph(getRankLevel(id));
        if (badge.isEmpty()) return FormattedCharSequence.EMPTY;
        return FormattedCharSequence.composite(
                styleGlyphs(badge).getVisualOrderText(),
                Component.literal(" ").getVisualOrderText());
    }

    /**
     * The sticker version puts the space first so it follows the name.
     */
    public static FormattedCharSequence getStickerVisualOrder(UUID id) {
        String sticker = getStickerGlyph(id);
        if (sticker.isEmpty()) return FormattedCharSequence.EMPTY;
        return FormattedCharSequence.composite(
                Component.literal(" ").getVisualOrderText(),
                styleGlyphs(sticker).getVisualOrderText());
    }


    /**
     * Drops all styling and keeps only code points, so glyphs come out as their raw characters;
     * returning true keeps the walk going to the end.
     */
    public static String toPlainText(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((i, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }

    /**
     * Works like RankLabelRenderer.findRankComponent for any UUID, but returns null when there is
     * no prefix. If the player entity is not loaded, the name is null, so the team step is
     * skipped. With no name to search for, every segment is appended and the whole tab entry comes
     * back as the prefix. Any exception gives null.
     */
    public static Component getDisplayNameComponent(UUID id) {
        try {
            var mc = Minecraft.getInstance();
            if (mc.level == null) return null;
            Player p = mc.level.getPlayerByUUID(id);
            String name = p != null ? p.getScoreboardName() : null;
            Scoreboard sb = mc.level.getScoreboard();
            if (name != null) {
                PlayerTeam team = sb.getPlayersTeam(name);
                if (team != null) {
                    MutableComponent tag =
                            PlayerTeam.formatNameForTeam(team, Component.empty());
                    if (!tag.getString().trim().isEmpty()) {
                        return tag;
                    }
                }
            }

            PlayerInfo info = mc.getConnection() == null
                ? null : mc.getConnection().getPlayerInfo(id);
            if (info == null || info.getTabListDisplayName() == null) return null;
            
            String nm = name == null ? "" : name;
            MutableComponent pre = Component.empty();
            boolean[] done = {false};
            
            // Keep only the styled prefix that comes before the player's name in the tab list entry.
            info.getTabListDisplayName().visit((style, text) -> {
                if (done[0]) return Optional.empty();
                int idx = nm.isEmpty() ? -1 : text.indexOf(nm);
                if (idx >= 0) {
                    if (idx > 0) pre.append(Component.literal(text.substring(0, idx)).setStyle(style));
                    done[0] = true;
                } else {
                    pre.append(Component.literal(text).setStyle(style));
                }
                return Optional.empty();
            }, Style.EMPTY);

            if (pre.getString().trim().isEmpty()) return null;
            return pre;
        } catch (Throwable ignored) { return null; }
    }

    public static boolean isBadgeVisible(Player player) {
        // The local player qualifies whenever badges are active; anyone else also needs a cape
        // entry in CapeSync.
        return player != null
                && isActive()
                && (player == Minecraft.getInstance().player
                    || CapeSync.hasCape(player.getUUID()));
    }

    /**
     * Finds the player carrying the given entity: either a player in its vehicle chain,
     * or a player standing right below it with the entity resting on their head.
     */
    public static Player getCarryingPlayer(Entity carrier) {
        // Walks up the chain of entities the carrier rides and returns the first player, even
        // through intermediate mounts.
        for (Entity e = carrier.getVehicle(); e != null; e = e.getVehicle()) {
            if (e instanceof Player p) {
                return p;
            }
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        Vec3 pos = carrier.position();
        for (Player p : level.players()) {
            double dx = pos.x - p.getX();
            double dz = pos.z - p.getZ();
            double dy = pos.y - p.getY();
            // The first player in list order wins. They must be within 0.6 blocks horizontally
            // (0.36 squared), with the entity between 0.4 below and 1.6 above their head height.
            // For a 1.8-tall player, dy must be between 1.4 and 3.4.
            if (dx * dx + dz * dz < 0.36 && dy > p.getBbHeight() - 0.4 && dy < p.getBbHeight() + 1.6) {
                return p;
            }
        }
        return null;
    }

}
