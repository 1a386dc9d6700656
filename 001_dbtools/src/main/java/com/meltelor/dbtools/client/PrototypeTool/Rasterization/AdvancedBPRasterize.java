/*
 * Stamps a blueprint repeatedly along a 3D line through the given target region, as a brush stroke
 * would. rasterize walks every grid point between the two positions with Rasterization3D.dda and
 * pastes a copy only at the start point and wherever the point is more than distance away from the
 * last stamp. The last stamp position and the vertical offset are static, so they are shared by
 * every instance and carry over from one rasterize call to the next.
 */
package com.meltelor.dbtools.client.PrototypeTool.Rasterization;

import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.mask.MaskContext;
import com.moulberry.axiom.mask.MaskElement;
import com.moulberry.axiom.mask.elements.ConstantMaskElement;
import com.moulberry.axiom.rasterization.Rasterization3D;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.stamp.StampPlacement;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public record AdvancedBPRasterize(int distance, ChunkedBlockRegion sourceRegion, ClipboardObject blueprint, boolean extendToGround, class_1937 level) {
    /**
     * Static and never reset here, so spacing continues across calls; it starts at the origin, so
     * a point far from the origin stamps even when it is not the start point.
     */
    private static Vector3f oldBlueprintPos = new Vector3f();
    private static int yOffset;

    public void rasterize(ChunkedBlockRegion chunkedBlockRegion, class_243 position, class_243 newPos, boolean keepExisting) {
        // Recomputed on every call from the blueprint's block region; integer truncation halves it
        // down, so a value of 7 gives 3.
        yOffset = blueprint.blockRegion().method_31605() / 2;

        Rasterization3D.dda(position, newPos, (x, y, z) -> {
            // A point is stamped when it is more than distance from the previous stamp, or when it
            // equals the stroke's start position, so every stroke begins with a copy.
            if (oldBlueprintPos.distance((float) x, (float) y, (float) z) > distance || position.equals(new class_243(x, y, z))) {
                oldBlueprintPos = new Vector3f((float) x, (float) y, (float) z);
                // The first coordinate triple is raised by yOffset, while the second keeps the raw
                // traversal point.
                StampPlacement placement = new StampPlacement(blueprint.blockRegion(), blueprint.blockEntities(),
                    new TransformedBlockRegions(blueprint.blockRegion(), blueprint.blockEntities()),
                    0, false, false,
                    x, y + yOffset, z,
                    x, y, z);

                MaskElement mask = new ConstantMaskElement(true);
                MaskContext maskContext = new MaskContext(class_310.method_1551().field_1687);

                // extendToGround picks between the two paste paths; each paste gets a fresh empty
                // map, so nothing in it is shared between stamps.
                if (extendToGround)
                    placement.pasteIntoExtendToGround(chunkedBlockRegion, new Long2ObjectOpenHashMap<>(), maskContext, mask, keepExisting);
                else
                    placement.pasteInto(chunkedBlockRegion, new Long2ObjectOpenHashMap<>(), maskContext, mask, keepExisting);
            }
        });
    }
}
