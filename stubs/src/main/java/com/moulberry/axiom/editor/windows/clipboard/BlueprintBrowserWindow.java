// Stand-in for Axiom's BlueprintBrowserWindow (Axiom). Holds only what the mod calls.
// Picking a blueprint for a caller: open(...) asks for a .bp file (the file dialog, which the
// session answers); when the answer arrives, render() reads the blueprint and hands it to the
// caller's callback. The real browser can stay open for several picks; here each open is one pick.
package com.moulberry.axiom.editor.windows.clipboard;

import com.moulberry.axiom.Axiom;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.utils.AsyncFileDialogs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class BlueprintBrowserWindow {
    // Blueprint files rewritten by others; the browser drops what it knew of them (it keeps nothing).
    public static final Set<Path> updatedBlueprintPaths = new HashSet<>();
    private static Predicate<Blueprint> callback = null;
    private static CompletableFuture<String> pending = null;

    public static void open(Predicate<Blueprint> blueprintCallback, boolean allowMultiple) {
        callback = blueprintCallback;
        pending = AsyncFileDialogs.openFileDialog(Axiom.getInstance().getBlueprintDirectory().toString(), "Blueprints", new String[]{"bp"});
    }

    public static void resetCallback() {
        callback = null;
        pending = null;
    }

    public static void render() {
        updatedBlueprintPaths.clear();
        if (pending == null || !pending.isDone()) {
            return;
        }
        String path = pending.join();
        pending = null;
        Predicate<Blueprint> target = callback;
        callback = null;
        if (path == null || target == null) {
            return;
        }
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            target.test(BlueprintIo.readBlueprint(in));
        } catch (IOException e) {
            System.err.println("Could not read blueprint " + path + ": " + e);
        }
    }
}
