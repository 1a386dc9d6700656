// Stand-in for Axiom (com.moulberry.axiom.utils.NbtHelper): holds only what the mod calls.
package com.moulberry.axiom.utils;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

public class NbtHelper {
    /** The list under key whose elements have that tag type, or an empty list. */
    public static class_2499 getList(class_2487 tag, String key, int type) {
        return tag.method_10554(key, type);
    }
}
