/*
 * The node editor through the launcher: DBTools menu -> Node Editor, nodes from the canvas menu,
 * pins linked as the screen shows them, Enter commits the Output node's region as one undoable
 * change; copy/paste of nodes with Ctrl+C / Ctrl+V; each Mask node keeps its own mask.
 */
package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NodeEditorTest {
    /** Opens the editor and creates these nodes from the canvas menu: ids 1, 2, ..., pins from 900. */
    private static String open(String... nodes) {
        StringBuilder s = new StringBuilder("frames 1\nclick DBTools\nclick \"Node Editor\"\nframes 1\n");
        for (String node : nodes) {
            s.append("editor menu\nframes 1\nclick \"New ").append(node).append(" Node\"\nframes 1\n");
        }
        return s.toString();
    }

    /** Block Position (node 1) picked on the ground, then typed. */
    private static final String POSITION = """
            editor doubleclick 1
            frames 1
            click "Set Block Position"
            frames 1
            look 10 70 10
            action LEFT_MOUSE
            frames 1
            set "Gizmo Position" -4 70 2
            frames 1
            """;

    @Test
    void blockPositionShapeOutputEnterPlacesTheRegion() {
        String out = SessionRunner.run(open("Block Position", "Shape", "Output") + """
                editor link 900 901
                editor link 903 902
                frames 1
                """ + POSITION + """
                editor select 2
                frames 1
                set Shape Cuboid
                set Size 3
                frames 2
                print screen
                action ENTER
                print world
                undo
                print world
                """);
        assertTrue(out.contains("[link 9001] 900 -> 901") && out.contains("[link 9002] 902 -> 903"), out);
        assertTrue(out.contains("world: 27 blocks changed, bounds -5 69 1 to -3 71 3\n  27 minecraft:stone\n"
                + "undo: axiom.history_description.placed 27\nworld: 0 blocks changed"), out);
    }

    @Test
    void copiedNodesPasteWithTheirLinkAndSettings() {
        String out = SessionRunner.run(open("Block Position", "Shape", "Colorize") + """
                editor link 900 901
                editor link 902 903
                editor doubleclick 2
                frames 1
                set Size 5
                frames 1
                editor select 1 2 3
                frames 1
                imkey Ctrl+C
                frames 1
                imkey Ctrl+V
                frames 1
                imkey Ctrl+V
                frames 1
                editor select 4
                frames 1
                print screen
                """);
        // Block Position is one per graph: pasted are Shape and Colorize, twice, each pair linked.
        assertTrue(out.contains("[node 4] (selected)\n        [text] Shape\n"), out);
        assertTrue(out.contains("[node 5]\n        [text] Colorize\n"), out);
        assertTrue(out.contains("[link 9003] 906 -> 907") && out.contains("[link 9004] 910 -> 911"), out);
        assertFalse(out.contains("[node 8]") || out.contains("-> 905"), out);
        assertTrue(out.contains("[slider] Size = 5.0"), out);
    }

    @Test
    void eachMaskNodeKeepsItsOwnMask() {
        String out = SessionRunner.run(open("Mask", "Mask") + """
                editor doubleclick 1
                frames 1
                click "Open Mask Editor"
                frames 1
                set "Mask Blocks" oak_planks
                frames 1
                editor select 2
                frames 2
                print screen
                editor select 1
                frames 2
                print screen
                """);
        // The second node shows its own empty mask; back on the first, its mask returns.
        String[] screens = out.split("screen:\n");
        assertTrue(screens[1].contains("[input] Mask Blocks = \n"), out);
        assertTrue(screens[2].contains("[input] Mask Blocks = oak_planks"), out);
    }
}
