// Stand-in for Minecraft's LevelResource, which cannot be had here.
package net.minecraft.world.level.storage;

/** A path inside the world folder; ROOT is the world folder itself. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
