/*
 * Opens the native folder picker without blocking the caller and returns a future that completes
 * with the chosen path, or with null on cancel or any error. The future is never completed
 * exceptionally. The picker runs on a single daemon worker thread, or on macOS is handed to
 * class_310.method_1551().method_20493. The native library is initialised once, on first use.
 */
package com.meltelor.dbtools.client.Utils;

import com.moulberry.axiom.utils.AsyncFileDialogs;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.nfd.NativeFileDialog;

@Environment(EnvType.CLIENT)
public final class FolderDialog {
    /**
     * A single thread means dialogs opened back to back run one after another. Because it is a
     * daemon thread, it does not keep the JVM running.
     */
    private static final ExecutorService DIALOG_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DBTools Folder Dialog");
        thread.setDaemon(true);
        return thread;
    });

    private static boolean initializedNfd = false;

    private FolderDialog() {
    }

    public static CompletableFuture<String> open(String defaultPath) {
        CompletableFuture<String> future = new CompletableFuture<>();
        Runnable dialog = () -> {
            try {
                if (!initializedNfd) {
                    // The flag is set before NFD_Init, so a failing init is not attempted again on
                    // later calls.
                    initializedNfd = true;
                    NativeFileDialog.NFD_Init();
                }
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer buffer = stack.callocPointer(1);
                    if (NativeFileDialog.NFD_PickFolder(buffer, AsyncFileDialogs.filter(defaultPath)) == NativeFileDialog.NFD_OKAY) {
                        // The path string is copied out before NFD_FreePath releases the native
                        // buffer, so these two lines must stay in this order.
                        future.complete(buffer.getStringUTF8(0));
                        NativeFileDialog.NFD_FreePath(buffer.get(0));
                    } else {
                        future.complete(null);
                    }
                }
            } catch (Throwable throwable) {
                // Catching Throwable and completing with null means the returned future always
                // finishes, so callers waiting on it do not hang.
                throwable.printStackTrace();
                future.complete(null);
            }
        };

        // macOS needs the native dialog on the main thread
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac")) {
            class_310.method_1551().method_20493(dialog);
        } else {
            DIALOG_THREAD.submit(dialog);
        }
        return future;
    }
}
