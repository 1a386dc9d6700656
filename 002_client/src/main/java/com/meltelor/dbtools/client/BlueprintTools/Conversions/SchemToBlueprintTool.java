/*
 * Batch-converts every .schem, .schematic and .litematic file found directly in a chosen folder
 * into blueprints saved in another folder. convert() fills schematicPaths and sets
 * conversionOngoing. The work is then driven from displayImguiOptions on each frame the progress
 * popup is open, not from render(), which only collects folder-dialog results. Each file passes
 * through a per-frame state machine: tryGetNextSchematic reads the NBT and loads it on a
 * background future, and tryGetImage renders a thumbnail on another future. Once both are ready,
 * BlueprintUtils.saveBlueprint writes the blueprint and currentSchematic advances; failures are
 * reported in chat and the file is skipped.
 */
package com.meltelor.dbtools.client.BlueprintTools.Conversions;

import com.meltelor.dbtools.client.Utils.BlueprintUtils;
import com.moulberry.axiom.Axiom;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.editor.BlueprintPreview;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.schematic.SchematicLoader;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.utils.AsyncFileDialogs;

import imgui.ImGui;
import imgui.type.ImString;

import java.io.IOException;
import java.io.InputStream;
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
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public class SchemToBlueprintTool implements Tool {
    /**
     * Counts the calls spent waiting on blueprintPreviewFuture; tryGetImage gives up on the
     * thumbnail once this exceeds 10.
     */
    private int maxImageCounter = 0;
    private Path blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
    private CompletableFuture<String> blueprintFolderFuture;
    private Path schematicPath = SchematicLoader.getDefaultSchematicDir();
    private CompletableFuture<String> schematicFolderFuture;
    private boolean conversionOngoing = false;
    private int currentSchematic = 0;
    /**
     * Files queued for the current batch, indexed by currentSchematic; a non-empty list is what
     * keeps the progress popup shown.
     */
    private final ArrayList<Path> schematicPaths = new ArrayList<>();
    private boolean saveAir = false;
    /**
     * The clipboard loaded for the entry at currentSchematic; the two futures below carry its
     * loading and its thumbnail across frames.
     */
    private ClipboardObject currentClipboard = null;
    private CompletableFuture<ClipboardObject> clipboardObjectFuture = null;
    private CompletableFuture<class_1011> blueprintPreviewFuture = null;
    /**
     * Non-null while a thumbnail for the current entry is being made and set back to null after
     * each save, which the Close condition relies on.
     */
    private BlueprintPreview blueprintPreview = null;
    private long startTime = System.currentTimeMillis();
    private long finishTime = System.currentTimeMillis();
    private final char iconChar;
    public SchemToBlueprintTool(char iconChar) { this.iconChar = iconChar; }

    /**
     * Clearing schematicPaths ends the batch and hides the popup, and zeroed times let the next
     * batch record its own finish.
     */
    public void reset(){
        this.startTime = 0;
        this.finishTime = 0;
        this.currentSchematic = 0;
        this.conversionOngoing = false;
        this.blueprintPreview = null;
        this.currentClipboard = null;
        this.clipboardObjectFuture = null;
        this.blueprintPreviewFuture = null;
        this.maxImageCounter = 0;
        this.schematicPaths.clear();
    }

    @Override
    public String name() { return "DBTools: Schematic To Blueprint"; }

    @Override
    public void render(class_4184 camera, float cameraDistance, long nanoTime, class_4587 poseStack, Matrix4f projectionMatrix) {
        // A null or empty dialog result keeps the previous folder; the future is dropped either
        // way so that it is consumed only once.
        if(blueprintFolderFuture != null && blueprintFolderFuture.isDone()) {
            String folderPath = blueprintFolderFuture.join();
            if(folderPath != null && !folderPath.isEmpty()) {
                blueprintPath = Path.of(folderPath);
            }
            blueprintFolderFuture = null;
        }

        if(schematicFolderFuture != null && schematicFolderFuture.isDone()) {
            String folderPath = schematicFolderFuture.join();
            if(folderPath != null && !folderPath.isEmpty()) {
                schematicPath = Path.of(folderPath);
            }
            schematicFolderFuture = null;
        }
    }

    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("DBTools: Schematic To Blueprint");

        ImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Schematic");
            ImGui.pushID("schematic");
                // 16384: read-only input flag
                ImGui.inputText("Path", new ImString(schematicPath.toString()), 16384);
                if (ImGui.button("Set Folder")) {
                    try {
                        schematicFolderFuture = AsyncFileDialogs.openFolderDialog(schematicPath.toString());
                    } catch( Exception e) {
                        schematicPath = SchematicLoader.getDefaultSchematicDir();
                    }
                }
            ImGui.popID();
        ImGuiHelper.finishBorder();

        ImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Blueprint");
            ImGui.pushID("blueprint");
                ImGui.inputText("Path", new ImString(this.blueprintPath.toString()), 16384);
                if (ImGui.button("Set Folder")) {
                    try {
                        this.blueprintFolderFuture = AsyncFileDialogs.openFolderDialog(this.blueprintPath.toString());
                    } catch( Exception e) {
                        this.blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
                    }
                }

                // The boolean is passed by value, so the field is flipped by hand whenever the
                // call reports a click.
                if (ImGui.checkbox("Save Air", saveAir)) {
                    saveAir = !saveAir;
                }
            ImGui.popID();
        ImGuiHelper.finishBorder();

        if (ImGui.button(AxiomI18n.get("Convert schematics"))) {
            convert();
        }

        if (!this.schematicPaths.isEmpty()) {
            if (!ImGui.isPopupOpen("Schematic To Blueprint")) {
                ImGui.openPopup("Schematic To Blueprint");
            }

            // 64: always auto-resize window flag
            if (ImGuiHelper.beginPopupModal("Schematic To Blueprint", 64)) {
                int maxIterations = Math.abs(this.schematicPaths.size());
                // The list is non-empty here, so the divisor is at least 1; with 5 of 20 done, 500
                // / 20 shows 25%.
                int percentage = currentSchematic * 100 / maxIterations;
                ImGui.text("Progress: " + percentage + "%");

                // Recorded once, on the first frame that sees every file handled, which freezes
                // the elapsed time shown below.
                if (currentSchematic == maxIterations && finishTime == 0) {
                    finishTime = System.currentTimeMillis();
                }

                long currentTime = System.currentTimeMillis();
                // A clock reading earlier than startTime zeroes it, which sends the calculation
                // below to its finishTime branch.
                if (currentTime < startTime) {
                    startTime = 0;
                }

                long duration;
                // Both branches give whole seconds, so 61 s prints as 01:01.
                if (startTime > 0 && finishTime == 0) {
                    duration = (currentTime - startTime) / 1000;
                } else {
                    duration = (finishTime - startTime) / 1000;
                }

                String durationString = String.format("Elapsed Time: %02d:%02d", duration / 60, duration % 60);
                ImGui.text(durationString);

                // Close replaces the work only once every file is handled and no preview is
                // pending; until then, each frame below moves the current file forward by at most
                // one step.
                if (currentSchematic == maxIterations && blueprintPreview == null) {
                    if (ImGui.button("Close")) {
                        this.reset();
                    }
                } else{

                    if(this.conversionOngoing) {
                        // This returns null on any frame where loading has not finished, so the
                        // save below runs only on a frame that received a loaded clipboard.
                        currentClipboard = tryGetNextSchematic();
                        if(currentClipboard != null) {
                            // The preview is built once per file from the clipboard's block region
                            // and then reused on the frames that wait for its image.
                            if(blueprintPreview == null) {
                                blueprintPreview = new BlueprintPreview();
                                blueprintPreview.setBlockRegion(currentClipboard.blockRegion());
                            }

                            class_1011 nativeImage = this.tryGetImage();
                            // An unnamed schematic takes its file name, extension included, so
                            // house.schem stays house.schem.
                            String name = currentClipboard.name().isEmpty() ?
                                    schematicPaths.get(currentSchematic).getFileName().toString() :
                                    currentClipboard.name();
                            // Saving waits until tryGetImage yields an image. That is either the
                            // rendered thumbnail or a blank 96x96 one, given after a timeout or
                            // for a region that is too large or empty.
                            if(nativeImage != null) {
                                // The batch index and the Save Air choice are passed through; the
                                // author is method_5820() of class_310.method_1551().field_1724.
                                BlueprintUtils.saveBlueprint(
                                        name,
                                        class_310.method_1551().field_1724.method_5820(),
                                        currentClipboard,
                                        nativeImage,
                                        blueprintPath,
                                        blueprintPreview,
                                        currentSchematic,
                                        saveAir
                                );

                            // Clearing the preview and clipboard makes the next frame start the
                            // following file from scratch.
                            currentSchematic++;
                            blueprintPreview = null;
                            currentClipboard = null;
                            }
                        }
                    }

                    // Cancel is offered on every unfinished frame and clears the batch through
                    // reset().
                    if (ImGui.button("Cancel"))
                        this.reset();
                }


                ImGui.endPopup();
            }
        }
    }

    /**
     * Moves loading of the file at currentSchematic forward one step per call. With no future, it
     * reads the file, starts an async load and returns null. On a later call, once the future is
     * done, it hands back the result a single time and clears the future. A failed read or load is
     * reported in chat and moves currentSchematic past that file.
     */
    private ClipboardObject tryGetNextSchematic() {
        if(clipboardObjectFuture == null) {
            Path path = schematicPaths.get(currentSchematic);
            try {
                InputStream is = Files.newInputStream(path);
                class_2487 tag = class_2507.method_10629(is, class_2505.method_53898());
                if (tag.method_33133()) {
                    currentSchematic++;
                    return null;
                }

                // Unwrap single-key wrapper compounds
                while (tag.method_10541().size() == 1) {
                    // Each pass replaces tag with the compound under its only key, so data nested
                    // inside a single wrapper is read as that data; the loop stops when
                    // method_33133 reports the inner compound as empty.
                    String key = tag.method_10541().iterator().next();
                    class_2487 inner = tag.method_10562(key);
                    if (!inner.method_33133()) {
                        tag = inner;
                    } else {
                        break;
                    }
                }

                // An unknown format throws from loadSchematicAsync right here, and the catch below
                // turns that into a chat message and a skip.
                clipboardObjectFuture = loadSchematicAsync(tag).thenApply(loadedClipboard -> {

                    ChunkedBlockRegion chunkedBlockRegion = new ChunkedBlockRegion();

                    // When air is not wanted and the clipboard contains some, only entries whose
                    // state fails method_26215 are copied.
                    if(!saveAir && loadedClipboard.containsAir()) {
                        loadedClipboard.blockRegion().forEachEntry((x, y, z, state) -> {
                            if (!state.method_26215()) {
                                chunkedBlockRegion.addBlockWithoutDirty(x, y, z, state);
                            }
                        });
                    }

                    // An empty result falls back to copying every entry unchanged; this happens
                    // when no filtering was done or when filtering removed every entry.
                    if(chunkedBlockRegion.isEmpty())
                        loadedClipboard.blockRegion().forEachEntry(chunkedBlockRegion::addBlockWithoutDirty);

                    // Blocks were added without dirty marking, so the whole region is marked once
                    // here.
                    chunkedBlockRegion.dirtyAll();

                    // The rebuilt clipboard keeps the loaded one's block entities, entities, name
                    // and yaw, and records the saveAir setting.
                    return new ClipboardObject.Anonymous(
                            chunkedBlockRegion,
                            loadedClipboard.blockEntities(),
                            loadedClipboard.entities(),
                            loadedClipboard.name(),
                            loadedClipboard.preferredYaw(),
                            this.saveAir
                            );
                });
                return null;
            } catch (Throwable e) {
                assert class_310.method_1551().field_1724 != null;
                class_310.method_1551().field_1705.method_1743().method_1812(
                        class_2561.method_43470("Error at: ")
                                .method_27693(e.getMessage())
                                .method_27693(" with file ")
                                .method_27693(path.toString())
                                .method_27692(class_124.field_1061)
                );
                // Skipping the failing file lets the batch continue; with clipboardObjectFuture
                // null, the next call starts on the following file.
                currentSchematic++;
                clipboardObjectFuture = null;
                return null;
            }
        } else if(clipboardObjectFuture.isDone()) {
            ClipboardObject clipboardObject = clipboardObjectFuture.exceptionally(ex -> null).join();
            clipboardObjectFuture = null;
            // A loader that produced null counts as a failed read, so it is reported in chat and
            // skipped.
            if(clipboardObject == null) {
                class_310.method_1551().field_1705.method_1743().method_1812(
                        class_2561.method_43470("Error while reading schematic").method_27692(class_124.field_1061)
                );
                currentSchematic++;
                return null;
            }

            return clipboardObject;
        }
        return null;
    }

    /**
     * Picks the loader from the top-level key the tag holds, checked in the order Regions,
     * Version, Materials, so a tag with both Regions and Version loads as litematic. Each load
     * runs through supplyAsync on the common pool; a tag with none of these keys throws instead of
     * returning a future.
     */
    private CompletableFuture<ClipboardObject> loadSchematicAsync(class_2487 tag) {
        if(tag.method_10545("Regions")) {
            return CompletableFuture.supplyAsync(() -> SchematicLoader.loadLitematic(tag));
        } else if(tag.method_10545("Version")) {
            return CompletableFuture.supplyAsync(() -> SchematicLoader.loadSponge(tag));
        } else if(tag.method_10545("Materials")) {
            return CompletableFuture.supplyAsync(() -> SchematicLoader.loadLegacy(tag));
        }
        throw new SchematicLoader.SchematicLoadException("Unknown format");
    }

    /**
     * Moves the thumbnail for currentClipboard forward one call at a time. The first call starts a
     * render and returns null, and later calls return null until the image is done. After more
     * than 10 waiting calls, the future is dropped and a blank 96x96 image is returned instead.
     */
    private class_1011 tryGetImage() {
        if (maxImageCounter > 10) {
            maxImageCounter = 0;
            blueprintPreviewFuture = null;
            return new class_1011(96, 96, true);
            }

        if (blueprintPreviewFuture != null) {
            if (blueprintPreviewFuture.isDone()) {
                class_1011 nativeImage = blueprintPreviewFuture.join();
                blueprintPreviewFuture = null;
                maxImageCounter = 0;
                return nativeImage;
                }
            maxImageCounter++;
        } else {
            // Regions of 1024 * 1024 * 16 = 16,777,216 blocks or more, and empty regions, skip
            // rendering and get the blank image straight away.
            if(currentClipboard.blockRegion().count() < 1024 * 1024 * 16 && !currentClipboard.blockRegion().isEmpty()) {
                // Renders the preview with 960 as its first argument, then requests a 96-pixel
                // native image asynchronously.
                blueprintPreview.render(960, false, false);
                this.blueprintPreviewFuture = blueprintPreview.toNativeImage(96, true);
            } else {
                return new class_1011(96, 96, true);
            }
        }
        return null;
    }

    /**
     * reset() must come first because it clears schematicPaths; startTime is taken before the
     * folder scan, so scanning counts toward the elapsed time.
     */
    private void convert() {
        this.reset();

        this.conversionOngoing = true;
        this.startTime = System.currentTimeMillis();
        getSchematics();
    }

    private void getSchematics() {
        // Only direct folder entries with the three schematic suffixes are queued, in the order
        // Files.list returns them; a listing failure leaves the list empty, so no popup appears.
        try (Stream<Path> files = Files.list(schematicPath)) {
            files.filter(path ->
                    path.toString().endsWith(".schem") ||
                    path.toString().endsWith(".schematic") ||
                    path.toString().endsWith(".litematic")
            ).forEach(this.schematicPaths::add);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public EnumSet<AxiomPermission> requiredPermissions() { return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION); }

    @Override
    public char iconChar() { return this.iconChar; }

    public void writeSettings(class_2487 tag) {}

    public void loadSettings(class_2487 tag) {}

    public String keybindId() { return ""; }
}
