// Stand-in for Axiom (com.moulberry.axiom.utils.AsyncFileDialogs): holds only what the mod and the
// stand-in session call. File and folder dialogs answer with the path the session queued, or with
// null (cancelled) when none is queued.
package com.moulberry.axiom.utils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;

public class AsyncFileDialogs {
    private static final Deque<String> ANSWERS = new ArrayDeque<>();

    public static CompletableFuture<String> openFolderDialog(String defaultPath) {
        return CompletableFuture.completedFuture(ANSWERS.poll());
    }

    public static CompletableFuture<String> openFileDialog(String defaultPath, String description, String[] extensions) {
        return CompletableFuture.completedFuture(ANSWERS.poll());
    }

    /** The default path as a native dialog takes it: null when blank. */
    public static String filter(String defaultPath) {
        return defaultPath == null || defaultPath.isBlank() ? null : defaultPath;
    }

    // Stand-in member for the launcher's session

    /** Queues the answer of the next file or folder dialog. */
    public static void standinAnswer(String path) {
        ANSWERS.add(path);
    }
}
