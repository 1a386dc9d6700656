// Stand-in for Axiom: holds only what the mod calls.
// Magic selection: a flood fill from a start block over the connected world blocks that match it
// and pass the mask, into a position set. The compare mode says what matches: COMPARE_ANY (4, the
// mode the mod uses) any non-air block; any other mode the start block's exact state. The
// propagation flags say which neighbours connect: UP and DOWN the block above and below,
// HORIZONTAL the four side neighbours, CORNERS also the edge and corner neighbours (those going up
// or down only with UP or DOWN, those going sideways only with HORIZONTAL).
package com.moulberry.axiom.tools.magic_select;

import com.moulberry.axiom.collections.PositionSet;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import java.util.ArrayDeque;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public class MagicSelectionTask {
    public static final int PROPAGATION_FLAG_UP = 1;
    public static final int PROPAGATION_FLAG_DOWN = 2;
    public static final int PROPAGATION_FLAG_HORIZONTAL = 4;
    public static final int PROPAGATION_FLAG_CORNERS = 8;
    private static final int COMPARE_ANY = 4;

    private final PositionSet positionSet;
    private final class_1937 level;
    private final class_2338 start;
    private final int compareMode;
    private final MaskElement mask;
    private final int propagationFlags;

    public MagicSelectionTask(PositionSet positionSet, class_1937 level, class_2338 start, int compareMode, MaskElement mask, int propagationFlags) {
        this.positionSet = positionSet;
        this.level = level;
        this.start = start;
        this.compareMode = compareMode;
        this.mask = mask;
        this.propagationFlags = propagationFlags;
    }

    /** Fills breadth first from the start; stops once limit positions were added. */
    public void fill(int limit) {
        class_2680 startState = this.level.method_8320(this.start);
        MaskContext maskContext = new MaskContext(this.level);
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        if (!this.matches(startState, startState, maskContext, this.start)) return;
        this.positionSet.add(this.start.method_10263(), this.start.method_10264(), this.start.method_10260());
        queue.add(this.start);
        int added = 1;
        while (!queue.isEmpty() && added < limit) {
            class_2338 pos = queue.poll();
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (!this.connects(dx, dy, dz) || added >= limit) continue;
                        class_2338 next = pos.method_10069(dx, dy, dz);
                        if (this.positionSet.contains(next.method_10263(), next.method_10264(), next.method_10260())) continue;
                        if (!this.matches(startState, this.level.method_8320(next), maskContext, next)) continue;
                        this.positionSet.add(next.method_10263(), next.method_10264(), next.method_10260());
                        queue.add(next);
                        added++;
                    }
                }
            }
        }
    }

    private boolean connects(int dx, int dy, int dz) {
        int moved = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
        if (moved == 0 || (moved > 1 && (this.propagationFlags & PROPAGATION_FLAG_CORNERS) == 0)) return false;
        if (dy > 0 && (this.propagationFlags & PROPAGATION_FLAG_UP) == 0) return false;
        if (dy < 0 && (this.propagationFlags & PROPAGATION_FLAG_DOWN) == 0) return false;
        return (dx == 0 && dz == 0) || (this.propagationFlags & PROPAGATION_FLAG_HORIZONTAL) != 0;
    }

    private boolean matches(class_2680 startState, class_2680 state, MaskContext maskContext, class_2338 pos) {
        if (state.method_26215()) return false;
        if (this.compareMode != COMPARE_ANY && state != startState) return false;
        maskContext.setPosition(pos.method_10263(), pos.method_10264(), pos.method_10260());
        return this.mask.test(maskContext);
    }
}
