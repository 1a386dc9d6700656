// Stand-in for Minecraft (intermediary names): holds only what the mod calls.
// ResourceManager.
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public interface class_3300 {
    Optional<class_3298> method_14486(class_2960 id);

    /** Every resource under assets/<namespace>/<folder>/ whose id passes the filter. */
    Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter);
}
