package com.meltelor.dbtools.client.PolyTool;

/**
 * Defines socket types for module connections.
 * Sockets determine which modules can be placed adjacent to each other.
 * 
 * Connection rules:
 * - "empty" connects only to "empty"
 * - "any" connects to everything except "empty"
 * - Other sockets connect only when their base names (without _s, _f, _b suffix) match
 * - Asymmetric sockets (_f/_b): front connects only to back
 * - Symmetric sockets (_s) and unsuffixed sockets connect to any socket with the same base name
 */
public class PolySocket {
    
    public static final String EMPTY = "empty";
    public static final String ANY = "any";
    
    /**
     * Checks whether two sockets can be placed against each other
     */
    public static boolean canConnect(String socketA, String socketB) {
        if (socketA == null || socketB == null) return false;
        
        // empty only connects to empty
        if (socketA.equals(EMPTY) || socketB.equals(EMPTY)) {
            return socketA.equals(socketB);
        }
        
        // any connects to everything
        if (socketA.equals(ANY) || socketB.equals(ANY)) {
            return true;
        }
        
        // Get base names (without _f, _b, _s suffixes)
        String baseA = getBaseName(socketA);
        String baseB = getBaseName(socketB);
        
        // Base names must match
        if (!baseA.equals(baseB)) {
            return false;
        }
        
        // Check suffix compatibility
        if (isAsymmetric(socketA) && isAsymmetric(socketB)) {
            // Asymmetric: _f only connects to _b
            boolean aIsFront = socketA.endsWith("_f");
            boolean bIsFront = socketB.endsWith("_f");
            return aIsFront != bIsFront; // One must be front, other must be back
        }
        
        // Symmetric sockets connect to anything with same base
        // OR asymmetric connects to symmetric if base matches
        return true;
    }
    
    /**
     * Get the base name of a socket (without _f, _b, _s suffix)
     */
    public static String getBaseName(String socket) {
        if (socket.endsWith("_s") || socket.endsWith("_f") || socket.endsWith("_b")) {
            return socket.substring(0, socket.length() - 2);
        }
        return socket;
    }
    
    /**
     * Check if socket is asymmetric (has _f or _b suffix)
     */
    public static boolean isAsymmetric(String socket) {
        return socket.endsWith("_f") || socket.endsWith("_b");
    }
    
    /**
     * Check if socket is symmetric (has _s suffix)
     */
    public static boolean isSymmetric(String socket) {
        return socket.endsWith("_s");
    }
    
    /**
     * Get the opposite suffix for asymmetric sockets
     */
    public static String flip(String socket) {
        if (socket.endsWith("_f")) {
            return socket.substring(0, socket.length() - 2) + "_b";
        } else if (socket.endsWith("_b")) {
            return socket.substring(0, socket.length() - 2) + "_f";
        }
        return socket;
    }
}
