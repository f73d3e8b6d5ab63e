// Stand-in for Minecraft's HolderLookup, which cannot be had here.
package net.minecraft.core;

public interface HolderLookup {
    /** The registries handed to saved data; nothing here reads them. */
    interface Provider {}
}
