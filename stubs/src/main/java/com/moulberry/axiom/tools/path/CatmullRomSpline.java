// Stand-in for Axiom: holds only what the mod calls.
// Catmull-Rom spline pieces.
package com.moulberry.axiom.tools.path;

import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class CatmullRomSpline {
    /**
     * numPoints samples (at least 2) of the piece from p1 to p2, guided by p0 and p3, both ends
     * included; w is the sample's fraction (0..1) of the piece. alpha is the knot parametrisation:
     * 0 uniform, 0.5 centripetal, 1 chordal.
     */
    public static List<Vector4f> createCatmullRomSplineWithPartial(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                                                                   int numPoints, float alpha) {
        int n = Math.max(2, numPoints);
        float t0 = 0;
        float t1 = t0 + knot(p0, p1, alpha);
        float t2 = t1 + knot(p1, p2, alpha);
        float t3 = t2 + knot(p2, p3, alpha);
        List<Vector4f> result = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            float f = i / (float) (n - 1);
            float t = t1 + (t2 - t1) * f;
            Vector3f a1 = lerp(p0, p1, t0, t1, t), a2 = lerp(p1, p2, t1, t2, t), a3 = lerp(p2, p3, t2, t3, t);
            Vector3f b1 = lerp(a1, a2, t0, t2, t), b2 = lerp(a2, a3, t1, t3, t);
            Vector3f c = lerp(b1, b2, t1, t2, t);
            result.add(new Vector4f(c.x, c.y, c.z, f));
        }
        return result;
    }

    // Knot spacing; never 0, so repeated points (clamped path ends) still give a defined curve.
    private static float knot(Vector3f a, Vector3f b, float alpha) {
        float d = (float) Math.pow(a.distance(b), alpha);
        return d < 1e-4f ? 1e-4f : d;
    }

    private static Vector3f lerp(Vector3f a, Vector3f b, float ta, float tb, float t) {
        float w = (t - ta) / (tb - ta);
        return new Vector3f(a).lerp(b, w);
    }
}
