/*
 * Defines a fixed list of wearable items made of colored boxes, keeps which of them the local
 * player wears as a comma-joined spec string in ClientSettings, and turns items into baked model
 * parts and painted textures. Spec strings go through parseWorn into a map with one entry per slot
 * and back through serializeWorn, while toggleItem and clearSlot each read, change, write and save
 * that string. buildMeshes must run before getTexture, because it lays out each box's rectangle in
 * uvRects, which getTexture then fills with the palette color of the box's role. Meshes are built
 * once per run, guarded by meshesBuilt, and textures once per item and variant, held in
 * textureCache.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * The wearable catalog and all of its model/texture machinery.
 *
 * <p>Items are code-built boxes hung on the player's head or legs. Shoes are duplicated to both legs.
 * Worn state is a compact spec string: comma-joined {@code "<item>:<variant>"} entries.
 */
public final class CosmeticCatalog {

    /** Master switch for the catalog. */
    public static final boolean ENABLED = false;

    /** Box roles; each picks one of the palette's three colors, see {@link #getTexture}. */
    private static final int ROLE_BASE = 0;
    /**
     * Any role other than ACCENT or TRIM paints with the base color, through the default branch of
     * the switch in getTexture.
     */
    private static final int ROLE_ACCENT = 1;
    private static final int ROLE_TRIM = 2;

    /**
     * Width and height of every item texture and of the model texture space; buildMeshes wraps UV
     * rows at this width and getTexture clips painting to it.
     */
    private static final int TEXTURE_SIZE = 128;

    // ---- Catalog ----
    public static final List<CosmeticItem> CATALOG = List.of(
        new CosmeticItem("jordanlows", "Jordan Lows", CosmeticSlot.SHOES, List.of(
            new Palette("Chicago", 0xF4F4F4, 0xD21F2E, 0x141414)
        ), duplicateForLegs(
            new BoxSpec(null, -2.4F, 9.9F, -2.4F, 4.8F, 1.8F, 4.8F, ROLE_BASE),
            new BoxSpec(null, -2.4F, 10.5F, -3.5F, 4.8F, 1.2F, 1.2F, ROLE_BASE),
            new BoxSpec(null, -2.45F, 10.45F, -3.6F, 4.9F, 1.3F, 1.0F, ROLE_ACCENT),
            new BoxSpec(null, -2.45F, 9.9F, 1.9F, 4.9F, 1.8F, 0.6F, ROLE_ACCENT),
            new BoxSpec(null, -2.45F, 9.6F, -2.45F, 4.9F, 0.4F, 4.9F, ROLE_ACCENT),
            new BoxSpec(null, 2.35F, 10.3F, -2.6F, 0.25F, 0.6F, 4.0F, ROLE_TRIM),
            new BoxSpec(null, -2.6F, 10.3F, -2.6F, 0.25F, 0.6F, 4.0F, ROLE_TRIM),
            new BoxSpec(null, -2.5F, 11.5F, -3.6F, 5.0F, 0.6F, 6.2F, ROLE_BASE)
        )),
        new CosmeticItem("basketball", "Basketball Shoes", CosmeticSlot.SHOES, List.of(
            new Palette("Black Gold", 0x16181D, 0xF4F4F4, 0xF5C542)
        ), duplicateForLegs(
            new BoxSpec(null, -2.5F, 8.2F, -2.5F, 5.0F, 3.5F, 5.0F, ROLE_BASE),
            new BoxSpec(null, -2.5F, 10.3F, -3.6F, 5.0F, 1.4F, 1.2F, ROLE_BASE),
            new BoxSpec(null, -2.6F, 11.3F, -3.8F, 5.2F, 0.9F, 6.5F, ROLE_ACCENT),
            new BoxSpec(null, -2.55F, 8.9F, -2.55F, 5.1F, 0.8F, 5.1F, ROLE_TRIM),
            new BoxSpec(null, 2.4F, 9.4F, -2.2F, 0.3F, 1.6F, 3.5F, ROLE_TRIM),
            new BoxSpec(null, -2.7F, 9.4F, -2.2F, 0.3F, 1.6F, 3.5F, ROLE_TRIM)
        )),
        // Same foot geometry as Jordan Lows.
        new CosmeticItem("dunk_panda", "Dunk Panda", CosmeticSlot.SHOES, List.of(
            new Palette("Panda", 0xF2F2F2, 0x141414, 0xF2F2F2)
        ), duplicateForLegs(
            new BoxSpec(null, -2.4F, 9.9F, -2.4F, 4.8F, 1.8F, 4.8F, ROLE_BASE),
            new BoxSpec(null, -2.4F, 10.5F, -3.5F, 4.8F, 1.2F, 1.2F, ROLE_BASE),
            new BoxSpec(null, -2.45F, 10.45F, -3.6F, 4.9F, 1.3F, 1.0F, ROLE_ACCENT),
            new BoxSpec(null, -2.45F, 9.9F, 1.9F, 4.9F, 1.8F, 0.6F, ROLE_ACCENT),
            new BoxSpec(null, -2.45F, 9.6F, -2.45F, 4.9F, 0.4F, 4.9F, ROLE_ACCENT),
            new BoxSpec(null, 2.35F, 10.3F, -2.6F, 0.25F, 0.6F, 4.0F, ROLE_TRIM),
            new BoxSpec(null, -2.6F, 10.3F, -2.6F, 0.25F, 0.6F, 4.0F, ROLE_TRIM),
            new BoxSpec(null, -2.5F, 11.5F, -3.6F, 5.0F, 0.6F, 6.2F, ROLE_BASE)
        )),
        // Headphones: headband, two guards, two earcups and two pads, all on the head.
        new CosmeticItem("headphones", "Headphones", CosmeticSlot.AUDIO, List.of(
            new Palette("Midnight", 0x16181D, 0x2A2E38, 0x4D8BFF),
            new Palette("Snow", 0xF2F4F8, 0xC9CED8, 0x9AA2B4),
            new Palette("Lethal", 0x1F74FF, 0x0B1E44, 0xFFFFFF),
            new Palette("Crimson", 0xD21F2E, 0x141414, 0xF4F4F4),
            new Palette("Bubblegum", 0xFF5FA2, 0xFFE3EF, 0xFF8AC0),
            new Palette("Gold", 0x14161B, 0xD4AF37, 0xF5C542)
        ), List.of(
            new BoxSpec(BodyPart.HEAD, -5.0F, -9.1F, -1.4F, 10.0F, 1.4F, 2.8F, ROLE_ACCENT),
            new BoxSpec(BodyPart.HEAD, -5.1F, -8.0F, -1.2F, 1.3F, 3.6F, 2.4F, ROLE_ACCENT),
            new BoxSpec(BodyPart.HEAD, 3.8F, -8.0F, -1.2F, 1.3F, 3.6F, 2.4F, ROLE_ACCENT),
            new BoxSpec(BodyPart.HEAD, -5.8F, -5.6F, -2.0F, 1.8F, 3.8F, 4.0F, ROLE_BASE),
            new BoxSpec(BodyPart.HEAD, 4.0F, -5.6F, -2.0F, 1.8F, 3.8F, 4.0F, ROLE_BASE),
            new BoxSpec(BodyPart.HEAD, -6.0F, -5.1F, -1.4F, 0.6F, 2.8F, 2.8F, ROLE_TRIM),
            new BoxSpec(BodyPart.HEAD, 5.4F, -5.1F, -1.4F, 0.6F, 2.8F, 2.8F, ROLE_TRIM)
        )));

    // ---- Definition helpers ----

    private static List<BoxSpec> duplicateForLegs(BoxSpec... perFoot) {
        // All right-leg copies come first, then all left-leg copies, so for an eight-box shoe
        // indices 0 to 7 are the right foot and 8 to 15 the left; uvRects, model child names and
        // noise salts all follow these indices.
        List<BoxSpec> boxes = new ArrayList<>();
        for (BodyPart leg : new BodyPart[]{BodyPart.RIGHT_LEG, BodyPart.LEFT_LEG}) {
            for (BoxSpec box : perFoot) {
                // Each copy keeps the same coordinates and role and only the body part changes;
                // the part given in the input, null in the catalog, is ignored.
                boxes.add(new BoxSpec(leg, box.getOriginX(), box.getOriginY(), box.getOriginZ(),
                    box.getSizeX(), box.getSizeY(), box.getSizeZ(), box.getRole()));
            }
        }
        return boxes;
    }

    // ---- Worn state ----

    private CosmeticCatalog() {}

    /**
     * Linear scan with an exact, case-sensitive id match; it returns the catalog's own instance,
     * so callers can compare items with ==, or null when nothing matches.
     */
    public static CosmeticItem findItem(String id) {
        for (CosmeticItem item : CATALOG) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Parses a comma-joined {@code "item:variant"} spec into worn entries (one per slot). Unknown ids are
     * dropped, a malformed variant falls back to 0, and variants are clamped to the item's palettes.
     */
    public static Map<CosmeticSlot, WornItem> parseWorn(String spec) {
        // LinkedHashMap keeps slots in the order they first appear, so serializeWorn writes them
        // back in the same order.
        Map<CosmeticSlot, WornItem> out = new LinkedHashMap<>();
        // Null and empty specs both give an empty, mutable map, which toggleItem and clearSlot
        // then edit.
        if (spec == null || spec.isEmpty()) {
            return out;
        }
        // Tokens are not trimmed, so a token with a leading space does not match any id and is
        // dropped.
        for (String token : spec.split(",")) {
            int colon = token.indexOf(':');
            // Without a colon the whole token is the id and the variant stays 0, so "basketball"
            // alone means basketball with variant 0.
            CosmeticItem item = findItem(colon < 0 ? token : token.substring(0, colon));
            if (item == null) {
                continue;
            }
            int variant = 0;
            try {
                // A non-numeric suffix such as "headphones:x" throws, is caught, and leaves the
                // variant at 0.
                variant = colon < 0 ? 0 : Integer.parseInt(token.substring(colon + 1));
            } catch (NumberFormatException ignored) {
            }
            // Clamp example: headphones has six palettes, so "headphones:9" gives min(5, 9) = 5
            // and "headphones:-2" gives 0. A later token for the same slot replaces an earlier
            // one, so "jordanlows:0,basketball:0" leaves only basketball in SHOES.
            out.put(item.slot, new WornItem(item, Math.max(0, Math.min(item.palettes.size() - 1, variant))));
        }
        return out;
    }

    /**
     * Writes id:variant for each entry in map order; an empty map gives an empty string, which
     * parseWorn reads back as nothing worn.
     */
    public static String serializeWorn(Map<CosmeticSlot, WornItem> worn) {
        List<String> parts = new ArrayList<>();
        for (WornItem w : worn.values()) {
            parts.add(w.getItem().id + ":" + w.getVariant());
        }
        return String.join(",", parts);
    }

    /** Equips {@code item} in its slot, or takes the slot off if that exact (item, variant) is already worn. */
    public static void toggleItem(CosmeticItem item, int variant) {
        // Works from the saved string only, not from getWornSpec, so the headphones and sticker
        // tokens added at runtime are never written to settings.
        Map<CosmeticSlot, WornItem> worn = parseWorn(ClientSettings.cosmetics);
        WornItem now = worn.get(item.slot);
        // The same instance with the same variant takes it off; a different item, or another
        // variant of the same item, replaces whatever the slot held.
        if (now != null && now.getItem() == item && now.getVariant() == variant) {
            worn.remove(item.slot);
        } else {
            // The variant is stored as given and is clamped only when the string is parsed again.
            worn.put(item.slot, new WornItem(item, variant));
        }
        // The string is rewritten and saved on every toggle, so the new state persists at once.
        ClientSettings.cosmetics = serializeWorn(worn);
        ClientSettings.save();
    }

    public static void clearSlot(CosmeticSlot slot) {
        // Even when the slot is already empty, the round trip through parseWorn rewrites the
        // string with unknown ids dropped and variants clamped.
        Map<CosmeticSlot, WornItem> worn = parseWorn(ClientSettings.cosmetics);
        worn.remove(slot);
        ClientSettings.cosmetics = serializeWorn(worn);
        ClientSettings.save();
    }

    /**
     * The spec for the local player: the saved worn items, plus the headphones token while headphones are
     * enabled and Now Playing is active, plus the selected sticker token.
     */
    public static String getWornSpec() {
        String base = ClientSettings.cosmetics;
        if (ClientSettings.headphones && NowPlaying.isActive()) {
            // The color is clamped to 0..5, the indices of the six Headphones palettes; because
            // parseWorn keeps the last token per slot, this appended token overrides any AUDIO
            // entry already saved.
            String token = "headphones:" + Math.max(0, Math.min(5, ClientSettings.headphonesColor));
            base = base.isEmpty() ? token : base + "," + token;
        }
        // An empty sticker token adds nothing; a non-empty one is appended as its own
        // comma-separated entry.
        String st = StickerCatalog.getSelectedToken();
        if (!st.isEmpty()) {
            base = base.isEmpty() ? st : base + "," + st;
        }
        return base;
    }

    /**
     * The cosmetic spec of any player entity on the client: the local player reads live settings, everyone
     * else comes from the cape sync. Empty when nothing applies.
     */
    public static String getWornSpecFor(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // Returns an empty string when License.isUsableState is false or no level is loaded, and
        // parseWorn reads that as nothing worn.
        if (!License.isUsableState() || mc.level == null) {
            return "";
        }
        Entity e = mc.level.getEntity(entityId);
        if (e == null) {
            return "";
        }
        // Matching by UUID identifies the local player, whose spec is built live from settings
        // rather than taken from the sync.
        if (mc.player != null && e.getUUID().equals(mc.player.getUUID())) {
            return getWornSpec();
        }
        UUID id = e.getUUID();
        // Other players have a spec only while CapeSync.hasCape is true for their UUID.
        return CapeSync.hasCape(id) ? CapeSync.getCosmetic(id) : "";
    }

    // ---- Models and textures ----

    /** Bakes every catalog item's model parts once, and notes each box's UV rectangle. */
    static void buildMeshes() {
        // The flag is set before building, so every later call returns at once and meshes are
        // never rebuilt.
        if (meshesBuilt) {
            return;
        }
        meshesBuilt = true;
        for (CosmeticItem item : CATALOG) {
            // Each item has its own texture, so its layout starts again at the top-left corner.
            int u = 0;
            int v = 0;
            int rowHeight = 0;
            EnumMap<BodyPart, MeshDefinition> meshes = new EnumMap<>(BodyPart.class);
            for (int i = 0; i < item.boxes.size(); i++) {
                BoxSpec box = item.boxes.get(i);
                // Rect size follows the usual box unwrap, 2*(x+z) wide and z+y tall, rounded up
                // plus one pixel; for example the 4.8 x 1.8 x 4.8 sole gives rw = ceil(19.2)+1 =
                // 21 and rh = ceil(6.6)+1 = 8.
                int rw = (int) Math.ceil(2 * (box.getSizeX() + box.getSizeZ())) + 1;
                int rh = (int) Math.ceil(box.getSizeZ() + box.getSizeY()) + 1;
                // A rect that would cross the right edge starts a new row below the tallest rect
                // of the current row.
                if (u + rw > TEXTURE_SIZE) {
                    u = 0;
                    v += rowHeight;
                    rowHeight = 0;
                }
                // uvRects is indexed like item.boxes and holds {u, v, width, height}; getTexture
                // reads it back to know where to paint.
                item.uvRects[i] = new int[]{u, v, rw, rh};
                // One mesh per body part, so a shoe gets separate right-leg and left-leg models.
                MeshDefinition mesh = meshes.computeIfAbsent(box.getPart(), k -> new MeshDefinition());
                PartDefinition root = mesh.getRoot();
                // Child names use the box's index in the whole item list, so they stay unique
                // within each mesh; PartPose.ZERO leaves the box at exactly the coordinates given.
                root.addOrReplaceChild("box" + i, CubeListBuilder.create()
                    .texOffs(u, v)
                    .addBox(box.getOriginX(), box.getOriginY(), box.getOriginZ(),
                        box.getSizeX(), box.getSizeY(), box.getSizeZ()), PartPose.ZERO);
                u += rw;
                rowHeight = Math.max(rowHeight, rh);
            }
            for (Map.Entry<BodyPart, MeshDefinition> entry : meshes.entrySet()) {
                // Each mesh is baked with the same texture size that getTexture paints, so the UV
                // offsets line up.
                item.modelParts.put(entry.getKey(),
                    LayerDefinition.create(entry.getValue(), TEXTURE_SIZE, TEXTURE_SIZE).bakeRoot());
            }
        }
    }

    /** Procedural grained texture per item/palette, built once and registered with the texture manager. */
    private static final Map<String, DynamicTexture> textureCache = new HashMap<>();
    /**
     * Shared by all items; set once by buildMeshes.
     */
    private static boolean meshesBuilt;

    /**
     * Needs buildMeshes to have filled uvRects first, because before that every rect has zero size
     * and nothing is painted. The identifier is rebuilt on every call, but the image is made and
     * registered only the first time a key is seen.
     */
    static Identifier getTexture(CosmeticItem item, int variant) {
        String key = item.id + "_" + variant;
        Identifier location = Identifier.fromNamespaceAndPath("tornevan", "cosmetics/" + key);
        if (!textureCache.containsKey(key)) {
            NativeImage img = new NativeImage(TEXTURE_SIZE, TEXTURE_SIZE, true);
            // The variant indexes palettes directly, so callers must pass an index that is in
            // range, as parseWorn produces.
            Palette palette = item.palettes.get(variant);
            for (int i = 0; i < item.boxes.size(); i++) {
                int[] uv = item.uvRects[i];
                int role = item.boxes.get(i).getRole();
                // Both loop bounds are clipped to the texture size, so rows wrapped past the
                // bottom are not painted.
                for (int y = uv[1]; y < Math.min(TEXTURE_SIZE, uv[1] + uv[3]); y++) {
                    for (int x = uv[0]; x < Math.min(TEXTURE_SIZE, uv[0] + uv[2]); x++) {
                        int base = switch (role) {
                            case ROLE_ACCENT -> palette.getAccentColor();
                            case ROLE_TRIM -> palette.getTrimColor();
                            default -> palette.getBaseColor();
                        };
                        // grain lies in [0.93, 1.03), so a pixel runs from 7% darker to 3% lighter
                        // than its palette color; using the box index as salt gives each box its
                        // own pattern.
                        float grain = 0.93F + 0.1F * grainNoise(x, y, i);
                        // The alpha byte is forced to fully opaque on top of the RGB from shade.
                        img.setPixel(x, y, 0xFF000000 | shade(base, grain));
                    }
                }
            }
            // Registering under the location lets renderers bind it by identifier; the cache entry
            // keeps later calls from registering it again.
            DynamicTexture texture = new DynamicTexture(() -> "Lethal Client cosmetic " + key, img);
            Minecraft.getInstance().getTextureManager().register(location, texture);
            textureCache.put(key, texture);
        }
        return location;
    }

    /** Deterministic hash noise in [0, 1) per pixel and box. */
    private static float grainNoise(int x, int y, int salt) {
        // Taking the fractional part of a scaled sine puts the result in [0, 1), and the same
        // inputs always give the same value.
        double h = Math.sin(x * 127.1 + y * 311.7 + salt * 74.7) * 43758.5453;
        return (float) (h - Math.floor(h));
    }

    /** Scales each RGB channel of {@code color} by {@code factor}, capped at 255. */
    private static int shade(int color, float factor) {
        // Example of the cap: a channel of 250 times 1.03 is 257.5, which rounds to 258 and is
        // capped at 255.
        int r = Math.min(255, Math.round((color >> 16 & 0xFF) * factor));
        int g = Math.min(255, Math.round((color >> 8 & 0xFF) * factor));
        int b = Math.min(255, Math.round((color & 0xFF) * factor));
        // Returns RGB without alpha; getTexture adds the alpha byte.
        return r << 16 | g << 8 | b;
    }

    /**
     * buildMeshes keeps one baked model for each of these values that an item's boxes use.
     */
    static enum BodyPart {
        HEAD, RIGHT_LEG, LEFT_LEG
    }

    /**
     * Immutable box holding origin and size in model units, the body part it hangs on, and a
     * ROLE_* color role.
     */
    static final class BoxSpec {
        private final BodyPart part;
        private final float originX;
        private final float originY;
        private final float originZ;
        private final float sizeX;
        private final float sizeY;
        private final float sizeZ;
        private final int role;

        BoxSpec(BodyPart part, float originX, float originY, float originZ, float sizeX, float sizeY, float sizeZ, int role) {
            this.part = part;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.role = role;
        }

        public BodyPart getPart() {
            return this.part;
        }

        public float getOriginX() {
            return this.originX;
        }

        public float getOriginY() {
            return this.originY;
        }

        public float getOriginZ() {
            return this.originZ;
        }

        public float getSizeX() {
            return this.sizeX;
        }

        public float getSizeY() {
            return this.sizeY;
        }

        public float getSizeZ() {
            return this.sizeZ;
        }

        public int getRole() {
            return this.role;
        }
    }

    /** One catalog entry: geometry in the wearer's head/leg frame, a palette list, its slot and flags. */
    public static final class CosmeticItem {
        /**
         * Key used in spec strings and texture names; findItem matches it exactly.
         */
        public final String id;
        public final String displayName;
        public final CosmeticSlot slot;
        public final List<Palette> palettes;
        /**
         * Box order fixes the indices used by uvRects, model child names and noise salts.
         */
        final List<BoxSpec> boxes;
        /**
         * Filled by buildMeshes and empty until it runs.
         */
        final Map<BodyPart, ModelPart> modelParts = new EnumMap<>(BodyPart.class);
        final int[][] uvRects;
        /**
         * The five-argument constructor sets this to false.
         */
        public final boolean anim;

        CosmeticItem(String id, String name, CosmeticSlot slot, List<Palette> palettes, List<BoxSpec> boxes) {
            this(id, name, slot, palettes, boxes, false);
        }

        CosmeticItem(String id, String name, CosmeticSlot slot, List<Palette> palettes, List<BoxSpec> boxes, boolean anim) {
            this.id = id;
            this.displayName = name;
            this.slot = slot;
            this.palettes = palettes;
            this.boxes = boxes;
            // One {u, v, w, h} entry per box, all zeros until buildMeshes runs.
            this.uvRects = new int[boxes.size()][4];
            this.anim = anim;
        }
    }

    public enum CosmeticSlot {
        /**
         * A worn map holds at most one item per slot; title is the label shown for the slot.
         */
        HAT("Hats"), SHOES("Shoes"), AUDIO("Audio");

        public final String title;

        CosmeticSlot(String title) {
            this.title = title;
        }
    }

    /**
     * An item paired with a palette index; parseWorn clamps the index, while toggleItem stores it
     * as given.
     */
    public static final class WornItem {
        private final CosmeticItem item;
        private final int variant;

        WornItem(CosmeticItem item, int variant) {
            this.item = item;
            this.variant = variant;
        }

        public CosmeticItem getItem() {
            return this.item;
        }

        public int getVariant() {
            return this.variant;
        }
    }

    /** Three-tone color way; RGB 0xRRGGBB, picked by the box roles {@code ROLE_*}. */
    public static final class Palette {
        private final String name;
        private final int baseColor;
        private final int accentColor;
        private final int trimColor;

        Palette(String name, int baseColor, int accentColor, int trimColor) {
            this.name = name;
            this.baseColor = baseColor;
            this.accentColor = accentColor;
            this.trimColor = trimColor;
        }

        public String getName() {
            return this.name;
        }

        public int getBaseColor() {
            return this.baseColor;
        }

        public int getAccentColor() {
            return this.accentColor;
        }

        public int getTrimColor() {
            return this.trimColor;
        }
    }
}
