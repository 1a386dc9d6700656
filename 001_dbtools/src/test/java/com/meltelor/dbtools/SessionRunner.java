/*
 * Test helper: runs a session script through the stand-in launcher (entrypoints, mixins, frames) in a
 * fresh JVM on the test class path, and hands back what it printed. A fresh JVM per session, because
 * Mixin and the stand-in game keep global state.
 */
package com.meltelor.dbtools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public final class SessionRunner {
    /** Exit code, standard output (what the session printed) and standard error (logs, the error). */
    public record Result(int exitCode, String out, String err) {
    }

    private SessionRunner() {
    }

    /** Runs the script in a new temporary game directory; a failed session fails the test. */
    public static String run(String script) {
        try {
            return run(Files.createTempDirectory("session"), script);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the script with that game directory (also the working directory); a failed session fails the test. */
    public static String run(Path gameDir, String script) {
        Result r = start(gameDir, script);
        if (r.exitCode() != 0) {
            throw new AssertionError("session failed (exit " + r.exitCode() + "):\n" + r.err() + "\n--- printed:\n" + r.out());
        }
        return r.out();
    }

    /** Runs the script and returns whatever came of it, failed or not. */
    public static Result start(Path gameDir, String script) {
        try {
            Files.createDirectories(gameDir);
            Path file = Files.createTempFile("session", ".session");
            Path out = Files.createTempFile("session", ".out");
            Path err = Files.createTempFile("session", ".err");
            Files.writeString(file, script, StandardCharsets.UTF_8);
            String cp = Arrays.stream(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                    .split(File.pathSeparator)).map(e -> Path.of(e).toAbsolutePath().toString())
                    .collect(Collectors.joining(File.pathSeparator));
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dstandin.gameDir=" + gameDir.toAbsolutePath(), "-cp", cp, "standin.Launcher", file.toString())
                    .directory(gameDir.toFile())
                    .redirectOutput(out.toFile())
                    .redirectError(err.toFile())
                    .start();
            if (!p.waitFor(5, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new AssertionError("session still running after 5 minutes:\n" + Files.readString(out));
            }
            Result r = new Result(p.exitValue(), Files.readString(out), Files.readString(err));
            for (Path f : new Path[] {file, out, err}) {
                Files.delete(f);
            }
            return r;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
