/*
 * Reads a PLY mesh into the shared face model. The text header before end_header is split into
 * elements and their typed properties, then a Cursor walks the body, as ASCII tokens or as binary
 * in the declared byte order, consuming elements strictly in header order. Vertex elements fill
 * parallel position and colour lists. Face elements fan their index lists into triangles that look
 * up those lists, and any other element is read and discarded so the cursor stays aligned.
 * Vertices must come before faces in the header, because face indices only resolve against
 * vertices already read.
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
import java.util.StringTokenizer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class PlyParser {

    /**
     * Every triangle produced here shares this one flat light grey material.
     */
    private static final ObjParser.ObjMaterial MATERIAL = new ObjParser.ObjMaterial("ply", 0.8f, 0.8f, 0.8f, null);

    public static ObjParser.ObjModel parse(Path path) throws IOException {
        byte[] data = Files.readAllBytes(path);
        // Offset of the first body byte, just past the newline that ends the end_header line, or
        // negative when the marker never appears.
        int bodyStart = headerEnd(data);
        if (bodyStart < 0) throw new IOException("Not a PLY file (no end_header)");

        List<Element> elements = new ArrayList<>();
        String format = "ascii";
        Element current = null;
        // Only the header bytes are decoded as text, since the body may be binary; \R splits on
        // any line break, so CRLF headers work, and lines such as ply or comment fall to the
        // default case.
        for (String line : new String(data, 0, bodyStart, StandardCharsets.UTF_8).split("\\R")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 0) continue;
            switch (parts[0]) {
                case "format" -> format = parts.length > 1 ? parts[1] : "ascii";
                // Each element line starts a new Element that gathers the property lines after it,
                // e.g. element vertex 8 expects eight vertex records.
                case "element" -> { current = new Element(parts[1], Integer.parseInt(parts[2]), new ArrayList<>()); elements.add(current); }
                case "property" -> {
                    // Property lines that appear before any element line are ignored.
                    if (current == null) break;
                    if (parts[1].equals("list")) {
                        // List syntax is property list <countType> <itemType> <name>, so property
                        // list uchar int vertex_indices gives name vertex_indices, type int,
                        // countType uchar.
                        current.properties().add(new Property(parts[4], parts[3], parts[2]));
                    } else {
                        // Scalar syntax is property <type> <name>; the null countType marks it as
                        // not a list.
                        current.properties().add(new Property(parts[2], parts[1], null));
                    }
                }
                default -> { }
            }
        }

        Cursor cursor = new Cursor(data, bodyStart, format);
        List<float[]> verts = new ArrayList<>();
        List<float[]> colours = new ArrayList<>();
        List<ObjParser.ObjFace> faces = new ArrayList<>();

        // The body stores elements back to back with no delimiters, so they must be consumed in
        // exactly the declared order.
        for (Element element : elements) {
            switch (element.name()) {
                case "vertex" -> readVertices(cursor, element, verts, colours);
                case "face" -> readFaces(cursor, element, verts, colours, faces);
                default -> skip(cursor, element);
            }
        }
        return ModelParser.fromFaces(faces);
    }

    private static void readVertices(Cursor cursor, Element element, List<float[]> verts, List<float[]> colours) {
        for (int i = 0; i < element.count(); i++) {
            // r starts at -1 as a sentinel, so a vertex with no red property records a null
            // colour; a missing x, y or z stays 0.
            float x = 0, y = 0, z = 0, r = -1, g = 0, b = 0;
            for (Property prop : element.properties()) {
                // List properties on a vertex are still read, so the cursor reaches the next
                // property.
                if (prop.isList()) { cursor.skipList(prop); continue; }
                double value = cursor.read(prop.type());
                switch (prop.name()) {
                    case "x" -> x = (float) value;
                    case "y" -> y = (float) value;
                    case "z" -> z = (float) value;
                    case "red", "diffuse_red" -> r = channel(value, prop.type());
                    case "green", "diffuse_green" -> g = channel(value, prop.type());
                    case "blue", "diffuse_blue" -> b = channel(value, prop.type());
                    default -> { }
                }
            }
            verts.add(new float[]{x, y, z});
            // colours stays index-aligned with verts, so one face index selects both a position
            // and a colour.
            colours.add(r < 0 ? null : new float[]{r, g, b});
        }
    }

    private static void readFaces(Cursor cursor, Element element, List<float[]> verts, List<float[]> colours,
                                  List<ObjParser.ObjFace> faces) {
        for (int i = 0; i < element.count(); i++) {
            int[] indices = null;
            for (Property prop : element.properties()) {
                // Scalar face properties are read and dropped only to keep the cursor aligned.
                if (!prop.isList()) { cursor.read(prop.type()); continue; }
                if (prop.name().equals("vertex_indices") || prop.name().equals("vertex_index")) {
                    indices = cursor.readList(prop);
                } else {
                    cursor.skipList(prop);
                }
            }
            // A face with no recognised index list, or with fewer than three indices, yields no
            // triangles.
            if (indices == null || indices.length < 3) continue;
            // Fan triangulation around the first index: a quad 0 1 2 3 becomes triangles (0,1,2)
            // and (0,2,3), so n indices give n-2 triangles.
            for (int t = 1; t < indices.length - 1; t++) {
                int i0 = indices[0], i1 = indices[t], i2 = indices[t + 1];
                // Triangles that refer to vertices not yet read are dropped.
                if (i0 >= verts.size() || i1 >= verts.size() || i2 >= verts.size()) continue;
                faces.add(new ObjParser.ObjFace(verts.get(i0), verts.get(i1), verts.get(i2),
                        null, null, null, colours.get(i0), colours.get(i1), colours.get(i2), MATERIAL));
            }
        }
    }

    /**
     * Reads every record of an element that is not needed, only to advance past it.
     */
    private static void skip(Cursor cursor, Element element) {
        for (int i = 0; i < element.count(); i++) {
            for (Property prop : element.properties()) {
                if (prop.isList()) cursor.skipList(prop);
                else cursor.read(prop.type());
            }
        }
    }

    private static float channel(double value, String type) {
        // Float channels are taken as already in 0..1, while integer channels are divided by 255,
        // so uchar 255 becomes 1.0 and 128 about 0.502.
        boolean isFloat = type.startsWith("float") || type.equals("double");
        return isFloat ? (float) value : (float) (value / 255.0);
    }

    private static int headerEnd(byte[] data) {
        byte[] marker = "end_header".getBytes(StandardCharsets.US_ASCII);
        // Searches the bytes for the marker, so a binary body is never decoded as text; the first
        // occurrence wins.
        for (int i = 0; i + marker.length < data.length; i++) {
            boolean match = true;
            for (int j = 0; j < marker.length; j++) if (data[i + j] != marker[j]) { match = false; break; }
            if (!match) continue;
            int end = i + marker.length;
            while (end < data.length && data[end] != '\n') end++;
            // Returns the offset just past the newline, e.g. with end_header at offset 100 the
            // newline sits at 110 and the body starts at 111.
            return end + 1;
        }
        return -1;
    }

    @Environment(EnvType.CLIENT)
    private record Property(String name, String type, String countType) {
        boolean isList() { return countType != null; }
    }

    @Environment(EnvType.CLIENT)
    private record Element(String name, int count, List<Property> properties) { }

    @Environment(EnvType.CLIENT)
    private static final class Cursor {
        private final StringTokenizer tokens;
        private final ByteBuffer buf;

        Cursor(byte[] data, int start, String format) {
            if (format.startsWith("ascii")) {
                // An ASCII body is split on whitespace, so each read takes one token whatever the
                // line layout.
                tokens = new StringTokenizer(new String(data, start, data.length - start, StandardCharsets.UTF_8));
                buf = null;
            } else {
                tokens = null;
                // A binary body is read big-endian only when the format name contains big,
                // otherwise little-endian.
                buf = ByteBuffer.wrap(data, start, data.length - start)
                        .order(format.contains("big") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            }
        }

        double read(String type) {
            if (tokens != null) {
                // In ASCII mode the type is ignored and a missing token reads as 0.
                return tokens.hasMoreTokens() ? Double.parseDouble(tokens.nextToken()) : 0;
            }
            return switch (type) {
                case "char", "int8" -> buf.get();
                case "uchar", "uint8" -> buf.get() & 0xFF;
                case "short", "int16" -> buf.getShort();
                case "ushort", "uint16" -> buf.getShort() & 0xFFFF;
                case "int", "int32" -> buf.getInt();
                // Unsigned 32-bit values are widened to long before masking, so large values stay
                // positive.
                case "uint", "uint32" -> buf.getInt() & 0xFFFFFFFFL;
                case "double", "float64" -> buf.getDouble();
                // float, float32 and any unrecognised type read four bytes as a float.
                default -> buf.getFloat();
            };
        }

        int[] readList(Property prop) {
            int n = (int) read(prop.countType());
            // A negative count yields an empty list.
            int[] out = new int[Math.max(0, n)];
            for (int i = 0; i < out.length; i++) out[i] = (int) read(prop.type());
            return out;
        }

        void skipList(Property prop) {
            // Skipping still reads every item and discards the values.
            readList(prop);
        }
    }
}
