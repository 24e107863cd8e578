/*
 * Keeps a list of block-anchored decorations in memory, mirrors it to a JSON file in the config
 * folder and draws it in the world every frame. Every public entry point calls load first, which
 * fills the list from disk once. Each editing method that changes the list then rewrites the whole
 * file through save. The editor state (sel, rot, scl, editing) drives both new placements and a
 * live preview at the crosshair. All model geometry goes through box, which either emits vertices
 * into the shared batcher or, while model() runs, records plain boxes into capture instead.
 */
package com.tornevan.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tornevan.TorneVanClient;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Client-side room decorations: voxel models placed on blocks and drawn during
 * level rendering. Persisted to config/tornevan-room.json.
 */
public final class RoomDecor {

    /**
     * Resolved once when the class initialises; load and save both read and overwrite this one
     * file.
     */
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("tornevan-room.json");
    private static final Gson GSON = new GsonBuilder().create();
    // One geometry batcher for all room quads (flushed once per frame).
    private static final GeometryBatcher buf = new GeometryBatcher();

    // Field names are the keys of the saved JSON.
    public static final class Placement {
        /**
         * Index into NAMES: 0 tree, 1 snow, 2 gift; drawGeom draws the tree for any other value.
         */
        public int t; // model type
        /**
         * Block coordinates of the cell the model stands in; place refuses an occupied cell, so no
         * two entries it adds share all three.
         */
        public int x, y, z;
        /**
         * Quarter turns about the vertical axis, 0 to 3, applied as r * 90 degrees in draw.
         */
        public int r; // quarter turns
        /**
         * Ignored for snow, and a value of zero or below renders at 1.
         */
        public float s = 1f; // uniform model scale (editor-tunable)
        /**
         * Zero for non-snow types; snow treats zero or below as 0.2.
         */
        public float h = 0f; // snow: layer height (varied per block)
    }

    /**
     * Order matters: index 0 is the anchor for bringHere and the last entry is what removeLast
     * drops.
     */
    private static final List<Placement> placed = new ArrayList<>();
    /**
     * Set before reading, so a failed read is not retried until reload clears it.
     */
    private static boolean loaded;
    /**
     * Compared squared against the distance from the camera to the block centre, so decorations
     * more than 96 blocks away are skipped.
     */
    private static final double RENDER_DIST = 96.0;

    // Light of the block being rendered, captured per decoration and baked into
    // each vertex (setUv2 below). Defaults to full-bright.
    private static int lightU = 240, lightV = 240;

    // Catalog
    public static final String[] NAMES = {"Christmas Tree", "Snow", "Gift"};
    /**
     * Model type used by place and the preview; kept in range by select.
     */
    public static int sel = 0;
    /**
     * Quarter turns for new placements, cycled 0 to 3 by rotate.
     */
    public static int rot = 0;
    /**
     * Scale for new placements, stepped by 0.25 between 0.25 and 3.
     */
    public static float scl = 1f;

    /**
     * Rounds to hundredths after each step so repeated float additions cannot drift; 2.75 steps to
     * 3.0, and 3.0 stays at 3.0 because of the cap.
     */
    public static void scaleUp() {
        scl = Math.min(3f, Math.round((scl + 0.25f) * 100) / 100f);
    }

    /**
     * Mirrors scaleUp with a floor: 0.5 goes to 0.25, and 0.25 stays at 0.25.
     */
    public static void scaleDown() {
        scl = Math.max(0.25f, Math.round((scl - 0.25f) * 100) / 100f);
    }

    /**
     * When true, render also draws the selected model where a click would place it.
     */
    public static boolean editing;

    private RoomDecor() {}

    /**
     * Triggers the lazy load so the count reflects the file even before the first frame.
     */
    public static int count() {
        load();
        return placed.size();
    }

    // ---- Editor state ----
    public static void select(int i) {
        // Clamps out-of-range indices to the ends of NAMES: -1 gives 0 and 7 gives 2.
        sel = i < 0 ? 0 : (i >= NAMES.length ? NAMES.length - 1 : i);
    }

    public static void rotate() {
        // The mask keeps the value in 0..3, so 3 wraps to 0.
        rot = (rot + 1) & 3;
    }

    public static void toggleEditing() {
        editing = !editing;
    }

    public static void clearAll() {
        load();
        // Logs the count before clearing; save then writes an empty JSON array over the file.
        TorneVanClient.LOGGER.info("[Room] clearAll() called (had {})", placed.size());
        placed.clear();
        save();
    }

    /** Removes the most recently placed room decoration. */
    public static void removeLast() {
        load();
        // With an empty list nothing is removed and the file is not rewritten.
        if (!placed.isEmpty()) {
            placed.remove(placed.size() - 1);
            save();
        }
    }

    /**
     * Moves all decorations as a group so the first placed one sits at the
     * player's block; the rest keep their offsets from it.
     */
    public static synchronized void bringHere(Minecraft mc) {
        if (mc.player == null) {
            return;
        }
        load(); // make sure the list is populated even if the render callback hasn't run
        if (placed.isEmpty()) {
            return;
        }
        BlockPos target = mc.player.blockPosition();
        // The first placement is the anchor, and its offset to the player is added to every entry,
        // so the layout keeps its shape. Example: an anchor at (10, 64, 10) and a player at (0,
        // 70, 0) give a shift of (-10, 6, -10).
        Placement anchor = placed.get(0);
        int ddx = target.getX() - anchor.x;
        int ddy = target.getY() - anchor.y;
        int ddz = target.getZ() - anchor.z;
        for (Placement p : placed) {
            p.x += ddx;
            p.y += ddy;
            p.z += ddz;
        }
        save();
    }

    /**
     * Returns the cell next to the face under the crosshair, where a block would go, or null when
     * the crosshair is not on a block.
     */
    private static BlockPos target(Minecraft mc) {
        HitResult hr = mc.hitResult;
        if (hr instanceof BlockHitResult bhr && bhr.getType() != HitResult.Type.MISS) {
            return bhr.getBlockPos().relative(bhr.getDirection());
        }
        return null;
    }

    public static void place(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return;
        }
        load();
        BlockPos bp = target(mc);
        if (bp == null) {
            return;
        }
        // Linear scan over all placements; an occupied cell is left as it is and nothing is saved.
        for (int i = 0; i < placed.size(); i++) {
            Placement p = placed.get(i);
            if (p.x == bp.getX() && p.y == bp.getY() && p.z == bp.getZ()) {
                return; // already occupied
            }
        }
        // The new entry copies the current editor selection, rotation and scale.
        Placement p = new Placement();
        p.t = sel;
        p.x = bp.getX();
        p.y = bp.getY();
        p.z = bp.getZ();
        p.r = rot;
        p.s = scl;
        // Snow: each new block gets its own random layer height.
        p.h = sel == 1 ? 0.10f + 0.05f * (int) (Math.random() * 5) : 0f;
        // The snow height chosen above is one of 0.10, 0.15, 0.20, 0.25 or 0.30, because the
        // random factor is truncated to 0..4.
        placed.add(p);
        save();
    }

    // ---- Render: 3D models via the entity-cutout-cull RenderType ----

    // Draws every decoration within RENDER_DIST of the camera, plus a preview at
    // the crosshair while editing.
    public static void render(LevelRenderContext ctx) {
        // Anything thrown while drawing is swallowed so a decoration problem cannot interrupt the
        // rest of the level render; the finally block still flushes what was queued.
        try {
            load();
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return;
            }
            // With nothing placed and the editor off, only the flush runs.
            if (!placed.isEmpty() || editing) {
            Vec3 cam = mc.gameRenderer.mainCamera().position();
            double maxSq = RENDER_DIST * RENDER_DIST;
            // All models, including the preview, go into this one consumer; box gives every vertex
            // the same texture coordinate and carries each model's look in the vertex colour.
            VertexConsumer vc = buf.getBuffer(RenderTypes.entityCutoutCull(ChairModel.TEXTURE));
            // Vertices are positioned relative to the camera on top of this pose, which is why
            // draw subtracts cam.
            Matrix4f base = ctx.poseStack().last().pose();
            for (Placement p : placed) {
                // Distance is measured to the block centre; with RENDER_DIST at 96 the cut-off is
                // a squared distance of 9216.
                double dx = p.x + 0.5 - cam.x;
                double dy = p.y + 0.5 - cam.y;
                double dz = p.z + 0.5 - cam.z;
                if (dx * dx + dy * dy + dz * dz > maxSq) {
                    continue;
                }
                // Snow always renders at scale 1; other types fall back to 1 when the saved scale
                // is zero or negative.
                float sc = p.t == 1 ? 1f : (p.s <= 0 ? 1f : p.s);
                // Sets lightU and lightV, which box reads for every vertex of the following draw.
                lightAt(mc, p.x, p.y, p.z);
                draw(vc, base, cam, p.x, p.y, p.z, p.r, sc, p.t, p.h);
            }
            // Live placement preview where the crosshair is
            if (editing) {
                // The preview uses the cell place would use, but does not check whether it is
                // occupied.
                BlockPos bp = target(mc);
                if (bp != null) {
                    lightAt(mc, bp.getX(), bp.getY(), bp.getZ());
                    // Mirrors the call for placed models using editor values; the snow preview
                    // uses a fixed 0.2 height because real heights are chosen only when placing.
                    draw(
                            vc,
                            base,
                            cam,
                            bp.getX(),
                            bp.getY(),
                            bp.getZ(),
                            rot,
                            sel == 1 ? 1f : scl,
                            sel,
                            sel == 1 ? 0.2f : 0f);
                }
            }
            }
        } catch (Throwable ignored) {
            // Never let a room-decor render error break world rendering.
        } finally {
            // Flush even when a sub-step threw.
            try {
                // Runs once per frame, after all models and the preview are queued; its own errors
                // are swallowed as well.
                buf.flush(ctx.submitNodeCollector());
            } catch (Throwable ignored) {
            }
        }
    }

    /** Reads the block + sky light at a position and packs it for the vertex
     *  second-UV (lightmap) so world lighting shades the 3D models. */
    private static void lightAt(Minecraft mc, int bx, int by, int bz) {
        // Reset first so a failure, or a missing level, leaves full-bright light.
        lightU = 240;
        lightV = 240;
        try {
            if (mc.level != null) {
                BlockPos pos = new BlockPos(bx, by, bz);
                LevelLightEngine le = mc.level.getLightEngine();
                int block = le.getLayerListener(LightLayer.BLOCK).getLightValue(pos);
                int sky = le.getLayerListener(LightLayer.SKY).getLightValue(pos);
                // Each 0..15 light level is moved into the upper four bits of its lightmap
                // coordinate: block 15 and sky 7 give lightU 240 and lightV 112.
                lightU = (block & 0xF) << 4;
                lightV = (sky & 0xF) << 4;
            }
        } catch (Throwable ignored) {
            lightU = 240;
            lightV = 240;
        }
    }

    private static void draw(
            VertexConsumer vc, Matrix4fc base, Vec3 cam, int bx, int by, int bz, int r, float s, int type, float h) {
        // Copies base so one decoration's transforms do not carry over to the next.
        Matrix4f m = new Matrix4f(base);
        // Model origin at the bottom centre of the block.
        m.translate((float) (bx + 0.5 - cam.x), (float) (by - cam.y), (float) (bz + 0.5 - cam.z));
        // The order is translate, rotate, scale, so rotation and scaling pivot on the bottom
        // centre of the block; r = 3 turns the model 270 degrees.
        if (r != 0) {
            m.rotateY((float) Math.toRadians(r * 90));
        }
        if (s != 1f) {
            m.scale(s);
        }
        drawGeom(vc, m, type, h);
    }

    /** Emits one model's boxes into {@code m} (or captures them, see {@link #model}).
     *  {@code type} = 0 tree, 1 snow, 2 gift (anything else draws the tree);
     *  {@code h} = snow height (ignored otherwise). */
    private static void drawGeom(VertexConsumer vc, Matrix4f m, int type, float h) {
        switch (type) {
            case 0 -> tree(vc, m);
            case 1 -> snow(vc, m, h);
            case 2 -> gift(vc, m);
            default -> tree(vc, m);
        }
    }

    /**
     * Non-null only inside model(); while set, box records boxes here instead of drawing.
     */
    private static List<float[]> capture;

    /** Light-free geometry of the model at default size. Each box is
     *  {x0,y0,z0,x1,y1,z1,rgbBits}. Reuses the live render path by toggling
     *  {@link #capture} so the result always matches the real model. On error
     *  returns whatever was gathered so far. */
    public static synchronized List<float[]> model(int type) {
        List<float[]> list = new ArrayList<>();
        capture = list;
        try {
            // The null consumer and matrix are never used because box returns before touching them
            // while capture is set; snow is captured at height 0.5.
            drawGeom(null, null, type, 0.5f);
        } catch (Throwable ignored) {
            // capture still holds whatever was gathered
        } finally {
            // Cleared in finally so a throw cannot leave later frames recording instead of
            // drawing.
            capture = null;
        }
        // The boxes are in model space: no rotation, scale or camera offset is applied.
        return list;
    }

    // ---- The models ----

    private static final int GREEN = 0x1E7A2E;
    private static final int DGREEN = 0x155C22;
    private static final int BROWN = 0x5A3A1A;
    private static final int WHITE = 0xF2F2F2;
    private static final int RED = 0xC8323A;
    private static final int GOLD = 0xFFD24A;
    private static final int BLUE = 0x3A7BD5;
    private static final int POT = 0xC8A06E; // pot body
    private static final int POT_TRIM = 0x9C7A4E; // pot foot, rim and band
    private static final int DIRT = 0x4A3524; // soil
    private static final int SNOW = 0xF0F4FA; // snow body
    private static final int SNOW_RIM = 0xDDE6F2; // snow bottom rim

    /**
     * Christmas tree: a pot with soil and trunk, five narrowing tiers of boughs,
     * a star, ornaments and twinkling lights.
     */
    private static void tree(VertexConsumer vc, Matrix4f m) {
        // ---- Pot and trunk ----
        box(vc, m, -0.19f, 0.00f, -0.19f, 0.19f, 0.06f, 0.19f, POT_TRIM); // foot
        box(vc, m, -0.22f, 0.05f, -0.22f, 0.22f, 0.20f, 0.22f, POT); // body
        box(vc, m, -0.225f, 0.10f, -0.03f, 0.225f, 0.14f, 0.03f, POT_TRIM); // side columns
        box(vc, m, -0.20f, 0.19f, -0.20f, 0.20f, 0.25f, 0.20f, POT_TRIM); // rim
        box(vc, m, -0.17f, 0.23f, -0.17f, 0.17f, 0.27f, 0.17f, DIRT); // soil
        box(vc, m, -0.06f, 0.25f, -0.06f, 0.06f, 0.42f, 0.06f, BROWN); // trunk

        // ---- Boughs, narrowing upward ----
        box(vc, m, -0.44f, 0.36f, -0.44f, 0.44f, 0.60f, 0.44f, GREEN);
        // Each tier starts 0.04 below the top of the one under it (0.56 against 0.60 here), so
        // tiers overlap with no gap.
        box(vc, m, -0.37f, 0.56f, -0.37f, 0.37f, 0.78f, 0.37f, GREEN);
        box(vc, m, -0.29f, 0.74f, -0.29f, 0.29f, 0.96f, 0.29f, GREEN);
        box(vc, m, -0.21f, 0.92f, -0.21f, 0.21f, 1.14f, 0.21f, GREEN);
        box(vc, m, -0.12f, 1.10f, -0.12f, 0.12f, 1.32f, 0.12f, GREEN);

        // ---- Golden star ----
        box(vc, m, -0.03f, 1.28f, -0.13f, 0.03f, 1.50f, 0.13f, GOLD);
        box(vc, m, -0.13f, 1.28f, -0.03f, 0.13f, 1.50f, 0.03f, GOLD);
        box(vc, m, -0.07f, 1.31f, -0.07f, 0.07f, 1.47f, 0.07f, GOLD);

        // ---- Ornaments on the outer edge ----
        box(vc, m, 0.46f, 0.42f, -0.06f, 0.56f, 0.54f, 0.06f, RED);
        box(vc, m, -0.06f, 0.44f, -0.56f, 0.06f, 0.56f, -0.46f, BLUE);
        box(vc, m, -0.06f, 0.60f, 0.39f, 0.06f, 0.72f, 0.49f, GOLD);
        box(vc, m, -0.49f, 0.64f, 0.10f, -0.39f, 0.76f, 0.22f, RED);
        box(vc, m, 0.31f, 0.80f, -0.06f, 0.41f, 0.92f, 0.06f, BLUE);
        box(vc, m, 0.10f, 0.84f, -0.41f, 0.22f, 0.96f, -0.31f, GOLD);

        // ---- Full-bright lights whose colours cycle over time ----
        int i = 0;
        // Indices 0..8 give each lamp its own palette phase in twinkle.
        glow(vc, m, 0.14f, 0.50f, 0.46f, 0.22f, 0.56f, 0.54f, twinkle(i++));
        glow(vc, m, -0.54f, 0.46f, -0.20f, -0.46f, 0.52f, -0.14f, twinkle(i++));
        glow(vc, m, 0.46f, 0.54f, 0.14f, 0.54f, 0.60f, 0.20f, twinkle(i++));
        glow(vc, m, 0.39f, 0.62f, -0.20f, 0.47f, 0.68f, -0.14f, twinkle(i++));
        glow(vc, m, -0.18f, 0.68f, -0.47f, -0.12f, 0.74f, -0.39f, twinkle(i++));
        glow(vc, m, 0.14f, 0.72f, 0.39f, 0.20f, 0.78f, 0.47f, twinkle(i++));
        glow(vc, m, -0.41f, 0.80f, 0.06f, -0.31f, 0.86f, 0.12f, twinkle(i++));
        glow(vc, m, 0.31f, 0.86f, -0.14f, 0.39f, 0.92f, -0.08f, twinkle(i++));
        glow(vc, m, -0.04f, 0.98f, 0.23f, 0.04f, 1.04f, 0.31f, twinkle(i++));
    }

    // Bright twinkle palette the tree's lamps cycle through (rotated by the clock).
    private static int twinkle(int i) {
        // The palette array is built anew on every call.
        int[] cols = {0xFF4D4D, 0xFFE24A, 0x58E058, 0x5AA0FF, 0xFFFFFF, 0xFF7ACF, 0xFFA030};
        // The clock advances one palette step every 350 ms, and each lamp index adds 3 steps of
        // offset, so neighbouring lamps show different colours at the same moment.
        long t = System.currentTimeMillis() / 350 + i * 3L;
        // Example: at step 100, lamp 0 takes index 100 % 7 = 2 and lamp 1 takes 103 % 7 = 5.
        return cols[(int) (t % cols.length)];
    }

    /** Wrapped gift with ribbons and a bow. */
    private static void gift(VertexConsumer vc, Matrix4f m) {
        box(vc, m, -0.30f, 0f, -0.30f, 0.30f, 0.42f, 0.30f, RED);
        // The ribbons reach 0.04 past the body on their long axis and 0.01 below and above it, so
        // they stand out from every face of the box.
        box(vc, m, -0.06f, -0.01f, -0.34f, 0.06f, 0.43f, 0.34f, GOLD); // ribbon x
        box(vc, m, -0.34f, -0.01f, -0.06f, 0.34f, 0.43f, 0.06f, GOLD); // ribbon z
        box(vc, m, -0.12f, 0.40f, -0.12f, 0.12f, 0.58f, 0.12f, GOLD); // bow
    }

    /** A snow layer of height {@code h} (0.2 when not positive) starting at the
     *  model origin, with a thin rim along its bottom. */
    private static void snow(VertexConsumer vc, Matrix4f m, float h) {
        // Covers the zero height that non-snow placements carry and any negative value.
        if (h <= 0) {
            h = 0.20f;
        }
        // Inset by 0.01 from the block edges; the rim below is full width and at most 0.03 tall,
        // or h when the layer is thinner.
        box(vc, m, -0.49f, 0f, -0.49f, 0.49f, h, 0.49f, SNOW);
        // Slightly wider, darker bottom rim.
        box(
                vc,
                m,
                -0.5f,
                0f,
                -0.5f,
                0.5f,
                Math.min(0.03f, h),
                0.5f,
                SNOW_RIM);
    }

    // ---- Quad box: every face emitted in both windings (the RenderType culls
    // back faces) with the block lightmap and per-face normals ----

    private static final int[][] FACE = {
        {1, 5, 6, 2}, // +X
        {0, 3, 7, 4}, // -X
        {4, 7, 6, 5}, // +Y top
        {0, 1, 2, 3}, // -Y bottom
        {3, 2, 6, 7}, // +Z
        {0, 4, 5, 1} // -Z
    };
    /**
     * Parallel to FACE: entry f is the outward normal of the face FACE[f].
     */
    private static final float[][] NORM = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Restores the saved light afterwards, so boxes drawn after a lamp use the block light again.
     */
    private static void glow(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1, int rgb) {
        // Forced full-bright second UV so the light stays bright in the dark.
        int su = lightU, sv = lightV;
        lightU = 240;
        lightV = 240;
        box(vc, m, x0, y0, z0, x1, y1, z1, rgb);
        lightU = su;
        lightV = sv;
    }

    private static void box(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1, int rgb) {
        if (capture != null) {
            // Capture: record the (light-free) box and emit nothing. The packed
            // int colour is stashed as a float bit-pattern.
            capture.add(new float[] {x0, y0, z0, x1, y1, z1, Float.intBitsToFloat(rgb)});
            return;
        }
        // Splits 0xRRGGBB into 0..255 channels; alpha is always 255.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Corners 0..3 form the bottom face at y0 and 4..7 the top at y1 in the same order; FACE
        // refers to these indices.
        float[][] c = {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1},
                       {x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1}};
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        for (int f = 0; f < 6; f++) {
            final int[] q = FACE[f];
            // Normals are rotated with the model and renormalised, because a uniform scale in m
            // would otherwise change their length.
            m.transformDirection(NORM[f][0], NORM[f][1], NORM[f][2], n);
            n.normalize();
            // The reversed order draws the same face facing the other way, so each face shows from
            // both sides despite back-face culling; both copies share one normal.
            int[][] quads = {{q[0], q[1], q[2], q[3]}, {q[3], q[2], q[1], q[0]}};
            for (int[] quad : quads) {
                for (int k : quad) {
                    // Corners are transformed per quad, so one box costs 48 position transforms.
                    m.transformPosition(c[k][0], c[k][1], c[k][2], p);
                    vc.addVertex(p.x, p.y, p.z)
                            .setColor(r, g, b, 255)
                            .setUv(0.5f, 0.5f)
                            .setUv1(0, 10)
                            .setUv2(lightU, lightV)
                            .setNormal(n.x, n.y, n.z);
                }
            }
        }
    }

    // ---- Persistence ----

    /** Clears the in-memory list and reloads decorations from disk. */
    public static synchronized void reload() {
        // Clearing the flag forces the next load to read the file again.
        loaded = false;
        placed.clear();
        load();
        TorneVanClient.LOGGER.info(
                "[Room] reload on join -> {} decoration(s) in memory", placed.size());
    }

    private static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (Files.exists(FILE)) {
                try (Reader r = Files.newBufferedReader(FILE)) {
                    // Gson fills fields by JSON key; keys missing from a saved entry keep the
                    // defaults set in Placement, since the class has a no-argument constructor.
                    List<Placement> saved =
                            GSON.fromJson(r, new TypeToken<List<Placement>>() {}.getType());
                    // An empty file yields null and null entries are dropped, so such input loads
                    // as an empty list.
                    if (saved != null) {
                        for (Placement p : saved) {
                            if (p != null) {
                                placed.add(p);
                            }
                        }
                    }
                }
            }
            // Logged whether or not the file exists; a read error skips this line and logs a
            // warning instead.
            TorneVanClient.LOGGER.info(
                    "[Room] loaded {} decoration(s) from {} (exists={})",
                    placed.size(),
                    FILE,
                    Files.exists(FILE));
        } catch (Exception e) {
            // Entries added before the failure stay in the list. The unreadable file is moved aside
            // to tornevan-room.json.bad, so the next save does not overwrite what it holds.
            TorneVanClient.LOGGER.warn("Could not read room decorations", e);
            try {
                Files.move(FILE, FILE.resolveSibling(FILE.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes the full list each time, replacing the file; a failure is logged and the in-memory
     * list stays as it is.
     */
    private static synchronized void save() {
        try {
            // Creates the config folder when it is missing.
            if (FILE.getParent() != null) {
                Files.createDirectories(FILE.getParent());
            }
            try (Writer w = Files.newBufferedWriter(FILE)) {
                GSON.toJson(placed, w);
            }
        } catch (Exception e) {
            TorneVanClient.LOGGER.warn("Could not save room decorations", e);
        }
    }
}
