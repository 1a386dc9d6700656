// Stand-in for Fabric Loader: holds only what the mod (and the stand-in launcher) calls.
package net.fabricmc.api;

/** The `main` entrypoint: the stand-in launcher calls onInitialize first. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
