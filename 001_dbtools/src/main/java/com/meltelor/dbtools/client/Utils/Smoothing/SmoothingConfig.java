/*
 * Holds one smoothing pass's block lists and switches, built through a Builder that starts from
 * the full-block list. Each shape setter stores its list and enables the matching SmoothingShape
 * when that list is non-empty. build then computes the snap patterns once from that shape set
 * through VoxelClassifier.patternsFor. RegionSmoother reads the lists, the flags and patterns().
 */
package com.meltelor.dbtools.client.Utils.Smoothing;

import java.util.EnumSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2680;

/** Settings for one smoothing pass. */
@Environment(EnvType.CLIENT)
public final class SmoothingConfig {

    /** Shapes the patches may be classified as; enabled by a non-empty state list. */
    public final EnumSet<SmoothingShape> shapes;
    /** Full blocks; the first one is used unless color matching picks the dominant source block. */
    public final List<class_2680> full;
    /**
     * Stairs, slabs, walls and trapdoors: only the first of each list is used unless color
     * matching chooses among its entries.
     */
    public final List<class_2680> stairs;
    public final List<class_2680> slabs;
    public final List<class_2680> walls;
    public final List<class_2680> trapdoors;

    /** Assign per-patch materials from the patch's dominant source block (CIELAB-nearest). */
    public final boolean colorMatch;
    /** Reconnect smoothed walls/fences to solid neighbors. */
    public final boolean reconnectWalls;
    /** Prefer trapdoors over slabs when classifying. */
    public final boolean preferTrapdoors;

    /**
     * Fixed at construction from the shapes present at that moment.
     */
    private final int[] patterns;

    private SmoothingConfig(Builder builder) {
        // Lists and the shape set are taken from the builder by reference.
        this.shapes = builder.shapes;
        this.full = builder.full;
        this.stairs = builder.stairs;
        this.slabs = builder.slabs;
        this.walls = builder.walls;
        this.trapdoors = builder.trapdoors;
        this.colorMatch = builder.colorMatch;
        this.reconnectWalls = builder.reconnectWalls;
        this.preferTrapdoors = builder.preferTrapdoors;
        this.patterns = VoxelClassifier.patternsFor(builder.shapes);
    }

    /** The achievable patterns under the enabled shape groups (snap target alphabet). */
    public int[] patterns() {
        return patterns;
    }

    /**
     * The full list is required up front; every other list defaults to empty and leaves its shape
     * disabled.
     */
    public static Builder builder(List<class_2680> full) {
        return new Builder(full);
    }

    @Environment(EnvType.CLIENT)
    public static final class Builder {
        private final EnumSet<SmoothingShape> shapes = EnumSet.noneOf(SmoothingShape.class);
        private final List<class_2680> full;
        private List<class_2680> stairs = List.of();
        private List<class_2680> slabs = List.of();
        private List<class_2680> walls = List.of();
        private List<class_2680> trapdoors = List.of();
        private boolean colorMatch = false;
        /**
         * On by default, though smooth reconnects only when WALL is also enabled.
         */
        private boolean reconnectWalls = true;
        private boolean preferTrapdoors = false;

        private Builder(List<class_2680> full) {
            this.full = full;
        }

        public Builder stairs(List<class_2680> states) {
            this.stairs = states;
            // A shape is only ever added, so a later call with an empty list keeps it enabled; a
            // null list fails on isEmpty.
            if (!states.isEmpty()) shapes.add(SmoothingShape.STAIR);
            return this;
        }

        public Builder slabs(List<class_2680> states) {
            this.slabs = states;
            if (!states.isEmpty()) shapes.add(SmoothingShape.SLAB);
            return this;
        }

        public Builder walls(List<class_2680> states) {
            this.walls = states;
            if (!states.isEmpty()) shapes.add(SmoothingShape.WALL);
            return this;
        }

        public Builder trapdoors(List<class_2680> states) {
            this.trapdoors = states;
            if (!states.isEmpty()) shapes.add(SmoothingShape.TRAPDOOR);
            return this;
        }

        public Builder colorMatch(boolean value) {
            this.colorMatch = value;
            return this;
        }

        public Builder preferTrapdoors(boolean value) {
            this.preferTrapdoors = value;
            return this;
        }

        public Builder reconnectWalls(boolean value) {
            this.reconnectWalls = value;
            return this;
        }

        public SmoothingConfig build() {
            return new SmoothingConfig(this);
        }
    }
}
