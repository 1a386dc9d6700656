/*
 * Draws a two-tab ImGui window that batch-converts the .bp files in one folder into schematic
 * files, and the schematic files in another folder into blueprints. Both folders are static fields
 * shared by the two tabs and are set through async folder dialogs whose results render polls. Each
 * render call exports at most one queued blueprint synchronously. The schematic side steps a
 * per-file pipeline from inside its progress popup: read the tag, load it on a background thread,
 * render a preview image, then save. Each conversion starts by resetting its state, and its popup
 * stays up until Close or Cancel clears that state again.
 */
package com.meltelor.dbtools.client.UI;

import com.meltelor.dbtools.client.Utils.BlueprintUtils;
import com.moulberry.axiom.Axiom;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.clipboard.ClipboardObject;
import com.moulberry.axiom.downgrade.DowngradeVersion;
import com.moulberry.axiom.downgrade.DowngradeVersionList;
import com.moulberry.axiom.editor.BlueprintPreview;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.schematic.SchematicLoader;
import com.moulberry.axiom.editor.windows.save_world.SaveSchematicAction;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.utils.AsyncFileDialogs;
import com.moulberry.axiom.utils.Authorization;
import com.moulberry.axiom.utils.StringUtils;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.flag.ImGuiCond;
import imgui.moulberry92.flag.ImGuiInputTextFlags;
import imgui.moulberry92.flag.ImGuiWindowFlags;
import imgui.moulberry92.type.ImBoolean;
import imgui.moulberry92.type.ImString;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_124;
import net.minecraft.class_310;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
public class ConversionWindow {

    /**
     * While false, render returns at once, so neither conversion advances; the window's close
     * button clears it.
     */
    private static boolean isOpen = false;

    //BLUEPRINT TO SCHEMATIC
    private static final int[] downgradeVersion = {0};
    /**
     * Non-null only for the span of a single saveSchematic call; the progress popup offers Close
     * only while it is null.
     */
    private static SaveSchematicAction saveSchematicAction = null;
    /**
     * Chosen once per run in convertBlueprintsToSchematics and used for every blueprint in that
     * run.
     */
    private static String extension = null;

    /**
     * Assigned only when a commercial license is present; otherwise it keeps its earlier value,
     * null at start, and is passed to SaveSchematicAction as it is.
     */
    private static DowngradeVersion version = null;
    /**
     * Holds every blueprint of a run, all read up front; while it is non-empty the progress popup
     * is shown.
     */
    private static final ArrayList<Blueprint> blueprintsQueue = new ArrayList<>();
    /**
     * Index of the next blueprint to export; equal to the queue size once the run is done.
     */
    private static int currentBlueprint = 0;
    /**
     * Set and cleared inside the same block of render, around one synchronous export.
     */
    private static boolean bp2schemConversionOngoing = false;
    /**
     * Times here are epoch milliseconds, and zero means not yet stamped.
     */
    private static long bp2schemStartTime = 0;
    private static long bp2schemFinishTime = 0;
    /**
     * Counts how many times tryGetImage has found the preview future still pending; reset by the
     * schematic-to-blueprint reset.
     */
    private static int maxImageCounter = 0;

    //SCHEMATIC TO BLUEPRINT
    private static boolean schem2bpConversionOngoing = false;
    /**
     * Index into schematicPaths; it moves on after a successful save and also for each file that
     * is skipped on error.
     */
    private static int currentSchematic = 0;
    /**
     * Top-level files of schematicPath with a matching extension, gathered once per run.
     */
    private static final ArrayList<Path> schematicPaths = new ArrayList<>();
    /**
     * Read by the background load, so a change during a run affects only files that have not been
     * loaded yet.
     */
    private static boolean saveAir = false;
    /**
     * The loaded schematic that is waiting for its preview image; cleared once it is saved.
     */
    private static ClipboardObject currentClipboard = null;
    /**
     * Pending background load of the current file; null when no load is in flight.
     */
    private static CompletableFuture<ClipboardObject> clipboardObjectFuture = null;
    /**
     * Pending preview image for currentClipboard; null when no image has been requested.
     */
    private static CompletableFuture<class_1011> blueprintPreviewFuture = null;
    /**
     * A fresh preview is made for each schematic, so no block region carries over between files.
     */
    private static BlueprintPreview blueprintPreview = null;
    private static long schem2bpStartTime = 0;
    private static long schem2bpFinishTime = 0;

    //Shared
    private static Path blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
    /**
     * Set by a Set Folder button and picked up on the next render call.
     */
    private static CompletableFuture<String> blueprintFolderFuture;

    /**
     * Output folder of the blueprint-to-schematic tab and input folder of the other tab.
     */
    private static Path schematicPath = SchematicLoader.getDefaultSchematicDir();
    private static CompletableFuture<String> schematicFolderFuture;

    public static void open() {
        isOpen = true;
    }

    public static void close() {
        isOpen = false;
    }

    public static void render() {
        if (!isOpen) return;
        // Check for completed folder futures
        if (blueprintFolderFuture != null && blueprintFolderFuture.isDone()) {
            // The isDone check above means join returns at once here without blocking the UI.
            String folderPath = blueprintFolderFuture.join();
            // A null or empty result keeps the previous folder.
            if (folderPath != null && !folderPath.isEmpty()) {
                blueprintPath = Path.of(folderPath);
            }
            // Cleared so that one dialog result is applied only once.
            blueprintFolderFuture = null;
        }
        if (schematicFolderFuture != null && schematicFolderFuture.isDone()) {
            String folderPath = schematicFolderFuture.join();
            if (folderPath != null && !folderPath.isEmpty()) {
                schematicPath = Path.of(folderPath);
            }
            schematicFolderFuture = null;
        }
        // Exports one blueprint per call, before anything is drawn, so a run of N blueprints needs
        // N render calls; it advances whichever tab is selected, but not while the window is
        // closed.
        if (!blueprintsQueue.isEmpty() && !bp2schemConversionOngoing && currentBlueprint < blueprintsQueue.size()) {
            bp2schemConversionOngoing = true;
            Blueprint blueprint = blueprintsQueue.get(currentBlueprint);
            // Author and name come from the blueprint's header and are turned into the output file
            // name and metadata in saveSchematic.
            saveSchematic(version, extension, blueprint.header().author(), blueprint.header().name(), blueprint.blockRegion(), blueprint.blockEntities());
            // Done
            currentBlueprint++;
            bp2schemConversionOngoing = false;
        }

        // FirstUseEver applies position and size only the first time, so later moves and resizes
        // by the user are kept; the 0.5 pivot centres the window on the viewport centre.
        var center = ImGui.getMainViewport().getCenter();
        ImGui.setNextWindowPos(center.x, center.y, ImGuiCond.FirstUseEver, 0.5f, 0.5f);
        ImGui.setNextWindowSize(600, 500, ImGuiCond.FirstUseEver);

        // A fresh flag each call; ImGui sets it to false when the title-bar close button is
        // clicked.
        var open = new ImBoolean(true);
        if (ImGui.begin("File Conversion###ConversionWindow", open)) {
            if (ImGui.beginTabBar("ConversionTabs")) {
                if (ImGui.beginTabItem("Blueprint to Schematic")) {
                    renderBlueprintToSchematic();
                    ImGui.endTabItem();
                }
                if (ImGui.beginTabItem("Schematic to Blueprint")) {
                    renderSchematicToBlueprint();
                    ImGui.endTabItem();
                }
                ImGui.endTabBar();
            }
        }
        // end must follow every begin, even when begin returns false.
        ImGui.end();

        if (!open.get()) {
            close();
        }
    }

    private static void renderBlueprintToSchematic() {
        // BLUEPRINT
        ImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Blueprint");
        // Both tabs have widgets labelled "Path" and "Set Folder"; the ID scope stops them from
        // colliding.
        ImGui.pushID("blueprint_bp2schem");
        // The field is read-only and rebuilt from the path on every call; the folder can only
        // change through the dialog.
        ImGui.inputText("Path", new ImString(blueprintPath.toString()), ImGuiInputTextFlags.ReadOnly);

        if (ImGui.button("Set Folder")) {
            try {
                // If opening the dialog throws, the path falls back to the default blueprint
                // directory.
                blueprintFolderFuture = AsyncFileDialogs.openFolderDialog(blueprintPath.toString());
            } catch (Exception e) {
                blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
            }

        }
        ImGui.popID();
        ImGuiHelper.finishBorder();

        // SCHEMATIC
        ImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Schematic");
        ImGui.pushID("schematic_bp2schem");
        ImGui.inputText("Path", new ImString(schematicPath.toString()), ImGuiInputTextFlags.ReadOnly);

        if (ImGui.button("Set Folder")) {
            try {
                schematicFolderFuture = AsyncFileDialogs.openFolderDialog(schematicPath.toString());
            } catch (Exception e) {
                schematicPath = SchematicLoader.getDefaultSchematicDir();
            }

        }

        // The combo's index is later used to index DowngradeVersionList.getVersions(), so both
        // lists are expected to share the same order.
        String[] downgradeVersionOptions = DowngradeVersionList.getVersionStrings();
        if (downgradeVersionOptions != null && downgradeVersionOptions.length > 0) {
            // Without a commercial license the combo is shown but disabled, and its index is never
            // read at conversion time.
            if (!Authorization.hasCommercialLicense()) {
                ImGui.beginDisabled();
                ImGuiHelper.combo("Version", downgradeVersion, downgradeVersionOptions);
                ImGui.endDisabled();
                ImGuiHelper.tooltip("Exporting to old versions is a Commercial License feature", 512);
            } else {
                ImGuiHelper.combo("Version", downgradeVersion, downgradeVersionOptions);
            }
        } else if (Authorization.hasCommercialLicense()) {
            ImGui.text("⚠ Missing data for 1.20.1. Version exporting is unavailable.");
        }
        ImGui.popID();
        ImGuiHelper.finishBorder();

        // A width of -1 stretches the button across the available width.
        if (ImGui.button("Convert Blueprints to Schematics", -1, 0)) {
            convertBlueprintsToSchematics();
        }

        // The popup is reopened on each call for as long as the queue is non-empty, so only a
        // reset dismisses it.
        if (!blueprintsQueue.isEmpty()) {
            if (!ImGui.isPopupOpen("Blueprint To Schematic Progress")) {
                ImGui.openPopup("Blueprint To Schematic Progress");
            }

            if (ImGuiHelper.beginPopupModal("Blueprint To Schematic Progress", ImGuiWindowFlags.AlwaysAutoResize)) {

                int maxIterations = blueprintsQueue.size();

                // Integer division, e.g. 3 of 8 done gives 300 / 8 = 37%; the queue is non-empty
                // here, so the divisor is never zero.
                int percentage = (currentBlueprint * 100) / maxIterations;
                ImGui.text("Progress: " + percentage + "%");

                // The finish time is stamped only once, on the first call that sees the run
                // complete.
                if (currentBlueprint == maxIterations && bp2schemFinishTime == 0) {
                    bp2schemFinishTime = System.currentTimeMillis();
                }

                long currentTime = System.currentTimeMillis();

                // If the clock reads earlier than the start, the start is cleared and the else
                // branch below is used.
                if (currentTime < bp2schemStartTime) {
                    bp2schemStartTime = 0;
                }

                long duration;

                // While running, the time is counted from start to now; once finished it stays
                // frozen at finish minus start.
                if (bp2schemStartTime > 0 && bp2schemFinishTime == 0) {
                    duration = (currentTime - bp2schemStartTime) / 1000;
                } else {
                    duration = (bp2schemFinishTime - bp2schemStartTime) / 1000;
                }

                // Minutes and seconds, e.g. 125 s shows as 02:05.
                var durationString = String.format("Elapsed Time: %02d:%02d", duration / 60, duration % 60);
                ImGui.text(durationString);
                // Both buttons reset; Cancel stops the run because clearing the queue leaves
                // render nothing left to export.
                if (currentBlueprint == maxIterations && saveSchematicAction == null) {
                    if (ImGui.button("Close")) {
                        resetBlueprintToSchematic();
                    }
                } else {
                    if (ImGui.button("Cancel")) {
                        resetBlueprintToSchematic();
                    }
                }
                ImGui.endPopup();
            }
        }
    }

    private static void renderSchematicToBlueprint() {
        ImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Schematic");
        ImGui.pushID("schematic_schem2bp");
        ImGui.inputText("Path", new ImString(schematicPath.toString()), ImGuiInputTextFlags.ReadOnly);

        if (ImGui.button("Set Folder")) {
            try {
                schematicFolderFuture = AsyncFileDialogs.openFolderDialog(schematicPath.toString());
            } catch (Exception e) {
                schematicPath = SchematicLoader.getDefaultSchematicDir();
            }

        }
        ImGui.popID();
        ImGuiHelper.finishBorder();

        ImGuiHelper.setupBorder();
        ImGuiHelper.separatorWithText("Blueprint");
        ImGui.pushID("blueprint_schem2bp");
        ImGui.inputText("Path", new ImString(blueprintPath.toString()), ImGuiInputTextFlags.ReadOnly);

        if (ImGui.button("Set Folder")) {
            try {
                blueprintFolderFuture = AsyncFileDialogs.openFolderDialog(blueprintPath.toString());
            } catch (Exception e) {
                blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
            }

        }

        // The boolean is passed by value, so the click result is used to flip the field by hand.
        if (ImGui.checkbox("Save Air", saveAir)) {
            saveAir = !saveAir;
        }
        ImGui.popID();
        ImGuiHelper.finishBorder();

        if (ImGui.button("Convert Schematics to Blueprints", -1, 0)) {
            convertSchematicsToBlueprints();
        }

        // Same popup pattern as the other tab; schematicPaths is filled once per run and stays
        // non-empty until a reset.
        if (!schematicPaths.isEmpty()) {
            if (!ImGui.isPopupOpen("Schematic To Blueprint Progress")) {
                ImGui.openPopup("Schematic To Blueprint Progress");
            }

            if (ImGuiHelper.beginPopupModal("Schematic To Blueprint Progress", ImGuiWindowFlags.AlwaysAutoResize)) {

                int maxIterations = schematicPaths.size();

                // schematicPaths is non-empty here, so the divisor is never zero; e.g. 2 of 5
                // gives 40%.
                int percentage = (currentSchematic * 100) / maxIterations;
                ImGui.text("Progress: " + percentage + "%");

                if (currentSchematic == maxIterations && schem2bpFinishTime == 0) {
                    schem2bpFinishTime = System.currentTimeMillis();
                }

                long currentTime = System.currentTimeMillis();

                if (currentTime < schem2bpStartTime) {
                    schem2bpStartTime = 0;
                }

                long duration;

                if (schem2bpStartTime > 0 && schem2bpFinishTime == 0) {
                    duration = (currentTime - schem2bpStartTime) / 1000;
                } else {
                    duration = (schem2bpFinishTime - schem2bpStartTime) / 1000;
                }

                var durationString = String.format("Elapsed Time: %02d:%02d", duration / 60, duration % 60);
                ImGui.text(durationString);
                // Close appears only after every index has been passed and no preview is still
                // held.
                if (currentSchematic == maxIterations && blueprintPreview == null) {
                    if (ImGui.button("Close")) {
                        resetSchematicToBlueprint();
                    }
                } else {
                    // The pipeline moves on only while this popup is drawn, so the run pauses
                    // whenever the other tab is selected.
                    if (schem2bpConversionOngoing) {
                        if (currentClipboard == null) {
                            // Returns null while a load is in flight, and also after it skips a
                            // bad file.
                            currentClipboard = tryGetNextSchematic();
                        }
                        if (currentClipboard != null) {
                            if (blueprintPreview == null) {
                                blueprintPreview = new BlueprintPreview();
                                blueprintPreview.setBlockRegion(currentClipboard.blockRegion());
                            }
                            // Stays null across calls until the preview image is ready or
                            // tryGetImage gives up and hands back a blank one.
                            var nativeImage = tryGetImage();

                            // An unnamed schematic takes its file name, extension included, e.g.
                            // tower.litematic.
                            String name = currentClipboard.name().isEmpty() ? schematicPaths.get(currentSchematic).getFileName().toString() : currentClipboard.name();

                            if (nativeImage != null) {
                                BlueprintUtils.saveBlueprint(name, class_310.method_1551().field_1724.method_5820(), currentClipboard, nativeImage, blueprintPath, blueprintPreview, currentSchematic, saveAir);
                                // Clearing the preview and clipboard lets the next call start
                                // loading the next file.
                                currentSchematic++;
                                blueprintPreview = null;
                                currentClipboard = null;
                            }
                        }
                    }
                    if (ImGui.button("Cancel")) {
                        resetSchematicToBlueprint();
                    }
                }
                ImGui.endPopup();
            }
        }
    }

    /**
     * A version is looked up only with a license; a max data version below 1631 selects the
     * .schematic extension, anything else, including null, selects .schem.
     */
    private static void convertBlueprintsToSchematics() {
        if (Authorization.hasCommercialLicense()) {
            version = DowngradeVersionList.getVersions().get(downgradeVersion[0]);
        }

        if (version != null && version.getMaxDataVersion() < 1631) {
            extension = "schematic";
        } else {
            extension = "schem";
        }

        // The reset must come before the start time is set and the queue is filled, or it would
        // wipe both.
        resetBlueprintToSchematic(); // Reset in case an old one was running or partially running
        bp2schemStartTime = System.currentTimeMillis();
        // All blueprints are read synchronously at this point, so a large folder blocks this call
        // until every file has been parsed.
        blueprintsQueue.addAll(getBlueprints());
    }

    private static void convertSchematicsToBlueprints() {
        // The reset comes first so that the flag and start time set below survive it.
        resetSchematicToBlueprint(); // Reset in case an old one was running or partially running
        schem2bpConversionOngoing = true;
        schem2bpStartTime = System.currentTimeMillis();
        getSchematics();
    }

    private static void resetBlueprintToSchematic() {
        bp2schemStartTime = 0;
        bp2schemFinishTime = 0;
        currentBlueprint = 0;
        blueprintsQueue.clear();
        bp2schemConversionOngoing = false;
    }

    private static void resetSchematicToBlueprint() {
        schem2bpStartTime = 0;
        schem2bpFinishTime = 0;
        currentSchematic = 0;
        schem2bpConversionOngoing = false;
        blueprintPreview = null;
        currentClipboard = null;
        clipboardObjectFuture = null;
        blueprintPreviewFuture = null;
        maxImageCounter = 0;
        schematicPaths.clear();
    }

    /**
     * Lists only the top level of blueprintPath and keeps names ending in .bp; a file that fails
     * to read is logged and left out, so the queue can be shorter than the file count.
     */
    private static ArrayList<Blueprint> getBlueprints() {
        ArrayList<Blueprint> blueprints = new ArrayList<>();

        try (Stream<Path> files = Files.list(blueprintPath)) {
            files.filter(path -> path.toString().endsWith(".bp")).forEach((path) -> {
                try (InputStream is = Files.newInputStream(path)) {
                    Blueprint fullBlueprint = BlueprintIo.readBlueprint(is);
                    blueprints.add(fullBlueprint);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        return blueprints;
    }

    private static void saveSchematic(DowngradeVersion version, String extension, String author, String name, ChunkedBlockRegion blockRegion, Long2ObjectMap<CompressedBlockEntity> blockEntities) {
        // The name is trimmed, lowercased with Locale.ROOT and has its spaces turned into
        // underscores, e.g. "My House" becomes my_house.schem, while a blank name becomes
        // unnamed.schem.
        String schematicNameString = name.trim();
        String snakeName;
        if (schematicNameString.isEmpty()) {
            snakeName = "unnamed." + extension;
        } else {
            snakeName = schematicNameString.toLowerCase(Locale.ROOT).replace(' ', '_') + "." + extension;
        }
        snakeName = StringUtils.sanitizePath(snakeName);

        // Two blueprints whose names map to the same file name get the same path.
        String filePathName = schematicPath.toString() + "/" + snakeName;

        // A name that already ends in the extension, e.g. castle.schem, would otherwise become
        // castle.schem.schem.
        filePathName = filePathName.replace(".schem.schem", ".schem"); //Just in case
        filePathName = filePathName.replace(".schematic.schematic", ".schematic");
        Path path = Path.of(filePathName);

        String authorNameStr = author.trim();
        if (authorNameStr.isEmpty()) {
            // A blank author falls back to method_5820 of field_1724, or to "Unknown" when
            // field_1724 is null.
            authorNameStr = class_310.method_1551().field_1724 == null ? "Unknown" : class_310.method_1551().field_1724.method_5820();
        }

        saveSchematicAction = new SaveSchematicAction(path, blockRegion, blockEntities, version, name, authorNameStr, null);
        // The action runs on the calling thread, so render blocks until the file is written.
        saveSchematicAction.run();
        saveSchematicAction = null;
    }

    private static void getSchematics() {
        // Non-recursive and case-sensitive: only .schem, .schematic and .litematic at the top
        // level, in the order Files.list yields them.
        try (Stream<Path> files = Files.list(schematicPath)) {
            files.filter(path -> path.toString().endsWith(".schem") || path.toString().endsWith(".schematic") || path.toString().endsWith(".litematic")).forEach(schematicPaths::add);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives one file through two stages across calls: the first call reads the file and starts a
     * background load, and later calls return null until that load is done.
     */
    private static ClipboardObject tryGetNextSchematic() {
        if (clipboardObjectFuture == null) {
            Path path = schematicPaths.get(currentSchematic);

            try {
                class_2487 tag;
                try (InputStream is = Files.newInputStream(path)) {
                    tag = class_2507.method_10629(is, class_2505.method_53898());
                }
                // When method_33133 is true for the root tag, the file is skipped by moving on to
                // the next index.
                if (tag.method_33133()) {
                    currentSchematic++;
                    return null;
                }

                // Unwraps single-key roots: while a tag has exactly one key, descends into the tag
                // stored under that key, unless that inner tag reports method_33133.
                while (tag.method_10541().size() == 1) {
                    String key = tag.method_10541().iterator().next();
                    class_2487 inner = tag.method_10562(key);
                    if (!inner.method_33133()) {
                        tag = inner;
                    } else {
                        break;
                    }
                }

                clipboardObjectFuture = loadSchematicAsync(tag).thenApply(clipboardObject -> {
                    ChunkedBlockRegion chunkedBlockRegion = new ChunkedBlockRegion();

                    // Without Save Air, only states for which method_26215 is false are copied
                    // into the new region.
                    if (!saveAir && clipboardObject.containsAir()) {
                        clipboardObject.blockRegion().forEachEntry((x, y, z, state) -> {
                            if (!state.method_26215()) {
                                chunkedBlockRegion.addBlockWithoutDirty(x, y, z, state);
                            }
                        });
                    }

                    // Reached when Save Air is on, when there was no air, or when every block was
                    // air, so an all-air schematic keeps its air.
                    if (chunkedBlockRegion.isEmpty()) {
                        clipboardObject.blockRegion().forEachEntry(chunkedBlockRegion::addBlockWithoutDirty);
                    }

                    // Blocks are added without marking them dirty, then marked dirty once here for
                    // the whole region.
                    chunkedBlockRegion.dirtyAll();

                    return new ClipboardObject.Anonymous(chunkedBlockRegion, clipboardObject.blockEntities(), clipboardObject.entities(), clipboardObject.name(), clipboardObject.preferredYaw(), saveAir);
                });

                return null;
            } catch (Throwable e) {
                class_310.method_1551().field_1705.method_1743().method_1812(class_2561.method_43470("Error at: ").method_27693(e.getMessage()).method_27693(" with file ").method_27693(path.toString()).method_27692(class_124.field_1061));
                currentSchematic++;
                clipboardObjectFuture = null;
                return null;
            }
        }

        if (clipboardObjectFuture.isDone()) {
            // exceptionally maps a failed load to null so that join cannot throw here.
            ClipboardObject clipboardObject = clipboardObjectFuture.exceptionally(ex -> null).join();
            // Cleared before returning, so the next call starts on the next file.
            clipboardObjectFuture = null;
            if (clipboardObject == null) {
                class_310.method_1551().field_1705.method_1743().method_1812(class_2561.method_43470("Error while reading schematic").method_27692(class_124.field_1061));
                currentSchematic++;
                return null;
            }
            return clipboardObject;
        }
        return null;
    }

    private static CompletableFuture<ClipboardObject> loadSchematicAsync(class_2487 tag) {
        // Keys are checked in this order and the first match wins; parsing runs on the common
        // fork-join pool.
        if (tag.method_10545("Regions")) {
            // Litematic format
            return CompletableFuture.supplyAsync(() -> SchematicLoader.loadLitematic(tag));
        } else if (tag.method_10545("Version")) {
            // Sponge format
            return CompletableFuture.supplyAsync(() -> SchematicLoader.loadSponge(tag));
        } else if (tag.method_10545("Materials")) {
            // Legacy format
            return CompletableFuture.supplyAsync(() -> SchematicLoader.loadLegacy(tag));
        } else {
            // Unknown format
            throw new SchematicLoader.SchematicLoadException("Unknown format");
        }
    }

    /**
     * Polls for the preview image: it requests a render on the first call and returns null while
     * waiting; after more than ten pending polls it drops the future and returns a blank image.
     */
    private static class_1011 tryGetImage() {
        // The counter grows once per pending poll, so on the twelfth poll after the request, with
        // the counter at 11, the wait is abandoned.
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
            } else {
                maxImageCounter++;
                return null;
            }
        } else {
            // If too large or empty, just return blank image
            if (currentClipboard.blockRegion().count() >= (1024 * 256 * 64) || currentClipboard.blockRegion().isEmpty()) {
                return new class_1011(96, 96, true);
            }

            // The preview is rendered at 960 and then scaled down to a 96-pixel image through an
            // async future.
            blueprintPreview.render(960, false, false);
            blueprintPreviewFuture = blueprintPreview.toNativeImage(96, true);

            return null;
        }
    }
}
