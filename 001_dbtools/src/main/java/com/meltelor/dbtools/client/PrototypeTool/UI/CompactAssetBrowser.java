/*
 * Shows the blueprint assets of one theme as a scrolling grid of thumbnails and hands the clicked
 * asset, loaded as a Blueprint, to a callback. setTheme rebuilds the asset list from the theme
 * config, releases the textures of the previous theme, and sorts entries in natural order so
 * numbered names follow numeric order. render works out the column count and child height, then
 * draws only the visible rows through ImGuiListClipper. Thumbnails are decoded lazily on first
 * draw and cached by asset path, failures included, until cleanupThumbnails closes them; cleanup
 * should be called when the browser is discarded.
 */
package com.meltelor.dbtools.client.PrototypeTool.UI;

import com.meltelor.dbtools.client.DBToolsClient;
import com.meltelor.dbtools.client.PrototypeTool.ObjectTheme.ThemeType;
import com.moulberry.axiom.MissingTextureImage;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.blueprint.BlueprintIo;
import com.moulberry.axiom.blueprint.RawBlueprint;
import com.moulberry.axiom.i18n.AxiomI18n;
import com.moulberry.axiom.utils.DynamicTextureSupplier;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.ImGuiListClipper;
import imgui.moulberry92.ImVec2;
import imgui.moulberry92.callback.ImListClipperCallback;

import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;

import org.lwjgl.system.MemoryStack;

@Environment(EnvType.CLIENT)
public class CompactAssetBrowser {

    private static final int THUMBNAIL_SIZE = 80;
    private static final float ITEM_SPACING = 4.0f;
    private static final float MIN_HEIGHT = 150.0f;
    private static final float DEFAULT_HEIGHT_PERCENTAGE = 0.5f;

    /**
     * Null when the height should follow heightPercentage of the available space; otherwise render
     * always uses this exact height.
     */
    private final Float fixedHeight;
    private final List<AssetEntry> assetList;
    /**
     * Keyed by asset path; holds an entry for every thumbnail tried so far, including ones that
     * had no image or failed to decode, so each is decoded at most once per theme.
     */
    private final Map<String, CachedThumbnail> thumbnailCache;

    private float heightPercentage;
    private ThemeType currentTheme;
    /**
     * May stay null; clicks are then ignored and no blueprint is built.
     */
    private Consumer<Blueprint> onAssetSelected;

    public CompactAssetBrowser() {
        this.fixedHeight = null;
        this.heightPercentage = DEFAULT_HEIGHT_PERCENTAGE;
        this.assetList = new ArrayList<>();
        this.thumbnailCache = new HashMap<>();
    }

    public CompactAssetBrowser(float height) {
        this.fixedHeight = height;
        this.heightPercentage = DEFAULT_HEIGHT_PERCENTAGE;
        this.assetList = new ArrayList<>();
        this.thumbnailCache = new HashMap<>();
    }

    public void setOnAssetSelected(Consumer<Blueprint> callback) {
        this.onAssetSelected = callback;
    }

    public ThemeType getTheme() {
        return currentTheme;
    }

    public void setTheme(ThemeType theme) {
        // Compares by reference, so setting the same theme again keeps the list and cached
        // textures instead of rebuilding them.
        if (this.currentTheme == theme) return;

        this.currentTheme = theme;
        loadAssetsFromTheme();
    }

    public void render() {
        // Also covers a theme whose config had no assets, because loadAssetsFromTheme leaves the
        // list empty then.
        if (currentTheme == null || assetList.isEmpty()) {
            ImGui.text("No assets loaded for this theme");
            return;
        }

        float contentWidth = ImGui.getContentRegionAvailX();
        float itemWidth = THUMBNAIL_SIZE + ITEM_SPACING;
        // Adding one spacing to the width accounts for the last item having no gap after it: 340
        // px of content gives (340 + 4) / 84 = 4.09, so 4 columns, and any width gives at least 1.
        int itemsPerRow = Math.max(1, (int) Math.floor((contentWidth + ITEM_SPACING) / itemWidth));

        float height = calculateHeight();

        if (ImGui.beginChild("##CompactAssetBrowser", 0, height, false, 0)) {
            renderAssetGrid(itemsPerRow);
        }
        // endChild runs whether or not beginChild returned true, as ImGui requires every
        // beginChild to be closed.
        ImGui.endChild();
    }

    public void setHeightPercentage(float percentage) {
        // Clamped to the range 0.1 to 1.0; a value of 5 becomes 1.0 and 0 becomes 0.1.
        this.heightPercentage = Math.max(0.1f, Math.min(1.0f, percentage));
    }

    /**
     * The minimum is applied before the cap, so the cap wins in tight space: with 180 px available
     * and 0.5, 90 is raised to 150, then limited to 180 - 50 = 130.
     */
    private float calculateHeight() {
        if (fixedHeight != null) {
            return fixedHeight;
        }

        float availableHeight = ImGui.getContentRegionAvailY();
        float calculatedHeight = availableHeight * heightPercentage;

        calculatedHeight = Math.max(calculatedHeight, MIN_HEIGHT);

        calculatedHeight = Math.min(calculatedHeight, availableHeight - 50);

        return calculatedHeight;
    }

    private void loadAssetsFromTheme() {
        if (currentTheme == null) return;

        // Textures of the old theme are closed before the cache is cleared, otherwise their
        // suppliers would be dropped without being released.
        cleanupThumbnails();
        assetList.clear();

        Map<String, RawBlueprint> assets = currentTheme.getConfig().assets();

        // Returning here leaves the list empty, so render shows the no-assets message.
        if (assets == null || assets.isEmpty()) {
            DBToolsClient.LOGGER.warn("No assets found for theme: {}", currentTheme.getDisplayName());
            return;
        }

        for (Map.Entry<String, RawBlueprint> entry : assets.entrySet()) {
            String path = entry.getKey();
            RawBlueprint rawBlueprint = entry.getValue();

            assetList.add(new AssetEntry(path, rawBlueprint));
        }

        // Ordinare numerica naturale
        assetList.sort(new NaturalOrderComparator());

        DBToolsClient.LOGGER.info("Loaded {} assets for theme: {}",
            assetList.size(), currentTheme.getDisplayName());
    }

    private void renderAssetGrid(int itemsPerRow) {
        if (assetList.isEmpty()) {
            ImGui.text("No assets available");
            return;
        }

        // Rounds up so a partial last row is still drawn: 10 assets at 4 per row give 3 rows.
        int totalRows = (int) Math.ceil((float) assetList.size() / itemsPerRow);
        // A row holds the thumbnail plus two text lines for a name that may wrap; the value is
        // truncated to int for the clipper.
        float rowHeight = THUMBNAIL_SIZE + ImGui.getTextLineHeightWithSpacing() * 2 + ITEM_SPACING;

        // The clipper calls accept only for rows that are on screen, so large themes do not draw
        // every thumbnail each frame.
        ImGuiListClipper.forEach(totalRows, (int) rowHeight,
            new ImListClipperCallback() {
                @Override
                public void accept(int rowIndex) {
                    int startIdx = rowIndex * itemsPerRow;
                    int endIdx = Math.min(startIdx + itemsPerRow, assetList.size());

                    for (int i = startIdx; i < endIdx; i++) {
                        AssetEntry asset = assetList.get(i);
                        // Every button uses the same label, so the index is pushed to make each
                        // widget ID unique; the pop must follow the draw.
                        ImGui.pushID(i);

                        renderAssetThumbnail(asset);

                        ImGui.popID();

                        // Keeps items of one row on the same line; the last item in the row lets
                        // the next row start on a new line.
                        if (i < endIdx - 1) {
                            ImGui.sameLine(0, ITEM_SPACING);
                        }
                    }
                }
            }
        );
    }

    /**
     * Draws one asset as a group of image button and wrapped name, then handles the click and the
     * hover tooltip for the whole group.
     */
    private void renderAssetThumbnail(AssetEntry asset) {
        String displayName = getDisplayName(asset);
        CachedThumbnail thumbnail = getThumbnail(asset);

        ImGui.beginGroup();

        // Rendering immagine miniatura o fallback
        boolean clicked = false;
        if (thumbnail != null && thumbnail.texture != null) {
            // The UV pair runs from (0, 1) to (1, 0), so the texture is drawn flipped vertically.
            int texId = thumbnail.texture.method_4624();
            clicked = ImGui.imageButton("##OpenAsset", texId, THUMBNAIL_SIZE, THUMBNAIL_SIZE, 0.0f, 1.0f, 1.0f, 0.0f);
        } else {
            clicked = ImGui.button("##Asset", THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        }

        // Testo centrato
        ImVec2 textSize = new ImVec2();
        // Measured with a wrap width of THUMBNAIL_SIZE, so a long name reports the width of its
        // widest wrapped line.
        ImGui.calcTextSize(textSize, displayName, THUMBNAIL_SIZE);
        float cursorX = ImGui.getCursorPosX();
        // Only names narrower than the thumbnail are shifted; a name 40 px wide is moved right by
        // (80 - 40) / 2 = 20 px.
        if (textSize.x < THUMBNAIL_SIZE) {
            ImGui.setCursorPosX(cursorX + (THUMBNAIL_SIZE - textSize.x) / 2);
        }
        ImGui.pushTextWrapPos(ImGui.getCursorPosX() + THUMBNAIL_SIZE);
        ImGui.text(displayName);
        ImGui.popTextWrapPos();

        // Ending the group makes the following isItemHovered test cover both the image and the
        // name.
        ImGui.endGroup();

        // Gestione click
        if (clicked && onAssetSelected != null) {
            loadAndSelectBlueprint(asset);
        }

        // Tooltip
        if (ImGui.isItemHovered()) {
            ImGui.beginTooltip();
            ImGui.text(displayName);
            // Formats with the default locale's grouping, so 12345 may show as 12,345.
            String blockCount = NumberFormat.getInstance().format(
                asset.rawBlueprint.header().blockCount()
            );
            ImGui.text("Blocks: " + blockCount);
            if (!asset.rawBlueprint.header().tags().isEmpty()) {
                ImGui.text("Tags: " + String.join(", ", asset.rawBlueprint.header().tags()));
            }
            ImGui.endTooltip();
        }
    }

    /**
     * The first call for a path decodes the thumbnail and stores the result; later calls only read
     * the map, even when the stored entry is a miss.
     */
    private CachedThumbnail getThumbnail(AssetEntry asset) {
        String key = asset.path;

        if (!thumbnailCache.containsKey(key)) {
            loadThumbnail(asset, key);
        }

        return thumbnailCache.get(key);
    }

    /**
     * The bytes are copied into a buffer on the LWJGL memory stack, which is released when the try
     * block ends, so the image must be created from it inside that block.
     */
    private void loadThumbnail(AssetEntry asset, String key) {
        try {
            byte[] thumbnailBytes = asset.rawBlueprint.thumbnail();

            if (thumbnailBytes != null && thumbnailBytes.length > 0) {
                class_1011 nativeImage = null;

                try (MemoryStack memoryStack = MemoryStack.stackPush()) {
                    ByteBuffer byteBuffer = memoryStack.malloc(thumbnailBytes.length);
                    byteBuffer.put(thumbnailBytes);
                    // The put left the position at the end; rewinding lets the decoder read from
                    // the first byte.
                    byteBuffer.rewind();

                    nativeImage = class_1011.method_4324(byteBuffer);
                }

                // Only reached after a successful decode; an exception from it skips the put and
                // lands in the catch, which stores a miss instead.
                DynamicTextureSupplier textureSupplier = new DynamicTextureSupplier(nativeImage);
                thumbnailCache.put(key, new CachedThumbnail(textureSupplier));
            } else {
                // Cache di miss per evitare tentativi ripetuti
                thumbnailCache.put(key, new CachedThumbnail(null));
            }
        } catch (Exception e) {
            DBToolsClient.LOGGER.error("Failed to load thumbnail for: {}", key, e);
            // Cache nullo per evitare tentativi ripetuti
            thumbnailCache.put(key, new CachedThumbnail(null));
        }
    }

    /**
     * Builds the full Blueprint only on click; a blueprint with an empty block region is logged
     * and not passed on, and any exception while building is logged with the path.
     */
    private void loadAndSelectBlueprint(AssetEntry asset) {
        try {
            Blueprint blueprint = BlueprintIo.createFromRaw(asset.rawBlueprint);

            if (blueprint.blockRegion().isEmpty()) {
                DBToolsClient.LOGGER.error("Failed to load blueprint: empty or null");
                return;
            }

            if (onAssetSelected != null) {
                onAssetSelected.accept(blueprint);
            }
        } catch (Exception e) {
            DBToolsClient.LOGGER.error("Failed to load blueprint: {}", asset.path, e);
        }
    }

    /**
     * Uses the trimmed header name, or when blank the file name after the last slash without a .bp
     * suffix: "forest/tree_03.bp" becomes "tree_03", while a path with no slash or ending in a
     * slash gets the localized unnamed label.
     */
    private String getDisplayName(AssetEntry asset) {
        String name = asset.rawBlueprint.header().name().trim();

        if (name.isBlank()) {
            // Estrai il nome dal path
            String path = asset.path;
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash >= 0 && lastSlash < path.length() - 1) {
                name = path.substring(lastSlash + 1);
            } else {
                name = AxiomI18n.get("axiom.editorui.window.blueprint_browser.unnamed_blueprint");
            }

            // Rimuovi estensione .bp se presente
            if (name.endsWith(".bp")) {
                name = name.substring(0, name.length() - 3);
            }
        }

        return name;
    }

    /**
     * Only entries with a supplier are closed; misses hold the shared missing texture, which is
     * not closed here.
     */
    private void cleanupThumbnails() {
        for (CachedThumbnail thumb : thumbnailCache.values()) {
            if (thumb.textureSupplier != null) {
                thumb.textureSupplier.close();
            }
        }
        thumbnailCache.clear();
    }

    /**
     * Resetting the theme to null means a later setTheme with the same theme reloads its assets
     * instead of being skipped.
     */
    public void cleanup() {
        cleanupThumbnails();
        assetList.clear();
        currentTheme = null;
    }

    public ThemeType getCurrentTheme() {
        return currentTheme;
    }

    public int getAssetCount() {
        return assetList.size();
    }

    /**
     * Comparatore per ordinare i nomi in ordine naturale:
     * splitta in chunk di numeri e testo, poi confronta numericamente se sono numeri.
     */
    @Environment(EnvType.CLIENT)
    private class NaturalOrderComparator implements Comparator<AssetEntry> {
        private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\D*)(\\d*)");

        @Override
        public int compare(AssetEntry a, AssetEntry b) {
            String nameA = getComparableName(a);
            String nameB = getComparableName(b);

            return compareNatural(nameA, nameB);
        }

        /**
         * Like getDisplayName, but a path without a usable slash falls back to the whole path, and
         * the result is lowercased so sorting ignores case.
         */
        private String getComparableName(AssetEntry asset) {
            String name = asset.rawBlueprint.header().name().trim();

            if (name.isBlank()) {
                // Estrai il nome dal path
                String path = asset.path;
                int lastSlash = path.lastIndexOf('/');
                if (lastSlash >= 0 && lastSlash < path.length() - 1) {
                    name = path.substring(lastSlash + 1);
                } else {
                    name = path;
                }

                // Rimuovi estensione .bp se presente
                if (name.endsWith(".bp")) {
                    name = name.substring(0, name.length() - 3);
                }
            }

            return name.toLowerCase();
        }

        /**
         * Confronto naturale che splitta la stringa in chunk di numeri e testo
         */
        private int compareNatural(String s1, String s2) {
            // Walks both names chunk by chunk: "tree2" and "tree10" tie on "tree", then 2 is
            // compared with 10 numerically, so "tree2" sorts first.
            int i1 = 0, i2 = 0;

            while (i1 < s1.length() && i2 < s2.length()) {
                Chunk chunk1 = extractChunk(s1, i1);
                Chunk chunk2 = extractChunk(s2, i2);

                int comparison = chunk1.compareTo(chunk2);
                if (comparison != 0) {
                    return comparison;
                }

                // Each string advances by its own chunk length, since equal numbers can have
                // different widths such as "07" and "7".
                i1 = chunk1.endPos;
                i2 = chunk2.endPos;
            }

            // Se una stringa è più corta, viene prima
            if (i1 < s1.length() || i2 < s2.length()) {
                return i1 < s1.length() ? 1 : -1;
            }
            int byLength = Integer.compare(s1.length(), s2.length());
            return byLength != 0 ? byLength : s1.compareTo(s2);
        }

        /**
         * Estrae un chunk (sequenza di numeri o testo) dalla stringa
         */
        private Chunk extractChunk(String str, int startPos) {
            // Past the end an empty text chunk is returned that does not advance the position.
            if (startPos >= str.length()) {
                return new Chunk("", 0, startPos, false);
            }

            char firstChar = str.charAt(startPos);
            // The first character decides whether the chunk is a run of digits or a run of
            // non-digits; the run continues until the kind changes.
            boolean isNumber = Character.isDigit(firstChar);

            int endPos = startPos + 1;

            // Estendi finché trovi caratteri dello stesso tipo
            while (endPos < str.length() &&
                Character.isDigit(str.charAt(endPos)) == isNumber) {
                endPos++;
            }

            String chunkStr = str.substring(startPos, endPos);
            long numericValue = 0;

            if (isNumber) {
                try {
                    // A run too long for a long, such as 20 digits, throws here and the chunk is
                    // then compared as text.
                    numericValue = Long.parseLong(chunkStr);
                } catch (NumberFormatException e) {
                    // Se fallisce, tratta come testo
                    isNumber = false;
                }
            }

            return new Chunk(chunkStr, numericValue, endPos, isNumber);
        }

        /**
         * Rappresenta un chunk di stringa (numero o testo)
         */
        @Environment(EnvType.CLIENT)
        private static class Chunk {
            final String text;
            final long numericValue;
            final int endPos;
            final boolean isNumeric;

            Chunk(String text, long numericValue, int endPos, boolean isNumeric) {
                this.text = text;
                this.numericValue = numericValue;
                this.endPos = endPos;
                this.isNumeric = isNumeric;
            }

            /**
             * Numbers sort before text, so "1a" comes before "a1"; numeric ties like "a07" and
             * "a7" fall through to the length check, which puts "a7" first.
             */
            int compareTo(Chunk other) {
                // Se entrambi sono numeri, confronta numericamente
                if (this.isNumeric && other.isNumeric) {
                    return Long.compare(this.numericValue, other.numericValue);
                }

                // Se uno solo è numero, metti i numeri prima del testo
                if (this.isNumeric != other.isNumeric) {
                    return this.isNumeric ? -1 : 1;
                }

                // Se entrambi sono testo, confronta lessicograficamente
                return this.text.compareTo(other.text);
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static class AssetEntry {
        final String path;
        final RawBlueprint rawBlueprint;

        AssetEntry(String path, RawBlueprint rawBlueprint) {
            this.path = path;
            this.rawBlueprint = rawBlueprint;
        }
    }

    @Environment(EnvType.CLIENT)
    private static class CachedThumbnail {
        final DynamicTextureSupplier textureSupplier;
        final class_1043 texture;

        CachedThumbnail(DynamicTextureSupplier textureSupplier) {
            this.textureSupplier = textureSupplier;
            if (textureSupplier != null) {
                this.texture = textureSupplier.get();
            } else {
                this.texture = MissingTextureImage.getDynamicTexture();
            }
        }
    }
}
