/*
 * Base for editable prototype objects that hold an integer position, a float size, a theme and a
 * hollow flag; subclasses supply block calculation, gizmos, rendering, selection and transforms.
 * The position and size setters copy values into fixed arrays and then call
 * updateGizmosFromPositionSize. The theme and hollow setters instead call calculateBlocks right
 * away. Identity is a random UUID that equals and hashCode use exclusively, so two objects with
 * the same id compare equal whatever their geometry.
 */
package com.meltelor.dbtools.client.PrototypeTool.Objects;

import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeType;
import com.meltelor.dbtools.client.PrototypeTool.PrototypeTool;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.gizmo.Gizmo;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public abstract class PrototypeObject {

    /// Properties
    protected final int[] oldPosition = new int[3];
    protected final float[] oldSize = new float[3];
    protected final int[] position = new int[3];
    protected final float[] size = new float[3];

    public ChunkedBlockRegion chunkedBlockRegion;
    protected boolean hollowRegion;
    protected boolean changingPosition = false;
    protected boolean changingSize = false;
    /**
     * Random for each instance; the field is not final, so subclasses may reassign it.
     */
    protected UUID id = UUID.randomUUID();
    protected ChunkedBlockRegion calculatedBlocks;
    protected Gizmo mainMoveGizmo;
    protected PrototypeTool protoTypeTool;
    protected ThemeType theme;

    protected abstract void updateGizmoState();
    protected abstract void updateGizmosFromPositionSize();
    public abstract void displayImguiOptions();
    public abstract void calculateBlocks();

    /**
     * Does nothing when no tool is attached; otherwise it calls the tool's markCutoutDirty.
     */
    protected void markPrototypeToolDirty() {
        if (this.protoTypeTool != null) {
            this.protoTypeTool.markCutoutDirty();
        }
    }

    public abstract UserAction.ActionResult callAction(UserAction action, Object gizmoOperation);
    public abstract void renderSelected(class_243 cameraPos, boolean active, boolean preEndStage, boolean allowDragging, AxiomWorldRenderContext context);
    public abstract void renderDeselected(class_243 cameraPos, boolean active, boolean preEndStage, boolean allowDragging, AxiomWorldRenderContext context);
    public abstract boolean isGizmoHovered();
    public abstract PrototypeObject copy();
    public abstract PrototypeObject copySameId();

    public abstract void select();
    public abstract void deselect();
    public abstract boolean isSelected();

    public abstract void rotate();
    public abstract void flip(class_2350.class_2351 axis);

    protected abstract void pasteInto(ChunkedBlockRegion source, ChunkedBlockRegion target);



    /**
     * Returns a copy, so callers cannot change position without going through setPosition and its
     * gizmo update.
     */
    public int[] getPosition() {
        return position.clone();
    }

    /**
     * Copies exactly pos[0..2]: a shorter array throws, extra elements are ignored, and later
     * changes to pos do not affect this object.
     */
    public void setPosition(int[] pos) {
        position[0] = pos[0];
        position[1] = pos[1];
        position[2] = pos[2];
        this.updateGizmosFromPositionSize();
    }

    public ThemeType getTheme() {
        return theme;
    }

    public int getHouseTypeInt() {
        // valueOf(name()) yields the same constant, so this equals getTheme().ordinal(); it throws
        // NullPointerException while theme is null.
        return ThemeType.valueOf(getTheme().name()).ordinal();
    }

    /**
     * type is an ordinal in ThemeType order; an out-of-range value throws before theme is changed,
     * and a valid one rebuilds blocks immediately.
     */
    public void setHouseTypeInt(int type) {
        this.theme = ThemeType.values()[type];
        this.calculateBlocks();
    }

    public float[] getSize() {
        return size.clone();
    }

    /**
     * Same copy rule as setPosition: three elements are read and the gizmos are refreshed.
     */
    public void setSize(float[] siz) {
        size[0] = siz[0];
        size[1] = siz[1];
        size[2] = siz[2];
        this.updateGizmosFromPositionSize();
    }

    /**
     * Index 1 is height, and setWidth writes indices 0 and 2.
     */
    public void setHeight(float height) {
        this.size[1] = height;
        this.updateGizmosFromPositionSize();
    }

    public void setWidth(float x, float z) {
        this.size[0] = x;
        this.size[2] = z;
        this.updateGizmosFromPositionSize();
    }

    public UUID getId() {
        return id;
    }

    /**
     * Same rule as equals, but returns false for null instead of relying on instanceof.
     */
    public boolean equalsById(PrototypeObject other) {
        return other != null && Objects.equals(id, other.id);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof PrototypeObject other) {
            return Objects.equals(id, other.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public boolean isHollowRegion() {
        return hollowRegion;
    }
    /**
     * The flag is stored before calculateBlocks runs, so the rebuild sees the new value.
     */
    public void setHollowRegion(boolean hollowRegion) {
        this.hollowRegion = hollowRegion;
        this.calculateBlocks();
    }

}
