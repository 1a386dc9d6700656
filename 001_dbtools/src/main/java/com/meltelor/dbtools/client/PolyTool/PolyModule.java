package com.meltelor.dbtools.client.PolyTool;

import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.tools.stamp.TransformedBlockRegions;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a building module instance with rotations, flips, and cached transformed block data.
 */
public class PolyModule {
    private final PolyModuleDefinition definition;

    // Transformation state
    private int rotation;  // Y-axis rotation in 90-degree steps: 0=0°, 1=90°, 2=180°, 3=270°
    private boolean flipX;  // Flip along X axis
    private boolean flipZ;  // Flip along Z axis

    // Cached blueprint transformations

    /**
     * Transformed block regions (blocks + block entities) derived from the definition's blueprint.
     * Created once from the definition's blueprint when the module is constructed.
     */
    @Nullable
    private TransformedBlockRegions transformedRegions;

    /**
     * Cached resource (blocks-only) for rendering/placement.
     * Invalidated when transformations change.
     */
    @Nullable
    private ChunkedBlockRegion cachedBlockRegion;

    /**
     * Cached transformed block entities for fast preview/placement.
     * Invalidated when transformations change.
     */
    @Nullable
    private Long2ObjectMap<CompressedBlockEntity> cachedBlockEntities;

    /**
     * Cached placement offset for this module after transformations.
     * This is the offset that needs to be added to the cell origin to position the module correctly.
     * Calculated from the bounding box of the transformed blocks.
     */
    private int[] placementOffset = null;

    /**
     * Create a new PolyModule instance from a definition.
     *
     * @param definition The module definition
     */
    public PolyModule(PolyModuleDefinition definition) {
        this(definition, 0, false, false);
    }

    /**
     * Create a new PolyModule instance with specific transformations.
     *
     * @param definition The module definition
     * @param rotation Initial Y-axis rotation (0-3)
     * @param flipX Initial X-axis flip state
     * @param flipZ Initial Z-axis flip state
     */
    public PolyModule(PolyModuleDefinition definition, int rotation, boolean flipX, boolean flipZ) {
        this.definition = definition;
        this.rotation = rotation % 4;
        this.flipX = flipX;
        this.flipZ = flipZ;

        // Initialize transformed blocks if blueprint is available
        initializeFromBlueprint();
    }

    /**
     * Initialize transformed blocks from the definition's blueprint, if it has one.
     */
    private void initializeFromBlueprint() {
        if (definition.hasBlueprint()) {
            Blueprint blueprint = definition.getBlueprint();
            // Create a ClipboardObject from the blueprint
            ClipboardObject clipboardObject = new ClipboardObject.FromBlueprint(blueprint);
            // Create TransformedBlockRegions from the clipboard object
            this.transformedRegions = new TransformedBlockRegions(
                    clipboardObject.blockRegion(),
                    clipboardObject.blockEntities()
            );
        }
    }

    /**
     * Gets the socket value for a specific face, accounting for rotation and flips.
     *
     * @param face The face to query
     * @return The socket value, transformed by current rotation and flips
     */
    public String getSocketForFace(PolyCellFace face) {
        // X-axis flips swap the East/West faces, Z-axis flips the North/South faces
        PolyCellFace sourceFace = face;
        if (flipX && (face == PolyCellFace.EAST || face == PolyCellFace.WEST)) {
            sourceFace = face.getOpposite();
        }
        if (flipZ && (face == PolyCellFace.NORTH || face == PolyCellFace.SOUTH)) {
            sourceFace = face.getOpposite();
        }

        // Get the base socket from definition (using rotation adjusted socket)
        String socket = definition.getSocketForFace(sourceFace, rotation);

        // A mirror reverses the asymmetric sockets of every side face; symmetric sockets remain
        // unchanged, and two mirrors (a half turn) cancel out
        boolean shouldReverseSocket = flipX != flipZ && face != PolyCellFace.UP && face != PolyCellFace.DOWN;

        if (shouldReverseSocket && PolySocket.isAsymmetric(socket)) {
            socket = PolySocket.flip(socket);
        }

        return socket;
    }

    /**
     * Check if this module can connect to a neighbor on a specific face.
     *
     * @param neighbor The neighbor module (null if empty)
     * @param face The face from this module to the neighbor
     * @return true if connection is valid
     */
    public boolean canConnectTo(@Nullable PolyModule neighbor, PolyCellFace face) {
        String mySocket = getSocketForFace(face);
        String neighborSocket = neighbor != null ? neighbor.getSocketForFace(face.getOpposite()) : "empty";
        return PolySocket.canConnect(mySocket, neighborSocket);
    }

    /**
     * Get the block region for this module with current transformations applied.
     * Uses cached version if available, otherwise generates it lazily.
     *
     * @return The transformed block region, or null if the definition has no blueprint
     */
    @Nullable
    public ChunkedBlockRegion getBlockRegion() {
        if (transformedRegions == null) {
            return null;
        }
        if (cachedBlockRegion == null) {
            // rotation is CW based, but the current apparently is CCW.
            int correctedRotation = (rotation + 1) % 4;
            this.cachedBlockRegion = this.transformedRegions.getBlocks(correctedRotation, flipX, flipZ);
            this.cachedBlockEntities = this.transformedRegions.getBlockEntities(correctedRotation, flipX, flipZ);

            // Calculate placement offset after transformations are applied
            calculatePlacementOffset();
        }
        return this.cachedBlockRegion;
    }

    /**
     * Calculate the placement offset for this module based on transformed block dimensions.
     * The offset is half the bounding box size on each axis, plus a per-rotation correction on X and Z.
     * Must be called after cachedBlockRegion is set.
     */
    private void calculatePlacementOffset() {
        if (cachedBlockRegion == null) {
            this.placementOffset = new int[]{0, 0, 0};
            return;
        }

        // Find the bounding box of all blocks
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

        cachedBlockRegion.forEachEntry((x, y, z, block) -> {
            if (x < min[0]) min[0] = x;
            if (y < min[1]) min[1] = y;
            if (z < min[2]) min[2] = z;
            if (x > max[0]) max[0] = x;
            if (y > max[1]) max[1] = y;
            if (z > max[2]) max[2] = z;
        });

        // If we found no blocks, use zero offset
        if (min[0] == Integer.MAX_VALUE) {
            this.placementOffset = new int[]{0, 0, 0};
            return;
        }


        int baseOffsetX = (max[0] - min[0]) / 2;
        int baseOffsetY = (max[1] - min[1]) / 2;
        int baseOffsetZ = (max[2] - min[2]) / 2;
        // One-block correction depending on the transformed rotation
        int correctedRotation = (rotation + 1) % 4;
        int xCorrection = 0;
        int zCorrection = 0;
        if (correctedRotation == 0) {
            xCorrection = 1;
        } else if (correctedRotation == 2) {
            zCorrection = 1;
        } else if (correctedRotation == 3) {
            xCorrection = 1;
            zCorrection = 1;
        }

        this.placementOffset = new int[]{
            baseOffsetX + xCorrection,
            baseOffsetY,
            baseOffsetZ + zCorrection
        };
    }

    /**
     * Get the placement offset for this module.
     * This should be added to the cell origin when placing the module.
     *
     * @return The offset as [x, y, z] in blocks
     */
    public int[] getPlacementOffset() {
        // Ensure region is loaded and offset is calculated
        if (placementOffset == null) {
            getBlockRegion(); // This will calculate the offset as a side effect
        }
        return placementOffset != null ? placementOffset : new int[]{0, 0, 0};
    }

    /**
     * Get the cached block entities with current transformations applied.
     * Ensures the block region (and thus block entities) are generated first.
     * The returned map should not be modified.
     *
     * @return The transformed block entities, or null if the definition has no blueprint
     */
    @Nullable
    public Long2ObjectMap<CompressedBlockEntity> getBlockEntities() {
        // Ensure block region is generated (which also generates block entities)
        if (cachedBlockEntities == null && transformedRegions != null) {
            getBlockRegion();
        }
        return cachedBlockEntities;
    }

    /**
     * Invalidate the cached block region and block entities, forcing regeneration on next access.
     * This should be called whenever transformations change.
     */
    public void invalidateCache() {
        this.cachedBlockRegion = null;
        this.cachedBlockEntities = null;
        this.placementOffset = null;
    }

    /**
     * Rotate the module 90 degrees clockwise around Y axis.
     */
    public void rotate() {
        rotation = (rotation + 1) % 4;
        invalidateCache(); // Invalidate cached transformed blocks
    }

    /**
     * Set the Y-axis rotation.
     *
     * @param rotation Rotation in 90-degree steps (0-3)
     */
    public void setRotation(int rotation) {
        this.rotation = rotation % 4;
        invalidateCache(); // Invalidate cached transformed blocks
    }

    /**
     * Flip the module along the X axis.
     */
    public void flipX() {
        flipX = !flipX;
        invalidateCache(); // Invalidate cached transformed blocks
    }

    /**
     * Flip the module along the Z axis.
     */
    public void flipZ() {
        flipZ = !flipZ;
        invalidateCache(); // Invalidate cached transformed blocks
    }

    // Getters

    public PolyModuleDefinition getDefinition() {
        return definition;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isFlipX() {
        return flipX;
    }

    public boolean isFlipZ() {
        return flipZ;
    }

    public boolean hasBlueprint() {
        return definition.hasBlueprint();
    }

    /**
     * Create a copy of this module.
     *
     * @return A new PolyModule with same definition, rotation, and flip states
     */
    public PolyModule copy() {
        return new PolyModule(definition, rotation, flipX, flipZ);
    }
}
