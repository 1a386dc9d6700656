package com.meltelor.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start job: the launcher starts the mod from fabric.mod.json and the tools window lists its tools. */
class StartTest {
    @Test
    void toolsWindowListsTheModsToolsWithTheirIconsInTheIconFont() {
        String out = SessionRunner.run("frames 2\nprint screen\n");
        long tools = out.lines()
                .filter(l -> l.matches(".*\\[button] [\\ue982-\\ue993]##.* \\{font DBTools Icons}.*"))
                .count();
        assertEquals(11, tools, out);
        assertTrue(out.contains("[menu] DBTools"), out);
    }
}
