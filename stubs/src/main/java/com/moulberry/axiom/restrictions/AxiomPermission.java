// Stand-in for Axiom (com.moulberry.axiom.restrictions.AxiomPermission): holds only what the mod calls.
package com.moulberry.axiom.restrictions;

public enum AxiomPermission {
    TOOL, BUILD_SECTION, CAN_IMPORT_BLOCKS
}
