/*
 * Loads six poly module definitions from classpath JSON files, each with an optional blueprint,
 * and maps a four-corner fill bitmask to one of them plus a quarter-turn rotation. The constructor
 * fills the shared static lookup table. initialize() must then run once to populate the
 * definitions map; until it does, getDefinition and createModuleForConfiguration return null.
 * Callers build the bitmask with calculateCornerConfig (NW=1, NE=2, SW=4, SE=8).
 * createModuleForConfiguration then looks up the table entry and wraps the matching definition in
 * a new PolyModule.
 */
package com.meltelor.dbtools.client.PolyTool;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.moulberry.axiom.blueprint.Blueprint;
import com.moulberry.axiom.blueprint.BlueprintIo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for poly asset definitions loaded from resources.
 * Provides access to base modules (empty, full, edges, corners) and handles Marching Squares configuration.
 */
@Environment(EnvType.CLIENT)
public class PolyAssetRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(PolyAssetRegistry.class);
    private static final Gson GSON = new Gson();

    /**
     * Resource prefix resolved through the class loader; each asset needs <name>.json here and may
     * have a <name>.bp beside it.
     */
    private static final String ASSET_PATH = "assets/dbtools/polytool/assets/";

    // Asset file names (without extension)
    private static final String[] ASSET_NAMES = {
        "poly_asset_empty",
        "poly_asset_outer_edge",
        "poly_asset_full_edge",
        "poly_asset_diagonal",
        "poly_asset_inner_edge",
        "poly_asset_full"
    };

    // Marching Squares table: maps corner config (0-15) to asset name and rotation
    // Corner config bits: NW=1, NE=2, SW=4, SE=8
    private static final MarchingSquaresEntry[] MARCHING_SQUARES_TABLE = new MarchingSquaresEntry[16];

    /**
     * rotation counts quarter turns (0 to 3) and is passed unchanged to PolyModule; the table
     * comments read 1 as 90° and 3 as 270°.
     */
    @Environment(EnvType.CLIENT)
    public record MarchingSquaresEntry(String assetName, int rotation) {}

    /**
     * Keyed by the asset file name from ASSET_NAMES, which is also the string stored in the table
     * entries, so a table entry resolves only while both spellings match exactly. Assets that
     * failed to load are simply absent.
     */
    private final Map<String, PolyModuleDefinition> definitions = new HashMap<>();
    /**
     * Guards initialize() against reloading; it is set even when some or all assets failed.
     */
    private boolean initialized = false;

    public PolyAssetRegistry() {
        // Rewrites the static table on every construction with identical entries, so several
        // registries all see the same contents.
        initializeMarchingSquaresTable();
    }

    /**
     * Each index is the sum of its filled corner bits; e.g. index 7 = NW(1)+NE(2)+SW(4) leaves
     * only SE empty and uses inner_edge unrotated. The two saddle cases, 6 and 9, both use the
     * diagonal asset and differ only by rotation 3 versus 0.
     */
    private void initializeMarchingSquaresTable() {
        // 0: No corners filled -> empty
        MARCHING_SQUARES_TABLE[0] = new MarchingSquaresEntry("poly_asset_empty", 0);
        // 1: NW filled -> outer_edge rotated 0° (NW corner)
        MARCHING_SQUARES_TABLE[1] = new MarchingSquaresEntry("poly_asset_outer_edge", 0);
        // 2: NE filled -> outer_edge rotated 270° (NE corner)
        MARCHING_SQUARES_TABLE[2] = new MarchingSquaresEntry("poly_asset_outer_edge", 3);
        // 3: NW+NE filled -> full_edge rotated 0° (north edge)
        MARCHING_SQUARES_TABLE[3] = new MarchingSquaresEntry("poly_asset_full_edge", 0);
        // 4: SW filled -> outer_edge rotated 90° (SW corner)
        MARCHING_SQUARES_TABLE[4] = new MarchingSquaresEntry("poly_asset_outer_edge", 1);
        // 5: NW+SW filled -> full_edge rotated 90° (west edge)
        MARCHING_SQUARES_TABLE[5] = new MarchingSquaresEntry("poly_asset_full_edge", 1);
        // 6: NE+SW filled -> diagonal (NE-SW diagonal)
        MARCHING_SQUARES_TABLE[6] = new MarchingSquaresEntry("poly_asset_diagonal", 3);
        // 7: NW+NE+SW filled -> inner_edge rotated 0° (missing SE)
        MARCHING_SQUARES_TABLE[7] = new MarchingSquaresEntry("poly_asset_inner_edge", 0);
        // 8: SE filled -> outer_edge rotated 180° (SE corner)
        MARCHING_SQUARES_TABLE[8] = new MarchingSquaresEntry("poly_asset_outer_edge", 2);
        // 9: NW+SE filled -> diagonal (NW-SE diagonal)
        MARCHING_SQUARES_TABLE[9] = new MarchingSquaresEntry("poly_asset_diagonal", 0);
        // 10: NE+SE filled -> full_edge rotated 270° (east edge)
        MARCHING_SQUARES_TABLE[10] = new MarchingSquaresEntry("poly_asset_full_edge", 3);
        // 11: NW+NE+SE filled -> inner_edge rotated 270° (missing SW)
        MARCHING_SQUARES_TABLE[11] = new MarchingSquaresEntry("poly_asset_inner_edge", 3);
        // 12: SW+SE filled -> full_edge rotated 180° (south edge)
        MARCHING_SQUARES_TABLE[12] = new MarchingSquaresEntry("poly_asset_full_edge", 2);
        // 13: NW+SW+SE filled -> inner_edge rotated 90° (missing NE)
        MARCHING_SQUARES_TABLE[13] = new MarchingSquaresEntry("poly_asset_inner_edge", 1);
        // 14: NE+SW+SE filled -> inner_edge rotated 180° (missing NW)
        MARCHING_SQUARES_TABLE[14] = new MarchingSquaresEntry("poly_asset_inner_edge", 2);
        // 15: All corners filled -> full
        MARCHING_SQUARES_TABLE[15] = new MarchingSquaresEntry("poly_asset_full", 0);
    }

    /**
     * Initializes the registry by loading all asset definitions and blueprints.
     */
    public void initialize() {
        // Later calls return immediately, so definitions are never reloaded or duplicated.
        if (initialized) {
            return;
        }

        LOGGER.info("Initializing PolyAssetRegistry...");

        // Assets load independently, so the registry can end up partly populated.
        for (String assetName : ASSET_NAMES) {
            try {
                // An exception from one asset is caught below and logged, and the loop moves on to
                // the next name.
                loadAsset(assetName);
            } catch (Exception e) {
                LOGGER.error("Failed to load poly asset: {}", assetName, e);
            }
        }

        // Set regardless of how many assets loaded; the logged count reports the actual number.
        initialized = true;
        LOGGER.info("PolyAssetRegistry initialized with {} assets", definitions.size());
    }

    /**
     * Loads an asset definition from JSON and its associated blueprint.
     */
    private void loadAsset(String assetName) {
        // e.g. "poly_asset_full" resolves to
        // "assets/dbtools/polytool/assets/poly_asset_full.json".
        String jsonPath = ASSET_PATH + assetName + ".json";

        InputStream jsonStream = getClass().getClassLoader().getResourceAsStream(jsonPath);
        // Without the JSON the asset is skipped entirely and no definition is registered.
        if (jsonStream == null) {
            LOGGER.warn("Could not find JSON for asset: {}", assetName);
            return;
        }

        JsonObject jsonObj;
        // try-with-resources closes the reader and, through it, the JSON stream. A parse failure
        // also skips the asset.
        try (InputStreamReader reader = new InputStreamReader(jsonStream, StandardCharsets.UTF_8)) {
            jsonObj = GSON.fromJson(reader, JsonObject.class);
        } catch (Exception e) {
            LOGGER.error("Failed to parse JSON for asset: {}", assetName, e);
            return;
        }

        // Built before the blueprint is read so the blueprint can be attached to it afterwards.
        PolyModuleDefinition definition = PolyModuleDefinition.fromJsonObject(jsonObj);

        // Load blueprint
        String bpPath = ASSET_PATH + assetName + ".bp";

        InputStream bpStream = getClass().getClassLoader().getResourceAsStream(bpPath);
        // Unlike the JSON, the blueprint is optional. A missing or unreadable .bp is only logged,
        // and the definition is still registered without it.
        if (bpStream != null) {
            try (bpStream) {
                Blueprint blueprint = BlueprintIo.readBlueprint(bpStream);
                definition.setBlueprint(blueprint);
                LOGGER.debug("Loaded blueprint for asset: {}", assetName);
            } catch (Exception e) {
                LOGGER.error("Failed to load blueprint for asset: {}", assetName, e);
            }
        } else {
            LOGGER.warn("Could not find blueprint for asset: {}", assetName);
        }

        // Reached only when the JSON was found and parsed.
        definitions.put(assetName, definition);
    }

    /**
     * Gets a module definition by asset name.
     * @param assetName The asset name (e.g., "poly_asset_empty")
     * @return The definition, or null if not found
     */
    @Nullable
    public PolyModuleDefinition getDefinition(String assetName) {
        // Null for names not in ASSET_NAMES, for assets that failed to load, and for every name
        // before initialize().
        return definitions.get(assetName);
    }

    /**
     * Gets all loaded definitions.
     */
    public Map<String, PolyModuleDefinition> getDefinitions() {
        // Returns the live internal map, so changes made by callers alter the registry itself.
        return definitions;
    }

    /**
     * Gets the Marching Squares entry for a given corner configuration.
     * @param cornerConfig Bitmask where NW=1, NE=2, SW=4, SE=8 (filled corners)
     * @return The Marching Squares entry with asset name and rotation
     */
    public MarchingSquaresEntry getMarchingSquaresEntry(int cornerConfig) {
        // Out-of-range input falls back to the empty entry instead of throwing; e.g. 16 or -1 both
        // yield poly_asset_empty with rotation 0.
        if (cornerConfig < 0 || cornerConfig > 15) {
            return MARCHING_SQUARES_TABLE[0];
        }
        return MARCHING_SQUARES_TABLE[cornerConfig];
    }

    /**
     * Creates a module for a given corner configuration.
     * @param cornerConfig Bitmask where NW=1, NE=2, SW=4, SE=8 (filled corners)
     * @return A new PolyModule with the correct asset and rotation, or null if asset not found
     */
    @Nullable
    public PolyModule createModuleForConfiguration(int cornerConfig) {
        MarchingSquaresEntry entry = getMarchingSquaresEntry(cornerConfig);
        PolyModuleDefinition definition = getDefinition(entry.assetName());

        // Happens when the entry's asset failed to load or initialize() has not run yet.
        if (definition == null) {
            return null;
        }

        // Each call builds a fresh module from the table rotation, with false for both trailing
        // flags.
        return new PolyModule(definition, entry.rotation(), false, false);
    }

    /**
     * Calculates the corner configuration for a cell based on its neighbors.
     * This should be called with the 4 corner cells (main grid cells):
     * - NW: (x, 0, z)
     * - NE: (x+1, 0, z)
     * - SW: (x, 0, z+1)
     * - SE: (x+1, 0, z+1)
     *
     * @param nwFilled Whether the NW corner is filled
     * @param neFilled Whether the NE corner is filled
     * @param swFilled Whether the SW corner is filled
     * @param seFilled Whether the SE corner is filled
     * @return Corner configuration bitmask (0-15)
     */
    public static int calculateCornerConfig(boolean nwFilled, boolean neFilled, boolean swFilled, boolean seFilled) {
        // e.g. NW and SE filled gives 1|8 = 9, which the table maps to the diagonal asset with
        // rotation 0.
        int config = 0;
        if (nwFilled) config |= 1;
        if (neFilled) config |= 2;
        if (swFilled) config |= 4;
        if (seFilled) config |= 8;
        return config;
    }

    /**
     * Rotates a corner configuration 90° clockwise.
     * @param config Original corner config
     * @return Rotated corner config
     */
    public static int rotateCornerConfig90CW(int config) {
        // Rotate 90° CW: NW->NE, NE->SE, SE->SW, SW->NW
        // Original: NW=bit0, NE=bit1, SW=bit2, SE=bit3
        return ((config & 0x01) << 1) |  // NW -> NE
               ((config & 0x02) << 2) |  // NE -> SE
               ((config & 0x04) >> 2) |  // SW -> NW
               ((config & 0x08) >> 1);   // SE -> SW
    }

    public boolean isInitialized() {
        return initialized;
    }
}
