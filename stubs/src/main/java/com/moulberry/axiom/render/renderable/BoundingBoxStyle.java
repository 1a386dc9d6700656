// Stand-in for Axiom (com.moulberry.axiom.render.renderable.BoundingBoxStyle): holds only what the mod calls.
package com.moulberry.axiom.render.renderable;

public enum BoundingBoxStyle {
    SOLID
}
