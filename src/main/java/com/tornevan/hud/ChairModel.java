/*
 * Loads a triangle mesh from a bundled OBJ resource the first time it is needed, then draws it
 * into a vertex consumer with its upper part tilted about a hinge at SEAT_HEIGHT. ensureLoaded
 * fills static vertex arrays and a packed face array. render calls ensureLoaded itself, so callers
 * need no setup, and it draws nothing once loading has failed. Each face is tagged at load time by
 * the average height of its corners, and render uses that tag to pick either the tilted matrix or
 * the plain one for the face.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ChairModel {
    /**
     * Every vertex samples the single texture point (0.5, 0.5), so visible colour comes from the
     * per-face vertex colour.
     */
    static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("tornevan", "textures/figure/white.png");
    private static final String CHAIR_MODEL_PATH =
            "/assets/tornevan/figure/chair.obj";
    /**
     * Model-space Y that splits faces into base and leaning groups, and also the height of the
     * pivot line for the lean.
     */
    static final float SEAT_HEIGHT = 0.42f;

    /**
     * Parallel arrays indexed by zero-based OBJ vertex number; they stay null until a load
     * succeeds.
     */
    private static float[] vertexX, vertexY, vertexZ;
    // Five ints per face: three vertex indices, RGB colour, group (0 = base, 1 = seat part that leans).
    private static int[] faces;
    /**
     * At most one of these two flags is ever set. Once either is true, ensureLoaded returns at
     * once, so a bad resource is tried only once and render stays a no-op afterwards.
     */
    private static boolean loaded;
    private static boolean failed;

    private ChairModel() {
    }

    static boolean isFailed() {
        return failed;
    }

    static void ensureLoaded() {
        if (loaded || failed) return;
        try {
            loadModel();
            loaded = true;
        } catch (Throwable t) {
            failed = true;
        }
    }

    /**
     * Reads only "v x y z" lines and "f a b c [rrggbb]" lines and skips everything else. Face
     * tokens must be bare one-based vertex numbers, and an optional fifth token is a hex colour.
     */
    private static void loadModel() throws Exception {
        List<float[]> verts = new ArrayList<>();
        List<int[]> faceList = new ArrayList<>();
        try (InputStream in = ChairModel.class.getResourceAsStream(CHAIR_MODEL_PATH);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("v ")) {
                    String[] p = line.trim().split("\\s+");
                    verts.add(new float[]{Float.parseFloat(p[1]),
                            Float.parseFloat(p[2]), Float.parseFloat(p[3])});
                    continue;
                }
                if (!line.startsWith("f ")) continue;
                String[] p = line.trim().split("\\s+");
                // OBJ numbering starts at one, so "f 1 2 3" becomes indices 0, 1, 2.
                int a = Integer.parseInt(p[1]) - 1;
                int b = Integer.parseInt(p[2]) - 1;
                int c = Integer.parseInt(p[3]) - 1;
                int col = 0xFFFFFF;
                // "f 4 5 6 FF0000" gives colour 0xFF0000; without a fifth token the face stays
                // white.
                if (p.length > 4) col = Integer.parseInt(p[4], 16);
                faceList.add(new int[]{a, b, c, col});
            }
        }

        vertexX = new float[verts.size()];
        vertexY = new float[verts.size()];
        vertexZ = new float[verts.size()];
        for (int i = 0; i < verts.size(); i++) {
            vertexX[i] = verts.get(i)[0];
            vertexY[i] = verts.get(i)[1];
            vertexZ[i] = verts.get(i)[2];
        }
        faces = new int[faceList.size() * 5];
        for (int i = 0; i < faceList.size(); i++) {
            int[] f = faceList.get(i);
            // The whole face joins one group, so a face crossing the hinge is never split. For
            // corners at Y 0.40, 0.44 and 0.45 the average is 0.43, which is at least 0.42, so the
            // face gets group 1 and leans.
            float avgY = (vertexY[f[0]] + vertexY[f[1]] + vertexY[f[2]]) / 3.0f;
            faces[i * 5] = f[0];
            faces[i * 5 + 1] = f[1];
            faces[i * 5 + 2] = f[2];
            faces[i * 5 + 3] = f[3];
            faces[i * 5 + 4] = (avgY < SEAT_HEIGHT) ? 0 : 1;
        }
    }

    /**
     * Draws every face with world, except group-1 faces, which get world plus a rotation of
     * leanRad radians about the X axis through the hinge line.
     */
    static void render(Matrix4f world, float leanRad, VertexConsumer consumer) {
        ensureLoaded();
        if (!loaded || faces == null) return;

        // Works on a copy so world stays unchanged for base faces. Translating up, rotating and
        // translating back pivots around y = SEAT_HEIGHT, so points at the hinge do not move; with
        // leanRad 0 the copy equals world.
        Matrix4f seat = new Matrix4f(world);
        seat.translate(0.0f, SEAT_HEIGHT, 0.0f)
                .rotateX(leanRad)
                .translate(0.0f, -SEAT_HEIGHT, 0.0f);

        // Scratch vectors are reused for every face instead of being allocated per triangle.
        Vector3f p0 = new Vector3f(), p1 = new Vector3f(), p2 = new Vector3f();
        Vector3f e1 = new Vector3f(), e2 = new Vector3f(), normal = new Vector3f();
        for (int i = 0; i < faces.length; i += 5) {
            int a = faces[i];
            int b = faces[i + 1];
            int c = faces[i + 2];
            int color = faces[i + 3];
            // Faces that point past the vertex list are skipped rather than drawn.
            if (a >= vertexX.length || b >= vertexX.length || c >= vertexX.length) continue;

            Matrix4f m = faces[i + 4] == 1 ? seat : world;
            m.transformPosition(vertexX[a], vertexY[a], vertexZ[a], p0);
            m.transformPosition(vertexX[b], vertexY[b], vertexZ[b], p1);
            m.transformPosition(vertexX[c], vertexY[c], vertexZ[c], p2);

            // The normal is built from already transformed corners, so it lies in the same space
            // as the emitted positions and follows the lean; corner order a, b, c sets which way
            // it faces.
            p1.sub(p0, e1);
            p2.sub(p0, e2);
            e1.cross(e2, normal);
            // A triangle with near-zero area has no usable cross product, so it falls back to
            // straight up.
            if (normal.lengthSquared() > 1.0e-8f) {
                normal.normalize();
            } else {
                normal.set(0, 1, 0);
            }

            // Unpacks the packed colour, for example 0xFF8000 into 255, 128, 0.
            int red = (color >> 16) & 0xFF;
            int green = (color >> 8) & 0xFF;
            int blue = color & 0xFF;
            emitVertex(consumer, p0, red, green, blue, normal);
            emitVertex(consumer, p1, red, green, blue, normal);
            emitVertex(consumer, p2, red, green, blue, normal);
        }
    }

    /**
     * Alpha is always 255. Lightmap 240, 240 is the maximum block and sky light, so the mesh is
     * drawn fully lit whatever the world lighting.
     */
    private static void emitVertex(VertexConsumer consumer, Vector3f pos, int r, int gr, int b, Vector3f normal) {
        consumer.addVertex(pos.x, pos.y, pos.z)
                .setColor(r, gr, b, 255)
                .setUv(0.5f, 0.5f)
                .setUv1(0, 10)
                .setUv2(240, 240)
                .setNormal(normal.x, normal.y, normal.z);
    }
}
