/*
 * Mixin accessor interface that exposes ShapeTool's private chunkedBlockRegion, recalculate flag,
 * gizmo and usingRealCoordinates fields, and its recalculate method, to code that casts a
 * ShapeTool to this interface.
 */
package com.meltelor.dbtools.mixin.client;

import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.shape.ShapeTool;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(ShapeTool.class)
public interface ShapeToolAccessor {
    @Accessor(value = "chunkedBlockRegion", remap = false)
    public ChunkedBlockRegion getChunkedBlockRegion();

    @Accessor(value = "recalculate", remap = false)
    public boolean getRecalculate();

    /**
     * Setting the recalculate field only changes the flag; invokeRecalculate below calls the
     * method of the same name directly.
     */
    @Accessor(value = "recalculate", remap = false)
    public void setRecalculate(boolean value);

    @Accessor(value = "gizmo", remap = false)
    public void setGizmo(Gizmo value);

    @Accessor(value = "usingRealCoordinates", remap = false)
    public boolean getUsingRealCoordinates();

    @Invoker(value = "recalculate", remap = false)
    public void invokeRecalculate();
}
