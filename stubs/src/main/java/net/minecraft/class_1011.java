// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// NativeImage: ABGR pixels; PNG in and out through javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width, height;
    private final int[] abgr;

    public class_1011(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.abgr = new int[width * height];
    }


    /**
     * No bounds check, unlike Minecraft, which throws for a pixel outside the image.
     */
    public int method_4315(int x, int y) {
        return abgr[x + y * width];
    }

    public void method_4305(int x, int y, int color) {
        abgr[x + y * width] = color;
    }

    /** Reads a PNG. */
    public static class_1011 method_4324(ByteBuffer buffer) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("not a PNG image");
        class_1011 out = new class_1011(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) out.method_4305(x, y, swap(img.getRGB(x, y)));
        return out;
    }

    /** Writes the image as PNG bytes. */
    public byte[] method_24036() throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) img.setRGB(x, y, swap(method_4315(x, y)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** ARGB <-> ABGR: swaps the red and blue bytes. */
    private static int swap(int c) {
        return (c & 0xFF00FF00) | (c & 0xFF) << 16 | (c >> 16 & 0xFF);
    }

    /**
     * Frees nothing, unlike Minecraft, which releases the native pixel memory.
     */
    @Override
    public void close() {
    }
}
