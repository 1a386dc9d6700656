/*
 * Runs an in-editor prototyping tool. The user places parametric objects (houses, towers, modular
 * houses, stamped blueprint assets) as translucent previews, edits them, and then commits them all
 * to the world at once. Placed objects live in prototypeObjects, with at most one held in
 * currentlySelected. Every frame, render draws them and hides the real world blocks under them
 * through ChunkRenderOverrider. User input arrives through callAction and is dispatched to
 * per-action handlers. Each structural change is pushed to a PrototypeHistoryManager; render
 * watches its index to know when the cutout must be rebuilt. Enter merges all objects into one
 * ChunkedBlockRegion, sends it through RegionHelper as a single world change, and empties the
 * tool.
 */
package com.meltelor.dbtools.client.PrototypeTool;

import com.meltelor.dbtools.client.DBToolsClient;
import com.meltelor.dbtools.client.PrototypeTool.History.Entry.AddObjectEntry;
import com.meltelor.dbtools.client.PrototypeTool.History.Entry.DeleteObjectEntry;
import com.meltelor.dbtools.client.PrototypeTool.History.Entry.PushBlockRegionEntry;
import com.meltelor.dbtools.client.PrototypeTool.History.PrototypeHistoryManager;
import com.meltelor.dbtools.client.PrototypeTool.History.createBlockRegionUndoOperation;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.PatternRegion;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeType;
import com.meltelor.dbtools.client.PrototypeTool.Objects.Bridge.Bridge;
import com.meltelor.dbtools.client.PrototypeTool.Objects.BuildAsset.BuildAsset;
import com.meltelor.dbtools.client.PrototypeTool.Objects.House.House;
import com.meltelor.dbtools.client.PrototypeTool.Objects.ModularHouse.ModularHouse;
import com.meltelor.dbtools.client.PrototypeTool.Objects.ModularHouse.WallTileKey;
import com.meltelor.dbtools.client.PrototypeTool.Objects.PrototypeObject;
import com.meltelor.dbtools.client.PrototypeTool.Objects.Tower.Tower;
import com.meltelor.dbtools.client.PrototypeTool.UI.CompactAssetBrowser;
import com.meltelor.dbtools.client.PrototypeTool.UI.UIHelper;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.meltelor.dbtools.client.Utils.StairCombiner.StairCombiner;
import com.moulberry.axiom.AxiomClient;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.block_maps.FamilyMap;
import com.moulberry.axiom.block_maps.HDVoxelMap;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.collections.PositionSet;
import com.moulberry.axiom.editor.ButtonSpacingSpec;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.windows.clipboard.BlueprintBrowserWindow;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.elements.ConstantMaskElement;
import com.moulberry.axiom.noise.NoiseInterface;
import com.moulberry.axiom.noise.VoronoiEdgesNoise;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.ChunkRenderOverrider;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.tools.stamp.StampPlacement;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;
import com.moulberry.axiom.utils.PositionUtils;
import com.moulberry.axiom.utils.RegionHelper;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import com.moulberry.axiom.world_modification.HistoryEntry;

import imgui.moulberry92.ImGui;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_247;
import net.minecraft.class_2482;
import net.minecraft.class_2487;
import net.minecraft.class_2510;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2760;
import net.minecraft.class_2771;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.jetbrains.annotations.NotNull;

/**
 * Client-only Tool. Besides the object list, it holds asset-mode state: the loaded blueprint plus
 * its offset, rotation and flips. The same values drive both the live stamp preview and the
 * BuildAsset objects created from it.
 */
@Environment(EnvType.CLIENT)
public class PrototypeTool implements Tool {
    /**
     * Shared with the history entries. undoAction and redoAction pass this tool to it, and render
     * polls getCurrentIndex to detect any change made through it.
     */
    public final PrototypeHistoryManager history;
    /**
     * At most one object is selected. select and deselect keep this field in step with the
     * object's own selected flag; null means nothing is selected.
     */
    public PrototypeObject currentlySelected;
    /**
     * List order matters. leftMouseAction searches from the end, so later objects win overlapping
     * clicks. enterAction and rebuildCutout process objects front to back, so a later object's
     * blocks land on top of earlier ones.
     */
    public ArrayList<PrototypeObject> prototypeObjects = null;
    /**
     * Kept as a one-element array because ImGui.sliderFloat writes through an array. The same
     * opacity is used for the object region and the asset preview.
     */
    private final float[] opacity;
    private final char icon;
    /**
     * Default hollow flag handed to every newly created house, tower and modular house. Toggling
     * "Hollow All" also overwrites the flag on every existing object, but each object keeps its
     * own copy afterwards.
     */
    private boolean hollowRegion;
    /**
     * Read only by enterAction, so noise texturing affects committed blocks and never the
     * previews.
     */
    private boolean autoTexturing;
    private boolean displayGizmos;
    /**
     * When true, placement and the target overlay use the block adjacent to the hit block on the
     * hit face, instead of the hit block itself.
     */
    private boolean useRelativePosition;
    /**
     * Template for pasting. pasteAction always copies it again before positioning, so this stored
     * object is never moved or added to the list.
     */
    private PrototypeObject copiedPrototypeObject;
    /**
     * Used in three places: the replacement rules in processMergedBlock, the asset preview paste,
     * and the modifier flag of the committed history entry.
     */
    private boolean keepExisting;
    /**
     * X, Y, Z offset added to the target block when previewing or placing an asset.
     * setAssetCallback resets it, and the stamp offset input and scrollAction edit it.
     */
    private final int[] assetOffset;
    /**
     * Set and cleared together with assetBlueprint; null means no asset is loaded, which switches
     * the asset panel to the theme browser.
     */
    private ClipboardObject buildAsset;
    private Blueprint assetBlueprint;
    private boolean assetOffsetWhenPlacing = true;
    private boolean assetAutoRotate = true;
    /**
     * Quarter turns, kept in 0..3. setAssetPreviewRegion recomputes it from the hit face and
     * assetUserRotation, and getBuildAsset reuses whatever value that left behind.
     */
    private int assetRotation = 0;
    /**
     * Extra quarter turns chosen by the user. rotateAction cycles it 0, 1, 2, 3, 0, and it is
     * never reset when a new asset loads.
     */
    private int assetUserRotation = 0;
    private boolean assetFlipX = false;
    private boolean assetFlipZ = false;
    private boolean liveAssetPreview = true;
    private final CompactAssetBrowser compactAssetBrowser;
    private int selectedThemeIndex = 0;
    /**
     * Live preview of the asset at the current ray hit. It is cleared and refilled on every
     * preview, and emptied by render on any frame that shows no preview.
     */
    private final ChunkedBlockRegion assetBlockRegion;
    private final Long2ObjectMap<CompressedBlockEntity> assetBlockEntities;
    /**
     * Union of all objects' blocks. It is rebuilt only by rebuildCutout and drawn as a single
     * translucent region, so it lags the objects until the dirty flag is handled.
     */
    private final ChunkedBlockRegion unifiedPrototypeRegion;
    /**
     * Built once per loaded asset in setAssetCallback and then queried for each rotation and flip
     * combination. It must exist before setAssetPreviewRegion runs.
     */
    private TransformedBlockRegions assetTransformedBlockRegions;

    /**
     * True while this tool holds ChunkRenderOverrider under the "Prototype Tool" key. Every
     * acquire and release checks this flag, so the key is never acquired twice or released when
     * not held.
     */
    private boolean cutout = false;
    /**
     * Dirty flag. It is set by markCutoutDirty and consumed at the very end of render.
     */
    private boolean cutoutNeedsRecalculation = false;
    /**
     * Starts at -1, so the first render marks the cutout dirty whenever the history reports any
     * other index.
     */
    private int lastHistoryIndex = -1;

    /**
     * Wall tile picked by a left click on the selected modular house. It stays set until the
     * pattern popup in displayObjectSettings picks a variant or closes.
     */
    private WallTileKey pendingWallTileKey = null;
    private boolean wallPatternPopupRequested = false;

    /**
     * Routes asset picks from the compact browser through setAssetCallback, the same path the
     * blueprint browser window uses, so both sources set up identical asset state.
     */
    public PrototypeTool(char icon) {
        this.keepExisting = false;
        this.hollowRegion = false;
        this.autoTexturing = false;
        this.displayGizmos = true;
        this.useRelativePosition = true;
        this.currentlySelected = null;
        this.prototypeObjects = new ArrayList<>();
        this.opacity = new float[]{0.7f};

        this.icon = icon;
        this.history = new PrototypeHistoryManager();
        this.assetOffset = new int[3];
        this.assetBlockRegion = new ChunkedBlockRegion();
        this.assetBlockEntities = new Long2ObjectOpenHashMap<>();
        this.unifiedPrototypeRegion = new ChunkedBlockRegion();

        this.compactAssetBrowser = new CompactAssetBrowser();
        this.compactAssetBrowser.setOnAssetSelected(this::setAssetCallback);
    }

    /**
     * Decides whether pasteState may overwrite existingState. If existing answers method_26215, it
     * replaces exactly when paste does not. If existing answers method_45474 and paste does not,
     * it always replaces. Otherwise shapes from method_26218 are compared by reference. With
     * keepExisting, it replaces only when the shapes differ and class_259.method_1074(existing,
     * paste, field_16893) is true. Without keepExisting, identical shapes replace, and otherwise
     * the arguments are swapped and the result negated.
     */
    private static boolean shouldReplaceExisting(boolean keepExisting, class_2680 existingState, class_2680 pasteState) {
        if (existingState.method_26215()) {
            return !pasteState.method_26215();
        }

        if (existingState.method_45474() && !pasteState.method_45474()) {
            return true;
        }

        if (keepExisting) {
            class_265 existingShape = existingState.method_26218(class_2682.field_12294, class_2338.field_10980);
            class_265 pasteShape = pasteState.method_26218(class_2682.field_12294, class_2338.field_10980);
            return existingShape != pasteShape && class_259.method_1074(existingShape, pasteShape, class_247.field_16893);
        }

        class_265 existingShape = existingState.method_26218(class_2682.field_12294, class_2338.field_10980);
        class_265 pasteShape = pasteState.method_26218(class_2682.field_12294, class_2338.field_10980);
        if (existingShape == pasteShape) {
            return true;
        }

        return !class_259.method_1074(pasteShape, existingShape, class_247.field_16893);
    }

    /**
     * Returns a combined state for two blocks meeting in one position, or null when no rule
     * applies so the caller falls back to plain replacement. Any full block produced comes from
     * the family of the block being added, not the existing one.
     */
    private static class_2680 tryMergeBlocks(class_2680 existingState, class_2680 toBeAddedBlock) {
        HDVoxelMap.HDVoxelBaseBlocks blockMap = HDVoxelMap.getAssociatedBlocks(toBeAddedBlock.method_26204());

        // Two class_2482 states with different field_11501 values become the full block. Equal
        // values fall through every later check and return null.
        if (existingState.method_26204() instanceof class_2482 && toBeAddedBlock.method_26204() instanceof class_2482) {
            if (existingState.method_11654(class_2482.field_11501) != toBeAddedBlock.method_11654(class_2482.field_11501)) {
                return blockMap.full().method_9564();
            }
        }

        // Stair-on-stair combinations are delegated entirely to StairCombiner, whatever their
        // properties.
        if (existingState.method_26204() instanceof class_2510 && toBeAddedBlock.method_26204() instanceof class_2510) {
            return StairCombiner.combine(existingState, toBeAddedBlock);
        }

        // The two class_2482/class_2510 checks cover both pairings of field_11501 with field_11572
        // that yield a full block; the reverse-order checks below mirror them with the existing
        // and added roles swapped.
        if (existingState.method_26204() instanceof class_2482 && toBeAddedBlock.method_26204() instanceof class_2510) {
            if (existingState.method_11654(class_2482.field_11501) == class_2771.field_12679
                    && toBeAddedBlock.method_11654(class_2510.field_11572) == class_2760.field_12617) {
                return blockMap.full().method_9564();
            }
        }

        if (existingState.method_26204() instanceof class_2482 && toBeAddedBlock.method_26204() instanceof class_2510) {
            if (existingState.method_11654(class_2482.field_11501) == class_2771.field_12681
                    && toBeAddedBlock.method_11654(class_2510.field_11572) == class_2760.field_12619) {
                return blockMap.full().method_9564();
            }
        }

        if (existingState.method_26204() instanceof class_2510 && toBeAddedBlock.method_26204() instanceof class_2482) {
            if (existingState.method_11654(class_2510.field_11572) == class_2760.field_12617
                    && toBeAddedBlock.method_11654(class_2482.field_11501) == class_2771.field_12679) {
                return blockMap.full().method_9564();
            }
        }

        if (existingState.method_26204() instanceof class_2510 && toBeAddedBlock.method_26204() instanceof class_2482) {
            if (existingState.method_11654(class_2510.field_11572) == class_2760.field_12619
                    && toBeAddedBlock.method_11654(class_2482.field_11501) == class_2771.field_12681) {
                return blockMap.full().method_9564();
            }
        }

        return null;
    }

    /**
     * Re-textures a roof block by sampling three noises at the block's centre, scaled per axis.
     * Slabs always use the NS scales. Stairs use them only when field_11571 is field_11043 or
     * field_11035, and the EW scales otherwise.
     */
    private static class_2680 applyNoiseBasedRoofVariation(
            class_2680 blockState,
            int x, int y, int z,
            class_2338.class_2339 mutableBlockPos,
            NoiseInterface graniteNoise,
            NoiseInterface jungleNoise,
            NoiseInterface copperNoise,
            int scaleXNS, int scaleYNS, int scaleZNS,
            int scaleXEW, int scaleYEW, int scaleZEW,
            double noiseThreshold,
            boolean isSlab
    ) {
        boolean isNorthSouth;
        if (isSlab) {
            isNorthSouth = true;
        } else {
            class_2350 facing = blockState.method_11654(class_2510.field_11571);
            isNorthSouth = (facing == class_2350.field_11043 || facing == class_2350.field_11035);
        }

        int scaleX = isNorthSouth ? scaleXNS : scaleXEW;
        int scaleY = isNorthSouth ? scaleYNS : scaleYEW;
        int scaleZ = isNorthSouth ? scaleZNS : scaleZEW;

        // Example with enterAction's NS scales (1, 100, 10): block (4, 64, 20) samples at (4.5,
        // 0.645, 2.05), so the noise varies fastest along x and barely along y.
        double posX = (x + 0.5) / scaleX;
        double posY = (y + 0.5) / scaleY;
        double posZ = (z + 0.5) / scaleZ;

        class_2680 result = blockState;

        NoiseInterface[] noiseInterfaces = {graniteNoise, jungleNoise, copperNoise};
        class_2248[] replacementBlocks = {class_2246.field_10474, class_2246.field_10334, class_2246.field_27137};

        // Noises are tried in order, and each one at or below the threshold applies its family on
        // top of the current result. When several pass, the last applicable replacement wins. A
        // null replacement keeps the previous state.
        for (int i = 0; i < noiseInterfaces.length; i++) {
            if (noiseInterfaces[i].evaluate(posX, posY, posZ) <= noiseThreshold) {
                FamilyMap.AxiomBlockFamily family = FamilyMap.getFamilyForBase(replacementBlocks[i]);
                if (family != null) {
                    // Moves the caller's shared mutable position to (x, y, z) as a side effect;
                    // processMergedBlock resets it again before using it.
                    class_2680 replacement = FamilyMap.typeReplace(
                            result,
                            family,
                            mutableBlockPos.method_10103(x, y, z),
                            class_310.method_1551().field_1687
                    );
                    if (replacement != null) {
                        result = replacement;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only flags the work; the rebuild runs at the end of the next render, so several changes in
     * one frame cost a single rebuild.
     */
    public void markCutoutDirty() {
        this.cutoutNeedsRecalculation = true;
    }

    /**
     * Clears the flag before the work, so a markCutoutDirty issued during this rebuild still
     * schedules another one. The union is copied in list order, so later objects overwrite earlier
     * ones at shared positions.
     */
    private void rebuildCutout() {
        this.cutoutNeedsRecalculation = false;
        this.unifiedPrototypeRegion.clear();

        prototypeObjects.forEach(prototypeObject -> {
            ChunkedBlockRegion chunkedBlockRegion = prototypeObject.chunkedBlockRegion;
            ChunkedBlockRegion unifiedPrototypeRegion = this.unifiedPrototypeRegion;
            Objects.requireNonNull(unifiedPrototypeRegion);
            chunkedBlockRegion.forEachEntry(((x, y, z, block) -> unifiedPrototypeRegion.addBlock(x, y, z, block)));
        });

        updateCutoutWithPreview();
    }

    /**
     * Hides world blocks under both the prototype union and the asset preview. When both are
     * empty, the override is released rather than fed an empty set; otherwise it is acquired once
     * and updated with the full position set.
     */
    private void updateCutoutWithPreview() {
        PositionSet positionSet = new PositionSet();

        unifiedPrototypeRegion.forEachEntry((x, y, z, block) -> positionSet.add(x, y, z));
        assetBlockRegion.forEachEntry((x, y, z, block) -> positionSet.add(x, y, z));

        if (positionSet.isEmpty()) {
            if (cutout) {
                ChunkRenderOverrider.release("Prototype Tool");
                cutout = false;
            }
            return;
        }

        if (!cutout) {
            DBToolsClient.LOGGER.warn("updateCutoutWithPreview acquired");

            ChunkRenderOverrider.acquire("Prototype Tool");
            cutout = true;
        }

        ChunkRenderOverrider.cutoutBoolean(positionSet, class_2338.field_10980);
    }

    /**
     * Adds one prototype block to the merged result in three stages. First it tries to combine
     * with what earlier objects already put there, then with the block in the world. Otherwise it
     * places the block only if it passes shouldReplaceExisting against both. Example: a stair
     * landing on a stair from an earlier object is replaced by StairCombiner's output.
     */
    private void processMergedBlock(
            int x, int y, int z,
            class_2680 toBeAddedBlock,
            ChunkedBlockRegion mergedBlockRegion,
            class_638 level,
            class_2338.class_2339 mutableBlockPos
    ) {
        // Both lookups below read through this position, so it must be set before either of them.
        mutableBlockPos.method_10103(x, y, z);
        class_2680 existingStateFinalRegion = mergedBlockRegion.method_8320(mutableBlockPos);
        class_2680 mergedWithRegion = tryMergeBlocks(existingStateFinalRegion, toBeAddedBlock);
        if (mergedWithRegion != null) {
            mergedBlockRegion.addBlock(x, y, z, mergedWithRegion);
            return;
        }

        // A merge with the world block is written over anything an earlier object put at this
        // position.
        class_2680 existingStateLevel = level.method_8320(mutableBlockPos);
        class_2680 mergedWithLevel = tryMergeBlocks(existingStateLevel, toBeAddedBlock);
        if (mergedWithLevel != null) {
            mergedBlockRegion.addBlock(x, y, z, mergedWithLevel);
            return;
        }

        // A block answering method_26215 is never written, so empty cells in a prototype cannot
        // erase earlier objects or world blocks.
        if (!toBeAddedBlock.method_26215() &&
                shouldReplaceExisting(this.keepExisting, existingStateLevel, toBeAddedBlock) &&
                shouldReplaceExisting(this.keepExisting, existingStateFinalRegion, toBeAddedBlock)) {
            mergedBlockRegion.addBlock(x, y, z, toBeAddedBlock);
        }
    }

    /**
     * Writes each hollow-flagged object's interior region over the merged result. It runs after
     * all merging, so these blocks override whatever was merged there. Object types other than
     * House, Tower and ModularHouse are skipped even when flagged.
     */
    private void hollowOutRegion(ChunkedBlockRegion region, class_638 level) {
        for (PrototypeObject prototypeObject : prototypeObjects) {
            if (!prototypeObject.isHollowRegion()) continue;

            ChunkedBlockRegion hollowRegion = null;
            if (prototypeObject instanceof House house) {
                hollowRegion = house.calculateHollow();
            } else if (prototypeObject instanceof Tower tower) {
                hollowRegion = tower.calculateHollow();
            } else if (prototypeObject instanceof ModularHouse modularHouse) {
                hollowRegion = modularHouse.calculateHollow();
            }

            if (hollowRegion != null) {
                Objects.requireNonNull(region);
                hollowRegion.forEachEntry((x, y, z, block) -> region.addBlock(x, y, z, block));
            }
        }
    }

    /**
     * Releases the render override and empties the union. The object list, selection and history
     * are left as they are.
     */
    public void reset() {
        if (compactAssetBrowser != null) {
            compactAssetBrowser.cleanup();
        }

        if (cutout) {
            ChunkRenderOverrider.release("Prototype Tool");
            cutout = false;
        }
        cutoutNeedsRecalculation = false;
        unifiedPrototypeRegion.clear();
    }

    /**
     * Per-frame entry point. It marks the cutout dirty on any history change, draws either the
     * target overlay or the live asset preview depending on mode, then draws every object and the
     * union. The rebuild happens last, so its result first shows on the next frame.
     */
    public void render(AxiomWorldRenderContext rc) {
        int currentHistoryIndex = history.getCurrentIndex();
        if (currentHistoryIndex != lastHistoryIndex) {
            lastHistoryIndex = currentHistoryIndex;
            markCutoutDirty();
        }

        boolean shouldShowPreview = false;

        if (PrototypeModeManager.getCurrentMode() != PrototypeModeManager.NO_MODE) {
            RayCaster.RaycastResult result = getHitResult();

            // Non-asset modes, and asset mode with live preview off, draw only a one-block overlay
            // at the target.
            if (PrototypeModeManager.getCurrentMode() != PrototypeModeManager.MODE_ASSET) {
                class_2338 hitResult = getBlocksPosResult(result);
                if (hitResult != null) {
                    if (useRelativePosition) {
                        Tool.renderRaycastOverlay(rc, result.blockPos().method_10093(result.direction()));
                    } else {
                        Tool.renderRaycastOverlay(rc, result);
                    }
                }
            } else if (buildAsset != null) {
                // With live preview on, the asset is re-pasted into the preview region every frame
                // at the current hit.
                if (liveAssetPreview && result != null) {
                    setAssetPreviewRegion(result);
                    assetBlockRegion.render(rc, class_243.field_1353, opacity[0], 0f);
                    shouldShowPreview = true;
                } else {
                    class_2338 hitResult = getBlocksPosResult(result);
                    if (hitResult != null) {
                        if (useRelativePosition) {
                            Tool.renderRaycastOverlay(rc, result.blockPos().method_10093(result.direction()));
                        } else {
                            Tool.renderRaycastOverlay(rc, result);
                        }
                    }
                }
            }
        }

        // Drops a stale preview on the first frame it is no longer shown and recomputes the
        // cutout, so the world beneath reappears.
        if (!shouldShowPreview && !assetBlockRegion.isEmpty()) {
            assetBlockRegion.clear();
            updateCutoutWithPreview();
        }

        if (!prototypeObjects.isEmpty()) {
            class_243 lookDirection = Tool.getLookDirection();
            boolean isLeftDown = Tool.isMouseDown(0);
            boolean isCtrlDown = EditorUI.isCtrlOrCmdDown();
            // Gizmos are hidden while the editor UI is active and Ctrl/Cmd is held, or when the
            // Display Gizmos setting is off.
            boolean showGizmo = (!EditorUI.isActive() || !isCtrlDown) && displayGizmos;

            for (PrototypeObject prototypeObject : prototypeObjects) {
                if (prototypeObject == currentlySelected) {
                    prototypeObject.renderSelected(lookDirection, isLeftDown, isCtrlDown, showGizmo, rc);
                } else {
                    prototypeObject.renderDeselected(lookDirection, isLeftDown, isCtrlDown, showGizmo, rc);
                }
            }

            unifiedPrototypeRegion.render(rc, class_243.field_1353, opacity[0], 0f);
        }

        if (cutoutNeedsRecalculation) {
            rebuildCutout();
        }
    }

    /**
     * Always targets the neighbour of the hit block on the hit face, regardless of
     * useRelativePosition. When auto-rotating, an x face offset of +1 or -1 gives 1 or 3, a z
     * offset of +1 or -1 gives 0 or 2, and a face with neither gives 0. The user rotation is then
     * subtracted.
     */
    public void setAssetPreviewRegion(RayCaster.RaycastResult result) {
        class_2338 blockPos = getBlocksPosResult(result);
        if (blockPos == null) return;
        blockPos = blockPos.method_10093(result.direction());
        if (assetAutoRotate) {
            int offsetX = result.getDirection().method_10148();
            int offsetZ = result.getDirection().method_10165();
            if (offsetX != 0) assetRotation = offsetX > 0 ? 1 : 3;
            if (offsetZ != 0) assetRotation = offsetZ > 0 ? 0 : 2;
            if (offsetX == 0 && offsetZ == 0) assetRotation = 0;
            assetRotation -= assetUserRotation;
        } else {
            assetRotation = assetUserRotation;
        }
        // Wraps back into 0..3. Example: x offset -1 gives 3, minus user rotation 1 gives 2. An x
        // offset of +1 gives 1, minus user rotation 3 gives -2, which becomes 2.
        assetRotation = assetRotation > 3 ? assetRotation - 4 : assetRotation;
        assetRotation = assetRotation < 0 ? assetRotation + 4 : assetRotation;
        // The offset position is where the stamp lands; the plain target position is passed as the
        // second coordinate set.
        StampPlacement placement = new StampPlacement(
                assetTransformedBlockRegions.getBlocks(assetRotation, assetFlipX, assetFlipZ),
                assetTransformedBlockRegions.getBlockEntities(assetRotation, assetFlipX, assetFlipZ),
                assetTransformedBlockRegions,
                assetRotation,
                assetFlipX,
                assetFlipZ,
                blockPos.method_10263() + assetOffset[0],
                blockPos.method_10264() + assetOffset[1],
                blockPos.method_10260() + assetOffset[2],
                blockPos.method_10263(),
                blockPos.method_10264(),
                blockPos.method_10260()
        );
        // Cleared first so blocks from the previous frame's position do not linger. The
        // constant-true mask lets every position through, and keepExisting still filters against
        // the world.
        assetBlockRegion.clear();
        assetBlockEntities.clear();
        MaskElement mask = new ConstantMaskElement(true);
        MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);
        placement.pasteInto(assetBlockRegion, assetBlockEntities, maskContext, mask, keepExisting);
        updateCutoutWithPreview();
    }

    /**
     * Section order is fixed: general settings, then mode buttons, then the asset panel (asset
     * mode only), then the selected object's settings.
     */
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("dbtools: Prototype Tool");

        displayGeneralSettings();
        displayModes();
        displayBlueprintSettings();
        displayObjectSettings();
    }

    /**
     * Shown only in asset mode. Without an asset, it offers the theme picker and browsers. With an
     * asset, it shows the thumbnail, name, block count, offset and flags. Clicking the thumbnail
     * unloads the asset so another can be chosen, and right-clicking opens a remove menu.
     */
    private void displayBlueprintSettings() {
        boolean reselectBuildAsset = false;
        boolean openCtxMenu = false;

        if (PrototypeModeManager.getCurrentMode() != PrototypeModeManager.MODE_ASSET) {
            return;
        }

        DBToolsImGuiHelper.setupBorder();

        if (buildAsset == null) {
            String[] themeNames = ThemeType.getDisplayNames();
            // selectedThemeIndex must stay within the names returned by getDisplayNames, since it
            // indexes that array directly.
            String currentTheme = themeNames[selectedThemeIndex];

            if (ImGui.beginCombo("Theme", currentTheme)) {
                for (int i = 0; i < themeNames.length; i++) {
                    final boolean isSelected = (selectedThemeIndex == i);
                    if (ImGui.selectable(themeNames[i], isSelected)) {
                        selectedThemeIndex = i;
                        compactAssetBrowser.setTheme(ThemeType.getTheme(selectedThemeIndex));
                    }
                    if (isSelected) {
                        ImGui.setItemDefaultFocus();
                    }
                }
                ImGui.endCombo();
            }

            UIHelper.separator();

            // Gives the browser a theme on first display, before the user has touched the combo.
            if (compactAssetBrowser.getTheme() == null) {
                compactAssetBrowser.setTheme(ThemeType.getTheme(selectedThemeIndex));
            }

            compactAssetBrowser.render();

            UIHelper.separator();

            // The button is evaluated first, so it is always drawn. Without CAN_IMPORT_BLOCKS, a
            // click is simply ignored.
            if (ImGui.button("Load from Blueprint Browser", ImGui.calcItemWidth(), 0) &&
                    AxiomClient.hasPermission(AxiomPermission.CAN_IMPORT_BLOCKS)) {
                BlueprintBrowserWindow.open(this::setAssetCallback, false);
            }
        } else {
            ImGui.pushID("##SelectAsset");
            // The UV corners (0,1) to (1,0) draw the thumbnail flipped vertically.
            reselectBuildAsset = ImGui.imageButton("##OpenAsset",
                    buildAsset.thumbnailTextureId(), 64f, 64f, 0f, 1f, 1f, 0f);
            openCtxMenu = ImGui.isItemClicked(1);

            ImGui.sameLine();
            ImGui.beginGroup();
            String name = buildAsset.name();
            boolean blankName = name.isBlank();
            String displayName = !blankName ? name : AxiomI18n.get("axiom.editorui.window.blueprint_browser.unnamed_blueprint");
            String formattedCount = NumberFormat.getNumberInstance().format(buildAsset.blockRegion().count());
            String blockCount = AxiomI18n.get("axiom.editorui.window.clipboard.n_blocks", formattedCount);
            ImGui.text(displayName + " (" + blockCount + ")");
            ImGuiHelper.inputInt(AxiomI18n.get("axiom.tool.stamp.offset"), assetOffset);
            if (ImGui.button("Remove Asset", ImGui.calcItemWidth(), ImGui.getTextLineHeightWithSpacing())) {
                buildAsset = null;
                assetBlueprint = null;
                assetBlockRegion.clear();
                updateCutoutWithPreview();
            }
            ImGui.endGroup();

            ImGuiHelper.separatorWithText("Flags");

            // ImGui.checkbox here receives the value and returns true on the click, so each flag
            // below is flipped by hand when it returns true.
            if (ImGui.checkbox("Live Preview", liveAssetPreview)) {
                liveAssetPreview = !liveAssetPreview;
            }

            if (ImGui.checkbox(AxiomI18n.get("axiom.tool.shape.offset_when_placing"), assetOffsetWhenPlacing)) {
                assetOffsetWhenPlacing = !assetOffsetWhenPlacing;
            }

            if (ImGui.checkbox("Auto Rotate", assetAutoRotate)) {
                assetAutoRotate = !assetAutoRotate;
            }
            ImGuiHelper.tooltip("Disables auto rotation according to targeted surface");

            ImGui.popID();
        }

        DBToolsImGuiHelper.finishBorder();

        // Unloading is done after finishBorder, so every widget drawn in this frame still saw a
        // loaded asset. The browser appears on the next frame.
        if (reselectBuildAsset) {
            buildAsset = null;
            assetBlueprint = null;
            assetBlockRegion.clear();
            updateCutoutWithPreview();
        }
        if (openCtxMenu) {
            ImGui.openPopup("###ClipboardCtxMenu");
        }
        if (ImGuiHelper.beginPopup("###ClipboardCtxMenu")) {
            if (ImGui.menuItem("Remove Asset")) {
                buildAsset = null;
                assetBlueprint = null;
                assetBlockRegion.clear();
                updateCutoutWithPreview();
            }
            ImGui.endPopup();
        }
    }

    /**
     * Accepts a blueprint only while this tool is the active tool, and returns whether it was
     * taken. Offsets reset to zero except y, which becomes half the asset's height. Example: block
     * region y from 0 to 9 gives maxY 10, so the y offset is 10 / 2 = 5. Rotation and flips carry
     * over from the previous asset.
     */
    private boolean setAssetCallback(Blueprint blueprint) {
        if (ToolManager.isToolActive() && ToolManager.getCurrentTool() instanceof PrototypeTool) {
            this.assetBlueprint = blueprint;
            this.buildAsset = new ClipboardObject.FromBlueprint(blueprint);
            int minY = Objects.requireNonNull(buildAsset.blockRegion().min()).method_10264();
            int maxY = Objects.requireNonNull(buildAsset.blockRegion().max()).method_10264() + 1;
            Arrays.fill(this.assetOffset, 0);
            this.assetOffset[1] = Math.abs(maxY - minY) / 2;
            this.assetTransformedBlockRegions = new TransformedBlockRegions(buildAsset.blockRegion(), buildAsset.blockEntities());
            return true;
        }
        return false;
    }

    private void displayGeneralSettings() {
        DBToolsImGuiHelper.setupBorder();

        // Clamped after the slider in case it writes a value outside 0..1.
        ImGui.sliderFloat("Render Opacity", opacity, 0.0F, 1.0F);
        if (opacity[0] < 0.0F) opacity[0] = 0.0F;
        if (opacity[0] > 1.0F) opacity[0] = 1.0F;

        if (ImGui.checkbox("Use Relative Position", useRelativePosition)) {
            useRelativePosition = !useRelativePosition;
        }
        ImGuiHelper.tooltip("Places objects one block away from target in raycast direction");

        if (ImGui.checkbox("Display Gizmos", displayGizmos)) {
            displayGizmos = !displayGizmos;
        }

        if (ImGui.checkbox(AxiomI18n.get("axiom.editorui.window.clipboard.placement_options.keep_existing"), keepExisting)) {
            keepExisting = !keepExisting;
        }

        // Broadcasts the new value to every existing object and makes it the default for new ones.
        // Per-object settings made earlier are overwritten.
        if (ImGui.checkbox("Hollow All", hollowRegion)) {
            hollowRegion = !hollowRegion;
            prototypeObjects.forEach(object -> object.setHollowRegion(hollowRegion));
        }
        ImGuiHelper.tooltip("Hollows out the interior - this sets it for all objects");

        if (ImGui.checkbox("Auto Texturing", autoTexturing)) {
            autoTexturing = !autoTexturing;
        }
        ImGuiHelper.tooltip("Applies noise-based variations to base blocks");

        DBToolsImGuiHelper.finishBorder();
    }

    /**
     * Lays out one icon button per prototype mode in a wrapping grid with manual cursor placement.
     * When only one narrow column fits, button backgrounds are dropped and the selected or hovered
     * icon is drawn as coloured text instead.
     */
    private void displayModes() {
        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Modes");

        float available = ImGui.getWindowSizeX();
        float toolButtonSizeX = 42 * EditorUI.getUiScale();
        float toolButtonSizeY = 42 * EditorUI.getUiScale();
        ButtonSpacingSpec spec = ButtonSpacingSpec.calculate(available, toolButtonSizeX, PrototypeModeManager.getModes().size(), 8, true);

        boolean removeBackground = spec.buttonsPerRow() == 1 && spec.spacingX() <= 1f;
        int buttonsInRow = 0;
        float currentX = spec.spacingX() + ImGui.getStyle().getWindowPaddingX() * 2;
        float currentY = ImGui.getCursorPosY() + spec.spacingY();

        // ImGuiCol indices: 21 = Button, 22 = ButtonHovered, 23 = ButtonActive
        int buttonHoveredCol = ImGui.getColorU32(22);
        int buttonActiveCol = ImGui.getColorU32(23);

        for (int i = 0; i < PrototypeModeManager.getModes().size(); i++) {
            ImGui.setCursorPos(currentX, currentY);

            boolean pushedActiveCol = !removeBackground && i == PrototypeModeManager.getCurrentMode();
            if (pushedActiveCol) {
                ImGuiHelper.pushStyleColor(21, buttonActiveCol);
            }

            PrototypeMode mode = PrototypeModeManager.getModes().get(i);
            char icon = mode.iconChar();
            ImGui.pushID(i);

            ImGui.pushFont(DBToolsClient.icons, DBToolsClient.icons.getLegacySize());

            if (ImGui.button(String.valueOf(mode.iconChar()), toolButtonSizeX, toolButtonSizeY)) {
                // Switching to a different mode deselects first, so the old object's settings and
                // gizmos go away. Clicking the current mode does nothing.
                if (i != PrototypeModeManager.getCurrentMode()) {
                    deselect();
                    PrototypeModeManager.setCurrentToolIndex(i);
                }
            }

            ImGui.popFont();

            ImGui.popID();

            if (pushedActiveCol) {
                ImGuiHelper.popStyleColor();
            }

            if (removeBackground && (i == PrototypeModeManager.getCurrentMode() || ImGui.isItemHovered())) {
                ImGui.setCursorPos(
                        currentX + ImGui.getStyle().getFramePaddingX(),
                        currentY + ImGui.getStyle().getFramePaddingY()
                );
                ImGui.textColored(
                        i != PrototypeModeManager.getCurrentMode() && !ImGui.isItemActive() ? buttonHoveredCol : buttonActiveCol,
                        String.valueOf(icon)
                );
            }

            if (ImGui.isItemHovered()) {
                String text = mode.name();
                ImGui.beginTooltip();
                ImGui.text(text);
                ImGui.endTooltip();
            }

            // After buttonsPerRow buttons, the cursor moves to a new row; otherwise it steps right
            // by one button plus spacing.
            if (buttonsInRow + 1 >= spec.buttonsPerRow()) {
                currentX = spec.spacingX() + ImGui.getStyle().getWindowPaddingX() * 2;
                currentY += toolButtonSizeY + spec.spacingY();
                buttonsInRow = 0;
            } else {
                currentX += toolButtonSizeX + spec.spacingX();
                buttonsInRow++;
            }
        }

        DBToolsImGuiHelper.finishBorder();
    }

    /**
     * Shows the selected object's own options, the wall pattern popup for a pending tile, and a
     * clear button while a copied object is held.
     */
    private void displayObjectSettings() {
        if (currentlySelected != null) {
            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Object Settings");

            if (currentlySelected.isSelected()) {
                currentlySelected.displayImguiOptions();
            }

            DBToolsImGuiHelper.finishBorder();
        }

        // Opened once after a tile is picked; later frames keep it open until it is dismissed.
        if (wallPatternPopupRequested) {
            wallPatternPopupRequested = false;
            ImGui.openPopup("###WallPatternPicker");
        }

        // Any frame without an open popup or a selected modular house clears the pending tile.
        // Closing the popup, or selecting something else, therefore abandons the choice.
        if (currentlySelected instanceof ModularHouse house &&
                ImGuiHelper.beginPopup("###WallPatternPicker")) {
            List<PatternRegion> patterns = house.getTheme().getConfig().wallPatterns();
            Map<WallTileKey, Integer> overrides = house.getWallPatternOverrides();
            // Tiles without an override show pattern index 0, labelled Default.
            int currentIdx = overrides.getOrDefault(pendingWallTileKey, 0);

            ImGui.text(pendingWallTileKey.face().name() + " (" + pendingWallTileKey.tileAlong() + ", " + pendingWallTileKey.tileY() + ")");
            ImGui.separator();

            for (int i = 0; i < patterns.size(); i++) {
                String label = (i == 0) ? "Default" : "Variant " + i;
                // Picking a label stores its index as the override and clears the pending tile.
                // The break stops the loop after the popup is closed.
                if (ImGui.selectable(label, i == currentIdx)) {
                    house.setWallPatternOverride(pendingWallTileKey, i);
                    pendingWallTileKey = null;
                    ImGui.closeCurrentPopup();
                    break;
                }
            }

            ImGui.endPopup();
        } else {
            pendingWallTileKey = null;
        }

        if (copiedPrototypeObject != null) {
            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Clipboard");

            if (ImGui.button("Clear Prototype Clipboard")) {
                copiedPrototypeObject = null;
            }

            DBToolsImGuiHelper.finishBorder();
        }
    }

    /**
     * Replaces the object list with a snapshot and selects the given object, which may be null.
     * The list is refilled in place rather than reassigned, so other holders of prototypeObjects
     * keep seeing current contents. Every object is deselected first, so only the restored
     * selection is flagged.
     */
    public void restoreBlockRegion(List<PrototypeObject> prototypeObjects, PrototypeObject currentlySelected) {
        if (this.currentlySelected != null) {
            deselect();
        }

        this.prototypeObjects.clear();
        this.prototypeObjects.addAll(prototypeObjects);

        for (PrototypeObject object : this.prototypeObjects) {
            object.deselect();
        }

        select(currentlySelected);
        markCutoutDirty();
    }

    /**
     * Maps each editor action to its handler. Any action not listed reports NOT_HANDLED, so the
     * editor can handle it elsewhere.
     */
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        UserAction.ActionResult result = switch (action) {
            case CUT, DELETE -> cutDeleteAction();
            case UNDO -> undoAction();
            case REDO -> redoAction();
            case ROTATE_PLACEMENT -> rotateAction();
            case FLIP_PLACEMENT -> flipAction();
            case ENTER -> enterAction();
            case LEFT_MOUSE -> leftMouseAction(action, object);
            case RIGHT_MOUSE -> rightMouseAction();
            case COPY -> copyAction();
            case PASTE -> pasteAction();
            case ESCAPE -> escapeAction();
            case SCROLL -> scrollAction(action, object);
            default -> UserAction.ActionResult.NOT_HANDLED;
        };

        return result;
    }

    /**
     * Marks the cutout dirty at once instead of waiting for render to notice the index change.
     */
    private UserAction.ActionResult undoAction() {
        UserAction.ActionResult result = history.undo(this);
        markCutoutDirty();
        return result;
    }

    private UserAction.ActionResult redoAction() {
        UserAction.ActionResult result = history.redo(this);
        markCutoutDirty();
        return result;
    }

    /**
     * In asset mode, scrolling moves the stamp offset along the axis nearest the view direction.
     * The sign is chosen per direction, so that the nearest direction field_11043 lowers
     * assetOffset[2] by the scroll amount and field_11035 raises it. In other modes, the scroll
     * goes to the selected object, if any.
     */
    public UserAction.ActionResult scrollAction(UserAction action, Object object) {
        UserAction.ActionResult result = UserAction.ActionResult.NOT_HANDLED;
        if (PrototypeModeManager.getCurrentMode() == PrototypeModeManager.MODE_ASSET) {
            UserAction.ScrollAmount scrollObject = (UserAction.ScrollAmount) object;

            class_243 lookDirection = Tool.getLookDirection();
            if (lookDirection == null) return result;
            class_2350[] directions = PositionUtils.orderedByNearest(lookDirection);
            class_2350 mainDirection = directions[0];

            if (mainDirection != null) {
                switch (mainDirection) {
                    case field_11036 -> assetOffset[1] += scrollObject.scrollY();
                    case field_11033 -> assetOffset[1] -= scrollObject.scrollY();
                    case field_11043 -> assetOffset[2] -= scrollObject.scrollY();
                    case field_11035 -> assetOffset[2] += scrollObject.scrollY();
                    case field_11039 -> assetOffset[0] -= scrollObject.scrollY();
                    case field_11034 -> assetOffset[0] += scrollObject.scrollY();
                }
                result = UserAction.ActionResult.USED_STOP;
            }
        } else if (currentlySelected != null) {
            result = currentlySelected.callAction(action, object);
        }
        return result;
    }

    /**
     * The mode is always cleared. The action is consumed only when there was a selection to drop.
     */
    private UserAction.@NotNull ActionResult escapeAction() {
        PrototypeModeManager.clearCurrentMode();
        if (currentlySelected != null) {
            deselect();
            return UserAction.ActionResult.USED_STOP;
        }
        return UserAction.ActionResult.NOT_HANDLED;
    }

    /**
     * The selected object sees the click first, so its own handling takes priority over
     * reselection. Only with no mode active does the click then pick a wall tile on the selected
     * modular house, or select the topmost object whose blocks or gizmo are under the ray.
     */
    private UserAction.@NotNull ActionResult leftMouseAction(UserAction action, Object object) {
        if (currentlySelected != null) {
            if (currentlySelected.callAction(action, object) == UserAction.ActionResult.USED_STOP) {
                return UserAction.ActionResult.USED_STOP;
            }
        }

        if (PrototypeModeManager.getCurrentMode() == PrototypeModeManager.NO_MODE) {
            RayCaster.RaycastResult result = getHitResult();
            if (result != null && result.blockPos() != null) {
                class_2338 hitPos = result.blockPos();

                // A wall tile hit opens the pattern popup instead of changing the selection.
                if (currentlySelected instanceof ModularHouse selectedHouse) {
                    class_2680 stateInHouse = selectedHouse.chunkedBlockRegion.method_8320(hitPos);
                    if (!stateInHouse.method_26215()) {
                        WallTileKey tileKey = selectedHouse.detectWallTileHit(hitPos);
                        if (tileKey != null) {
                            pendingWallTileKey = tileKey;
                            wallPatternPopupRequested = true;
                            return UserAction.ActionResult.USED_STOP;
                        }
                    }
                }

                class_2338.class_2339 mutablePos = new class_2338.class_2339(hitPos.method_10263(), hitPos.method_10264(), hitPos.method_10260());
                int i = prototypeObjects.size() - 1;

                // Walks from the last object to the first, so the most recently added object under
                // the ray wins. Clicking the already selected object consumes the click without
                // reselecting it.
                while (i >= 0) {
                    PrototypeObject prototypeObject = prototypeObjects.get(i);
                    class_2680 state = prototypeObject.chunkedBlockRegion.method_8320(mutablePos);
                    if (!state.method_26215() || prototypeObject.isGizmoHovered()) {
                        if (prototypeObject != currentlySelected) {
                            select(prototypeObject);
                            PrototypeModeManager.clearCurrentMode();
                        }
                        return UserAction.ActionResult.USED_STOP;
                    } else {
                        i--;
                    }
                }
            }
        }
        return UserAction.ActionResult.NOT_HANDLED;
    }

    /**
     * Commits every prototype to the world as one change. BuildAsset blocks are copied as they
     * are, with no merging or replacement rules. Tower, House and ModularHouse blocks get optional
     * roof texturing, then go through processMergedBlock. Hollow interiors are applied last. Other
     * object types contribute no blocks.
     */
    private UserAction.@NotNull ActionResult enterAction() {
        PrototypeModeManager.clearCurrentMode();
        ChunkedBlockRegion mergedBlockRegion = new ChunkedBlockRegion();
        class_638 level = class_310.method_1551().field_1687;
        class_2338.class_2339 mutableBlockPos = new class_2338.class_2339();

        // Fresh random seeds on every commit, so the same prototype is textured differently each
        // time it is committed.
        VoronoiEdgesNoise noise = new VoronoiEdgesNoise(ThreadLocalRandom.current().nextLong(), 1F);
        VoronoiEdgesNoise noise1 = new VoronoiEdgesNoise(ThreadLocalRandom.current().nextLong(), 1F);
        VoronoiEdgesNoise noise2 = new VoronoiEdgesNoise(ThreadLocalRandom.current().nextLong(), 1F);

        // NS samples x at full frequency and y 100 times slower; EW is the mirror image along z. A
        // noise value at or below 0.059 triggers its replacement.
        int scaleXNS = 1, scaleYNS = 100, scaleZNS = 10;
        int scaleXEW = 100, scaleYEW = 10, scaleZEW = 1;
        double noiseThreshold = 0.059;

        for (PrototypeObject prototypeObject : prototypeObjects) {
            if (prototypeObject instanceof BuildAsset) {
                ChunkedBlockRegion chunkedBlockRegion = prototypeObject.chunkedBlockRegion;
                Objects.requireNonNull(mergedBlockRegion);
                chunkedBlockRegion.forEachEntry((x, y, z, block) -> mergedBlockRegion.addBlock(x, y, z, block));
                continue;
            }

            prototypeObject.chunkedBlockRegion.forEachEntry((x, y, z, block) -> {
                assert level != null;
                class_2680 toBeAdded = block;

                if (prototypeObject instanceof Tower || prototypeObject instanceof House || prototypeObject instanceof ModularHouse) {
                    if (autoTexturing) {
                        // Comparing default states matches any state of the theme's roof slab or
                        // stair block, whatever its orientation.
                        if (toBeAdded.method_26204().method_9564() == prototypeObject.getTheme().getConfig().slabRoof().method_26204().method_9564()) {
                            toBeAdded = applyNoiseBasedRoofVariation(
                                    toBeAdded, x, y, z, mutableBlockPos,
                                    noise, noise1, noise2,
                                    scaleXNS, scaleYNS, scaleZNS,
                                    scaleXEW, scaleYEW, scaleZEW,
                                    noiseThreshold, true
                            );
                        } else if (toBeAdded.method_26204().method_9564() == prototypeObject.getTheme().getConfig().stairRoof().method_26204().method_9564()) {
                            toBeAdded = applyNoiseBasedRoofVariation(
                                    toBeAdded, x, y, z, mutableBlockPos,
                                    noise, noise1, noise2,
                                    scaleXNS, scaleYNS, scaleZNS,
                                    scaleXEW, scaleYEW, scaleZEW,
                                    noiseThreshold, false
                            );
                        }
                    }

                    processMergedBlock(x, y, z, toBeAdded, mergedBlockRegion, level, mutableBlockPos);
                }
            });
        }

        hollowOutRegion(mergedBlockRegion, level);

        // Passes the keepExisting choice into the world history entry as its modifier flag.
        int modifiers = keepExisting ? HistoryEntry.MODIFIER_KEEP_EXISTING : 0;
        String countString = NumberFormat.getInstance().format(mergedBlockRegion.count());
        String historyDescription = AxiomI18n.get("axiom.history_description.placed", countString);
        // The undo operation gets its own copy of the list, because the live list is cleared just
        // below.
        createBlockRegionUndoOperation operation = new createBlockRegionUndoOperation(new ArrayList<>(prototypeObjects), this.currentlySelected);
        RegionHelper.pushBlockRegionChange(mergedBlockRegion, null, historyDescription, modifiers, operation);
        history.pushEntry(new PushBlockRegionEntry<>());

        // After the commit, the tool starts empty: no objects, no selection, and a pending cutout
        // rebuild that releases the override.
        prototypeObjects.clear();
        deselect();
        markCutoutDirty();
        return UserAction.ActionResult.USED_STOP;
    }

    /**
     * Rotates the selected object; with no selection but an asset loaded, it advances the asset's
     * user rotation. The action is consumed even when neither applies.
     */
    private UserAction.@NotNull ActionResult rotateAction() {
        if (currentlySelected != null) {
            PrototypeModeManager.clearCurrentMode();
            currentlySelected.rotate();
        } else if (buildAsset != null) {
            if (assetUserRotation == 3) assetUserRotation = 0;
            else assetUserRotation++;
        }
        return UserAction.ActionResult.USED_STOP;
    }

    /**
     * Flips along the axis of the direction nearest the view. When the tool reports no look
     * direction, it falls back to method_5720 of the camera entity. The selected object takes
     * precedence over the loaded asset.
     */
    private UserAction.@NotNull ActionResult flipAction() {
        if (currentlySelected != null) {
            PrototypeModeManager.clearCurrentMode();
            class_243 lookDirection = Tool.getLookDirection();
            if (lookDirection == null) {
                assert class_310.method_1551().method_1560() != null;
                lookDirection = class_310.method_1551().method_1560().method_5720();
            }
            class_2350 direction = PositionUtils.orderedByNearest(lookDirection)[0];
            currentlySelected.flip(direction.method_10166());
        } else if (buildAsset != null) {
            class_243 lookDirection = Tool.getLookDirection();
            if (lookDirection == null) {
                assert class_310.method_1551().method_1560() != null;
                lookDirection = class_310.method_1551().method_1560().method_5720();
            }
            class_2350 direction = PositionUtils.orderedByNearest(lookDirection)[0];
            flip(direction.method_10166());
        }
        return UserAction.ActionResult.USED_STOP;
    }

    /**
     * Flips are stored in the asset's own frame. At rotation 1 or 3, the two horizontal flags swap
     * roles. Example: rotation 1 with axis field_11048 toggles assetFlipZ. Axes other than these
     * two are ignored.
     */
    public void flip(class_2350.class_2351 axis) {
        switch (axis) {
            case field_11048 -> {
                if (this.assetRotation != 1 && this.assetRotation != 3) assetFlipX = !assetFlipX;
                else assetFlipZ = !assetFlipZ;
            }
            case field_11051 -> {
                if (this.assetRotation != 1 && this.assetRotation != 3) assetFlipZ = !assetFlipZ;
                else assetFlipX = !assetFlipX;
            }
        }
    }

    /**
     * Bridges lose only their selected segment and are removed once empty; any other selected
     * object is removed whole. Each removal records the object and its list index. Only BuildAsset
     * removal marks the cutout at once; other removals are picked up when render sees the history
     * index change.
     */
    private UserAction.@NotNull ActionResult cutDeleteAction() {
        PrototypeModeManager.clearCurrentMode();
        if (!prototypeObjects.isEmpty() && currentlySelected != null) {
            boolean isBuildAsset = currentlySelected instanceof BuildAsset;

            if (currentlySelected instanceof Bridge bridge) {
                bridge.deleteSelectedBridgeSegment();
                if (bridge.isEmpty()) {
                    history.pushEntry(new DeleteObjectEntry(currentlySelected, prototypeObjects.indexOf(currentlySelected)));
                    prototypeObjects.remove(currentlySelected);
                    deselect();
                }
            } else {
                history.pushEntry(new DeleteObjectEntry(currentlySelected, prototypeObjects.indexOf(currentlySelected)));
                prototypeObjects.remove(currentlySelected);
                deselect();
            }

            if (isBuildAsset) {
                markCutoutDirty();
            }
        }
        return UserAction.ActionResult.USED_CONT;
    }

    /**
     * Tells the object only if it still reports itself selected, and always clears the field.
     */
    public void deselect() {
        if (currentlySelected != null && currentlySelected.isSelected()) {
            currentlySelected.deselect();
        }
        this.currentlySelected = null;
    }

    /**
     * Passing null just deselects, leaving no selection.
     */
    public void select(PrototypeObject object) {
        deselect();

        currentlySelected = object;
        if (currentlySelected != null) {
            currentlySelected.select();
        }
    }

    /**
     * Stores a copy, so later edits to the selected object do not change what gets pasted.
     */
    private UserAction.ActionResult copyAction() {
        if (currentlySelected != null) {
            copiedPrototypeObject = currentlySelected.copy();
            return UserAction.ActionResult.USED_CONT;
        }
        return UserAction.ActionResult.NOT_HANDLED;
    }

    /**
     * Pastes a fresh copy at the target block, chosen by the same relative-position rule as
     * placement. The copy is added, selected and recorded as one add. The current mode is left
     * unchanged.
     */
    private UserAction.ActionResult pasteAction() {
        RayCaster.RaycastResult result = getHitResult();
        if (result == null) return UserAction.ActionResult.NOT_HANDLED;
        class_2338 hitResult = useRelativePosition ? result.blockPos().method_10093(result.direction()) : result.blockPos();
        if (copiedPrototypeObject != null && hitResult != null) {
            PrototypeObject prototypeObject = copiedPrototypeObject.copy();
            prototypeObject.setPosition(new int[]{hitResult.method_10263(), hitResult.method_10264(), hitResult.method_10260()});
            prototypeObjects.add(prototypeObject);
            select(prototypeObject);
            history.pushEntry(new AddObjectEntry(prototypeObject));
            if (prototypeObject instanceof BuildAsset) {
                markCutoutDirty();
            }
            return UserAction.ActionResult.USED_CONT;
        }
        return UserAction.ActionResult.NOT_HANDLED;
    }

    /**
     * Creates an object of the current mode at the target. A change in list size tells whether
     * anything was added; asset mode without an asset adds nothing. After a non-asset placement,
     * the new object is selected and the mode ends. Asset mode stays active so the stamp can be
     * placed repeatedly.
     */
    private UserAction.ActionResult rightMouseAction() {
        UserAction.ActionResult actionResult = UserAction.ActionResult.NOT_HANDLED;
        int oldSize = prototypeObjects.size();

        RayCaster.RaycastResult result = getHitResult();
        if (result == null) return UserAction.ActionResult.NOT_HANDLED;
        class_2338 hitResult;
        if (useRelativePosition) hitResult = result.blockPos().method_10093(result.direction());
        else hitResult = result.blockPos();
        if (hitResult != null) {
            // Mode indices: 0 = house, 1 = tower, 2 = asset, 3 = modular house
            switch (PrototypeModeManager.getCurrentMode()) {
                case 0: {
                    House house = getHouse(hitResult);
                    prototypeObjects.add(house);
                    history.pushEntry(new AddObjectEntry(house));
                    break;
                }
                case 1: {
                    Tower tower = getTower(hitResult);
                    prototypeObjects.add(tower);
                    history.pushEntry(new AddObjectEntry(tower));
                    break;
                }
                case 2: {
                    if (buildAsset == null) break;
                    // Passes the raw hit, since getBuildAsset always uses the hit face's neighbour
                    // and applies the stamp offset itself, regardless of useRelativePosition.
                    BuildAsset blueprint = getBuildAsset(result);
                    prototypeObjects.add(blueprint);
                    history.pushEntry(new AddObjectEntry(blueprint));
                    markCutoutDirty();
                    break;
                }
                case 3: {
                    ModularHouse modularHouse = getModularHouse(hitResult);
                    prototypeObjects.add(modularHouse);
                    history.pushEntry(new AddObjectEntry(modularHouse));
                    break;
                }
            }
            if (oldSize != prototypeObjects.size()) {
                if (PrototypeModeManager.getCurrentMode() != PrototypeModeManager.MODE_ASSET) {
                    select(prototypeObjects.get(prototypeObjects.size() - 1));
                    PrototypeModeManager.clearCurrentMode();
                }
                actionResult = UserAction.ActionResult.USED_STOP;
            }
        }
        return actionResult;
    }

    /**
     * Bakes the current asset rotation and flips into the object. Example: a hit at (10, 64, 5)
     * whose face neighbour is (10, 65, 5), with assetOffset (0, 5, 0), gives position (10, 70, 5).
     */
    private @NotNull BuildAsset getBuildAsset(RayCaster.RaycastResult result) {
        class_2338 blockPos = result.blockPos();
        blockPos = blockPos.method_10093(result.direction());
        int[] positionWithOffset = new int[]{
                blockPos.method_10263() + assetOffset[0],
                blockPos.method_10264() + assetOffset[1],
                blockPos.method_10260() + assetOffset[2]
        };
        return new BuildAsset(this, positionWithOffset, assetBlueprint, assetRotation, assetFlipX, assetFlipZ);
    }

    /**
     * Towers are anchored one block further along every axis than the target; houses and modular
     * houses use the target itself.
     */
    private @NotNull Tower getTower(class_2338 from) {
        return new Tower(new int[]{
                from.method_10263() + 1,
                from.method_10264() + 1,
                from.method_10260() + 1
        }, this, hollowRegion);
    }

    private @NotNull House getHouse(class_2338 from) {
        return new House(new int[]{
                from.method_10263(),
                from.method_10264(),
                from.method_10260()
        }, this, hollowRegion);
    }

    private @NotNull ModularHouse getModularHouse(class_2338 from) {
        return new ModularHouse(new int[]{
                from.method_10263(),
                from.method_10264(),
                from.method_10260()
        }, this, hollowRegion);
    }

    /**
     * Casts a fresh ray; the overload below reuses a result already taken.
     */
    public class_2338 getBlocksPosResult() {
        RayCaster.RaycastResult result = getHitResult();
        if (result != null) return result.getBlockPos();
        return null;
    }

    public class_2338 getBlocksPosResult(RayCaster.RaycastResult result) {
        if (result != null) return result.getBlockPos();
        return null;
    }

    /**
     * Builds a merged region of all prototypes on each call, so rays stop on prototype blocks as
     * if they were placed. render calls this every frame, so the cost grows with the total
     * prototype block count. No texturing or hollowing is applied, and BuildAsset blocks go
     * through the same merge rules as the others.
     */
    public RayCaster.RaycastResult getHitResult() {
        ChunkedBlockRegion mergedBlockRegion = new ChunkedBlockRegion();
        class_638 level = class_310.method_1551().field_1687;
        class_2338.class_2339 mutableBlockPos = new class_2338.class_2339();

        for (PrototypeObject prototypeObject : prototypeObjects) {
            prototypeObject.chunkedBlockRegion.forEachEntry((x, y, z, block) -> {
                assert level != null;
                processMergedBlock(x, y, z, block, mergedBlockRegion, level, mutableBlockPos);
            });
        }

        return raycastBlock(mergedBlockRegion);
    }

    /**
     * Returns null when there is no level, no camera entity or no look direction. The ray starts
     * at method_5836(1f) of the camera entity, and fluids count as hits only when both method_5799
     * and method_5771 are false.
     */
    private RayCaster.RaycastResult raycastBlock(ChunkedBlockRegion chunkedBlockRegion) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return null;

        class_1297 entity = class_310.method_1551().method_1560();
        if (entity == null) return null;

        class_243 view = Tool.getLookDirection();
        if (view == null) return null;

        class_243 start = entity.method_5836(1f);
        boolean includeFluids = !entity.method_5799() && !entity.method_5771();

        return BlockRegionRaycaster.raycast(level, start, view, includeFluids, chunkedBlockRegion);
    }

    public String name() {
        return "dbtools: Prototype Tool";
    }

    public void writeSettings(class_2487 compoundTag) {
    }

    public void loadSettings(class_2487 compoundTag) {
    }

    @Override
    public char iconChar() {
        return this.icon;
    }

    public String keybindId() {
        return "9";
    }

    public EnumSet<AxiomPermission> requiredPermissions() {
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }
}
