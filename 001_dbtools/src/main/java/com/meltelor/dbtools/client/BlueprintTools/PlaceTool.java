/*
 * Previews the current clipboard as a ghost blueprint at the block under the crosshair and pastes
 * it on demand. Each frame, render raycasts the target, reloads cached transforms when the
 * clipboard name changes, works out rotation and flips, and fills blockRegion with the transformed
 * blocks. pasteBlueprint pushes whatever the latest render left in blockRegion and blockEntities,
 * so a paste reflects the last drawn preview. callAction routes keys, scrolling and mouse input
 * into offset, userRotation and the flip flags, which the next render reads back.
 */
package com.meltelor.dbtools.client.BlueprintTools;

import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.clipboard.Clipboard;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.elements.ConstantMaskElement;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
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
import java.util.Arrays;
import java.util.EnumSet;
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

import org.jetbrains.annotations.NotNull;

@Environment(EnvType.CLIENT)
public class PlaceTool implements Tool {

    /**
     * Last computed anchor, written by render every frame, so edits made through the options panel
     * last only until the next frame.
     */
    private final int[] position = new int[3];
    /**
     * User nudge added to the anchor; changed by scrolling or the options panel and cleared to
     * zeros whenever a different clipboard is loaded.
     */
    private final int[] offset = new int[3];
    private final char iconChar;
    public int pasteModifiers;
    private boolean livePreview = true;
    private boolean keepExisting = false;
    private boolean pasteAir = true;
    private boolean prioritizeFullBlocks = true;
    private boolean includeNonSolid = false;
    private boolean autoRotate = true;

    private int rotation = 0; // Rotation in 90° steps, i.e. 0 to 3

    private int userRotation = 0; // Rotation by user overriding autorotate in 90° steps, i.e. 0 to 3
    private boolean offsetWhenPlacing = false;
    private boolean flipX = false, flipZ = false;
    /**
     * Preview buffer reused across frames; render clears and refills it, and pasteBlueprint
     * submits its current contents.
     */
    private final ChunkedBlockRegion blockRegion;
    private final Long2ObjectMap<CompressedBlockEntity> blockEntities;
    /**
     * Clipboard whose transforms are cached in transformedBlockRegions; render compares its name
     * with the live clipboard to spot a change.
     */
    private ClipboardObject clipboard;
    private TransformedBlockRegions transformedBlockRegions;

    public PlaceTool(char iconChar) {
        this.iconChar = iconChar;
        this.pasteModifiers = HistoryEntry.MODIFIER_PASTE;
        this.blockRegion = new ChunkedBlockRegion();
        this.blockEntities = new Long2ObjectOpenHashMap<>();
    }

    @Override
    public void reset() {
        // Dropping both references makes the next render treat the live clipboard as new and
        // rebuild the transform cache.
        this.clipboard = null;
        this.transformedBlockRegions = null;
    }

    @Override
    public void render(@NotNull AxiomWorldRenderContext rc) {
        // Nothing is previewed when the ray hits no block or the clipboard is empty;
        // includeNonSolid widens which blocks the ray may stop on.
        RayCaster.RaycastResult result = Tool.raycastBlock(false, this.includeNonSolid, Tool.defaultIncludeFluids());
        ClipboardObject localClipboard = Clipboard.INSTANCE.getClipboard();

        if (result == null || localClipboard == null) {
            this.blockRegion.clear();
            this.blockEntities.clear();
            return;
        }

        class_2338 blockPos = result.blockPos();

        if (this.offsetWhenPlacing) {
            blockPos = blockPos.method_10093(result.direction());
        }

        // Only the name is compared, so a new clipboard with the same name keeps the old cached
        // transforms and offset.
        if (this.clipboard == null || !Objects.equals(localClipboard.name(), this.clipboard.name())) {
            this.reset();
            Arrays.fill(this.offset, 0);
            Arrays.fill(this.position, 0);
            this.clipboard = localClipboard;
            this.transformedBlockRegions = new TransformedBlockRegions(this.clipboard.blockRegion(), this.clipboard.blockEntities());
        }

        if (this.autoRotate) {
            // Only handle cardinal directions
            int offsetX = result.getDirection().method_10148();
            int offsetZ = result.getDirection().method_10165();
            // The two checks set rotation from the local offsetX and offsetZ, and a direction with
            // both at zero falls back to 0; userRotation is then subtracted, giving a value in
            // -3..3.
            if (offsetX != 0) this.rotation = offsetX > 0 ? 1 : 3;
            if (offsetZ != 0) this.rotation = offsetZ > 0 ? 0 : 2;
            if (offsetX == 0 && offsetZ == 0) this.rotation = 0;
            this.rotation = this.rotation - userRotation;
        } else {
            this.rotation = this.userRotation;
        }
        // Since rotation lies in -3..6 before these two lines, one wrap each way always brings it
        // into 0..3; for example offsetX 1 gives 1, minus a userRotation of 2 gives -1, which
        // becomes 3.
        this.rotation = this.rotation > 3 ? this.rotation-4 : this.rotation;
        this.rotation = this.rotation < 0 ? this.rotation+4 : this.rotation;

        // Requires this.clipboard, which the block above always sets before this point.
        class_2338 adjustedBlockPos = getAdjustedBlockPos(blockPos);
        position[0] = adjustedBlockPos.method_10263();
        position[1] = adjustedBlockPos.method_10264();
        position[2] = adjustedBlockPos.method_10260();

        // The paste origin is the adjusted anchor plus the user offset, while the unadjusted hit
        // position is passed separately.
        StampPlacement placement = new StampPlacement(
                this.transformedBlockRegions.getBlocks(this.rotation, this.flipX, this.flipZ),
                this.transformedBlockRegions.getBlockEntities(this.rotation, this.flipX, this.flipZ),
                this.transformedBlockRegions, this.rotation, this.flipX, this.flipZ,
                adjustedBlockPos.method_10263() + this.offset[0],
                adjustedBlockPos.method_10264() + this.offset[1],
                adjustedBlockPos.method_10260() + this.offset[2],
                blockPos.method_10263(), blockPos.method_10264(), blockPos.method_10260()
        );

        // Clearing first stops blocks from earlier frames or earlier positions from staying in the
        // preview.
        this.blockRegion.clear();
        this.blockEntities.clear();
        MaskElement mask = new ConstantMaskElement(true);
        MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);
        // A constant true mask lets every transformed block through; keepExisting is passed on so
        // the preview matches what a paste would keep, unless Merge Blocks decides per block below.
        ChunkedBlockRegion pasted = new ChunkedBlockRegion();
        placement.pasteInto(pasted, this.blockEntities, maskContext, mask, this.keepExisting && !this.prioritizeFullBlocks);
        // Paste Air and Merge Blocks pick which pasted blocks the preview, and so the paste, keeps.
        pasted.forEachEntry((x, y, z, state) -> {
            class_2680 existing = class_310.method_1551().field_1687.method_8320(new class_2338(x, y, z));
            if (state.method_26215() ? this.pasteAir && (!this.keepExisting || existing.method_26215())
                    : !this.prioritizeFullBlocks || this.mergeTakesNew(existing, state)) {
                this.blockRegion.addBlock(x, y, z, state);
            } else {
                this.blockEntities.remove(class_2338.method_10064(x, y, z));
            }
        });

        // The elapsed time in milliseconds divided by 400 drives the sine, so the pulse repeats
        // about every 2.5 seconds.
        float opacity = (float) Math.sin((rc.nanos() / 1000000f) / 50f / 8f);

        // Live Preview
        if(this.livePreview){
            // The first value swings between 0.5 and 1.0 while the second moves the other way
            // between 0.1 and 0.5; blockRegion is filled even when the preview is hidden, so
            // pasting still works.
            this.blockRegion.render(rc, class_243.field_1353, 0.75f + opacity * 0.25f, 0.3f - opacity * 0.2f);
        }
    }

    @Override
    public @NotNull UserAction.ActionResult callAction(@NotNull UserAction action, Object object) {
        return switch (action) {
            // These actions are marked as used while still letting handling continue; LEFT_MOUSE
            // and MIDDLE_MOUSE therefore never place anything.
            case ESCAPE, CUT, DUPLICATE, COPY, DELETE, UNDO, REDO, SAVE, EXTRUDE, LEFT_MOUSE, MIDDLE_MOUSE -> UserAction.ActionResult.USED_CONT;
            case ENTER, PASTE, RIGHT_MOUSE -> {
                this.pasteBlueprint();
                yield UserAction.ActionResult.USED_STOP;
            }
            case SCROLL -> {
                // SCROLL is expected to carry a UserAction.ScrollAmount; any other object type
                // fails this cast.
                UserAction.ScrollAmount scrollObject = (UserAction.ScrollAmount) object;
                yield this.handleScroll(scrollObject.scrollY()) ? UserAction.ActionResult.USED_STOP : UserAction.ActionResult.NOT_HANDLED;
            }
            case FLIP_PLACEMENT -> {
                class_243 lookDirection = Tool.getLookDirection();
                if (lookDirection == null) {
                    // With no look direction from Tool, the vector from method_5720 on the
                    // method_1560 result is used instead; the assert only runs when assertions are
                    // enabled.
                    assert class_310.method_1551().method_1560() != null;
                    lookDirection = class_310.method_1551().method_1560().method_5720();
                }
                // Only the nearest axis of the look vector is used, so a diagonal view flips along
                // whichever axis dominates.
                class_2350 direction = PositionUtils.orderedByNearest(lookDirection)[0];
                flip(direction.method_10166());
                yield UserAction.ActionResult.USED_STOP;
            }
            case ROTATE_PLACEMENT -> {
                // Keeps userRotation cycling 0, 1, 2, 3, 0, which the normalisation in render
                // depends on.
                if (this.userRotation == 3) {
                    this.userRotation = 0;
                } else {
                    this.userRotation++;
                }
                yield UserAction.ActionResult.USED_STOP;
            }
        };
    }

    /**
     * Adds the scroll amount to one offset component chosen by the dominant look direction; the
     * sign per constant lets scrolling forward push the offset along that direction and backward
     * pull it back. It returns false without a look direction, so the scroll goes unhandled.
     */
    public boolean handleScroll(int scroll) {
        class_243 lookDirection = Tool.getLookDirection();

        if (lookDirection == null) return false;

        class_2350[] directions = PositionUtils.orderedByNearest(lookDirection);
        class_2350 mainDirection = directions[0];

        if (mainDirection != null) {
            switch (mainDirection) {
                case field_11036 -> offset[1] += scroll;
                case field_11033 -> offset[1] -= scroll;
                case field_11043 -> offset[2] -= scroll;
                case field_11035 -> offset[2] += scroll;
                case field_11039 -> offset[0] -= scroll;
                case field_11034 -> offset[0] += scroll;
            }
            return true;
        }

        return false;
    }

    public void pasteBlueprint() {
        // pasteModifiers and keepExisting become history modifiers here (Merge Blocks has already
        // applied keepExisting); the region pushed is the one last built by render.
        int modifiers = this.pasteModifiers | (this.keepExisting && !this.prioritizeFullBlocks ? HistoryEntry.MODIFIER_KEEP_EXISTING : 0);
        // The block count is formatted for the default locale and placed into the translated
        // history text.
        String countString = NumberFormat.getInstance().format(this.blockRegion.count());
        String historyDescription = AxiomI18n.get("axiom.history_description.placed", countString);
        RegionHelper.pushBlockRegionChange(this.blockRegion, this.blockEntities, historyDescription, modifiers);
    }

    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("DBTools: Place");

        // The panel appears only while a clipboard exists; otherwise a hint is shown instead.
        if(Clipboard.INSTANCE.getClipboard() != null){
            DBToolsImGuiHelper.setupBorder();
            {
                ImGuiHelper.separatorWithText("Flags");
                // ImGui.checkbox returns true on the click frame, and each flag is flipped by hand
                // here because the field is passed by value.
                if (ImGui.checkbox("Live Preview", this.livePreview)) {
                    this.livePreview = !this.livePreview;
                }
                if (ImGui.checkbox(AxiomI18n.get("axiom.tool.shape.offset_when_placing"), this.offsetWhenPlacing)) {
                    this.offsetWhenPlacing = !offsetWhenPlacing;
                }
                if (ImGui.checkbox("Auto Rotate", this.autoRotate)) {
                    this.autoRotate = !autoRotate;
                }
                ImGuiHelper.tooltip("Disables auto rotation according to targeted surface");
                if (ImGui.checkbox("Include Non-Solid Blocks", this.includeNonSolid)) {
                    this.includeNonSolid = !includeNonSolid;
                }
                ImGuiHelper.tooltip("When checked, also includes flowers etc. as raytrace target");
            }
            DBToolsImGuiHelper.finishBorder();

            DBToolsImGuiHelper.setupBorder();
            {
                ImGuiHelper.separatorWithText("Coordinate Settings");
                // Edits to position are overwritten on the next render, while edits to offset
                // persist and move the placement.
                ImGuiHelper.inputInt(AxiomI18n.get("axiom.tool.box_select.position"), position);
                ImGuiHelper.inputInt(AxiomI18n.get("axiom.tool.stamp.offset"), offset);
            }
            DBToolsImGuiHelper.finishBorder();

            DBToolsImGuiHelper.setupBorder();
            {
                ImGuiHelper.separatorWithText("Paste Settings");
                if (ImGui.checkbox(AxiomI18n.get("axiom.editorui.window.clipboard.placement_options.keep_existing"), this.keepExisting)) {
                    this.keepExisting = !this.keepExisting;
                }
                ImGui.sameLine();
                if (ImGui.checkbox("Merge Blocks", this.prioritizeFullBlocks)) {
                    this.prioritizeFullBlocks = !this.prioritizeFullBlocks;
                }
                if (this.keepExisting) {
                    ImGuiHelper.tooltip("Merges new blocks with existing blocks based on block shape:\nIf the new block completely overlaps the old block, the new block is used\nOtherwise, the old block is used\n(Inverts if Keep Existing is disabled)");
                } else {
                    ImGuiHelper.tooltip("Merges new blocks with existing blocks based on block shape:\nIf the old block completely overlaps the new block, the old block is used\nOtherwise, the new block is used\n(Inverts if Keep Existing is enabled)");
                }
                if (ImGui.checkbox(AxiomI18n.get("axiom.editorui.window.clipboard.placement_options.paste_air"), this.pasteAir)) {
                    this.pasteAir = !this.pasteAir;
                }
            }
            DBToolsImGuiHelper.finishBorder();
        } else {
            ImGui.text("Clipboard empty. \nPlease select a blueprint or copy a selection");
        }
    }

    /**
     * Raises the target by half the clipboard's height using integer division, so a region
     * spanning Y 0 to 5 lifts the anchor by 2. The one-element arrays act as plain locals, and a
     * null clipboard here causes a NullPointerException.
     */
    public class_2338 getAdjustedBlockPos(class_2338 targetPos) {
        int[] minY = new int[1];
        minY[0] = this.clipboard.blockRegion().min().method_10264();
        int[] maxY = new int[1];
        maxY[0] = this.clipboard.blockRegion().max().method_10264();

        return targetPos.method_10069(0, (maxY[0] - minY[0]) / 2, 0);
    }

    /**
     * Merge Blocks: over a block of the world, the pasted block is kept when its shape covers the
     * existing one and not the reverse; with neither or both covering, Keep Existing decides.
     */
    private boolean mergeTakesNew(class_2680 existing, class_2680 pasted) {
        if (existing.method_26215()) return true;
        class_265 existingShape = existing.method_26218(class_2682.field_12294, class_2338.field_10980);
        class_265 pastedShape = pasted.method_26218(class_2682.field_12294, class_2338.field_10980);
        boolean pastedCovers = !class_259.method_1074(existingShape, pastedShape, class_247.field_16893);
        boolean existingCovers = !class_259.method_1074(pastedShape, existingShape, class_247.field_16893);
        return pastedCovers != existingCovers ? pastedCovers : !this.keepExisting;
    }

    /**
     * At rotation 1 or 3 the blueprint is turned a quarter turn, so a flip along one world axis is
     * stored on the other flag; any axis other than the two handled cases does nothing.
     */
    public void flip(class_2350.class_2351 axis) {
        switch (axis) {
            case field_11048 -> { // X
                if (this.rotation != 1 && this.rotation != 3) {
                    this.flipX = !this.flipX;
                } else {
                    this.flipZ = !this.flipZ;
                }
            }
            case field_11051 -> { // Z
                if (this.rotation != 1 && this.rotation != 3) {
                    this.flipZ = !this.flipZ;
                } else {
                    this.flipX = !this.flipX;
                }
            }
        }
    }

    @Override
    public @NotNull String name() {
        return "DBTools: Place";
    }

    @Override
    public char iconChar() {
        return this.iconChar;
    }

    @Override
    public void writeSettings(@NotNull class_2487 nbtCompound) {
    }

    @Override
    public void loadSettings(@NotNull class_2487 nbtCompound) {
    }

    @Override
    public @NotNull String keybindId() {
        return "";
    }

    @Override
    public EnumSet<AxiomPermission> requiredPermissions() {
        // The tool needs both the general tool permission and section building to be offered.
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }
}
