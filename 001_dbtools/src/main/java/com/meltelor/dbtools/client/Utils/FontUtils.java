/*
 * Reads an icon font file bundled on the classpath into a byte array, and keeps an ImFont handle
 * for callers to get.
 */
package com.meltelor.dbtools.client.Utils;

import com.meltelor.dbtools.client.DBToolsClient;

import imgui.moulberry92.ImFont;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class FontUtils {

    private static byte[] loadFont() {
        try {
            // The name is resolved through the client class's loader, so it is a path from the
            // classpath root.
            InputStream is = DBToolsClient.class.getClassLoader().getResourceAsStream(fontName);
            if (is == null) {
                // An absent resource becomes a MissingResourceException rather than a null result.
                throw new MissingResourceException("Missing font: " + fontName, "Font", "");
            } else {
                return is.readAllBytes();
            }
        } catch (IOException e) {
            // Read errors are wrapped unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static final String fontName = "dbtools_icons.ttf";

    private static ImFont icons;

    public static void initializeIcons() {
    }

    public static ImFont getIcons() {
        return icons;
    }
}
