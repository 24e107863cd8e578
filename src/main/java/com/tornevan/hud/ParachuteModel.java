/*
 * Loads a textured mesh from a bundled OBJ resource once and draws it under a single pose matrix.
 * ensureLoaded parses positions, texture coordinates and polygon faces into static arrays,
 * splitting every polygon into triangles. render calls ensureLoaded first and draws nothing after
 * a failed load. Each triangle corner keeps its own texture coordinate index, so seams may share a
 * position while using different UVs. Vertex colour is fixed white, so the texture shows
 * unchanged.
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

final class ParachuteModel {
    static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("tornevan", "textures/figure/parachute.png");
    private static final String PARACHUTE_MODEL_PATH =
            "/assets/tornevan/figure/parachute.obj";

    /**
     * Parallel arrays indexed by zero-based OBJ vertex number and texture-coordinate number; they
     * stay null until a load succeeds.
     */
    private static float[] vertexX, vertexY, vertexZ;
    private static float[] uvU, uvV;
    // Six ints per triangle: vertex index and uv index for each of the three corners.
    private static int[] faces;
    /**
     * At most one of these flags is ever set; either one makes ensureLoaded return at once, so a
     * bad resource is read only once.
     */
    private static boolean loaded;
    private static boolean failed;

    private ParachuteModel() {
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
            // Any exception, such as a missing resource or a malformed number, lands here and
            // marks the model as failed.
            failed = true;
        }
    }

    /**
     * Handles "v", "vt" and "f" lines and ignores normals, groups and materials.
     */
    private static void loadModel() throws Exception {
        List<float[]> verts = new ArrayList<>();
        List<float[]> uvs = new ArrayList<>();
        List<int[]> faceList = new ArrayList<>();
        try (InputStream in = ParachuteModel.class.getResourceAsStream(PARACHUTE_MODEL_PATH);
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("v ")) {
                    String[] p = line.trim().split("\\s+");
                    verts.add(new float[]{Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])});
                    continue;
                }
                if (line.startsWith("vt ")) {
                    String[] p = line.trim().split("\\s+");
                    // OBJ puts V = 0 at the bottom of the image while texture sampling starts at
                    // the top, so V is flipped: "vt 0.25 0.8" is stored as (0.25, 0.2).
                    uvs.add(new float[]{Float.parseFloat(p[1]), 1f - Float.parseFloat(p[2])});
                    continue;
                }
                if (!line.startsWith("f ")) continue;
                String[] p = line.trim().split("\\s+");
                // Counts the corner tokens after "f", so a quad line gives 4.
                int corners = p.length - 1;
                int[] ci = new int[corners];
                int[] cu = new int[corners];
                for (int i = 0; i < corners; i++) {
                    // Each corner token has the form v, v/vt, v//vn or v/vt/vn. "7/3/1" gives
                    // vertex 6 and uv 2, while "7//1" and "7" have no uv part and get uv index 0.
                    String[] ref = p[i + 1].split("/");
                    ci[i] = Integer.parseInt(ref[0]) - 1;
                    cu[i] = ref.length > 1 && !ref[1].isEmpty()
                            ? Integer.parseInt(ref[1]) - 1 : 0;
                }
                // Split polygons into a triangle fan around the first corner.
                for (int i = 1; i < corners - 1; i++) {
                    // A quad with corners 0 to 3 becomes (0,1,2) and (0,2,3), and a triangle gives
                    // one entry; a line with fewer than three corners adds nothing.
                    faceList.add(new int[]{ci[0], cu[0], ci[i], cu[i], ci[i + 1], cu[i + 1]});
                }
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
        uvU = new float[uvs.size()];
        uvV = new float[uvs.size()];
        for (int i = 0; i < uvs.size(); i++) {
            uvU[i] = uvs.get(i)[0];
            uvV[i] = uvs.get(i)[1];
        }
        // Flattens the list into one array of six ints per triangle, laid out vertex then uv for
        // each corner in turn.
        faces = new int[faceList.size() * 6];
        for (int i = 0; i < faceList.size(); i++) {
            System.arraycopy(faceList.get(i), 0, faces, i * 6, 6);
        }
    }

    /**
     * The pose maps model space straight to the drawing space; no part of this mesh moves
     * separately.
     */
    static void render(Matrix4f pose, VertexConsumer consumer) {
        ensureLoaded();
        if (!loaded || faces == null) return;

        Vector3f p0 = new Vector3f(), p1 = new Vector3f(), p2 = new Vector3f();
        Vector3f e1 = new Vector3f(), e2 = new Vector3f(), normal = new Vector3f();
        for (int i = 0; i < faces.length; i += 6) {
            int a = faces[i], ta = faces[i + 1];
            int b = faces[i + 2], tb = faces[i + 3];
            int c = faces[i + 4], tc = faces[i + 5];
            // Only vertex indices are range-checked here; the texture indices are read directly.
            if (a >= vertexX.length || b >= vertexX.length || c >= vertexX.length) continue;

            pose.transformPosition(vertexX[a], vertexY[a], vertexZ[a], p0);
            pose.transformPosition(vertexX[b], vertexY[b], vertexZ[b], p1);
            pose.transformPosition(vertexX[c], vertexY[c], vertexZ[c], p2);

            // The normal comes from the transformed corners, so it matches the emitted positions;
            // corner order sets its direction, and a near-zero-area triangle falls back to
            // straight up.
            p1.sub(p0, e1);
            p2.sub(p0, e2);
            e1.cross(e2, normal);
            if (normal.lengthSquared() > 1.0e-8f) {
                normal.normalize();
            } else {
                normal.set(0, 1, 0);
            }

            // Each corner takes its own UV, so one position can carry different texture
            // coordinates in different triangles.
            emitVertex(consumer, p0, uvU[ta], uvV[ta], normal);
            emitVertex(consumer, p1, uvU[tb], uvV[tb], normal);
            emitVertex(consumer, p2, uvU[tc], uvV[tc], normal);
        }
    }

    /**
     * The white vertex colour leaves texture colours untouched, and lightmap 240, 240 (maximum
     * block and sky light) keeps the mesh fully lit.
     */
    private static void emitVertex(VertexConsumer consumer, Vector3f pos, float u, float v, Vector3f normal) {
        consumer.addVertex(pos.x, pos.y, pos.z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setUv1(0, 10)
                .setUv2(240, 240)
                .setNormal(normal.x, normal.y, normal.z);
    }
}
