/*
 * Gathers thin, stateless wrappers over game methods and constants, so callers use one local
 * method or field instead of the game's members directly.
 */
package com.meltelor.dbtools.client.Utils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2487;
import net.minecraft.class_2544;
import net.minecraft.class_2561;
import net.minecraft.class_2746;
import net.minecraft.class_2754;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4778;

@Environment(EnvType.CLIENT)
public class VersionUtilsClient {

    public static class_2960 identifier(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }

    /**
     * Returns whatever method_10562 gives for key; it does no null or presence handling of its
     * own.
     */
    public static class_2487 getCompoundOrEmpty(class_2487 tag, String key) {
        return tag.method_10562(key);
    }

    /**
     * Aliases of class_2544 properties, named by the direction each one is assigned to. Four are
     * class_2754<class_4778> and WALL_UP is a class_2746.
     */
    public static final class_2754<class_4778> WALL_NORTH = class_2544.field_22157;
    public static final class_2754<class_4778> WALL_SOUTH = class_2544.field_22158;
    public static final class_2754<class_4778> WALL_EAST = class_2544.field_22156;
    public static final class_2754<class_4778> WALL_WEST = class_2544.field_22159;
    public static final class_2746 WALL_UP = class_2544.field_11717;

    public static void sendMessage(String message, class_124 chatFormatting) {
        // Builds a class_2561 from the plain string, applies chatFormatting through method_27692,
        // and passes the result to method_44811 with null for both remaining arguments.
        class_310.method_1551().field_1705.method_1743().method_44811(class_2561.method_43470(message).method_27692(chatFormatting), null, null);
    }

}
