/*
 * Reads a glTF model, either a plain JSON document or the binary container with JSON and BIN
 * chunks, and flattens one scene into world-space triangles that ModelParser.fromFaces turns into
 * a model. The static parse splits the file, and the constructor loads every declared buffer up
 * front. build then walks the node tree from the scene roots, composing matrices parent-first so
 * each mesh's positions are moved by its accumulated world transform. Accessors are decoded by
 * reading typed components at offset plus index times stride from those buffers. Materials and
 * decoded images are cached per index, so primitives that share them reuse one ObjMaterial and one
 * BufferedImage. Many bad references are skipped or read as null or zero instead of failing the
 * import.
 */
package com.meltelor.dbtools.client.ObjToMC;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * glTF 2.0 parser producing triangles with world-transformed positions,
 * UV0 with flipped V, and linear-to-sRGB converted colours.
 *
 * <p>Supported: JSON .gltf and binary .glb, scene-graph node transforms,
 * triangle-list primitives, POSITION/TEXCOORD_0/COLOR_0, embedded and external
 * buffer/image URIs, and base-colour factor/texture or
 * KHR_materials_pbrSpecularGlossiness diffuse factor/texture.</p>
 */
@Environment(EnvType.CLIENT)
public class GltfParser {

    /**
     * Container magic and chunk-type tags, compared as little-endian ints against the header read
     * by le() and against the type field of each chunk.
     */
    private static final int GLB_MAGIC = 0x46546C67;
    private static final int CHUNK_JSON = 0x4E4F534A;
    private static final int CHUNK_BIN = 0x004E4942;
    /**
     * Fallback for primitives with no material or an out-of-range material index: light grey with
     * no texture, shared by all such faces.
     */
    private static final ObjParser.ObjMaterial DEFAULT_MATERIAL =
            new ObjParser.ObjMaterial("default", 0.8f, 0.8f, 0.8f, null);

    private final JsonObject root;
    /**
     * Directory of the model file, used to resolve relative buffer and image URIs; it is null when
     * the path has no parent, which makes external URIs unreadable.
     */
    private final Path baseDir;
    /**
     * Indexed by glTF buffer index and filled once in the constructor; entries are never null
     * afterwards, so accessor readers can wrap them directly.
     */
    private final byte[][] buffers;
    private final Map<Integer, ObjParser.ObjMaterial> materialCache = new HashMap<>();
    /**
     * Keyed by image index; it may hold null for an image that failed to decode, so the failure is
     * remembered instead of retried.
     */
    private final Map<Integer, BufferedImage> imageCache = new HashMap<>();

    public static ObjParser.ObjModel parse(Path path) throws IOException {
        byte[] file = Files.readAllBytes(path);
        JsonObject root;
        byte[] glbBin = null;
        // The 12-byte header holds magic, version and total length; only the magic is checked, and
        // after it chunks are read as length/type pairs.
        if (file.length >= 12 && le(file, 0) == GLB_MAGIC) {
            ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            buffer.position(12);
            String json = null;
            while (buffer.remaining() >= 8) {
                int length = buffer.getInt(), type = buffer.getInt();
                // A negative or overlong length means a truncated file; the loop stops and keeps
                // whichever chunks were already read.
                if (length < 0 || length > buffer.remaining()) break;
                byte[] data = new byte[length];
                buffer.get(data);
                // Unknown chunk types are skipped; if a type repeats, the later chunk replaces the
                // earlier one.
                if (type == CHUNK_JSON) json = new String(data, StandardCharsets.UTF_8);
                else if (type == CHUNK_BIN) glbBin = data;
            }
            if (json == null) throw new IOException("GLB has no JSON chunk");
            root = JsonParser.parseString(json).getAsJsonObject();
        } else {
            // Anything that does not start with the magic is parsed as a UTF-8 JSON document.
            root = JsonParser.parseString(new String(file, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        return new GltfParser(root, path.getParent(), glbBin).build();
    }

    private GltfParser(JsonObject root, Path baseDir, byte[] glbBin) throws IOException {
        this.root = root;
        this.baseDir = baseDir;
        // A buffer without a uri refers to the binary chunk, which is null for plain JSON files.
        JsonArray declared = array("buffers");
        buffers = new byte[declared.size()][];
        for (int i = 0; i < declared.size(); i++) {
            JsonObject buffer = declared.get(i).getAsJsonObject();
            buffers[i] = buffer.has("uri")
                    ? readUri(buffer.get("uri").getAsString())
                    : glbBin;
            // An unreadable buffer becomes empty, so later reads fail the bounds checks and yield
            // zeros instead of throwing on null.
            if (buffers[i] == null) buffers[i] = new byte[0];
        }
    }

    private ObjParser.ObjModel build() throws IOException {
        List<ObjParser.ObjFace> faces = new ArrayList<>();
        JsonArray nodes = array("nodes"), scenes = array("scenes");
        // The scene property is optional; index 0 is used when it is absent.
        int sceneIndex = root.has("scene") ? root.get("scene").getAsInt() : 0;
        JsonArray roots = null;
        if (sceneIndex >= 0 && sceneIndex < scenes.size()) {
            JsonObject scene = scenes.get(sceneIndex).getAsJsonObject();
            if (scene.has("nodes")) roots = scene.getAsJsonArray("nodes");
        }
        // Falls back from the scene's root nodes, to every node that no other node lists as a
        // child treated as a root, to every mesh drawn untransformed when the file has no nodes.
        if (roots != null)
            for (JsonElement rootElement : roots) traverse(rootElement.getAsInt(), new Matrix4f(), faces);
        else if (nodes.size() > 0) {
            boolean[] isChild = new boolean[nodes.size()];
            for (JsonElement nodeElement : nodes) {
                JsonObject node = nodeElement.getAsJsonObject();
                if (!node.has("children")) continue;
                for (JsonElement child : node.getAsJsonArray("children")) {
                    int childIndex = child.getAsInt();
                    if (childIndex >= 0 && childIndex < isChild.length) isChild[childIndex] = true;
                }
            }
            for (int i = 0; i < nodes.size(); i++) if (!isChild[i]) traverse(i, new Matrix4f(), faces);
        } else
            for (int i = 0; i < array("meshes").size(); i++) emitMesh(i, new Matrix4f(), faces);
        // fromFaces throws if every primitive was skipped and no triangles were produced.
        return ModelParser.fromFaces(faces);
    }

    private void traverse(int index, Matrix4f parent, List<ObjParser.ObjFace> out) {
        JsonArray nodes = array("nodes");
        // Out-of-range node indices, including bad child references, are ignored.
        if (index < 0 || index >= nodes.size()) return;
        JsonObject node = nodes.get(index).getAsJsonObject();
        Matrix4f local = new Matrix4f();
        // JOML reads a 16-float array in column-major order, the same layout glTF uses for node
        // matrices.
        if (node.has("matrix")) local.set(floats(node.getAsJsonArray("matrix")));
        else {
            // Applying translate, rotate, then scale to identity gives T*R*S, so vertices are
            // scaled first, then rotated, then moved.
            if (node.has("translation")) {
                float[] value = floats(node.getAsJsonArray("translation"));
                local.translate(value[0], value[1], value[2]);
            }
            if (node.has("rotation")) {
                float[] value = floats(node.getAsJsonArray("rotation"));
                // glTF stores quaternions as x, y, z, w, which is the argument order of this
                // constructor.
                local.rotate(new Quaternionf(value[0], value[1], value[2], value[3]));
            }
            if (node.has("scale")) {
                float[] value = floats(node.getAsJsonArray("scale"));
                local.scale(value[0], value[1], value[2]);
            }
        }
        // The copy matters because mul writes into its receiver; without it each sibling would
        // inherit the previous sibling's transform.
        Matrix4f world = new Matrix4f(parent).mul(local);
        if (node.has("mesh")) emitMesh(node.get("mesh").getAsInt(), world, out);
        if (node.has("children"))
            for (JsonElement child : node.getAsJsonArray("children"))
                traverse(child.getAsInt(), world, out);
    }

    private void emitMesh(int index, Matrix4f world, List<ObjParser.ObjFace> out) {
        JsonArray meshes = array("meshes");
        if (index < 0 || index >= meshes.size()) return;
        JsonObject mesh = meshes.get(index).getAsJsonObject();
        if (!mesh.has("primitives")) return;
        for (JsonElement primitiveElement : mesh.getAsJsonArray("primitives")) {
            JsonObject primitive = primitiveElement.getAsJsonObject();
            // A missing mode means a triangle list; points, lines, strips and fans are skipped
            // entirely.
            if (primitive.has("mode") && primitive.get("mode").getAsInt() != 4) continue;
            JsonObject attributes = primitive.getAsJsonObject("attributes");
            if (attributes == null || !attributes.has("POSITION")) continue;
            float[][] positionsLocal = readAccessor(attributes.get("POSITION").getAsInt());
            float[][] uvAccessor = attributes.has("TEXCOORD_0")
                    ? readAccessor(attributes.get("TEXCOORD_0").getAsInt()) : null;
            float[][] vertexColour = attributes.has("COLOR_0")
                    ? readAccessor(attributes.get("COLOR_0").getAsInt()) : null;
            Vector3f tmp = new Vector3f();
            // Each vertex is transformed once, so indices that repeat a vertex share the same
            // world-space array across faces.
            float[][] positions = new float[positionsLocal.length][];
            for (int i = 0; i < positionsLocal.length; i++) {
                tmp.set(positionsLocal[i][0], positionsLocal[i][1], positionsLocal[i][2]);
                world.transformPosition(tmp);
                positions[i] = new float[]{tmp.x, tmp.y, tmp.z};
            }
            // Without an index accessor the vertices are taken in order, so vertices 0, 1, 2 form
            // the first triangle, 3, 4, 5 the second, and so on.
            int[] indices = primitive.has("indices")
                    ? readIndices(primitive.get("indices").getAsInt())
                    : sequence(positionsLocal.length);
            ObjParser.ObjMaterial material = primitive.has("material")
                    ? material(primitive.get("material").getAsInt()) : DEFAULT_MATERIAL;
            // One or two trailing indices that cannot form a triangle are dropped.
            for (int i = 0; i + 2 < indices.length; i += 3) {
                int a = indices[i], b = indices[i + 1], c2 = indices[i + 2];
                // A triangle that names a vertex beyond the position count is skipped, and the
                // rest of the primitive is still emitted.
                if (a >= positions.length || b >= positions.length || c2 >= positions.length) continue;
                out.add(new ObjParser.ObjFace(
                        positions[a], positions[b], positions[c2],
                        uv(uvAccessor, a), uv(uvAccessor, b), uv(uvAccessor, c2),
                        colour(vertexColour, a), colour(vertexColour, b),
                        colour(vertexColour, c2), material));
            }
        }
    }

    private static float[] uv(float[][] values, int index) {
        // V is mirrored as 1 - v, so v = 0.25 becomes 0.75; a missing UV set or index gives null
        // for that vertex.
        return values != null && index < values.length
                ? new float[]{values[index][0], 1f - values[index][1]} : null;
    }

    private static float[] colour(float[][] values, int index) {
        // Only the first three channels are used, so a VEC4 colour loses its alpha, and each
        // channel is converted from linear to sRGB.
        if (values == null || index >= values.length) return null;
        float[] linear = values[index];
        return new float[]{linearToSrgb(linear[0]), linearToSrgb(linear[1]),
                linearToSrgb(linear[2])};
    }

    private static int[] sequence(int count) {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = i;
        return out;
    }

    private ObjParser.ObjMaterial material(int index) {
        // Cache hits return the same instance, so all faces using a material share one object and
        // one decoded texture.
        ObjParser.ObjMaterial cached = materialCache.get(index);
        if (cached != null) return cached;
        JsonArray materials = array("materials");
        if (index < 0 || index >= materials.size()) return DEFAULT_MATERIAL;
        JsonObject material = materials.get(index).getAsJsonObject();
        // White is the base when no colour factor is given, so a material with no factors and no
        // texture comes out white.
        float[] colour = new float[]{1, 1, 1};
        Integer textureIndex = null;
        JsonObject pbr = material.getAsJsonObject("pbrMetallicRoughness");
        if (pbr != null) {
            // The factor holds RGBA; only the first three entries are read below.
            if (pbr.has("baseColorFactor")) colour = floats(pbr.getAsJsonArray("baseColorFactor"));
            if (pbr.has("baseColorTexture"))
                textureIndex = pbr.getAsJsonObject("baseColorTexture").get("index").getAsInt();
        }
        JsonObject extensions = material.getAsJsonObject("extensions");
        JsonObject specGloss = extensions == null ? null
                : extensions.getAsJsonObject("KHR_materials_pbrSpecularGlossiness");
        if (specGloss != null) {
            // The spec-gloss diffuse factor applies only when there is no metallic-roughness block
            // at all, while its texture is used whenever no base texture was found.
            if (pbr == null && specGloss.has("diffuseFactor"))
                colour = floats(specGloss.getAsJsonArray("diffuseFactor"));
            if (textureIndex == null && specGloss.has("diffuseTexture"))
                textureIndex = specGloss.getAsJsonObject("diffuseTexture").get("index").getAsInt();
        }
        // Unnamed materials get a positional name; for example, material 3 becomes "material3".
        String name = material.has("name") ? material.get("name").getAsString() : "material" + index;
        ObjParser.ObjMaterial built = new ObjParser.ObjMaterial(name,
                linearToSrgb(colour[0]), linearToSrgb(colour[1]), linearToSrgb(colour[2]),
                textureIndex == null ? null : texture(textureIndex));
        // Out-of-range indices returned earlier and are never cached.
        materialCache.put(index, built);
        return built;
    }

    private BufferedImage texture(int textureIndex) {
        JsonArray textures = array("textures");
        if (textureIndex < 0 || textureIndex >= textures.size()) return null;
        JsonObject texture = textures.get(textureIndex).getAsJsonObject();
        if (!texture.has("source")) return null;
        int image = texture.get("source").getAsInt();
        // containsKey is used instead of a null check, so a cached null from a failed decode is
        // returned without decoding again.
        if (imageCache.containsKey(image)) return imageCache.get(image);
        BufferedImage decoded = readImage(image);
        imageCache.put(image, decoded);
        return decoded;
    }

    private BufferedImage readImage(int index) {
        JsonArray images = array("images");
        if (index < 0 || index >= images.size()) return null;
        JsonObject image = images.get(index).getAsJsonObject();
        try {
            byte[] bytes;
            if (image.has("uri")) bytes = readUri(image.get("uri").getAsString());
            else if (image.has("bufferView")) {
                JsonObject view = array("bufferViews").get(image.get("bufferView").getAsInt())
                        .getAsJsonObject();
                // An image stored in a buffer view is copied out by offset and length; a missing
                // byteLength gives an empty slice.
                int offset = optInt(view, "byteOffset", 0), length = optInt(view, "byteLength", 0);
                bytes = new byte[length];
                System.arraycopy(buffers[view.get("buffer").getAsInt()], offset, bytes, 0, length);
            } else return null;
            return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception ignored) {
            return null;
        }
    }

    private float[][] readAccessor(int index) {
        JsonArray accessors = array("accessors");
        // An invalid index gives no elements, so a POSITION accessor emits no faces and a UV or
        // colour accessor gives null per vertex.
        if (index < 0 || index >= accessors.size()) return new float[0][];
        JsonObject accessor = accessors.get(index).getAsJsonObject();
        int count = accessor.get("count").getAsInt(), components = components(
                accessor.get("type").getAsString());
        // Components start at zero, which is what callers get for any element that is never read.
        float[][] out = new float[count][components];
        // Without a buffer view, the accessor reads as all zeros.
        if (!accessor.has("bufferView")) return out;
        int componentType = accessor.get("componentType").getAsInt();
        boolean normalized = accessor.has("normalized") && accessor.get("normalized").getAsBoolean();
        JsonObject view = array("bufferViews").get(accessor.get("bufferView").getAsInt())
                .getAsJsonObject();
        ByteBuffer buffer = ByteBuffer.wrap(buffers[view.get("buffer").getAsInt()])
                .order(ByteOrder.LITTLE_ENDIAN);
        int componentSize = componentSize(componentType);
        // With no byteStride the elements are tightly packed; a float VEC3 has a stride of 3 * 4 =
        // 12 bytes.
        int stride = view.has("byteStride") ? view.get("byteStride").getAsInt()
                : components * componentSize;
        // Example: a view offset of 100 and an accessor offset of 8 with stride 12 put component 1
        // of element 2 at 100 + 8 + 24 + 4 = 136.
        int base = optInt(view, "byteOffset", 0) + optInt(accessor, "byteOffset", 0);
        for (int i = 0; i < count; i++) for (int c = 0; c < components; c++) {
            int at = base + i * stride + c * componentSize;
            // The first out-of-bounds read ends decoding; that element and all later ones stay
            // zero.
            if (at < 0 || at + componentSize > buffer.capacity()) return out;
            out[i][c] = component(buffer, at, componentType, normalized);
        }
        return out;
    }

    private int[] readIndices(int index) {
        JsonArray accessors = array("accessors");
        if (index < 0 || index >= accessors.size()) return new int[0];
        JsonObject accessor = accessors.get(index).getAsJsonObject();
        int count = accessor.get("count").getAsInt();
        int[] out = new int[count];
        if (!accessor.has("bufferView")) return out;
        int componentType = accessor.get("componentType").getAsInt();
        JsonObject view = array("bufferViews").get(accessor.get("bufferView").getAsInt())
                .getAsJsonObject();
        ByteBuffer buffer = ByteBuffer.wrap(buffers[view.get("buffer").getAsInt()])
                .order(ByteOrder.LITTLE_ENDIAN);
        int componentSize = componentSize(componentType);
        // Indices are single scalars, so the packed stride is one component.
        int stride = view.has("byteStride") ? view.get("byteStride").getAsInt() : componentSize;
        int base = optInt(view, "byteOffset", 0) + optInt(accessor, "byteOffset", 0);
        for (int i = 0; i < count; i++) {
            int at = base + i * stride;
            if (at < 0 || at + componentSize > buffer.capacity()) return out;
            // Unsigned byte and short indices are masked so 0xFF reads as 255, not -1; any other
            // type is read as a 32-bit int.
            out[i] = switch (componentType) {
                case 5120 -> buffer.get(at);
                case 5121 -> buffer.get(at) & 0xff;
                case 5122 -> buffer.getShort(at);
                case 5123 -> buffer.getShort(at) & 0xffff;
                default -> buffer.getInt(at);
            };
        }
        return out;
    }

    private static float component(ByteBuffer buffer, int at, int type, boolean normalized) {
        return switch (type) {
            // Signed normalized values are divided by the positive maximum and clamped, so -128 /
            // 127 ≈ -1.008 becomes -1.
            case 5120 -> normalized ? Math.max(buffer.get(at) / 127f, -1f) : buffer.get(at);
            case 5121 -> normalized ? (buffer.get(at) & 0xff) / 255f : buffer.get(at) & 0xff;
            case 5122 -> normalized ? Math.max(buffer.getShort(at) / 32767f, -1f) : buffer.getShort(at);
            case 5123 -> normalized ? (buffer.getShort(at) & 0xffff) / 65535f : buffer.getShort(at) & 0xffff;
            // Masking into a long keeps unsigned 32-bit values above 2^31 positive before they
            // widen to float.
            case 5125 -> buffer.getInt(at) & 0xffffffffL;
            // Float components and any unrecognised type are read as 32-bit floats.
            default -> buffer.getFloat(at);
        };
    }

    private static int componentSize(int type) {
        // One byte for the byte types, two for the short types and four for everything else, which
        // covers the 32-bit int and float cases.
        return type == 5120 || type == 5121 ? 1 : type == 5122 || type == 5123 ? 2 : 4;
    }

    private static int components(String type) {
        return switch (type) {
            case "SCALAR" -> 1;
            case "VEC2" -> 2;
            case "VEC4", "MAT2" -> 4;
            case "MAT3" -> 9;
            case "MAT4" -> 16;
            // Unknown type strings are treated as three-component vectors.
            default -> 3;
        };
    }

    private static float linearToSrgb(float value) {
        if (value <= 0f) return 0f;
        if (value >= 1f) return 1f;
        // This is the standard sRGB encoding after clamping to 0..1: a linear segment near zero,
        // otherwise a 1/2.4 power curve. For example, 0.5 becomes about 0.735.
        return value <= 0.0031308f
                ? value * 12.92f
                : (float) (1.055 * Math.pow(value, 1.0 / 2.4) - 0.055);
    }

    private byte[] readUri(String uri) throws IOException {
        // For a data URI, everything after the first comma is base64-decoded whatever media type
        // precedes it; with no comma the result is empty.
        if (uri.startsWith("data:")) {
            int comma = uri.indexOf(',');
            return comma < 0 ? new byte[0] : Base64.getDecoder().decode(uri.substring(comma + 1));
        }
        if (baseDir == null) return null;
        // Percent escapes are decoded before resolving against the model's directory; URLDecoder
        // also turns '+' into a space.
        Path path = baseDir.resolve(URLDecoder.decode(uri, StandardCharsets.UTF_8));
        // A missing file gives null, which callers turn into an empty buffer or no image.
        return path.toFile().exists() ? Files.readAllBytes(path) : null;
    }

    private JsonArray array(String name) {
        JsonArray value = root.getAsJsonArray(name);
        // A missing top-level array reads as empty, so callers can bounds-check indices without
        // null checks.
        return value == null ? new JsonArray() : value;
    }

    private static float[] floats(JsonArray array) {
        float[] out = new float[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsFloat();
        return out;
    }

    private static int optInt(JsonObject object, String name, int fallback) {
        return object.has(name) ? object.get(name).getAsInt() : fallback;
    }

    private static int le(byte[] data, int at) {
        // Assembles four bytes in little-endian order; it is only used on the file header.
        return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8)
                | ((data[at + 2] & 0xff) << 16) | ((data[at + 3] & 0xff) << 24);
    }
}
