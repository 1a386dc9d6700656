// Stand-in for Fabric Loader and the game (session part): runs on the launcher's class loader, after
// the mixins are in place. Holds only what starting the mod and running a session script needs.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.moulberry.axiom.UserAction;
import com.moulberry.axiom.clipboard.Clipboard;
import com.moulberry.axiom.custom_blocks.CustomBlockState;
import com.moulberry.axiom.custom_blocks.ServerCustomBlocks;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.screen.SwitchHotbarScreen;
import com.moulberry.axiom.world_modification.HistoryEntry;
import com.moulberry.axiom.tools.ToolManager;
import com.moulberry.axiom.utils.AsyncFileDialogs;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Calls the mod's `main` then `client` entrypoints, starts the editor, then runs the session
 * script (README, "Run": the session commands) and prints what the user would see.
 */
public final class Session {
    /** What the session prints, in UTF-8 whatever the locale. */
    private static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    private Session() {
    }

    /** args[0]: the session script. Throws with "line N: ..." on an unknown command or a failing one. */
    public static void run(String[] args) throws Exception {
        if (args.length != 1) {
            throw new IllegalArgumentException("usage: standin.Launcher SESSIONFILE");
        }
        List<String> lines = Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8);
        start();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                command(line);
            } catch (Exception | Error e) {
                throw new SessionError("line " + (i + 1) + " (" + line + "): " + e, e);
            }
        }
        String pending = Ui.pending();
        if (!pending.isEmpty()) {
            throw new SessionError("inputs no widget took: " + pending.strip().replace("\n", "; "), null);
        }
        out.flush();
    }

    /** Fabric's part: the entrypoints named in fabric.mod.json, then the editor's start. */
    private static void start() throws Exception {
        JsonObject mod;
        // Only the first fabric.mod.json that the class loader finds is read, so entrypoints come
        // from that one mod here; Fabric Loader gathers entrypoints from the metadata of every mod
        // it loads.
        try (InputStream in = Session.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (Object o : entrypoints(mod, "main")) {
            ((ModInitializer) o).onInitialize();
        }
        for (Object o : entrypoints(mod, "client")) {
            ((ClientModInitializer) o).onInitializeClient();
        }
        EditorUI.initFonts("default");
    }

    private static List<Object> entrypoints(JsonObject mod, String kind) throws Exception {
        List<Object> result = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all != null && all.has(kind)) {
            for (JsonElement e : all.getAsJsonArray(kind)) {
                // An object entry contributes only its "value" here, and any "adapter" field is
                // ignored, unlike Fabric, which hands the entry to the named language adapter.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                // Every name is loaded as a class and built through its no-argument constructor.
                // Fabric's default adapter also accepts "Class::member" for a static field or
                // method; Class.forName cannot resolve such a name, so it throws here.
                result.add(Class.forName(name, true, Session.class.getClassLoader()).getDeclaredConstructor().newInstance());
            }
        }
        return result;
    }

    private static void command(String line) throws Exception {
        List<String> t = tokens(line);
        String name = t.get(0);
        String rest = line.substring(name.length()).strip();
        if (rest.length() >= 2 && rest.startsWith("\"") && rest.endsWith("\"")) {
            rest = rest.substring(1, rest.length() - 1);
        }
        switch (name) {
            case "tool" -> {
                if (ToolManager.standinSelect(need(rest)) == null) {
                    throw new IllegalArgumentException("no tool whose name contains " + rest);
                }
            }
            case "look" -> {
                if (t.size() != 4 && t.size() != 5) {
                    throw new IllegalArgumentException("usage: look <x> <y> <z> [north|south|east|west]");
                }
                int[] p = ints(t, 1, 3);
                // Eye 5 blocks above the block's top face, looking straight down; or 5 blocks out
                // from the named side face, level with the block's centre, looking at it.
                float yaw = switch (t.size() == 4 ? "up" : t.get(4)) {
                    case "up", "north" -> 0f;
                    case "south" -> 180f;
                    case "east" -> 90f;
                    case "west" -> -90f;
                    default -> throw new IllegalArgumentException("no side face " + t.get(4));
                };
                double fx = Math.round(Math.sin(Math.toRadians(yaw))), fz = -Math.round(Math.cos(Math.toRadians(yaw)));
                if (t.size() == 4) {
                    class_310.method_1551().field_1724.standinLook(p[0] + 0.5, p[1] + 6.0, p[2] + 0.5, 0f, 90f);
                } else {
                    class_310.method_1551().field_1724.standinLook(p[0] + 0.5 + 5.5 * fx, p[1] + 0.5, p[2] + 0.5 + 5.5 * fz, yaw, 0f);
                }
            }
            case "action" -> action(t);
            case "set" -> {
                if (t.size() < 3) {
                    throw new IllegalArgumentException("usage: set <label> <value...>");
                }
                Ui.queueSet(t.get(1), t.subList(2, t.size()).toArray(new String[0]));
            }
            case "click" -> Ui.queueClick(need(rest));
            case "key" -> class_304.standinPress(need(rest));
            // "imkey Ctrl+C": an ImGui key chord in the next frame; "editor <verb> [ids]": a node-editor gesture (Ui.queueEditor).
            case "imkey" -> Ui.queueKey(need(rest));
            case "editor" -> Ui.queueEditor(t.get(1), t.subList(2, t.size()).stream().mapToLong(Long::parseLong).toArray());
            case "file" -> AsyncFileDialogs.standinAnswer(Path.of(need(rest)).toAbsolutePath().toString());
            case "fill" -> fill(t);
            case "mouse" -> mouse(t);
            // "screen hotbar" opens Axiom's hotbar switch screen (as its key would); "screen" closes it.
            case "screen" -> class_310.method_1551().field_1755 = rest.equals("hotbar") ? new SwitchHotbarScreen() : null;
            case "clipboard" -> Clipboard.standinLoad(Path.of(need(rest)).toAbsolutePath());
            // "ring y 90": drag the rotation ring of the gizmo shown last by 90 degrees about y.
            case "ring" -> com.moulberry.axiom.gizmo.Gizmo.standinTurnRing(t.get(1), Float.parseFloat(t.get(2)));
            case "frames" -> {
                arity(t, 2, "frames <n>");
                int n = ints(t, 1, 1)[0];
                for (int i = 0; i < n; i++) {
                    // Background jobs (CompletableFuture.supplyAsync) finish before each frame, as
                    // they would over the many frames a user waits.
                    java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(5, java.util.concurrent.TimeUnit.MINUTES);
                    class_310.method_1551().method_1523(true);
                }
            }
            case "undo" -> out.println("undo: " + Objects.requireNonNullElse(HistoryEntry.standinUndo(), "nothing to undo"));
            case "redo" -> out.println("redo: " + Objects.requireNonNullElse(HistoryEntry.standinRedo(), "nothing to redo"));
            case "print" -> print(t);
            default -> throw new IllegalArgumentException("unknown command: " + name);
        }
    }

    private static void action(List<String> t) {
        if (t.size() < 2) {
            throw new IllegalArgumentException("usage: action <USER_ACTION> [arg]");
        }
        UserAction action = UserAction.valueOf(t.get(1));
        Object arg = null;
        if (action == UserAction.SCROLL) {
            // "action SCROLL <y>" or "action SCROLL <x> <y>": the wheel's steps.
            if (t.size() != 3 && t.size() != 4) {
                throw new IllegalArgumentException("usage: action SCROLL [<x>] <y>");
            }
            int[] v = ints(t, 2, t.size() - 2);
            arg = new UserAction.ScrollAmount(v.length > 1 ? v[0] : 0, v[v.length - 1]);
        } else if (t.size() > 2) {
            arg = String.join(" ", t.subList(2, t.size()));
        }
        ToolManager.callAction(action, arg);
    }

    /**
     * "mouse <x> <y> [<button> [up]]": moves the cursor to (x, y) in GUI pixels, then presses (held
     * until "up") or releases button 0/1/2 there: on the open screen, else in the world (the tool's action).
     */
    private static void mouse(List<String> t) {
        if (t.size() < 3 || t.size() > 5 || (t.size() == 5 && !t.get(4).equals("up"))) {
            throw new IllegalArgumentException("usage: mouse <x> <y> [<button> [up]]");
        }
        int[] p = ints(t, 1, t.size() > 3 ? 3 : 2);
        class_310 mc = class_310.method_1551();
        int scale = mc.method_22683().method_4480() / mc.method_22683().method_4486();
        Ui.setMouse(p[0] * scale, p[1] * scale);
        if (p.length == 3) {
            boolean down = t.size() == 4;
            ToolManager.standinSetMouseDown(p[2], down);
            if (mc.field_1755 != null) {
                if (down) mc.field_1755.method_25402(p[0], p[1], p[2]);
                else mc.field_1755.method_25406(p[0], p[1], p[2]);
            } else if (down) {
                ToolManager.callAction(List.of(UserAction.LEFT_MOUSE, UserAction.RIGHT_MOUSE, UserAction.MIDDLE_MOUSE).get(p[2]), null);
            }
        }
    }

    private static void fill(List<String> t) {
        arity(t, 8, "fill <x1> <y1> <z1> <x2> <y2> <z2> <block id>");
        int[] p = ints(t, 1, 6);
        class_2680 state = Blocks.state(t.get(7));
        class_638 world = class_310.method_1551().field_1687;
        for (int y = Math.min(p[1], p[4]); y <= Math.max(p[1], p[4]); y++) {
            for (int z = Math.min(p[2], p[5]); z <= Math.max(p[2], p[5]); z++) {
                for (int x = Math.min(p[0], p[3]); x <= Math.max(p[0], p[3]); x++) {
                    world.standinSet(new class_2338(x, y, z), state);
                }
            }
        }
    }

    private static void print(List<String> t) {
        String what = t.size() > 1 ? t.get(1) : "";
        class_638 world = class_310.method_1551().field_1687;
        switch (what) {
            // "print preview [box]": the blocks the last frame drew as previews (ChunkedBlockRegion.render).
            case "world", "preview" -> {
                boolean inWorld = what.equals("world");
                SortedMap<class_2338, class_2680> changes = inWorld ? world.standinChanges()
                        : com.moulberry.axiom.render.regions.ChunkedBlockRegion.standinDrawn();
                if (!inWorld && t.size() > 2) {
                    blocks(t, pos -> changes.getOrDefault(pos, class_2246.field_10124.method_9564()));
                    break;
                }
                String done = inWorld ? " blocks changed" : " blocks drawn";
                if (changes.isEmpty()) {
                    out.println(what + ": 0" + done);
                    break;
                }
                Map<String, Integer> counts = new TreeMap<>();
                int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
                int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
                changes.forEach((pos, state) -> {
                    counts.merge(Blocks.name(state), 1, Integer::sum);
                    int[] c = {pos.method_10263(), pos.method_10264(), pos.method_10260()};
                    for (int i = 0; i < 3; i++) {
                        min[i] = Math.min(min[i], c[i]);
                        max[i] = Math.max(max[i], c[i]);
                    }
                });
                out.println(what + ": " + changes.size() + done + ", bounds " + min[0] + " " + min[1] + " "
                        + min[2] + " to " + max[0] + " " + max[1] + " " + max[2]);
                counts.forEach((state, n) -> out.println("  " + n + " " + state));
            }
            case "blocks" -> blocks(t, world::method_8320);
            case "player" -> out.println("player: fly speed " + class_310.method_1551().field_1724.method_31549().method_7252());
            case "screen" -> {
                out.println("screen:");
                Ui.screen().lines().forEach(l -> out.println("  " + l));
            }
            default -> throw new IllegalArgumentException("usage: print world | print preview | print blocks <x1> <y1> <z1> <x2> <y2> <z2> | print screen | print player");
        }
    }

    /** "print blocks|preview <x1> <y1> <z1> <x2> <y2> <z2>": every non-air block in that box. */
    private static void blocks(List<String> t, java.util.function.Function<class_2338, class_2680> at) {
        arity(t, 8, "print " + t.get(1) + " <x1> <y1> <z1> <x2> <y2> <z2>");
        int[] p = ints(t, 2, 6);
        List<String> found = new ArrayList<>();
        for (int y = Math.min(p[1], p[4]); y <= Math.max(p[1], p[4]); y++) {
            for (int z = Math.min(p[2], p[5]); z <= Math.max(p[2], p[5]); z++) {
                for (int x = Math.min(p[0], p[3]); x <= Math.max(p[0], p[3]); x++) {
                    class_2680 state = at.apply(new class_2338(x, y, z));
                    if (!state.method_26215()) {
                        found.add("  " + x + " " + y + " " + z + " " + Blocks.name(state));
                    }
                }
            }
        }
        out.println(t.get(1) + " " + p[0] + " " + p[1] + " " + p[2] + " to " + p[3] + " " + p[4] + " " + p[5]
                + ": " + found.size() + " non-air");
        found.forEach(out::println);
    }

    /** Whitespace-separated tokens; "double quotes" keep spaces inside one token. */
    static List<String> tokens(String line) {
        List<String> result = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    result.add(cur.toString());
                }
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (quoted) {
            throw new IllegalArgumentException("unclosed quote");
        }
        if (any) {
            result.add(cur.toString());
        }
        return result;
    }

    private static void arity(List<String> t, int size, String usage) {
        if (t.size() != size) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    private static int[] ints(List<String> t, int from, int count) {
        int[] v = new int[count];
        for (int i = 0; i < count; i++) {
            v[i] = Integer.parseInt(t.get(from + i));
        }
        return v;
    }

    private static String need(String rest) {
        if (rest.isEmpty()) {
            throw new IllegalArgumentException("missing argument");
        }
        return rest;
    }

    /** A failed session line; the launcher prints the message and exits non-zero. */
    static final class SessionError extends RuntimeException {
        SessionError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Block ids to states and back, as the session reads and prints them. */
    static final class Blocks {
        private Blocks() {
        }

        /** "stone", "minecraft:oak_stairs[facing=east,half=top]": the block's default state with those values. */
        static class_2680 state(String text) {
            CustomBlockState state = ServerCustomBlocks.deserialize(text);
            if (state == null) {
                throw new IllegalArgumentException("not a block state (or a property or value its block lacks): " + text);
            }
            return state.getVanillaState();
        }

        /** "minecraft:oak_stairs[facing=east,half=top,...]" (properties by name). */
        static String name(class_2680 state) {
            return state.toString();
        }
    }
}
