/*
 * Saves clipboard contents as blueprint files and places blueprints along a stroke into a target
 * block region. saveBlueprint builds a file name and a header and writes them with BlueprintIo.
 * The two rasterize records walk the stroke voxel by voxel with Rasterization3D.dda, skip voxels
 * closer than distance to the last placement, and paste a copy at each voxel they accept.
 * MultiBPRasterize also chooses among several blueprints and can turn each copy toward the stroke,
 * either snapped to quarter turns or at any angle through rotateAndAddBlocks. Spacing and
 * selection state is static, so every instance shares it and it persists between calls.
 */
package com.meltelor.dbtools.client.Utils;

import com.moulberry.axiom.blueprint.BlueprintHeader;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.editor.BlueprintPreview;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.elements.ConstantMaskElement;
import com.moulberry.axiom.noise.generic.PositionalRandom;
import com.moulberry.axiom.rasterization.Rasterization3D;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.stamp.StampPlacement;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;
import com.moulberry.axiom.utils.StringUtils;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_310;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public class BlueprintUtils {
    /**
     * Captured once when the class loads, and used by AdvancedBPRasterize for its yaw and flip
     * draws.
     */
    public static ThreadLocalRandom RANDOM = ThreadLocalRandom.current();
    /**
     * Values for MultiBPRasterize.selectionMode. Any value other than SELECTION_MODE_ALTERNATING
     * falls through to weighted chance selection.
     */
    public static final int SELECTION_MODE_CHANCE = 0;
    public static final int SELECTION_MODE_ALTERNATING = 1;

    public static void saveBlueprint(String name, String author, ClipboardObject clipboardObject, class_1011 nativeImage,
        Path folderPath, BlueprintPreview preview, int counter, boolean saveAir) {
        saveBlueprint(new ArrayList<>(), name, author, clipboardObject, nativeImage, folderPath, preview, counter, saveAir);
    }

    public static void saveBlueprint(List<String> tags, String name, String author, ClipboardObject clipboardObject, class_1011 nativeImage,
        Path folderPath, BlueprintPreview preview, int counter, boolean saveAir) {
        String sep = folderPath.getFileSystem().getSeparator();
        Long2ObjectMap<CompressedBlockEntity> blockEntities = clipboardObject.blockEntities();
        List<class_2487> entities = clipboardObject.entities();
        ChunkedBlockRegion blockRegion = clipboardObject.blockRegion();
        // An empty author falls back to method_5820 of field_1724, or to "Unknown" when field_1724
        // is null.
        String fromServer = author.isEmpty() ? (class_310.method_1551().field_1724 == null ? "Unknown"
            : class_310.method_1551().field_1724.method_5820()) : author;
        // Spaces and path separators become underscores, and schematic extensions are removed
        // wherever they occur; for example, " My Tower.schem" becomes "My_Tower".
        String useFileName = name.trim().replace(' ', '_').replace(sep, "_").replace(".schematic", "")
            .replace(".schem", "").replace(".litematic", "");
        // A blank name becomes unnamed_ followed by counter, so distinct counters give distinct
        // files.
        if (useFileName.isEmpty()) {
            useFileName = "unnamed_" + counter;
        }
        // The header name drops any .bp while the file name keeps it. The block count comes from
        // the region, and saveAir is recorded as given.
        BlueprintHeader header = new BlueprintHeader(useFileName.replace(".bp", ""), fromServer, tags,
            preview.getYaw(), preview.getPitch(), false, blockRegion.count(), saveAir);
        useFileName = StringUtils.sanitizePath(useFileName + ".bp").toLowerCase(Locale.ROOT);
        // A name that already ended in .bp gained a second .bp above; this folds .bp.bp back into
        // a single extension.
        Path fileTarget = Path.of((folderPath + sep + useFileName).replace(".bp.bp", ".bp"));
        // try-with-resources closes the stream even when the write fails. Files.newOutputStream
        // with no options creates the file or truncates an existing one.
        try (OutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(fileTarget))) {
            BlueprintIo.write(outputStream, header, nativeImage, blockRegion, blockEntities, entities);
        } catch (IOException exception) {
            assert class_310.method_1551().field_1724 != null;
            VersionUtilsClient.sendMessage("Failed saving blueprint:" + exception.getMessage(), class_124.field_1061);
        }
        // The image is closed after the write whether it succeeded or raised IOException, so
        // callers must not use nativeImage after this call.
        nativeImage.close();
    }

    /**
     * Copies every block of source into stampVectorMap, mirrored by flipX and flipZ and turned by
     * yawAngle around the source's horizontal centre. The centre lands at destX/destZ and the
     * vertical middle at destY. Block entities are not copied.
     */
    public static void rotateAndAddBlocks(ChunkedBlockRegion stampVectorMap, ChunkedBlockRegion source,
        float yawAngle, boolean flipX, boolean flipZ, int destX, int destY, int destZ) {
        if (source.isEmpty())
            return;
        class_2382 min = source.min();
        class_2382 max = source.max();
        if (min == null || max == null)
            return;
        yawAngle = -yawAngle;
        float halfPI = (float) (Math.PI / 2.0);
        // Example: yawAngle 2.0 is negated to -2.0, and -2.0 / 1.5708 rounds to -1; (-1 % 4 + 4) %
        // 4 gives quadrant 3. The double modulo keeps negative turns within 0..3.
        int quadrant = (Math.round(yawAngle / halfPI) % 4 + 4) % 4;
        // The residual is what remains after the quarter turns and lies within ±π/4; in the
        // example it is -2.0 + 1.5708 = -0.429.
        float residual = yawAngle - Math.round(yawAngle / halfPI) * halfPI;
        class_2470 baseRot = quadToRotation(quadrant);
        // The horizontal centre can fall on a half block (min x 0 and max x 3 give 1.5). The
        // vertical middle is floored so that y offsets stay whole.
        float cx = (min.method_10263() + max.method_10263()) / 2.0f;
        float cz = (min.method_10260() + max.method_10260()) / 2.0f;
        int cy = Math.floorDiv(min.method_10264() + max.method_10264(), 2);
        int yShift = destY - cy;
        // Residual rotation is applied as three shears
        float negTan = -(float) Math.tan(residual / 2.0f);
        float sinTerm = (float) Math.sin(residual);
        source.forEachEntry((x, y, z, state) -> {
            // The flips mirror the offset from the centre before any rotation, matching the state
            // mirrors applied below.
            float ox = (x - cx) * (flipX ? -1f : 1f);
            float oz = (z - cz) * (flipZ ? -1f : 1f);
            float nxF, nzF;
            // Quarter turns are exact swaps and sign changes, so only the residual passes through
            // the shears.
            switch (quadrant) {
                case 1 -> { nxF = -oz; nzF = ox; }
                case 2 -> { nxF = -ox; nzF = -oz; }
                case 3 -> { nxF = oz; nzF = -ox; }
                default -> { nxF = ox; nzF = oz; }
            }
            int rx = Math.round(nxF), rz = Math.round(nzF);
            int rx1 = rx + Math.round(negTan * rz);
            int rz1 = rz + Math.round(sinTerm * rx1);
            int rx2 = rx1 + Math.round(negTan * rz1);
            // Only x and z are rotated; y keeps its offset and is moved by yShift.
            int fx = rx2 + destX, fy = y + yShift, fz = rz1 + destZ;
            class_2680 newState = (class_2680) state;
            if (flipX) newState = newState.method_26185(class_2415.field_11301);
            if (flipZ) newState = newState.method_26185(class_2415.field_11300);
            // States are mirrored and then turned by the quarter turn alone. The residual angle
            // moves blocks but never changes their state.
            newState = newState.method_26186(baseRot);
            stampVectorMap.addBlockWithoutDirty(fx, fy, fz, newState);
        });
    }

    /**
     * Maps 0..3 quarter turns to class_2470 constants; any other value gives field_11467, the same
     * as 0.
     */
    private static class_2470 quadToRotation(int q) {
        return switch (q) {
            case 1 -> class_2470.field_11463;
            case 2 -> class_2470.field_11464;
            case 3 -> class_2470.field_11465;
            default -> class_2470.field_11467;
        };
    }

    /**
     * Places copies of one blueprint along a stroke, with optional random quarter-turn rotation
     * and optional random mirroring.
     */
    @Environment(EnvType.CLIENT)
    public record AdvancedBPRasterize(int distance, ChunkedBlockRegion sourceRegion,
        ClipboardObject blueprint, boolean extendToGround, class_1937 level, boolean randomYaw, boolean randomXZFlip) {

        /**
         * Shared by every instance and kept between calls, so spacing carries over from the
         * previous stroke.
         */
        private static Vector3f oldBlueprintPos = new Vector3f();
        private static int yOffset = 0;

        public void rasterize(ChunkedBlockRegion blockRegion, class_243 start, class_243 end) {
            // Copies are raised by half of the blueprint region's method_31605 value, computed
            // once per stroke.
            yOffset = (int) ((double) this.blueprint.blockRegion().method_31605() / 2);
            MaskElement maskElement = new ConstantMaskElement(true);
            MaskContext context = new MaskContext(class_310.method_1551().field_1687);
            TransformedBlockRegions transformedBlockRegions = new TransformedBlockRegions(
                this.blueprint.blockRegion(), this.blueprint.blockEntities());
            Rasterization3D.dda(start, end, (x, y, z) -> {
                // A voxel within distance of the last copy is skipped unless it is exactly the
                // stroke's start, so every stroke places a copy at its first voxel. With distance
                // 5 and the last copy at (0,64,0), (3,64,0) is skipped and (6,64,0) is placed.
                if ((oldBlueprintPos.distance(x, y, z) <= (float) this.distance)
                    && !start.equals(new class_243(x, y, z)))
                    return;
                oldBlueprintPos = new Vector3f(x, y, z);
                int rotation = this.randomYaw ? RANDOM.nextInt(4) : 0;
                boolean flipX = this.randomXZFlip && RANDOM.nextBoolean();
                // With random yaw on, flipZ is always false and only X mirroring is randomised.
                boolean flipZ = !this.randomYaw && this.randomXZFlip && RANDOM.nextBoolean();
                // The first position is lifted by yOffset while the second keeps the raw voxel.
                // Each copy gets a fresh block-entity map.
                StampPlacement placement = new StampPlacement(
                    transformedBlockRegions.getBlocks(rotation, flipX, flipZ),
                    transformedBlockRegions.getBlockEntities(rotation, flipX, flipZ),
                    transformedBlockRegions, 0, false, false,
                    x, y + yOffset, z, x, y, z);
                // Both paste paths use a mask that accepts every block.
                if (this.extendToGround)
                    placement.pasteIntoExtendToGround(blockRegion, new Long2ObjectOpenHashMap<>(),
                        context, maskElement, false);
                else
                    placement.pasteInto(blockRegion, new Long2ObjectOpenHashMap<>(), context, maskElement, false);
            });
        }
    }

    /**
     * Places copies chosen from several blueprints along a stroke, either cycling through them or
     * picking by weight, and can turn each copy toward the stroke's horizontal direction.
     */
    @Environment(EnvType.CLIENT)
    public record MultiBPRasterize(int distance, ChunkedBlockRegion sourceRegion,
        List<ClipboardObject> blueprints, List<Float> chances, int selectionMode, boolean extendToGround,
        class_1937 level, boolean randomYaw, boolean randomXZFlip, boolean orientToPath, boolean unlockRotation) {

        /**
         * These fields are separate from AdvancedBPRasterize's fields; resetCounter clears both of
         * them.
         */
        private static Vector3f oldBlueprintPos = null;
        private static int placementCounter = 0;
        /**
         * All instances share one generator. rasterize repositions it at each accepted voxel
         * before drawing, and the draws come in a fixed order: blueprint choice, then flips, then
         * rotation.
         */
        private static final PositionalRandom positionalRandom = new PositionalRandom(0L, 0L);

        public void resetCounter() {
            placementCounter = 0;
            oldBlueprintPos = null;
        }

        /**
         * Returns null for an empty list and the only blueprint for a one-entry list, in both
         * cases without drawing from positionalRandom.
         */
        private ClipboardObject selectBlueprint() {
            if (this.blueprints.isEmpty())
                return null;
            if (this.blueprints.size() == 1)
                return this.blueprints.get(0);

            if (this.selectionMode == SELECTION_MODE_ALTERNATING) {
                // Cycles through the list in order using the shared counter; with three
                // blueprints, the fifth placement uses index 1.
                int index = placementCounter % this.blueprints.size();
                placementCounter++;
                return this.blueprints.get(index);
            }

            // chances is read by blueprint index, so it needs an entry for every blueprint. The
            // weights need not sum to 1.
            float totalChance = 0f;
            for (float chance : this.chances)
                totalChance += chance;

            // Weighted pick: with chances 1 and 3 the total is 4, and a draw of 2.5 passes the
            // first cumulative value 1 and stops at 4, choosing the second blueprint.
            float random = positionalRandom.nextFloat() * totalChance;
            float cumulativeChance = 0f;
            for (int i = 0; i < this.blueprints.size(); i++) {
                cumulativeChance += this.chances.get(i);
                if (random < cumulativeChance)
                    return this.blueprints.get(i);
            }
            // Reached when the draw is not below the final sum; if all chances are zero, for
            // example, the last blueprint is always chosen.
            return this.blueprints.get(this.blueprints.size() - 1);
        }

        public void rasterize(ChunkedBlockRegion blockRegion, class_243 start, class_243 end) {
            MaskElement maskElement = new ConstantMaskElement(true);
            MaskContext context = new MaskContext(class_310.method_1551().field_1687);

            double dx = end.field_1352 - start.field_1352;
            double dz = end.field_1350 - start.field_1350;
            // Orientation needs horizontal stroke length. A vertical or zero-length stroke
            // (squared length at most 1e-6) falls back to random yaw or no yaw.
            boolean hasPathDir = this.orientToPath && (dx * dx + dz * dz) > 1e-6;
            // atan2(dx, dz) measures yaw from +z toward +x, so a stroke along +x gives π/2.
            float pathYaw = hasPathDir ? (float) Math.atan2(dx, dz) : 0f;

            Rasterization3D.dda(start, end, (x, y, z) -> {
                // Null until the first copy, so the first voxel always gets one.
                if (oldBlueprintPos != null && (oldBlueprintPos.distance(x, y, z) <= (float) this.distance)
                    && !start.equals(new class_243(x, y, z)))
                    return;
                oldBlueprintPos = new Vector3f(x, y, z);
                // Repositioning before any draw ties this voxel's choices to positionalRandom at
                // x, y, z.
                positionalRandom.at(x, y, z);

                ClipboardObject currentBP = selectBlueprint();
                if (currentBP == null)
                    return;

                boolean flipX = this.randomXZFlip && positionalRandom.nextBoolean();
                boolean flipZ = !this.randomYaw && this.randomXZFlip && positionalRandom.nextBoolean();

                // Free rotation writes blocks straight to the floored voxel and skips block
                // entities, extendToGround and the yOff lift.
                if (hasPathDir && this.unlockRotation) {
                    BlueprintUtils.rotateAndAddBlocks(blockRegion, currentBP.blockRegion(),
                        pathYaw, flipX, flipZ, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
                    return;
                }

                // The lift and the transformed regions are rebuilt for each copy, because each
                // copy may use a different blueprint.
                int yOff = (int) ((double) currentBP.blockRegion().method_31605() / 2);
                TransformedBlockRegions tbr = new TransformedBlockRegions(
                    currentBP.blockRegion(), currentBP.blockEntities());

                int rotation;
                if (hasPathDir) {
                    float halfPI = (float) (Math.PI / 2.0);
                    // Snaps to the nearest quarter turn: a diagonal stroke with dx = dz gives π/4,
                    // which is 0.5 quarter turns and rounds to rotation 1.
                    rotation = (Math.round(pathYaw / halfPI) % 4 + 4) % 4;
                } else {
                    // Without a path direction, randomYaw draws one of four turns; with randomYaw
                    // off, there is no turn.
                    rotation = this.randomYaw ? positionalRandom.nextInt(4) : 0;
                }

                StampPlacement placement = new StampPlacement(
                    tbr.getBlocks(rotation, flipX, flipZ),
                    tbr.getBlockEntities(rotation, flipX, flipZ),
                    tbr, 0, false, false,
                    x, y + yOff, z, x, y, z);
                if (this.extendToGround)
                    placement.pasteIntoExtendToGround(blockRegion, new Long2ObjectOpenHashMap<>(),
                        context, maskElement, false);
                else
                    placement.pasteInto(blockRegion, new Long2ObjectOpenHashMap<>(), context, maskElement, false);
            });
        }
    }
}
