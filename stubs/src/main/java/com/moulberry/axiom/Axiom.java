// Stand-in for Axiom (com.moulberry.axiom.Axiom): holds only what the mod calls.
package com.moulberry.axiom;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_310;

public class Axiom {
    private static final Axiom INSTANCE = new Axiom();

    public static Axiom getInstance() {
        return INSTANCE;
    }

    /** Where Axiom keeps blueprints: <game directory>/blueprints, made when missing. */
    public Path getBlueprintDirectory() {
        Path directory = class_310.method_1551().field_1697.toPath().resolve("blueprints");
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return directory;
    }
}
