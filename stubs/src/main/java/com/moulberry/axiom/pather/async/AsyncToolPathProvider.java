// Stand-in for Axiom: holds only what the mod calls.
// Feeds a pather the stroke under the cursor: each update the block the player looks at becomes
// the brush centre, and every cell on the line from the previous centre is stamped too, so a fast
// stroke leaves no gaps. Runs on the caller's thread; finish and close end the stroke.
package com.moulberry.axiom.pather.async;

import com.moulberry.axiom.RayCaster;
import com.moulberry.axiom.rasterization.Rasterization3D;
import com.moulberry.axiom.tools.Tool;
import net.minecraft.class_2338;
import net.minecraft.class_243;

public class AsyncToolPathProvider {
    private final AsyncToolPather pather;
    private boolean includeNonSolid = true;
    private class_2338 last = null;
    private boolean done = false;

    public AsyncToolPathProvider(AsyncToolPather pather) {
        this.pather = pather;
    }

    /** Whether non-solid blocks (grass, flowers ...) catch the cursor's ray. */
    public AsyncToolPathProvider includeNonSolid(boolean includeNonSolid) {
        this.includeNonSolid = includeNonSolid;
        return this;
    }

    public void update() {
        if (this.done) return;
        RayCaster.RaycastResult result = Tool.raycastBlock(false, this.includeNonSolid, Tool.defaultIncludeFluids());
        if (result == null) return;
        class_2338 pos = result.blockPos();
        if (this.last == null) {
            this.pather.stamp(pos.method_10263(), pos.method_10264(), pos.method_10260());
        } else if (!pos.equals(this.last)) {
            Rasterization3D.dda(class_243.method_24953(this.last), class_243.method_24953(pos), this.pather::stamp);
        }
        this.last = pos;
    }

    public void finish() {
        this.done = true;
    }

    public void close() {
        this.done = true;
    }
}
