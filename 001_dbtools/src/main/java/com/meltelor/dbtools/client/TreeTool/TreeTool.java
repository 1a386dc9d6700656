/*
 * Client-side Axiom tool that previews a generated tree at a clicked block and pastes it into the
 * world. A right-click stores the anchor position and raises the recalculate flag, and the next
 * render call rebuilds the preview from the seed and draws the tree's shared block region with a
 * pulsing overlay. The ImGui panel edits the Tree's config in place and marks changed; that flag
 * becomes recalculate at the end of the same panel pass and is handed to the preset widget on the
 * next pass. Pasting, by the Enter key or by the button, writes the tree with the current seed,
 * resets it and releases the render cutout. In deferred mode the panel only toggles which parts
 * take clicks and draw handles, and edits to those parts trigger calcDeferredPoints instead of a
 * full rebuild.
 */
package com.meltelor.dbtools.client.TreeTool;

import com.meltelor.dbtools.client.TreeTool.Configs.LeafConfig;
import com.meltelor.dbtools.client.TreeTool.Configs.LeafNoiseConfig;
import com.meltelor.dbtools.client.TreeTool.Presets.LoadSettings;
import com.meltelor.dbtools.client.TreeTool.Presets.TreeToolPresets;
import com.meltelor.dbtools.client.TreeTool.Presets.WriteSettings;
import com.meltelor.dbtools.client.TreeTool.Tree.Tree;
import com.meltelor.dbtools.client.Utils.DBToolsImGuiHelper;
import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.widgets.BlockStateWidget;
import com.moulberry.axiom.editor.widgets.PresetWidget;
import com.moulberry.axiom.editor.widgets.SelectBlockWidget;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.ChunkRenderOverrider;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.utils.BlockWithFloat;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.type.ImString;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_243;
import net.minecraft.class_2482;
import net.minecraft.class_2487;
import net.minecraft.class_2504;
import net.minecraft.class_2510;
import net.minecraft.class_2544;

/**
 * The main tool class for the Tree Tool.
 *
 * <p>
 * This class handles the logic for generating and manipulating trees:
 * </p>
 *
 * <ul>
 * <li>Supports dual-mode operation (standard and deferred)</li>
 * <li>Provides block selection UI</li>
 * <li>Implements saving/loading of tree configurations</li>
 * </ul>
 *
 * <p>
 * This tool is client-side only and creates a preview in the world that can be
 * modified before being pasted into the world.
 * </p>
 */
@Environment(value = EnvType.CLIENT)
public class TreeTool implements Tool {
    public static final int TREE_TOOL_NBT_VERSION = 1;

    // Curve types
    public static final int CURVE_TYPE_BRESENHAM = 0;
    public static final int CURVE_TYPE_DDA = 1;
    public static final int CURVE_TYPE_CATENARY = 2;
    public static final int CURVE_TYPE_CATMULLROM = 3;
    public static final int CURVE_TYPE_BEZIER = 4;

    // BlockStateWidgets for different block types
    private static final BlockStateWidget fullBlockStateWidgetTrunk = new BlockStateWidget(class_2246.field_10126);
    /**
     * The trunk set, like the branch and twig sets below, starts on the same four default states.
     * Each set is used by displayBlockWidget in the order full, stair, slab, wall. Because the
     * widgets are static, every TreeTool instance shares them, and a separate set per part keeps
     * one part's picker state from showing up in another part.
     */
    private static final BlockStateWidget stairBlockStateWidgetTrunk = new BlockStateWidget(class_2246.field_10569);
    private static final BlockStateWidget slabBlockStateWidgetTrunk = new BlockStateWidget(class_2246.field_10071);
    private static final BlockStateWidget wallBlockStateWidgetTrunk = new BlockStateWidget(class_2246.field_37567);

    private static final BlockStateWidget fullBlockStateWidgetBranch = new BlockStateWidget(class_2246.field_10126);
    private static final BlockStateWidget stairBlockStateWidgetBranch = new BlockStateWidget(class_2246.field_10569);
    private static final BlockStateWidget slabBlockStateWidgetBranch = new BlockStateWidget(class_2246.field_10071);
    private static final BlockStateWidget wallBlockStateWidgetBranch = new BlockStateWidget(class_2246.field_37567);

    private static final BlockStateWidget fullBlockStateWidgetTwig = new BlockStateWidget(class_2246.field_10126);
    private static final BlockStateWidget stairBlockStateWidgetTwig = new BlockStateWidget(class_2246.field_10569);
    private static final BlockStateWidget slabBlockStateWidgetTwig = new BlockStateWidget(class_2246.field_10071);
    private static final BlockStateWidget wallBlockStateWidgetTwig = new BlockStateWidget(class_2246.field_37567);

    /**
     * The leaf set starts on different defaults from the three wood sets. Its full-block slot is
     * hidden while leaf noise variation is on; selectBlockWidgetLeafNoise then feeds the weighted
     * block list instead.
     */
    private static final BlockStateWidget fullBlockStateWidgetLeaf = new BlockStateWidget(class_2246.field_37551);
    private static final BlockStateWidget stairBlockStateWidgetLeaf = new BlockStateWidget(class_2246.field_10207);
    private static final BlockStateWidget slabBlockStateWidgetLeaf = new BlockStateWidget(class_2246.field_10405);
    private static final BlockStateWidget wallBlockStateWidgetLeaf = new BlockStateWidget(class_2246.field_9990);

    // SelectBlockWidget for selecting different blocks
    private static final SelectBlockWidget selectBlockWidgetLeafNoise = new SelectBlockWidget(false);

    /**
     * Holds the editable config, including meta.savedBlockPos and the chunkedBlockRegion that
     * render draws and reset clears, and performs point calculation and pasting.
     */
    public final Tree tree;

    /**
     * Drawn once per tool instance. It is both the initial seed text and the value getSeed falls
     * back to when the text is blank, so clearing the seed field returns to the first seed the
     * tool started with.
     */
    public final int defaultRandomValue;
    /**
     * Text buffer bound to the seed input field. getSeed converts it to an int on every call, and
     * writeSettings and loadSettings store and restore it together with the config.
     */
    public final ImString seed;

    private final char iconChar;

    /**
     * Stays null until the first displayImguiOptions call, which creates it once and reuses it
     * afterwards.
     */
    private PresetWidget presetWidget;

    /**
     * Requests a full calcPoints on the next render. It is set by a right-click hit, placement
     * rotation, panel edits, Escape/Delete on a placed tree and preset loads.
     */
    private boolean recalculate;
    /**
     * Records whether this tool holds the ChunkRenderOverrider cutout. Every release site checks
     * it and then clears it, so one setCutout(true) leads to at most one release.
     */
    private boolean cutout;
    /**
     * Set by any widget edit during a panel pass. At the end of that pass it turns into
     * recalculate, and on the next pass it is passed to the preset widget and then cleared.
     */
    private boolean changed;
    /**
     * Tool-wide flag passed to pasteTree. It is separate from the per-part keepExisting flags
     * inside the config and starts as true.
     */
    private boolean keepExisting;
    /**
     * While true, right-clicks are not handled, left clicks go to the deferred parts and the panel
     * shows only the deferred toggles instead of the full settings.
     */
    private boolean deferredMode;
    /**
     * ORed together from the deferred parts' render results and from the deferred toggles. While
     * it is true, render calls calcDeferredPoints on every frame.
     */
    private boolean recalculateDeferred;
    /**
     * True while the Tree Scale slider is held. Render postpones full recalculation until it is
     * released. It is cleared at the start of every panel pass.
     */
    private boolean scaleSliderActive;

    /**
     * Constructor for the Tree Tool.
     *
     * @param icon      The icon character for the tool
     */
    public TreeTool(char icon) {
        iconChar = icon;
        keepExisting = true;
        recalculate = false;
        cutout = false;
        changed = false;
        deferredMode = false;
        // The tree is built before defaultRandomValue and seed are assigned. Anything the Tree
        // constructor reads back from this tool therefore sees seed as null and defaultRandomValue
        // as 0.
        tree = new Tree(this);
        defaultRandomValue = ThreadLocalRandom.current().nextInt();
        seed = new ImString(String.valueOf(defaultRandomValue));
    }

    /**
     * Default constructor for the Tree Tool.
     */
    public TreeTool() {
        // Uses a blank character as the icon.
        this(' ');
    }

    /**
     * Resets the tool to its initial state.
     *
     * <p>
     * This method clears all preview blocks and releases the world cutout.
     * </p>
     */
    public void reset() {
        // The release runs only when this tool recorded holding the cutout, and the flag is
        // cleared right after. The same "Tree Tool" key string is used at every release site.
        if (cutout) {
            ChunkRenderOverrider.release("Tree Tool");
            cutout = false;
        }

        // Clearing the shared region empties the visible preview at once. The saved anchor
        // position and the config are not touched by this method.
        tree.config.meta.chunkedBlockRegion.clear();
        deferredMode = false;
    }

    /**
     * Gets whether the world cutout is enabled.
     *
     * @return True if cutout is enabled
     */
    public boolean getCutout() {
        return cutout;
    }

    /**
     * Sets whether the world cutout is enabled.
     *
     * @param cutout The new cutout state
     */
    public void setCutout(boolean cutout) {
        // Only records the flag; nothing here acquires or releases the override. The flag decides
        // whether reset and pasting call ChunkRenderOverrider.release.
        this.cutout = cutout;
    }

    /**
     * Handles user actions like clicking, pressing keys.
     *
     * <p>
     * For standard mode:
     * </p>
     * <ul>
     * <li>Right click: Set tree position</li>
     * <li>Enter: Paste the tree</li>
     * <li>Escape/Delete: Cancel tree creation</li>
     * <li>Rotate placement: Rotate the tree by 90 degrees</li>
     * </ul>
     *
     * <p>
     * For deferred mode:
     * </p>
     * <ul>
     * <li>Left click: Interact with deferred parts</li>
     * </ul>
     *
     * @param action    The user action type
     * @param object    Additional data needed for a user action (such as scroll event)
     * @return The result of processing the action
     */
    public UserAction.ActionResult callAction(UserAction action, Object object) {
        switch (action) {
            case LEFT_MOUSE:
                if (deferredMode) {
                    // Every enabled part is offered the same click, even after an earlier part
                    // consumed it, because each check is its own if. The action counts as used
                    // when at least one part returned USED_STOP.
                    boolean changedSelection = false;

                    if (tree.config.deferred.deferredTrunk
                            && tree.config.trunk.callAction(action, object) == UserAction.ActionResult.USED_STOP) {
                        changedSelection = true;
                    }

                    if (tree.config.deferred.deferredBranches
                            && tree.config.branch.callAction(action, object) == UserAction.ActionResult.USED_STOP) {
                        changedSelection = true;
                    }

                    // Twigs and roots take part only when they are both deferred and generated.
                    // render and displayDeferredMode use the same pair of conditions.
                    if (tree.config.deferred.deferredTwigs && tree.config.flags.generateTwigs && tree.config.twig.callAction(action, object) == UserAction.ActionResult.USED_STOP) {
                        changedSelection = true;
                    }

                    if (tree.config.deferred.deferredRoots && tree.config.flags.generateRoots && tree.config.root.callAction(action, object) == UserAction.ActionResult.USED_STOP) {
                        changedSelection = true;
                    }

                    if (changedSelection) {
                        return UserAction.ActionResult.USED_STOP;
                    }

                    return UserAction.ActionResult.NOT_HANDLED;
                }
                // Outside deferred mode, left clicks are left to other handlers.
                return UserAction.ActionResult.NOT_HANDLED;
            case RIGHT_MOUSE:
                if (!deferredMode) {
                    // The raycast uses the same arguments render uses for its overlay, so the
                    // highlighted block is the one that becomes the anchor.
                    RayCaster.RaycastResult result = Tool.raycastBlock(false, true, true);
                    if (result != null) {
                        // Storing a new anchor only raises recalculate. The preview moves on the
                        // next render, provided the scale slider is not being held.
                        tree.config.meta.savedBlockPos = result.getBlockPos();
                        recalculate = true;
                    }
                    // The click is consumed even when the ray hits nothing. A miss therefore keeps
                    // the previous anchor and still does not reach other handlers.
                    return UserAction.ActionResult.USED_STOP;
                }
                return UserAction.ActionResult.NOT_HANDLED;
            case ENTER:
                // Pastes whatever the current seed and settings produce, in either mode, then
                // resets the tree and releases the cutout. Unlike the panel's paste button, this
                // path does not clear recalculate or deferredMode.
                tree.pasteTree(getSeed(), keepExisting);

                tree.reset();
                if (cutout) {
                    ChunkRenderOverrider.release("Tree Tool");
                    cutout = false;
                }
                return UserAction.ActionResult.USED_STOP;
            case ESCAPE:
            case DELETE:
                // The key is consumed only when an anchor exists; otherwise USED_CONT passes it on
                // to other handlers. After tree.reset, raising recalculate makes the next render
                // rebuild from whatever state reset leaves.
                if (tree.config.meta.savedBlockPos != null) {
                    tree.reset();
                    recalculate = true;
                    return UserAction.ActionResult.USED_STOP;
                } else {
                    return UserAction.ActionResult.USED_CONT;
                }
            case ROTATE_PLACEMENT:
                // Steps the XZ-plane rotation by a quarter turn and wraps around. 0° goes to 90°,
                // 90° to 180° and 180° to 270°. At 270° or more it subtracts 270°, so 270° becomes
                // 0° and 300° becomes 30°. The value is stored in radians.
                if (Math.toDegrees(tree.config.transform.yAxisRotation[0]) >= 270) {
                    tree.config.transform.yAxisRotation[0] =
                            (float) (tree.config.transform.yAxisRotation[0] - Math.toRadians(270));
                } else {
                    // This is the same radians value the XZ-Plane Rotation slider in
                    // displayTransformSettings edits, so both controls change one setting.
                    tree.config.transform.yAxisRotation[0] =
                            (float) (tree.config.transform.yAxisRotation[0] + Math.toRadians(90));
                }
                recalculate = true;
                return UserAction.ActionResult.USED_STOP;
            default:
                return UserAction.ActionResult.NOT_HANDLED;
        }
    }

    /**
     * Gets the seed value for random generation.
     *
     * <p>
     * If the seed is not a valid integer, it will be hashed to create a numeric seed.
     * If the seed is empty, a default random value will be used.
     * </p>
     *
     * @return The seed value as an integer
     */
    public int getSeed() {
        // Whitespace is trimmed first, so a seed made only of spaces counts as empty and falls
        // back to defaultRandomValue.
        String seedStr = seed.get().trim();
        int seedInteger;
        if (seedStr.isEmpty()) {
            seedInteger = this.defaultRandomValue;
        } else {
            try {
                // Any text Integer.parseInt accepts, including a leading sign, is used as it is;
                // for example "42" gives 42 and "-7" gives -7.
                seedInteger = Integer.parseInt(seedStr);
            } catch (NumberFormatException e) {
                // Text that is not an int, including numbers too large for an int such as
                // "9999999999", is hashed instead. The hash multiplies by 31 and adds each char,
                // and wraps on overflow.
                seedInteger = 0;
                for (char c : seedStr.toCharArray()) {
                    // Worked example: "ab" gives 0·31+97 = 97, then 97·31+98 = 3105, the same
                    // value String.hashCode returns for that text.
                    seedInteger = 31 * seedInteger + c;
                }
            }
        }
        return seedInteger;
    }

    /**
     * Renders the tree preview in the world.
     *
     * <p>
     * This method handles:
     * </p>
     * <ul>
     * <li>Recalculating the tree if needed</li>
     * <li>Rendering the preview blocks</li>
     * <li>Handling deferred mode part selection and manipulation</li>
     * </ul>
     *
     * @param rc AxiomWorldRenderContext
     */
    public void render(AxiomWorldRenderContext rc) {
        // The raycast runs every frame, so the hovered-block overlay follows the cursor whether or
        // not a tree has been placed.
        RayCaster.RaycastResult result = Tool.raycastBlock(false, true, true);
        Tool.renderRaycastOverlay(rc, result);

        // Recalculation waits while the scale slider is held. recalculate stays set meanwhile, so
        // the tree is rebuilt once on the first frame after release rather than on every drag
        // step.
        if (recalculate && !scaleSliderActive) {
            tree.calcPoints(getSeed());
            recalculate = false;
        }

        // nanos/1,000,000 gives milliseconds, and dividing by 50 and then 8 divides them by 400.
        // opacity therefore swings between -1 and 1 with a period of about 2.5 seconds (2π × 400
        // ms).
        float opacity = (float) Math.sin(rc.nanos() / 1000000f / 50f / 8f);

        // The two values derived from opacity pulse in opposite phase. 0.75+0.25·opacity stays
        // within 0.5..1.0 and 0.3−0.2·opacity within 0.1..0.5. At opacity 1 they are 1.0 and 0.1;
        // at -1 they are 0.5 and 0.5.
        tree.config.meta.chunkedBlockRegion.render(rc, class_243.field_1353, 0.75f + opacity * 0.25f, 0.3f - opacity * 0.2f);

        if (deferredMode) {
            class_243 lookDirection = Tool.getLookDirection();

            // 0 = left mouse button
            boolean isLeftDown = Tool.isMouseDown(0);
            // The mouse and modifier state is read once and the same snapshot is handed to every
            // part, so all parts see the same input in a frame.
            boolean isCtrlDown = EditorUI.isCtrlOrCmdDown();

            // Gizmos are hidden only while the editor UI is active and Ctrl/Cmd is held; in every
            // other case they are drawn.
            boolean showGizmo = !EditorUI.isActive() || !isCtrlDown;

            // Each enabled part draws its own handles and reports whether it was edited. The
            // results are ORed into recalculateDeferred, so an edit to any one part requests a
            // deferred rebuild.
            if (tree.config.deferred.deferredTrunk)
                recalculateDeferred |= tree.config.trunk.render(lookDirection, isLeftDown, isCtrlDown, showGizmo, rc, 0);

            if (tree.config.deferred.deferredBranches)
                recalculateDeferred |= tree.config.branch.render(lookDirection, isLeftDown, isCtrlDown, showGizmo, rc, 0);

            if (tree.config.deferred.deferredTwigs && tree.config.flags.generateTwigs)
                recalculateDeferred |= tree.config.twig.render(lookDirection, isLeftDown, isCtrlDown, showGizmo, rc, 0);

            if (tree.config.deferred.deferredRoots && tree.config.flags.generateRoots)
                recalculateDeferred |= tree.config.root.render(lookDirection, isLeftDown, isCtrlDown, showGizmo, rc, 0);
        }

        // Runs after all parts have drawn, so several part edits in one frame lead to a single
        // calcDeferredPoints call with the current seed.
        if (recalculateDeferred) {
            tree.calcDeferredPoints(getSeed());
        }
    }

    /**
     * Displays the ImGui interface for tool settings.
     *
     * <p>
     * The interface includes:
     * </p>
     * <ul>
     * <li>Preset management</li>
     * <li>Tree options</li>
     * <li>Action buttons</li>
     * <li>Deferred mode options</li>
     * </ul>
     */
    public void displayImguiOptions() {
        if (this.presetWidget == null) {
            // The widget is given this tool's load and write methods as callbacks and the
            // "dbtools_tree" key, and TreeToolPresets supplies its default entries.
            this.presetWidget = new PresetWidget(this::loadSettings, this::writeSettings, "dbtools_tree", TreeToolPresets.getDefaultPresets());
        }

        ImGuiHelper.separatorWithText("dbtools: Tree Tool");

        // Cleared on every pass, so it can only be true when displayTransformSettings runs on this
        // pass with the scale slider held. While the Transform node is collapsed it stays false.
        scaleSliderActive = false;

        if (deferredMode) {
            displayDeferredMode();
        } else {
            // Every setupBorder in this panel is matched by a finishBorder later in the same pass,
            // and the sections inside it are drawn in between.
            DBToolsImGuiHelper.setupBorder();

            ImGuiHelper.separatorWithText(AxiomI18n.get("axiom.widget.presets"));
            // The preset widget receives the changed flag left over from the previous pass, and
            // the flag is cleared afterwards so this pass's widgets start from false. If the order
            // were swapped, the preset widget would always receive false.
            presetWidget.displayImgui(changed);
            changed = false;

            DBToolsImGuiHelper.finishBorder();

            DBToolsImGuiHelper.setupBorder();

            // inputText edits the shared seed buffer in place and returns true on an edit, so
            // typing a new seed leads to a rebuild with it.
            changed |= ImGui.inputText(AxiomI18n.get("axiom.tool.generic.noise_seed"), seed);

            // Randomizing writes a fresh random int as text into the same buffer and marks an
            // edit, so the preview is rebuilt with the new seed.
            if (ImGui.button(AxiomI18n.get("axiom.tool.generic.noise_seed_do_randomize"))) {
                changed = true;
                seed.set(String.valueOf(ThreadLocalRandom.current().nextInt()), false);
            }

            DBToolsImGuiHelper.finishBorder();

            DBToolsImGuiHelper.setupBorder();

            // The call order sets the panel layout. Every section writes straight into tree.config
            // and ORs its result into changed.
            displayFlags();
            displayTransformSettings();
            displayWindSettings();
            displayTrunkSettings();
            displaySegmentSettings();
            displayBranchSettings();
            displayTwigSettings();
            displayRootSettings();
            displayLeafSettings();
            displayBlockSettings();

            DBToolsImGuiHelper.finishBorder();

            // Edits become a recalculation request on the same pass; the rebuild itself happens in
            // the next render call.
            if (changed) {
                this.recalculate = true;
            }
        }

        final String pasteTreeText = "Paste Tree (Enter)";
        final String pasteDeferredText = "Paste Deferred";

        final float availWidth = ImGui.getContentRegionAvailX();
        ImGui.getStyle().getItemSpacingX();

        float buttonWidth = availWidth;
        boolean showBothButtons = !deferredMode;

        boolean sideBySide = false;

        // The button takes the full available width. It pastes and resets like the Enter key, and
        // in addition drops any pending recalculation and leaves deferred mode.
        if (ImGui.button(pasteTreeText, buttonWidth, 0)) {
            tree.pasteTree(getSeed(), keepExisting);

            tree.reset();
            recalculate = false;
            deferredMode = false;
            if (cutout) {
                ChunkRenderOverrider.release("Tree Tool");
                cutout = false;
            }
        }
    }

    /**
     * Displays the deferred mode options.
     */
    private void displayDeferredMode() {
        DBToolsImGuiHelper.setupBorder();

        ImGuiHelper.separatorWithText("Deferred Generation Options");

        // ImGui.checkbox returns true when clicked but does not change the boolean passed in. Each
        // toggle therefore flips its field by hand and requests a deferred rebuild.
        if (ImGui.checkbox("Deferred Trunk", tree.config.deferred.deferredTrunk)) {
            tree.config.deferred.deferredTrunk = !tree.config.deferred.deferredTrunk;
            recalculateDeferred = true;
        }

        if (ImGui.checkbox("Deferred Branches", tree.config.deferred.deferredBranches)) {
            tree.config.deferred.deferredBranches = !tree.config.deferred.deferredBranches;
            recalculateDeferred = true;
        }

        // The short-circuit keeps this checkbox off screen while twigs are not generated; the
        // roots checkbox below works the same way.
        if (tree.config.flags.generateTwigs && ImGui.checkbox("Deferred Twigs", tree.config.deferred.deferredTwigs)) {
            tree.config.deferred.deferredTwigs = !tree.config.deferred.deferredTwigs;
            recalculateDeferred = true;
        }

        if (tree.config.flags.generateRoots && ImGui.checkbox("Deferred Roots", tree.config.deferred.deferredRoots)) {
            tree.config.deferred.deferredRoots = !tree.config.deferred.deferredRoots;
            recalculateDeferred = true;
        }

        DBToolsImGuiHelper.finishBorder();
    }

    /**
     * Displays the block settings for the tree.
     */
    private void displayBlockSettings() {
            // When the node is collapsed the method returns before treePop. treePop must only
            // follow a treeNodeEx call that returned true, and the other sections use the same
            // pairing.
            boolean blockTreeNodeOpened = ImGui.treeNodeEx("Block");

            if (!blockTreeNodeOpened) {
                return;
            }

            DBToolsImGuiHelper.setupBorder();

            // The four part sections are drawn in the fixed order trunk, branch, twig, leaf inside
            // one border. There is no root entry, so roots have no block settings here.
            displayTrunkBlockSettings();
            displayBranchBlockSettings();
            displayTwigBlockSettings();
            displayLeafBlockSettings();

            DBToolsImGuiHelper.finishBorder();

            ImGui.treePop();
    }

    /**
     * Displays the leaf block settings for the tree.
     */
    private void displayLeafBlockSettings() {
        // The whole leaf block section is left out while leaves are not generated.
        if (tree.config.flags.generateLeaves) {
            boolean leafBlockTreeNodeOpened = ImGui.treeNodeEx("Leaf");
            if (leafBlockTreeNodeOpened) {
                ImGuiHelper.separatorWithText("Noise Variation");

                // The checkbox is flipped by hand as elsewhere, and switching it also changes
                // which controls follow: the noise settings or the single full-block widget.
                if (ImGui.checkbox("Enable Noise Variation", tree.config.leaf.noise.enabled)) {
                    tree.config.leaf.noise.enabled = !tree.config.leaf.noise.enabled;
                    changed = true;
                }

                if (tree.config.leaf.noise.enabled) {
                    // The combo edits a one-element int array, and the enum field is set again
                    // from it with fromType on every pass, whether or not the user picked
                    // anything.
                    int[] noiseType = {tree.config.leaf.noise.type.getType()};
                    if (ImGuiHelper.combo("Noise Type", noiseType, Arrays.stream(LeafNoiseConfig.NoiseType.values()).map(LeafNoiseConfig.NoiseType::getDescription).toArray(String[]::new))) {
                        changed = true;
                    }
                    tree.config.leaf.noise.type = LeafNoiseConfig.NoiseType.fromType(noiseType[0]);

                    // The three noise scales are independent per axis and range from 1 to 100.
                    changed |= ImGui.sliderFloat("Scale X", tree.config.leaf.noise.scaleX, 1.0f, 100.0f, "%.1f", 32);
                    changed |= ImGui.sliderFloat("Scale Y", tree.config.leaf.noise.scaleY, 1.0f, 100.0f, "%.1f", 32);
                    changed |= ImGui.sliderFloat("Scale Z", tree.config.leaf.noise.scaleZ, 1.0f, 100.0f, "%.1f", 32);

                    // A new buffer is built from the stored long on every pass, so the field shows
                    // the stored seed again on the next frame. Text that does not parse as a long
                    // is ignored and leaves the seed unchanged.
                    ImString noiseSeedStr = new ImString(String.valueOf(tree.config.leaf.noise.noiseSeed), 256);
                    if (ImGui.inputText("Noise Seed", noiseSeedStr)) {
                        try {
                            tree.config.leaf.noise.noiseSeed = Long.parseLong(noiseSeedStr.get());
                            changed = true;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // Randomizing draws a full-range random long for the leaf noise. It is
                    // separate from the tree seed used by getSeed.
                    if (ImGui.button("Randomize Noise Seed")) {
                        tree.config.leaf.noise.noiseSeed = ThreadLocalRandom.current().nextLong();
                        changed = true;
                    }

                    ImGuiHelper.separatorWithText("Blocks");

                    // Mode 0 (Count) shows each block's value as a percentage; any other mode
                    // (Threshold) shows a plain float.
                    changed |= ImGuiHelper.combo("Block Mode##LeafNoise", tree.config.leaf.noise.blockMode, new String[]{"Count", "Threshold"});

                    BlockWithFloat.ExtraRenderType extraRenderType = (tree.config.leaf.noise.blockMode[0] == 0) ? BlockWithFloat.ExtraRenderType.PERCENTAGE : BlockWithFloat.ExtraRenderType.FLOAT;

                    // The list edits blockThresholds in place, and blocks for new rows are chosen
                    // with the shared selectBlockWidgetLeafNoise.
                    if (BlockWithFloat.renderList(tree.config.leaf.noise.blockThresholds, selectBlockWidgetLeafNoise, extraRenderType, 1, true)) {
                        changed = true;
                    }

                } else {
                    // With noise off, the single full-block slot is shown; with noise on, the
                    // thresholds list above takes its place. Slots 1 to 3 are shown in both cases.
                    displayBlockWidget(0, tree.config.leaf.blocks, "Full Block", fullBlockStateWidgetLeaf, "Block20", false, false, false);
                }

                displayBlockWidget(1, tree.config.leaf.blocks, "Stair Block", stairBlockStateWidgetLeaf, "Block21", true, false, false);
                displayBlockWidget(2, tree.config.leaf.blocks, "Slab Block", slabBlockStateWidgetLeaf, "Block22", false, true, false);
                displayBlockWidget(3, tree.config.leaf.blocks, "Wall Block/ Glass Pane", wallBlockStateWidgetLeaf, "Block23", false, false, true);

                ImGui.treePop();
            }
        }
    }

    /**
     * Displays the branch block settings for the tree.
     */
    private void displayBranchBlockSettings() {
        boolean branchBlockTreeNodeOpened = ImGui.treeNodeEx("Branch");
        if (branchBlockTreeNodeOpened) {
            displayBlockWidget(0, tree.config.branch.blocks, "Full Block", fullBlockStateWidgetBranch, "Block10", false, false, false);
            displayBlockWidget(1, tree.config.branch.blocks, "Stair Block", stairBlockStateWidgetBranch, "Block11", true, false, false);
            displayBlockWidget(2, tree.config.branch.blocks, "Slab Block", slabBlockStateWidgetBranch, "Block12", false, true, false);
            displayBlockWidget(3, tree.config.branch.blocks, "Wall Block/ Glass Pane", wallBlockStateWidgetBranch, "Block13", false, false, true);

            ImGui.treePop();
        }
    }

    /**
     * Displays the twig block settings for the tree.
     */
    private void displayTwigBlockSettings() {
        if (tree.config.flags.generateTwigs) {
            boolean twigBlockTreeNodeOpened = ImGui.treeNodeEx("Twig");
            if (twigBlockTreeNodeOpened) {
                displayBlockWidget(0, tree.config.twig.blocks, "Full Block", fullBlockStateWidgetTwig, "Block14", false, false, false);
                displayBlockWidget(1, tree.config.twig.blocks, "Stair Block", stairBlockStateWidgetTwig, "Block15", true, false, false);
                displayBlockWidget(2, tree.config.twig.blocks, "Slab Block", slabBlockStateWidgetTwig, "Block16", false, true, false);
                displayBlockWidget(3, tree.config.twig.blocks, "Wall Block/ Glass Pane", wallBlockStateWidgetTwig, "Block17", false, false, true);

                ImGui.treePop();
            }
        }
    }

    /**
     * Displays the trunk block settings for the tree.
     */
    private void displayTrunkBlockSettings() {
        boolean trunkBlockTreeNodeOpened = ImGui.treeNodeEx("Trunk");
        if (trunkBlockTreeNodeOpened) {
            // The id strings keep every switcher distinct: trunk uses Block00..03, branch
            // Block10..13, twig Block14..17 and leaf Block20..23.
            displayBlockWidget(0, tree.config.trunk.blocks, "Full Block", fullBlockStateWidgetTrunk, "Block00", false, false, false);
            displayBlockWidget(1, tree.config.trunk.blocks, "Stair Block", stairBlockStateWidgetTrunk, "Block01", true, false, false);
            displayBlockWidget(2, tree.config.trunk.blocks, "Slab Block", slabBlockStateWidgetTrunk, "Block02", false, true, false);
            displayBlockWidget(3, tree.config.trunk.blocks, "Wall Block/ Glass Pane", wallBlockStateWidgetTrunk, "Block03", false, false, true);

            ImGui.treePop();
        }
    }

    /**
     * Helper method to display a block widget in the UI.
     *
     * @param index  Index of the block in the list
     * @param blocks List of blocks
     * @param text   Label for the block
     * @param widget Widget for displaying the block
     * @param id     Id of the widget
     * @param checkStairs Whether to check if the block is a stair
     * @param checkSlabs Whether to check if the block is a slab
     * @param checkWalls Whether to check if the block is a wall/ glass pane
     */
    private void displayBlockWidget(int index, List<CustomBlockState> blocks, String text, BlockStateWidget widget, String id, boolean checkStairs, boolean checkSlabs, boolean checkWalls) {
        // The slots are fixed: 0 full, 1 stair, 2 slab, 3 wall. Each part's blocks list therefore
        // needs at least four entries, or get throws IndexOutOfBoundsException.
        CustomBlockState blockState = blocks.get(index);
        ImGuiHelper.separatorWithText(text);
        // The widget is reloaded from the list on every pass, so the shared static widget always
        // starts from the stored block before the switcher may change it.
        widget.setBlockState(blockState);
        widget.renderBlockSwitcher(EditorUI.getBlockList(), id);
        ImGui.sameLine();
        ImGui.beginGroup();
        // 14 = ImGuiStyleVar.ItemSpacing
        ImGuiHelper.pushStyleVar(14, ImGui.getStyle().getItemSpacingX(), 1f);
        ImGui.text(AxiomI18n.get(blockState.getCustomBlock().axiom$translationKey()));
        ImGui.text(blockState.getCustomBlock().axiom$getIdentifier().toString());
        ImGuiHelper.popStyleVar();
        ImGui.endGroup();

        CustomBlockState newBlock = widget.getBlockState();
        // States are compared by reference, so only a state object other than the stored one
        // counts as a new pick.
        if (newBlock != blocks.get(index)) {
            // For the restricted slots, a pick is kept only when method_26204() on the picked
            // vanilla state returns an instance of the required class. Otherwise the widget is set
            // back to the stored block, so the list never holds a rejected pick.
            if (checkStairs) {
                if ((Object) widget.getBlockState().getVanillaState().method_26204() instanceof class_2510) {
                    blocks.set(index, newBlock);
                } else {
                    widget.setBlockState(blocks.get(index));
                }
            } else if (checkSlabs) {
                if ((Object) widget.getBlockState().getVanillaState().method_26204() instanceof class_2482) {
                    blocks.set(index, newBlock);
                } else {
                    widget.setBlockState(blocks.get(index));
                }
            } else if (checkWalls) {
                // The wall slot accepts either class_2544 or class_2504 instances.
                if ((Object) widget.getBlockState().getVanillaState().method_26204() instanceof class_2544 || (Object) widget.getBlockState().getVanillaState().method_26204() instanceof class_2504) {
                    blocks.set(index, newBlock);
                } else {
                    widget.setBlockState(blocks.get(index));
                }
            } else {
                // The unrestricted full-block slot accepts any picked block.
                blocks.set(index, newBlock);
            }
            changed = true;
        }
    }

    /**
     * Displays the leaf settings for the tree.
     */
    private void displayLeafSettings() {
        if (tree.config.flags.generateLeaves) {
            boolean leafTreeNodeOpened = ImGui.treeNodeEx("Leaf");
            if (leafTreeNodeOpened) {
                // pushID scopes labels such as "Length" and "Radius", which also appear in other
                // sections, so ImGui keeps their widget state apart.
                ImGui.pushID("LeafSettings");

                DBToolsImGuiHelper.setupBorder();

                int[] leafType = {tree.config.leaf.type.getType()};
                if (ImGuiHelper.combo("Type", leafType, Arrays.stream(LeafConfig.LeafType.values()).map(LeafConfig.LeafType::getDescription).toArray(String[]::new))) {
                    changed = true;
                }
                tree.config.leaf.type = LeafConfig.LeafType.fromType(leafType[0]);

                // Only the sphere-like types offer per-axis radii and radius variance. Every other
                // type uses one radius, which is copied to Y and Z.
                if (tree.config.leaf.type.getType() == LeafConfig.LeafType.SPHERE.getType() || tree.config.leaf.type.getType() == LeafConfig.LeafType.SUPER_SPHERE.getType()) {
                    if (ImGui.checkbox("Unlock Radius", tree.config.leaf.unlockRadius)) {
                        tree.config.leaf.unlockRadius = !tree.config.leaf.unlockRadius;
                        changed = true;
                    }
                    if (ImGui.checkbox("Enable Radius Variance", tree.config.leaf.enableRadiusVariance)) {
                        tree.config.leaf.enableRadiusVariance = !tree.config.leaf.enableRadiusVariance;
                        changed = true;
                    }
                    if (tree.config.leaf.enableRadiusVariance) {
                        ImGuiHelper.separatorWithText("Radius Variance Range");
                        // When unlocked, each axis has its own from/to range. When locked, only X
                        // is edited and Y and Z copy it on every pass; for example From 3 and To 5
                        // give all three axes the range 3..5.
                        if (tree.config.leaf.unlockRadius) {
                            changed |= ImGui.sliderFloat("From Radius X", tree.config.leaf.radiusX, 0.5f, 20.0f, "%.2f", 32);
                            changed |= ImGui.sliderFloat("To Radius X", tree.config.leaf.radiusToX, 0.5f, 20.0f, "%.2f", 32);
                            changed |= ImGui.sliderFloat("From Radius Y", tree.config.leaf.radiusY, 0.5f, 20.0f, "%.2f", 32);
                            changed |= ImGui.sliderFloat("To Radius Y", tree.config.leaf.radiusToY, 0.5f, 20.0f, "%.2f", 32);
                            changed |= ImGui.sliderFloat("From Radius Z", tree.config.leaf.radiusZ, 0.5f, 20.0f, "%.2f", 32);
                            changed |= ImGui.sliderFloat("To Radius Z", tree.config.leaf.radiusToZ, 0.5f, 20.0f, "%.2f", 32);
                        } else {
                            changed |= ImGui.sliderFloat("From Radius", tree.config.leaf.radiusX, 0.5f, 20.0f, "%.2f", 32);
                            changed |= ImGui.sliderFloat("To Radius", tree.config.leaf.radiusToX, 0.5f, 20.0f, "%.2f", 32);
                            tree.config.leaf.radiusY[0] = tree.config.leaf.radiusX[0];
                            tree.config.leaf.radiusZ[0] = tree.config.leaf.radiusX[0];
                            tree.config.leaf.radiusToY[0] = tree.config.leaf.radiusToX[0];
                            tree.config.leaf.radiusToZ[0] = tree.config.leaf.radiusToX[0];
                        }
                    } else {
                        // Without variance, only the base radii are edited and the To values keep
                        // whatever they held before.
                        if (tree.config.leaf.unlockRadius) {
                            changed |= ImGui.sliderFloat("Radius X", tree.config.leaf.radiusX, 0.5f, 20.0f, "%.2f", 32);
                            changed |= ImGui.sliderFloat("Radius Y", tree.config.leaf.radiusY, 0.5f, 20.0f, "%.2f", 32);
                            changed |= ImGui.sliderFloat("Radius Z", tree.config.leaf.radiusZ, 0.5f, 20.0f, "%.2f", 32);
                        } else {
                            changed |= ImGui.sliderFloat("Radius", tree.config.leaf.radiusX, 0.5f, 20.0f, "%.2f", 32);
                            tree.config.leaf.radiusY[0] = tree.config.leaf.radiusX[0];
                            tree.config.leaf.radiusZ[0] = tree.config.leaf.radiusX[0];
                        }
                    }
                } else {
                    // Non-sphere types get a single radius in 0.5..20, and it overwrites the Y and
                    // Z radii on every pass.
                    changed |= ImGui.sliderFloat("Radius", tree.config.leaf.radiusX, 0.5f, 20.0f, "%.2f", 32);
                    tree.config.leaf.radiusY[0] = tree.config.leaf.radiusX[0];
                    tree.config.leaf.radiusZ[0] = tree.config.leaf.radiusX[0];
                }

                // The Exponent slider appears only for SUPER_SPHERE.
                if (tree.config.leaf.type.getType() == LeafConfig.LeafType.SUPER_SPHERE.getType()) {
                    changed |= ImGui.sliderFloat("Exponent", tree.config.leaf.exponent, 0.5f, 20.0f, "%.2f", 32);
                }

                // PALM shows its own count, length, direction, bend and depth sliders instead of
                // the rotation options.
                if (tree.config.leaf.type == LeafConfig.LeafType.PALM) {
                    changed |= ImGui.sliderInt("Number Of Leaves", tree.config.leaf.number, 1, 10);
                    changed |= ImGui.sliderFloat("Length", tree.config.leaf.leafLength, 0.0f, 20.0f);
                    changed |= ImGui.sliderFloat("Y", tree.config.leaf.yDirection, -2.0f, 2.0f);
                    changed |= ImGui.sliderFloat("Bend X", tree.config.leaf.bendX, -10.0f, 10.0f);
                    changed |= ImGui.sliderFloat("Bend Y", tree.config.leaf.bendY, -10.0f, 10.0f);
                    changed |= ImGui.sliderFloat("Bend Z", tree.config.leaf.bendZ, -10.0f, 10.0f);
                    changed |= ImGui.sliderFloat("Depth", tree.config.leaf.palmDepth, 0.1f, 5.0f, "%.2f");

                    // useStairsAndSlabsLeaf is forced off on every pass this node is open with
                    // PALM selected. displayFlags also hides that checkbox for PALM.
                    tree.config.flags.useStairsAndSlabsLeaf = false;
                } else {
                    ImGuiHelper.separatorWithText("Rotation");

                    if (ImGui.checkbox("Enable Center Rotation", tree.config.leaf.enableCenterRotation)) {
                        tree.config.leaf.enableCenterRotation = !tree.config.leaf.enableCenterRotation;
                        changed = true;
                    }

                    // The Rotation Toward Center slider ranges from 0 to 1 and is shown only while
                    // center rotation is on.
                    if (tree.config.leaf.enableCenterRotation) {
                        changed |= ImGui.sliderFloat("Rotation Toward Center", tree.config.leaf.rotationTowardCenter, 0.0f, 1.0f, "%.2f");
                    }
                }

                DBToolsImGuiHelper.finishBorder();

                ImGui.popID();
                ImGui.treePop();
            }
        }
    }

    /**
     * Displays the root settings for the tree.
     */
    private void displayRootSettings() {
        if (tree.config.flags.generateRoots) {
            boolean rootTreeNodeOpened = ImGui.treeNodeEx("Root");
            if (rootTreeNodeOpened) {
                ImGui.pushID("RootSettings");

                DBToolsImGuiHelper.setupBorder();

                // Roots use the branch slider layout without per-segment, climb and falloff
                // settings. The count ranges 1..10 and the bends are integers in -10..10.
                changed |= ImGui.sliderInt("Number of Roots", tree.config.root.numberOfRoots, 1, 10);
                changed |= ImGui.sliderFloat("Length", tree.config.root.length, 0.0f, 20.0f);
                changed |= ImGui.sliderFloat("Length Variance", tree.config.root.lengthVariance, 0.0f, 10.0f);
                changed |= ImGui.sliderFloat("Radius Begin", tree.config.root.radiusBegin, 0.0f, 5.0f);
                changed |= ImGui.sliderFloat("Radius End", tree.config.root.radiusEnd, 0.0f, 5.0f);
                changed |= ImGui.sliderFloat("Y Amount", tree.config.root.yDirection, -3.0f, 3.0f);
                changed |= ImGui.sliderInt("Bend X", tree.config.root.bendX, -10, 10);
                changed |= ImGui.sliderInt("Bend Y", tree.config.root.bendY, -10, 10);
                changed |= ImGui.sliderInt("Bend Z", tree.config.root.bendZ, -10, 10);

                DBToolsImGuiHelper.finishBorder();

                ImGui.popID();
                ImGui.treePop();
            }
        }
    }

    /**
     * Displays the branch settings for the tree.
     */
    private void displayBranchSettings() {
        boolean branchTreeNodeOpened = ImGui.treeNodeEx("Branch");
        if (branchTreeNodeOpened) {
            ImGui.pushID("BranchSettings");

            DBToolsImGuiHelper.setupBorder();

            // Branches Per Segment ranges 1..10. Climb rate and both falloffs are fractions in
            // 0..1.
            changed |= ImGui.sliderInt("Branches Per Segment", tree.config.branch.perSegment, 1, 10);
            changed |= ImGui.sliderFloat("Climb Rate", tree.config.branch.climbRate, 0.0f, 1.0f);
            changed |= ImGui.sliderFloat("Length", tree.config.branch.length, 0.0f, 20.0f);
            changed |= ImGui.sliderFloat("Length Variance", tree.config.branch.lengthVariance, 0.0f, 10.0f);
            changed |= ImGui.sliderFloat("Radius Begin", tree.config.branch.radiusBegin, 0.0f, 5.0f);
            changed |= ImGui.sliderFloat("Radius End", tree.config.branch.radiusEnd, 0.0f, 5.0f);
            changed |= ImGui.sliderFloat("Falloff Length", tree.config.branch.lengthFalloff, 0.0f, 1.0f);
            changed |= ImGui.sliderFloat("Falloff Radius", tree.config.branch.radiusFalloff, 0.0f, 1.0f);
            changed |= ImGui.sliderFloat("Y Amount", tree.config.branch.yDirection, -3.0f, 3.0f);
            changed |= ImGui.sliderInt("Bend X", tree.config.branch.bendX, -10, 10);
            changed |= ImGui.sliderInt("Bend Y", tree.config.branch.bendY, -10, 10);
            changed |= ImGui.sliderInt("Bend Z", tree.config.branch.bendZ, -10, 10);

            DBToolsImGuiHelper.finishBorder();

            ImGui.popID();
            ImGui.treePop();
        }
    }

    /**
     * Displays the twig settings for the tree.
     */
    private void displayTwigSettings() {
        if (tree.config.flags.generateTwigs) {
            boolean twigTreeNodeOpened = ImGui.treeNodeEx("Twig");
            if (twigTreeNodeOpened) {
                ImGui.pushID("TwigSettings");

                DBToolsImGuiHelper.setupBorder();

                // Twigs Per Branch can be 0, unlike the root and branch counts, which start at 1.
                // The twig length and radius ranges are half those of branches.
                changed |= ImGui.sliderInt("Twigs Per Branch", tree.config.twig.perBranch, 0, 10);
                changed |= ImGui.sliderFloat("Length", tree.config.twig.length, 0.0f, 10.0f);
                changed |= ImGui.sliderFloat("Length Variance", tree.config.twig.lengthVariance, 0.0f, 5.0f);
                changed |= ImGui.sliderFloat("Radius Begin", tree.config.twig.radiusBegin, 0.0f, 2.0f);
                changed |= ImGui.sliderFloat("Radius End", tree.config.twig.radiusEnd, 0.0f, 2.0f);
                changed |= ImGui.sliderFloat("Y Amount", tree.config.twig.yDirection, -3.0f, 3.0f);
                changed |= ImGui.sliderInt("Bend X", tree.config.twig.bendX, -10, 10);
                changed |= ImGui.sliderInt("Bend Y", tree.config.twig.bendY, -10, 10);
                changed |= ImGui.sliderInt("Bend Z", tree.config.twig.bendZ, -10, 10);

                DBToolsImGuiHelper.finishBorder();

                ImGui.popID();
                ImGui.treePop();
            }
        }
    }

    /**
     * Displays the segment settings for the tree.
     */
    private void displaySegmentSettings() {
        boolean segmentTreeNodeOpened = ImGui.treeNodeEx("Segment");
        if (segmentTreeNodeOpened) {
            ImGui.pushID("SegmentSettings");

            DBToolsImGuiHelper.setupBorder();

            // Segments ranges 0..3, and both offsets are fractions in 0..1.
            changed |= ImGui.sliderInt("Segments", tree.config.segment.segments, 0, 3);

            changed |= ImGui.sliderFloat("Offset Top", tree.config.segment.offsetTop, 0.0f, 1.0f);
            changed |= ImGui.sliderFloat("Offset Bottom", tree.config.segment.offsetBottom, 0.0f, 1.0f);

            DBToolsImGuiHelper.finishBorder();

            ImGui.popID();
            ImGui.treePop();
        }
    }

    /**
     * Displays the trunk settings for the tree.
     */
    private void displayTrunkSettings() {
        boolean trunkTreeNodeOpened = ImGui.treeNodeEx("Trunk");
        if (trunkTreeNodeOpened) {
            ImGui.pushID("TrunkSettings");

            DBToolsImGuiHelper.setupBorder();

            // The trunk has the widest ranges: length up to 50, radii up to 10, and end offsets
            // and bends in -20..20.
            changed |= ImGui.sliderFloat("Length", tree.config.trunk.length, 0.0f, 50.0f);
            changed |= ImGui.sliderFloat("Radius Begin", tree.config.trunk.radiusBegin, 0.0f, 10.0f);
            changed |= ImGui.sliderFloat("Radius End", tree.config.trunk.radiusEnd, 0.0f, 10.0f);

            changed |= ImGui.sliderInt("End Offset X", tree.config.trunk.endXOffset, -20, 20);
            changed |= ImGui.sliderInt("End Offset Z", tree.config.trunk.endZOffset, -20, 20);

            changed |= ImGui.sliderInt("Bend X", tree.config.trunk.bendX, -20, 20);
            changed |= ImGui.sliderInt("Bend Y", tree.config.trunk.bendY, -20, 20);
            changed |= ImGui.sliderInt("Bend Z", tree.config.trunk.bendZ, -20, 20);

            ImGuiHelper.separatorWithText("Cross-Section");

            // The shape is stored as an index: 0 Circular, 1 Multi-Lobed Foil, 2 Four Splines. The
            // size note is shown for indices 1 and 2.
            changed |= ImGuiHelper.combo("Shape", tree.config.trunk.shape, new String[]{"Circular", "Multi-Lobed Foil", "Four Splines"});

            if (tree.config.trunk.shape[0] > 0 && tree.config.trunk.shape[0] < 3) {
                ImGui.text("Note: Advanced shapes work best with large trees");
            }

            // Lobe Count applies only to shape 1. Both non-circular shapes get a twist slider in
            // -0.5..0.5.
            if (tree.config.trunk.shape[0] == 1) {
                changed |= ImGui.sliderInt("Lobe Count", tree.config.trunk.lobeCount, 2, 12);
                changed |= ImGui.sliderFloat("Twist", tree.config.trunk.twistRotations, -0.5f, 0.5f, "%.2f");
                ImGui.sameLine();
                // The ## suffix gives the button its own ImGui id while it still shows "Reset". A
                // click sets the twist to 0 and counts as an edit.
                if (ImGui.button("Reset##TwistReset")) {
                    tree.config.trunk.twistRotations[0] = 0.0f;
                    changed = true;
                }
            } else if (tree.config.trunk.shape[0] == 2) {
                changed |= ImGui.sliderFloat("Twist", tree.config.trunk.twistRotations, -0.5f, 0.5f, "%.2f");
                ImGui.sameLine();
                if (ImGui.button("Reset##TwistReset")) {
                    tree.config.trunk.twistRotations[0] = 0.0f;
                    changed = true;
                }
            }

            DBToolsImGuiHelper.finishBorder();

            ImGui.popID();
            ImGui.treePop();
        }
    }

    /**
     * Displays the wind settings for the tree.
     */
    private void displayWindSettings() {
        boolean windTreeNodeOpened = ImGui.treeNodeEx("Wind");
        if (windTreeNodeOpened) {
            ImGui.pushID("WindSettings");

            DBToolsImGuiHelper.setupBorder();

            // sliderAngle stores the value in radians while showing 0..360 degrees. Power is a
            // fraction in 0..1.
            changed |= ImGui.sliderAngle("Direction", tree.config.wind.direction, 0.0f, 360.0f);
            changed |= ImGui.sliderFloat("Power", tree.config.wind.power, 0.0f, 1.0f);

            DBToolsImGuiHelper.finishBorder();

            ImGui.popID();
            ImGui.treePop();
        }
    }

    /**
     * Displays the transform settings for the tree.
     */
    private void displayTransformSettings() {
        boolean transformTreeNodeOpened = ImGui.treeNodeEx("Transform");
        if (transformTreeNodeOpened) {
            ImGui.pushID("TransformSettings");

            DBToolsImGuiHelper.setupBorder();

            // The scale ranges from 0 to 3.
            changed |= ImGui.sliderFloat("Tree Scale", tree.config.transform.treeScale, 0.0f, 3.0f);
            // This must come directly after the scale slider, because isItemActive reports on the
            // last widget drawn. If it were moved, it would track one of the rotation sliders
            // instead.
            scaleSliderActive = ImGui.isItemActive();
            changed |= ImGui.sliderAngle("YZ-Plane Rotation", tree.config.transform.xAxisRotation, 0.0f, 360.0f);
            // ROTATE_PLACEMENT in callAction steps this same value by quarter turns.
            changed |= ImGui.sliderAngle("XZ-Plane Rotation", tree.config.transform.yAxisRotation, 0.0f, 360.0f);
            changed |= ImGui.sliderAngle("XY-Plane Rotation", tree.config.transform.zAxisRotation, 0.0f, 360.0f);

            DBToolsImGuiHelper.finishBorder();

            ImGui.popID();
            ImGui.treePop();
        }
    }

    /**
     * Displays the flag settings for the tree.
     */
    private void displayFlags() {
        boolean flagTreeNodeOpened = ImGui.treeNodeEx("Flags");
        if (flagTreeNodeOpened) {
            DBToolsImGuiHelper.setupBorder();

            // This first checkbox toggles the tool-wide keepExisting passed to pasteTree. The
            // per-part Keep Existing boxes below edit the config flags instead.
            if (ImGui.checkbox(AxiomI18n.get("axiom.editorui.window.clipboard.placement_options.keep_existing"), keepExisting)) {
                keepExisting = !keepExisting;
                changed = true;
            }
            if (ImGui.checkbox("Generate Roots", tree.config.flags.generateRoots)) {
                tree.config.flags.generateRoots = !tree.config.flags.generateRoots;
                changed = true;
            }
            if (ImGui.checkbox("Generate Branches", tree.config.flags.generateBranches)) {
                tree.config.flags.generateBranches = !tree.config.flags.generateBranches;
                changed = true;
            }
            if (ImGui.checkbox("Generate Twigs", tree.config.flags.generateTwigs)) {
                tree.config.flags.generateTwigs = !tree.config.flags.generateTwigs;
                changed = true;
            }
            if (ImGui.checkbox("Generate Leaves", tree.config.flags.generateLeaves)) {
                tree.config.flags.generateLeaves = !tree.config.flags.generateLeaves;
                changed = true;
            }

            // Each part's pair of boxes is wrapped in its own pushID because their labels repeat;
            // without it the checkboxes would share ImGui ids.
            ImGui.pushID("Trunk");
            ImGuiHelper.separatorWithText("Trunk/ Root");
            if (ImGui.checkbox("Use Stairs/ Slabs/ Walls", tree.config.flags.useStairsAndSlabs)) {
                tree.config.flags.useStairsAndSlabs = !tree.config.flags.useStairsAndSlabs;
                changed = true;
            }
            if (ImGui.checkbox("Keep Existing", tree.config.flags.keepExisting)) {
                tree.config.flags.keepExisting = !tree.config.flags.keepExisting;
                changed = true;
            }
            ImGui.popID();

            // Branch, twig and leaf options appear only while that part is generated. The
            // trunk/root pair is always shown.
            if (tree.config.flags.generateBranches) {
                ImGui.pushID("Branch");
                ImGuiHelper.separatorWithText("Branch");
                if (ImGui.checkbox("Use Stairs/ Slabs/ Walls", tree.config.flags.useStairsAndSlabsBranch)) {
                    tree.config.flags.useStairsAndSlabsBranch = !tree.config.flags.useStairsAndSlabsBranch;
                    changed = true;
                }
                if (ImGui.checkbox("Keep Existing", tree.config.flags.keepExistingBranch)) {
                    tree.config.flags.keepExistingBranch = !tree.config.flags.keepExistingBranch;
                    changed = true;
                }
                ImGui.popID();
            }

            if (tree.config.flags.generateTwigs) {
                ImGui.pushID("Twig");
                ImGuiHelper.separatorWithText("Twig");
                if (ImGui.checkbox("Use Stairs/ Slabs/ Walls", tree.config.flags.useStairsAndSlabsTwig)) {
                    tree.config.flags.useStairsAndSlabsTwig = !tree.config.flags.useStairsAndSlabsTwig;
                    changed = true;
                }
                if (ImGui.checkbox("Keep Existing", tree.config.flags.keepExistingTwig)) {
                    tree.config.flags.keepExistingTwig = !tree.config.flags.keepExistingTwig;
                    changed = true;
                }
                ImGui.popID();
            }

            if (tree.config.flags.generateLeaves) {
                ImGui.pushID("Leaf");
                ImGuiHelper.separatorWithText("Leaf");
                // For PALM leaves the stairs/slabs box is hidden, consistent with
                // displayLeafSettings forcing that flag off.
                if (tree.config.leaf.type != LeafConfig.LeafType.PALM) {
                    if (ImGui.checkbox("Use Stairs/ Slabs/ Walls", tree.config.flags.useStairsAndSlabsLeaf)) {
                        tree.config.flags.useStairsAndSlabsLeaf = !tree.config.flags.useStairsAndSlabsLeaf;
                        changed = true;
                    }
                }
                if (ImGui.checkbox("Keep Existing", tree.config.flags.keepExistingLeaf)) {
                    tree.config.flags.keepExistingLeaf = !tree.config.flags.keepExistingLeaf;
                    changed = true;
                }
                ImGui.popID();
            }

            DBToolsImGuiHelper.finishBorder();

            ImGui.treePop();
        }
    }

    /**
     * Returns the name of this tool.
     *
     * @return The tool name
     */
    public String name() {
        return "dbtools: Tree";
    }

    /**
     * Writes the tree configuration to NBT format for saving.
     *
     * @param tag The NBT compound tag to write to
     */
    public void writeSettings(class_2487 tag) {
        // Delegates to WriteSettings, which stores the config together with the seed text.
        WriteSettings.writeSettings(this.tree.config, this.seed, tag);
    }

    /**
     * Loads tree configuration from NBT format for loading.
     *
     * @param tag The NBT compound tag to load from
     */
    public void loadSettings(class_2487 tag) {
        // LoadSettings fills the config and the seed buffer in place. Its boolean result is
        // assigned to recalculate, so a load rebuilds the preview on the next render only when it
        // returns true.
        recalculate = LoadSettings.loadSettings(tree.config, this.seed, tag);
    }

    /**
     * Returns the icon character for this tool.
     *
     * @return The icon character
     */
    @Override
    public char iconChar() {
        return iconChar;
    }

    /**
     * Returns the keybind ID for this tool, if applicable.
     *
     * @return The keybind ID
     */
    public String keybindId() {
        return "";
    }

    /**
     * The permissions required to use this tool.
     *
     * @return The required permissions
     */
    public EnumSet<AxiomPermission> requiredPermissions() {
        // EnumSet.of builds a new set on every call, so a caller can change the returned set
        // without affecting later calls.
        return EnumSet.of(AxiomPermission.BUILD_SECTION);
    }
}
