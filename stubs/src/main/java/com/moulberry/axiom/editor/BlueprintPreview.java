// Stand-in for Axiom: holds only what the mod calls.
// The turnable 3D preview of a region that blueprint thumbnails are made from. It keeps the
// view angles (yaw, pitch in degrees; dragging the mouse turns them); rendering does nothing, so
// the region is not kept, the texture id is 0 and the thumbnail image is blank.
package com.moulberry.axiom.editor;

import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_1011;

public class BlueprintPreview {
    private float yaw = 0;
    private float pitch = 0;

    public void setBlockRegion(ChunkedBlockRegion region) {
    }

    public float getYaw() {
        return this.yaw;
    }

    public float getPitch() {
        return this.pitch;
    }

    public void setYaw(float yaw, boolean animate) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch, boolean animate) {
        this.pitch = Math.max(-90, Math.min(90, pitch));
    }

    /** A drag turns the view a degree per pixel, a tenth of that when fine. */
    public void mouseMoved(float dx, float dy, boolean fine) {
        float scale = fine ? 0.1f : 1f;
        this.setYaw(this.yaw + dx * scale, false);
        this.setPitch(this.pitch + dy * scale, false);
    }

    public void mouseReleased() {
    }

    /** Draws the preview into its texture at that size and answers the texture id; draws nothing here. */
    public int render(int size, boolean background, boolean interactive) {
        return 0;
    }

    /** The last render as an image of size x size pixels: blank here. */
    public CompletableFuture<class_1011> toNativeImage(int size, boolean clear) {
        return CompletableFuture.completedFuture(new class_1011(size, size, true));
    }

    /** Drops the region and the texture: nothing is kept here. */
    public void clear() {
    }
}
