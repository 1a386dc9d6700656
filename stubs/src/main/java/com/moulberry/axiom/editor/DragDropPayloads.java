// Stand-in for Axiom's DragDropPayloads (Axiom). Holds only what the mod calls.
// Payload types carried by ImGui drag and drop inside the editor.
package com.moulberry.axiom.editor;

import com.moulberry.axiom.utils.BlockWithFloat;

public class DragDropPayloads {
    public record NoisePainterBlock(int index, BlockWithFloat block) {
    }
}
