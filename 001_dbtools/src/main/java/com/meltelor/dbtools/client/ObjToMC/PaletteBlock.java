/*
 * Renders an editable, reorderable list of block states in an ImGui panel each frame and reports
 * whether the caller's list changed. Each entry pairs a block state with an optional set of
 * properties to randomize. For every row, renderList draws two invisible half-height drop zones
 * for reordering, a block button, a properties popup, a drag source, an identifier label and an
 * optional delete button. The list is modified in place during the loop, except deletion, which is
 * deferred until after it. After the rows come a drop target spanning the whole list, for whole
 * editor palettes, and an add button.
 */
package com.meltelor.dbtools.client.ObjToMC;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.editor.DragDropPayloads;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.palette.CustomBlockStateOrTombstone;
import com.moulberry.axiom.editor.palette.EditorPalette;
import com.moulberry.axiom.editor.widgets.BlockStateWidget;
import com.moulberry.axiom.editor.widgets.SelectBlockWidget;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.utils.BlockManipulation;
import com.moulberry.axiom.utils.BlockWithFloat;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.ImVec2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2769;

import org.jetbrains.annotations.Nullable;

/**
 * A null randomProperties means the state is shown as stored; a non-null set makes the row display
 * a randomized variant through the cache.
 */
@Environment(EnvType.CLIENT)
public record PaletteBlock(CustomBlockState blockState, @Nullable Set<class_2769<?>> randomProperties) {

    /**
     * Static and overwritten whenever any row begins a drag; it carries the source row index and
     * block, and every list drawn by this class shares it.
     */
    private static DragDropPayloads.NoisePainterBlock DRAG_DROP_PAYLOAD = null;
    /**
     * Fallback states, cycled by list size, used when padding or adding entries.
     */
    private static final List<class_2680> DEFAULT_BLOCKS = List.of(
            class_2246.field_10340.method_9564(),
            class_2246.field_10474.method_9564(),
            class_2246.field_10508.method_9564(),
            class_2246.field_10115.method_9564(),
            class_2246.field_10566.method_9564());

    /**
     * Record equality lets equal state and property sets share one entry. Expiring 250 ms after
     * write makes the randomized preview change about four times a second rather than every frame.
     */
    private static final LoadingCache<PaletteBlock, CustomBlockState> RANDOMIZED_STATE_CACHE =
            Caffeine.newBuilder()
                    .expireAfterWrite(250, TimeUnit.MILLISECONDS)
                    .build(pb -> BlockManipulation.applyRandomProperties(pb.blockState(), pb.randomProperties()));

    /**
     * Appends defaults until the list holds minimum entries, choosing each by current size modulo
     * the default count, so padding an empty list to 3 adds defaults 0, 1 and 2. Returns whether
     * anything was added.
     */
    public static boolean ensureFilledToMinimum(List<PaletteBlock> paletteBlocks, int minimum) {
        boolean updated = false;
        while (paletteBlocks.size() < minimum) {
            addNew(paletteBlocks, (CustomBlockState)DEFAULT_BLOCKS.get(paletteBlocks.size() % DEFAULT_BLOCKS.size()));
            updated = true;
        }
        return updated;
    }

    public static boolean renderList(List<PaletteBlock> paletteBlocks, SelectBlockWidget selectBlockWidget,
                                     int minimum, boolean showRandomProperties) {
        boolean changes = ensureFilledToMinimum(paletteBlocks, minimum);
        float width = ImGui.calcItemWidth();
        // Row height scales with the UI: 32 pixels at scale 1, 64 at scale 2.
        int buttonSize = (int)(32f * EditorUI.getUiScale());
        // Deletion is deferred until after the loop so removing a row does not shift indices
        // mid-iteration.
        int deleteIndex = -1;

        float verticalSpace = ImGui.getStyle().getItemSpacingY();

        // Delete buttons appear only while the list is above its minimum, so the list never drops
        // below minimum by deleting.
        boolean canDelete = paletteBlocks.size() > minimum;
        // Remembered so the whole-list palette drop target after the loop can span from the first
        // row to the last.
        ImVec2 groupCursorPos = ImGui.getCursorScreenPos();

        for (int i = 0; i < paletteBlocks.size(); i++) {
            // The row index scopes ImGui IDs, so identical widgets in different rows do not
            // collide.
            ImGui.pushID(i);
            PaletteBlock paletteBlock = paletteBlocks.get(i);

            boolean hasDrop = false;

            ImVec2 cursorPos = ImGui.getCursorScreenPos();

            // Drop target covering the upper half of the entry (insert before)
            ImGui.setCursorScreenPos(ImGui.getWindowPosX(), cursorPos.y - verticalSpace);
            // Invisible item covering the upper half of the row plus the gap above it; it serves
            // as the insert-before drop zone.
            ImGui.dummy(width, buttonSize / 2f + verticalSpace);
            if (ImGui.beginDragDropTarget()) {
                DragDropPayloads.NoisePainterBlock blockDropped =
                        ImGui.acceptDragDropPayload("NoisePainterBlock", 3072);
                if (blockDropped != null) {
                    hasDrop = true;
                    // Dropping a row just above itself, or just below the row before it, would not
                    // move it, so no indicator is drawn and nothing moves.
                    if (blockDropped.index() != i - 1 && blockDropped.index() != i) {
                        ImGui.getWindowDrawList().addRectFilled(cursorPos.x, cursorPos.y - verticalSpace/2 - 1,
                                cursorPos.x + ImGui.getContentRegionAvailX(), cursorPos.y - verticalSpace/2 + 1,
                                ImGui.getColorU32(55));
                        if (ImGui.isMouseReleased(0)) {
                            PaletteBlock newBlock = fromBwf(blockDropped.block());
                            // Removing the source first shifts later indices down by one, hence
                            // the adjusted target. Moving A before D in [A,B,C,D] removes index 0,
                            // giving [B,C,D], and inserts at 3-1=2, giving [B,C,A,D].
                            if (blockDropped.index() < paletteBlocks.size()) paletteBlocks.remove(blockDropped.index());
                            paletteBlocks.add(i > 0 && i > blockDropped.index() ? i - 1 : i, newBlock);
                            changes = true;
                        }
                    }
                }
                ImGui.endDragDropTarget();
            }

            // Drop target covering the lower half of the entry (insert after)
            if (!hasDrop) {
                ImGui.setCursorScreenPos(ImGui.getWindowPosX(), cursorPos.y + buttonSize / 2f);
                ImGui.dummy(width, buttonSize/2f);
                if (ImGui.beginDragDropTarget()) {
                    DragDropPayloads.NoisePainterBlock blockDropped =
                            ImGui.acceptDragDropPayload("NoisePainterBlock", 3072);
                    if (blockDropped != null) {
                        hasDrop = true;
                        if (blockDropped.index() != i && blockDropped.index() != i + 1) {
                            ImGui.getWindowDrawList().addRectFilled(cursorPos.x,
                                    cursorPos.y + buttonSize + verticalSpace / 2 - 1,
                                    cursorPos.x + ImGui.getContentRegionAvailX(),
                                    cursorPos.y + buttonSize + verticalSpace / 2 + 1,
                                    ImGui.getColorU32(55));
                            if (ImGui.isMouseReleased(0)) {
                                PaletteBlock newBlock = fromBwf(blockDropped.block());
                                if (blockDropped.index() < paletteBlocks.size()) paletteBlocks.remove(blockDropped.index());
                                // Moving A after C in [A,B,C,D]: i=2, so inserting at 2 into
                                // [B,C,D] gives [B,C,A,D]. A source below the target inserts at
                                // i+1, because removing it shifted nothing above.
                                paletteBlocks.add(i + 1 > blockDropped.index() ? i : i + 1, newBlock);
                                changes = true;
                            }
                        }
                    }
                    ImGui.endDragDropTarget();
                }
            }

            // Returns the cursor to the row start after the drop-zone dummies moved it.
            ImGui.setCursorScreenPos(cursorPos.x, cursorPos.y);

            // Randomized entries show a cached random variant, so the preview varies over time
            // while the stored state stays the same.
            CustomBlockState displayedBlock = paletteBlock.randomProperties() != null
                    ? RANDOMIZED_STATE_CACHE.get(paletteBlock)
                    : paletteBlock.blockState();
            // The result is tested as a bit mask below: bit 1 opens the block picker and bit 2
            // opens the properties popup.
            int buttonPress = ImGuiHelper.blockStateButtonLeftOrRightClick(displayedBlock, i, buttonSize);

            // Only blocks with properties get the tooltip and the properties popup.
            if (!paletteBlock.blockState().getProperties().isEmpty()) {
                ImGuiHelper.tooltip(AxiomI18n.get("axiom.widget.block_list.right_click_to_edit_properties"));

                if ((buttonPress & 2) != 0) {
                    ImGui.openPopup("##Properties");
                }

                if (ImGui.beginPopup("##Properties")) {
                    // A fresh widget is built every frame from the stored entry, so the list entry
                    // is the only place an edit persists.
                    BlockStateWidget blockStateWidget = new BlockStateWidget(paletteBlock.blockState());
                    blockStateWidget.allowRandomProperties = showRandomProperties;
                    blockStateWidget.setRandomizedProperties(paletteBlock.randomProperties());
                    ImGui.textDisabled(AxiomI18n.get("axiom.widget.block_properties"));
                    blockStateWidget.renderPropertySettings("BlockListProperties", false);
                    CustomBlockState newBlockState = blockStateWidget.getBlockState();
                    // With randomization disabled this is null, so opening the popup clears any
                    // random properties the entry had.
                    Set<class_2769<?>> randomProperties = showRandomProperties ? blockStateWidget.getRandomProperties() : null;
                    // The state is compared by reference, so any different instance returned by
                    // the widget counts as a change.
                    if (newBlockState != paletteBlock.blockState() || !Objects.equals(randomProperties, paletteBlock.randomProperties())) {
                        changes = true;
                        paletteBlocks.set(i, new PaletteBlock(newBlockState, randomProperties));
                    }
                    ImGui.endPopup();
                }
            }

            // A block dropped onto the button replaces the entry and clears its random properties;
            // this is skipped while a reorder drop is active on this row.
            if (!hasDrop) {
                CustomBlockState payload = ImGuiHelper.blockStateDragDropTarget();
                if (payload != null) {
                    paletteBlocks.set(i, new PaletteBlock(payload, null));
                    changes = true;
                }
            }

            if (ImGui.isItemHovered()) {
                ImGui.setMouseCursor(7);
            }

            if (ImGui.beginDragDropSource()) {
                // The payload carries the source row index so the drop zones know which entry to
                // remove before inserting.
                DRAG_DROP_PAYLOAD = new DragDropPayloads.NoisePainterBlock(i, toBwf(paletteBlock));
                ImGui.setDragDropPayload("NoisePainterBlock", DRAG_DROP_PAYLOAD);
                float dragCursorX = ImGui.getCursorScreenPosX();
                float dragCursorY = ImGui.getCursorScreenPosY();
                // Draws the block and its identifier as the drag preview; the dummy after the text
                // reserves space for them.
                ImGuiHelper.drawBlockState(ImGui.getForegroundDrawList(), paletteBlock.blockState(),
                        dragCursorX, dragCursorY, buttonSize);
                String name = paletteBlock.blockState().getCustomBlock().axiom$getIdentifier().toString();
                float textRenderY = dragCursorY + (buttonSize - ImGui.getTextLineHeight()) / 2f;
                ImGui.getWindowDrawList().addText(dragCursorX + buttonSize + ImGui.getStyle().getItemSpacingX(),
                        textRenderY, ImGui.getColorU32(0), name);
                ImGui.dummy(buttonSize + ImGui.getStyle().getItemSpacingX() + ImGuiHelper.calcTextWidth(name), buttonSize);
                ImGui.endDragDropSource();
            }

            ImGui.sameLine();

            ImGuiHelper.pushStyleVar(11, 4f, 8f * EditorUI.getUiScale());
            // Reserves the label width, which is the narrower of the available width and the item
            // width, minus the button and a small margin. The text itself is drawn directly on the
            // window draw list.
            float textClipWidth = Math.min(ImGui.getContentRegionAvailX(), width) - buttonSize - 4f;
            String text = paletteBlock.blockState().getCustomBlock().axiom$getIdentifier().toString();
            float textRenderY = cursorPos.y + (buttonSize - ImGui.getTextLineHeight()) / 2f;
            ImGui.getWindowDrawList().addText(cursorPos.x + buttonSize + ImGui.getStyle().getItemSpacingX(),
                    textRenderY, ImGui.getColorU32(0), text);
            ImGui.dummy(textClipWidth, 0);
            ImGuiHelper.popStyleVar();

            if (canDelete) {
                // Restores the cursor Y after the inline delete button so the next row starts as
                // if the button were absent.
                float previousCursorY = ImGui.getCursorPosY();
                ImGui.sameLine();
                if (ImGui.button("-##RemoveBlock" + i, buttonSize, buttonSize)) {
                    deleteIndex = i;
                }
                ImGui.setCursorPosY(previousCursorY);
            }

            if ((buttonPress & 1) != 0) {
                // Opens the picker for this row's index.
                selectBlockWidget.open(i);
            }

            // Rendering and reading the picker per row ties any chosen block to row i. A chosen
            // block replaces the entry and clears its random properties.
            selectBlockWidget.render(AxiomI18n.get("axiom.widget.select_block"), EditorUI.getBlockList(), i);

            CustomBlockState newBlockState = selectBlockWidget.getResultState();
            if (newBlockState != null) {
                paletteBlocks.set(i, new PaletteBlock(newBlockState, null));
                changes = true;
            }

            ImGui.popID();
        }

        if (deleteIndex >= 0) {
            // Applies the deferred delete once iteration is over.
            paletteBlocks.remove(deleteIndex);
            changes = true;
        }

        {
            // Drop target spanning the whole list, accepting an entire editor palette
            ImVec2 newGroupCursorPos = ImGui.getCursorScreenPos();
            // Goes back to the top of the list and lays one invisible item over all rows, so an
            // EditorPalette dropped anywhere on the list is accepted.
            ImGui.setCursorScreenPos(newGroupCursorPos.x, groupCursorPos.y);
            ImGui.dummy(ImGui.getContentRegionAvailX(), newGroupCursorPos.y - groupCursorPos.y - ImGui.getStyle().getItemSpacingY());

            if (ImGui.beginDragDropTarget()) {
                EditorPalette editorPalette = ImGui.acceptDragDropPayload(EditorPalette.class);
                if (editorPalette != null) {
                    List<CustomBlockState> blocks = new ArrayList<>();
                    for (CustomBlockStateOrTombstone blockStateOrTombstone : editorPalette.getBlocks()) {
                        // Tombstone entries are skipped; only real block states are copied.
                        if (blockStateOrTombstone instanceof CustomBlockState block) {
                            blocks.add(block);
                        }
                    }

                    // A palette holding only tombstones leaves the list unchanged. A replacement
                    // list shorter than minimum is padded by ensureFilledToMinimum on the next
                    // call.
                    if (!blocks.isEmpty()) {
                        paletteBlocks.clear();
                        for (CustomBlockState block : blocks) {
                            paletteBlocks.add(new PaletteBlock(block, null));
                        }
                        changes = true;
                    }
                }
                ImGui.endDragDropTarget();
            }

            ImGui.setCursorScreenPos(newGroupCursorPos.x, newGroupCursorPos.y);
            if (ImGui.button("+##AddBlock", buttonSize, buttonSize)) {
                // New entries cycle through the defaults by current size, just as padding does.
                addNew(paletteBlocks, (CustomBlockState)DEFAULT_BLOCKS.get(paletteBlocks.size() % DEFAULT_BLOCKS.size()));
                changes = true;
            }

            // A block dropped onto the add button is appended as a new entry without random
            // properties.
            CustomBlockState newBlockState = ImGuiHelper.blockStateDragDropTarget();
            if (newBlockState != null) {
                addNew(paletteBlocks, newBlockState);
                changes = true;
            }
        }

        return changes;
    }

    public static void addNew(List<PaletteBlock> paletteBlocks, CustomBlockState newBlockState) {
        paletteBlocks.add(new PaletteBlock(newBlockState, null));
    }

    private static PaletteBlock fromBwf(BlockWithFloat blockWithFloat) {
        return new PaletteBlock(blockWithFloat.blockState(), blockWithFloat.randomProperties());
    }

    private static BlockWithFloat toBwf(PaletteBlock paletteBlock) {
        // The float is always zero, and fromBwf ignores it, so only the state and the random
        // properties survive a reorder.
        return new BlockWithFloat(paletteBlock.blockState(), new float[]{0}, paletteBlock.randomProperties());
    }

}
