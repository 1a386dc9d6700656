// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// MinecraftClient: the single client with its world, player, window and game directory, and the frame.
package net.minecraft;

import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.hooks.WorldRenderHook;
import com.moulberry.axiom.render.AxiomWorldRenderContext;
import java.io.File;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    /** The game directory: system property standin.gameDir, default "run". */
    public final File field_1697 = new File(System.getProperty("standin.gameDir", "run"));
    public class_638 field_1687 = new class_638();
    public class_746 field_1724 = new class_746();
    public class_437 field_1755;
    public final class_329 field_1705 = new class_329();
    public final class_312 field_1729 = new class_312();
    public final class_327 field_1772 = new class_327();
    private final class_1041 window = new class_1041();
    private final class_4184 camera = new class_4184();
    private final class_1144 soundManager = new class_1144();
    private final class_3300 resourceManager = new class_3304();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    /** The loading overlay: never shown. */
    public class_4071 method_18506() {
        return null;
    }

    public class_1297 method_1560() {
        return field_1724;
    }

    /** Runs a task on the game thread; the stand-in has one thread, so it runs now. */
    public void method_20493(Runnable task) {
        task.run();
    }

    /**
     * One frame: the tick listeners (which drain the key mappings' presses), the world render
     * hook, the open screen, then the editor overlay, all inside one ImGui frame.
     */
    public void method_1523(boolean tick) {
        standin.Ui.newFrame();
        com.moulberry.axiom.render.regions.ChunkedBlockRegion.standinNewFrame();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        WorldRenderHook.renderHook(new AxiomWorldRenderContext(new class_4587(), camera.method_19326(), System.nanoTime()));
        if (field_1755 != null) {
            int mx = (int) (field_1729.method_1603() * window.method_4486() / window.method_4480());
            int my = (int) (field_1729.method_1604() * window.method_4502() / window.method_4507());
            field_1755.method_25394(new class_332(), mx, my, 1f);
        }
        EditorUI.drawOverlayInternal();
        standin.Ui.endFrame();
    }
}
