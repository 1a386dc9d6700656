// Stand-in for Axiom: holds only what the mod calls.
// The header of a blueprint file: name, author, tags, thumbnail angles, whether the thumbnail is locked, block count, whether air was saved.
package com.moulberry.axiom.blueprint;

import java.util.List;

public record BlueprintHeader(String name, String author, List<String> tags, float thumbnailYaw, float thumbnailPitch,
        boolean lockedThumbnail, int blockCount, boolean containsAir) {
}
