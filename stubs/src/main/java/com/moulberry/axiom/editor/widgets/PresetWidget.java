// Stand-in for Axiom's PresetWidget (Axiom). Holds only what the mod calls.
// Lists a tool's presets (the defaults given, then the ones saved in
// <gameDir>/axiom/tool_presets/<name>/ as gzip NBT); clicking one loads it through the load
// callback. "Save Preset" writes the settings the write callback fills under the typed name.
package com.moulberry.axiom.editor.widgets;

import com.moulberry.axiom.tools.Tool;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.type.ImString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_310;

/**
 * Default presets are kept in a TreeMap copy of the given map, so they list in name order and
 * later changes to the caller's map do not show. The saved list is read from disk on the first
 * display and read again only after a successful save, so preset files added in another way stay
 * unlisted until then. A preset that cannot be read, listed or saved only prints to standard
 * error, and a failed read leaves the selection as it was.
 */
public class PresetWidget {
    private final Consumer<class_2487> load;
    private final Consumer<class_2487> write;
    private final String name;
    private final Map<String, class_2487> defaultPresets;
    private final ImString presetName = new ImString("");
    private List<String> savedPresets = null;
    private String selected = null;

    public PresetWidget(Consumer<class_2487> load, Consumer<class_2487> write, String name, Map<String, class_2487> defaultPresets) {
        this.load = load;
        this.write = write;
        this.name = name;
        this.defaultPresets = new TreeMap<>(defaultPresets);
    }

    public PresetWidget(Tool tool, String name) {
        this(tool::loadSettings, tool::writeSettings, name, Map.of());
    }

    public void displayImgui(boolean changed) {
        displayImgui(changed, true);
    }

    // changed: the settings were edited since the last call, so no preset is selected any more.
    public void displayImgui(boolean changed, boolean allowSaving) {
        if (changed) {
            this.selected = null;
        }
        if (this.savedPresets == null) {
            this.savedPresets = listSaved();
        }
        for (Map.Entry<String, class_2487> preset : this.defaultPresets.entrySet()) {
            if (ImGui.selectable(preset.getKey(), preset.getKey().equals(this.selected))) {
                this.load.accept(preset.getValue().method_10553());
                this.selected = preset.getKey();
            }
        }
        for (String preset : this.savedPresets) {
            if (ImGui.selectable(preset, preset.equals(this.selected))) {
                class_2487 tag = read(preset);
                if (tag != null) {
                    this.load.accept(tag);
                    this.selected = preset;
                }
            }
        }
        if (allowSaving) {
            ImGui.inputText("Preset Name", this.presetName);
            String newName = this.presetName.get().trim();
            if (ImGui.button("Save Preset") && !newName.isEmpty()) {
                class_2487 tag = new class_2487();
                this.write.accept(tag);
                if (save(newName, tag)) {
                    this.selected = newName;
                    this.savedPresets = listSaved();
                }
            }
        }
    }

    private Path folder() {
        File gameDir = class_310.method_1551().field_1697;
        return gameDir.toPath().resolve("axiom").resolve("tool_presets").resolve(this.name);
    }

    private List<String> listSaved() {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(folder())) {
            try (Stream<Path> files = Files.list(folder())) {
                files.map(path -> path.getFileName().toString()).filter(file -> file.endsWith(".nbt")).sorted()
                        .forEach(file -> names.add(file.substring(0, file.length() - 4)));
            } catch (IOException e) {
                System.err.println("Could not list presets: " + e);
            }
        }
        return names;
    }

    private class_2487 read(String preset) {
        try (InputStream in = Files.newInputStream(folder().resolve(preset + ".nbt"))) {
            return class_2507.method_10629(in, class_2505.method_53898());
        } catch (IOException e) {
            System.err.println("Could not read preset " + preset + ": " + e);
            return null;
        }
    }

    private boolean save(String preset, class_2487 tag) {
        try {
            Files.createDirectories(folder());
            try (OutputStream out = Files.newOutputStream(folder().resolve(preset + ".nbt"))) {
                class_2507.method_10634(tag, out);
            }
            return true;
        } catch (IOException e) {
            System.err.println("Could not save preset " + preset + ": " + e);
            return false;
        }
    }
}
