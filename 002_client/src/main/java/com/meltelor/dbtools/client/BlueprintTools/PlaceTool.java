/*
 * Previews the current clipboard at the block the player is looking at and places it as one
 * undoable change. Each frame, render raycasts the target, reloads cached clipboard data when the
 * clipboard's name changes, and works out rotation, flips and the scrolled offset. It then pastes
 * the transformed blocks into blockRegion, which is drawn as a pulsing preview. A click, Enter or
 * paste pushes that same blockRegion into history, so what gets placed is whatever the last render
 * built. Rotate, flip and scroll actions only change fields that the next render reads.
 */
package com.meltelor.dbtools.client.BlueprintTools;

import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.clipboard.Clipboard;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.elements.ConstantMaskElement;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.stamp.StampPlacement;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;
import com.moulberry.axiom.utils.PositionUtils;
import com.moulberry.axiom.utils.RegionHelper;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import com.moulberry.axiom.world_modification.HistoryEntry;

import imgui.ImGui;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_247;
import net.minecraft.class_2487;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public class PlaceTool implements Tool {

    /**
     * Overwritten every frame with the raised target position, so edits made in the options panel
     * do not last past the next render.
     */
    private final int[] position = new int[3];
    /**
     * Added to the placement origin; changed by scrolling or the options panel and zeroed whenever
     * a different clipboard is loaded.
     */
    private final int[] offset = new int[3];
    private final char iconChar;
    public int pasteModifiers = 0;
    private boolean livePreview = true;
    private boolean keepExisting = false;
    private boolean pasteAir = true;
    private boolean pasteEntities = true;

    private boolean prioritizeFullBlocks = true;
    private boolean includeNonSolid = false;
    private boolean autoRotate = true;
    /**
     * Quarter turns passed to the transform, kept in 0 to 3 by render.
     */
    private int rotation = 0;
    /**
     * Extra quarter turns chosen by the player, cycled 0 to 3 by ROTATE_PLACEMENT.
     */
    private int userRotation = 0;
    private boolean offsetWhenPlacing = false;
    private boolean flipX = false;
    private boolean flipZ = false;
    private StampPlacement placement;
    /**
     * Preview region rebuilt by each render and pushed as the change by pasteBlueprint.
     */
    private ChunkedBlockRegion blockRegion;
    private Long2ObjectMap<CompressedBlockEntity> blockEntities;
    private ClipboardObject clipboard;
    private ChunkedBlockRegion clipboardRegion;
    private Long2ObjectMap<CompressedBlockEntity> clipboardBlockEntities;
    /**
     * Built once per loaded clipboard and asked for rotated and flipped blocks every frame.
     */
    private TransformedBlockRegions transformedBlockRegions;
    private List<class_2487> entities;


    public PlaceTool(char iconChar) {
        this.iconChar = iconChar;
        this.pasteModifiers = HistoryEntry.MODIFIER_PASTE;
        this.blockRegion = new ChunkedBlockRegion();
        this.blockEntities = new Long2ObjectOpenHashMap<>();
    }


    @Override
    public void reset() {
        // Clearing the cached clipboard makes the next render reload it; blockRegion keeps its
        // last contents.
        clipboard = null;
        clipboardRegion = null;
        clipboardBlockEntities = null;
        entities = null;
        transformedBlockRegions = null;
    }

    @Override
    public void render(class_4184 camera, float partialTicks, long time, class_4587 guiGraphics, Matrix4f projection) {
        RayCaster.RaycastResult result = Tool.raycastBlock(false, this.includeNonSolid, Tool.defaultIncludeFluids());
        ClipboardObject localClipboard = Clipboard.INSTANCE.getClipboard();
        // With no hit or no clipboard the preview is emptied, so a paste places nothing.
        if (result == null || localClipboard == null) {
            blockRegion.clear();
            blockEntities.clear();
            return;
        }

        // Get location of hit
        class_2338 blockPos = result.blockPos();
        if (offsetWhenPlacing) {
            blockPos = blockPos.method_10093(result.direction());
        }

        // Regenerate buffers/clipboard if required
        if (clipboard == null || !Objects.equals(localClipboard.name(), clipboard.name())) {
            this.reset();
            Arrays.fill(offset, 0);
            Arrays.fill(position, 0);
            clipboard = localClipboard;
            clipboardRegion = clipboard.blockRegion();
            clipboardBlockEntities = clipboard.blockEntities();
            entities = clipboard.entities();

            transformedBlockRegions = new TransformedBlockRegions(clipboardRegion, clipboardBlockEntities);
        }

        class_2338 adjustedBlockPos = getAdjustedBlockPos(blockPos);

        if (autoRotate) {
            // The hit face picks the base rotation: positive X gives 1, negative X 3, positive Z
            // 0, negative Z 2, and a face with neither gives 0. userRotation is then subtracted,
            // so a negative-X face with userRotation 2 gives 3 - 2 = 1.
            int xOffset = result.getDirection().method_10148();
            int zOffset = result.getDirection().method_10165();
            if (xOffset != 0)
                rotation = xOffset > 0 ? 1 : 3;
            if (zOffset != 0)
                rotation = zOffset > 0 ? 0 : 2;
            if (xOffset == 0 && zOffset == 0)
                rotation = 0;
            rotation -= userRotation;
        } else {
            rotation = userRotation;
        }
        // Before wrapping the value lies in -3 to 3, or 0 to 3 when set by hand, so one add or
        // subtract of 4 is enough; for example 0 - 3 = -3 becomes 1.
        rotation = (rotation > 3) ? rotation - 4 : rotation;
        rotation = (rotation < 0) ? rotation + 4 : rotation;

        position[0] = adjustedBlockPos.method_10263();
        position[1] = adjustedBlockPos.method_10264();
        position[2] = adjustedBlockPos.method_10260();
        // The origin is the raised position plus offset, while the unraised hit position is passed
        // separately in the last three arguments.
        placement = new StampPlacement(transformedBlockRegions.getBlocks(rotation, flipX, flipZ),
                transformedBlockRegions.getBlockEntities(rotation, flipX, flipZ), this.transformedBlockRegions,
                rotation, flipX, flipZ,
                adjustedBlockPos.method_10263() + offset[0], adjustedBlockPos.method_10264() + offset[1], adjustedBlockPos.method_10260() + offset[2],
                blockPos.method_10263(), blockPos.method_10264(), blockPos.method_10260());

        // The region and block entity map are reused across frames, so they are emptied before the
        // new placement is written into them.
        blockRegion.clear();
        blockEntities.clear();
        // A mask that accepts every block lets the whole transformed clipboard into the preview.
        MaskElement mask = new ConstantMaskElement(true);
        MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);

        // Apply placement to the render buffers which store the AABBs to render; Paste Air and
        // Merge Blocks pick which pasted blocks they keep.
        ChunkedBlockRegion pasted = new ChunkedBlockRegion();
        placement.pasteInto(pasted, blockEntities, maskContext, mask);
        pasted.forEachEntry((x, y, z, state) -> {
            class_2680 existing = class_310.method_1551().field_1687.method_8320(new class_2338(x, y, z));
            if (state.method_26215() ? pasteAir && (!keepExisting || existing.method_26215())
                    : !prioritizeFullBlocks || mergeTakesNew(existing, state))
                blockRegion.addBlock(x, y, z, state);
            else
                blockEntities.remove(class_2338.method_10064(x, y, z));
        });

        // Render AABBs
        float pulse = (float) Math.sin((time / 1e6f / 50f) / 8f);
        // Turning live preview off only skips drawing; blockRegion is still rebuilt, so placing
        // still works.
        if (livePreview)
            blockRegion.render(camera, class_243.field_1353, guiGraphics, projection, 0.75f + (pulse * 0.25f), 0.3f - (pulse * 0.2f));
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        return switch (action) {
            // NOT_HANDLED leaves these actions to other handlers.
            case ESCAPE, CUT, DUPLICATE, COPY, DELETE, UNDO, REDO, SAVE, EXTRUDE, RIGHT_MOUSE, MIDDLE_MOUSE ->
                    UserAction.ActionResult.NOT_HANDLED;
            case LEFT_MOUSE, ENTER, PASTE -> {
                // Places whatever the last render put in blockRegion.
                this.pasteBlueprint();
                yield UserAction.ActionResult.USED_STOP;
            }
            case ROTATE_PLACEMENT -> {
                // Cycles 0, 1, 2, 3 and back to 0; takes effect on the next render.
                if (userRotation == 3) {
                    userRotation = 0;
                } else {
                    userRotation++;
                }
                yield UserAction.ActionResult.USED_STOP;
            }
            case FLIP_PLACEMENT -> {
                class_243 dir = Tool.getLookDirection();
                // Without a tool look direction, the camera entity's view vector is used; the axis
                // of the nearest direction decides which flag flips.
                if (dir == null) {
                    assert class_310.method_1551().method_1560() != null;
                    dir = class_310.method_1551().method_1560().method_5720();
                }
                class_2350 sorted = PositionUtils.orderedByNearest(dir)[0];
                flip(sorted.method_10166());
                yield UserAction.ActionResult.USED_STOP;
            }
            case SCROLL -> {
                // For SCROLL the action object must be a ScrollAmount, or the cast throws
                // ClassCastException.
                UserAction.ScrollAmount scrollObject = (UserAction.ScrollAmount) object;
                yield handleScroll(scrollObject.scrollY()) ? UserAction.ActionResult.USED_STOP : UserAction.ActionResult.NOT_HANDLED;
            }
        };
    }

    public boolean handleScroll(int scrollY) {
        if (this.blockRegion == null) return false;
        class_243 dir = Tool.getLookDirection();
        if (dir == null) return false;
        // Only the direction closest to the view is used: each of the six picks one offset
        // component and a sign, so a scroll moves the placement along the axis the player faces
        // most. Returns true even when no case matches.
        class_2350[] axisPriority = PositionUtils.orderedByNearest(dir);
        class_2350 sorted = axisPriority[0];
        if (sorted == null) return false;
        switch (sorted) {
            case field_11036 -> offset[1] += scrollY;
            case field_11033 -> offset[1] -= scrollY;
            case field_11043 -> offset[2] -= scrollY;
            case field_11035 -> offset[2] += scrollY;
            case field_11039 -> offset[0] -= scrollY;
            case field_11034 -> offset[0] += scrollY;
            default -> {
            }
        }
        return true;
    }

    public void pasteBlueprint() {
        // pasteModifiers is always passed; keepExisting adds the keep-existing history modifier
        // unless Merge Blocks has already applied it.
        int modifier = this.pasteModifiers | (this.keepExisting && !this.prioritizeFullBlocks ? HistoryEntry.MODIFIER_KEEP_EXISTING : 0);
        // The block count is formatted for the default locale and put into the history
        // description; an empty preview gives 0.
        String formatted = NumberFormat.getInstance().format(blockRegion.count());
        String message = AxiomI18n.get("axiom.history_description.placed", formatted);
        RegionHelper.pushBlockRegionChange(blockRegion, blockEntities, message, modifier);
    }

    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText(this.name());
        ClipboardObject localClipboard = Clipboard.INSTANCE.getClipboard();
        // Returning before setupBorder keeps every setupBorder paired with a finishBorder.
        if (localClipboard == null) {
            ImGui.text("Clipboard empty. \nPlease select a blueprint or copy a selection");
            return;
        }
        ImGuiHelper.setupBorder();

        ImGuiHelper.separatorWithText("Flags");

        // ImGui.checkbox returns true on the frame it is clicked, so each flag is flipped by hand.
        if (ImGui.checkbox("Live Preview", livePreview))
            livePreview = !livePreview;
        if (ImGui.checkbox(AxiomI18n.get("axiom.tool.shape.offset_when_placing"), offsetWhenPlacing))
            offsetWhenPlacing = !offsetWhenPlacing;
        if (ImGui.checkbox("Auto Rotate", autoRotate))
            autoRotate = !autoRotate;
        ImGuiHelper.tooltip("Disables auto rotation according to targeted surface");
        if (ImGui.checkbox("Include Non-Solid Blocks", includeNonSolid))
            includeNonSolid = !includeNonSolid;
        ImGuiHelper.tooltip("When checked, also includes flowers etc. as raytrace target");

        ImGuiHelper.finishBorder();
        ImGuiHelper.setupBorder();

        ImGuiHelper.separatorWithText("Coordinate Settings");

        // inputInt edits the arrays in place; position is replaced on the next render, while
        // offset changes persist.
        ImGuiHelper.inputInt(AxiomI18n.get("axiom.tool.box_select.position"), position);

        ImGuiHelper.inputInt(AxiomI18n.get("axiom.tool.stamp.offset"), offset);

        ImGuiHelper.finishBorder();
        ImGuiHelper.setupBorder();

        ImGuiHelper.separatorWithText("Paste Settings");

        if (ImGui.checkbox(AxiomI18n.get("axiom.editorui.window.clipboard.placement_options.keep_existing"), keepExisting))
            keepExisting = !keepExisting;
        ImGui.sameLine();
        if (ImGui.checkbox("Merge Blocks", prioritizeFullBlocks))
            prioritizeFullBlocks = !prioritizeFullBlocks;
        // The tooltip text depends on keepExisting because the merge rule inverts with it.
        if (keepExisting)
            ImGuiHelper.tooltip("""
               Merges new blocks with existing blocks based on block shape:
               If the new block completely overlaps the old block, the new block is used
               Otherwise, the old block is used
               (Inverts if Keep Existing is disabled)""");
        else
            ImGuiHelper.tooltip("""
                    Merges new blocks with existing blocks based on block shape:
                    If the old block completely overlaps the new block, the old block is used
                    Otherwise, the new block is used
                    (Inverts if Keep Existing is enabled)""");
        if (ImGui.checkbox(AxiomI18n.get("axiom.editorui.window.clipboard.placement_options.paste_air"), pasteAir))
            pasteAir = !pasteAir;
        ImGui.sameLine();
        // entities stays null until render first loads a clipboard, so the option is shown
        // disabled until then.
        if (entities != null && !entities.isEmpty()) {
            if (ImGui.checkbox("Paste Entities", pasteEntities)) {
                pasteEntities = !pasteEntities;
            }
        } else {
            ImGui.beginDisabled();
            ImGui.checkbox("Paste Entities", false);
            ImGui.endDisabled();
            ImGuiHelper.tooltip("Placement does not contain any entities", 512);
        }
        ImGuiHelper.finishBorder();
    }

    // Raises the target position by half the clipboard's height
    public class_2338 getAdjustedBlockPos(class_2338 blockPos) {
        // Needs clipboardRegion, which render loads before calling this. The raise is half of max
        // Y minus min Y, truncated: a min of 0 and a max of 9 lift by 4.
        int[] offsets = {clipboardRegion.min().method_10264()};
        int[] heights = {clipboardRegion.max().method_10264()};
        return blockPos.method_10069(0, (heights[0] - offsets[0]) / 2, 0);
    }

    // Merge Blocks: over a block of the world, the pasted block is kept when its shape covers the
    // existing one and not the reverse; with neither or both covering, Keep Existing decides.
    private boolean mergeTakesNew(class_2680 existing, class_2680 pasted) {
        if (existing.method_26215()) return true;
        class_265 existingShape = existing.method_26218(class_2682.field_12294, class_2338.field_10980);
        class_265 pastedShape = pasted.method_26218(class_2682.field_12294, class_2338.field_10980);
        boolean pastedCovers = !class_259.method_1074(existingShape, pastedShape, class_247.field_16893);
        boolean existingCovers = !class_259.method_1074(pastedShape, existingShape, class_247.field_16893);
        return pastedCovers != existingCovers ? pastedCovers : !keepExisting;
    }

    public void flip(class_2350.class_2351 axis) {
        switch (axis) {
            // On rotations 1 and 3 a quarter turn swaps the clipboard's horizontal axes, so the
            // other flag must flip for the mirror to follow the world axis; any other axis is
            // ignored.
            case field_11048 -> {
                if (rotation == 1 || rotation == 3)
                    flipZ = !flipZ;
                else
                    flipX = !flipX;
            }
            case field_11051 -> {
                if (rotation == 1 || rotation == 3)
                    flipX = !flipX;
                else
                    flipZ = !flipZ;
            }
            default -> {
            }
        }
    }

    @Override
    public String name() {
        return "DBTools: Place";
    }

    @Override
    public char iconChar() {
        return iconChar;
    }

    @Override
    public void writeSettings(class_2487 nbtCompound) {
    }

    @Override
    public void loadSettings(class_2487 nbtCompound) {
    }

    @Override
    public String keybindId() {
        return "";
    }

    @Override
    public java.util.EnumSet<AxiomPermission> requiredPermissions() {
        return EnumSet.of(
                AxiomPermission.TOOL,
                AxiomPermission.BUILD_SECTION
        );
    }
}
