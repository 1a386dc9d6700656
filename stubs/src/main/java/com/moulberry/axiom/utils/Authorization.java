// Stand-in for Axiom (com.moulberry.axiom.utils.Authorization): holds only what the mod calls.
// The commercial licence check stays in force: the stand-in holds no licence.
package com.moulberry.axiom.utils;

public class Authorization {
    public static boolean hasCommercialLicense() {
        return false;
    }
}
