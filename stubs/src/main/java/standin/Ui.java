// Stand-in for the user's hands and eyes on the ImGui bundled with Axiom (imgui.moulberry92): the
// queue of the session's inputs (set, click, keys, node-editor gestures) and the text each frame drew.
// Holds only what the session and the ImGui stand-in call.
package standin;

import imgui.moulberry92.ImGui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Records what the ImGui stand-in draws as lines of text ("[kind] label = value", indented by
 * nesting) and holds the session's inputs until the widget they name is drawn.
 */
public final class Ui {

    /** A queued input: values for a set, null for a click with the given mouse button. */
    public record Input(String label, String[] values, int button) {
        @Override
        public String toString() {
            return values == null ? (button == 0 ? "click " : "click(" + button + ") ") + label
                    : "set " + label + " " + String.join(" ", values);
        }
    }

    private static final List<Input> inputs = new ArrayList<>();
    private static final List<long[]> editorOps = new ArrayList<>();
    private static final List<String> editorVerbs = new ArrayList<>();
    private static final List<String> queuedChords = new ArrayList<>();
    private static final Set<Integer> keysPressed = new HashSet<>();
    private static boolean ctrl, shift;
    private static float mouseX, mouseY;

    private static StringBuilder frame = new StringBuilder();
    private static String lastScreen = "";
    private static int depth;
    private static boolean sameLine;

    private Ui() {
    }

    // ---- the session's side ----

    /** The next widget drawn with that label takes these values and reports a change. */
    public static void queueSet(String label, String... values) {
        inputs.add(new Input(label, values, 0));
    }

    /** The next button, menu item, selectable, checkbox, radio, tab, tree node or menu with that label is pressed. */
    public static void queueClick(String label) {
        inputs.add(new Input(label, null, 0));
    }

    /** A key chord pressed during the next frame, e.g. "Enter", "Ctrl+C", "Ctrl+Shift+V" (letters, digits, Tab, arrows Left/Right/Up/Down, Delete, Backspace, Space, Enter, Escape, KeypadEnter). */
    public static void queueKey(String chord) {
        for (String part : chord.split("\\+")) {
            if (!isModifier(part) && keyCode(part) < 0) {
                throw new IllegalArgumentException("unknown ImGui key: " + part);
            }
        }
        queuedChords.add(chord);
    }

    /**
     * A gesture on the node editor's canvas, taken by the next editor that draws:
     * "link A B" (drag from pin A to pin B), "drop P" (drag from pin P into empty space),
     * "select ID..." (select these nodes/groups; none clears), "delete [ID...]" (the ids, or the
     * selection), "menu [ID]" (right click a node/group/link, or the background without id),
     * "doubleclick ID".
     */
    public static void queueEditor(String verb, long... ids) {
        editorVerbs.add(verb.toLowerCase(Locale.ROOT));
        editorOps.add(ids);
    }

    /** Moves the mouse (screen coordinates ImGui reports). */
    public static void setMouse(float x, float y) {
        mouseX = x;
        mouseY = y;
    }

    public static void newFrame() {
        frame = new StringBuilder();
        depth = 0;
        sameLine = false;
        keysPressed.clear();
        ctrl = shift = false;
        for (String chord : queuedChords) {
            for (String part : chord.split("\\+")) {
                switch (part.toLowerCase(Locale.ROOT)) {
                    case "ctrl", "control" -> ctrl = true;
                    case "shift" -> shift = true;
                    default -> keysPressed.add(keyCode(part));
                }
            }
        }
        queuedChords.clear();
        ImGui.standinNewFrame();
    }

    public static void endFrame() {
        ImGui.standinEndFrame();
        lastScreen = frame.toString();
        keysPressed.clear();
        ctrl = shift = false;
    }

    /** The text drawn in the last frame, one widget a line. */
    public static String screen() {
        return lastScreen;
    }

    /** The inputs no widget has taken yet, one a line (empty when none). */
    public static String pending() {
        StringBuilder sb = new StringBuilder();
        inputs.forEach(i -> sb.append(i).append('\n'));
        for (int i = 0; i < editorVerbs.size(); i++) {
            sb.append("editor ").append(editorVerbs.get(i));
            for (long id : editorOps.get(i)) {
                sb.append(' ').append(id);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    // ---- the ImGui stand-in's side ----

    /**
     * Takes the first queued input of the wanted kind (set when {@code set}, else a click with
     * {@code button}) whose label is the item's visible label or full label, optionally followed
     * by "@n" for the n-th item with that visible label in the frame; "##id" matches a label
     * ending in that id.
     */
    public static Input take(String visible, String full, int occurrence, boolean set, int button) {
        for (Iterator<Input> it = inputs.iterator(); it.hasNext(); ) {
            Input in = it.next();
            if ((in.values != null) != set || !set && in.button != button) {
                continue;
            }
            if (matches(in.label, visible, full, occurrence)) {
                it.remove();
                return in;
            }
        }
        return null;
    }

    private static boolean matches(String label, String visible, String full, int occurrence) {
        int hash = full.indexOf("##");
        if (label.equals(visible) || label.equals(full) || hash > 0 && label.equals(full.substring(hash))) {
            return true;
        }
        int at = label.lastIndexOf('@');
        if (at < 0 || !label.substring(at + 1).matches("\\d+")) {
            return false;
        }
        String base = label.substring(0, at);
        return (base.equals(visible) || base.equals(full)) && Integer.parseInt(label.substring(at + 1)) == occurrence;
    }

    /** Puts an input first in the queue (a combo passes its set on to its item). */
    public static void queueFirst(Input input) {
        inputs.add(0, input);
    }

    /** Drops that input if no widget took it; true when it was still queued. */
    public static boolean cancel(Input input) {
        return inputs.removeIf(i -> i == input);
    }

    /** Takes the first queued node-editor gesture with that verb, or null. */
    public static long[] takeEditor(String verb) {
        int i = editorVerbs.indexOf(verb);
        if (i < 0) {
            return null;
        }
        editorVerbs.remove(i);
        return editorOps.remove(i);
    }

    /** The first queued node-editor gesture with that verb, left in the queue, or null. */
    public static long[] peekEditor(String verb) {
        int i = editorVerbs.indexOf(verb);
        return i < 0 ? null : editorOps.get(i);
    }

    /** Writes "[kind] text" on a new line (or on the current one after sameLine). */
    public static void line(String kind, String text) {
        String item = "[" + kind + "]" + (text.isEmpty() ? "" : " " + text.replace("\n", "\n" + "  ".repeat(depth + 1)));
        if (sameLine && frame.length() > 0) {
            frame.setLength(frame.length() - 1);
            frame.append("  ").append(item).append('\n');
        } else {
            frame.append("  ".repeat(depth)).append(item).append('\n');
        }
        sameLine = false;
    }

    public static void sameLine() {
        sameLine = true;
    }

    public static void indent(int levels) {
        depth = Math.max(0, depth + levels);
        sameLine = false;
    }

    public static boolean keyPressed(int key) {
        return keysPressed.contains(key);
    }

    public static boolean ctrl() {
        return ctrl;
    }

    public static boolean shift() {
        return shift;
    }

    public static float mouseX() {
        return mouseX;
    }

    public static float mouseY() {
        return mouseY;
    }

    private static boolean isModifier(String part) {
        return switch (part.toLowerCase(Locale.ROOT)) {
            case "ctrl", "control", "shift" -> true;
            default -> false;
        };
    }

    /** ImGuiKey numbers (named keys start at 512). */
    private static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.length() == 1 && n.charAt(0) >= 'a' && n.charAt(0) <= 'z') {
            return 546 + n.charAt(0) - 'a';
        }
        if (n.length() == 1 && n.charAt(0) >= '0' && n.charAt(0) <= '9') {
            return 536 + n.charAt(0) - '0';
        }
        return switch (n) {
            case "tab" -> 512;
            case "left" -> 513;
            case "right" -> 514;
            case "up" -> 515;
            case "down" -> 516;
            case "delete" -> 522;
            case "backspace" -> 523;
            case "space" -> 524;
            case "enter" -> 525;
            case "escape" -> 526;
            case "keypadenter" -> 627;
            default -> -1;
        };
    }
}
