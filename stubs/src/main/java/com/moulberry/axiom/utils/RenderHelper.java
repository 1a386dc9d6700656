// Stand-in for Axiom (com.moulberry.axiom.utils.RenderHelper): holds only what the mod calls.
// Rendering does nothing.
package com.moulberry.axiom.utils;

import org.joml.Matrix4f;

public class RenderHelper {
    public static float baseLineWidth = 2.0f;

    public static void pushModelViewMatrix(Matrix4f matrix) {
    }

    public static void popModelViewStack() {
    }
}
