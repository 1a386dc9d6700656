// Stand-in for Axiom (com.moulberry.axiom.clipboard.Clipboard): holds only what the mod and the
// stand-in session call. The editor's clipboard: one ClipboardObject or nothing.
package com.moulberry.axiom.clipboard;

import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.editor.schematic.SchematicLoader;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;

public class Clipboard {
    public static final Clipboard INSTANCE = new Clipboard();

    private ClipboardObject clipboard = null;

    public void setClipboard(ClipboardObject clipboard) {
        this.clipboard = clipboard;
    }

    public void setClipboard(ChunkedBlockRegion blockRegion, Long2ObjectMap<CompressedBlockEntity> blockEntities,
                             List<class_2487> entities, String name, float preferredYaw, boolean containsAir) {
        this.clipboard = new ClipboardObject.Anonymous(blockRegion, blockEntities, entities, name, preferredYaw, containsAir);
    }

    public ClipboardObject getClipboard() {
        return this.clipboard;
    }

    public boolean isEmpty() {
        return this.clipboard == null;
    }

    public void clearClipboard() {
        this.clipboard = null;
    }

    // Stand-in member for the launcher's session

    /**
     * Loads a blueprint (.bp) or a schematic (litematic, sponge or legacy NBT) into the clipboard,
     * as Axiom's blueprint browser would.
     */
    public static void standinLoad(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            if (path.getFileName().toString().toLowerCase().endsWith(".bp")) {
                INSTANCE.setClipboard(new ClipboardObject.FromBlueprint(BlueprintIo.readBlueprint(in)));
                return;
            }
            class_2487 tag = class_2507.method_10629(in, class_2505.method_53898());
            // Single-key wrapper compounds (e.g. a root "Schematic" tag) are unwrapped.
            while (tag.method_10541().size() == 1) {
                if (!(tag.method_10580(tag.method_10541().iterator().next()) instanceof class_2487 inner) || inner.method_33133()) break;
                tag = inner;
            }
            ClipboardObject loaded;
            if (tag.method_10545("Regions")) loaded = SchematicLoader.loadLitematic(tag);
            else if (tag.method_10545("Version")) loaded = SchematicLoader.loadSponge(tag);
            else if (tag.method_10545("Materials")) loaded = SchematicLoader.loadLegacy(tag);
            else throw new IOException("Unknown schematic format: " + path);
            INSTANCE.setClipboard(loaded);
        }
    }
}
