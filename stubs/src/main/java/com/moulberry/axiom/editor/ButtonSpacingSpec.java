// Stand-in for Axiom's ButtonSpacingSpec (Axiom). Holds only what the mod calls.
// How many square buttons fit in a row of the given width, and the spacing between them.
package com.moulberry.axiom.editor;

public record ButtonSpacingSpec(int buttonsPerRow, float spacingX, float spacingY) {
    public static ButtonSpacingSpec calculate(float available, float buttonSize, int buttonCount, float minSpacing, boolean evenVertical) {
        int perRow = (int) ((available - minSpacing) / (buttonSize + minSpacing));
        perRow = Math.max(1, Math.min(Math.max(1, buttonCount), perRow));
        float spacingX = Math.max(1f, (available - perRow * buttonSize) / (perRow + 1));
        float spacingY = evenVertical ? spacingX : minSpacing;
        return new ButtonSpacingSpec(perRow, spacingX, spacingY);
    }
}
