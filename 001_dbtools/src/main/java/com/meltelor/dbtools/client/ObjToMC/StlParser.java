/*
 * Reads an STL mesh, binary or ASCII, into triangles that share one grey material and passes them
 * to ModelParser.fromFaces. The format is chosen from the file size alone, and neither path keeps
 * per-face normals or colours.
 */
package com.meltelor.dbtools.client.ObjToMC;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class StlParser {

    private static final ObjParser.ObjMaterial MATERIAL = new ObjParser.ObjMaterial("stl", 0.8f, 0.8f, 0.8f, null);

    public static ObjParser.ObjModel parse(Path path) throws IOException {
        byte[] data = Files.readAllBytes(path);
        List<ObjParser.ObjFace> faces = isBinary(data) ? parseBinary(data) : parseAscii(data);
        return ModelParser.fromFaces(faces);
    }

    /** Binary STLs are exactly 84 + 50*n bytes; anything else is treated as ASCII. */
    private static boolean isBinary(byte[] data) {
        if (data.length < 84) return false;
        // The triangle count is the unsigned little-endian int after the 80-byte header, e.g. 12
        // triangles need 84 + 600 = 684 bytes; doing the multiplication in long keeps huge counts
        // from overflowing.
        long count = ByteBuffer.wrap(data, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        return 84 + count * 50 == data.length;
    }

    private static List<ObjParser.ObjFace> parseBinary(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        b.position(80);
        int count = b.getInt();
        List<ObjParser.ObjFace> faces = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each 50-byte record starts with a 12-byte normal, which is skipped here.
            b.position(b.position() + 12);
            float[] v0 = {b.getFloat(), b.getFloat(), b.getFloat()};
            float[] v1 = {b.getFloat(), b.getFloat(), b.getFloat()};
            float[] v2 = {b.getFloat(), b.getFloat(), b.getFloat()};
            // Skips the 2-byte attribute field that ends each record.
            b.position(b.position() + 2);
            faces.add(new ObjParser.ObjFace(v0, v1, v2, null, null, null, MATERIAL));
        }
        return faces;
    }

    private static List<ObjParser.ObjFace> parseAscii(byte[] data) {
        List<ObjParser.ObjFace> faces = new ArrayList<>();
        List<float[]> tri = new ArrayList<>(3);
        for (String line : new String(data, StandardCharsets.UTF_8).split("\\R")) {
            line = line.trim();
            // Only vertex lines matter: facet, normal and loop lines are ignored, and every three
            // consecutive vertices form one triangle.
            if (!line.startsWith("vertex ")) continue;
            String[] parts = line.split("\\s+");
            tri.add(new float[]{coord(parts, 1), coord(parts, 2), coord(parts, 3)});
            if (tri.size() == 3) {
                faces.add(new ObjParser.ObjFace(tri.get(0), tri.get(1), tri.get(2), null, null, null, MATERIAL));
                // Clearing starts the next triangle, so one or two leftover vertices at the end
                // are dropped.
                tri.clear();
            }
        }
        return faces;
    }

    private static float coord(String[] parts, int idx) {
        // A missing or unparsable coordinate reads as 0 instead of failing the whole file.
        if (idx >= parts.length) return 0;
        try { return Float.parseFloat(parts[idx]); } catch (NumberFormatException e) { return 0; }
    }
}
