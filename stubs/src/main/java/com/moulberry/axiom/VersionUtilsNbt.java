// Stand-in for Axiom (com.moulberry.axiom.VersionUtilsNbt): holds only what the mod calls.
// Reads a value of a compound tag, or the fallback when the key holds no value of that kind.
package com.moulberry.axiom;

import net.minecraft.class_2487;

public class VersionUtilsNbt {
    private static final int NUMBER = 99, STRING = 8;

    public static int helperCompoundTagGetIntOr(class_2487 tag, String key, int fallback) {
        return tag.method_10573(key, NUMBER) ? tag.method_10550(key) : fallback;
    }

    public static long helperCompoundTagGetLongOr(class_2487 tag, String key, long fallback) {
        return tag.method_10573(key, NUMBER) ? tag.method_10537(key) : fallback;
    }

    public static float helperCompoundTagGetFloatOr(class_2487 tag, String key, float fallback) {
        return tag.method_10573(key, NUMBER) ? tag.method_10583(key) : fallback;
    }

    public static boolean helperCompoundTagGetBooleanOr(class_2487 tag, String key, boolean fallback) {
        return tag.method_10573(key, NUMBER) ? tag.method_10577(key) : fallback;
    }

    public static String helperCompoundTagGetStringOr(class_2487 tag, String key, String fallback) {
        return tag.method_10573(key, STRING) ? tag.method_10558(key) : fallback;
    }
}
