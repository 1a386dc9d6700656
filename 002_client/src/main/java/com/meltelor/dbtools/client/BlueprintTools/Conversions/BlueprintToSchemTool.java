/*
 * Batch-converts every blueprint file found directly in a chosen folder into schematic files
 * written to another chosen folder. displayImguiOptions draws the two folder pickers, the target
 * version combo and the Convert button. convert() fixes the version and file extension, then fills
 * blueprintsQueue with every readable blueprint. render() then saves one queued blueprint per
 * frame through saveSchematic and advances currentBlueprint, while a modal popup shows progress
 * and elapsed time until Close or Cancel calls reset(). Folder dialogs run asynchronously and
 * render() collects their futures, so a chosen path takes effect on a later frame.
 */
package com.meltelor.dbtools.client.BlueprintTools.Conversions;

import com.moulberry.axiom.Axiom;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.downgrade.DowngradeVersion;
import com.moulberry.axiom.downgrade.DowngradeVersionList;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.schematic.SchematicLoader;
import com.moulberry.axiom.editor.windows.save_world.SaveSchematicAction;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.utils.AsyncFileDialogs;
import com.moulberry.axiom.utils.Authorization;
import com.moulberry.axiom.utils.StringUtils;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;

import imgui.ImGui;
import imgui.type.ImString;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public class BlueprintToSchemTool implements Tool {
    /**
     * One-element array so the ImGui combo can write the selected index back; convert() reads it
     * as an index into DowngradeVersionList.getVersions(), and only under a commercial license.
     */
    private final int[] downgradeVersion = new int[]{0};
    /**
     * Holds the latest save action while its run() has not reported success; the popup offers
     * Close only once this is null again.
     */
    private SaveSchematicAction saveSchematicAction = null;
    private String extension = null;
    private DowngradeVersion version = null;
    private Path blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
    private CompletableFuture<String> blueprintFolderFuture;
    private Path schematicPath = SchematicLoader.getDefaultSchematicDir();
    private CompletableFuture<String> schematicFolderFuture;
    private ArrayList<Blueprint> blueprintsQueue = new ArrayList<>();
    /**
     * Index of the next blueprint in blueprintsQueue to save; it equals the queue size once every
     * entry has been handled, and that is what marks the batch finished.
     */
    private int currentBlueprint = 0;
    private boolean conversionOngoing = false;
    /**
     * These start values are replaced when convert() calls reset() and then sets startTime; a
     * finishTime of zero means the batch has not finished yet.
     */
    private long startTime = System.currentTimeMillis();
    private long finishTime = System.currentTimeMillis();
    private final char iconChar;
    public BlueprintToSchemTool(char iconChar) { this.iconChar = iconChar; }

    /**
     * Returns the tool to idle. Emptying the queue is what hides the progress popup, and zeroed
     * times let the next batch record its own finish; version and extension are left untouched.
     */
    public void reset(){
        this.startTime = 0;
        this.finishTime = 0;
        this.currentBlueprint = 0;
        this.blueprintsQueue.clear();
        this.conversionOngoing = false;
    }

    @Override
    public String name() { return "DBTools: Blueprint To Schematic"; }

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

        // Handles at most one blueprint per frame, so a batch of 30 blueprints finishes over 30
        // frames and the popup can repaint between saves.
        if(!blueprintsQueue.isEmpty() && !conversionOngoing
                && currentBlueprint < blueprintsQueue.size()){
            conversionOngoing = true;
            Blueprint blueprint = blueprintsQueue.get(currentBlueprint);
            // Author and name come from the blueprint header; version and extension are the ones
            // fixed by the last convert() call.
            saveSchematic(version, extension, blueprint.header().author(), blueprint.header().name(),
                    blueprint.blockRegion(), blueprint.blockEntities());
            currentBlueprint++;
            conversionOngoing = false;
        }

    }

    @Override
    public void displayImguiOptions() {
        ImGuiHelper.separatorWithText("DBTools: Blueprint To Schematic");

        ImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Blueprint");
            ImGui.pushID("blueprint");
                // 16384: read-only input flag
                ImGui.inputText("Path", new ImString(this.blueprintPath.toString()), 16384);
                if (ImGui.button("Set Folder")) {
                    try {
                        // The dialog result arrives later and is applied in render(); if opening
                        // the dialog throws, the folder falls back to the default blueprint
                        // directory.
                        this.blueprintFolderFuture = AsyncFileDialogs.openFolderDialog(this.blueprintPath.toString());
                    } catch( Exception e) {
                        this.blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
                    }
                }
            ImGui.popID();
        ImGuiHelper.finishBorder();

        ImGuiHelper.setupBorder();
            ImGuiHelper.separatorWithText("Schematic");
            ImGui.pushID("schematic");
                ImGui.inputText("Path", new ImString(this.schematicPath.toString()), 16384);
                if (ImGui.button("Set Folder")) {
                    try {
                        this.schematicFolderFuture = AsyncFileDialogs.openFolderDialog(schematicPath.toString());
                    } catch( Exception e) {
                        this.schematicPath = SchematicLoader.getDefaultSchematicDir();
                    }
                }
                // Without a commercial license the combo is drawn disabled, so the index cannot
                // change; the warning text appears only when no version strings exist and a
                // license is present.
                String[] versionStrings = DowngradeVersionList.getVersionStrings();
                if(versionStrings != null && versionStrings.length > 0) {
                    if(!Authorization.hasCommercialLicense()) {
                        ImGui.beginDisabled();
                            ImGuiHelper.combo("Version", downgradeVersion, versionStrings);
                        ImGui.endDisabled();
                        ImGuiHelper.tooltip("Exporting to old versions is a Commercial License feature", 512);
                    } else{
                        ImGuiHelper.combo("Version", downgradeVersion, versionStrings);
                    }
                } else if(Authorization.hasCommercialLicense()) {
                    ImGui.text("\u26A0 Missing data for 1.20.1. Version exporting is unavailable.");
                }
            ImGui.popID();
        ImGuiHelper.finishBorder();


        if (ImGui.button(AxiomI18n.get("Convert blueprints"))) {
            convert();
        }

        if (!blueprintsQueue.isEmpty()) {
            if (!ImGui.isPopupOpen("Blueprint To Schematic")) {
                ImGui.openPopup("Blueprint To Schematic");
            }

            // 64: always auto-resize window flag
            if (ImGuiHelper.beginPopupModal("Blueprint To Schematic", 64)) {
                int maxIterations = Math.abs(blueprintsQueue.size());
                // The queue is non-empty here, so the divisor is at least 1; with 3 of 8 done, 300
                // / 8 shows 37%.
                int percentage = currentBlueprint * 100 / maxIterations;
                ImGui.text("Progress: " + percentage + "%");

                // Captured once, on the first frame that sees every blueprint handled, so later
                // frames show a frozen time.
                if (currentBlueprint == maxIterations && finishTime == 0) {
                    finishTime = System.currentTimeMillis();
                }

                long currentTime = System.currentTimeMillis();
                // A clock reading earlier than startTime zeroes it, which sends the calculation
                // below to its finishTime branch.
                if (currentTime < startTime) {
                    startTime = 0;
                }

                long duration;
                // While running, the time counts up from startTime; once finished, it is the fixed
                // finishTime minus startTime. Both are whole seconds, so 125 s prints as 02:05.
                if (startTime > 0 && finishTime == 0) {
                    duration = (currentTime - startTime) / 1000;
                } else {
                    duration = (finishTime - startTime) / 1000;
                }

                String durationString = String.format("Elapsed Time: %02d:%02d", duration / 60, duration % 60);
                ImGui.text(durationString);

                // Close requires that every blueprint was handled and no save action is left
                // pending; in every other case Cancel is shown, and it also just calls reset().
                if (currentBlueprint == maxIterations && saveSchematicAction == null) {
                    if (ImGui.button("Close")) {
                        this.reset();
                    }
                } else {
                    if (ImGui.button("Cancel")) {
                        this.reset();
                    }
                }

                ImGui.endPopup();
            }
        }
    }

    /**
     * Only a licensed user's combo choice replaces version; otherwise version keeps its prior
     * value, which is null at first and selects the schem extension.
     */
    private void convert() {
        if(Authorization.hasCommercialLicense()) {
            this.version = DowngradeVersionList.getVersions().get(downgradeVersion[0]);
        }
        // A version whose getMaxDataVersion() is below 1631 gets the schematic extension; any
        // other version, or no version, gets schem.
        if(this.version != null && this.version.getMaxDataVersion() < 1631) {
            this.extension = "schematic";
        } else {
            this.extension = "schem";
        }

        // reset() runs after the extension is chosen because it clears the queue and times but not
        // version or extension; the new queue is assigned last.
        this.reset();
        this.startTime = System.currentTimeMillis();
        this.blueprintsQueue = getBlueprints();
    }

    private ArrayList<Blueprint> getBlueprints() {
        ArrayList<Blueprint> blueprints = new ArrayList<>();
        // Lists only the folder's direct entries and keeps those whose names end in .bp;
        // try-with-resources closes the Stream.
        try (Stream<Path> files = Files.list(this.blueprintPath)) {
            files.filter(path -> path.toString().endsWith(".bp"))
                .forEach(path -> {
                    try (InputStream is = Files.newInputStream(path)) {
                        Blueprint fullBlueprint = BlueprintIo.readBlueprint(is);
                        blueprints.add(fullBlueprint);
                    } catch (IOException readError) {
                        // An unreadable blueprint is skipped with a stack trace so the rest still
                        // load.
                        readError.printStackTrace();
                    }
                });
        } catch (IOException e) {
            // If the folder cannot be listed, the result is empty and the popup never opens.
            e.printStackTrace();
        }
        return blueprints;
    }

    private void saveSchematic(DowngradeVersion version, String extension, String author, String name, ChunkedBlockRegion blockRegion, Long2ObjectMap<CompressedBlockEntity> blockEntities) {
        // The name is trimmed, lowercased with Locale.ROOT and has its spaces turned into
        // underscores: "My House" with extension schem becomes my_house.schem, and a blank name
        // becomes unnamed.schem.
        String schematicNameString = name.trim();

        String snakeName;
        if (schematicNameString.isEmpty()) {
            snakeName = "unnamed." + extension; // .schem or .schematic
        } else {
            snakeName = schematicNameString.toLowerCase(Locale.ROOT).replace(' ', '_') + "." + extension;
        }

        snakeName = StringUtils.sanitizePath(snakeName);
        // A name that already ends in the extension doubles it, so "castle.schem" gives
        // castle.schem.schem; the two replacements collapse it back to castle.schem.
        String filePathName = this.schematicPath.toString() + "/" + snakeName;
        filePathName = filePathName.replace(".schem.schem", ".schem");
        filePathName = filePathName.replace(".schematic.schematic", ".schematic");

        Path path = Path.of(filePathName);
        String authorNameStr = author.trim();
        // A blank header author falls back to method_5820() of class_310.method_1551().field_1724,
        // or to "Unknown" when that field is null.
        if (authorNameStr.isEmpty()) {
            authorNameStr = class_310.method_1551().field_1724 == null ? "Unknown" : class_310.method_1551().field_1724.method_5820();
        }

        // The action receives the untrimmed header name. When run() reports success the field is
        // cleared; otherwise it stays set and the popup keeps showing Cancel.
        this.saveSchematicAction = new SaveSchematicAction(path, blockRegion, blockEntities, version, name, authorNameStr, null);
        if (this.saveSchematicAction.run()) {
            this.saveSchematicAction = null;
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
