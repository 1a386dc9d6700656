/*
 * Runs a clipboard placement session that can turn the blueprint by any angle about one axis. A
 * right-click drops a Gizmo beside the raycast hit. After that, each render call folds the gizmo's
 * drag into the angle state and rebuilds previewRegion. It does this by flipping the source,
 * turning it by whole quarter turns, then shearing by the leftover angle. Enter, Paste or the
 * options button push that preview as one history change, and Escape or Delete throw it away. The
 * commit reads whatever the last render built, so render must have run at least once after the
 * right-click.
 */
package com.meltelor.dbtools.client.BlueprintTools;

import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.clipboard.Clipboard;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.utils.PositionUtils;
import com.moulberry.axiom.utils.RegionHelper;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import com.moulberry.axiom.world_modification.HistoryEntry;

import imgui.moulberry92.ImGui;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.text.NumberFormat;
import java.util.EnumSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * Blueprint rotation tool.
 * Places the clipboard with an Axiom Gizmo that rotates around the Y axis only, with optional X/Z flips.
 */
@Environment(EnvType.CLIENT)
public class RotateTool implements Tool {
    /**
     * Given to the constructor and returned unchanged by iconChar().
     */
    private final char iconChar;

    /**
     * One-element arrays because ImGui.sliderFloat writes into them. The snap slider limits this
     * to 0.1..90 degrees, and it is used both as the gizmo's snap step and as the ROTATE_PLACEMENT
     * increment.
     */
    private final float[] snapDegrees = new float[]{1.0f};
    /**
     * Written every frame from the total angle, so the slider follows gizmo drags. Only a user
     * drag on the slider writes back into baseAngleRadians.
     */
    private final float[] angleSliderValue = new float[]{0f};
    private boolean livePreview = true;
    private boolean keepExisting = false;
    /**
     * Flips are kept in the clipboard's own axes and applied before any turn, which is why
     * flipFacing has to map world axes onto them.
     */
    private boolean flipX = false;
    private boolean flipZ = false;

    /**
     * Rebuilt from scratch on every render while a gizmo exists. Commits copy it, and its
     * emptiness gates Enter, Paste and the button.
     */
    private final ChunkedBlockRegion previewRegion = new ChunkedBlockRegion();
    /**
     * Keyed by class_2338.method_10064 of the target position, not the clipboard position.
     */
    private final Long2ObjectMap<CompressedBlockEntity> previewBlockEntities = new Long2ObjectOpenHashMap<>();

    private ClipboardObject clipboard;
    /**
     * Null means no placement is in progress; most actions and the Esc/Enter hints check this
     * first.
     */
    private Gizmo placementGizmo;
    /** Committed Y rotation (rad); an in-progress gizmo drag adds its delta on top. */
    private float baseAngleRadians = 0f;
    /** Signed Y delta from the gizmo ring drag currently in progress. */
    private float liveDeltaRadians = 0f;

    public RotateTool(char iconChar) {
        this.iconChar = iconChar;
    }

    /**
     * Clears placement and angle state, but leaves livePreview, keepExisting and snapDegrees as
     * the user set them.
     */
    public void reset() {
        this.placementGizmo = null;
        this.clipboard = null;
        this.previewRegion.clear();
        this.previewBlockEntities.clear();
        this.baseAngleRadians = 0f;
        this.liveDeltaRadians = 0f;
        this.angleSliderValue[0] = 0f;
        this.flipX = false;
        this.flipZ = false;
    }

    @Override
    public void render(AxiomWorldRenderContext rc) {
        ClipboardObject localClipboard = Clipboard.INSTANCE.getClipboard();
        if (localClipboard == null) return;

        // Follows a clipboard that changes mid-placement, so the next rebuild uses the new
        // contents around the same gizmo.
        if (clipboard != localClipboard) {
            clipboard = localClipboard;
        }

        // With no placement yet, only the raycast overlay is drawn, showing where a right-click
        // would land.
        if (placementGizmo == null) {
            RayCaster.RaycastResult result = Tool.raycastBlock(false, false, Tool.defaultIncludeFluids());
            Tool.renderRaycastOverlay(rc, result);
            return;
        }

        // Set every frame so a change on the snap slider takes effect on the next drag.
        placementGizmo.rotationSnapRadians = (float)Math.toRadians(this.snapDegrees[0]);
        class_243 lookDir = Tool.getLookDirection();
        boolean leftDown = Tool.isMouseDown(0);
        boolean ctrlDown = EditorUI.isCtrlOrCmdDown();
        placementGizmo.update(rc.nanos(), lookDir, leftDown, ctrlDown, true);

        // peek reports a drag still in progress without consuming it. It is negated so it uses the
        // same sign as baseAngleRadians, and drags about any other axis are ignored.
        Gizmo.GizmoRotation peek = placementGizmo.peekGizmoRotation();
        if (peek != null && peek.axis() == class_2350.class_2351.field_11052) {
            liveDeltaRadians = -peek.radians();
        } else {
            liveDeltaRadians = 0f;
        }

        // popRotation returns a finished drag. Folding it into the base and zeroing the live delta
        // keeps it from being counted twice.
        Gizmo.GizmoRotation rot = this.placementGizmo.popRotation();
        if (rot != null) {
            if (rot.axis() == class_2350.class_2351.field_11052) {
                baseAngleRadians = normalizeRadians(baseAngleRadians - rot.radians());
                liveDeltaRadians = 0f;
            }
        }

        // normalizeRadians keeps the total in [-π, π), which matches the slider's -180..180 range.
        angleSliderValue[0] = (float)Math.toDegrees(normalizeRadians(baseAngleRadians + liveDeltaRadians));

        class_2338 gizmoPos = placementGizmo.getTargetPosition();

        // Each axis direction is chosen by whether the camera lies on the positive side of the
        // gizmo block on that coordinate.
        placementGizmo.setAxisDirections(rc.position().field_1352 > gizmoPos.method_10263(),
                rc.position().field_1351 > gizmoPos.method_10264(),
                rc.position().field_1350 > gizmoPos.method_10260());
        placementGizmo.render(rc, ctrlDown);

        // Rebuilt even when live preview is off, because commitPlacement reads previewRegion
        // rather than the clipboard.
        rebuildPreview(gizmoPos);

        if (livePreview && !previewRegion.isEmpty()) {
            // nanos/1e6 gives milliseconds, so f follows a sine with a period of about 2π·400 ≈
            // 2513 ms. The two arguments then swing between 0.5..1.0 and 0.1..0.5.
            float f = (float)Math.sin(((float)rc.nanos() / 1000000.0f) / 50.0f / 8.0f);
            previewRegion.render(rc, class_243.field_1353, 0.75f + f * 0.25f, 0.3f - f * 0.2f);
        }
    }

    /**
     * Maps every clipboard cell to a world cell centred on gizmoPos. The steps are: mirror,
     * nearest quarter turn, then a three-shear rotation by the leftover angle. Block states get
     * the mirror and quarter turn only, and block entities move to the new key.
     */
    private void rebuildPreview(class_2338 gizmoPos) {
        previewRegion.clear();
        previewBlockEntities.clear();

        ChunkedBlockRegion src = clipboard.blockRegion();
        if (src.isEmpty()) return;

        class_2382 srcMin = src.min();
        class_2382 srcMax = src.max();
        if (srcMin == null || srcMax == null) return;

        float totalAngle = baseAngleRadians + liveDeltaRadians;
        float halfPi = (float)(Math.PI / 2);
        // The floor-mod form keeps snapQuad in 0..3 for negative angles. For example, a total of
        // -1.7 rad gives -1.7/1.5708 ≈ -1.08, which rounds to -1, so snapQuad is 3 and the
        // residual is -1.7+1.5708 ≈ -0.13 rad. The residual always stays within ±π/4.
        int snapQuad = ((Math.round(totalAngle / halfPi) % 4) + 4) % 4;
        float residual = totalAngle - Math.round(totalAngle / halfPi) * halfPi;
        class_2470 snapRotation = quadToRotation(snapQuad);

        // The horizontal centre can end in .5 for even widths, which leaves dx0 and dz0
        // half-integers; Math.round then rounds those halves upward.
        float fcx = (srcMin.method_10263() + srcMax.method_10263()) / 2f;
        float fcz = (srcMin.method_10260() + srcMax.method_10260()) / 2f;
        // floorDiv rounds negative sums down, and baseY puts that middle layer at the gizmo's
        // height. For example, y 0..5 gives icy 2, so with a gizmo at y 70, y 0 lands at 68 and y
        // 5 at 73.
        int icy = Math.floorDiv(srcMin.method_10264() + srcMax.method_10264(), 2);
        int baseY = gizmoPos.method_10264() - icy;
        int worldCx = gizmoPos.method_10263();
        int worldCz = gizmoPos.method_10260();

        // Shear factors for rotating by the residual (non-90°) angle with three shears
        float negTanHalf = -(float)Math.tan(residual / 2f);
        float sinT = (float)Math.sin(residual);

        Long2ObjectMap<CompressedBlockEntity> srcEntities = clipboard.blockEntities();
        boolean flipXSrc = flipX;
        boolean flipZSrc = flipZ;

        src.forEachEntry((x, y, z, entry) -> {
            class_2680 state = (class_2680) entry;

            // Mirroring negates the offset from the centre, so the mirrored copy stays around the
            // same middle.
            float dx0 = (x - fcx) * (flipXSrc ? -1f : 1f);
            float dz0 = (z - fcz) * (flipZSrc ? -1f : 1f);

            float qx, qz;
            switch (snapQuad) {
                // A quarter turn maps (dx, dz) to (-dz, dx); for example, (2, 0) becomes (0, 2).
                case 1: qx = -dz0; qz = dx0; break;
                case 2: qx = -dx0; qz = -dz0; break;
                case 3: qx = dz0; qz = -dx0; break;
                default: qx = dx0; qz = dz0; break;
            }

            // Each rounded shear shifts a whole row by one integer amount, so two distinct cells
            // never merge into one. A zero residual leaves both factors at 0, so the quarter-turn
            // result stays as it is.
            int rx = Math.round(qx);
            int rz = Math.round(qz);
            rx += Math.round(negTanHalf * rz);
            rz += Math.round(sinT * rx);
            rx += Math.round(negTanHalf * rz);

            int wx = rx + worldCx;
            int wy = y + baseY;
            int wz = rz + worldCz;

            // States get the same flips and snapRotation, so their facing follows the quarter
            // turn. The residual shear moves positions only.
            class_2680 transformed = state;
            if (flipXSrc) transformed = transformed.method_26185(class_2415.field_11301);
            if (flipZSrc) transformed = transformed.method_26185(class_2415.field_11300);
            transformed = transformed.method_26186(snapRotation);

            previewRegion.addBlock(wx, wy, wz, transformed);

            // Looked up by the clipboard-space key and stored under the world key; the same entity
            // object is placed in the map.
            if (srcEntities != null) {
                CompressedBlockEntity be = srcEntities.get(class_2338.method_10064(x, y, z));
                if (be != null) {
                    previewBlockEntities.put(class_2338.method_10064(wx, wy, wz), be);
                }
            }
        });
    }

    /**
     * Mirroring a turned result equals mirroring the source and turning by the negated angle. So a
     * flip along field_11048 toggles flipX, a flip along field_11051 toggles flipZ, and either one
     * negates the total angle; any other axis changes nothing.
     */
    private void flipFacing(class_2350.class_2351 axis) {
        float total = baseAngleRadians + liveDeltaRadians;

        if (axis == class_2350.class_2351.field_11048) {
            flipX = !flipX;
            baseAngleRadians = normalizeRadians(-total - liveDeltaRadians);
        } else if (axis == class_2350.class_2351.field_11051) {
            flipZ = !flipZ;
            baseAngleRadians = normalizeRadians(-total - liveDeltaRadians);
        }
    }

    /**
     * Java's % keeps the dividend's sign, so a negative remainder is lifted by 2π. For example, 4
     * rad gives (4+π) mod 2π ≈ 0.858, and subtracting π gives ≈ -2.28.
     */
    private static float normalizeRadians(float a) {
        float twoPi = (float)(Math.PI * 2);
        float r = (a + (float)Math.PI) % twoPi;
        if (r < 0) r += twoPi;
        return r - (float)Math.PI;
    }

    /**
     * Any value outside 1..3, including 0, falls to field_11467.
     */
    private static class_2470 quadToRotation(int quad) {
        return switch (quad) {
            case 1 -> class_2470.field_11463;
            case 2 -> class_2470.field_11464;
            case 3 -> class_2470.field_11465;
            default -> class_2470.field_11467;
        };
    }

    @Override
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        return switch (action) {
            case RIGHT_MOUSE -> {
                ClipboardObject localClipboard = Clipboard.INSTANCE.getClipboard();
                if (localClipboard == null) yield UserAction.ActionResult.NOT_HANDLED;

                // The gizmo goes on the cell next to the hit face, raised by half the clipboard
                // height. For example, heights from 0 to 5 give a rise of 2, which matches the icy
                // centring in rebuildPreview.
                RayCaster.RaycastResult raycastResult = Tool.raycastBlock(false, false, Tool.defaultIncludeFluids());
                if (raycastResult == null) yield UserAction.ActionResult.NOT_HANDLED;

                this.clipboard = localClipboard;
                class_2382 regionMin = clipboard.blockRegion().min();
                class_2382 regionMax = clipboard.blockRegion().max();

                int halfHeight = (regionMax.method_10264() - regionMin.method_10264()) / 2;
                class_2338 gizmoPos = raycastResult.blockPos().method_10093(raycastResult.direction()).method_10086(halfHeight);

                // The +0.5 puts the gizmo at the centre of its block.
                placementGizmo = new Gizmo(new class_243(gizmoPos.method_10263() + 0.5, gizmoPos.method_10264() + 0.5, gizmoPos.method_10260() + 0.5));
                placementGizmo.enableAxes = true;
                placementGizmo.enableRotation = true;
                placementGizmo.yAxisRotationOnly = true;

                // A new placement always starts unturned and unflipped; the slider catches up on
                // the next render.
                baseAngleRadians = 0f;
                liveDeltaRadians = 0f;
                flipX = false;
                flipZ = false;
                yield UserAction.ActionResult.USED_STOP;
            }
            case ROTATE_PLACEMENT -> {
                if (placementGizmo == null) yield UserAction.ActionResult.NOT_HANDLED;
                // Turns by one snap step; for example, a snap of 90 makes each press one quarter
                // turn.
                float snapRad = (float)Math.toRadians(snapDegrees[0]);
                baseAngleRadians = normalizeRadians(baseAngleRadians + snapRad);
                liveDeltaRadians = 0f;
                yield UserAction.ActionResult.USED_STOP;
            }
            case FLIP_PLACEMENT -> {
                if (placementGizmo == null) yield UserAction.ActionResult.NOT_HANDLED;
                // When there is no tool look direction, this falls back to method_5720 of the
                // camera entity from method_1560, and does nothing if that entity is absent.
                class_243 lookDirection = Tool.getLookDirection();
                if (lookDirection == null) {
                    if (class_310.method_1551().method_1560() == null) yield UserAction.ActionResult.NOT_HANDLED;
                    lookDirection = class_310.method_1551().method_1560().method_5720();
                }
                // The nearest-facing direction picks which world axis the flip uses.
                class_2350 direction = PositionUtils.orderedByNearest(lookDirection)[0];
                flipFacing(direction.method_10166());
                yield UserAction.ActionResult.USED_STOP;
            }
            case LEFT_MOUSE -> {
                // Left clicks are taken only when the gizmo itself used them, so other clicks pass
                // through.
                if (placementGizmo != null && placementGizmo.leftClick()) yield UserAction.ActionResult.USED_STOP;
                yield UserAction.ActionResult.NOT_HANDLED;
            }
            case ENTER, PASTE -> {
                // Needs a preview built by an earlier render; an empty preview commits nothing.
                if (placementGizmo == null || previewRegion.isEmpty()) yield UserAction.ActionResult.NOT_HANDLED;

                commitPlacement();

                this.placementGizmo = null;
                previewRegion.clear();
                previewBlockEntities.clear();
                yield UserAction.ActionResult.USED_STOP;
            }
            case ESCAPE, DELETE -> {
                if (placementGizmo == null) yield UserAction.ActionResult.NOT_HANDLED;
                this.placementGizmo = null;
                previewRegion.clear();
                previewBlockEntities.clear();
                yield UserAction.ActionResult.USED_STOP;
            }
            default -> UserAction.ActionResult.NOT_HANDLED;
        };
    }

    private void commitPlacement() {
        // keepExisting adds MODIFIER_KEEP_EXISTING to the history change.
        int modifiers = keepExisting ? HistoryEntry.MODIFIER_KEEP_EXISTING : 0;
        String countString = NumberFormat.getInstance().format(previewRegion.count());
        String historyDescription = AxiomI18n.get("axiom.history_description.placed", countString);

        // A new region and map are built, so the pushed change does not share the preview objects
        // that callers clear right after.
        ChunkedBlockRegion regionCopy = new ChunkedBlockRegion();
        Long2ObjectMap<CompressedBlockEntity> blockEntities = new Long2ObjectOpenHashMap<>(previewBlockEntities);

        previewRegion.forEachEntry((x, y, z, state) -> regionCopy.addBlock(x, y, z, (class_2680) state));

        RegionHelper.pushBlockRegionChange(regionCopy, blockEntities, historyDescription, modifiers);
    }

    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("DBTools: Rotate");

        if (Clipboard.INSTANCE.getClipboard() == null) {
            ImGui.text("Clipboard empty.\nPlease select a blueprint or copy a selection.");
            return;
        }

        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Flags");
        // ImGui.checkbox returns true on a click but cannot write a Java boolean, so the flag is
        // flipped here.
        if (ImGui.checkbox("Live Preview", livePreview)) livePreview = !livePreview;
        if (ImGui.checkbox(AxiomI18n.get("axiom.editorui.window.clipboard.placement_options.keep_existing"), keepExisting))
            keepExisting = !keepExisting;
        DBToolsImGuiHelper.finishBorder();

        DBToolsImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Rotation");
        ImGui.sliderFloat("Snap (°)", snapDegrees, 0.1f, 90f, "%.1f");
        // A slider edit replaces the base angle outright and drops any live drag.
        if (ImGui.sliderFloat("Angle (°)", angleSliderValue, -180f, 180f, "%.2f")) {
            baseAngleRadians = (float)Math.toRadians(angleSliderValue[0]);
            liveDeltaRadians = 0f;
        }
        if (ImGui.button("Reset Angle")) {
            baseAngleRadians = 0f;
            liveDeltaRadians = 0f;
            angleSliderValue[0] = 0f;
        }
        DBToolsImGuiHelper.finishBorder();

        if (placementGizmo != null && !previewRegion.isEmpty()) {
            // Does the same as the ENTER/PASTE action: commit, then end the placement.
            if (ImGui.button("Paste (Enter)")) {
                commitPlacement();
                this.placementGizmo = null;
                previewRegion.clear();
                previewBlockEntities.clear();
            }
        }
    }

    @Override
    public String listenForEsc() {
        if (placementGizmo != null) return "Cancel Rotate Placement";
        return null;
    }

    @Override
    public String listenForEnter() {
        if (placementGizmo != null) return "Confirm Rotate Placement";
        return null;
    }

    @Override
    public String name() {
        return "DBTools: Rotate";
    }

    @Override
    public char iconChar() {
        return iconChar;
    }

    /**
     * Settings are neither written nor read, so snap, flags and angle are not kept in the tag.
     */
    @Override
    public void writeSettings(class_2487 tag) {}

    @Override
    public void loadSettings(class_2487 tag) {}

    @Override
    public String keybindId() {
        return "";
    }

    @Override
    public EnumSet<AxiomPermission> requiredPermissions() {
        // Both permissions are needed before the tool can be used.
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }
}
