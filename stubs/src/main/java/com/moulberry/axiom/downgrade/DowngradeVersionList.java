// Stand-in for Axiom: holds only what the mod calls.
// The versions schematics can be exported for, the current one first.
package com.moulberry.axiom.downgrade;

import java.util.List;

public class DowngradeVersionList {
    /** The data version of the game the stand-in plays (1.21.4). */
    public static final int STANDIN_CURRENT_DATA_VERSION = 4189;
    private static final List<DowngradeVersion> VERSIONS = List.of(
            new DowngradeVersion("1.21.4", STANDIN_CURRENT_DATA_VERSION),
            new DowngradeVersion("1.20.1", 3465),
            new DowngradeVersion("1.16.5", 2586),
            new DowngradeVersion("1.12.2", 1343));

    public static List<DowngradeVersion> getVersions() {
        return VERSIONS;
    }

    public static String[] getVersionStrings() {
        return VERSIONS.stream().map(DowngradeVersion::standinName).toArray(String[]::new);
    }
}
