// Stand-in for Fabric API: holds only what the mod (and the stand-in frame) calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Client tick events; the stand-in frame (class_310.method_1523) fires END_CLIENT_TICK once a frame. */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(listeners -> client -> {
        for (EndTick listener : List.copyOf(listeners)) {
            listener.onEndTick(client);
        }
    });

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }
}
