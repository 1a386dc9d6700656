/*
 * Batch-converts every .bp file in a chosen folder into schematic files in another chosen folder,
 * saving one blueprint per frame. displayImguiOptions draws the folder pickers, the version combo
 * and the Convert button. convert picks the target version and extension, resets state and fills
 * blueprintsQueue from getBlueprints. render collects finished folder-dialog futures and, while
 * unprocessed entries remain, passes the blueprint at currentBlueprint to saveSchematic and
 * advances the index. The progress popup reads currentBlueprint, startTime and finishTime; reset
 * empties the queue, which stops render from saving and hides the popup.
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
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import com.moulberry.axiom.render.regions.ChunkedBlockRegion;
import com.moulberry.axiom.restrictions.AxiomPermission;
import com.moulberry.axiom.tools.Tool;
import com.moulberry.axiom.utils.AsyncFileDialogs;
import com.moulberry.axiom.utils.Authorization;
import com.moulberry.axiom.utils.StringUtils;
import com.moulberry.axiom.world_modification.CompressedBlockEntity;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.flag.ImGuiInputTextFlags;
import imgui.moulberry92.flag.ImGuiWindowFlags;
import imgui.moulberry92.type.ImString;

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

@Environment(EnvType.CLIENT)
public class BlueprintToSchemTool implements Tool {

    /**
     * Single-element array so ImGuiHelper.combo can write the selected index back in place;
     * convert reads element 0 as an index into DowngradeVersionList.getVersions().
     */
    private final int[] downgradeVersion = new int[]{0};
    /**
     * Set by saveSchematic and cleared only when its run() returns true; while it is non-null the
     * popup offers Cancel instead of Close.
     */
    private SaveSchematicAction saveSchematicAction = null;

    /**
     * Chosen by convert and reused for every blueprint in the batch; version is assigned only when
     * a commercial license is present, otherwise it stays as it was, initially null.
     */
    private String extension = null;
    private DowngradeVersion version = null;
    /**
     * Starting folder for blueprints, replaced in render when the folder dialog future yields a
     * non-empty path.
     */
    private Path blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
    private CompletableFuture<String> blueprintFolderFuture;
    private Path schematicPath = SchematicLoader.getDefaultSchematicDir();
    private CompletableFuture<String> schematicFolderFuture;
    private ArrayList<Blueprint> blueprintsQueue = new ArrayList<>();
    /**
     * Index of the next blueprint to save; it equals the queue size once the batch is done, which
     * the popup shows as 100%.
     */
    private int currentBlueprint = 0;
    private boolean conversionOngoing = false;
    /**
     * Zero means unset: convert sets startTime, and the popup sets finishTime once, when the index
     * reaches the queue size.
     */
    private long startTime = System.currentTimeMillis();
    private long finishTime = System.currentTimeMillis();

    /**
     * Returns the tool to idle; clearing the queue stops render from saving more blueprints and
     * hides the popup on the next frame, while saveSchematicAction, version and extension keep
     * their values.
     */
    public void reset() {
        startTime = 0;
        finishTime = 0;
        currentBlueprint = 0;
        blueprintsQueue.clear();
        conversionOngoing = false;
    }

    @Override
    public void render(AxiomWorldRenderContext context) {
        if (this.blueprintFolderFuture != null) {
            if (this.blueprintFolderFuture.isDone()) {
                // isDone was checked first, so join returns without blocking the render thread; a
                // null or empty result keeps the previous path.
                String folderPath = this.blueprintFolderFuture.join();
                if (folderPath != null && !folderPath.isEmpty()) {
                    this.blueprintPath = Path.of(folderPath);
                }

                // Cleared so the result is consumed only once and a new dialog can be started.
                this.blueprintFolderFuture = null;
            }
        }
        if (this.schematicFolderFuture != null) {
            if (this.schematicFolderFuture.isDone()) {
                String folderPath = this.schematicFolderFuture.join();
                if (folderPath != null && !folderPath.isEmpty()) {
                    this.schematicPath = Path.of(folderPath);
                }

                this.schematicFolderFuture = null;
            }
        }

        // Converts one queued blueprint per frame
        if (!this.blueprintsQueue.isEmpty() && !this.conversionOngoing) {
            // The queue is not cleared when every entry is processed, so this bound is what stops
            // further saves while the popup still shows 100%.
            if(currentBlueprint < blueprintsQueue.size()) {
                this.conversionOngoing = true;

                // saveSchematic runs within this frame, so only one blueprint is written per
                // frame.
                var blueprint = this.blueprintsQueue.get(this.currentBlueprint);
                saveSchematic(version, extension,
                    blueprint.header().author(),
                    blueprint.header().name(),
                    blueprint.blockRegion(),
                    blueprint.blockEntities()
                );
                // Advances whether or not the save succeeded, so a failing blueprint is skipped,
                // not retried.
                this.currentBlueprint++;
                this.conversionOngoing = false;
            }
        }
    }

    @Override
    public void displayImguiOptions() {

        ImGuiHelper.separatorWithText("DBTools: Blueprint To Schematic");

        // A fresh ImString each frame with ReadOnly means the field only displays the path; it
        // changes only through the button below.
        ImGui.inputText("Blueprint Folder Path", new ImString(blueprintPath.toString()), ImGuiInputTextFlags.ReadOnly);

        if (ImGui.button("Set Blueprint Folder")) {
            try {
                // The dialog runs asynchronously and render picks up its result; if opening it
                // throws, the path falls back to the blueprint directory.
                this.blueprintFolderFuture = AsyncFileDialogs.openFolderDialog(blueprintPath.toString());
            } catch (Exception e) {
                blueprintPath = Path.of(Axiom.getInstance().getBlueprintDirectory().toString());
            }
        }

        ImGui.inputText("Schematic Folder Path", new ImString(schematicPath.toString()), ImGuiInputTextFlags.ReadOnly);

        if (ImGui.button("Set Schematic Folder")) {
            try {
                this.schematicFolderFuture = AsyncFileDialogs.openFolderDialog(schematicPath.toString());
            } catch (Exception e) {
                schematicPath = SchematicLoader.getDefaultSchematicDir();
            }
        }

        String[] versionStrings = DowngradeVersionList.getVersionStrings();
        if (versionStrings != null && versionStrings.length > 0) {
            // Without a commercial license the combo is drawn disabled, and convert ignores the
            // index in that case anyway.
            if (!Authorization.hasCommercialLicense()) {
                ImGui.beginDisabled();
                ImGuiHelper.combo("Version", this.downgradeVersion, versionStrings);
                ImGui.endDisabled();
                ImGuiHelper.tooltip("Exporting to old versions is a Commercial License feature", 512);
            } else {
                ImGuiHelper.combo("Version", this.downgradeVersion, versionStrings);
            }
        } else if (Authorization.hasCommercialLicense()) {
            ImGui.text("\u26a0 Missing data for 1.20.1. Version exporting is unavailable.");
        }

        if (ImGui.button(AxiomI18n.get("Convert blueprints"))) {
            this.convert();
        }

        // The popup stays up as long as the queue is non-empty; openPopup is called only when it
        // is not already open.
        if (!blueprintsQueue.isEmpty()) {
            if (!ImGui.isPopupOpen("Blueprint To Schematic")) {
                ImGui.openPopup("Blueprint To Schematic");
            }

            if (ImGuiHelper.beginPopupModal("Blueprint To Schematic", ImGuiWindowFlags.AlwaysAutoResize)) {
                int maxIterations = Math.abs(blueprintsQueue.size());
                // maxIterations is at least 1 here because the queue is non-empty; for example 3
                // of 8 done gives 3 * 100 / 8 = 37 with integer division.
                int percentage = currentBlueprint * 100 / maxIterations;
                ImGui.text("Progress: " + percentage + "%");
                if(currentBlueprint == maxIterations && finishTime == 0) {
                    finishTime = System.currentTimeMillis();
                }
                long currentTime = System.currentTimeMillis();
                // A clock reading behind startTime zeroes it, and with finishTime still 0 the else
                // branch below then reports 0 seconds.
                if(currentTime < startTime) {
                    startTime = 0;
                }
                long duration;
                // While running, elapsed time is now minus start; once finishTime is set it stays
                // at finish minus start. For example 125000 ms gives 125 s, shown as 02:05.
                if (startTime > 0 && finishTime == 0) {
                    duration = (currentTime - startTime) / 1000;
                } else {
                    duration = (finishTime - startTime) / 1000;
                }
                String durationString = String.format("Elapsed Time: %02d:%02d", duration / 60, duration % 60);
                ImGui.text(durationString);

                if (currentBlueprint == maxIterations && saveSchematicAction == null) {
                    if (ImGui.button("Close")) {
                        reset();
                    }

                } else {
                    if (ImGui.button("Cancel")) {
                        reset();
                    }
                }

                ImGui.endPopup();
            }

        }
    }

    /**
     * Reads the combo selection only with a commercial license; a max data version below 1631
     * selects the .schematic extension and anything else, including no version, selects .schem.
     * reset runs before startTime is set so the new start time is not wiped.
     */
    private void convert() {
        if(Authorization.hasCommercialLicense()) {
            this.version = (DowngradeVersion) DowngradeVersionList.getVersions().get(this.downgradeVersion[0]);
        }

        if(version != null && version.getMaxDataVersion() < 1631) {
            extension = "schematic";
        } else {
            extension = "schem";
        }

        this.reset();
        this.startTime = System.currentTimeMillis();
        // Every blueprint is read in this frame and held in memory until reset.
        this.blueprintsQueue = this.getBlueprints();
    }

    /**
     * Lists only the folder's direct entries whose path ends in .bp; a file that fails to read is
     * printed and skipped, and a folder that cannot be listed yields an empty list, so no popup
     * appears.
     */
    private ArrayList<Blueprint> getBlueprints() {
        ArrayList<Blueprint> blueprints = new ArrayList<>();

        try (Stream<Path> files = Files.list((this.blueprintPath))) {
            files.filter(path -> path.toString().endsWith(".bp")).forEach(path -> {
                try (InputStream is = Files.newInputStream(path)) {
                    Blueprint fullBlueprint = BlueprintIo.readBlueprint(is);
                    blueprints.add(fullBlueprint);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

        return blueprints;
    }


    /**
     * Builds the file name from the blueprint name: " My House " with extension schem becomes
     * my_house.schem, and a blank name becomes unnamed.schem.
     */
    private void saveSchematic(DowngradeVersion version, String extension, String author, String name, ChunkedBlockRegion blockRegion, Long2ObjectMap<CompressedBlockEntity> blockEntities) {

        String schematicNameString = name.trim();

        String snakeName;
        if (schematicNameString.isEmpty()) {
            snakeName = "unnamed." + extension;
        } else {
            snakeName = schematicNameString.toLowerCase(Locale.ROOT).replace(' ', '_') + "." + extension;
        }

        snakeName = StringUtils.sanitizePath(snakeName);
        String filePathName = schematicPath.toString() + "/" + snakeName;
        // Collapses a doubled extension, so a blueprint named "tower.schem" gives tower.schem
        // instead of tower.schem.schem.
        filePathName = filePathName.replace(".schem.schem", ".schem");
        filePathName = filePathName.replace(".schematic.schematic", ".schematic");
        Path path = Path.of(filePathName);

        // A blank author falls back to field_1724.method_5820(), or "Unknown" when field_1724 is
        // null.
        String authorNameStr = author.trim();
        if (authorNameStr.isEmpty()) {
            authorNameStr = class_310.method_1551().field_1724 == null ? "Unknown" :
                    class_310.method_1551().field_1724.method_5820();
        }

        // The untrimmed name is passed as the schematic name; only the file name uses the trimmed
        // form.
        this.saveSchematicAction = new SaveSchematicAction(path, blockRegion, blockEntities, version, name, authorNameStr, null);

        if(saveSchematicAction.run()) {
            this.saveSchematicAction = null;
        }
    }

    @Override
    public String name() {
        return "DBTools: Blueprint To Schematic";
    }

    @Override
    public char iconChar() {
        return '\ue958';
    }

    @Override
    public void writeSettings(class_2487 tag) {
    }

    @Override
    public EnumSet<AxiomPermission> requiredPermissions() {
        return EnumSet.of(AxiomPermission.TOOL, AxiomPermission.BUILD_SECTION);
    }

    @Override
    public void loadSettings(class_2487 tag) {
    }

    @Override
    public String keybindId() {
        return "";
    }
}
