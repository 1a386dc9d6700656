// Stand-in for Axiom (com.moulberry.axiom.ClientEvents): holds only what the mod calls.
package com.moulberry.axiom;

import com.moulberry.axiom.packets.SupportedProtocol;

public class ClientEvents {
    /** Single player: the (integrated) server supports every protocol. */
    public static boolean serverSupportsProtocol(SupportedProtocol protocol) {
        return true;
    }
}
