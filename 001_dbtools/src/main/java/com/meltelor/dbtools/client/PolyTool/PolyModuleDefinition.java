package com.meltelor.dbtools.client.PolyTool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.moulberry.axiom.blueprint.Blueprint;

import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Defines a module for procedural building generation.
 * Each module has:
 * - An optional runtime reference to an Axiom blueprint
 * - A corner mask
 * - Socket types for each face
 *   Sockets are stored in the module's unrotated orientation; rotation is applied
 *   when a socket is queried via {@link #getSocketForFace(PolyCellFace, int)}.
 * - Weight for weighted random selection
 * - Allowed rotations for horizontal rotation
 * 
 * Socket names follow the rules in {@link PolySocket}:
 * - empty: No connection (air) - can only connect to "empty"
 * - any: Universal connection - compatible with all other socket types
 * - names ending in _s: Symmetric - connect to any socket with the same base name
 * - names ending in _f/_b: Asymmetric - front connects to back of the same base name
 */
public class PolyModuleDefinition {
    
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    private final String name;
    private final int cornerMask;
    private final EnumMap<PolyCellFace, String> sockets;
    private final double weight;
    private final boolean rotatable;
    private final int[] allowedRotations;
    
    // Runtime-only reference to actual blueprint (not serialized)
    @Nullable
    private Blueprint blueprint;
    
    public PolyModuleDefinition(String name) {
        this(name, 0);
    }
    
    public PolyModuleDefinition(String name, int cornerMask) {
        this.name = name;
        this.cornerMask = cornerMask;
        this.sockets = new EnumMap<>(PolyCellFace.class);
        this.weight = 1.0;
        this.rotatable = true;
        this.allowedRotations = new int[]{0, 1, 2, 3};
        
        // Default all sockets to "empty"
        for (PolyCellFace face : PolyCellFace.values()) {
            sockets.put(face, "empty");
        }
    }
    
    public PolyModuleDefinition(String name, int cornerMask, EnumMap<PolyCellFace, String> sockets, 
                                double weight, boolean rotatable, int[] allowedRotations) {
        this.name = name;
        this.cornerMask = cornerMask;
        this.sockets = sockets;
        this.weight = weight;
        this.rotatable = rotatable;
        this.allowedRotations = allowedRotations;
    }
    
    /**
     * Loads a module definition from JSON
     */
    public static PolyModuleDefinition fromJson(String json) {
        JsonObject obj = GSON.fromJson(json, JsonObject.class);
        return fromJsonObject(obj);
    }
    
    /**
     * Creates a module definition from a JsonObject
     */
    public static PolyModuleDefinition fromJsonObject(JsonObject obj) {
        String name = obj.has("name") ? obj.get("name").getAsString() : "unnamed";
        int cornerMask = obj.has("cornerMask") ? obj.get("cornerMask").getAsInt() : 0;
        
        EnumMap<PolyCellFace, String> sockets = new EnumMap<>(PolyCellFace.class);
        if (obj.has("sockets")) {
            JsonObject socketsObj = obj.getAsJsonObject("sockets");
            for (PolyCellFace face : PolyCellFace.values()) {
                String faceName = face.getSerializedName();
                if (socketsObj.has(faceName)) {
                    sockets.put(face, socketsObj.get(faceName).getAsString());
                } else {
                    sockets.put(face, "empty");
                }
            }
        } else {
            for (PolyCellFace face : PolyCellFace.values()) {
                sockets.put(face, "empty");
            }
        }
        
        double weight = obj.has("weight") ? obj.get("weight").getAsDouble() : 1.0;
        boolean rotatable = !obj.has("rotatable") || obj.get("rotatable").getAsBoolean();
        
        int[] allowedRotations;
        if (obj.has("allowedRotations")) {
            JsonArray arr = obj.getAsJsonArray("allowedRotations");
            allowedRotations = new int[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                allowedRotations[i] = arr.get(i).getAsInt();
            }
        } else {
            allowedRotations = rotatable ? new int[]{0, 1, 2, 3} : new int[]{0};
        }
        
        return new PolyModuleDefinition(name, cornerMask, sockets, weight, rotatable, allowedRotations);
    }
    
    /**
     * Serializes this definition to JSON
     */
    public String toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", name);
        obj.addProperty("cornerMask", cornerMask);
        
        JsonObject socketsObj = new JsonObject();
        for (Map.Entry<PolyCellFace, String> entry : sockets.entrySet()) {
            socketsObj.addProperty(entry.getKey().getSerializedName(), entry.getValue());
        }
        obj.add("sockets", socketsObj);
        
        obj.addProperty("weight", weight);
        obj.addProperty("rotatable", rotatable);
        
        JsonArray rotArr = new JsonArray();
        for (int rot : allowedRotations) {
            rotArr.add(rot);
        }
        obj.add("allowedRotations", rotArr);
        
        return GSON.toJson(obj);
    }
    
    /**
     * Creates a default module definition for a new cell
     */
    public static PolyModuleDefinition createDefault(String name) {
        PolyModuleDefinition def = new PolyModuleDefinition(name);
        // Set all sockets to "any" (universal connection) by default
        for (PolyCellFace face : PolyCellFace.values()) {
            def.setSocket(face, "any");
        }
        return def;
    }
    
    /**
     * Gets the socket for a face after rotating the module by the given rotation.
     * The stored sockets are unrotated; this method returns the socket showing
     * at the given face in world space.
     * 
     * @param face The face in world/rotated space
     * @param rotation The horizontal rotation applied to the module
     * @return The socket showing at that face after rotation
     */
    public String getSocketForFace(PolyCellFace face, int rotation) {
        if (face == PolyCellFace.UP || face == PolyCellFace.DOWN) {
            // Vertical faces don't change with horizontal rotation
            return sockets.get(face);
        }
        
        // For horizontal faces, we need to find which original face rotates to this face
        // If world face X shows original face Y, then Y must rotate to X
        // Y = rotate(X) by -rotation
        PolyCellFace originalFace = face.rotateY(-rotation);
        return sockets.get(originalFace);
    }
    
    // Getters
    public String getName() { return name; }
    public int getCornerMask() { return cornerMask; }
    public String getSocket(PolyCellFace face) { return sockets.get(face); }
    public void setSocket(PolyCellFace face, String socket) { sockets.put(face, socket); }
    public EnumMap<PolyCellFace, String> getSockets() { return sockets; }
    public double getWeight() { return weight; }
    public boolean isRotatable() { return rotatable; }
    public int[] getAllowedRotations() { return allowedRotations; }
    
    @Nullable
    public Blueprint getBlueprint() { return blueprint; }
    public void setBlueprint(@Nullable Blueprint blueprint) { this.blueprint = blueprint; }
    public boolean hasBlueprint() { return blueprint != null; }
}
