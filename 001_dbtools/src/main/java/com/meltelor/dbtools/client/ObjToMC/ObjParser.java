/*
 * Reads a Wavefront OBJ file and its MTL material library into a flat list of triangles, each with
 * per-corner positions, UVs and a material, plus the axis-aligned bounds of all vertices. parse
 * reads the OBJ twice. The first pass only looks for the first mtllib line, so that materials
 * exist before any usemtl is met. The second pass collects v and vt lines into index lists and
 * turns each f line into triangles through parseFace. parseMtl builds materials, and buildMat
 * pairs each with a diffuse texture image where it can. Missing or unreadable MTL and texture
 * files fall back silently to untextured materials, and malformed numbers read as 0.
 */
package com.meltelor.dbtools.client.ObjToMC;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Minimal Wavefront OBJ + MTL parser.
 * Produces a list of triangulated faces with vertex positions,
 * UV coordinates and materials.
 * Faces with more than three vertices are fan-triangulated.
 */
@Environment(EnvType.CLIENT)
public class ObjParser {

    // ── Material ─────────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public record ObjMaterial(String name, float r, float g, float b, BufferedImage texture) {}

    // ── Face ─────────────────────────────────────────────────────────────────

    /**
     * @param v0,v1,v2    vertex positions
     * @param uv0,uv1,uv2 UV coordinates in OBJ space, or null if the face has none
     * @param c0,c1,c2    per-vertex colors {r,g,b}, or null
     * @param material     material assigned to this face (never null)
     */
    @Environment(EnvType.CLIENT)
    public record ObjFace(
            float[] v0, float[] v1, float[] v2,
            float[] uv0, float[] uv1, float[] uv2,
            float[] c0, float[] c1, float[] c2,
            ObjMaterial material) {
        /** Convenience constructor for faces without vertex colors. */
        public ObjFace(float[] v0, float[] v1, float[] v2,
                       float[] uv0, float[] uv1, float[] uv2,
                       ObjMaterial material) {
            // Vertex colours stay null here, and parse only uses this constructor, so every face
            // it produces has null c0 to c2.
            this(v0, v1, v2, uv0, uv1, uv2, null, null, null, material);
        }
    }

    // ── Model ────────────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public record ObjModel(List<ObjFace> faces,
                            float minX, float minY, float minZ,
                            float maxX, float maxY, float maxZ) {}

    // ── Entry point ──────────────────────────────────────────────────────────

    private static final ObjMaterial DEFAULT_MATERIAL =
            new ObjMaterial("default", 0.8f, 0.8f, 0.8f, null);

    /**
     * @param objPath    path to .obj file
     * @param mtlPathOpt optional explicit .mtl path; pass null to resolve from OBJ
     */
    public static ObjModel parse(Path objPath, Path mtlPathOpt) throws IOException {

        // 1. Find mtllib directive and parse materials
        Map<String, ObjMaterial> materials = Collections.emptyMap();
        String mtlFile = null;
        try (BufferedReader r = new BufferedReader(new FileReader(objPath.toFile()))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("mtllib ")) {
                    // substring(7) drops the seven-character "mtllib " prefix; only the ends are
                    // trimmed, so a file name containing spaces stays whole.
                    mtlFile = line.substring(7).trim();
                    // Only the first mtllib line counts; later library lines are never read.
                    break;
                }
            }
        }

        // An explicit MTL path always takes priority over the mtllib name, which is resolved
        // against the OBJ's own directory.
        Path mtlPath = mtlPathOpt;
        if (mtlPath == null && mtlFile != null)
            mtlPath = objPath.resolveSibling(mtlFile);

        // A missing file or a read failure in parseMtl leaves materials empty, so every usemtl
        // then maps to DEFAULT_MATERIAL.
        if (mtlPath != null && mtlPath.toFile().exists()) {
            try {
                // Texture names are resolved against the MTL's own directory, which matters when
                // an explicit MTL path lies elsewhere; a null parent makes buildMat skip textures.
                materials = parseMtl(mtlPath, mtlPath.getParent());
            } catch (IOException ignored) {}
        }

        // 2. Parse OBJ geometry
        List<float[]> verts     = new ArrayList<>();
        List<float[]> uvs       = new ArrayList<>();
        List<ObjFace>  faces     = new ArrayList<>();

        // Faces before any usemtl get the grey default material, so a face's material is never
        // null.
        ObjMaterial currentMat = DEFAULT_MATERIAL;

        // Bounds start at opposite extremes so the first vertex sets both min and max; a single
        // vertex (1,2,3) yields min = max = (1,2,3).
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

        try (BufferedReader r = new BufferedReader(new FileReader(objPath.toFile()))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.charAt(0) == '#') continue;

                if (line.startsWith("v ")) {
                    // Missing coordinates read as 0 through parseFloat, so "v 1 2" stores (1,2,0);
                    // any fourth component is ignored.
                    String[] p = line.split("\\s+");
                    float x = parseFloat(p, 1);
                    float y = parseFloat(p, 2);
                    float z = parseFloat(p, 3);
                    verts.add(new float[]{x, y, z});

                    if (x < minX) minX = x;  if (x > maxX) maxX = x;
                    if (y < minY) minY = y;  if (y > maxY) maxY = y;
                    if (z < minZ) minZ = z;  if (z > maxZ) maxZ = z;

                } else if (line.startsWith("vt ")) {
                    String[] p = line.split("\\s+");
                    float u = parseFloat(p, 1);
                    // Only u and v are kept; a third vt component is dropped.
                    float v = parseFloat(p, 2);
                    uvs.add(new float[]{u, v});

                } else if (line.startsWith("usemtl ")) {
                    String name = line.substring(7).trim();
                    // Names not defined in the MTL fall back to the default material instead of
                    // failing.
                    currentMat = materials.getOrDefault(name, DEFAULT_MATERIAL);

                } else if (line.startsWith("f ")) {
                    // Faces are resolved immediately against the vertices and UVs read so far,
                    // which is what lets negative indices count back from the current position.
                    parseFace(line, verts, uvs, currentMat, faces);
                }
            }
        }

        // A file with no v lines is rejected; bounds would otherwise still hold their starting
        // extremes.
        if (verts.isEmpty())
            throw new IOException("No vertices found");

        return new ObjModel(faces, minX, minY, minZ, maxX, maxY, maxZ);
    }

    // ── Face parsing ─────────────────────────────────────────────────────────

    private static void parseFace(String line,
                                   List<float[]> verts, List<float[]> uvs,
                                   ObjMaterial mat, List<ObjFace> out) {
        String[] tokens = line.split("\\s+");
        // tokens[0]="f", tokens[1..] are the vertices
        int n = tokens.length - 1;
        // Fewer than three corners cannot form a triangle, so such lines are skipped silently.
        if (n < 3) return;

        int[] vi = new int[n];
        int[] ti = new int[n];   // -1 = no UV

        for (int i = 0; i < n; i++) {
            // Limit -1 keeps empty fields, so "3//5" splits into ["3","","5"] and p[1] is empty
            // rather than absent.
            String[] p = tokens[i + 1].split("/", -1);
            int v = Integer.parseInt(p[0]);
            // OBJ indices are 1-based, and negatives count back from the newest vertex: with 10
            // vertices read, 1 gives index 0 and -1 gives index 9.
            vi[i] = (v > 0) ? v - 1 : verts.size() + v;

            if (p.length > 1 && !p[1].isEmpty()) {
                int t = Integer.parseInt(p[1]);
                // Same rule for UV indices; a zero index is treated as having no UV.
                ti[i] = (t > 0) ? t - 1 : (t < 0 ? uvs.size() + t : -1);
            } else {
                ti[i] = -1;
            }
        }

        // Fan triangulation: (0, i, i+1)
        for (int i = 1; i < n - 1; i++) {
            // Fan triangulation with corner 0 as the shared apex: a quad 0,1,2,3 yields (0,1,2)
            // and (0,2,3), so n corners give n-2 triangles. A corner without a UV index gets null.
            float[] uv0 = ti[0] >= 0     ? uvs.get(ti[0])     : null;
            float[] uv1 = ti[i] >= 0     ? uvs.get(ti[i])     : null;
            float[] uv2 = ti[i + 1] >= 0 ? uvs.get(ti[i + 1]) : null;
            // Position and UV arrays are passed by reference from verts and uvs, so triangles that
            // share a vertex share one array.
            out.add(new ObjFace(
                    verts.get(vi[0]),     verts.get(vi[i]),     verts.get(vi[i + 1]),
                    uv0, uv1, uv2,
                    mat));
        }
    }

    // ── MTL parsing ──────────────────────────────────────────────────────────

    private static Map<String, ObjMaterial> parseMtl(Path mtlPath, Path texBase) throws IOException {
        // LinkedHashMap keeps file order; a repeated newmtl name overwrites the earlier entry.
        Map<String, ObjMaterial> mats = new LinkedHashMap<>();
        String name = null;
        float r = 0.8f, g = 0.8f, b = 0.8f;
        String mapKd = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(mtlPath.toFile()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.charAt(0) == '#') continue;

                if (line.startsWith("newmtl ")) {
                    // A material is committed only when the next newmtl starts or the file ends,
                    // so Kd and map_Kd apply to the latest newmtl, and values set before the first
                    // newmtl are discarded.
                    if (name != null)
                        mats.put(name, buildMat(name, r, g, b, mapKd, texBase));
                    name = line.substring(7).trim();
                    // Each new material starts from the same grey default, so a material without a
                    // Kd line does not inherit the previous one's colour.
                    r = g = b = 0.8f;
                    mapKd = null;
                } else if (line.startsWith("Kd ")) {
                    String[] p = line.split("\\s+");
                    r = parseFloat(p, 1);
                    g = parseFloat(p, 2);
                    b = parseFloat(p, 3);
                } else if (line.startsWith("map_Kd ")) {
                    // substring(7) strips the seven-character "map_Kd " prefix; the rest is taken
                    // as the texture path.
                    mapKd = line.substring(7).trim();
                }
            }
        }
        // Flushes the last material, which no following newmtl would commit.
        if (name != null)
            mats.put(name, buildMat(name, r, g, b, mapKd, texBase));
        return mats;
    }

    private static ObjMaterial buildMat(String name, float r, float g, float b,
                                         String mapKd, Path texBase) {
        // A texture is loaded only when there is both a map_Kd name and a base directory.
        // ImageIO.read returns null for formats it cannot decode, and that case, like a read
        // error, yields the plain colour material.
        if (mapKd != null && texBase != null) {
            Path p = texBase.resolve(mapKd);
            try {
                BufferedImage img = ImageIO.read(p.toFile());
                if (img != null) return new ObjMaterial(name, r, g, b, img);
            } catch (IOException ignored) {}
        }
        return new ObjMaterial(name, r, g, b, null);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static float parseFloat(String[] parts, int idx) {
        // Out-of-range indices and unparsable text both yield 0 instead of throwing.
        if (idx >= parts.length) return 0f;
        try { return Float.parseFloat(parts[idx]); } catch (NumberFormatException e) { return 0f; }
    }
}
