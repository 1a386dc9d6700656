/*
 * Batch-converts .schem, .schematic and .litematic files from a chosen folder into blueprints that
 * carry a rendered preview image. convert resets state, sets conversionOngoing and collects the
 * matching paths. The progress popup drawn by displayImguiOptions then drives the work each frame:
 * tryGetNextSchematic reads the file and loads it on a background future, tryGetImage renders a
 * preview and polls its image future, and once both are ready BlueprintUtils.saveBlueprint writes
 * the result and currentSchematic advances. render only collects folder-dialog results, so
 * conversion moves forward only while the popup is being drawn, and reset empties the path list,
 * which hides the popup and stops the loop.
 */
package com.meltelor.dbtools.client.BlueprintTools.Conversions;

import com.meltelor.dbtools.client.Utils.BlueprintUtils;
import com.moulberry.axiom.Axiom;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.editor.BlueprintPreview;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.schematic.SchematicLoader;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.utils.AsyncFileDialogs;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.flag.ImGuiInputTextFlags;
import imgui.moulberry92.flag.ImGuiWindowFlags;
import imgui.moulberry92.type.ImString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;

@Environment(value = EnvType.CLIENT)
public class SchemToBlueprintTool implements Tool {
    /**
     * Counts polls that found the preview image future unfinished; once it passes 10, tryGetImage
     * returns a blank 96x96 image instead and sets the count back to 0.
     */
    private int maxImageCounter = 0;
    private Path blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
    private CompletableFuture<String> blueprintFolderFuture;
    private Path schematicPath = SchematicLoader.getDefaultSchematicDir();
    private CompletableFuture<String> schematicFolderFuture;
    private boolean conversionOngoing = false;
    private int currentSchematic = 0;
    /**
     * A non-empty list keeps the progress popup open; currentSchematic indexes into it.
     */
    private ArrayList<Path> schematicPaths = new ArrayList<>();
    private boolean saveAir = false;
    /**
     * Per-schematic work in progress, cleared after each save so the next path starts with a fresh
     * load and a fresh preview.
     */
    private ClipboardObject currentClipboard = null;
    private CompletableFuture<ClipboardObject> clipboardObjectFuture = null;
    private CompletableFuture<class_1011> blueprintPreviewFuture = null;
    private BlueprintPreview blueprintPreview = null;
    private long startTime = System.currentTimeMillis();
    private long finishTime = System.currentTimeMillis();

    /**
     * Emptying schematicPaths hides the popup and stops the per-frame conversion in
     * displayImguiOptions.
     */
    public void reset() {
        startTime = 0;
        finishTime = 0;
        currentSchematic = 0;
        conversionOngoing = false;
        blueprintPreview = null;
        currentClipboard = null;
        clipboardObjectFuture = null;
        blueprintPreviewFuture = null;
        maxImageCounter = 0;
        schematicPaths.clear();
    }

    @Override
    public void render(AxiomWorldRenderContext context) {
        if (this.blueprintFolderFuture != null) {
            if (this.blueprintFolderFuture.isDone()) {
                // isDone was checked first, so join does not block; a null or empty result keeps
                // the previous path.
                String string = this.blueprintFolderFuture.join();
                if (string != null && !string.isEmpty()) {
                    this.blueprintPath = Path.of(string);
                }

                this.blueprintFolderFuture = null;
            }
        }

        if (this.schematicFolderFuture != null) {
            if (this.schematicFolderFuture.isDone()) {
                String string = this.schematicFolderFuture.join();
                if (string != null && !string.isEmpty()) {
                    this.schematicPath = Path.of(string);
                }

                this.schematicFolderFuture = null;
            }
        }
    }

    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("DBTools: Schematic To Blueprint");

        ImGui.inputText("Schematic Folder Path", new ImString(schematicPath.toString()), ImGuiInputTextFlags.ReadOnly);

        if (ImGui.button("Set Schematic Folder")) {
            try {
                this.schematicFolderFuture = AsyncFileDialogs.openFolderDialog(schematicPath.toString());
            } catch (Exception e) {
                schematicPath = SchematicLoader.getDefaultSchematicDir();
            }
        }

        ImGui.inputText("Blueprint Folder Path", new ImString(blueprintPath.toString()), ImGuiInputTextFlags.ReadOnly);

        if (ImGui.button("Set Blueprint Folder")) {
            try {
                this.blueprintFolderFuture = AsyncFileDialogs.openFolderDialog(blueprintPath.toString());
            } catch (Exception e) {
                blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
            }
        }

        // ImGui.checkbox takes the boolean by value and returns true on a click, so the field is
        // flipped here.
        if (ImGui.checkbox("Save Air", this.saveAir)) {
            this.saveAir = !this.saveAir;
        }

        if (ImGui.button(AxiomI18n.get("Convert blueprints"))) {
            this.convert();
        }

        if (!schematicPaths.isEmpty()) {
            if (!ImGui.isPopupOpen("Schematic To Blueprint")) {
                ImGui.openPopup("Schematic To Blueprint");
            }

            if (ImGuiHelper.beginPopupModal("Schematic To Blueprint", ImGuiWindowFlags.AlwaysAutoResize)) {
                int maxIterations = Math.abs(schematicPaths.size());
                // maxIterations is at least 1 because the list is non-empty; 5 of 20 done shows
                // 25%.
                int percentage = currentSchematic * 100 / maxIterations;
                ImGui.text("Progress: " + percentage + "%");
                if (currentSchematic == maxIterations && finishTime == 0) {
                    finishTime = System.currentTimeMillis();
                }
                long currentTime = System.currentTimeMillis();
                if (currentTime < startTime) {
                    startTime = 0;
                }
                long duration;
                if (startTime > 0 && finishTime == 0) {
                    duration = (currentTime - startTime) / 1000;
                } else {
                    duration = (finishTime - startTime) / 1000;
                }
                String durationString = String.format("Elapsed Time: %02d:%02d", duration / 60, duration % 60);
                ImGui.text(durationString);

                // Close appears only after the last index is passed and no preview is held.
                if (currentSchematic == maxIterations && blueprintPreview == null) {
                    if (ImGui.button("Close")) {
                        reset();
                    }
                } else {
                    // Advances the conversion by polling the loading and preview futures each frame
                    if(conversionOngoing) {
                        // Called every frame; it returns null while the load is pending or after a
                        // failed file, in which case currentSchematic has already been advanced.
                        currentClipboard = tryGetNextSchematic();

                        if(currentClipboard != null) {
                            // The preview is created once per clipboard and reused while its image
                            // is pending.
                            if(blueprintPreview == null) {
                                blueprintPreview = new BlueprintPreview();
                                blueprintPreview.setBlockRegion(currentClipboard.blockRegion());
                            }

                            class_1011 nativeImage = tryGetImage();
                            // An empty clipboard name falls back to the file name with its
                            // extension, for example house.schem.
                            String name = currentClipboard.name().isEmpty() ? schematicPaths.get(currentSchematic).getFileName().toString() : currentClipboard.name();
                            if(nativeImage != null) {
                                // The save waits for an image, so every blueprint is written with
                                // some preview, possibly the blank fallback.
                                BlueprintUtils.saveBlueprint(name, class_310.method_1551().field_1724.method_5477().getString(), currentClipboard, nativeImage, blueprintPath, blueprintPreview, currentSchematic, this.saveAir);

                                // Advancing and clearing the preview and clipboard makes a later
                                // frame start loading the next path.
                                currentSchematic++;
                                blueprintPreview = null;
                                currentClipboard = null;
                            }
                        }

                    }

                    if (ImGui.button("Cancel")) {
                        reset();
                    }
                }

                ImGui.endPopup();
            }
        }
    }

    /**
     * Two-step poll: with no pending future it reads the file at currentSchematic and starts the
     * async load, returning null; once the future is done it returns the loaded clipboard and
     * clears the future.
     */
    private ClipboardObject tryGetNextSchematic() {
        if(clipboardObjectFuture == null) {
            Path path = this.schematicPaths.get(this.currentSchematic);
            try {
                var is = Files.newInputStream(path);
                // The tag is read synchronously in this frame; only the format-specific loading
                // runs in the background.
                class_2487 tag = class_2507.method_10629(is, class_2505.method_53898());
                if (tag == null || tag.method_33133()) {
                    currentSchematic++;
                    return null;
                }

                // Unwrap single-key wrapper compounds
                while (tag.method_10541().size() == 1) {
                    String key = tag.method_10541().iterator().next();
                    class_2487 inner = tag.method_10562(key);
                    // Stops at an entry that is not a non-empty compound, keeping the current tag
                    // as the root.
                    if (inner == null || inner.method_33133()) {
                        break;
                    }
                    tag = inner;
                }

                // Runs after the background load and builds a new region, dropping air unless
                // saveAir is set.
                clipboardObjectFuture = loadSchematicAsync(tag).thenApply(loaded -> {
                    ChunkedBlockRegion chunkedBlockRegion = new ChunkedBlockRegion();

                    // With saveAir off and air present, only states for which method_26215 is
                    // false are copied.
                    if(!saveAir && loaded.containsAir()) {
                        loaded.blockRegion().forEachEntry((x, y, z, o) -> {
                            class_2680 state = (class_2680) o;
                            if (!state.method_26215()) {
                                chunkedBlockRegion.addBlockWithoutDirty(x, y, z, state);
                            }
                        });
                    }

                    // If filtering left nothing, or was skipped, every entry is copied unchanged,
                    // so a region whose every state was filtered out keeps all of them.
                    if(chunkedBlockRegion.isEmpty()) {
                        loaded.blockRegion().forEachEntry((x, y, z, o) -> chunkedBlockRegion.addBlockWithoutDirty(x, y, z, (class_2680) o));
                    }
                    // Blocks were added without dirtying, so a single dirtyAll marks the whole
                    // region at the end.
                    chunkedBlockRegion.dirtyAll();

                    return new ClipboardObject.Anonymous(
                        chunkedBlockRegion,
                        loaded.blockEntities(),
                        loaded.entities(),
                        loaded.name(),
                        loaded.preferredYaw(),
                        this.saveAir);
                });
            } catch (Throwable e) {
                // Any failure while reading, including the unknown-format exception from
                // loadSchematicAsync, is reported through field_1724.method_7353 with the file
                // path, and the file is skipped.
                String message = e.getMessage();
                assert class_310.method_1551().field_1724 != null;
                class_310.method_1551().field_1724
                    .method_7353(class_2561.method_43470("Error at: " + message + "with file" + path.toString())
                        .method_27692(class_124.field_1061), false);

                currentSchematic++;
                clipboardObjectFuture = null;
                return null;
            }
        } else if (clipboardObjectFuture.isDone()) {
            // An exceptional completion yields null here, so it reaches the null check below.
            ClipboardObject clipboardObject = clipboardObjectFuture.exceptionally(ex -> null).join();
            clipboardObjectFuture = null;
            // A null result skips the file after reporting the error.
            if (clipboardObject == null) {
                class_310.method_1551().field_1724
                    .method_7353(class_2561.method_43470("Error while reading schematic")
                        .method_27692(class_124.field_1061), false);

                currentSchematic++;
                return null;
            }

            return clipboardObject;
        }

        return null;
    }

    /**
     * Picks a loader by which method_10545 check passes first, in the order Regions, Version,
     * Materials, so a tag with several of these keys uses the first match. With none it throws
     * synchronously, which tryGetNextSchematic catches.
     */
    private CompletableFuture<ClipboardObject> loadSchematicAsync(class_2487 schematicTag) {
        if (schematicTag.method_10545("Regions")) {
            return CompletableFuture.supplyAsync(() -> SchematicLoader.loadLitematic(schematicTag));
        } else if (schematicTag.method_10545("Version")) {
            return CompletableFuture.supplyAsync(() -> SchematicLoader.loadSponge(schematicTag));
        } else if (schematicTag.method_10545("Materials")) {
            return CompletableFuture.supplyAsync(() -> SchematicLoader.loadLegacy(schematicTag));
        } else {
            throw new SchematicLoader.SchematicLoadException("Unknown format");
        }
    }

    /**
     * Returns null while the image is pending, so the caller polls it every frame; the first call
     * renders the preview and starts the image future, and a later call returns the finished
     * image.
     */
    private class_1011 tryGetImage() {
        // Falls back to a blank image after too many polls without a preview
        if(maxImageCounter > 10) {
            maxImageCounter = 0;
            blueprintPreviewFuture = null;
            return new class_1011(96, 96, true);
        } else if (blueprintPreviewFuture != null) {
            if(blueprintPreviewFuture.isDone()) {
                class_1011 nativeImage = blueprintPreviewFuture.join();
                blueprintPreviewFuture = null;
                maxImageCounter = 0;
                return nativeImage;
            }

            maxImageCounter++;
            return null;
        }

        // Only non-empty regions with fewer than 16777216 entries get a rendered preview; any
        // other region gets a blank 96x96 image at once.
        if(currentClipboard.blockRegion().count() < 16777216 && !currentClipboard.blockRegion().isEmpty()) {
            blueprintPreview.render(960, false, false);
            // This call returns null, and the future is polled on later calls.
            blueprintPreviewFuture = blueprintPreview.toNativeImage(96, true);
            return null;
        }

        return new class_1011(96, 96, true);
    }

    /**
     * reset comes first so the path list is emptied before getSchematics appends to it;
     * conversionOngoing gates the per-frame work in the popup.
     */
    private void convert() {
        this.reset();
        this.conversionOngoing = true;
        this.startTime = System.currentTimeMillis();
        this.getSchematics();
    }

    /**
     * Appends the folder's direct entries ending in .schem, .schematic or .litematic, in listing
     * order; a folder that cannot be listed leaves the list empty, so no popup appears.
     */
    private void getSchematics() {
        try (Stream<Path> files = Files.list((this.schematicPath))) {
            files.filter(path -> path.toString().endsWith(".schem") ||
                            path.toString().endsWith(".schematic") ||
                            path.toString().endsWith(".litematic")
                    )
                    .forEach(path -> schematicPaths.add(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String name() {
        return "DBTools: Schematic To Blueprint";
    }

    @Override
    public EnumSet<AxiomPermission> requiredPermissions() {
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }

    @Override
    public char iconChar() {
        return '\ue958';
    }

    @Override
    public void writeSettings(class_2487 compoundTag) {
    }

    @Override
    public void loadSettings(class_2487 compoundTag) {
    }

    @Override
    public String keybindId() {
        return "";
    }
}
