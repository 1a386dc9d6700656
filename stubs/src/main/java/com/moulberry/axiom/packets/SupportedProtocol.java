// Stand-in for Axiom (com.moulberry.axiom.packets.SupportedProtocol): holds only what the mod calls.
package com.moulberry.axiom.packets;

public enum SupportedProtocol {
    SET_FLY_SPEED
}
