// Stand-in for Axiom: holds only what the mod calls.
// A blueprint file read without building its blocks: header, thumbnail PNG bytes and the undecoded block data tag.
package com.moulberry.axiom.blueprint;

import net.minecraft.class_2487;

public record RawBlueprint(BlueprintHeader header, byte[] thumbnail, class_2487 blockData) {
}
