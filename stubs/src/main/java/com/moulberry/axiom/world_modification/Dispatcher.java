// Stand-in for Axiom (com.moulberry.axiom.world_modification.Dispatcher): holds only what the mod calls.
// Requests from the (integrated) server.
package com.moulberry.axiom.world_modification;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.class_1297;
import net.minecraft.class_2487;
import net.minecraft.class_310;

public class Dispatcher {
    /**
     * Answers the data of the requested entities that are in the world. The stand-in's entities
     * carry no saved data, so each answer holds the entity's "UUID" alone.
     */
    public static void requestEntityData(List<UUID> uuids, Consumer<Map<UUID, class_2487>> consumer) {
        Map<UUID, class_2487> answer = new LinkedHashMap<>();
        for (class_1297 entity : class_310.method_1551().field_1687.method_18112()) {
            if (uuids.contains(entity.method_5667())) {
                class_2487 tag = new class_2487();
                tag.method_10582("UUID", entity.method_5667().toString());
                answer.put(entity.method_5667(), tag);
            }
        }
        consumer.accept(answer);
    }
}
