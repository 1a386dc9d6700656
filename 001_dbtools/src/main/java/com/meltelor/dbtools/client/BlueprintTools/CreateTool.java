/*
 * Client-side Axiom tool that marks a box in the world with three draggable gizmos and turns it
 * into a batch of saved blueprint files. A right-click drag or the Position/Size fields define two
 * corner gizmos plus a center gizmo; scrolling either stacks copies of the box (grid mode) or
 * nudges the gizmos (magic mode). Enter or the create button builds blueprintQueue: one position
 * set per stacked box, or one flood-filled set per connected block group inside the box. After
 * that, render, callCopy and displayPopup form a frame-driven pipeline: each set is selected and
 * copied asynchronously into the clipboard, a preview image is awaited, and the blueprint is saved
 * before the next one starts. The user's clipboard and the corner positions are stashed at the
 * start and restored at the end.
 */
package com.meltelor.dbtools.client.BlueprintTools;

import com.meltelor.dbtools.client.Utils.BlueprintUtils;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.meltelor.dbtools.client.Utils.FolderDialog;
import com.moulberry.axiom.Axiom;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.clipboard.Clipboard;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.clipboard.Placement;
import com.moulberry.axiom.clipboard.Selection;
import com.moulberry.axiom.clipboard.SelectionBuffer;
import com.moulberry.axiom.collections.PositionSet;
import com.moulberry.axiom.editor.BlueprintPreview;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.widgets.TagListWidget;
import com.moulberry.axiom.exceptions.FaultyImplementationError;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.MaskManager;
import com.moulberry.axiom.mask.elements.ConstantMaskElement;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.render.renderable.BoundingBoxStyle;
import com.moulberry.axiom.render.renderable.RenderableBoundingBox;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.tools.magic_select.MagicSelectionTask;
import com.moulberry.axiom.utils.EntityDataUtils;
import com.moulberry.axiom.utils.PositionUtils;
import com.moulberry.axiom.utils.StringUtils;
import com.moulberry.axiom.world_modification.Dispatcher;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.flag.ImGuiWindowFlags;
import imgui.moulberry92.type.ImString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.jetbrains.annotations.NotNull;

@Environment(value= EnvType.CLIENT)
public class CreateTool implements Tool {

    /**
     * A single renderable is reused for every box drawn in a frame, both the drag preview and each
     * stacked copy.
     */
    private final RenderableBoundingBox renderableBoundingBox = new RenderableBoundingBox();

    /**
     * Static, so the tag list is shared by every CreateTool instance and its tags go into each
     * saved blueprint.
     */
    private static final TagListWidget tagListWidget = new TagListWidget();
    /**
     * Values of selectionType[0], matching the indices of the "Grid"/"Magic" combo in
     * displayParameter.
     */
    private static int SELECTION_TYPE_GRID = 0;
    private static int SELECTION_TYPE_MAGIC = 1;
    /**
     * position holds the per-axis minimum corner and size the inclusive extent, so a box from x=2
     * to x=5 stores position 2 and size 4. Both are kept in sync with the gizmos and are also
     * edited directly through the ImGui fields.
     */
    private final int[] position = new int[3];
    private final int[] size = new int[3];
    /**
     * Number of extra copies per axis in grid mode, where the sign picks the direction; stack[0] =
     * -2 adds two copies toward smaller x.
     */
    private final int[] stack = new int[3];
    private final ImString blueprintName = new ImString();
    private final ImString authorName = new ImString();
    /**
     * Filled by createBlueprintQueue and read by index; its size is the total used for progress
     * and for file numbering.
     */
    private final ArrayList<BlueprintPositionSet> blueprintQueue = new ArrayList<>();
    /**
     * These one-element arrays let ImGui widgets write their value back in place.
     */
    private final int[] selectionType = new int[]{SELECTION_TYPE_GRID};
    /**
     * Block cap passed to each magic-selection fill, truncated to int at use.
     */
    private final float[] limit = new float[]{100000.0f};
    /**
     * Minimum width of the zero-padded numeric suffix, clamped to 1..5 by the UI.
     */
    private final int[] suffixDigits = new int[]{3};
    private final char iconChar;
    /**
     * Target folder for saved files; it changes only when the folder dialog result is applied in
     * render or when opening the dialog fails.
     */
    private Path blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
    /**
     * Set on the first right-click and cleared by setupGizmos; while it is non-null and no gizmos
     * exist, the tool is in its drag phase.
     */
    private class_2338 dragOrigin = null;
    /**
     * True while the right button is held after the first click. Releasing on the starting block
     * keeps dragOrigin but clears this flag, so a second right-click can finish the box.
     */
    private boolean dragging = false;
    private Gizmo firstGizmo = null;
    private Gizmo secondGizmo = null;
    private Gizmo centerGizmo = null;
    /**
     * startTime and finishTime feed the elapsed-time display in the creation popup; a finishTime
     * of 0 means the batch is still running.
     */
    private long startTime = System.currentTimeMillis();
    private long finishTime = System.currentTimeMillis();
    /**
     * Corner positions captured when a queue is built, used by resetBlueprintCreation to put the
     * gizmos back.
     */
    private class_2338 oldPosOne;
    private class_2338 oldPosTwo;
    /**
     * Pending result of the folder dialog; a non-empty string replaces blueprintPath once it is
     * done.
     */
    private CompletableFuture<String> folderPathFuture;
    private boolean saveAir = false;
    private boolean saveEntities = true;
    private boolean leadingZeros = false;
    /**
     * Index of the blueprint being saved. It trails or equals nextBlueprint, and render only
     * starts a new copy when the two are equal, so at most one copy is in flight.
     */
    private int currentBlueprint = 0; // used for saving
    /**
     * Highest existing numeric suffix in the target folder. It is added to every generated name so
     * new files do not reuse existing numbers.
     */
    private int suffixOffset = 0;
    private int nextBlueprint = 0; // used for copy and changing blocks
    private boolean blueprintCreationOngoing = false;
    /**
     * Clipboard content present before creation began, restored after the last blueprint is saved.
     */
    private ClipboardObject savedClipboard = null;
    /**
     * Preview state for the current blueprint. callCopy sets blueprintPreview and
     * blueprintPreviewRegion, and displayPopup saves only once both are non-null and tryGetImage
     * has returned an image.
     */
    private CompletableFuture<class_1011> blueprintPreviewFuture = null;
    private BlueprintPreview blueprintPreview = null;
    private ChunkedBlockRegion blueprintPreviewRegion = null;
    /**
     * Counts how often the pending preview image was polled without finishing; once it exceeds 10,
     * tryGetImage stops waiting.
     */
    private int maxImageCounter = 0;
    /**
     * When true, picked positions are the block next to the hit face, following the hit direction,
     * rather than the hit block itself.
     */
    private boolean useRelativePosition = true;

    public CreateTool(char iconChar) {
        this.iconChar = iconChar;
    }

    /**
     * Returns true when the scroll was consumed. Grid mode turns scroll into stack counts along
     * the axis nearest the look direction, while magic mode forwards the scroll to the gizmos so
     * it moves the box instead. Both modes return false before any gizmos exist.
     */
    @Override
    public boolean handleScroll(int xScroll, int yScroll) {
        if (selectionType[0] == SELECTION_TYPE_GRID) {
            if (this.firstGizmo == null || this.secondGizmo == null || this.centerGizmo == null) {
                return false;
            }
            // In grid mode, Ctrl/Cmd scroll is left to other handlers.
            if (EditorUI.isCtrlOrCmdDown()) {
                return false;
            }
            class_243 vec = Tool.getLookDirection();
            if (vec == null) return false;

            // Only the first, nearest direction is used. For example, looking mostly east and
            // scrolling up by 1 raises stack[0] by 1, adding one more copy toward positive x.
            class_2350[] stackDirections = PositionUtils.orderedByNearest(vec);
            class_2350 mainDirection = stackDirections[0];

            if (mainDirection != null) {
                switch (mainDirection) {
                    case field_11036 -> stack[1] += yScroll; // Up
                    case field_11033 -> stack[1] -= yScroll; // Down
                    case field_11043 -> stack[2] -= yScroll; // North
                    case field_11035 -> stack[2] += yScroll; // South
                    case field_11039 -> stack[0] -= yScroll; // West
                    case field_11034 -> stack[0] += yScroll; // East
                }
                return true;
            }

            return false;

        } else {
            if (this.firstGizmo == null || this.secondGizmo == null || this.centerGizmo == null) {
                return false;
            }

            // Ctrl/Cmd scroll passes through unless a gizmo is being held, in which case the
            // scroll goes to that gizmo.
            if (EditorUI.isCtrlOrCmdDown() && !this.firstGizmo.isGrabbed() && !this.secondGizmo.isGrabbed() && !this.centerGizmo.isGrabbed()) {
                return false;
            }

            // Taken before scrolling so any movement of the center can be applied to both corners
            // as the same delta, which keeps the box size.
            class_2338 oldCenterPos = this.centerGizmo.getTargetPosition();

            class_243 vec = Tool.getLookDirection();
            if (this.centerGizmo.enableAxes && vec != null) {
                this.centerGizmo.handleScroll(xScroll, yScroll, EditorUI.isCtrlOrCmdDown(), vec);
            }

            class_2338 oldFirstPos = this.firstGizmo.getTargetPosition();
            class_2338 oldSecondPos = this.secondGizmo.getTargetPosition();

            // Shifting both corners by the center's delta translates the whole box; afterwards
            // each corner gets its own chance to consume the scroll.
            if (!this.centerGizmo.getTargetPosition().equals(oldCenterPos)) {
                class_2338 delta = this.centerGizmo.getTargetPosition().method_10059(oldCenterPos);
                this.firstGizmo.moveTo(this.firstGizmo.getTargetPosition().method_10081(delta));
                this.secondGizmo.moveTo(this.secondGizmo.getTargetPosition().method_10081(delta));
            }

            if (this.firstGizmo.enableAxes && vec != null) {
                this.firstGizmo.handleScroll(xScroll, yScroll, EditorUI.isCtrlOrCmdDown(), vec);
            }
            if (this.secondGizmo.enableAxes && vec != null) {
                this.secondGizmo.handleScroll(xScroll, yScroll, EditorUI.isCtrlOrCmdDown(), vec);
            }

            // Only a change of a corner needs the offset swap, center recompute and position/size
            // refresh.
            if (!oldFirstPos.equals(this.firstGizmo.getTargetPosition()) || !oldSecondPos.equals(this.secondGizmo.getTargetPosition())) {
                updateGizmoState(oldFirstPos, oldSecondPos);
            }

            return true;
        }
    }

    /**
     * Maps Axiom user actions onto this tool. USED_STOP or USED_CONT is returned when an action is
     * handled, and NOT_HANDLED lets it fall through.
     */
    @Override
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        switch (action) {
            case RIGHT_MOUSE -> {
                rightClick();
                return UserAction.ActionResult.USED_STOP;
            }
            case LEFT_MOUSE -> {
                if (leftClick()) return UserAction.ActionResult.USED_STOP;
                return UserAction.ActionResult.NOT_HANDLED;
            }
            // A drag still in progress is first completed at the block under the cursor, so these
            // actions have a box to clear; with no box at all they are not handled.
            case DELETE, CUT, COPY -> {
                if (this.dragOrigin != null) {
                    RayCaster.RaycastResult outHit = Tool.raycastBlock(false, true, true);
                    if (outHit == null) {
                        return UserAction.ActionResult.NOT_HANDLED;
                    }
                    this.setupGizmos(this.dragOrigin, outHit.getBlockPos());
                }

                if (this.firstGizmo == null) {
                    return UserAction.ActionResult.NOT_HANDLED;
                }
                this.reset();
                return UserAction.ActionResult.USED_CONT;
            }
            // Enter completes a pending drag the same way, then starts the blueprint batch from
            // the current box.
            case ENTER -> {
                if (this.dragOrigin != null) {
                    RayCaster.RaycastResult outHit = Tool.raycastBlock(false, true, true);
                    if (outHit == null) {
                        return UserAction.ActionResult.NOT_HANDLED;
                    }
                    this.setupGizmos(this.dragOrigin, useRelativePosition ? outHit.blockPos().method_10093(outHit.direction()) : outHit.getBlockPos());
                }

                if (this.firstGizmo == null) {
                    return UserAction.ActionResult.NOT_HANDLED;
                }
                createBlueprintQueue();
                return UserAction.ActionResult.USED_STOP;
            }
            case UNDO -> {
                if (this.firstGizmo == null && this.dragOrigin == null) {
                    return UserAction.ActionResult.NOT_HANDLED;
                }
                this.reset();
                return UserAction.ActionResult.USED_STOP;
            }
            case SCROLL -> {
                UserAction.ScrollAmount scrollObject = (UserAction.ScrollAmount) object;
                if (this.handleScroll(scrollObject.scrollX(), scrollObject.scrollY())) {
                    return UserAction.ActionResult.USED_STOP;
                }
                return UserAction.ActionResult.NOT_HANDLED;
            }
            // While a batch runs, Escape is always swallowed, but it ends the batch only once
            // every queued blueprint has been processed; the popup's Cancel button is the way out
            // mid-run.
            case ESCAPE -> {
                if (blueprintCreationOngoing) {
                    if (currentBlueprint == blueprintQueue.size()) {
                        resetBlueprintCreation();
                    }
                    return UserAction.ActionResult.USED_STOP;
                }
                // Without an ongoing creation, escape clears the selection like delete
                if (this.dragOrigin != null) {
                    RayCaster.RaycastResult outHit = Tool.raycastBlock(false, true, true);
                    if (outHit == null) {
                        return UserAction.ActionResult.NOT_HANDLED;
                    }
                    this.setupGizmos(this.dragOrigin, outHit.getBlockPos());
                }

                if (this.firstGizmo == null) {
                    return UserAction.ActionResult.NOT_HANDLED;
                }
                this.reset();
                return UserAction.ActionResult.USED_CONT;
            }
            default -> {
                return UserAction.ActionResult.NOT_HANDLED;
            }
        }
    }

    /**
     * Clears the box and all its numbers and returns suffixOffset and suffixDigits to their start
     * values. Batch state is left to resetBlueprintCreation.
     */
    @Override
    public void reset() {
        this.dragOrigin = null;
        this.firstGizmo = null;
        this.secondGizmo = null;
        this.centerGizmo = null;
        Arrays.fill(this.position, 0);
        Arrays.fill(this.size, 0);
        Arrays.fill(this.stack, 0);
        suffixOffset = 0;
        suffixDigits[0] = 3;
    }

    /**
     * Ends a batch: counters, queue and finish time are cleared, and the corner gizmos move back
     * to where they stood when the queue was built.
     */
    public void resetBlueprintCreation() {
        blueprintCreationOngoing = false;
        currentBlueprint = 0;
        nextBlueprint = 0;
        blueprintQueue.clear();
        finishTime = 0;
        if (oldPosOne != null && this.firstGizmo != null) {
            this.firstGizmo.moveTo(oldPosOne);
        }
        if (oldPosTwo != null && this.secondGizmo != null) {
            this.secondGizmo.moveTo(oldPosTwo);
        }
    }

    /**
     * Tries the center gizmo first, then the two corners. Whichever accepts the click keeps its
     * axes while the other two have theirs disabled, so only one gizmo shows handles at a time.
     */
    private boolean leftClick() {
        if (this.firstGizmo == null || this.secondGizmo == null || this.centerGizmo == null) {
            return false;
        }
        if (EditorUI.isCtrlOrCmdDown() && !this.firstGizmo.isGrabbed() && !this.secondGizmo.isGrabbed() && !this.centerGizmo.isGrabbed()) {
            return false;
        }
        if (this.centerGizmo.leftClick()) {
            this.firstGizmo.enableAxes = false;
            this.secondGizmo.enableAxes = false;
            return true;
        }

        if (this.firstGizmo.leftClick()) {
            this.centerGizmo.enableAxes = false;
            this.secondGizmo.enableAxes = false;
            return true;
        }
        if (this.secondGizmo.leftClick()) {
            this.centerGizmo.enableAxes = false;
            this.firstGizmo.enableAxes = false;
            return true;
        }
        return false;
    }

    /**
     * The first click starts a drag at the picked block and clears any existing Axiom selection. A
     * later click is only reachable after a release on the start block left dragging false, and it
     * uses the newly picked block as the opposite corner.
     */
    private void rightClick() {
        if (this.dragOrigin == null) {
            RayCaster.RaycastResult outHit = Tool.raycastBlock(false, true, true);
            if (outHit != null) {
                this.reset();
                if (useRelativePosition) {
                    this.dragOrigin = outHit.blockPos().method_10093(outHit.direction());
                } else {
                    this.dragOrigin = outHit.getBlockPos();
                }

                this.dragging = true;
                boolean isEmpty = Selection.getSelectionBuffer().isEmpty();
                if (!isEmpty) {
                    Selection.clearSelection();
                }
            }
        } else
            if (!this.dragging) {
                RayCaster.RaycastResult outHit = Tool.raycastBlock(false, true, true);
                if (outHit != null) {
                    class_2338 newOrigin;
                    if (useRelativePosition) {
                        newOrigin = outHit.blockPos().method_10093(outHit.direction());
                    } else {
                        newOrigin = outHit.getBlockPos();
                    }
                    // Per axis, the smaller coordinate becomes position and the inclusive span
                    // becomes size; an origin at x=5 and a new pick at x=2 give position 2 and
                    // size 4.
                    for (int i = 0; i < 3; i++){
                        class_2350.class_2351 axis = class_2350.class_2351.field_23780[i];
                        this.position[i] = Math.min(this.dragOrigin.method_30558(axis), newOrigin.method_30558(axis));
                        this.size[i] = Math.abs(this.dragOrigin.method_30558(axis) - newOrigin.method_30558(axis)) + 1;
                    }
                    this.setupGizmos(this.dragOrigin, newOrigin);
                }
        }
    }

    /**
     * Runs every frame and drives most of the tool. It applies a finished folder dialog and draws
     * the cursor overlay. With gizmos present it updates them, draws every stacked box and starts
     * the next queued copy; with only a drag origin it previews or completes the drag.
     */
    @Override
    public void render(AxiomWorldRenderContext worldRenderContext) {
        if (folderPathFuture != null && folderPathFuture.isDone()) {
            // join is only called after isDone, so it does not block the frame.
            String folderPath = folderPathFuture.join();
            if (folderPath != null && !folderPath.isEmpty()) {
                blueprintPath = Path.of(folderPath);
            }
            folderPathFuture = null;
        }
        RayCaster.RaycastResult outHit = Tool.raycastBlock(false, true, Tool.defaultIncludeFluids());
        if (this.dragOrigin == null && outHit != null) {
            if (useRelativePosition) {
                Tool.renderRaycastOverlay(worldRenderContext, outHit.blockPos().method_10093(outHit.direction()));
            } else {
                Tool.renderRaycastOverlay(worldRenderContext, outHit);
            }
        }
        if (this.firstGizmo != null) {

            // The stack is cleared only when the second gizmo is missing; requireNonNull then
            // enforces that the other two gizmos exist alongside the first.
            if (this.secondGizmo == null && (stack[0] != 0 || stack[1] != 0 || stack[2] != 0)) {
                stack[0] = 0;
                stack[1] = 0;
                stack[2] = 0;
            }
            Objects.requireNonNull(this.secondGizmo);
            Objects.requireNonNull(this.centerGizmo);
            Selection.render(worldRenderContext, true);

            class_2338 oldCenterPos = this.centerGizmo.getTargetPosition();
            class_243 vec = Tool.getLookDirection();
            boolean isLeftDown = Tool.isMouseDown(0);
            boolean isCtrlDown = EditorUI.isCtrlOrCmdDown();
            // Gizmo handles are hidden while the editor UI is active with Ctrl/Cmd held, unless
            // one of them is being dragged.
            boolean showGizmo = !EditorUI.isActive() || !isCtrlDown;
            this.centerGizmo.update(worldRenderContext.nanos(), vec, isLeftDown, isCtrlDown, showGizmo);

            // The center's axis handles are turned toward the camera on each axis.
            this.centerGizmo.setAxisDirections(worldRenderContext.position().field_1352 > this.centerGizmo.getTargetPosition().method_10263(),
                    worldRenderContext.position().field_1351 > this.centerGizmo.getTargetPosition().method_10264(),
                    worldRenderContext.position().field_1350 > this.centerGizmo.getTargetPosition().method_10260());

            class_2338 oldFirstPos = this.firstGizmo.getTargetPosition();
            class_2338 oldSecondPos = this.secondGizmo.getTargetPosition();
            // The center is processed first so its delta reaches the corners before they handle
            // their own input this frame.
            if (!this.centerGizmo.getTargetPosition().equals(oldCenterPos)) {
                class_2338 delta = this.centerGizmo.getTargetPosition().method_10059(oldCenterPos);
                this.firstGizmo.moveTo(this.firstGizmo.getTargetPosition().method_10081(delta));
                this.secondGizmo.moveTo(this.secondGizmo.getTargetPosition().method_10081(delta));
            }

            this.firstGizmo.update(worldRenderContext.nanos(), vec, isLeftDown, isCtrlDown, showGizmo);
            this.secondGizmo.update(worldRenderContext.nanos(), vec, isLeftDown, isCtrlDown, showGizmo);

            if (!oldFirstPos.equals(this.firstGizmo.getTargetPosition()) || !oldSecondPos.equals(this.secondGizmo.getTargetPosition())) {
                updateGizmoState(oldFirstPos, oldSecondPos);
            }

            if (showGizmo || this.firstGizmo.isGrabbed() || this.secondGizmo.isGrabbed() || this.centerGizmo.isGrabbed()) {
                this.firstGizmo.render(worldRenderContext, isCtrlDown);
                this.secondGizmo.render(worldRenderContext, isCtrlDown);
                this.centerGizmo.render(worldRenderContext, isCtrlDown);
            }
            // Draws (|stack[0]|+1)(|stack[1]|+1)(|stack[2]|+1) boxes at multiples of size; with
            // stack[0] = -2 and size[0] = 4, the x offsets are 0, -4 and -8. These boxes match the
            // entries built by createBlueprintQueue.
            for (int x = 0; x <= Math.abs(stack[0]); x++) {
                for (int y = 0; y <= Math.abs(stack[1]); y++) {
                    for (int z = 0; z <= Math.abs(stack[2]); z++) {
                        int addX = stack[0] > 0 ? size[0] * x : size[0] * -x;
                        int addY = stack[1] > 0 ? size[1] * y : size[1] * -y;
                        int addZ = stack[2] > 0 ? size[2] * z : size[2] * -z;
                        class_243 firstPosition = new class_243(this.firstGizmo.getInterpPosition().field_1352 + addX,
                                this.firstGizmo.getInterpPosition().field_1351 + addY,
                                this.firstGizmo.getInterpPosition().field_1350 + addZ);
                        class_243 secondPosition = new class_243(this.secondGizmo.getInterpPosition().field_1352 + addX,
                                this.secondGizmo.getInterpPosition().field_1351 + addY,
                                this.secondGizmo.getInterpPosition().field_1350 + addZ);
                        this.renderableBoundingBox.render(worldRenderContext, BoundingBoxStyle.SOLID, firstPosition, secondPosition);
                    }
                }
            }

            // This is the pipeline step. A new copy starts only when the previous blueprint was
            // saved or skipped, so that currentBlueprint has caught up with nextBlueprint, and an
            // unprocessed entry remains.
            if (blueprintCreationOngoing && currentBlueprint == nextBlueprint && currentBlueprint + 1 <= blueprintQueue.size()) {
                createNextBlueprint();
            }
            return;
        }
        if (this.dragOrigin == null) {

            Selection.render(worldRenderContext, false);
            return;
        }
        Selection.render(worldRenderContext, true);
        // With nothing under the cursor during a drag, releasing the button drops the origin, and
        // the fields are zeroed either way.
        if (outHit == null) {
            if (this.dragging) {
                if (!Tool.isMouseDown(1)) {
                    this.dragOrigin = null;
                }
                Arrays.fill(this.position, 0);
                Arrays.fill(this.size, 0);
            }
            return;
        }
        class_2338 newOrigin;
        if (useRelativePosition) {
            newOrigin = outHit.blockPos().method_10093(outHit.direction());
        } else {
            newOrigin = outHit.getBlockPos();
        }
        for (int i = 0; i < 3; i++){
            class_2350.class_2351 axis = class_2350.class_2351.field_23780[i];
            this.position[i] = Math.min(this.dragOrigin.method_30558(axis), newOrigin.method_30558(axis));
            this.size[i] = Math.abs(this.dragOrigin.method_30558(axis) - newOrigin.method_30558(axis)) + 1;
        }
        // On release, letting go on the start block keeps the origin and waits for a second
        // right-click, while letting go elsewhere creates the gizmos at once.
        if (this.dragging && !Tool.isMouseDown(1)) {
            if (this.dragOrigin.equals(newOrigin)) {
                this.dragging = false;
            } else {
                for (int i = 0; i < 3; i++){
                    class_2350.class_2351 axis = class_2350.class_2351.field_23780[i];
                    this.position[i] = Math.min(this.dragOrigin.method_30558(axis), newOrigin.method_30558(axis));
                    this.size[i] = Math.abs(this.dragOrigin.method_30558(axis) - newOrigin.method_30558(axis)) + 1;
                }
                this.setupGizmos(this.dragOrigin, newOrigin);
            }
        } else {
            // While still dragging, the preview box runs from the min corner to max+1 on each
            // axis, so it covers the outer faces of both end blocks.
            float x1 = Math.min(this.dragOrigin.method_10263(), newOrigin.method_10263());
            float y1 = Math.min(this.dragOrigin.method_10264(), newOrigin.method_10264());
            float z1 = Math.min(this.dragOrigin.method_10260(), newOrigin.method_10260());
            float x2 = Math.max(this.dragOrigin.method_10263(), newOrigin.method_10263());
            float y2 = Math.max(this.dragOrigin.method_10264(), newOrigin.method_10264());
            float z2 = Math.max(this.dragOrigin.method_10260(), newOrigin.method_10260());
            this.renderableBoundingBox.render(worldRenderContext, BoundingBoxStyle.SOLID, new class_243(x1, y1, z1), new class_243(x2 + 1, y2 + 1, z2 + 1));
        }
    }

    /**
     * Builds the three gizmos for the inclusive box between two blocks. Each corner gets a
     * half-block offset pointing away from the other: first x=2 and second x=5 give -0.5 and +0.5,
     * putting the edges on the outer faces. The center sits at the midpoint, here 3.5, with an
     * offset equal to its fractional part, here 0.5. Equal coordinates give the first gizmo -0.5
     * and the second +0.5. Only the second corner starts with axes enabled.
     */
    private void setupGizmos(class_2338 firstBlockPos, class_2338 secondBlockPos) {
        float offsetX = firstBlockPos.method_10263() <= secondBlockPos.method_10263() ? -0.5f : 0.5f;
        float offsetY = firstBlockPos.method_10264() <= secondBlockPos.method_10264() ? -0.5f : 0.5f;
        float offsetZ = firstBlockPos.method_10260() <= secondBlockPos.method_10260() ? -0.5f : 0.5f;
        float centerX = (firstBlockPos.method_10263() + secondBlockPos.method_10263()) / 2f;
        float centerY = (firstBlockPos.method_10264() + secondBlockPos.method_10264()) / 2f;
        float centerZ = (firstBlockPos.method_10260() + secondBlockPos.method_10260()) / 2f;
        this.firstGizmo = new Gizmo(firstBlockPos, new class_243(offsetX, offsetY, offsetZ));
        this.secondGizmo = new Gizmo(secondBlockPos, new class_243(-offsetX, -offsetY, -offsetZ));
        this.centerGizmo = new Gizmo(class_2338.method_49637(centerX, centerY, centerZ), new class_243(centerX - Math.floor(centerX), centerY - Math.floor(centerY), centerZ - Math.floor(centerZ)));
        boolean firstXGreater = this.firstGizmo.getInterpPosition().field_1352 > this.secondGizmo.getInterpPosition().field_1352;
        boolean firstYGreater = this.firstGizmo.getInterpPosition().field_1351 > this.secondGizmo.getInterpPosition().field_1351;
        boolean firstZGreater = this.firstGizmo.getInterpPosition().field_1350 > this.secondGizmo.getInterpPosition().field_1350;
        this.firstGizmo.setAxisDirections(firstXGreater, firstYGreater, firstZGreater);
        this.secondGizmo.setAxisDirections(!firstXGreater, !firstYGreater, !firstZGreater);
        this.firstGizmo.enableAxes = false;
        this.secondGizmo.enableAxes = true;
        this.centerGizmo.enableAxes = false;
        this.dragOrigin = null;
    }

    /**
     * Called after a corner moved. It corrects offsets on any axis where the corners crossed,
     * points each corner's axes away from the other, moves the center to the new midpoint, and
     * rewrites position and size from the corners.
     */
    private void updateGizmoState(class_2338 oldFirstPos, class_2338 oldSecondPos) {

        maybeSwapOffsetsForAxis(oldFirstPos, oldSecondPos, class_2350.class_2351.field_11048);
        maybeSwapOffsetsForAxis(oldFirstPos, oldSecondPos, class_2350.class_2351.field_11052);
        maybeSwapOffsetsForAxis(oldFirstPos, oldSecondPos, class_2350.class_2351.field_11051);

        class_2338 firstPos = this.firstGizmo.getTargetPosition();
        class_2338 secondPos = this.secondGizmo.getTargetPosition();

        boolean firstXGreater = this.firstGizmo.getInterpPosition().field_1352 > this.secondGizmo.getInterpPosition().field_1352;
        boolean firstYGreater = this.firstGizmo.getInterpPosition().field_1351 > this.secondGizmo.getInterpPosition().field_1351;
        boolean firstZGreater = this.firstGizmo.getInterpPosition().field_1350 > this.secondGizmo.getInterpPosition().field_1350;

        this.firstGizmo.setAxisDirections(firstXGreater, firstYGreater, firstZGreater);
        this.secondGizmo.setAxisDirections(!firstXGreater, !firstYGreater, !firstZGreater);

        float centerX = (firstPos.method_10263() + secondPos.method_10263()) / 2f;
        float centerY = (firstPos.method_10264() + secondPos.method_10264()) / 2f;
        float centerZ = (firstPos.method_10260() + secondPos.method_10260()) / 2f;

        this.centerGizmo.moveTo(class_2338.method_49637(centerX, centerY, centerZ));
        this.centerGizmo.setOffset(new class_243(centerX - Math.floor(centerX), centerY - Math.floor(centerY), centerZ - Math.floor(centerZ)));

        for (int i = 0; i < 3; i++){
            class_2350.class_2351 axis = class_2350.class_2351.field_23780[i];
            this.position[i] = Math.min(firstPos.method_30558(axis), secondPos.method_30558(axis));
            this.size[i] = Math.abs(firstPos.method_30558(axis) - secondPos.method_30558(axis)) + 1;
        }
    }

    /**
     * The corners have crossed when the first now lies on the positive side of the second while
     * its offset still points negative, or the reverse. Their offsets are then swapped, and each
     * moved corner steps one block back toward its old spot. Example: first at x=5 (offset -0.5),
     * second at x=8; dragging the first to 9 gives 1 with offset -0.5, so the offsets swap and the
     * first steps back to 8.
     */
    private void maybeSwapOffsetsForAxis(class_2338 oldFirstPos, class_2338 oldSecondPos, class_2350.class_2351 axis) {
        int size = this.firstGizmo.getTargetPosition().method_30558(axis) - this.secondGizmo.getTargetPosition().method_30558(axis);

        if ((size > 0 && this.firstGizmo.getOffset().method_18043(axis) < 0) ||
                (size < 0 && this.firstGizmo.getOffset().method_18043(axis) > 0)) {
            double temp = this.firstGizmo.getOffset().method_18043(axis);
            this.firstGizmo.setOffset(this.firstGizmo.getOffset().method_38499(axis, this.secondGizmo.getOffset().method_18043(axis)));
            this.secondGizmo.setOffset(this.secondGizmo.getOffset().method_38499(axis, temp));

            // Nudge each gizmo one block back toward its previous position
            int firstDelta = oldFirstPos.method_30558(axis) - this.firstGizmo.getTargetPosition().method_30558(axis);
            if (firstDelta > 0) {
                this.firstGizmo.moveTo(this.firstGizmo.getTargetPosition().method_30513(axis, 1));
            } else if(firstDelta < 0) {
                this.firstGizmo.moveTo(this.firstGizmo.getTargetPosition().method_30513(axis, -1));
            }

            int secondDelta = oldSecondPos.method_30558(axis) - this.secondGizmo.getTargetPosition().method_30558(axis);
            if (secondDelta > 0) {
                this.secondGizmo.moveTo(this.secondGizmo.getTargetPosition().method_30513(axis, 1));
            } else if(secondDelta < 0) {
                this.secondGizmo.moveTo(this.secondGizmo.getTargetPosition().method_30513(axis, -1));
            }
        }
    }

    /**
     * Applies the Position and Size fields to the gizmos, doing nothing while all six values are
     * zero. Without gizmos, new ones are created at position and at position + size - 1.
     * Otherwise each axis keeps the corners' current order, with the lower one going to position
     * and the upper to position + size - 1; position 10 and size 3 put the corners at 10 and 12.
     */
    private void updateGizmosFromPositionSize() {
        // Returns at i == 3 only when every axis has zero position and zero size.
        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                return;
            }
            if (position[i] != 0 || size[i] != 0) {
                break;
            }
        }
        if (this.firstGizmo == null) {

            class_2338 firstPos = new class_2338(position[0], position[1], position[2]);
            class_2338 secondPos = firstPos.method_10069(size[0] - 1, size[1] - 1, size[2] - 1);
            setupGizmos(firstPos, secondPos);

        } else {

            class_2338 oldFirstPos = this.firstGizmo.getTargetPosition();
            class_2338 oldSecondPos = this.secondGizmo.getTargetPosition();

            class_2338.class_2339 newFirstPos = new class_2338.class_2339();
            class_2338.class_2339 newSecondPos = new class_2338.class_2339();

            for (int i = 0; i < 3; i++){
                class_2350.class_2351 axis = class_2350.class_2351.field_23780[i];

                class_2338.class_2339 lesser;
                class_2338.class_2339 greater;

                int oldFirstPosAxis = oldFirstPos.method_30558(axis);
                int oldSecondPosAxis = oldSecondPos.method_30558(axis);

                // The corner that was lower on this axis stays lower, so editing the numbers never
                // changes which gizmo is on which side.
                if (oldFirstPosAxis < oldSecondPosAxis) {
                    lesser = newFirstPos;
                    greater = newSecondPos;
                } else if (oldFirstPosAxis > oldSecondPosAxis) {
                    lesser = newSecondPos;
                    greater = newFirstPos;
                } else {
                    // We have to check offsets
                    double firstOffsetAxis = this.firstGizmo.getOffset().method_18043(axis);
                    double secondOffsetAxis = this.secondGizmo.getOffset().method_18043(axis);
                    // With equal coordinates, the offsets decide the order. setupGizmos and the
                    // swap logic always give the two corners opposite signs, so equal offsets are
                    // treated as an implementation error.
                    if (firstOffsetAxis < secondOffsetAxis) {
                        lesser = newFirstPos;
                        greater = newSecondPos;
                    } else if (firstOffsetAxis > secondOffsetAxis) {
                        lesser = newSecondPos;
                        greater = newFirstPos;
                    } else {
                        throw new FaultyImplementationError("Offsets are equal");
                    }
                }

                // Size is normalized in place, so a typed 0 becomes 1 and -3 becomes 3 in the
                // field as well.
                if (this.size[i] == 0) {
                    size[i] = 1;
                } else if (this.size[i] < 0) {
                    size[i] = Math.abs(this.size[i]);
                }

                switch (axis) {
                    case field_11048 -> {
                        lesser.method_33097(position[i]);
                        greater.method_33097(position[i] + size[i] - 1);
                    }
                    case field_11052 -> {
                        lesser.method_33098(position[i]);
                        greater.method_33098(position[i] + size[i] - 1);
                    }
                    case field_11051 -> {
                        lesser.method_33099(position[i]);
                        greater.method_33099(position[i] + size[i] - 1);
                    }
                }
            }
            this.firstGizmo.moveTo(newFirstPos);
            this.secondGizmo.moveTo(newSecondPos);

            // updateGizmoState then recomputes the center, the axis directions and the
            // position/size fields from the moved corners.
            if (!oldFirstPos.equals(this.firstGizmo.getTargetPosition()) || !oldSecondPos.equals(this.secondGizmo.getTargetPosition())) {
                updateGizmoState(oldFirstPos, oldSecondPos);
            }
        }
    }

    /**
     * The options panel shows the selection fields, then the save settings, then the creation
     * popup.
     */
    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("DBTools: Creation");
        displayParameter();
        displaySelectionParamter();
        displayPopup();
    }

    /**
     * The save settings appear only once a box exists.
     */
    private void displaySelectionParamter() {
        if (this.firstGizmo != null) {
            DBToolsImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Save Settings");
            assert class_310.method_1551().field_1724 != null;
            // The local player's name serves as the hint for the author field.
            String username = class_310.method_1551().field_1724.method_5477().getString();

            if (ImGui.checkbox("Set number of suffix digits", leadingZeros)) {
                leadingZeros = !leadingZeros;
            }
            if (ImGui.isItemHovered()) {
                ImGui.beginTooltip();
                ImGui.text("If this is not checked, the suffix will be a simple number without leading 0.");
                ImGui.endTooltip();
            }
            if (leadingZeros) {
                // The clamp repeats the slider bounds for values typed in directly.
                ImGui.sliderInt("Digits", suffixDigits, 1, 5);
                if (suffixDigits[0] < 1) {
                    suffixDigits[0] = 1;
                } else if (suffixDigits[0] > 5) {
                    suffixDigits[0] = 5;
                }
            }

            if (ImGui.checkbox("Save Entities", saveEntities)) {
                saveEntities = !saveEntities;
            }
            // Saving air is offered only in grid mode; magic mode always forces it off.
            if (selectionType[0] == SELECTION_TYPE_GRID) {
                if (ImGui.checkbox("Save Air", saveAir)) {
                    saveAir = !saveAir;
                }
            } else {
                saveAir = false;
            }

            ImGui.inputTextWithHint(AxiomI18n.get("axiom.editorui.window.create_blueprint.name"), "unnamed", blueprintName);
            ImGui.inputTextWithHint(AxiomI18n.get("axiom.editorui.window.create_blueprint.author"), username, authorName);
            // The field is built from a new ImString each frame, so the shown path changes only
            // through the dialog.
            ImGui.inputText("Folder Path", new ImString(blueprintPath.toString()), 512);
            if (ImGui.button("Set Blueprint Folder")) {
                try {
                    // The dialog result arrives later through folderPathFuture. If opening throws,
                    // the path falls back to Axiom's blueprint directory.
                    folderPathFuture = FolderDialog.open(blueprintPath.toString());
                } catch (Exception e) {
                    blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
                }
            }

            tagListWidget.render((int)ImGui.calcItemWidth());
            if (ImGui.button("Create Blueprints (Enter)")) {
                createBlueprintQueue();
            }

            DBToolsImGuiHelper.finishBorder();
        }
    }

    private void displayParameter() {
        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Selection");

        // Switching between Grid and Magic resets the box.
        boolean changed = ImGuiHelper.combo("Type", selectionType, new String[]{"Grid", "Magic"});

        if (changed) {
            reset();
        }

        changed |= ImGuiHelper.inputInt(AxiomI18n.get("axiom.tool.box_select.position"), this.position);
        changed |= ImGuiHelper.inputInt(AxiomI18n.get("axiom.tool.box_select.size"), this.size);

        if (selectionType[0] == SELECTION_TYPE_GRID) {
            changed |= ImGuiHelper.inputInt("Stack", this.stack);
        } else {
            // 32 = logarithmic slider
            ImGui.sliderFloat("Limit per asset", limit, 2.0f, 1000000.0f, "%'.0f", 32);
            if (ImGui.isItemHovered()) {
                ImGui.beginTooltip();
                ImGui.text("Careful, this can cause performance issues when creating many blueprints!");
                ImGui.endTooltip();
            }
        }

        // Gizmos update when a field changed or some size is negative. While a widget is still
        // being edited and a size is negative, the update waits: typing -3 takes effect only after
        // the field is released, and it is then turned into 3.
        boolean sizePositive = (this.size[0] >= 0 && this.size[1] >= 0 && this.size[2] >= 0);
        if ((changed || !sizePositive) && (!ImGui.isAnyItemActive() || sizePositive)) {
            updateGizmosFromPositionSize();
        }

        if (ImGui.checkbox("Use Relative Position", useRelativePosition)) {
            useRelativePosition = !useRelativePosition;
        }
        ImGuiHelper.tooltip("Places selection one block away from target in raycast direction");

        if (this.firstGizmo != null && ImGui.button("Clear (Delete)")) {
            reset();
        }

        DBToolsImGuiHelper.finishBorder();
    }

    /**
     * Modal progress window shown for the whole batch. Each frame it reports progress and elapsed
     * time. When a copied blueprint has its preview ready, it saves the blueprint, advances
     * currentBlueprint and clears the preview, so render starts the next copy.
     */
    private void displayPopup() {
        if (blueprintCreationOngoing) {
            if (!ImGui.isPopupOpen("Blueprint Creation")) {
                ImGui.openPopup("Blueprint Creation");
            }
            if (ImGuiHelper.beginPopupModal("Blueprint Creation", ImGuiWindowFlags.AlwaysAutoResize)) {
                int maxIterations = blueprintQueue.size();
                // Integer percentage: 3 of 12 done gives 25, and an empty queue shows 100.
                int percentage = maxIterations == 0 ? 100 : (currentBlueprint * 100) / maxIterations;
                ImGui.text("Progress: " + percentage + "%");
                // finishTime is stamped once, on the first frame that sees every entry done, so
                // the displayed time stops there.
                if (currentBlueprint == maxIterations && finishTime == 0) {
                    finishTime = System.currentTimeMillis();
                }
                long currentTime = System.currentTimeMillis();
                // A start time in the future is treated as unset.
                if (currentTime < startTime) {
                    startTime = 0;
                }
                long duration;
                if (startTime > 0 && finishTime == 0) {
                    duration = (currentTime - startTime) / 1000;
                } else {
                    duration = (finishTime - startTime) / 1000;
                }
                // Seconds are split into minutes and seconds, so 125 shows as 02:05.
                String durationString = String.format("Elapsed Time: %02d:%02d", duration / 60, duration % 60);
                ImGui.text(durationString);
                if (currentBlueprint == maxIterations) {
                    if (ImGui.button("Close")) {
                        resetBlueprintCreation();
                    }
                } else {
                    if (blueprintPreview != null && blueprintPreviewRegion != null && blueprintCreationOngoing) {
                        class_1011 nativeImage = tryGetImage();
                        if (nativeImage != null) {
                            var clipboard = Clipboard.INSTANCE.getClipboard();
                            if (clipboard != null) {
                                String name = getBlueprintName();
                                // The index and a name built from it are passed along. The preview
                                // fields are cleared right after, so the same copy is never saved
                                // twice.
                                BlueprintUtils.saveBlueprint(tagListWidget.tags(), name, authorName.get(), clipboard, nativeImage, blueprintPath, blueprintPreview, currentBlueprint, saveAir);
                                currentBlueprint++;
                                // After the last save, the stashed clipboard is restored (or the
                                // clipboard emptied if nothing was stashed) and the selection is
                                // cleared.
                                if (currentBlueprint == blueprintQueue.size()) {
                                    restoreClipboard();
                                }
                                blueprintPreview = null;
                                blueprintPreviewRegion = null;
                            }
                        }
                    }
                    if (ImGui.button("Cancel")) {
                        restoreClipboard();
                        resetBlueprintCreation();
                    }
                }
                ImGui.endPopup();
            }
        }
    }

    /**
     * A name is blueprintName (or "unnamed" when blank), an underscore and a 1-based number shifted
     * by suffixOffset. With leading zeros, the width is at least the digit count of the largest
     * number in the batch: offset 7, 12 entries and 1 digit give width 2, so the first file is name_08.
     */
    private String getBlueprintName() {
        int suffix = currentBlueprint + 1 + suffixOffset;
        if (leadingZeros) {
            int digits = suffixDigits[0];
            if (digits < String.valueOf(suffixOffset + blueprintQueue.size()).length()) {
                digits = String.valueOf(suffixOffset + blueprintQueue.size()).length();
            }
            String format = "%0" + digits + "d";
            return getBaseName() + "_" + String.format(format, suffix);
        } else {
            return getBaseName() + "_" + suffix;
        }
    }

    /** Puts the stashed clipboard back (or empties it) and clears the selection. */
    private void restoreClipboard() {
        if (savedClipboard != null) {
            Clipboard.INSTANCE.setClipboard(savedClipboard);
            savedClipboard = null;
        } else {
            Clipboard.INSTANCE.clearClipboard();
        }
        Selection.clearSelection();
    }

    /** The name field, or the hint "unnamed" when it is blank. */
    private String getBaseName() {
        return blueprintName.get().isBlank() ? "unnamed" : blueprintName.get();
    }

    /**
     * Scans the target folder for files named as blueprintName saved by saveBlueprint (spaces as
     * underscores, sanitised, lowercased), an underscore, digits and ".bp", and returns the largest
     * number, or 0 when the folder is missing or holds none; house_3.bp and house_12.bp give 12.
     * IO failures are rethrown unchecked.
     */
    private int getSuffixOffset() {
        String prefix = StringUtils.sanitizePath((getBaseName() + "_").trim().replace(' ', '_')).toLowerCase(Locale.ROOT);
        try {
            if (!Files.exists(blueprintPath)) {
                return 0;
            }
            try (Stream<Path> files = Files.list(blueprintPath)) {
                return files
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .filter(name -> name.startsWith(prefix) && name.endsWith(".bp"))
                    .map(name -> name.substring(prefix.length(), name.length() - 3)) // cut name, "_" and ".bp"
                    .filter(suffix -> suffix.matches("\\d+")) // only keep numbers
                    .mapToInt(Integer::parseInt)
                    .max()
                    .orElse(0);
            }
        } catch (IOException e) {
        throw new RuntimeException(e);
        }
    }

    /**
     * Builds the whole batch at once and sets blueprintCreationOngoing, which render and
     * displayPopup then act on. Counters and timers restart, and any clipboard content is stashed
     * and cleared. Both corners are read and recorded for restoring later, so a box must exist
     * before this is called.
     */
    private void createBlueprintQueue() {
        blueprintQueue.clear();
        startTime = System.currentTimeMillis();
        finishTime = 0;
        currentBlueprint = 0;
        nextBlueprint = 0;
        if (!Clipboard.INSTANCE.isEmpty()) {
            savedClipboard = Clipboard.INSTANCE.getClipboard();
            Clipboard.INSTANCE.clearClipboard();
        }

        oldPosOne = this.firstGizmo.getTargetPosition();
        oldPosTwo = this.secondGizmo.getTargetPosition();

        if (selectionType[0] == SELECTION_TYPE_GRID) {

            // Adds one entry per stacked box in x, then y, then z order, each holding the masked
            // blocks of the box shifted by multiples of size; stack {2, 0, -1} yields 3 × 1 × 2 =
            // 6 entries.
            for (int x = 0; x <= Math.abs(stack[0]); x++) {
                for (int y = 0; y <= Math.abs(stack[1]); y++) {
                    for (int z = 0; z <= Math.abs(stack[2]); z++) {
                        int addX = stack[0] > 0 ? size[0] * x : size[0] * -x;
                        int addY = stack[1] > 0 ? size[1] * y : size[1] * -y;
                        int addZ = stack[2] > 0 ? size[2] * z : size[2] * -z;
                        class_2338 firstBlockPos = this.firstGizmo.getTargetPosition();
                        class_2338 secondBlockPos = this.secondGizmo.getTargetPosition();
                        blueprintQueue.add(
                                new BlueprintPositionSet(
                                        getPositionSetFromAABB(
                                                new class_243(
                                                        firstBlockPos.method_10263() + addX,
                                                        firstBlockPos.method_10264() + addY,
                                                        firstBlockPos.method_10260() + addZ
                                                ),
                                                new class_243(
                                                        secondBlockPos.method_10263() + addX,
                                                        secondBlockPos.method_10264() + addY,
                                                        secondBlockPos.method_10260() + addZ
                                                )
                                        )
                                )
                        );
                    }
                }
            }
        } else { // selectionType == SELECTION_TYPE_MAGIC
            // In magic mode, every block in the box that is neither air-like nor already claimed
            // seeds a flood fill capped at limit. Each connected group therefore becomes one
            // entry, and later seeds in the same group are skipped.
            int compareAny = 4;
            class_1937 level = class_310.method_1551().field_1687;
            MaskElement maskElement = MaskManager.getSelectionMask();
            assert level != null;

            class_2338 pos1 = this.firstGizmo.getTargetPosition();
            class_2338 pos2 = this.secondGizmo.getTargetPosition();

            int minX = Math.min(pos1.method_10263(), pos2.method_10263());
            int minY = Math.min(pos1.method_10264(), pos2.method_10264());
            int minZ = Math.min(pos1.method_10260(), pos2.method_10260());

            int maxX = Math.max(pos1.method_10263(), pos2.method_10263());
            int maxY = Math.max(pos1.method_10264(), pos2.method_10264());
            int maxZ = Math.max(pos1.method_10260(), pos2.method_10260());


            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        if (isAir(x, y, z, level) || isInAnyPositionSet(x, y, z)) continue;
                        PositionSet positionSet = new PositionSet();
                        MagicSelectionTask task = new MagicSelectionTask(positionSet, level,
                                new class_2338(x, y, z), compareAny, maskElement, getPropagationFlags());

                        task.fill((int) limit[0]);
                        blueprintQueue.add(new BlueprintPositionSet(positionSet));
                    }
                }
            }

        }
        // Computed after the queue is built, so names continue from the highest number already in
        // the folder.
        suffixOffset = getSuffixOffset();
        blueprintCreationOngoing = true;
    }

    /**
     * A block counts as empty when method_26215 holds or it is one of two specific blocks; such
     * blocks never start a magic fill.
     */
    private boolean isAir(int x, int y, int z, @NotNull class_1937 level) {
        class_2680 state = level.method_8320(new class_2338(x, y, z));
        return state.method_26215() || state.method_27852(class_2246.field_10243) || state.method_27852(class_2246.field_10543);
    }

    /**
     * A linear scan over every queued set, so the cost grows with the number of groups found.
     */
    private boolean isInAnyPositionSet(int x, int y, int z) {
        for (var blueprintPositionSet : blueprintQueue) {
            if (blueprintPositionSet.positions.contains(x, y, z)) return true;
        }
        return false;
    }

    /**
     * Collects the inclusive integer box between two corners, keeping each block the current
     * selection mask accepts. A constant mask is read without a context, giving either every block
     * or none.
     */
    private PositionSet getPositionSetFromAABB(class_243 first, class_243 second) {
        PositionSet positionSet = new PositionSet();

        // The int casts truncate, which is exact for the integer-valued corners passed by
        // createBlueprintQueue.
        int minX = (int) Math.min(first.field_1352, second.field_1352);
        int minY = (int) Math.min(first.field_1351, second.field_1351);
        int minZ = (int) Math.min(first.field_1350, second.field_1350);

        int maxX = (int) Math.max(first.field_1352, second.field_1352);
        int maxY = (int) Math.max(first.field_1351, second.field_1351);
        int maxZ = (int) Math.max(first.field_1350, second.field_1350);

        MaskElement maskElement = MaskManager.getSelectionMask();
        MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (maskElement instanceof ConstantMaskElement constantMaskElement) {
                        if (constantMaskElement.getConstant()) {
                            positionSet.add(x, y, z);
                        }
                    } else {
                        maskContext.setPosition(x, y, z);
                        if (maskElement.test(maskContext)) {
                            positionSet.add(x, y, z);
                        }
                    }
                }
            }
        }

        return positionSet;
    }

    /**
     * All four propagation flags are set, so fills spread up, down, horizontally and across
     * corners.
     */
    private int getPropagationFlags() {
        int flags = 0;
        flags |= MagicSelectionTask.PROPAGATION_FLAG_UP;
        flags |= MagicSelectionTask.PROPAGATION_FLAG_DOWN;
        flags |= MagicSelectionTask.PROPAGATION_FLAG_HORIZONTAL;
        flags |= MagicSelectionTask.PROPAGATION_FLAG_CORNERS;
        return flags;
    }

    /**
     * nextBlueprint is raised first, so render starts no other copy until currentBlueprint catches
     * up. The selection is then replaced by the current entry's positions and copied from there.
     */
    private void createNextBlueprint() {
        nextBlueprint++;
        Selection.clearSelection();
        Selection.addSet(blueprintQueue.get(currentBlueprint).positions());
        callCopy(Selection.getSelectionBuffer(), saveAir, saveEntities);
    }

    /**
     * Copies the current selection into the clipboard and prepares a preview for displayPopup. It
     * stops any placement in progress, works out a yaw from the camera entity toward the selection
     * center, and gathers the entities inside the selection when asked. It does nothing once the
     * batch has ended.
     */
    private void callCopy(SelectionBuffer buffer, boolean copyAir, boolean copyEntities) {
        if (!blueprintCreationOngoing) return;

        class_2338 center = buffer.center();
        if (center == null) return;

        if (Placement.INSTANCE.isPlacing()) {
            Placement.INSTANCE.stopPlacement();
        }

        class_1297 cameraEntity = class_310.method_1551().method_1560();
        float preferredYaw;
        if (cameraEntity != null) {
            double dx = cameraEntity.method_23317() - center.method_10263();
            double dz = cameraEntity.method_23321() - center.method_10260();
            // Yaw comes from atan2 of the camera's offset; a camera straight along positive z from
            // the center gives dx 0 and yaw 0.
            preferredYaw = (float) -Math.toDegrees(Math.atan2(dx, dz));
        } else {
            preferredYaw = 135;
        }

        List<UUID> requestedEntities = new ArrayList<>();
        if (copyEntities) {
            class_638 level = class_310.method_1551().field_1687;
            if (level != null) {
                // An entity is kept when it is not flagged by method_31481, its type passes
                // method_5893, and its block coordinates fall inside the selection.
                for (class_1297 entity : level.method_18112()) {
                    if (entity != null && !entity.method_31481() && entity.method_5864().method_5893() &&
                            buffer.contains(entity.method_31477(), entity.method_31478(), entity.method_31479())) {
                        requestedEntities.add(entity.method_5667());
                    }
                }
            }
        }

        // The copy finishes later. A null or empty result raises currentBlueprint directly, so the
        // entry is skipped and render moves on without saving.
        buffer.callCopy(false, copyAir).thenAccept(copyResult -> {
            if (copyResult == null || copyResult.chunkedBlockRegion().isEmpty()) {
                currentBlueprint++;
                if (currentBlueprint == blueprintQueue.size()) {
                    restoreClipboard();
                }
                return;
            }

            if (requestedEntities.isEmpty()) {
                Clipboard.INSTANCE.setClipboard(copyResult.chunkedBlockRegion(), copyResult.blockEntities(), List.of(), "", preferredYaw, copyAir);
                // Setting blueprintPreview and blueprintPreviewRegion is the signal that
                // displayPopup waits for.
                blueprintPreview = new BlueprintPreview();
                blueprintPreview.setBlockRegion(copyResult.chunkedBlockRegion());
                blueprintPreviewRegion = copyResult.chunkedBlockRegion();
            } else {
                // With entities, the clipboard is filled only once the entity data arrives, and
                // each entity tag is shifted by the copy's realOffset. Until then the preview
                // stays null and displayPopup keeps waiting.
                Dispatcher.requestEntityData(requestedEntities, entityData -> {

                    List<class_2487> entities = new ArrayList<>(entityData.values());

                    for (class_2487 entityTag : entities) {
                        EntityDataUtils.offsetEntityRecursive(entityTag, class_243.method_24954(copyResult.realOffset()));
                    }

                    Clipboard.INSTANCE.setClipboard(copyResult.chunkedBlockRegion(), copyResult.blockEntities(), entities, "", preferredYaw, copyAir);
                    blueprintPreview = new BlueprintPreview();
                    blueprintPreview.setBlockRegion(copyResult.chunkedBlockRegion());
                    blueprintPreviewRegion = copyResult.chunkedBlockRegion();
                });
            }
        });
    }

    /**
     * Polled once per popup frame. The first call starts a preview render and returns null, and
     * later calls return null until the image is done, then return it. After more than 10
     * unfinished polls, or for regions of 1 << 24 blocks or more, a new 96 × 96 class_1011 is
     * returned instead, so saving is not held up.
     */
    private class_1011 tryGetImage() {
        if (maxImageCounter > 10) {
            maxImageCounter = 0;
            blueprintPreviewFuture = null;
            return new class_1011(96, 96, true);
        }
        if (blueprintPreviewFuture != null) {
            if (blueprintPreviewFuture.isDone()) {
                class_1011 nativeImage = blueprintPreviewFuture.join();
                blueprintPreviewFuture = null;
                maxImageCounter = 0;
                return nativeImage;
            } else {
                maxImageCounter++;
                return null;
            }
        }

        if (blueprintPreviewRegion.count() < (1 << 24)) {
            blueprintPreview.render(960, false, false);
            blueprintPreviewFuture = blueprintPreview.toNativeImage(96, true);
            return null;
        } else {
            return new class_1011(96, 96, true);
        }
    }

    @Override
    public String name() {
        return "DBTools: Creation";
    }

    @Override
    public void writeSourceInfo(class_2487 entries, boolean server) {
        throw new UnsupportedOperationException("Blueprint Creation Tool is not a source");
    }

    @Override
    public char iconChar() {
        return this.iconChar;
    }

    /**
     * No settings are written here, and loadSettings ignores its input, so none of this tool's
     * fields are stored through these calls.
     */
    @Override
    public void writeSettings(class_2487 output) {
    }

    @Override
    public void loadSettings(class_2487 input) {
    }

    @Override
    public String keybindId() {
        return "";
    }

    @Override
    public EnumSet<AxiomPermission> requiredPermissions() {
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }

    /**
     * Wraps the positions of one queued entry, read back through positions().
     */
    @Environment(value=EnvType.CLIENT)
    private static record BlueprintPositionSet(PositionSet positions) {}

}
