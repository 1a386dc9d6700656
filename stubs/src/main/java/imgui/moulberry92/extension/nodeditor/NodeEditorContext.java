// Stand-in for the ImGui bundled with Axiom (imgui.moulberry92): holds only what the mod calls.
package imgui.moulberry92.extension.nodeditor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** One editor's canvas state: node positions, group sizes, selection, what was drawn. */
public class NodeEditorContext {
    final Map<Long, float[]> positions = new HashMap<>();
    final Map<Long, float[]> groupSizes = new HashMap<>();
    final Set<Long> selection = new LinkedHashSet<>();
    Set<Long> nodesBefore = new HashSet<>();
    Set<Long> nodesNow = new HashSet<>();
    Set<Long> linksBefore = new HashSet<>();
    Set<Long> linksNow = new HashSet<>();
    final Deque<Long> deletedLinks = new ArrayDeque<>();
    final Deque<Long> deletedNodes = new ArrayDeque<>();
    long[] query;
    boolean answered;
    long hintGroup;

    NodeEditorContext() {
    }
}
