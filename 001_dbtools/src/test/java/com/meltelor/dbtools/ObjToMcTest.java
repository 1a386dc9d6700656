/*
 * The OBJ to MC job through the launcher (a two-colour OBJ with its MTL: browse, click to place,
 * size, Fill Mode, gizmo ring, Enter, undo), one test per model format through the mod's parsers
 * on tiny models written here, and the rules the import rests on: voxel edges, colour matching
 * and the smoothing shapes.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltelor.dbtools.client.ObjToMC.ModelParser;
import com.meltelor.dbtools.client.ObjToMC.ObjParser;
import com.meltelor.dbtools.client.ObjToMC.Voxelizer;
import com.meltelor.dbtools.client.Utils.Smoothing.BlockColorMapper;
import com.meltelor.dbtools.client.Utils.Smoothing.RegionSmoother;
import com.meltelor.dbtools.client.Utils.Smoothing.SmoothingConfig;
import com.moulberry.axiom.block_maps.BlockColourMap;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/**
 * Tests share the cube fixtures below: V and Q feed the PLY, STL and glTF builders, and CUBE feeds
 * the OBJ files. blocks() runs each format through the same parse, voxelize and colour-match path,
 * so their counts can be compared directly.
 */
class ObjToMcTest {
    /**
     * Corners of the unit cube. Index i here is vertex i + 1 in CUBE, so Q's faces plus one are
     * OBJ faces; for example Q[0] {0, 3, 2, 1} is "f 1 4 3 2".
     */
    static final float[][] V = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
    /** The unit cube's six faces as quads of V (0-based). */
    static final int[][] Q = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {3, 7, 6, 2}, {0, 4, 7, 3}, {1, 2, 6, 5}};
    /**
     * The same eight corners as OBJ vertex lines with no faces, so each test appends the 1-based
     * faces it needs.
     */
    static final String CUBE = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nv 1 0 1\nv 1 1 1\nv 0 1 1\n";

    /**
     * Files.writeString returns the path it wrote, which lets callers hand the result straight to
     * a parser.
     */
    static Path write(Path dir, String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8);
    }

    /** The model voxelized at 4 cells along its longest side, colours matched to blocks (all filters on): count per block. */
    static Map<String, Integer> blocks(Path model) throws IOException {
        // The map is sorted so a failing assertion lists blocks alphabetically; equality with
        // Map.of ignores order either way.
        Map<String, Integer> counts = new TreeMap<>();
        // At 4 cells the unit cube's shell is 4 x 4 x 4 = 64 cells less the hidden 2 x 2 x 2 = 8,
        // which is the 56 the format tests expect. Each cell's colour is matched with flags 127
        // and no palette, and the block names are tallied.
        Voxelizer.voxelize(ModelParser.parse(model, null), 4, 1, 1, 1, Voxelizer.Algorithm.TRIPLANE_RASTERIZER,
                Voxelizer.FillMode.SHELL, null).values().forEach(c -> counts.merge(name(
                        BlockColorMapper.findClosest(c.r(), c.g(), c.b(), 127, null)), 1, Integer::sum));
        return counts;
    }

    /**
     * Drops each "minecraft:" and everything from the first "[" on, so
     * "minecraft:granite_stairs[facing=north,...]" becomes "granite_stairs", the form the expected
     * values use.
     */
    static String name(class_2680 state) {
        return state.toString().replaceAll("minecraft:|\\[.*", "");
    }

    /**
     * Resolves an id such as "stone" through the game's block registry and returns a state of that
     * block, for palettes and source regions.
     */
    static class_2680 state(String id) {
        return class_7923.field_41175.method_10223(class_2960.method_60654(id)).method_9564();
    }

    /** Positions, then triangle indices (unsigned shorts), little-endian as glTF stores them. */
    static byte[] cubeBuffer() {
        // 8 vertices of three 4-byte floats make 96 bytes and 36 unsigned-short indices make 72,
        // 168 in all, which are the byteLength and view sizes gltf() declares.
        ByteBuffer b = ByteBuffer.allocate(8 * 12 + 36 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (float[] v : V) b.putFloat(v[0]).putFloat(v[1]).putFloat(v[2]);
        // Each quad becomes triangles (0, 1, 2) and (0, 2, 3), so 6 faces give 36 indices; every
        // value is below 8, so the short cast loses nothing.
        for (int[] q : Q) for (int i : new int[] {0, 1, 2, 0, 2, 3}) b.putShort((short) q[i]);
        return b.array();
    }

    /**
     * The buffer text goes straight after byteLength: either a ",\"uri\":..." fragment for an
     * embedded buffer, or empty so the buffer has no uri, as in a GLB. componentType 5126 and 5123
     * are glTF's float and unsigned short, and the colour becomes baseColorFactor with alpha 1.
     */
    static String gltf(String buffer, float r, float g, float b) {
        return "{\"asset\":{\"version\":\"2.0\"},\"scenes\":[{\"nodes\":[0]}],\"nodes\":[{\"mesh\":0}],"
                + "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0},\"indices\":1,\"material\":0}]}],"
                + "\"materials\":[{\"pbrMetallicRoughness\":{\"baseColorFactor\":[" + r + "," + g + "," + b + ",1]}}],"
                + "\"buffers\":[{\"byteLength\":168" + buffer + "}],\"bufferViews\":[{\"buffer\":0,\"byteLength\":96},"
                + "{\"buffer\":0,\"byteOffset\":96,\"byteLength\":72}],\"accessors\":[{\"bufferView\":0,\"componentType\":5126,"
                + "\"count\":8,\"type\":\"VEC3\"},{\"bufferView\":1,\"componentType\":5123,\"count\":36,\"type\":\"SCALAR\"}]}";
    }

    /**
     * The model is a 1 x 2 x 1 column: a red unit cube without its top and a blue box without its
     * bottom stacked on it, so each material covers one half of the 2-unit height.
     */
    @Test
    void twoColourObjIsImportedPlacedAsOneUndoableChangeAndFillModeRevoxelizes() throws Exception {
        Path game = Files.createTempDirectory("objtomc");
        write(game, "two.mtl", "newmtl red\nKd 0.63 0.15 0.13\nnewmtl blue\nKd 0.21 0.22 0.62\n");
        Path obj = write(game, "two.obj", "mtllib two.mtl\n" + CUBE + "v 0 2 0\nv 1 2 0\nv 1 2 1\nv 0 2 1\n"
                + "usemtl red\nf 1 4 3 2\nf 5 6 7 8\nf 1 2 6 5\nf 1 5 8 4\nf 2 3 7 6\n"
                + "usemtl blue\nf 4 9 10 3\nf 8 7 11 12\nf 4 8 12 9\nf 3 10 11 7\nf 9 12 11 10\n");
        // Size 0.04 gives 4 cells along the longest side, just as Size 1.0 gives 100 in the next
        // test. The preview is printed as a shell and again after Solid; then the ring turns the
        // model and Enter commits it before the world is printed, undone and printed again.
        String out = SessionRunner.run(game, "tool OBJ\nframes 1\nfile " + obj + "\nclick Browse Model\nframes 3\n"
                + "look 0 63 0\naction LEFT_MOUSE\nframes 1\nset Size 0.04\nframes 3\nprint preview\n"
                + "click Solid\nframes 3\nprint preview\nring z 90\nframes 4\nprint screen\naction ENTER\nframes 1\nprint world\nundo\nprint world\n");
        // Shell at 3 x 4 x 3: the red lower half, the blue upper half; picking Solid revoxelizes at once,
        // adding the stone-grey inside; the ring turns the model onto its side.
        assertTrue(out.contains("preview: 29 blocks drawn, bounds -1 64 -1 to 1 67 1\n  15 minecraft:blue_wool\n  14 minecraft:red_wool\n"
                + "preview: 30 blocks drawn, bounds -1 64 -1 to 1 67 1\n"), out);
        // After the quarter turn about Z the 4-cell axis lies along x, as the world bounds show: x
        // -3 to 0 is 4 blocks, while y 63 to 65 and z -1 to 1 are 3 each.
        assertTrue(out.contains("[slider] Rot Z = 90.0") && out.contains("Size: 4 x 3 x 3 blocks"), out);
        assertTrue(out.contains("world: 30 blocks changed, bounds -3 63 -1 to 0 65 1\n  15 minecraft:blue_wool\n"
                + "  14 minecraft:red_wool\n  1 minecraft:stone\n"), out);
        // Undo reports the whole import as one entry of 30 blocks and leaves no block changed.
        assertTrue(out.contains("undo: OBJ Import (30 blocks)\nworld: 0 blocks changed"), out);
    }

    /**
     * Browsing a second model after setting Size 0.04 must reset the slider to 1.0 and voxelize at
     * 100 cells rather than reuse the earlier 4.
     */
    @Test
    void aNewModelIsVoxelizedAtTheSizeTheSliderIsResetTo() throws Exception {
        Path game = Files.createTempDirectory("objtomc");
        Path obj = write(game, "cube.obj", CUBE + "f 1 4 3 2\nf 5 6 7 8\nf 1 2 6 5\nf 4 8 7 3\nf 1 5 8 4\nf 2 3 7 6\n");
        String browse = "file " + obj + "\nclick \"Browse Model\"\nframes 3\nlook 0 63 0\naction LEFT_MOUSE\nframes 1\n";
        String out = SessionRunner.run(game, "tool OBJ\nframes 1\n" + browse + "set Size 0.04\nframes 3\n" + browse + "print screen\n");
        // Size 1 again: 100 cells along the longest side, not the 4 of the previous size.
        assertTrue(out.contains("[slider] Size = 1.0") && out.contains("Size: 100 x 100 x 100 blocks"), out);
    }

    /**
     * The 2 x 1 texture has one texel per half, so vt 0.25 samples the first texel and vt 0.75 the
     * second.
     */
    @Test
    void objWithTextureTakesTheTexelColours() throws Exception {
        Path dir = Files.createTempDirectory("tex");
        Path mat = Files.createDirectory(dir.resolve("mat"));
        BufferedImage png = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, 0xf8c527);
        png.setRGB(1, 0, 0x35399d);
        ImageIO.write(png, "png", mat.resolve("tex.png").toFile());
        // The material file and its texture lie in a subfolder of the model's.
        write(mat, "cube.mtl", "newmtl t\nKd 1 1 1\nmap_Kd tex.png\n");
        // The three faces through the origin use texture coordinate 1 and the three opposite faces
        // use 2, so the 56 shell cells split evenly between the two texel colours.
        Path obj = write(dir, "cube.obj", "mtllib mat/cube.mtl\n" + CUBE + "vt 0.25 0.5\nvt 0.75 0.5\nusemtl t\n"
                + "f 1/1 4/1 3/1 2/1\nf 5/2 6/2 7/2 8/2\nf 1/1 2/1 6/1 5/1\nf 4/2 8/2 7/2 3/2\nf 1/1 5/1 8/1 4/1\nf 2/2 3/2 7/2 6/2\n");
        assertEquals(Map.of("yellow_wool", 28, "blue_wool", 28), blocks(obj));
    }

    @Test
    void asciiPlyTakesTheVertexColours() throws Exception {
        // Every vertex carries the same colour, so a single block is expected for all 56 shell
        // cells; each face is a uchar count followed by int indices.
        StringBuilder ply = new StringBuilder("ply\nformat ascii 1.0\nelement vertex 8\nproperty float x\nproperty float y\n"
                + "property float z\nproperty uchar red\nproperty uchar green\nproperty uchar blue\nelement face 6\n"
                + "property list uchar int vertex_indices\nend_header\n");
        for (float[] v : V) ply.append(v[0]).append(' ').append(v[1]).append(' ').append(v[2]).append(" 84 109 27\n");
        // Each face is written as "4" followed by Q's 0-based indices, which PLY uses as they are.
        for (int[] q : Q) ply.append("4 ").append(q[0]).append(' ').append(q[1]).append(' ').append(q[2]).append(' ').append(q[3]).append('\n');
        assertEquals(Map.of("green_wool", 56), blocks(write(Files.createTempDirectory("ply"), "cube.ply", ply.toString())));
    }

    @Test
    void asciiStlIsGrey() throws Exception {
        StringBuilder stl = new StringBuilder("solid cube\n");
        // Each quad is split exactly as in cubeBuffer. The facet normals are all zero and STL
        // carries no colour, so the whole shell maps to one block.
        for (int[] q : Q) for (int[] t : new int[][] {{q[0], q[1], q[2]}, {q[0], q[2], q[3]}}) {
            stl.append("facet normal 0 0 0\nouter loop\n");
            for (int i : t) stl.append("vertex ").append(V[i][0]).append(' ').append(V[i][1]).append(' ').append(V[i][2]).append('\n');
            stl.append("endloop\nendfacet\n");
        }
        assertEquals(Map.of("white_concrete", 56), blocks(write(Files.createTempDirectory("stl"), "cube.stl", stl + "endsolid\n")));
    }

    @Test
    void gltfWithEmbeddedBufferTakesTheBaseColour() throws Exception {
        // The leading comma and key let the fragment slot in after byteLength; the data URI holds
        // cubeBuffer's 168 bytes, base64-encoded.
        String uri = ",\"uri\":\"data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(cubeBuffer()) + "\"";
        Path file = write(Files.createTempDirectory("gltf"), "cube.gltf", gltf(uri, 0.0382f, 0.0382f, 0.3372f));
        assertEquals(Map.of("blue_wool", 56), blocks(file));
    }

    @Test
    void gltfWithoutScenesDrawsAChildNodeOnceUnderItsParent() throws Exception {
        String uri = ",\"uri\":\"data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(cubeBuffer()) + "\"";
        // Without scenes, node 0 becomes a parent moved 3 along x whose child, node 1, holds the
        // mesh; the expected 56 is the count of a single cube.
        String json = gltf(uri, 0.0382f, 0.0382f, 0.3372f).replace("\"scenes\":[{\"nodes\":[0]}],\"nodes\":[{\"mesh\":0}]",
                "\"nodes\":[{\"translation\":[3,0,0],\"children\":[1]},{\"mesh\":0}]");
        assertEquals(Map.of("blue_wool", 56), blocks(write(Files.createTempDirectory("gltf"), "child.gltf", json)));
    }

    @Test
    void glbReadsItsJsonAndBinChunks() throws Exception {
        byte[] json = gltf("", 0.8f, 0.0194f, 0.0152f).getBytes(StandardCharsets.UTF_8);
        // The JSON chunk length is rounded up to a multiple of 4, so 601 bytes become 604.
        int jsonLength = (json.length + 3) / 4 * 4;
        ByteBuffer glb = ByteBuffer.allocate(12 + 8 + jsonLength + 8 + 168).order(ByteOrder.LITTLE_ENDIAN);
        // After the GLB magic, version 2 and total length come the JSON chunk's length and type;
        // the loop below pads with spaces up to that declared length, as binary glTF requires for
        // JSON.
        glb.putInt(0x46546C67).putInt(2).putInt(glb.capacity()).putInt(jsonLength).putInt(0x4E4F534A).put(json);
        while (glb.position() < 20 + jsonLength) glb.put((byte) ' ');
        // The BIN chunk follows at once, and because gltf("") gave the buffer no uri, its 168
        // bytes must be read from here.
        glb.putInt(168).putInt(0x004E4942).put(cubeBuffer());
        Path file = Files.write(Files.createTempDirectory("glb").resolve("cube.glb"), glb.array());
        assertEquals(Map.of("red_wool", 56), blocks(file));
    }

    @Test
    void aFileWithNoVerticesIsRefused() throws Exception {
        Path empty = write(Files.createTempDirectory("empty"), "empty.obj", "# nothing\n");
        // A file holding only a comment has no vertices, and parse fails with an IOException
        // carrying this exact message instead of returning an empty model.
        assertEquals("No vertices found", assertThrows(IOException.class, () -> ModelParser.parse(empty, null)).getMessage());
    }

    /**
     * At 4 cells of 0.25 the cube's faces lie exactly on cell boundaries; both algorithms must
     * give the 56 shell cells, and the full 64 when solid.
     */
    @Test
    void anAxisAlignedCubeKeepsItsFarEdgesInBothAlgorithmsAndFillsSolid() throws Exception {
        ObjParser.ObjModel cube = ModelParser.parse(write(Files.createTempDirectory("cube"), "cube.obj",
                CUBE + "f 1 4 3 2\nf 5 6 7 8\nf 1 2 6 5\nf 4 8 7 3\nf 1 5 8 4\nf 2 3 7 6\n"), null);
        // Every enum value is checked, and its name is the failure message.
        for (Voxelizer.Algorithm algo : Voxelizer.Algorithm.values()) {
            assertEquals(56, Voxelizer.voxelize(cube, 4, 1, 1, 1, algo, Voxelizer.FillMode.SHELL, null).size(), algo.name());
        }
        for (Voxelizer.Algorithm algo : Voxelizer.Algorithm.values()) {
            assertEquals(64, Voxelizer.voxelize(cube, 4, 1, 1, 1, algo, Voxelizer.FillMode.SOLID, null).size(), algo.name());
        }
    }

    @Test
    void solidRaytraceFillsNothingBetweenTwoSeparateSolids() throws Exception {
        // A prism whose ridge the X rays at y = 1 graze, and a box 4 cells further along X.
        ObjParser.ObjModel model = ModelParser.parse(write(Files.createTempDirectory("two"), "two.obj",
                "v 0 0 0\nv 2 0 0\nv 1 1 0\nv 0 0 2\nv 2 0 2\nv 1 1 2\nf 1 3 2\nf 4 5 6\nf 1 2 5 4\nf 2 3 6 5\nf 3 1 4 6\n"
                + "v 6 0 0\nv 8 0 0\nv 8 2 0\nv 6 2 0\nv 6 0 2\nv 8 0 2\nv 8 2 2\nv 6 2 2\n"
                + "f 7 10 9 8\nf 11 12 13 14\nf 7 8 12 11\nf 10 14 13 9\nf 7 11 14 10\nf 8 9 13 12\n"), null);
        // 4 prism cells per layer times 3 layers, and the 3 x 3 x 3 box: nothing at x = 3..5.
        assertEquals(39, Voxelizer.voxelize(model, 9, 1, 1, 1, Voxelizer.Algorithm.TRIPLANE_RAYTRACER,
                Voxelizer.FillMode.SOLID, null).size());
    }

    /**
     * The flag excludes tile entities, yet the chest is chosen as the palette entry nearest the
     * colour, so a given palette overrides the flags.
     */
    @Test
    void aCustomPaletteWinsOverTheFiltersAndGivesTheSmoothingShapes() {
        // Its nearest entry is taken.
        assertEquals("chest", name(BlockColorMapper.findClosest(0.6f, 0.5f, 0.3f, BlockColourMap.FLAG_NO_TILE_ENTITIES,
                List.of(state("white_wool"), state("chest"), state("black_wool")))));
        // Smoothing shapes come from the palette's families, or from every registered block of that shape.
        assertEquals(List.of("granite_stairs"), BlockColorMapper.getStairs(List.of(state("granite"))).stream().map(ObjToMcTest::name).toList());
        // With a null palette every registered stair counts, so a stair outside any palette still
        // appears.
        assertTrue(BlockColorMapper.getStairs(null).stream().map(ObjToMcTest::name).toList().contains("polished_andesite_stairs"));
    }

    @Test
    void smoothingTurnsHalfCellsIntoSlabsStairsAndTrapdoors() {
        class_2680 stone = state("stone");
        // Null palettes give every registered stair and slab, so the stone shapes can be found.
        List<class_2680> stairs = BlockColorMapper.getStairs(null), slabs = BlockColorMapper.getSlabs(null);
        // The prefixes stop before "]", so later properties such as waterlogged are not checked.
        String[] expected = {"stone_slab[type=bottom", "stone_stairs[facing=east,half=bottom", "spruce_trapdoor[facing=north,half=bottom"};
        for (int shape = 0; shape < 3; shape++) {
            // A 2 x 2 x 2 source patch per block: the lower half (slab, or trapdoor when preferred),
            // or the lower half and the upper east quarter (a stair rising to the east).
            ChunkedBlockRegion source = new ChunkedBlockRegion(), target = new ChunkedBlockRegion();
            for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
                source.addBlock(x, 0, z, stone);
                // Only shape 1 adds the upper east cells, which makes the patch a stair profile
                // rising to the east.
                if (shape == 1 && x == 1) source.addBlock(x, 1, z, stone);
            }
            // preferTrapdoors is on only for shape 2, whose source is the same half patch as shape
            // 0, so the preference alone turns the slab into a trapdoor.
            RegionSmoother.smooth(source, target, SmoothingConfig.builder(List.of(stone)).stairs(stairs).slabs(slabs)
                    .walls(BlockColorMapper.getWalls()).trapdoors(BlockColorMapper.getTrapdoors())
                    .preferTrapdoors(shape == 2).colorMatch(true).build());
            // One 2 x 2 x 2 patch reduces to a single target block at the origin.
            assertEquals(1, target.count());
            String got = target.getBlockStateOrAir(0, 0, 0).toString();
            assertTrue(got.startsWith("minecraft:" + expected[shape]), got);
        }
    }

    @Test
    void aLoneSmoothedWallKeepsItsPost() {
        class_2680 stone = state("stone");
        // A 2 x 2 x 2 source patch holding only its x = 0 plane: a wall block with no neighbour.
        ChunkedBlockRegion source = new ChunkedBlockRegion(), target = new ChunkedBlockRegion();
        // Four cells on the west plane fill the patch's full height but only half its width along
        // x.
        for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) source.addBlock(0, y, z, stone);
        // The config supplies walls and no stairs, slabs or trapdoors.
        RegionSmoother.smooth(source, target, SmoothingConfig.builder(List.of(stone)).walls(BlockColorMapper.getWalls()).build());
        String got = target.getBlockStateOrAir(0, 0, 0).toString();
        // With no wall neighbours the block must keep up=true, its post.
        assertTrue(got.contains("_wall[") && got.contains("up=true"), got);
    }
}
