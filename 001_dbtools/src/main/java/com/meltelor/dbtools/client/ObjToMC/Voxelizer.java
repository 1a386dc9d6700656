/*
 * Turns a triangle mesh from ObjParser into a sparse map of integer grid cells, each with a
 * colour. voxelize scales the model so its longest side spans `resolution` cells, times the
 * per-axis factors. It then takes one of two paths. The first rasterizes every triangle onto the
 * three axis planes, optionally followed by a flood fill that marks enclosed space. The second
 * casts one parallel ray per grid column along each axis and optionally fills between successive
 * hits. Both paths colour voxels through sampleColor. extractInteriorCells is a separate pass over
 * an existing map: it removes even-aligned 2×2×2 blocks of one colour that lie deep inside the
 * shape and returns them. All members are static and share no state beyond the maps passed in.
 */
package com.meltelor.dbtools.client.ObjToMC;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class Voxelizer {

    /**
     * Selects the private path voxelize takes; any value other than TRIPLANE_RASTERIZER goes to
     * raytrace.
     */
    @Environment(EnvType.CLIENT)
    public enum Algorithm {
        /** Rasterizes each face onto the X/Y/Z planes. Solid fill relies on a
         *  boundary flood fill afterwards. */
        TRIPLANE_RASTERIZER,
        /** Casts a parallel ray through every column along each axis and gathers
         *  all intersections; solid fill is done between consecutive hits. */
        TRIPLANE_RAYTRACER,
    }

    /**
     * SHELL keeps only surface voxels. SOLID also fills enclosed cells: grey in the rasterizer
     * path, or the colour of the entering hit in the ray path.
     */
    @Environment(EnvType.CLIENT)
    public enum FillMode { SHELL, SOLID }

    /**
     * Record equality compares the three floats exactly, which is what the colour-uniformity test
     * in extractInteriorCells relies on.
     */
    @Environment(EnvType.CLIENT)
    public record VoxelColor(float r, float g, float b) {}

    /**
     * Voxelize {@code model} into a grid of block positions (relative, (0,0,0) = min corner).
     * Each entry maps a key built by {@link #pack(int, int, int)} → colour {r,g,b}.
     * As a side-effect, {@code dimsOut[0..2]} receives the X/Y/Z grid dimensions.
     */
    public static Map<Long, VoxelColor> voxelize(
            ObjParser.ObjModel model,
            int resolution,
            float sx, float sy, float sz,
            Algorithm algo, FillMode fill, int[] dimsOut) {

        float rx = model.maxX() - model.minX();
        float ry = model.maxY() - model.minY();
        float rz = model.maxZ() - model.minZ();
        float maxRange = Math.max(rx, Math.max(ry, rz));
        // A model whose vertices all coincide yields an empty map, and dimsOut is left untouched.
        if (maxRange < 1e-6f) return new HashMap<>();

        // Maps the longest side onto resolution-1 units so indices run 0..resolution-1. Example:
        // rx=2 and resolution=32 give base=15.5, so W=ceil(2*15.5)+1=32; with sx=2, W becomes 63.
        float base = (float) (resolution - 1) / maxRange;
        float scX = base * sx, scY = base * sy, scZ = base * sz;

        // A span of n units touches n+1 indices, hence the +1; the max(1) keeps a flat axis at one
        // layer.
        int W = Math.max(1, (int) Math.ceil(rx * scX) + 1);
        int H = Math.max(1, (int) Math.ceil(ry * scY) + 1);
        int D = Math.max(1, (int) Math.ceil(rz * scZ) + 1);
        // When non-null, dimsOut must hold at least three elements.
        if (dimsOut != null) { dimsOut[0] = W; dimsOut[1] = H; dimsOut[2] = D; }

        float minX = model.minX(), minY = model.minY(), minZ = model.minZ();
        Map<Long, VoxelColor> result = new HashMap<>();

        if (algo == Algorithm.TRIPLANE_RASTERIZER) {
            rasterize(model.faces(), scX, scY, scZ, minX, minY, minZ, result);
            // Only this path needs a separate fill, because the ray path fills between hits
            // itself.
            if (fill == FillMode.SOLID)
                floodFillSolid(result, W, H, D);
        } else {
            raytrace(model.faces(), scX, scY, scZ, minX, minY, minZ, W, H, D, fill, result);
        }

        return result;
    }

    /**
     * Finds 2×2×2 cells (on an even-aligned grid) whose voxels lie inside a fully
     * occupied 6-wide window along each axis and share one colour. Those cells are
     * removed from {@code voxels} and returned, keyed by their origin voxel.
     */
    public static Map<Long, VoxelColor> extractInteriorCells(Map<Long, VoxelColor> voxels) {
        // The early exits return an immutable empty map, so callers must not add to the result in
        // those cases.
        if (voxels.isEmpty()) return Map.of();

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (long key : voxels.keySet()) {
            int x = unpackX(key), y = unpackY(key), z = unpackZ(key);
            if (x < minX) minX = x; if (x > maxX) maxX = x;
            if (y < minY) minY = y; if (y > maxY) maxY = y;
            if (z < minZ) minZ = z; if (z > maxZ) maxZ = z;
        }
        // Align tested region to an even origin so 2×2×2 cells sit on an even grid.
        int ox  = minX & ~1;
        int oy  = minY & ~1;
        int oz  = minZ & ~1;
        // Sizes are measured from the aligned origin, so an odd minimum adds one empty leading
        // layer.
        int dx  = maxX - ox + 1, dy = maxY - oy + 1, dz = maxZ - oz + 1;
        // A 6-wide window cannot fit in a smaller box, so nothing is extracted and voxels is left
        // unchanged.
        if (dx < 6 || dy < 6 || dz < 6) return Map.of();

        // Occupancy bitmap flattened as (x*dy+y)*dz+z with coordinates relative to the aligned
        // origin.
        boolean[] a = new boolean[dx * dy * dz];
        for (long key : voxels.keySet())
            a[((unpackX(key) - ox) * dy + (unpackY(key) - oy)) * dz + (unpackZ(key) - oz)] = true;
        boolean[] b = new boolean[dx * dy * dz];
        // The three passes ping-pong between the arrays. After the Z pass, b is true exactly where
        // the whole 6×6×6 box at offsets -2..+3 on every axis is occupied. The final result must
        // be read from b.
        window6(a, b, dx, dy, dz, 0);
        window6(b, a, dx, dy, dz, 1);
        window6(a, b, dx, dy, dz, 2);

        Map<Long, VoxelColor> interior = new HashMap<>();
        // Stepping by 2 from the even origin gives non-overlapping cells; x+1<dx ensures the
        // cell's far corner is inside the box.
        for (int x = 0; x + 1 < dx; x += 2)
            for (int y = 0; y + 1 < dy; y += 2)
                for (int z = 0; z + 1 < dz; z += 2) {
                    // Testing only the origin is enough, since its window spans the whole cell
                    // plus a margin of two cells on every side.
                    if (!b[(x * dy + y) * dz + z]) continue;
                    long origin = pack(ox + x, oy + y, oz + z);
                    // col is never null here, because a passing origin is occupied and cells never
                    // overlap, so no earlier removal touched it.
                    VoxelColor col = voxels.get(origin);
                    boolean uniform = true;
                    // The bits of i select the corner: bit 0 adds to x, bit 1 to y, bit 2 to z.
                    // For example, i=5 is the offset (1,0,1). i=0 is the origin itself.
                    for (int i = 1; i < 8 && uniform; i++) {
                        long nk = pack(ox + x + (i & 1), oy + y + ((i >> 1) & 1), oz + z + (i >> 2));
                        uniform = col.equals(voxels.get(nk));
                    }
                    if (!uniform) continue;
                    // The bitmap was built before any removal, so removing these voxels does not
                    // change the test for later cells.
                    for (int i = 0; i < 8; i++) {
                        voxels.remove(pack(ox + x + (i & 1), oy + y + ((i >> 1) & 1), oz + z + (i >> 2)));
                    }
                    // Each extracted cell is keyed by its minimum corner and stands for all eight
                    // removed voxels.
                    interior.put(origin, col);
                }
        return interior;
    }

    // dst[i] is true only if src is true at offsets -2..+3 from i along the given axis.
    private static void window6(boolean[] src, boolean[] dst, int dx, int dy, int dz, int axis) {
        // Stride of one step along the axis in the flattened layout; len is the box size along it.
        int stride = axis == 0 ? dy * dz : axis == 1 ? dz : 1;
        int len    = axis == 0 ? dx : axis == 1 ? dy : dz;
        for (int x = 0; x < dx; x++)
        for (int y = 0; y < dy; y++)
        for (int z = 0; z < dz; z++) {
            int i = (x * dy + y) * dz + z;
            int c = axis == 0 ? x : axis == 1 ? y : z;
            // Positions closer than 2 to the low edge or 3 to the high edge can never pass. With
            // len=6, only c=2 qualifies.
            boolean v = c >= 2 && c + 3 < len;
            // Checks the six samples at offsets -2..+3 and stops at the first empty one.
            for (int k = -2; k <= 3 && v; k++) v = src[i + k * stride];
            dst[i] = v;
        }
    }

    /**
     * Each coordinate is biased by 32768 into a 20-bit field: z in the low bits, y in bits 20..39,
     * x in bits 40..59. Keys round-trip only while the biased value fits in 20 bits.
     */
    static long pack(int x, int y, int z) {
        return (((long)(x + 32768) << 40) | ((long)(y + 32768) << 20) | (z + 32768));
    }
    static int unpackX(long p) { return (int)((p >> 40) & 0xFFFFF) - 32768; }
    static int unpackY(long p) { return (int)((p >> 20) & 0xFFFFF) - 32768; }
    static int unpackZ(long p) { return (int)(p & 0xFFFFF) - 32768; }

    // ─── Algorithm 1: Tri-plane rasterizer ────────────────────────────────────

    private static void rasterize(List<ObjParser.ObjFace> faces,
                                  float scX, float scY, float scZ,
                                  float minX, float minY, float minZ,
                                  Map<Long, VoxelColor> out) {
        // Vertices are moved into grid units relative to the model's minimum corner, using the
        // same transform as castRay. Projecting onto all three planes stops faces that are steep
        // along one axis from leaving gaps.
        for (ObjParser.ObjFace face : faces) {
            float x0=(face.v0()[0]-minX)*scX, y0=(face.v0()[1]-minY)*scY, z0=(face.v0()[2]-minZ)*scZ;
            float x1=(face.v1()[0]-minX)*scX, y1=(face.v1()[1]-minY)*scY, z1=(face.v1()[2]-minZ)*scZ;
            float x2=(face.v2()[0]-minX)*scX, y2=(face.v2()[1]-minY)*scY, z2=(face.v2()[2]-minZ)*scZ;

            // u=X, v=Y, w=Z → Z column (variable Z, fixed X,Y)
            rasterizePlane(face, x0,y0,z0, x1,y1,z1, x2,y2,z2, 2, out);
            // u=X, v=Z, w=Y → Y column (variable Y, fixed X,Z)
            rasterizePlane(face, x0,z0,y0, x1,z1,y1, x2,z2,y2, 1, out);
            // u=Y, v=Z, w=X → X column (variable X, fixed Y,Z)
            rasterizePlane(face, y0,z0,x0, y1,z1,x1, y2,z2,x2, 0, out);
        }
    }

    /**
     * Takes each cell centre inside the triangle's (u,v) projection, interpolates the depth w and
     * writes the voxel at the rounded depth. A later face writing the same key replaces the
     * earlier colour.
     */
    private static void rasterizePlane(ObjParser.ObjFace face,
                                       float pu0,float pv0,float pw0,
                                       float pu1,float pv1,float pw1,
                                       float pu2,float pv2,float pw2,
                                       int columnAxis,
                                       Map<Long, VoxelColor> out) {
        // denom is twice the signed projected area. Near zero, the triangle is edge-on to this
        // plane and is skipped here; the other two projections cover it.
        float denom = (pv1-pv2)*(pu0-pu2) + (pu2-pu1)*(pv0-pv2);
        if (Math.abs(denom) < 1e-9f) return;

        // floor/ceil with inclusive loops may add an outer row of cells; those fail the
        // barycentric test below.
        int minU = (int)Math.floor(Math.min(pu0, Math.min(pu1, pu2)));
        int maxU = (int)Math.ceil(Math.max(pu0,  Math.max(pu1,  pu2)));
        int minV = (int)Math.floor(Math.min(pv0, Math.min(pv1, pv2)));
        int maxV = (int)Math.ceil(Math.max(pv0,  Math.max(pv1,  pv2)));

        for (int iu = minU; iu <= maxU; iu++) {
            for (int iv = minV; iv <= maxV; iv++) {
                // Cell iu is centred on grid point iu, as the rounded depth below is.
                float cu = iu, cv = iv;
                float b0 = ((pv1-pv2)*(cu-pu2) + (pu2-pu1)*(cv-pv2)) / denom;
                float b1 = ((pv2-pv0)*(cu-pu2) + (pu0-pu2)*(cv-pv2)) / denom;
                float b2 = 1f - b0 - b1;
                // The small negative tolerance keeps centres lying on a shared edge from being
                // missed by both neighbouring triangles through float error.
                if (b0 < -0.01f || b1 < -0.01f || b2 < -0.01f) continue;
                // Example: b=(0.5,0.5,0) with pw0=3 and pw1=4 gives 3.5, which rounds to depth 4.
                int tw = Math.round(b0*pw0 + b1*pw1 + b2*pw2);
                float[] color = sampleColor(face, b0, b1, b2);
                // Maps (u,v,w) back to (x,y,z). For columnAxis 0, u=Y and v=Z, so the key is
                // (tw,iu,iv). This matches axisKey.
                long key = switch (columnAxis) {
                    case 0 -> pack(tw, iu, iv);
                    case 1 -> pack(iu, tw, iv);
                    default -> pack(iu, iv, tw);
                };
                out.put(key, new VoxelColor(color[0], color[1], color[2]));
            }
        }
    }

    // 6-directional boundary flood fill: cells connected to the outer boundary
    // through empty cells are outside; unvisited empty cells are interior.
    private static void floodFillSolid(Map<Long, VoxelColor> shell, int W, int H, int D) {
        // A one-cell pad on every side keeps the outside connected around the model even where the
        // shell touches the grid bounds. Padded index = grid index + 1.
        boolean[][][] out = new boolean[W+2][H+2][D+2];
        ArrayDeque<int[]> q = new ArrayDeque<>();
        // Seeds every cell on the six faces of the padded box; seed ignores edge and corner cells
        // that were already marked.
        for (int x = 0; x < W+2; x++) for (int y = 0; y < H+2; y++) {
            seed(q, out, x, y, 0,   W+2,H+2,D+2);
            seed(q, out, x, y, D+1, W+2,H+2,D+2);
        }
        for (int x = 0; x < W+2; x++) for (int z = 0; z < D+2; z++) {
            seed(q, out, x, 0,   z, W+2,H+2,D+2);
            seed(q, out, x, H+1, z, W+2,H+2,D+2);
        }
        for (int y = 0; y < H+2; y++) for (int z = 0; z < D+2; z++) {
            seed(q, out, 0,   y, z, W+2,H+2,D+2);
            seed(q, out, W+1, y, z, W+2,H+2,D+2);
        }
        int[] ddx={1,-1,0,0,0,0}, ddy={0,0,1,-1,0,0}, ddz={0,0,0,0,1,-1};
        // Breadth-first search over the six face neighbours only. The outside cannot slip through
        // diagonal gaps, so a shell joined only at edges or corners still encloses.
        while (!q.isEmpty()) {
            int[] c = q.poll();
            for (int d = 0; d < 6; d++) {
                int nx=c[0]+ddx[d], ny=c[1]+ddy[d], nz=c[2]+ddz[d];
                if (nx<0||ny<0||nz<0||nx>=W+2||ny>=H+2||nz>=D+2||out[nx][ny][nz]) continue;
                int ox=nx-1, oy=ny-1, oz=nz-1;
                // shell voxels block the fill — they stay out of the interior
                if (ox<0||oy<0||oz<0||ox>=W||oy>=H||oz>=D || !shell.containsKey(pack(ox,oy,oz))) {
                    out[nx][ny][nz] = true;
                    q.add(new int[]{nx,ny,nz});
                }
            }
        }
        // Interior = not outside, not already a shell voxel; filled grey
        VoxelColor interiorColor = new VoxelColor(0.49f, 0.49f, 0.49f);
        // Cells the search never reached and that hold no shell voxel become interior. If the
        // shell has a hole, the outside leaks in and fills less, or nothing at all.
        for (int x = 0; x < W; x++) for (int y = 0; y < H; y++) for (int z = 0; z < D; z++) {
            long k = pack(x, y, z);
            if (!out[x+1][y+1][z+1] && !shell.containsKey(k))
                shell.put(k, interiorColor);
        }
    }

    /**
     * Marking at enqueue time means each cell enters the queue at most once.
     */
    private static void seed(ArrayDeque<int[]> q, boolean[][][] out, int x, int y, int z, int W, int H, int D) {
        if (x<0||y<0||z<0||x>=W||y>=H||z>=D||out[x][y][z]) return;
        out[x][y][z]=true; q.add(new int[]{x,y,z});
    }

    // ─── Algorithm 2: Parallel ray trace ──────────────────────────────────────

    private static void raytrace(List<ObjParser.ObjFace> faces,
                                 float scX, float scY, float scZ,
                                 float minX, float minY, float minZ,
                                 int W, int H, int D,
                                 FillMode fill,
                                 Map<Long, VoxelColor> out) {
        // Rays along Z, one per (X,Y) column
        for (int ix = 0; ix < W; ix++)
            for (int iy = 0; iy < H; iy++)
                castRay(faces, scX, scY, scZ, minX, minY, minZ, ix, iy, D, 2, fill, out);

        // Rays along Y, one per (X,Z) column
        for (int ix = 0; ix < W; ix++)
            for (int iz = 0; iz < D; iz++)
                castRay(faces, scX, scY, scZ, minX, minY, minZ, ix, iz, H, 1, fill, out);

        // Rays along X, one per (Y,Z) column
        for (int iy = 0; iy < H; iy++)
            for (int iz = 0; iz < D; iz++)
                castRay(faces, scX, scY, scZ, minX, minY, minZ, iy, iz, W, 0, fill, out);
    }

    /**
     * Handles one column (iu,iv) along dirAxis by intersecting every face and sorting the hits by
     * depth. Faces are re-transformed for every column, so total work grows with faces × (W·H +
     * W·D + H·D).
     */
    private static void castRay(List<ObjParser.ObjFace> faces,
                                float scX, float scY, float scZ,
                                float minX, float minY, float minZ,
                                int iu, int iv, int len,
                                int dirAxis, FillMode fill,
                                Map<Long, VoxelColor> out) {
        // sample at the voxel centre (grid point iu, as the rounded depth is), as the rasterizer does
        float cu = iu, cv = iv;

        // Each entry is {depth, r, g, b, side}.
        List<float[]> hits = new ArrayList<>();

        for (ObjParser.ObjFace face : faces) {
            float x0=(face.v0()[0]-minX)*scX, y0=(face.v0()[1]-minY)*scY, z0=(face.v0()[2]-minZ)*scZ;
            float x1=(face.v1()[0]-minX)*scX, y1=(face.v1()[1]-minY)*scY, z1=(face.v1()[2]-minZ)*scZ;
            float x2=(face.v2()[0]-minX)*scX, y2=(face.v2()[1]-minY)*scY, z2=(face.v2()[2]-minZ)*scZ;

            float[] hit = switch (dirAxis) {
                case 0 -> project(cu, cv, y0,z0, x0, y1,z1, x1, y2,z2, x2);  // (u,v)=(Y,Z), w=X
                case 1 -> project(cu, cv, x0,z0, y0, x1,z1, y1, x2,z2, y2);  // (u,v)=(X,Z), w=Y
                default -> project(cu, cv, x0,y0, z0, x1,y1, z1, x2,y2, z2); // (u,v)=(X,Y), w=Z
            };
            // project returns null when the column misses the face or the face is edge-on to the
            // ray.
            if (hit == null) continue;
            float[] col = sampleColor(face, hit[1], hit[2], hit[3]);
            hits.add(new float[]{hit[0], col[0], col[1], col[2], hit[4]});
        }

        hits.sort((a, b) -> Float.compare(a[0], b[0]));

        if (fill == FillMode.SHELL) {
            // Just mark every intersected voxel along the ray
            for (float[] hit : hits) {
                // Depths that round outside 0..len-1 are dropped.
                int t = Math.round(hit[0]);
                if (t >= 0 && t < len) putVoxel(out, t, iu, iv, dirAxis, hit[1], hit[2], hit[3]);
            }
            return;
        }

        // SOLID: fill between consecutive hit pairs with putIfAbsent, so existing voxels are kept
        boolean inside = false;
        // SOLID treats hits as alternating entry and exit, so filling is correct only for closed
        // surfaces.
        int fromX = 0;
        float[] fromCol = null;
        float lastFront = Float.NaN, lastBack = Float.NaN;
        for (float[] hit : hits) {
            // A crossing on an edge shared by two faces is reported once per face, both facing the
            // same way along the ray; count it once. Coincident hits facing opposite ways (a grazed
            // ridge, two touching solids, a double-sided face) are a real pair and both count.
            boolean front = hit[4] > 0;
            if (Math.abs(hit[0] - (front ? lastFront : lastBack)) < 1e-3f) continue;
            if (front) lastFront = hit[0]; else lastBack = hit[0];
            int t = Math.round(hit[0]);
            if (inside && fromCol != null) {
                for (int t2 = fromX; t2 <= t; t2++) {
                    if (t2 >= 0 && t2 < len) putVoxelIfAbsent(out, t2, iu, iv, dirAxis, fromCol[0], fromCol[1], fromCol[2]);
                }
            }
            // The hit voxel itself always overwrites, including any fill or earlier ray's colour
            // at that cell.
            if (t >= 0 && t < len) putVoxel(out, t, iu, iv, dirAxis, hit[1], hit[2], hit[3]);
            inside = !inside;
            fromX = t + 1;
            fromCol = new float[]{hit[1], hit[2], hit[3]};
        }
    }

    /**
     * Barycentric-project point (u,v) onto a triangle and return {w, b0, b1, b2, side},
     * or null if the point lies outside the triangle.
     */
    private static float[] project(float u, float v,
                                   float p1u, float p1v, float p1w,
                                   float p2u, float p2v, float p2w,
                                   float p3u, float p3v, float p3w) {
        // Same barycentric formula as rasterizePlane, but the -0.001 tolerance below is tighter.
        float denom = (p2v - p3v) * (p1u - p3u) + (p3u - p2u) * (p1v - p3v);
        if (Math.abs(denom) < 1e-9f) return null;
        float b0 = ((p2v - p3v) * (u - p3u) + (p3u - p2u) * (v - p3v)) / denom;
        float b1 = ((p3v - p1v) * (u - p3u) + (p1u - p3u) * (v - p3v)) / denom;
        float b2 = 1f - b0 - b1;
        if (b0 < -0.001f || b1 < -0.001f || b2 < -0.001f) return null;
        // The first element is the interpolated depth, then the weights, which castRay passes on
        // to sampleColor, then the sign of the projected area: which side of the face the ray meets.
        return new float[]{b0 * p1w + b1 * p2w + b2 * p3w, b0, b1, b2, Math.signum(denom)};
    }

    private static void putVoxel(Map<Long, VoxelColor> out, int t, int iu, int iv, int dirAxis,
                                 float r, float g, float b) {
        out.put(axisKey(t, iu, iv, dirAxis), new VoxelColor(r, g, b));
    }

    private static void putVoxelIfAbsent(Map<Long, VoxelColor> out, int t, int iu, int iv, int dirAxis,
                                         float r, float g, float b) {
        out.putIfAbsent(axisKey(t, iu, iv, dirAxis), new VoxelColor(r, g, b));
    }

    /**
     * Reassembles (x,y,z) from the ray depth t and the column (iu,iv) for the ray direction.
     */
    private static long axisKey(int t, int iu, int iv, int dirAxis) {
        return switch (dirAxis) {
            case 0 -> pack(t, iu, iv);
            case 1 -> pack(iu, t, iv);
            default -> pack(iu, iv, t);
        };
    }

    // ─── Colour sampling ──────────────────────────────────────────────────────

    private static float[] sampleColor(ObjParser.ObjFace face, float l0, float l1, float l2) {
        // Priority order: texture with all three UVs, then all three vertex colours, then the flat
        // material colour. face.material() must not be null.
        ObjParser.ObjMaterial mat = face.material();
        BufferedImage tex = mat.texture();

        if (tex != null && face.uv0() != null && face.uv1() != null && face.uv2() != null) {
            // UV is the barycentric blend of the three vertex UVs.
            float u = l0*face.uv0()[0] + l1*face.uv1()[0] + l2*face.uv2()[0];
            float v = l0*face.uv0()[1] + l1*face.uv1()[1] + l2*face.uv2()[1];
            // Wrap UVs into [0,1) — texture repeats rather than sticks at edges
            u = u - (float)Math.floor(u);
            // Flipped because image row 0 is the top. Example: u=1.25 becomes 0.25; v=-0.25 wraps
            // to 0.75 and flips to 0.25.
            v = 1.0f - (v - (float)Math.floor(v)); // also flip V
            // The clamp covers float rounding that could push u*width up to width.
            int px = Math.max(0, Math.min(tex.getWidth()-1,  (int)(u * tex.getWidth())));
            int py = Math.max(0, Math.min(tex.getHeight()-1, (int)(v * tex.getHeight())));
            // getRGB returns packed ARGB; alpha is ignored, and each channel is scaled to 0..1.
            int rgb = tex.getRGB(px, py);
            return new float[]{
                    ((rgb >> 16) & 0xFF) / 255f,
                    ((rgb >>  8) & 0xFF) / 255f,
                    ( rgb        & 0xFF) / 255f
            };
        }
        // Vertex colours are blended with the same weights, without clamping.
        if (face.c0() != null && face.c1() != null && face.c2() != null) {
            return new float[]{
                    l0*face.c0()[0] + l1*face.c1()[0] + l2*face.c2()[0],
                    l0*face.c0()[1] + l1*face.c1()[1] + l2*face.c2()[1],
                    l0*face.c0()[2] + l1*face.c1()[2] + l2*face.c2()[2]
            };
        }
        // Flat material colour when neither texture nor complete vertex colours are present.
        return new float[]{mat.r(), mat.g(), mat.b()};
    }
}
