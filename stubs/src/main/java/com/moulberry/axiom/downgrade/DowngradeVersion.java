// Stand-in for Axiom: holds only what the mod calls.
// A Minecraft version a schematic can be exported for, with the highest data version it reads.
package com.moulberry.axiom.downgrade;

public class DowngradeVersion {
    private final String name;
    private final int maxDataVersion;

    public DowngradeVersion(String name, int maxDataVersion) {
        this.name = name;
        this.maxDataVersion = maxDataVersion;
    }

    public String standinName() {
        return name;
    }

    public int getMaxDataVersion() {
        return maxDataVersion;
    }
}
