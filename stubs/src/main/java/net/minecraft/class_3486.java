// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// FluidTags.
package net.minecraft;

public class class_3486 {
    public static final class_6862<class_3611> field_15517 = new class_6862<>(class_2960.method_60655("minecraft", "water"));
    public static final class_6862<class_3611> field_15518 = new class_6862<>(class_2960.method_60655("minecraft", "lava"));
}
