// Stand-in for Axiom (com.moulberry.axiom.AxiomClient): holds only what the mod calls.
package com.moulberry.axiom;

import com.moulberry.axiom.restrictions.AxiomPermission;

public class AxiomClient {
    /** Single player: every Axiom permission is granted. */
    public static boolean hasPermission(AxiomPermission permission) {
        return true;
    }
}
