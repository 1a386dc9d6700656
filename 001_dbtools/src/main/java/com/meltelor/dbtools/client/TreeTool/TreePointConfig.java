/*
 * Client-side value holder that pairs a list of block states with one radius, and defines
 * equality, a hash and a readable string over both.
 */
package com.meltelor.dbtools.client.TreeTool;

import com.moulberry.axiom.custom_blocks.CustomBlockState;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TreePointConfig {
    public List<CustomBlockState> blocks;
    public float[] radius;

    /**
     * The block list is stored as passed, not copied; the radius is wrapped in a one-element array
     * so code holding that array can change the value in place.
     */
    public TreePointConfig(List<CustomBlockState> blocks, float radius) {
        this.blocks = blocks;
        this.radius = new float[]{radius};
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        // Requires the exact same runtime class, so an instance of a subclass never equals a
        // TreePointConfig, even with the same fields.
        if (obj == null || obj.getClass() != this.getClass()) return false;

        var that = (TreePointConfig) obj;
        return Objects.equals(this.blocks, that.blocks) &&
                Arrays.equals(this.radius, that.radius);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blocks, Arrays.hashCode(radius));
    }

    @Override
    public String toString() {
        // Prints the radius array's contents rather than its identity, e.g. radius=[2.5], and the
        // block list through its own toString.
        return "PointConfig[" +
                "blocks=" + blocks + ", " +
                "radius=" + Arrays.toString(radius) + ']';
    }

}
