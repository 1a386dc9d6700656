// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
// Widgets draw nothing: they write their label and value to standin.Ui's screen text and take the
// values and clicks the session queued there.
package imgui.moulberry92;

import imgui.moulberry92.type.ImBoolean;
import imgui.moulberry92.type.ImInt;
import imgui.moulberry92.type.ImString;
import standin.Ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Imitates the ImGui calls the mod makes without drawing anything. Each widget writes its kind,
 * label and value as a line of standin.Ui screen text. It reacts to clicks and values the session
 * queued there, not to mouse events as ImGui does. Layout queries answer fixed sizes instead of
 * measured ones. Open trees, menus, popups and selected tabs persist across frames, keyed by the
 * ID stack. standinNewFrame must run before each frame's widgets and standinEndFrame after it, so
 * that a window missing from the last frame counts as appearing.
 */
public class ImGui {

    private static final float CHAR_WIDTH = 7.0f;
    private static final float FONT_SIZE = 13.0f;
    private static final ImGuiIO IO = new ImGuiIO();
    private static final ImGuiStyle STYLE = new ImGuiStyle();
    private static final ImGuiViewport VIEWPORT = new ImGuiViewport();
    private static final ImDrawList DRAW_LIST = new ImDrawList();
    private static final ImFont DEFAULT_FONT = new ImFont("Default", FONT_SIZE);

    // Item state: the last widget drawn.
    private static String itemVisible = "";
    private static String itemFull = "";
    private static String itemKey = "";
    private static int itemOccurrence;
    private static boolean itemEdited;
    private static final boolean[] itemClicked = new boolean[3];
    private static final Map<String, Integer> occurrences = new HashMap<>();

    // Persistent state, keyed by the ID stack.
    private static final List<String> idStack = new ArrayList<>();
    private static final Set<String> openTrees = new HashSet<>();
    private static final Set<String> openMenus = new HashSet<>();
    private static final Set<String> openPopups = new HashSet<>();
    private static final Map<String, String> selectedTabs = new HashMap<>();
    private static Set<String> windowsBefore = new HashSet<>();
    private static Set<String> windowsNow = new HashSet<>();
    private static String focusedWindow = "";
    private static String focusedItem = "";
    private static boolean focusNextItem;
    private static Ui.Input comboClick;

    // Per-frame stacks.
    private static final Deque<String> windowStack = new ArrayDeque<>();
    private static final Deque<String> popupStack = new ArrayDeque<>();
    private static final Deque<String> tabBarStack = new ArrayDeque<>();
    private static final Deque<ImFont> fontStack = new ArrayDeque<>();
    private static int menuDepth;
    private static int disabled;
    private static int hidden;
    private static float cursorX, cursorY;

    // ---- frame (called by standin.Ui) ----

    public static void standinNewFrame() {
        occurrences.clear();
        idStack.clear();
        windowStack.clear();
        popupStack.clear();
        tabBarStack.clear();
        fontStack.clear();
        menuDepth = disabled = hidden = 0;
        windowsNow = new HashSet<>();
        itemVisible = itemFull = itemKey = "";
    }

    public static void standinEndFrame() {
        windowsBefore = windowsNow;
    }

    // ---- items ----

    /** The part before "##", or the whole label when that part is empty or an icon glyph. */
    private static String visible(String label) {
        int i = label.indexOf("##");
        String v = i < 0 ? label : label.substring(0, i);
        return v.isEmpty() || v.chars().anyMatch(c -> c >= 0xE000 && c <= 0xF8FF) ? label : v;
    }

    private static String idOf(String label) {
        int i = label.indexOf("###");
        return i < 0 ? label : label.substring(i);
    }

    private static String key(String label) {
        return String.join("/", idStack) + "/" + idOf(label);
    }

    private static void item(String label) {
        itemFull = label;
        itemVisible = visible(label);
        itemKey = key(label);
        itemOccurrence = occurrences.merge(itemVisible, 1, Integer::sum);
        itemEdited = false;
        itemClicked[0] = itemClicked[1] = itemClicked[2] = false;
        if (focusNextItem) {
            focusedItem = itemKey;
            focusNextItem = false;
        }
        click(1);
    }

    private static String shown() {
        return itemOccurrence > 1 ? itemVisible + "@" + itemOccurrence : itemVisible;
    }

    private static void show(String kind, String text) {
        if (hidden == 0) {
            String font = fontStack.isEmpty() ? "" : " {font " + fontStack.getLast().getDebugName() + "}";
            Ui.line(kind, text + font + (disabled > 0 ? " (disabled)" : ""));
        }
    }

    private static void taken() {
        standinFocusWindow();
        focusedItem = itemKey;
    }

    /** The root window being drawn takes the focus (the session acted in it). */
    public static void standinFocusWindow() {
        if (!windowStack.isEmpty()) {
            focusedWindow = windowStack.getFirst();
        }
    }

    /** Whether a queued click with that button lands on the current item. */
    private static boolean click(int button) {
        if (disabled > 0 || hidden > 0) {
            return false;
        }
        if (Ui.take(itemVisible, itemFull, itemOccurrence, false, button) == null) {
            return false;
        }
        if (popupStack.isEmpty() && menuDepth == 0) {
            openMenus.clear();
            openPopups.clear();
        }
        itemClicked[button] = true;
        taken();
        return true;
    }

    /** The values a queued set gives the current item, or null. */
    private static String[] set() {
        if (disabled > 0 || hidden > 0) {
            return null;
        }
        Ui.Input in = Ui.take(itemVisible, itemFull, itemOccurrence, true, 0);
        if (in == null) {
            return null;
        }
        itemEdited = true;
        taken();
        return in.values();
    }

    private static boolean press(String kind, String label, String suffix) {
        item(label);
        boolean pressed = click(0);
        show(kind, shown() + suffix);
        return pressed;
    }

    /** A press inside a popup closes it, as menu items and selectables do. */
    private static void closeOnPress(boolean pressed) {
        if (pressed) {
            openMenus.clear();
            if (!popupStack.isEmpty()) {
                openPopups.remove(popupStack.getLast());
            }
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return (int) Math.round(Double.parseDouble(s));
        }
    }

    private static boolean parseBool(String s) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "true", "1", "on", "yes" -> true;
            case "false", "0", "off", "no" -> false;
            default -> throw new IllegalArgumentException("not a boolean: " + s);
        };
    }

    static String fmt(double v) {
        String s = String.format(Locale.ROOT, "%.4f", v).replaceAll("0+$", "");
        return s.endsWith(".") ? s + "0" : s;
    }

    private static String join(float[] v, boolean degrees) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            sb.append(i > 0 ? ", " : "").append(fmt(degrees ? Math.toDegrees(v[i]) : v[i]));
        }
        return sb.toString();
    }

    private static String join(int[] v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            sb.append(i > 0 ? ", " : "").append(v[i]);
        }
        return sb.toString();
    }

    // ---- windows and containers ----

    private static boolean window(String kind, String title) {
        String key = key(title);
        windowsNow.add(key);
        if (!windowsBefore.contains(key)) {
            focusedWindow = key;
        }
        windowStack.addLast(key);
        idStack.add(idOf(title));
        if (hidden == 0) {
            Ui.line(kind, visible(title));
        }
        Ui.indent(1);
        return true;
    }

    private static void endWindow() {
        if (!windowStack.isEmpty()) {
            windowStack.removeLast();
            idStack.remove(idStack.size() - 1);
            Ui.indent(-1);
        }
    }

    public static boolean begin(String title) {
        return window("window", title);
    }

    /**
     * The open flag is ignored and the window always returns true. ImGui returns false for a
     * collapsed window and clears the flag when its close button is pressed.
     */
    public static boolean begin(String title, ImBoolean open) {
        return window("window", title);
    }

    public static void end() {
        endWindow();
    }

    public static boolean beginChild(String id, float width, float height, boolean border) {
        return window("child", id);
    }

    public static boolean beginChild(String id, float width, float height, boolean border, int flags) {
        return window("child", id);
    }

    public static void endChild() {
        endWindow();
    }

    public static boolean isWindowAppearing() {
        return !windowStack.isEmpty() && !windowsBefore.contains(windowStack.getLast());
    }

    /**
     * The flags are ignored; only the outermost window being drawn is compared with the focused
     * one.
     */
    public static boolean isWindowFocused(int flags) {
        return !windowStack.isEmpty() && windowStack.getFirst().equals(focusedWindow);
    }

    /**
     * Always false in this stub; ImGui answers whether the mouse is over the current window.
     */
    public static boolean isWindowHovered() {
        return false;
    }

    /**
     * Position and size requests are ignored here, while ImGui applies them to the next window
     * begun.
     */
    public static void setNextWindowPos(float x, float y, int cond) {
    }

    public static void setNextWindowPos(float x, float y, int cond, float pivotX, float pivotY) {
    }

    public static void setNextWindowSize(float width, float height, int cond) {
    }

    public static boolean beginMainMenuBar() {
        Ui.line("menubar", "");
        Ui.indent(1);
        menuDepth++;
        return true;
    }

    public static void endMainMenuBar() {
        Ui.indent(-1);
        menuDepth--;
    }

    /** Opens when clicked, stays open until clicked again or one of its items is pressed. */
    public static boolean beginMenu(String label) {
        item(label);
        String key = itemKey;
        boolean wasOpen = openMenus.contains(key);
        if (click(0)) {
            if (wasOpen) {
                openMenus.remove(key);
            } else {
                openMenus.add(key);
            }
        }
        boolean open = openMenus.contains(key) && hidden == 0;
        show("menu", shown() + (open ? " (open)" : ""));
        if (open) {
            Ui.indent(1);
            menuDepth++;
        }
        return open;
    }

    public static void endMenu() {
        Ui.indent(-1);
        menuDepth--;
    }

    public static boolean menuItem(String label) {
        boolean pressed = press("menu item", label, "");
        closeOnPress(pressed);
        return pressed;
    }

    public static void openPopup(String id) {
        openPopups.add(key(id));
    }

    public static boolean isPopupOpen(String id) {
        return openPopups.contains(key(id));
    }

    private static boolean popup(String kind, String id) {
        String key = key(id);
        if (!openPopups.contains(key) || hidden > 0) {
            return false;
        }
        windowsNow.add(key);
        windowStack.addLast(key);
        popupStack.addLast(key);
        idStack.add(idOf(id));
        Ui.line(kind, visible(id));
        Ui.indent(1);
        return true;
    }

    public static boolean beginPopup(String id) {
        return popup("popup", id);
    }

    public static void endPopup() {
        if (!popupStack.isEmpty()) {
            popupStack.removeLast();
            endWindow();
        }
    }

    public static void closeCurrentPopup() {
        if (!popupStack.isEmpty()) {
            openPopups.remove(popupStack.getLast());
        }
    }

    public static boolean beginTabBar(String id) {
        tabBarStack.addLast(key(id));
        Ui.line("tab bar", visible(id));
        Ui.indent(1);
        return true;
    }

    public static void endTabBar() {
        tabBarStack.pollLast();
        Ui.indent(-1);
    }

    /** The first tab of a bar is selected until a click selects another. */
    public static boolean beginTabItem(String label) {
        item(label);
        String bar = tabBarStack.isEmpty() ? "" : tabBarStack.getLast();
        if (click(0)) {
            selectedTabs.put(bar, itemKey);
        }
        boolean selected = selectedTabs.computeIfAbsent(bar, b -> itemKey).equals(itemKey);
        show("tab", shown() + (selected ? " (selected)" : ""));
        if (selected) {
            idStack.add(idOf(label));
            Ui.indent(1);
        }
        return selected;
    }

    public static void endTabItem() {
        idStack.remove(idStack.size() - 1);
        Ui.indent(-1);
    }

    /** Closed until clicked; a click toggles it. */
    public static boolean treeNodeEx(String label) {
        item(label);
        String key = itemKey;
        if (click(0) && !openTrees.remove(key)) {
            openTrees.add(key);
        }
        boolean open = openTrees.contains(key);
        show("tree", shown() + (open ? " (open)" : " (closed)"));
        if (open) {
            idStack.add(idOf(label));
            Ui.indent(1);
        }
        return open;
    }

    public static void treePop() {
        idStack.remove(idStack.size() - 1);
        Ui.indent(-1);
    }

    /** Always open, its items listed; a set of the combo's label clicks the item with that label. */
    public static boolean beginCombo(String label, String preview) {
        item(label);
        String[] values = set();
        if (values != null) {
            comboClick = new Ui.Input(String.join(" ", values), null, 0);
            Ui.queueFirst(comboClick);
        }
        show("combo", shown() + " = " + preview);
        Ui.indent(1);
        // ImGui returns true only while the combo's popup is open, so a caller's loop over the
        // items runs on every frame here.
        return true;
    }

    public static void endCombo() {
        if (comboClick != null && Ui.cancel(comboClick)) {
            Ui.line("no such item", comboClick.label());
        }
        comboClick = null;
        Ui.indent(-1);
    }

    public static void beginGroup() {
    }

    public static void endGroup() {
    }

    /**
     * Tooltip contents are hidden rather than shown, and setTooltip does nothing; ImGui draws both
     * while the mouse is over the item.
     */
    public static void beginTooltip() {
        hidden++;
    }

    public static void endTooltip() {
        hidden--;
    }

    public static void setTooltip(String text) {
    }

    public static void beginDisabled() {
        disabled++;
    }

    public static void endDisabled() {
        disabled--;
    }

    /**
     * A drag never starts and a drop never lands in this stub, whereas ImGui reports a drag from,
     * or a drop onto, the last item.
     */
    public static boolean beginDragDropSource() {
        return false;
    }

    public static void endDragDropSource() {
    }

    public static boolean setDragDropPayload(String type, Object payload) {
        return false;
    }

    public static boolean beginDragDropTarget() {
        return false;
    }

    public static void endDragDropTarget() {
    }

    public static <T> T acceptDragDropPayload(String type, int flags) {
        return null;
    }

    public static <T> T acceptDragDropPayload(Class<T> type) {
        return null;
    }

    // ---- widgets ----

    public static boolean button(String label) {
        return press("button", label, "");
    }

    public static boolean button(String label, float width, float height) {
        return button(label);
    }

    public static boolean invisibleButton(String id, float width, float height) {
        return press("invisible button", id, "");
    }

    public static boolean imageButton(String id, long textureId, float width, float height, float uv0x, float uv0y, float uv1x, float uv1y) {
        return press("image button", id, "");
    }

    public static void image(long textureId, float width, float height, float uv0x, float uv0y, float uv1x, float uv1y) {
    }

    public static boolean selectable(String label, boolean selected) {
        boolean pressed = press("selectable", label, selected ? " (selected)" : "");
        closeOnPress(pressed);
        return pressed;
    }

    public static boolean radioButton(String label, ImInt value, int buttonValue) {
        boolean pressed = press("radio", label, value.get() == buttonValue ? " (selected)" : "");
        if (pressed) {
            value.set(buttonValue);
        }
        return pressed;
    }

    public static boolean checkbox(String label, ImBoolean value) {
        item(label);
        boolean changed = false;
        String[] v = set();
        if (v != null) {
            value.set(parseBool(v[0]));
            changed = true;
        } else if (click(0)) {
            value.set(!value.get());
            itemEdited = changed = true;
        }
        show("checkbox", shown() + " = " + value.get());
        return changed;
    }

    /** Returns true when pressed; the caller flips its value. */
    public static boolean checkbox(String label, boolean value) {
        item(label);
        String[] v = set();
        boolean changed = v != null ? parseBool(v[0]) != value : click(0);
        itemEdited |= changed;
        show("checkbox", shown() + " = " + (changed != value));
        return changed;
    }

    private static boolean floats(String kind, String label, float[] v, boolean degrees, String range) {
        item(label);
        String[] values = set();
        if (values != null) {
            for (int i = 0; i < values.length && i < v.length; i++) {
                float f = Float.parseFloat(values[i]);
                v[i] = degrees ? (float) Math.toRadians(f) : f;
            }
        }
        show(kind, shown() + " = " + join(v, degrees) + range);
        return values != null;
    }

    private static boolean ints(String kind, String label, int[] v, String range) {
        item(label);
        String[] values = set();
        if (values != null) {
            for (int i = 0; i < values.length && i < v.length; i++) {
                v[i] = parseInt(values[i]);
            }
        }
        show(kind, shown() + " = " + join(v) + range);
        return values != null;
    }

    public static boolean sliderFloat(String label, float[] v, float min, float max) {
        return floats("slider", label, v, false, " (" + fmt(min) + ".." + fmt(max) + ")");
    }

    public static boolean sliderFloat(String label, float[] v, float min, float max, String format) {
        return sliderFloat(label, v, min, max);
    }

    public static boolean sliderFloat(String label, float[] v, float min, float max, String format, int flags) {
        return sliderFloat(label, v, min, max);
    }

    public static boolean sliderInt(String label, int[] v, int min, int max) {
        return ints("slider", label, v, " (" + min + ".." + max + ")");
    }

    public static boolean sliderInt(String label, int[] v, int min, int max, String format) {
        return sliderInt(label, v, min, max);
    }

    /** Stores radians, shows and takes degrees. */
    public static boolean sliderAngle(String label, float[] vRad, float minDeg, float maxDeg) {
        return floats("slider", label, vRad, true, " (" + fmt(minDeg) + ".." + fmt(maxDeg) + " deg)");
    }

    public static boolean inputFloat2(String label, float[] v, String format) {
        return floats("input", label, v, false, "");
    }

    public static boolean inputText(String label, ImString text) {
        return inputText(label, text, 0);
    }

    public static boolean inputText(String label, ImString text, int flags) {
        return text("input", label, null, text, flags);
    }

    public static boolean inputTextWithHint(String label, String hint, ImString text) {
        return text("input", label, hint, text, 0);
    }

    private static boolean text(String kind, String label, String hint, ImString text, int flags) {
        item(label);
        boolean readOnly = (flags & 1 << 14) != 0;
        String[] values = readOnly ? null : set();
        if (values != null) {
            text.set(String.join(" ", values));
        }
        show(kind, shown() + " = " + (text.get().isEmpty() && hint != null ? "(" + hint + ")" : text.get())
                + (readOnly ? " (read only)" : ""));
        return values != null;
    }

    public static void text(String text) {
        item(text);
        show("text", text);
    }

    public static void textDisabled(String text) {
        text(text);
    }

    public static void textWrapped(String text) {
        text(text);
    }

    public static void textColored(int color, String text) {
        text(text);
    }

    /**
     * Separators, spacing, dummies and indents add nothing here, where ImGui draws them or moves
     * the layout.
     */
    public static void separator() {
    }

    public static void spacing() {
    }

    public static void newLine() {
    }

    public static void sameLine() {
        Ui.sameLine();
    }

    public static void sameLine(float offsetFromStartX, float spacing) {
        Ui.sameLine();
    }

    public static void dummy(float width, float height) {
    }

    public static void indent(float width) {
    }

    public static void unindent() {
    }

    public static void unindent(float width) {
    }

    public static void pushID(String id) {
        idStack.add(id);
    }

    public static void pushID(int id) {
        idStack.add(Integer.toString(id));
    }

    public static void popID() {
        idStack.remove(idStack.size() - 1);
    }

    public static void pushTextWrapPos(float wrapPosX) {
    }

    public static void popTextWrapPos() {
    }

    /**
     * The size argument is ignored, and getFontSize stays 13 whatever font is pushed, unlike in
     * ImGui.
     */
    public static void pushFont(ImFont font, float size) {
        fontStack.addLast(font);
    }

    public static void popFont() {
        fontStack.pollLast();
    }

    public static ImFont getFont() {
        return fontStack.isEmpty() ? DEFAULT_FONT : fontStack.getLast();
    }

    public static float getFontSize() {
        return FONT_SIZE;
    }

    public static void setItemDefaultFocus() {
    }

    public static void setKeyboardFocusHere() {
        focusNextItem = true;
    }

    public static void setNextItemWidth(float width) {
    }

    public static void setMouseCursor(int cursor) {
    }

    // ---- item and input queries ----

    public static boolean isItemHovered() {
        return false;
    }

    public static boolean isItemActive() {
        return false;
    }

    public static boolean isItemFocused() {
        return !itemKey.isEmpty() && itemKey.equals(focusedItem);
    }

    public static boolean isItemVisible() {
        return hidden == 0;
    }

    public static boolean isItemClicked(int button) {
        return button >= 0 && button < itemClicked.length && itemClicked[button];
    }

    /** An edit by the session is made and finished within one frame. */
    public static boolean isItemDeactivatedAfterEdit() {
        return itemEdited;
    }

    public static boolean isAnyItemActive() {
        return false;
    }

    public static boolean isAnyItemHovered() {
        return false;
    }

    public static boolean isKeyPressed(int key) {
        return Ui.keyPressed(key);
    }

    /**
     * The repeat argument is ignored.
     */
    public static boolean isKeyPressed(int key, boolean repeat) {
        return Ui.keyPressed(key);
    }

    /**
     * Mouse buttons always read as up and unclicked in this stub, unlike in ImGui.
     */
    public static boolean isMouseClicked(int button) {
        return false;
    }

    public static boolean isMouseDown(int button) {
        return false;
    }

    public static boolean isMouseReleased(int button) {
        return false;
    }

    public static float getMousePosX() {
        return Ui.mouseX();
    }

    public static float getMousePosY() {
        return Ui.mouseY();
    }

    public static ImGuiIO getIO() {
        return IO;
    }

    public static ImGuiStyle getStyle() {
        return STYLE;
    }

    public static ImGuiViewport getMainViewport() {
        return VIEWPORT;
    }

    public static ImDrawList getWindowDrawList() {
        return DRAW_LIST;
    }

    /**
     * Both getters hand out the same list, where ImGui keeps a window list and a foreground list
     * apart.
     */
    public static ImDrawList getForegroundDrawList() {
        return DRAW_LIST;
    }

    // ---- layout: fixed sizes, nothing is measured ----

    public static ImVec2 calcTextSize(String text) {
        // Width is 7 per character whatever the glyph or font, where ImGui measures the font:
        // "abc" gives 21 by 13.
        return new ImVec2(text.length() * CHAR_WIDTH, FONT_SIZE);
    }

    public static void calcTextSize(ImVec2 dst, String text, float wrapWidth) {
        float width = text.length() * CHAR_WIDTH;
        // Wrapping is estimated by splitting the width evenly: 50 characters (width 350) at wrap
        // width 100 give ceil(3.5) = 4 lines, so the size is 100 by 52.
        int lines = wrapWidth > 0 ? Math.max(1, (int) Math.ceil(width / wrapWidth)) : 1;
        dst.x = wrapWidth > 0 ? Math.min(width, wrapWidth) : width;
        dst.y = lines * FONT_SIZE;
    }

    /**
     * Item width, the content region and the window position and size are fixed numbers, where
     * ImGui computes them from the current window.
     */
    public static float calcItemWidth() {
        return 260.0f;
    }

    public static float getTextLineHeight() {
        return FONT_SIZE;
    }

    public static float getTextLineHeightWithSpacing() {
        return FONT_SIZE + 4.0f;
    }

    public static ImVec2 getContentRegionAvail() {
        return new ImVec2(getContentRegionAvailX(), getContentRegionAvailY());
    }

    public static float getContentRegionAvailX() {
        return 400.0f;
    }

    public static float getContentRegionAvailY() {
        return 300.0f;
    }

    public static float getWindowPosX() {
        return 100.0f;
    }

    public static float getWindowPosY() {
        return 100.0f;
    }

    public static float getWindowSizeX() {
        return 500.0f;
    }

    public static float getWindowSizeY() {
        return 400.0f;
    }

    public static float getCursorPosX() {
        return cursorX;
    }

    public static float getCursorPosY() {
        return cursorY;
    }

    public static void setCursorPos(float x, float y) {
        cursorX = x;
        cursorY = y;
    }

    public static void setCursorPosX(float x) {
        cursorX = x;
    }

    public static void setCursorPosY(float y) {
        cursorY = y;
    }

    public static ImVec2 getCursorScreenPos() {
        return new ImVec2(getCursorScreenPosX(), getCursorScreenPosY());
    }

    public static float getCursorScreenPosX() {
        return getWindowPosX() + cursorX;
    }

    public static float getCursorScreenPosY() {
        return getWindowPosY() + cursorY;
    }

    public static void setCursorScreenPos(float x, float y) {
        setCursorPos(x - getWindowPosX(), y - getWindowPosY());
    }

    public static ImVec2 getItemRectMin() {
        return new ImVec2(getItemRectMinX(), getItemRectMinY());
    }

    /**
     * The item rectangle starts at the cursor set through setCursorPos, not at the last item drawn
     * as in ImGui.
     */
    public static float getItemRectMinX() {
        return getCursorScreenPosX();
    }

    public static float getItemRectMinY() {
        return getCursorScreenPosY();
    }

    public static ImVec2 getItemRectMax() {
        return new ImVec2(getItemRectMinX() + calcItemWidth(), getItemRectMaxY());
    }

    public static float getItemRectMaxY() {
        return getItemRectMinY() + getItemRectSizeY();
    }

    public static float getItemRectSizeY() {
        return FONT_SIZE + 2 * STYLE.getFramePaddingY();
    }

    public static int getColorU32(int styleColor) {
        // Every style colour reads as opaque white here; ImGui looks it up in the style.
        return 0xFFFFFFFF;
    }

    public static int getColorU32(float r, float g, float b, float a) {
        return ImColor.rgba(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255), Math.round(a * 255));
    }
}
