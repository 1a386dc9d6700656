// Stand-in for Fabric Loader: holds only what the mod (and the stand-in launcher) calls.
package net.fabricmc.api;

/** The `client` entrypoint: the stand-in launcher calls onInitializeClient after the `main` ones. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
