/*
 * Chooses a format parser from the lower-cased file extension and supplies fromFaces, the shared
 * last step that turns a triangle list into a model with its axis-aligned bounds. GltfParser ends
 * by calling it. Only the OBJ path receives the material override.
 */
package com.meltelor.dbtools.client.ObjToMC;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Format dispatcher for the model importer. Each format parser produces the
 * same {@link ObjParser.ObjModel} triangle list.
 */
@Environment(EnvType.CLIENT)
public class ModelParser {

    /**
     * Both cases are listed, but parse lower-cases the name itself, so a mixed-case name such as
     * "Model.Obj" is also accepted there.
     */
    public static final String[] EXTENSIONS = {
            "obj", "gltf", "glb", "stl", "ply",
            "OBJ", "GLTF", "GLB", "STL", "PLY"
    };

    /**
     * Parse any supported format, selecting by file extension. The optional
     * materialPathOverride applies only to OBJ (the user-picked MTL).
     */
    public static ObjParser.ObjModel parse(Path path, Path materialPathOverride) throws IOException {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".obj")) return ObjParser.parse(path, materialPathOverride);
        if (name.endsWith(".stl")) return StlParser.parse(path);
        if (name.endsWith(".ply")) return PlyParser.parse(path);
        if (name.endsWith(".gltf") || name.endsWith(".glb")) return GltfParser.parse(path);
        // Any other extension, or none, is rejected here; the file contents are never inspected.
        throw new IOException("Unsupported format: " + name);
    }

    /** Only OBJ takes an MTL. */
    public static boolean usesMtl(String path) {
        return path.toLowerCase(Locale.ROOT).endsWith(".obj");
    }

    /** Build + validate an ObjModel (bounds and the "no triangles" error) from a triangle list. */
    static ObjParser.ObjModel fromFaces(List<ObjParser.ObjFace> faces) throws IOException {
        // The emptiness check runs first, so the min/max sentinels below are always replaced by at
        // least one real vertex.
        if (faces.isEmpty()) throw new IOException("No triangles found");
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (ObjParser.ObjFace f : faces) {
            for (float[] v : new float[][]{f.v0(), f.v1(), f.v2()}) {
                // Min and max are tested independently, so the first vertex sets both; for
                // example, a single triangle with x values 1, 4 and 2 ends with minX 1 and maxX 4.
                if (v[0] < minX) minX = v[0]; if (v[0] > maxX) maxX = v[0];
                if (v[1] < minY) minY = v[1]; if (v[1] > maxY) maxY = v[1];
                if (v[2] < minZ) minZ = v[2]; if (v[2] > maxZ) maxZ = v[2];
            }
        }
        return new ObjParser.ObjModel(faces, minX, minY, minZ, maxX, maxY, maxZ);
    }
}
