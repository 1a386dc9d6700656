// Stand-in for Axiom (com.moulberry.axiom.utils.StringUtils): holds only what the mod calls.
package com.moulberry.axiom.utils;

public class StringUtils {
    /** The name with every character a file name may not hold (path separators, <>:"|?* and controls) replaced by '_'. */
    public static String sanitizePath(String name) {
        StringBuilder out = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            out.append(c < 32 || "/\\<>:\"|?*".indexOf(c) >= 0 ? '_' : c);
        }
        return out.toString();
    }
}
