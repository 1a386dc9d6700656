/*
 * Runs an ImGui window for browsing a blueprint directory tree, selecting several .bp files and
 * rewriting their headers in bulk: name prefix/suffix with {i} numbering, search and replace,
 * author, added and removed tags, and thumbnail angle, optionally renaming files on disk. All
 * state is static and shared, so open() must reset it before render() is called once per frame.
 * Each frame render() advances the bulk edit by at most one blueprint, then handles
 * directory-watch events, then draws the browser and edit panel. Each blueprint is reread, its
 * header rebuilt in finishSavingBlueprint and written back; an angle change first renders a new
 * thumbnail asynchronously, so processSingleBlueprint is retried on later frames until that render
 * completes. close() releases the preview, the watch service and any render still pending.
 */
package com.meltelor.dbtools.client.UI;

import com.moulberry.axiom.Axiom;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.blueprint.BlueprintHeader;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.editor.BlueprintPreview;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.ImGuiHelper;
import com.moulberry.axiom.editor.widgets.TagListWidget;
import com.moulberry.axiom.editor.windows.clipboard.BlueprintBrowserWindow;
import com.moulberry.axiom.utils.DynamicTextureSupplier;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.ImVec2;
import imgui.moulberry92.flag.ImGuiCond;
import imgui.moulberry92.type.ImBoolean;
import imgui.moulberry92.type.ImString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1011;

public class BulkBlueprintEditWindow {
    /**
     * Ordered selection; its order sets the processing order and the 1-based {i} number given to
     * each blueprint, and addBlueprintToSelection keeps paths unique.
     */
    private static final List<SelectedBlueprint> selectedBlueprints = new ArrayList<>();
    /**
     * Splits a string into alternating runs of digits and non-digits, e.g. "bp12a" becomes "bp",
     * "12", "a".
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+)|(\\D+)");
    private static final ImString bulkNamePrefix = new ImString();
    private static final ImString bulkNameSuffix = new ImString();
    private static final ImString searchText = new ImString();
    private static final ImString replaceText = new ImString();
    private static final ImString bulkAuthor = new ImString();
    private static final TagListWidget addTagsWidget = new TagListWidget();
    /**
     * Offers only tags found on the current selection; updateAvailableTags refreshes it whenever
     * the selection changes.
     */
    private static final RemoveTagListWidget removeTagsWidget = new RemoveTagListWidget();
    private static final ImBoolean applyNameChanges = new ImBoolean(false);
    private static final ImBoolean applySearchReplace = new ImBoolean(false);
    /**
     * Defaults to true, but the rename only happens when search and replace is also enabled.
     */
    private static final ImBoolean renamePhysicalFiles = new ImBoolean(true);
    private static final ImBoolean applyAuthorChanges = new ImBoolean(false);
    private static final ImBoolean applyAngleChanges = new ImBoolean(false);
    /**
     * Index 0 holds yaw and index 1 holds pitch.
     */
    private static final float[] bulkAngle = { 0f, 0f };
    /**
     * Directories left by navigateToDirectory; Back pops the last one, so an empty stack means the
     * browser is at the root.
     */
    private static final List<Path> blueprintDirectoryStack = new ArrayList<>();
    private static final List<BlueprintEntry> currentBlueprintEntries = new ArrayList<>();
    /**
     * Stores null for files with no readable thumbnail as well, so those files are not reopened
     * every frame.
     */
    private static final Map<Path, DynamicTextureSupplier> thumbnailCache = new HashMap<>();
    private static boolean isOpen = false;
    private static int previewIndex = 0;
    /**
     * Shift-click anchor, indexing currentBlueprintEntries rather than the selection; -1 means no
     * anchor, and it is reset on directory change because the old indices no longer apply.
     */
    private static int lastSelectedIndex = -1;
    private static BlueprintPreview currentPreview = null;
    private static boolean isRotating = false;
    private static float lastMouseX = 0;
    private static float lastMouseY = 0;
    private static boolean bulkEditInProgress = false;
    /**
     * Index of the next blueprint to process; it also drives the progress percentage.
     */
    private static int currentBlueprintIndex = 0;
    private static long bulkEditStartTime = 0L;
    /**
     * Zero means the current run has not finished; a nonzero value freezes the elapsed time shown.
     */
    private static long bulkEditFinishTime = 0L;
    private static boolean browserExpanded = true; 
    private static Path rootBlueprintPath = null;
    private static Path currentBlueprintPath = null;
    private static WatchService watchService = null;
    /**
     * Set by watch events and consumed at most once per frame, and only while no bulk edit is
     * running.
     */
    private static boolean reloadDirectoryStructure = false;
    /**
     * These three fields hold a thumbnail render still in flight across frames, together with the
     * preview and blueprint it needs; they are set together and cleared together.
     */
    private static CompletableFuture<class_1011> pendingPreviewImageFuture = null;
    private static BlueprintPreview pendingPreview = null;
    private static Blueprint pendingBlueprint = null;
    
    	/**
    	 * Natural ordering: digit runs compare by value and other runs compare case-insensitively,
    	 * so "bp2" sorts before "bp10", whereas plain string order would put "bp10" first.
    	 */
    	private static int naturalCompare(String s1, String s2) {
        Matcher m1 = NUMBER_PATTERN.matcher(s1);
        Matcher m2 = NUMBER_PATTERN.matcher(s2);
        
        boolean f1, f2;
        // The single & evaluates both find() calls every round, so both matchers advance together
        // and both flags hold this round's result for the length check after the loop.
        while ((f1 = m1.find()) & (f2 = m2.find())) {
            String part1 = m1.group();
            String part2 = m2.group();
            int cmp;
            
            // If both parts are numbers, compare them numerically
            if (Character.isDigit(part1.charAt(0)) && Character.isDigit(part2.charAt(0))) {
                try {
                    // Leading zeros vanish here, so "007" and "7" tie and comparison moves to the
                    // next run.
                    Long num1 = Long.parseLong(part1);
                    Long num2 = Long.parseLong(part2);
                    cmp = num1.compareTo(num2);
                } catch (NumberFormatException e) {
                    // Digit runs too long for a long throw, and such runs fall back to
                    // lexicographic order.
                    cmp = part1.compareTo(part2);
                }
            } else {
                cmp = part1.compareToIgnoreCase(part2);
            }
            
            if (cmp != 0) {
                return cmp;
            }
        }
        
        // If one string has more parts, it comes later
        if (f1) return 1;
        if (f2) return -1;
        
        return 0;
    }
    /**
     * Snapshot of one selected file's header fields; finishSavingBlueprint overwrites it after
     * each successful write, so the preview and later passes see the new values.
     */
    private static class SelectedBlueprint {
        Path path;
        /**
         * Path at selection time. When a rename writes to a new path, the old file stays until the
         * whole run ends, or until close() during a run, and is then deleted and this is set equal
         * to path.
         */
        Path originalPath;
        String name;
        String author;
        List<String> tags;
        float yaw;
        float pitch;

        public SelectedBlueprint(Path path, String name, String author, List<String> tags, float yaw, float pitch) {
            this.path = path;
            this.originalPath = path; 
            this.name = name;
            this.author = author;
            this.tags = tags;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    private static class BlueprintEntry {
        Path path;
        boolean isDirectory;

        public BlueprintEntry(Path path, boolean isDirectory) {
            this.path = path;
            this.isDirectory = isDirectory;
        }
    }
    /**
     * Clears every option and the selection so a reopened window starts blank, then points the
     * browser at the blueprint root and lists it.
     */
    public static void open() {
        isOpen = true;
        selectedBlueprints.clear();
        thumbnailCache.clear();
        lastSelectedIndex = -1;
        bulkNamePrefix.clear();
        bulkNameSuffix.clear();
        searchText.clear();
        replaceText.clear();
        bulkAuthor.clear();
        addTagsWidget.tags().clear();
        removeTagsWidget.clear();
        applyNameChanges.set(false);
        applySearchReplace.set(false);
        renamePhysicalFiles.set(true); // Default to renaming files
        applyAuthorChanges.set(false);
        applyAngleChanges.set(false);
        bulkAngle[0] = 0f;
        bulkAngle[1] = 0f;
        previewIndex = 0;
        bulkEditInProgress = false;
        currentBlueprintIndex = 0;
        bulkEditStartTime = 0L;
        bulkEditFinishTime = 0L;
        
        rootBlueprintPath = Axiom.getInstance().getBlueprintDirectory();
        currentBlueprintPath = rootBlueprintPath;
        // Clearing the stack keeps Back from walking into directories visited during an earlier
        // session.
        blueprintDirectoryStack.clear();
        loadCurrentDirectory();
    }

    /**
     * Parses the whole file to copy its header fields. The duplicate check runs after parsing, so
     * a path already selected is closed and skipped; a read error is printed and nothing is added.
     */
    private static void addBlueprintToSelection(Path blueprintPath) {
        try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(blueprintPath))) {
            Blueprint blueprint = BlueprintIo.readBlueprint(inputStream);
            String blueprintName = blueprint.header().name();
            for (SelectedBlueprint existing : selectedBlueprints) {
                if (existing.path != null && existing.path.equals(blueprintPath)) {
                    blueprint.close();
                    return;
                }
            }
            
            SelectedBlueprint selected = new SelectedBlueprint(
                blueprintPath,
                blueprintName,
                blueprint.header().author(),
                new ArrayList<>(blueprint.header().tags()),
                blueprint.header().thumbnailYaw(),
                blueprint.header().thumbnailPitch()
            );
            selectedBlueprints.add(selected);
            // Only the snapshot is kept, so the blueprint is closed as soon as its fields are
            // copied.
            blueprint.close();
            updateAvailableTags();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects the deduplicated union of the selection's tags, sorted case-insensitively, as the
     * choices for Remove Tags; an empty selection yields an empty list.
     */
    private static void updateAvailableTags() {
        Set<String> allTags = new HashSet<>();
        
        for (SelectedBlueprint bp : selectedBlueprints) {
            allTags.addAll(bp.tags);
        }
        List<String> sortedTags = new ArrayList<>(allTags);
        sortedTags.sort(String.CASE_INSENSITIVE_ORDER);
        removeTagsWidget.setAvailableTags(sortedTags);
    }

    public static void render() {
        if (!isOpen) return;
        // At most one blueprint is processed per frame, and the index advances only when
        // processSingleBlueprint reports it done, so a pending thumbnail render is retried next
        // frame.
        if (bulkEditInProgress && currentBlueprintIndex < selectedBlueprints.size()) {
            boolean done = processSingleBlueprint(currentBlueprintIndex);
            if (done) {
                currentBlueprintIndex++;
            }
            
            // After the last blueprint, the files that renamed blueprints were copied from are
            // deleted. Setting originalPath to path afterwards keeps them from being deleted again
            // by close().
            if (currentBlueprintIndex >= selectedBlueprints.size()) {
                bulkEditInProgress = false;
                bulkEditFinishTime = System.currentTimeMillis();
                for (SelectedBlueprint bp : selectedBlueprints) {
                    if (bp.originalPath != null && !bp.originalPath.equals(bp.path)) {
                        try {
                            if (Files.exists(bp.originalPath)) {
                                Files.delete(bp.originalPath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bp.originalPath = bp.path;
                    }
                }
                
                // Reload directory to show changes
                loadCurrentDirectory();
                // Files and thumbnails on disk have changed, so the listing, the tag choices and
                // every cached thumbnail are refreshed.
                updateAvailableTags();
                thumbnailCache.clear();
            }
        }

        // Check watch service for changes
        if (watchService != null && !bulkEditInProgress) {
            WatchKey key;
            // poll() never blocks, so every ready key is drained within this frame.
            while ((key = watchService.poll()) != null) {
                Path keyPath = (Path) key.watchable();
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    if (kind != StandardWatchEventKinds.OVERFLOW) {
                        reloadDirectoryStructure = true;
                        // The event context is a name relative to the watched directory; resolving
                        // it gives the same absolute path used as a thumbnail cache key, so a
                        // changed file gets its thumbnail reread.
                        if (event.context() instanceof Path filename) {
                            Path absolute = keyPath.resolve(filename);
                            thumbnailCache.remove(absolute);
                        }
                    }
                }
                // Without reset the key would not be queued again for later events in this
                // directory.
                key.reset();
            }
        }

        // However many events arrived, the directory is reloaded once, and not during a run.
        if (reloadDirectoryStructure && !bulkEditInProgress) {
            loadCurrentDirectory();
            reloadDirectoryStructure = false;
        }

        ImVec2 center = ImGui.getMainViewport().getCenter();
        // FirstUseEver centers and sizes the window only the first time, so later moves and
        // resizes by the user are kept.
        ImGui.setNextWindowPos(center.x, center.y, ImGuiCond.FirstUseEver, 0.5f, 0.5f);
        ImGui.setNextWindowSize(800, 600, ImGuiCond.FirstUseEver);

        // Starts true every frame; ImGui sets it false when the title-bar close button is pressed,
        // and close() then runs after end().
        ImBoolean windowOpen = new ImBoolean(true);
        if (ImGui.begin("Bulk Blueprint Editor###BulkBlueprintEditor", windowOpen)) {
            renderContent();
        }
        // ImGui requires end() even when begin() returned false because the window is collapsed.
        ImGui.end();

        if (!windowOpen.get()) {
            close();
        }
    }

    /**
     * Rebuilds the listing as directories first, then .bp files, each naturally sorted. A missing
     * directory leaves the list empty and the old watch service in place.
     */
    private static void loadCurrentDirectory() {
        currentBlueprintEntries.clear();
        if (currentBlueprintPath == null || !Files.exists(currentBlueprintPath)) return;

        try {
            // Replace the watch service with one for the current directory
            if (watchService != null) watchService.close();
            watchService = FileSystems.getDefault().newWatchService();
            currentBlueprintPath.register(watchService, 
                StandardWatchEventKinds.ENTRY_CREATE, 
                StandardWatchEventKinds.ENTRY_DELETE, 
                StandardWatchEventKinds.ENTRY_MODIFY);
                
        } catch (IOException e) {
            e.printStackTrace();
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(currentBlueprintPath)) {
            List<Path> directories = new ArrayList<>();
            List<Path> blueprints = new ArrayList<>();
            
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    directories.add(entry);
                } else if (entry.toString().endsWith(".bp")) {
                    blueprints.add(entry);
                }
            }

            directories.sort((p1, p2) -> naturalCompare(p1.getFileName().toString(), p2.getFileName().toString()));
            blueprints.sort((p1, p2) -> naturalCompare(p1.getFileName().toString(), p2.getFileName().toString()));
            
            for (Path dir : directories) {
                currentBlueprintEntries.add(new BlueprintEntry(dir, true));
            }
            for (Path bp : blueprints) {
                currentBlueprintEntries.add(new BlueprintEntry(bp, false));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pushes the current directory for Back, then lists the new one; a null or non-directory path
     * is ignored.
     */
    private static void navigateToDirectory(Path directory) {
        if (directory != null && Files.isDirectory(directory)) {
            blueprintDirectoryStack.add(currentBlueprintPath);
            currentBlueprintPath = directory;
            loadCurrentDirectory();
            lastSelectedIndex = -1;
        }
    }

    /**
     * Returns to the directory pushed last; at the root, with an empty stack, nothing happens.
     */
    private static void navigateBack() {
        if (!blueprintDirectoryStack.isEmpty()) {
            currentBlueprintPath = blueprintDirectoryStack.remove(blueprintDirectoryStack.size() - 1);
            loadCurrentDirectory();
            lastSelectedIndex = -1;
        }
    }

    /**
     * containsKey rather than a null check lets a cached null answer without reopening the file.
     */
    private static DynamicTextureSupplier getOrLoadThumbnail(Path path) {
        if (thumbnailCache.containsKey(path)) {
            return thumbnailCache.get(path);
        }
        try (InputStream is = new BufferedInputStream(Files.newInputStream(path))) {
            DynamicTextureSupplier texture = BlueprintIo.readThumbnail(is);
            if (texture != null) {
                thumbnailCache.put(path, texture);
                return texture;
            }
        } catch (Exception ignored) {}
        thumbnailCache.put(path, null);
        return null;
    }

    /**
     * Linear scan of the selection, run for each listed file every frame.
     */
    private static boolean isSelected(Path path) {
        for (SelectedBlueprint bp : selectedBlueprints) {
            if (bp.path.equals(path)) return true;
        }
        return false;
    }

    /**
     * Removes by path, then refreshes the tag choices that depend on the selection.
     */
    private static void removeBlueprintFromSelection(Path path) {
        selectedBlueprints.removeIf(bp -> bp.path.equals(path));
        updateAvailableTags();
    }

    private static void renderBlueprintBrowser() {
        
        // Leave 300px on the right for the edit panel
        if (ImGui.beginChild("BlueprintBrowser", -300, -38, true)) {
            // Header
            ImGui.text("Blueprint Browser");
            ImGui.separator();
            
            // Navigation and Actions
            ImGui.beginGroup();
                boolean canGoBack = !blueprintDirectoryStack.isEmpty();
                if (!canGoBack) ImGui.beginDisabled();
                if (ImGui.button("\u2190 Back", 60, 0)) {
                    navigateBack();
                }
                if (!canGoBack) ImGui.endDisabled();
                
                ImGui.sameLine();
                // The button still responds visually during a run, but the press is ignored
                // because the run works through this list.
                if (ImGui.button("Clear All Selection", -1, 0) && !bulkEditInProgress) {
                    selectedBlueprints.clear();
                    updateAvailableTags();
                }
            ImGui.endGroup();

            ImGui.separator();
            
            // Relativizing the root against itself yields an empty path, which is shown as
            // "[Root]".
            String relativePath = rootBlueprintPath.relativize(currentBlueprintPath).toString();
            if (relativePath.isEmpty()) relativePath = "[Root]";
            ImGui.textWrapped("Path: " + relativePath);
            ImGui.text("Selected: " + selectedBlueprints.size());
            
            ImGui.separator();

            // Grid Layout logic
            float itemSize = 100.0f;
            float spacing = ImGui.getStyle().getItemSpacingX();
            // Adding one spacing accounts for the last item having no spacing after it; e.g. 500
            // px available and 8 px spacing give floor(508 / 108) = 4 per row, with at least 1.
            int countPerRow = Math.max(1, (int)Math.floor((ImGui.getContentRegionAvail().x + spacing) / (itemSize + spacing)));
            
            // Navigation waits until after the loop, because loading a directory clears
            // currentBlueprintEntries while the loop still indexes it.
            Path navTo = null;

            for (int i = 0; i < currentBlueprintEntries.size(); i++) {
                BlueprintEntry entry = currentBlueprintEntries.get(i);

                // Using the path as the ID scope keeps widget IDs unique across entries and stable
                // across reloads.
                ImGui.pushID(entry.path.toString());
                
                ImGui.beginGroup();
                    // 1. Reserve space and get rect
                    float startX = ImGui.getCursorPosX();
                    ImGui.getCursorScreenPos();
                    boolean isSelected = !entry.isDirectory && isSelected(entry.path);
                    
                    // Invisible button for the entire item area (thumbnail + text roughly)
                    // We estimate height based on content
                    ImGui.invisibleButton("##item_" + i, itemSize, itemSize + ImGui.getTextLineHeightWithSpacing() * 2);
                    
                    // Clicked, hovered and rect queries refer to the last item, so they must be
                    // read right after the invisible button.
                    boolean itemClicked = ImGui.isItemClicked(0);
                    boolean itemHovered = ImGui.isItemHovered();
                    ImVec2 min = ImGui.getItemRectMin();
                    ImVec2 max = ImGui.getItemRectMax();
                    
                    // Visual logic
                    ImGui.getCursorScreenPos();
                    
                    // Highlights are drawn first so the icon or thumbnail is painted over them.
                    if (isSelected) {
                        ImGui.getWindowDrawList().addRectFilled(min.x, min.y, max.x, max.y,
                            0x660078D7, 3.0f); // Selection overlay
                        ImGui.getWindowDrawList().addRect(min.x, min.y, max.x, max.y,
                            0xFF0078D7, 3.0f, 0, 2.0f); // Selection border
                    } else if (itemHovered) {
                        ImGui.getWindowDrawList().addRectFilled(min.x, min.y, max.x, max.y,
                            0x33FFFFFF, 3.0f); // White overlay
                    }

                    if (entry.isDirectory) {
                        // Folder Icon
                        ImGui.getWindowDrawList().addRectFilled(min.x + 20, min.y + 20, min.x + 80, min.y + 70, 0xFF00AAFF, 5f);
                        ImGui.getWindowDrawList().addTriangleFilled(min.x + 20, min.y + 20, min.x + 40, min.y + 10, min.x + 50, min.y + 20, 0xFF00AAFF);
                    } else {
                        DynamicTextureSupplier texture = getOrLoadThumbnail(entry.path);
                        if (texture != null && texture.get() != null) {
                            long textureId = ImGuiHelper.textureId(texture.get());
                            // The image is inset 2 px into a 96x96 box; the v coordinates run from
                            // 1 to 0, so the texture is drawn vertically flipped.
                            ImGui.getWindowDrawList().addImage(textureId, min.x + 2, min.y + 2, min.x + 98, min.y + 98, 0f, 1f, 1f, 0f);
                        } else {
                            ImGui.getWindowDrawList().addRectFilled(min.x + 10, min.y + 10, min.x + 90, min.y + 90, 0xFF444444, 5f);
                        }
                        
                        // Checkbox overlay
                        ImGui.setCursorScreenPos(min.x + 4, min.y + 4);
                        ImBoolean cbVal = new ImBoolean(isSelected);
                        // The checkbox is drawn disabled, purely as an indicator; toggling is
                        // handled by the hit test on its area below.
                        ImGui.beginDisabled();
                        ImGui.checkbox("##cb_" + i, cbVal);
                        ImGui.endDisabled();
                    }
                    
                    // Center Text
                    String filename = entry.path.getFileName().toString();
                    // Drops the 3-character ".bp" ending from the label.
                    if (!entry.isDirectory && filename.endsWith(".bp")) filename = filename.substring(0, filename.length() - 3);
                    
                    ImVec2 textSize = new ImVec2();
                    ImGui.calcTextSize(textSize, filename, 100.0f);
                    
                    // Centers the label when it is narrower than 100 px and left-aligns wider
                    // labels; it sits 2 px below the thumbnail area.
                    ImGui.setCursorScreenPos(min.x + Math.max(0, (100.0f - textSize.x)/2), min.y + 102);
                    ImGui.pushTextWrapPos(startX + itemSize); // Allow wrapping within item bounds if possible
                    ImGui.text(filename);
                    ImGui.popTextWrapPos();

                    // Interaction Logic - Explicitly handle click here
                    if (itemClicked && (entry.isDirectory || !bulkEditInProgress)) {
                        // Check if we clicked the checkbox area specifically
                        float mx = ImGui.getMousePosX();
                        float my = ImGui.getMousePosY();
                        // Hit box of about 24x24 px at the checkbox's position, 4 px in from the
                        // item corner.
                        boolean clickedCheckbox = mx >= min.x + 4 && mx <= min.x + 28 && my >= min.y + 4 && my <= min.y + 28;
                        
                        if (clickedCheckbox && !entry.isDirectory) {
                            if (isSelected) removeBlueprintFromSelection(entry.path);
                            else addBlueprintToSelection(entry.path);
                        } else {
                            // General item click
                            if (entry.isDirectory) {
                                navTo = entry.path;
                            } else {
                                boolean ctrl = ImGui.getIO().getKeyCtrl();
                                boolean shift = ImGui.getIO().getKeyShift();
                                
                                // Shift-click adds every file between the anchor and this entry in
                                // listing order, skipping directories. Without Ctrl it replaces
                                // the selection. The anchor stays, so further Shift-clicks extend
                                // from the same point, and the size check covers a listing that
                                // shrank on reload.
                                if (shift && lastSelectedIndex != -1 && lastSelectedIndex < currentBlueprintEntries.size()) {
                                    int start = Math.min(lastSelectedIndex, i);
                                    int end = Math.max(lastSelectedIndex, i);
                                    if (!ctrl) selectedBlueprints.clear(); // Standard behavior: Shift+Click clears others unless extended
                                    for (int j = start; j <= end; j++) {
                                        BlueprintEntry e = currentBlueprintEntries.get(j);
                                        if (!e.isDirectory) addBlueprintToSelection(e.path);
                                    }
                                } else if (ctrl) {
                                    if (isSelected) removeBlueprintFromSelection(entry.path);
                                    else addBlueprintToSelection(entry.path);
                                    lastSelectedIndex = i;
                                } else {
                                    // Standard single click: clear others, select this
                                    selectedBlueprints.clear();
                                    addBlueprintToSelection(entry.path);
                                    lastSelectedIndex = i;
                                    // When selecting new item, update previewIndex to point to it
                                    previewIndex = 0;
                                    // Find index of this item in selectedBlueprints
                                    for(int k=0; k<selectedBlueprints.size(); k++) {
                                        if(selectedBlueprints.get(k).path.equals(entry.path)) {
                                            previewIndex = k;
                                            break;
                                        }
                                    }
                                    updatePreview(previewIndex);
                                }
                            }
                        }
                    }
                ImGui.endGroup();
                
                ImGui.popID();

                // Stays on the same line except after every countPerRow-th item; e.g. with 4 per
                // row, items 0 to 2 continue the row and item 3 ends it.
                if ((i + 1) % countPerRow != 0) {
                    ImGui.sameLine();
                }
            }
            
            if (navTo != null) {
                navigateToDirectory(navTo);
            }
            
            // Clicking empty space clears the selection
            if (ImGui.isWindowHovered() && ImGui.isMouseClicked(0) && !ImGui.isAnyItemHovered() && !bulkEditInProgress) {
                selectedBlueprints.clear();
                updateAvailableTags();
            }
        }
        ImGui.endChild();
    }

    private static void renderContent() {
        renderBlueprintBrowser();
        ImGui.sameLine();

        // Width 0 fills what the browser left on the right.
        if (ImGui.beginChild("EditPanel", 0, -38, true)) {
                // Preview
                if (!selectedBlueprints.isEmpty() && previewIndex < selectedBlueprints.size()) {
                    SelectedBlueprint current = selectedBlueprints.get(previewIndex);
                    ImGui.text("Preview: " + current.name);
                    // 3D preview for preview index
                    
                    if (currentPreview != null) {
                        // Renders the preview at 512 every frame and shows it at 200x200,
                        // vertically flipped like the thumbnails.
                        ImGui.image(currentPreview.render(512, true, true), 200, 200, 0f, 1f, 1f, 0f);
                        // Dragging rotates: a click on the image starts it, each later frame
                        // passes the mouse delta, and releasing the button ends it.
                        if (isRotating) {
                            if (!ImGui.isMouseDown(0)) {
                                isRotating = false;
                                currentPreview.mouseReleased();
                            } else {
                                float mouseX = ImGui.getMousePosX();
                                float mouseY = ImGui.getMousePosY();
                                float deltaX = mouseX - lastMouseX;
                                float deltaY = mouseY - lastMouseY;
                                currentPreview.mouseMoved(deltaX, deltaY, EditorUI.isCtrlOrCmdDown());
                                lastMouseX = mouseX;
                                lastMouseY = mouseY;
                            }
                        } else {
                            if (ImGui.isItemClicked(0)) {
                                isRotating = true;
                                lastMouseX = ImGui.getMousePosX();
                                lastMouseY = ImGui.getMousePosY();
                            }
                        }
                    }
                }

                ImGui.separator();

                ImGui.text("Bulk Edit Options");
                ImGui.separator();

                // Name modification options (both checkboxes independent)
                ImGui.checkbox("Modify Names", applyNameChanges);
                if (applyNameChanges.get()) {
                    ImGui.inputTextWithHint("Prefix", "Add prefix", bulkNamePrefix);
                    ImGui.inputTextWithHint("Suffix", "Add suffix (e.g., _{i})", bulkNameSuffix);
                    ImGui.textWrapped("Use {i} for numbering (e.g., blueprint_{i} -> blueprint_1, blueprint_2, ...)");
                }

                ImGui.separator();

                ImGui.checkbox("Search and Replace in Names", applySearchReplace);
                if (applySearchReplace.get()) {
                    ImGui.inputTextWithHint("Search", "Text to find", searchText);
                    ImGui.inputTextWithHint("Replace", "Text to replace with", replaceText);
                    ImGui.checkbox("Also rename physical files", renamePhysicalFiles);
                    ImGuiHelper.tooltip("Renames the .bp files on disk to match the new blueprint names");
                }

                ImGui.separator();

                ImGui.checkbox("Change Author", applyAuthorChanges);
                if (applyAuthorChanges.get()) {
                    ImGui.inputText("Author Name", bulkAuthor);
                }

                ImGui.separator();

                ImGui.text("Add Tags:");
                ImGui.pushID("addTags");
                addTagsWidget.render((int) ImGui.getContentRegionAvail().x);
                ImGui.popID();

                ImGui.separator();

                ImGui.text("Remove Tags:");
                ImGui.pushID("removeTags");
                removeTagsWidget.render((int) ImGui.getContentRegionAvail().x);
                ImGui.popID();

                ImGui.separator();

                ImGui.checkbox("Change Preview Angle", applyAngleChanges);
                if (applyAngleChanges.get()) {
                    // inputFloat2 returns true only on an edit; the live preview and the previewed
                    // blueprint's stored angle then follow the fields right away.
                    if (ImGui.inputFloat2("Yaw/Pitch", bulkAngle, "%.2f")) {
                        if (currentPreview != null) {
                            currentPreview.setYaw(bulkAngle[0], false);
                            currentPreview.setPitch(bulkAngle[1], false);
                        }
                        // Also update the currently selected preview item immediately
                        if (previewIndex >= 0 && previewIndex < selectedBlueprints.size()) {
                            SelectedBlueprint current = selectedBlueprints.get(previewIndex);
                            current.yaw = bulkAngle[0];
                            current.pitch = bulkAngle[1];
                        }
                    }
                    ImGui.unindent();
                }
        }
        ImGui.endChild();

        ImGui.separator();

        // Apply is disabled while a run is active or nothing is selected.
        boolean canApply = !bulkEditInProgress && !selectedBlueprints.isEmpty();
        if (!canApply) ImGui.beginDisabled();
        if (ImGui.button("Apply Changes")) {
            startBulkEdit();
        }
        if (!canApply) ImGui.endDisabled();

        ImGui.sameLine();
        if (ImGui.button("Cancel")) {
            close();
        }

        // Display progress and elapsed time
        if (bulkEditInProgress || bulkEditFinishTime > 0L) {
            ImGui.sameLine();
            // Integer percentage of blueprints processed; e.g. 3 of 8 gives 300 / 8 = 37%.
            int percentage = selectedBlueprints.isEmpty() ? 100 : (currentBlueprintIndex * 100) / selectedBlueprints.size();
            ImGui.text("Progress: " + percentage + "%");

            ImGui.sameLine();
            long currentTime = System.currentTimeMillis();
            // If the clock is earlier than the recorded start, the start is zeroed and the elapsed
            // time falls back to the other branches.
            if (currentTime < bulkEditStartTime) bulkEditStartTime = 0L;
            long duration;
            // While running, elapsed time counts from now; once finished, it is fixed at finish
            // minus start. It is shown as mm:ss, e.g. 125 s gives "02:05", and minutes do not wrap
            // at 60.
            if (bulkEditStartTime > 0L && bulkEditFinishTime == 0L) {
                duration = (currentTime - bulkEditStartTime) / 1000L;
            } else if (bulkEditFinishTime > 0L) {
                duration = (bulkEditFinishTime - bulkEditStartTime) / 1000L;
            } else {
                duration = 0L;
            }
            String durationString = String.format("Elapsed Time: %02d:%02d", duration / 60L, duration % 60L);
            ImGui.text(durationString);
        }
    }

    /**
     * Reuses one lazily created preview, rereading the blueprint's block region from disk and
     * applying the angles stored in the snapshot; an out-of-range index does nothing.
     */
    private static void updatePreview(int index) {
        if (index >= 0 && index < selectedBlueprints.size()) {
            if (currentPreview == null) {
                currentPreview = new BlueprintPreview();
            }
            
            SelectedBlueprint bp = selectedBlueprints.get(index);
            
            // Sync current preview angles to bulk angle controls when switching in preview
            if (applyAngleChanges.get()) {
                bulkAngle[0] = bp.yaw;
                bulkAngle[1] = bp.pitch;
            }

            if (bp.path != null) {
               try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(bp.path))) {
                   Blueprint blueprint = BlueprintIo.readBlueprint(inputStream);
                   currentPreview.setBlockRegion(blueprint.blockRegion());
                   currentPreview.setYaw(bp.yaw, false);
                   currentPreview.setPitch(bp.pitch, false);
                   blueprint.close();
               } catch (Exception e) {
                   e.printStackTrace();
               }
            }
        }
    }

    /**
     * Only the counters are set here; options are read again for each blueprint, so changing them
     * during a run affects the blueprints not yet processed.
     */
    private static void startBulkEdit() {
        if (selectedBlueprints.isEmpty()) return;
        bulkEditInProgress = true;
        currentBlueprintIndex = 0;
        bulkEditStartTime = System.currentTimeMillis();
        bulkEditFinishTime = 0L;
    }

    // Returns false while a new thumbnail is still being rendered, so the same blueprint is retried next frame
    private static boolean processSingleBlueprint(int i) {
        // An index past the end or a path-less entry counts as done, so the loop moves on.
        if (i >= selectedBlueprints.size()) return true;
        SelectedBlueprint bp = selectedBlueprints.get(i);
        if (bp.path == null) return true;
        // Second phase: a thumbnail render started on an earlier frame for this same blueprint.
        if (pendingPreviewImageFuture != null) {
            if (!pendingPreviewImageFuture.isDone()) return false;
            try {
                // If join throws, the exception is printed and true is returned, so this blueprint
                // is skipped unsaved, while the finally block still releases the pending objects.
                class_1011 nativeImage = pendingPreviewImageFuture.join();
                finishSavingBlueprint(bp, pendingBlueprint, nativeImage);
                nativeImage.close();
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                pendingPreviewImageFuture = null;
                if (pendingPreview != null) {
                    pendingPreview.clear();
                    pendingPreview = null;
                }
                if (pendingBlueprint != null) {
                    pendingBlueprint.close();
                    pendingBlueprint = null;
                }
            }
            return true;
        } else {
            try {
                Blueprint blueprint;
                // The input stream is closed before anything is written, so the same file can be
                // overwritten below.
                try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(bp.path))) {
                    blueprint = BlueprintIo.readBlueprint(inputStream);
                }
                if (applyAngleChanges.get()) {
                    float newYaw = bulkAngle[0];
                    float newPitch = bulkAngle[1];
                    BlueprintPreview preview = new BlueprintPreview();
                    preview.setBlockRegion(blueprint.blockRegion());
                    preview.setYaw(newYaw, false);
                    preview.setPitch(newPitch, false);
                    // The preview is rendered offscreen at 960 before a 96-sized image of it is
                    // requested as a future.
                    preview.render(960, false, false);
                    pendingPreviewImageFuture = preview.toNativeImage(96, true);
                    pendingPreview = preview;
                    pendingBlueprint = blueprint;
                    // When the image is ready at once, the blueprint is saved and cleaned up this
                    // frame; otherwise the three objects stay pending and false makes render()
                    // call again next frame.
                    if (pendingPreviewImageFuture.isDone()) {
                        class_1011 nativeImage = pendingPreviewImageFuture.join();
                        finishSavingBlueprint(bp, blueprint, nativeImage);
                        nativeImage.close();
                        pendingPreviewImageFuture = null;
                        preview.clear();
                        pendingPreview = null;
                        blueprint.close();
                        pendingBlueprint = null;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Without an angle change no new thumbnail is rendered; a null tells
                    // finishSavingBlueprint to keep the existing one.
                    finishSavingBlueprint(bp, blueprint, null);
                    blueprint.close();
                    return true;
                }
            } catch (Exception e) {
                // Read and write failures skip the blueprint so the run still advances.
                e.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Builds the new header from the snapshot and the current options, writes the file, then
     * updates the snapshot. Prefix and suffix are applied before search and replace, so a search
     * can match text the prefix added.
     */
    private static void finishSavingBlueprint(SelectedBlueprint bp, Blueprint blueprint, class_1011 newThumbnail) {
        try {
            // Apply name modifications (prefix/suffix are independent)
            String originalName = bp.name;
            String newName = bp.name;
            if (applyNameChanges.get()) {
                String prefix = bulkNamePrefix.get().trim();
                String suffix = bulkNameSuffix.get().trim();

                // Replace {i} placeholder with number
                prefix = prefix.replace("{i}", String.valueOf(selectedBlueprints.indexOf(bp) + 1));
                suffix = suffix.replace("{i}", String.valueOf(selectedBlueprints.indexOf(bp) + 1));
                newName = prefix + bp.name + suffix;
            }

            // Search and Replace in name (independent of prefix/suffix)
            if (applySearchReplace.get()) {
                String search = searchText.get().trim();
                String replace = replaceText.get().trim();
                if (!search.isEmpty()) {
                    // String.replace swaps every literal occurrence, not a regex; an empty search
                    // string leaves the name unchanged.
                    newName = newName.replace(search, replace);
                }
            }

            // Apply author modifications
            String newAuthor = bp.author;
            if (applyAuthorChanges.get()) {
                // A blank field, once trimmed, sets the author to an empty string.
                newAuthor = bulkAuthor.get().trim();
            }

            // Apply tag modifications
            List<String> newTags = new ArrayList<>(bp.tags);
            // Tags to add are appended only if absent; removal runs afterwards, so a tag in both
            // lists ends up removed.
            for (String tag : addTagsWidget.tags()) {
                if (!newTags.contains(tag)) newTags.add(tag);
            }
            newTags.removeAll(removeTagsWidget.tagsToRemove());

            // Apply angle modifications
            float newYaw = bp.yaw;
            float newPitch = bp.pitch;
            if (applyAngleChanges.get()) {
                newYaw = bulkAngle[0];
                newPitch = bulkAngle[1];
            }

            // lockedThumbnail, blockCount and containsAir are taken unchanged from the file's own
            // header.
            BlueprintHeader newHeader = new BlueprintHeader(
                newName,
                newAuthor,
                newTags,
                newYaw,
                newPitch,
                blueprint.header().lockedThumbnail(),
                blueprint.header().blockCount(),
                blueprint.header().containsAir()
            );
            Path outputPath = bp.path;
            boolean shouldRenameFile = false;
            // The file is renamed only when the name changed and search and replace is on; a
            // prefix or suffix change alone keeps the old file name.
            if (!newName.equals(originalName) && applySearchReplace.get() && renamePhysicalFiles.get()) {
                shouldRenameFile = true;
            }

            if (shouldRenameFile) {
                String newFileName = newName + ".bp";
                Path newPath = bp.path.getParent().resolve(newFileName);
                // On collision, numbered names are tried in turn; e.g. if "tower.bp" exists,
                // "tower_1.bp", then "tower_2.bp", and so on until one is free.
                if (!newPath.equals(bp.path) && Files.exists(newPath)) {
                    int counter = 1;
                    while (Files.exists(newPath)) {
                        newFileName = newName + "_" + counter + ".bp";
                        newPath = bp.path.getParent().resolve(newFileName);
                        counter++;
                    }
                }

                outputPath = newPath;
            }

            // For a rename this creates the new file, and the old one stays at originalPath until
            // the run ends or close() runs.
            try (OutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(outputPath))) {
                if (newThumbnail != null) {
                    BlueprintIo.write(
                        outputStream,
                        newHeader,
                        newThumbnail,
                        blueprint.blockRegion(),
                        blueprint.blockEntities(),
                        blueprint.entities()
                    );
                } else {
                    // Without a new thumbnail, the blueprint's existing thumbnail is passed
                    // through.
                    BlueprintIo.write(
                        outputStream,
                        newHeader,
                        blueprint.thumbnail().get().method_4525(),
                        blueprint.blockRegion(),
                        blueprint.blockEntities(),
                        blueprint.entities()
                    );
                }
            }

            // Either branch adds the path written to BlueprintBrowserWindow.updatedBlueprintPaths;
            // a rename also moves the snapshot to the new path.
            if (!outputPath.equals(bp.path)) {
                bp.path = outputPath;
                BlueprintBrowserWindow.updatedBlueprintPaths.add(outputPath);
            } else {
                BlueprintBrowserWindow.updatedBlueprintPaths.add(bp.path);
            }

            // Reached only after a successful write, so a failure leaves the snapshot as it was.
            bp.name = newName;
            bp.author = newAuthor;
            bp.tags = newTags;
            bp.yaw = newYaw;
            bp.pitch = newPitch;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing mid-run deletes originals of blueprints already written under a new name;
     * unprocessed blueprints still have path equal to originalPath and are left alone.
     */
    private static void close() {
        isOpen = false;
        if (bulkEditInProgress) {
            for (SelectedBlueprint bp : selectedBlueprints) {
                if (bp.originalPath != null && !bp.originalPath.equals(bp.path)) {
                    try {
                        Files.deleteIfExists(bp.originalPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        selectedBlueprints.clear();
        if (currentPreview != null) {
            currentPreview.clear();
            currentPreview = null;
        }
        bulkEditInProgress = false;
        currentBlueprintIndex = 0;
        bulkEditStartTime = 0L;
        bulkEditFinishTime = 0L;
        BlueprintBrowserWindow.resetCallback();
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            watchService = null;
        }
        // A render still in flight is cancelled, and the preview and blueprint held for it are
        // released.
        if (pendingPreviewImageFuture != null) {
            pendingPreviewImageFuture.cancel(true);
            pendingPreviewImageFuture = null;
        }
        if (pendingPreview != null) {
            pendingPreview.clear();
            pendingPreview = null;
        }
        if (pendingBlueprint != null) {
            pendingBlueprint.close();
            pendingBlueprint = null;
        }
    }
}
