// Stand-in for Fabric Loader: holds only what the mod calls.
package net.fabricmc.api;

/** The side a class belongs to. */
public enum EnvType {
    CLIENT
}
